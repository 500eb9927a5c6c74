/*
 * Told whether a refill request finished or failed, with a message on failure.
 */
package com.evrira.pharmacy.model;

public interface RefillDelegate {
    void onRefillFinished();

    void onRefillFailed(String message);
}
