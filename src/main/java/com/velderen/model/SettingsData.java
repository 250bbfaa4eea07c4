/*
 * Realm-persisted settings record keyed by an int id, bundling many int positions, a few strings
 * and several check flags. It also implements Serializable, so an instance can be passed around as
 * a Java-serialized object. The no-argument constructor, which Realm requires, leaves settingname
 * and muscleData null. Several booleans expose both an is- and a get- accessor that return the
 * same field.
 */
package com.velderen.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class SettingsData extends RealmObject implements Serializable{



    /**
     * Realm allows only one stored object per primary key value, and the constructor sets this to
     * 0. Each new setting therefore needs its own id assigned before it is stored, or it clashes
     * with or replaces the object already stored at 0, depending on the insert call used.
     */
    @PrimaryKey
    private int settingId;
    private String settingname;
    /**
     * This is held as a single String, so any structure inside it is built and parsed by callers,
     * not here.
     */
    private String muscleData;
    private int typePosition;
    private int voicePosition;
    private int relaxposition;
    private int repeatposition;
    private int tensionposition;
    private int bgmusicsession;
    private int bgsoundsession;
    private int bgMusicposition;
    private int bgSoundposition;
    private int voiceVolumeposition;
    private int musicVolumeposition;
    private int soundVolumeposition;

    private String sessionTime;
    /**
     * This is a String rather than an int, so comparisons against it must use equals on text.
     */
    private String from;
    private int beginingposition;
    private int endingposition;

    private boolean ischecked;
    private boolean isTensionChecked;
    private boolean isRelaxChecked;
    /**
     * This flag starts true in the constructor, while every other boolean starts false.
     */
    private boolean beginner;


    /**
     * Realm's generated proxy overrides these accessors for managed objects, so other code should
     * go through them, because reading or writing the private fields directly would bypass the
     * stored values.
     */
    public boolean isIschecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }

    public int getTypePosition() {
        return typePosition;
    }

    public void setTypePosition(int typePosition) {
        this.typePosition = typePosition;
    }

    public int getVoicePosition() {
        return voicePosition;
    }

    public void setVoicePosition(int voicePosition) {
        this.voicePosition = voicePosition;
    }



    public int getRepeatposition() {
        return repeatposition;
    }

    public void setRepeatposition(int repeatposition) {
        this.repeatposition = repeatposition;
    }

    public int getBgmusicsession() {
        return bgmusicsession;
    }

    public void setBgmusicsession(int bgmusicsession) {
        this.bgmusicsession = bgmusicsession;
    }

    public int getBgsoundsession() {
        return bgsoundsession;
    }

    public void setBgsoundsession(int bgsoundsession) {
        this.bgsoundsession = bgsoundsession;
    }

    public int getTensionposition() {
        return tensionposition;
    }

    public void setTensionposition(int tensionposition) {
        this.tensionposition = tensionposition;
    }

    public int getRelaxposition() {
        return relaxposition;
    }

    public void setRelaxposition(int relaxposition) {
        this.relaxposition = relaxposition;
    }

    public int getBgMusicposition() {
        return bgMusicposition;
    }

    public void setBgMusicposition(int bgMusicposition) {
        this.bgMusicposition = bgMusicposition;
    }

    public int getBgSoundposition() {
        return bgSoundposition;
    }

    public void setBgSoundposition(int bgSoundposition) {
        this.bgSoundposition = bgSoundposition;
    }

    public int getVoiceVolumeposition() {
        return voiceVolumeposition;
    }

    public void setVoiceVolumeposition(int voiceVolumeposition) {
        this.voiceVolumeposition = voiceVolumeposition;
    }

    public int getMusicVolumeposition() {
        return musicVolumeposition;
    }

    public void setMusicVolumeposition(int musicVolumeposition) {
        this.musicVolumeposition = musicVolumeposition;
    }

    public int getSoundVolumeposition() {
        return soundVolumeposition;
    }

    public void setSoundVolumeposition(int soundVolumeposition) {
        this.soundVolumeposition = soundVolumeposition;
    }

    public String getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(String sessionTime) {
        this.sessionTime = sessionTime;
    }

    public String getSettingname() {
        return settingname;
    }

    public void setSettingname(String settingname) {
        this.settingname = settingname;
    }

    public int getSettingId() {
        return settingId;
    }

    public void setSettingId(int settingId) {
        this.settingId = settingId;
    }

    public String getMuscleData() {
        return muscleData;
    }

    public void setMuscleData(String muscleData) {
        this.muscleData = muscleData;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean isBeginner() {
        return beginner;
    }

    /**
     * This duplicates isBeginner and reads the same field, so either name gives the same value;
     * the tension and relax flags below have the same pairing.
     */
    public boolean getBeginner() {
        return beginner;
    }

    public void setBeginner(boolean beginner) {
        this.beginner = beginner;
    }

    public int getBeginingposition() {
        return beginingposition;
    }

    public void setBeginingposition(int beginingposition) {
        this.beginingposition = beginingposition;
    }

    public int getEndingposition() {
        return endingposition;
    }

    public void setEndingposition(int endingposition) {
        this.endingposition = endingposition;
    }

    public boolean isTensionChecked() {
        return isTensionChecked;
    }

    public boolean getTensionChecked() {
        return isTensionChecked;
    }

    public void setTensionChecked(boolean tensionChecked) {
        isTensionChecked = tensionChecked;
    }

    public boolean isRelaxChecked() {
        return isRelaxChecked;
    }

    public boolean getRelaxChecked() {
        return isRelaxChecked;
    }

    public void setRelaxChecked(boolean relaxChecked) {
        isRelaxChecked = relaxChecked;
    }

    /**
     * Most of these assignments restate Java's own zero defaults; the ones that change the result
     * are from, sessionTime and beginner.
     */
    public SettingsData() {
        this.settingId = 0;
        this.typePosition = 0;
        this.voicePosition = 0;
        this.repeatposition = 0;
        this.tensionposition = 0;
        this.relaxposition = 0;
        this.bgmusicsession = 0;
        this.bgsoundsession = 0;
        this.bgMusicposition = 0;
        this.bgSoundposition = 0;
        this.beginingposition = 0;
        this.endingposition = 0;
        this.voiceVolumeposition = 0;
        this.musicVolumeposition = 0;
        this.soundVolumeposition = 0;
        // This field gets the text "0" instead of staying null, so getFrom on a fresh instance
        // never returns null.
        this.from="0";
        this.sessionTime = "";
        this.ischecked = false;
        this.isTensionChecked = false;
        this.isRelaxChecked = false;
        this.beginner = true;
    }
}
