/*
 * Tests the store model against the server replacement. loadedStores loads the config, fetches
 * stores through Data and blocks until the delegate has them. The tests check the store cache and
 * its expiry, per-day hours, and the answer parser on hand-written XML. parsed runs
 * PopulateStoreInfoTask directly and records each delegate call in order, so a test sees exactly
 * what the parser reported.
 */
package com.evrira.pharmacy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.evrira.pharmacy.AppTestBase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ModelTest extends AppTestBase {

    private static ArrayList<StoreInfo> loadedStores() throws InterruptedException {
        // The list carries the result out of the anonymous delegate, which can only capture
        // effectively final locals, and waitFor polls it.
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
        // Only the first onInfoLoaded call is returned; a failed load never fills the list and
        // ends in waitFor's timeout.
        return loaded.get(0);
    }

    @Test
    public void loadConfigRestoresTheCachedStoreList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Data's list is emptied after caching under "AllStore", so the four-store check that
        // follows can pass only through what loadConfig restores.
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
        // Index 2 is read back from the cache to check that the id, coordinates and capability
        // flags survive the round trip.
        StoreInfo portMara = AppCache.loadSelectedStores(context).get(2);
        assertEquals("5552468100", portMara.phoneAsStoreId());
        assertEquals(44.6488, portMara.location().getLatitude(), 1e-9);
        assertTrue(portMara.canLogin() && !portMara.canRefill() && portMara.isNewRxSendingPossible());

        // A lifetime of 0 plus a 5 ms sleep puts the entry past its expiry, so loading it gives an
        // empty list.
        AppCache.saveStores(context, "Short", 0, stores);
        Thread.sleep(5);
        assertTrue(AppCache.loadStores(context, "Short").isEmpty());
    }

    @Test
    public void storeHoursFromTheServerFillEveryDay() throws Exception {
        ArrayList<String> hours = loadedStores().get(2).getHoursArray();
        // One entry for each day of the week; the last two days share the same hours.
        assertEquals(7, hours.size());
        assertEquals("8am-8pm", hours.get(4));
        assertEquals("10am-2pm", hours.get(5));
        assertEquals("10am-2pm", hours.get(6));
    }

    /** What the store answers' parser, which every store load hands its answer to, tells its delegate. */
    private static ArrayList<Object> parsed(String answer) throws InterruptedException {
        ArrayList<Object> told = new ArrayList<>();
        // PopulateStoreInfoTask is an inner class, so it is created through the Data instance.
        Data.PopulateStoreInfoTask task = Data.instance().new PopulateStoreInfoTask(new StoreInfoDelegate() {
            public void onInfoLoaded(ArrayList<StoreInfo> storeList, int tag) {
                told.add(storeList);
            }

            public void onInfoLoadProgress(StoreInfo store, int tag) {
            }

            public void onInfoLoadFailed(String error, int code, int tag) {
                told.add("failed: " + error);
            }
        }, 0);
        task.execute(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
        // Waits on the task's status rather than the told list, so a parser that reports nothing
        // still returns, with an empty list.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return told;
    }

    @Test
    public void storeRowsWithEmptyFieldsLoadAndKeepTheirHoursThroughTheCache() throws Exception {
        ArrayList<Object> told = parsed("<stores><row><id>1005</id><name>Corner Pharmacy</name><address1>1 Bay Road</address1>"
                + "<address2></address2><city>Bayside</city><state>ON</state><zip>K1B 1B1</zip><telephone>(555) 400-1000</telephone>"
                + "<email/><user2><ul>\n<li>Mon-Fri: 9am to 5pm</li>\n<li>Sat: \"by appointment\"</li>\n</ul></user2>"
                + "<user7>N</user7></row></stores>");
        StoreInfo store = ((ArrayList<StoreInfo>) told.get(0)).get(0);
        // The empty address2 leaves a trailing space after "1 Bay Road" before the newline; city,
        // then state and zip, follow on their own lines.
        assertEquals("1 Bay Road \nBayside\nON K1B 1B1", store.address());
        assertTrue(store.pickupOnly());
        assertTrue(store.rawHours().contains("\n") && store.rawHours().contains("\"by appointment\""));
        // Rebuilding from saveToString checks that hours containing newlines and quotes survive
        // serialization unchanged.
        StoreInfo cached = new StoreInfo(store.saveToString());
        assertEquals(store.rawHours(), cached.rawHours());
        assertEquals("(555) 400-1000", cached.phone());
    }

    @Test
    public void storeAnswersWithAnErrorOrBrokenXmlAreReportedAsFailures() throws Exception {
        assertEquals(Arrays.asList("failed: Unknown city"), parsed("<error><rows><row error=\"Unknown city\"/></rows></error>"));
        // Truncated XML must produce exactly one failure call and no store list.
        ArrayList<Object> told = parsed("<stores><row><id>1001</id>");
        assertEquals(1, told.size());
        assertTrue(told.get(0).toString().startsWith("failed: "));
    }
}
