/*
 * Data holder for one voice track. Title and url come from the server, while delay, groupIndex and
 * played are not filled here and keep their defaults (0, 0 and false) until a setter is called.
 */
package com.velderen.model;

/** One voice file of a session's playlist (api/all-music-audio gives title and url). */
public class VoiceAudio {

    private String title;
    private String url;
    private int delay;
    private int groupIndex;
    private boolean played;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }
}
