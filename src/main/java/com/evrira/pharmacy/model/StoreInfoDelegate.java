/*
 * Receives a loaded store list, single stores in progress, or an error code, each with a tag.
 */
package com.evrira.pharmacy.model;

import java.util.ArrayList;

public interface StoreInfoDelegate {
    void onInfoLoaded(ArrayList<StoreInfo> storeList, int tag);

    void onInfoLoadProgress(StoreInfo store, int tag);

    void onInfoLoadFailed(String error, int code, int tag);
}
