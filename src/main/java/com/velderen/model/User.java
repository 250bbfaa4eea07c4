/*
 * Plain data holder that Gson fills from the login and register responses and that
 * PrefUtils.addUserInfo turns back into JSON. Because Gson maps unannotated fields by name, these
 * field names are the JSON keys.
 */
package com.velderen.model;

/** The signed-in user, as api/login and api/register give it. */
public class User {

    /**
     * These flags are kept as ints to match the numbers in the JSON. Nothing in this class limits
     * them to 0 or 1.
     */
    private int free_user;
    private int paiduser;
    private int istrialuser;
    /**
     * Kept as the raw string the server sends; nothing here parses it as a date.
     */
    private String created_at;
    private String firstname;
    private String lastname;
    private String email;

    public int getFree_user() {
        return free_user;
    }

    public void setFree_user(int free_user) {
        this.free_user = free_user;
    }

    public int getPaiduser() {
        return paiduser;
    }

    public void setPaiduser(int paiduser) {
        this.paiduser = paiduser;
    }

    public int getIstrialuser() {
        return istrialuser;
    }

    public void setIstrialuser(int istrialuser) {
        this.istrialuser = istrialuser;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
