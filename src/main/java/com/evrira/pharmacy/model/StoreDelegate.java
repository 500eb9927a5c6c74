/*
 * Told whether loading the store data succeeded, with a message on failure.
 */
package com.evrira.pharmacy.model;

public interface StoreDelegate {
    void onStoreLoad();

    void onStoreFailed(String message);
}
