/*
 * Told whether a sign-in succeeded, with a message when it failed.
 */
package com.evrira.pharmacy.model;

public interface LoginDelegate {
    void onLoginSuccess();

    void onLoginFailed(String message);
}
