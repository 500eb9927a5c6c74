/*
 * Holds the app's feature settings in one lazily created shared instance; load copies them from
 * string resources, and the getters return those copies. Before load runs, the source type is
 * Fixed and every flag is false. A flag is on only when its resource text equals "true", ignoring
 * case. The static helpers read the resources directly, without the instance.
 */
package com.evrira.pharmacy.model;

import android.content.Context;

import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * The app's switches, read from the settings in res/values.
 */
public class AppConfig {
    private static AppConfig mInstance = null;

    private StoreInfo.SourceType mSourceType = StoreInfo.SourceType.Fixed;
    private boolean mUseEmailOrders = false;
    private boolean mUsePushNotifications = false;
    private boolean mUseWebsiteAndFlyerPage = false;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AppConfig instance() {
        if (mInstance == null) {
            mInstance = new AppConfig();
        }
        return mInstance;
    }

    public void load(Context ctx) {
        mSourceType = getStoreInfoSource(ctx);
        mUseEmailOrders = hasEmailOrders(ctx);
        mUseWebsiteAndFlyerPage = hasWebsiteAndEflyer(ctx);
        mUsePushNotifications = isOn(ctx, R.string.use_push_notifications);
    }

    public StoreInfo.SourceType getSourceType() {
        return mSourceType;
    }

    public boolean useEmailOrders() {
        return mUseEmailOrders;
    }

    public boolean usePushNotifications() {
        return mUsePushNotifications;
    }

    public boolean useWebsiteAndFlyerPage() {
        return mUseWebsiteAndFlyerPage;
    }

    public static StoreInfo.SourceType getStoreInfoSource(Context ctx) {
        // valueOf throws IllegalArgumentException when the resource text names no SourceType
        // constant.
        return StoreInfo.SourceType.valueOf(ctx.getResources().getString(R.string.store_info_source));
    }

    public static boolean hasEmailOrders(Context ctx) {
        return isOn(ctx, R.string.use_email_orders);
    }

    public static boolean hasWebsiteAndEflyer(Context ctx) {
        return isOn(ctx, R.string.use_website_and_flyer);
    }

    private static boolean isOn(Context ctx, int setting) {
        return ctx.getResources().getString(setting).equalsIgnoreCase("true");
    }
}
