/*
 * Keeps lists of StoreInfo in private shared preferences as a JSON array of their saved strings.
 * Each list sits under its own key, with an expiry time in milliseconds under the key plus
 * "_expires". loadStores rebuilds the list and skips entries that StoreInfo cannot parse.
 * saveStores writes both values in a single edit. The selected stores use a fixed key and an
 * expiry of 315360000 seconds.
 */
package com.evrira.pharmacy.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * Keeps store lists between starts, each store as StoreInfo.saveToString gives it.
 */
public class AppCache {
    private static final String PREFERENCES = "AppCache";
    private static final String SELECTED_STORES_KEY = "SelectedStores";
    private static final String EXPIRY_SUFFIX = "_expires";

    private static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The stores saved under the key, or an empty list when none are saved or they have expired.
     */
    public static ArrayList<StoreInfo> loadStores(Context ctx, String key) {
        ArrayList<StoreInfo> stores = new ArrayList<>();
        SharedPreferences prefs = preferences(ctx);
        // A key that was never saved has no expiry entry, so the default Long.MAX_VALUE keeps it
        // from counting as expired.
        if (prefs.getLong(key + EXPIRY_SUFFIX, Long.MAX_VALUE) < System.currentTimeMillis()) {
            return stores;
        }
        // A missing key parses as an empty array, and text that is not a JSON array leaves the
        // list empty.
        Object saved = JSONValue.parse(prefs.getString(key, "[]"));
        if (saved instanceof JSONArray) {
            for (Object image : (JSONArray) saved) {
                try {
                    stores.add(new StoreInfo((String) image));
                } catch (StoreInfo.BadImageData ex) {
                    Log.e("Pharmacy", "Bad cached store under " + key);
                }
            }
        }
        return stores;
    }

    @SuppressWarnings("unchecked")
    public static void saveStores(Context ctx, String key, long expirySeconds, ArrayList<StoreInfo> stores) {
        JSONArray images = new JSONArray();
        for (StoreInfo store : stores) {
            images.add(store.saveToString());
        }
        // The expiry is the current time plus expirySeconds turned into milliseconds.
        preferences(ctx).edit().putString(key, images.toJSONString())
                .putLong(key + EXPIRY_SUFFIX, System.currentTimeMillis() + expirySeconds * 1000L).apply();
    }

    public static ArrayList<StoreInfo> loadSelectedStores(Context ctx) {
        return loadStores(ctx, SELECTED_STORES_KEY);
    }

    public static void saveSelectedStores(Context ctx, ArrayList<StoreInfo> stores) {
        // 315360000 seconds is 3650 days.
        saveStores(ctx, SELECTED_STORES_KEY, 315360000, stores);
    }
}
