/*
 * Mutable record of one history entry that can be read and written through its public fields or
 * through paired getters and setters, each touching exactly one field. Every field is a boxed
 * Integer or a String, so a fresh instance holds null everywhere until something sets it.
 */
package com.velderen.model;

public class History {

	/*	    Integer	user_id	User ID
        Integer	user_session_id	Session ID
        String	sessionname	Session Name
        Integer	noofmuscle	Number Of Muscle
        String	duration	Duration
        String	ActualMuscleWorkByUser
        Integer	status	Status
        String  createdon	History Created on
    */
    public Integer user_id;
	public Integer user_session_id;
	public String sessionname, duration, ActualMuscleWorkByUser,createdon;
    /**
     * These are boxed rather than int, so a missing value stays null, and unboxing one into an int
     * while it is null throws NullPointerException.
     */
    public Integer noofmuscle,status;

    public Integer getUser_id() {
		return user_id;
	}

	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}

	public Integer getUser_session_id() {
		return user_session_id;
	}

	public void setUser_session_id(Integer user_session_id) {
		this.user_session_id = user_session_id;
	}

	public String getSessionname() {
		return sessionname;
	}

	public void setSessionname(String sessionname) {
		this.sessionname = sessionname;
	}

	public Integer getNoofmuscle() {
		return noofmuscle;
	}

	public void setNoofmuscle(Integer noofmuscle) {
		this.noofmuscle = noofmuscle;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getActualMuscleWorkByUser() {
		return ActualMuscleWorkByUser;
	}

	/**
	 * The field name is capitalized and the parameter is not, so this plain assignment reaches the
	 * field without needing this.
	 */
	public void setActualMuscleWorkByUser(String actualMuscleWorkByUser) {
		ActualMuscleWorkByUser = actualMuscleWorkByUser;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getCreatedon() {
		return createdon;
	}

	public void setCreatedon(String createdon) {
		this.createdon = createdon;
	}
}
