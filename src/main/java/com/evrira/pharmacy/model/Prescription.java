/*
 * Holds a prescription's ids and names as read from XML attributes; each is an empty string when
 * the attribute is missing.
 */
package com.evrira.pharmacy.model;

import org.w3c.dom.Element;

/**
 * A prescription row of the profile answer. A null row gives an empty, invalid prescription.
 */
public class Prescription {
    private String mRxId = "";
    private String mRxNumber = "";
    private String mStoreId = "";
    private String mTradeName = "";
    private String mGenericName = "";

    public Prescription(Element data) {
        if (data != null) {
            mRxId = data.getAttribute("rxid");
            mRxNumber = data.getAttribute("rxnumber");
            mStoreId = data.getAttribute("storeid");
            mTradeName = data.getAttribute("tradename");
            mGenericName = data.getAttribute("genericname");
        }
    }

    public boolean isValid() {
        // Validity needs both an rxid and a storeid; the Rx number and the names may be empty.
        return mRxId.length() > 0 && mStoreId.length() > 0;
    }

    public String rxId() {
        return mRxId;
    }

    public String rxnumber() {
        return mRxNumber;
    }

    public String storeId() {
        return mStoreId;
    }

    public String tradename() {
        return mTradeName;
    }

    public String genericname() {
        return mGenericName;
    }

    public String name() {
        // The trade name wins unless it is empty; with tradename "" and genericname "Ibuprofen",
        // this returns "Ibuprofen".
        return mTradeName.length() > 0 ? mTradeName : mGenericName;
    }
}
