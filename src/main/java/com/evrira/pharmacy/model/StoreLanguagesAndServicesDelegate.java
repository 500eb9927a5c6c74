/*
 * Receives a store's services and languages as string lists, or an error message for either load.
 */
package com.evrira.pharmacy.model;

import java.util.ArrayList;

public interface StoreLanguagesAndServicesDelegate {
    void onStoreServicesLoaded(ArrayList<String> services);

    void onStoreServicesFailed(String errorMessage);

    void onStoreLanguagesLoaded(ArrayList<String> languages);

    void onStoreLanguagesFailed(String errorMessage);
}
