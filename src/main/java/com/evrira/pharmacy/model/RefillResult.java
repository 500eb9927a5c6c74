/*
 * A mutable holder for one refill answer, filled through setters. Until they are set, the number,
 * name and message are empty strings and failed is false. Each getter returns the last value set.
 */
package com.evrira.pharmacy.model;

/**
 * The answer for one Rx number of a quick refill.
 */
public class RefillResult {
    private String mNumber = "";
    private String mName = "";
    private boolean mFailed = false;
    private String mMessage = "";

    public void setNumber(String number) {
        mNumber = number;
    }

    public String number() {
        return mNumber;
    }

    public void setName(String name) {
        mName = name;
    }

    public String name() {
        return mName;
    }

    public void setFailed(boolean failed) {
        mFailed = failed;
    }

    public boolean isFailed() {
        return mFailed;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String message() {
        return mMessage;
    }
}
