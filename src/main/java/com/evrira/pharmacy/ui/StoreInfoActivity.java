/*
 * Lists stores in a ListView and opens a details screen for the tapped one. Subclasses reuse the
 * list by overriding listItemLayout and onStorePicked and by passing their own stores to
 * showStores. showStores fills mStores and the adapter rows together, so a row's position indexes
 * the matching StoreInfo.
 */
package com.evrira.pharmacy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.util.ArrayList;

/**
 * The stores of the Fixed source; a tap opens the store's details.
 */
public class StoreInfoActivity extends ClientActivity {
    protected ArrayList<StoreInfo> mStores = new ArrayList<>();
    protected ArrayAdapter<String> mAdapter = null;
    protected ListView mListView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storelist);
        setHeader(R.string.stores);

        mListView = (ListView) findViewById(R.id.store_list);
        // listItemLayout is called from this onCreate, before any subclass onCreate code runs, so
        // an override must not depend on the subclass's own setup.
        mAdapter = new ArrayAdapter<>(this, listItemLayout());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onStorePicked(position);
            }
        });
        showStores(Data.instance().getStoreInfoList());
    }

    protected int listItemLayout() {
        return android.R.layout.simple_list_item_1;
    }

    protected void showStores(ArrayList<StoreInfo> stores) {
        // Keeps the caller's list object itself, so positions in onStorePicked line up with rows
        // only while that list is unchanged.
        mStores = stores;
        mAdapter.clear();
        for (StoreInfo store : stores) {
            // A store without a distance gets no third line, so its row has just the name and the
            // street-and-city line.
            String distance = store.distance() == null ? "" : "\n" + store.distance().trim();
            mAdapter.add(store.name() + "\n" + store.streetAddress().trim() + ", " + store.cityName() + distance);
        }
    }

    protected void onStorePicked(int position) {
        // The whole store travels serialized in the extra, so the details screen does not depend
        // on Data's list order.
        startActivity(new Intent(this, StoreDetailsActivity.class)
                .putExtra(StoreDetailsActivity.ImageKey, mStores.get(position).saveToString()));
    }
}
