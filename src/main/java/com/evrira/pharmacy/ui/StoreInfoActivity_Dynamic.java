/*
 * Reuses the store list so a caller can pick one store. When no stores are showing yet, it loads
 * them behind a progress dialog, saves them into Data and shows them. A tap returns its position
 * as "StoreIndex" and closes the screen.
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.os.Bundle;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreInfoDelegate;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.util.ArrayList;

/**
 * The pharmacy locator of the Dynamic source: the loaded stores; a pick returns its index to the
 * caller as "StoreIndex".
 */
public class StoreInfoActivity_Dynamic extends StoreInfoActivity implements StoreInfoDelegate {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeader(R.string.pharmacy_locator);
        // super.onCreate has already shown Data's stores, so loading only when that list is empty
        // avoids a second fetch.
        if (mStores.isEmpty()) {
            showProgressDialog(getString(R.string.loading));
            Data.instance().loadStoreInfo(this, 0, this);
        }
    }

    @Override
    protected void onStorePicked(int position) {
        setResult(RESULT_OK, new Intent().putExtra("StoreIndex", position));
        finish();
    }

    @Override
    public void onInfoLoaded(ArrayList<StoreInfo> storeList, int tag) {
        hideProgressDialog();
        Data.instance().setStoreInfoList(storeList);
        showStores(storeList);
    }

    @Override
    public void onInfoLoadProgress(StoreInfo store, int tag) {
    }

    @Override
    public void onInfoLoadFailed(String error, int code, int tag) {
        // The server's error text is replaced by a fixed message.
        showErrorOnUiThread(getString(R.string.storeinfo_error));
    }
}
