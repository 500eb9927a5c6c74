/*
 * Lets the user find stores and save a set of them. onCreate shows the search bar and switches the
 * list to multiple choice. Each search button clears the checks, shows progress and asks Data for
 * stores, and onInfoLoaded replaces the list. The save button copies the checked rows into Data's
 * selected stores and the app cache, then finishes with RESULT_OK.
 */
package com.evrira.pharmacy.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreInfoDelegate;
import com.evrira.pharmacy.pharmachoice_client.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

/**
 * The pharmacy locator of the DynamicWithLocation source: stores near the device, or by city,
 * postal code or name; the checked ones become the selected stores.
 */
public class StoreInfoActivity_DynamicWithGps extends StoreInfoActivity implements StoreInfoDelegate {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeader(R.string.pharmacy_locator);
        findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Replaces the stores super.onCreate showed with an empty list, so nothing is listed until
        // a search answers.
        showStores(new ArrayList<StoreInfo>());

        findViewById(R.id.near_button).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onClick(View view) {
                // RxPermissions answers asynchronously, and the location is read only inside the
                // callback. A grant with no last known fix shows location_unknown. A refusal shows
                // need_location_permissions.
                new RxPermissions(StoreInfoActivity_DynamicWithGps.this)
                        .request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(granted -> {
                    Location location = granted ? lastLocation() : null;
                    if (location != null) {
                        // Clearing the checks and showing progress before the request keeps the
                        // old checks off the new results while loading.
                        search();
                        Data.instance().searchStoreByGps(StoreInfoActivity_DynamicWithGps.this, location,
                                StoreInfoActivity_DynamicWithGps.this, 0);
                    } else {
                        showError(getString(granted ? R.string.location_unknown : R.string.need_location_permissions));
                    }
                });
            }
        });
        findViewById(R.id.city_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
                Data.instance().searchStoreByCity(view.getContext(), searchLocation(), text(R.id.search_text),
                        StoreInfoActivity_DynamicWithGps.this, 0);
            }
        });
        findViewById(R.id.postal_code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
                Data.instance().searchStoreByPostalCode(view.getContext(), searchLocation(), text(R.id.search_text),
                        StoreInfoActivity_DynamicWithGps.this, 0);
            }
        });
        findViewById(R.id.name_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
                Data.instance().searchStoreByName(view.getContext(), searchLocation(), text(R.id.search_text),
                        StoreInfoActivity_DynamicWithGps.this, 0);
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePickedStores();
            }
        });
    }

    @Override
    protected int listItemLayout() {
        return android.R.layout.simple_list_item_multiple_choice;
    }

    /** Checking a row is the pick; the save button takes the checked rows. */
    @Override
    protected void onStorePicked(int position) {
    }

    private void search() {
        // Checks are kept by position, so without clearing them a new result list would inherit
        // ticks on whatever stores land at the old positions.
        mListView.clearChoices();
        showProgressDialog(getString(R.string.loading));
    }

    /** The device's last known location, or null when there is none or no permission for it. */
    private Location lastLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // A GPS fix is preferred, and the network provider's fix is used only when GPS has
            // none.
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException ex) {
            return null;
        }
    }

    /** Searches by text order the stores by their distance from here, or from 0,0 when unknown. */
    private Location searchLocation() {
        Location location = lastLocation();
        return location != null ? location : new Location(LocationManager.GPS_PROVIDER);
    }

    private void savePickedStores() {
        ArrayList<StoreInfo> picked = new ArrayList<>();
        // The sparse array's get returns false for positions never checked, so the loop takes each
        // checked store once in list order; checks on rows 0 and 2 save two stores.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mStores.size(); i++) {
            if (checked.get(i)) {
                picked.add(mStores.get(i));
            }
        }
        Data.instance().setSelectedStoreList(picked);
        // Stored both in Data for the running app and in AppCache, from which loadSelectedStores
        // can read them back.
        AppCache.saveSelectedStores(this, picked);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onInfoLoaded(ArrayList<StoreInfo> storeList, int tag) {
        hideProgressDialog();
        showStores(storeList);
    }

    @Override
    public void onInfoLoadProgress(StoreInfo store, int tag) {
    }

    @Override
    public void onInfoLoadFailed(String error, int code, int tag) {
        // Unlike the Dynamic screen, the server's own error text is shown here.
        showErrorOnUiThread(error);
    }
}
