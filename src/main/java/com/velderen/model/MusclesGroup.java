/*
 * Gson-mapped model of a group that holds a list of options, where the group and each option carry
 * their own checked flags for selection state. Every @SerializedName key matches its Java field
 * name, so renaming a field here leaves the JSON key unchanged. Nothing in these classes ties the
 * group flags to the option flags, so whatever code flips one has to update the others itself.
 * Fields are package-private, so code in the same package can bypass the setters.
 */
package com.velderen.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MusclesGroup {
    /**
     * GroupOptions is an inner class, not a static one, so creating one with new needs an
     * enclosing MusclesGroup instance, as in group.new GroupOptions().
     */
    public class GroupOptions{
        @SerializedName("idmuscleoption")
        String idmuscleoption;
        @SerializedName("title")
        String title;
        @SerializedName("muscleid")
        String muscleid;
        @SerializedName("voicepmrfile")
        String voicepmrfile;
        @SerializedName("vociesequentiarelaxationfile")
        String vociesequentiarelaxationfile;
        @SerializedName("voice1pmrfilewithvoice")
        String voice1pmrfilewithvoice;
        @SerializedName("voice1srfilewithvoice")
        String voice1srfilewithvoice;

        /**
         * The checked state is also serialized, so it can round-trip through JSON, and a newly
         * constructed option starts unchecked.
         */
        @SerializedName("isChecked")
        boolean isChecked=false;

        public String getIdmuscleoption() {
            return idmuscleoption;
        }

        public void setIdmuscleoption(String idmuscleoption) {
            this.idmuscleoption = idmuscleoption;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMuscleid() {
            return muscleid;
        }

        public void setMuscleid(String muscleid) {
            this.muscleid = muscleid;
        }

        public String getVoicepmrfile() {
            return voicepmrfile;
        }

        public void setVoicepmrfile(String voicepmrfile) {
            this.voicepmrfile = voicepmrfile;
        }

        public String getVociesequentiarelaxationfile() {
            return vociesequentiarelaxationfile;
        }

        public void setVociesequentiarelaxationfile(String vociesequentiarelaxationfile) {
            this.vociesequentiarelaxationfile = vociesequentiarelaxationfile;
        }

        public String getVoice1pmrfilewithvoice() {
            return voice1pmrfilewithvoice;
        }

        public void setVoice1pmrfilewithvoice(String voice1pmrfilewithvoice) {
            this.voice1pmrfilewithvoice = voice1pmrfilewithvoice;
        }

        public String getVoice1srfilewithvoice() {
            return voice1srfilewithvoice;
        }

        public void setVoice1srfilewithvoice(String voice1srfilewithvoice) {
            this.voice1srfilewithvoice = voice1srfilewithvoice;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    @SerializedName("title")
    String title;
    @SerializedName("idmusclegroup")
    String idmusclegroup;
    /**
     * The list has no initializer, so it stays null when it is absent from the JSON or never set,
     * and callers must check it before iterating.
     */
    @SerializedName("groupoptions")
    ArrayList<GroupOptions> groupoptions;

    /**
     * A group starts checked while isAnyCheckboxChecked starts false, so a fresh group reports
     * itself selected with no option marked.
     */
    @SerializedName("isChecked")
    boolean isChecked=true;
    @SerializedName("isAnyCheckboxChecked")
    boolean isAnyCheckboxChecked=false;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIdmusclegroup() {
        return idmusclegroup;
    }

    public void setIdmusclegroup(String idmusclegroup) {
        this.idmusclegroup = idmusclegroup;
    }

    /**
     * This returns the stored list itself, so adding or removing items through the result changes
     * this group.
     */
    public ArrayList<GroupOptions> getGroupoptions() {
        return groupoptions;
    }

    public void setGroupoptions(ArrayList<GroupOptions> groupoptions) {
        this.groupoptions = groupoptions;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isAnyCheckboxChecked() {
        return isAnyCheckboxChecked;
    }

    public void setAnyCheckboxChecked(boolean anyCheckboxChecked) {
        isAnyCheckboxChecked = anyCheckboxChecked;
    }
}
