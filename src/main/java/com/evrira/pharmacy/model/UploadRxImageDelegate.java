/*
 * Told whether a prescription image upload succeeded, with a message on failure.
 */
package com.evrira.pharmacy.model;

public interface UploadRxImageDelegate {
    void onRxImageUploaded();

    void onRxImageFailed(String message);
}
