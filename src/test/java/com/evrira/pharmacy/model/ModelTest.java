package com.evrira.pharmacy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrira.pharmacy.AppTestBase;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ModelTest extends AppTestBase {

    private static ArrayList<StoreInfo> loadedStores() throws InterruptedException {
        ArrayList<ArrayList<StoreInfo>> loaded = new ArrayList<>();
        Data.instance().loadConfig(RuntimeEnvironment.getApplication());
        Data.instance().loadStoreInfo(RuntimeEnvironment.getApplication(), 0, new StoreInfoDelegate() {
            public void onInfoLoaded(ArrayList<StoreInfo> storeList, int tag) {
                loaded.add(storeList);
            }

            public void onInfoLoadProgress(StoreInfo store, int tag) {
            }

            public void onInfoLoadFailed(String error, int code, int tag) {
            }
        });
        waitFor(() -> !loaded.isEmpty());
        return loaded.get(0);
    }

    @Test
    public void loadConfigRestoresTheCachedStoreList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppCache.saveStores(context, "AllStore", 3600, loadedStores());
        Data.instance().setStoreInfoList(new ArrayList<StoreInfo>());
        Data.instance().loadConfig(RuntimeEnvironment.getApplication());
        assertEquals(4, Data.instance().getStoreInfoList().size());
        assertEquals("Main Street Pharmacy", Data.instance().getStoreInfoList().get(0).name());
    }

    @Test
    public void cachedStoresExpireAndKeepWhatTheyWere() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<StoreInfo> stores = loadedStores();
        AppCache.saveSelectedStores(context, stores);
        StoreInfo portMara = AppCache.loadSelectedStores(context).get(2);
        assertEquals("5552468100", portMara.phoneAsStoreId());
        assertEquals(44.6488, portMara.location().getLatitude(), 1e-9);
        assertTrue(portMara.canLogin() && !portMara.canRefill() && portMara.isNewRxSendingPossible());

        AppCache.saveStores(context, "Short", 0, stores);
        Thread.sleep(5);
        assertTrue(AppCache.loadStores(context, "Short").isEmpty());
    }

    @Test
    public void storeHoursFromTheServerFillEveryDay() throws Exception {
        ArrayList<String> hours = loadedStores().get(2).getHoursArray();
        assertEquals(7, hours.size());
        assertEquals("8am-8pm", hours.get(4));
        assertEquals("10am-2pm", hours.get(5));
        assertEquals("10am-2pm", hours.get(6));
    }
}
