/*
 * Receives an agreement's loaded text, or the message of a failed load.
 */
package com.evrira.pharmacy.model;

public interface AgreementLoadDelegate {
    void onAgreementLoaded(String agreement);

    void onAgreementFailed(String message);
}
