/*
 * Receives the result of a file download: the file and an error text.
 */
package com.evrira.pharmacy.model;

import java.io.File;

public interface DownloadFileDelegate {
    void onDownloadFinished(File file, String error);
}
