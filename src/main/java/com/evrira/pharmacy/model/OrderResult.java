package com.evrira.pharmacy.model;

import org.w3c.dom.Element;

/**
 * The answer for one ordered prescription: "Ordered", or another status with the server's message.
 */
public class OrderResult {
    private String mRxNumber = "";
    private String mDrugName = "";
    private String mStatus = "";
    private String mMessage = "";
    private Store mStore = null;

    public OrderResult(Element data) {
        mRxNumber = data.getAttribute("rxnumber");
        mDrugName = data.getAttribute("drugname");
        mStatus = data.getAttribute("status");
        mMessage = data.getAttribute("message");
    }

    /**
     * A prescription whose whole order failed before the server answered for it.
     */
    public OrderResult(String rxId, String message) {
        mRxNumber = rxId;
        mMessage = message == null ? "" : message;
    }

    public void setStore(Store store) {
        mStore = store;
    }

    public String rxnumber() {
        return mRxNumber;
    }

    public String drugName() {
        return mDrugName;
    }

    public boolean isFailed() {
        return !mStatus.equals("Ordered");
    }

    public String message() {
        return mMessage;
    }
}
