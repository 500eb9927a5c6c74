package com.evrira.pharmacy.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * One order request of Data.order: the prescriptions of one store, and how the request ended.
 */
public class OrderInfo {
    private Store mStore;
    private Map<String, String> mParams;
    private boolean mFailed = false;
    private String mErrorMessage = null;

    public OrderInfo(Store store, Map<String, String> params) {
        mStore = store;
        mParams = params;
    }

    public Map<String, String> params() {
        return mParams;
    }

    public Store store() {
        return mStore;
    }

    public void setFailed(boolean failed) {
        mFailed = failed;
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    /**
     * Adds a failed result with the error message for each prescription of this order.
     */
    public void fillResultList(ArrayList<OrderResult> resultList) {
        for (String rxId : mParams.get("rxids").split(",")) {
            OrderResult result = new OrderResult(rxId, mErrorMessage);
            result.setStore(mStore);
            resultList.add(result);
        }
    }
}
