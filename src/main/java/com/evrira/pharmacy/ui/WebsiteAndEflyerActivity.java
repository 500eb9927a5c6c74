package com.evrira.pharmacy.ui;

import android.content.Context;
import android.os.Bundle;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * The pharmacy's website and the first store's e-flyer.
 */
public class WebsiteAndEflyerActivity extends ClientActivity {

    /** The store's flyer URL from url_flyer_with_store_id, or "" when it has no flyer. */
    public static String getFlyerUrl(Context context, StoreInfo store) {
        return store.getFlyerUrl(context.getResources().getString(R.string.url_flyer_with_store_id), "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.websiteflyer);
        setHeader(R.string.website);
        linkButton(R.id.website_button, getString(R.string.url_website));
        boolean hasStore = !Data.instance().getStoreInfoList().isEmpty();
        linkButton(R.id.eflyer_button, hasStore ? getFlyerUrl(this, Data.instance().getStoreInfoList().get(0)) : "");
    }
}
