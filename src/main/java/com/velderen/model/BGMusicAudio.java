/*
 * Mutable holder for one audio entry; its public fields start at zero, empty text or false.
 */
package com.velderen.model;

public class BGMusicAudio {
    public int id=0;
    public String name="";
    public String name_key="";
    public String audio="";
    public String image="";
    public int music_type_id=0;
    public boolean isSelected=false;
}
