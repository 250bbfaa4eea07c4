/*
 * Mutable holder for a booking's subscription details, accessed through plain getters and setters
 * that each read or assign a single field. Both Integer fields start null while every String field
 * starts empty. An unset id therefore shows as null, but an unset text value shows as an empty
 * string.
 */
package com.velderen.model;

public class SubscriptionInfo {
  /**
   * All fields are declared on this one line, and amounts, counts and dates are kept as raw
   * strings, so nothing here parses, validates or formats them.
   */
  private Integer idbooking = null; private String bookingno =""; private Integer user_id = null; private String subscriptionid =""; private String subscriptioncreated=""; private String next_bill_date ="";private String subscriptionstatus =""; private String subscriptionproduct =""; private String subscriptionamount ="";private String subscriptioninterval =""; private String subscriptionintervalcount =""; private String subscriptioncollectionmethod ="";

    public Integer getIdbooking() {
        return idbooking;
    }

    /**
     * This setter accepts null, which is also the initial value, so callers must handle null from
     * getIdbooking before unboxing it.
     */
    public void setIdbooking(Integer idbooking) {
        this.idbooking = idbooking;
    }

    public String getBookingno() {
        return bookingno;
    }

    public void setBookingno(String bookingno) {
        this.bookingno = bookingno;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public String getSubscriptionid() {
        return subscriptionid;
    }

    public void setSubscriptionid(String subscriptionid) {
        this.subscriptionid = subscriptionid;
    }

    public String getSubscriptioncreated() {
        return subscriptioncreated;
    }

    public void setSubscriptioncreated(String subscriptioncreated) {
        this.subscriptioncreated = subscriptioncreated;
    }

    public String getNext_bill_date() {
        return next_bill_date;
    }

    public void setNext_bill_date(String next_bill_date) {
        this.next_bill_date = next_bill_date;
    }

    public String getSubscriptionstatus() {
        return subscriptionstatus;
    }

    public void setSubscriptionstatus(String subscriptionstatus) {
        this.subscriptionstatus = subscriptionstatus;
    }

    public String getSubscriptionproduct() {
        return subscriptionproduct;
    }

    public void setSubscriptionproduct(String subscriptionproduct) {
        this.subscriptionproduct = subscriptionproduct;
    }

    public String getSubscriptionamount() {
        return subscriptionamount;
    }

    public void setSubscriptionamount(String subscriptionamount) {
        this.subscriptionamount = subscriptionamount;
    }

    public String getSubscriptioninterval() {
        return subscriptioninterval;
    }

    public void setSubscriptioninterval(String subscriptioninterval) {
        this.subscriptioninterval = subscriptioninterval;
    }

    public String getSubscriptionintervalcount() {
        return subscriptionintervalcount;
    }

    /**
     * The count is kept as a String, so any arithmetic needs an explicit parse by the caller, and
     * that parse fails on the empty initial value.
     */
    public void setSubscriptionintervalcount(String subscriptionintervalcount) {
        this.subscriptionintervalcount = subscriptionintervalcount;
    }

    public String getSubscriptioncollectionmethod() {
        return subscriptioncollectionmethod;
    }

    public void setSubscriptioncollectionmethod(String subscriptioncollectionmethod) {
        this.subscriptioncollectionmethod = subscriptioncollectionmethod;
    }
}
