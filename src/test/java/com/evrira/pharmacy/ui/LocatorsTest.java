/*
 * Drives the store-locator screens through Robolectric against the stub pharmacy server held by
 * the base class. Each test builds StartActivity, answers its notifications question, then taps a
 * button to reach one of three locator variants. Under the mcc001 qualifier it is a fixed resource
 * list; with no stores loaded it is a dynamic list reached through the no-store alert; under
 * mcc002 it is a searchable list with location support. Results are checked through list row text,
 * the details screen built from the started intent, the activity result, or the selected stores
 * kept in Data and AppCache. Lists fill asynchronously, so counts are polled with waitFor before
 * rows are read.
 */
package com.evrira.pharmacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.AppTestBase;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class LocatorsTest extends AppTestBase {

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.store_list);
    }

    private static String item(Activity activity, int position) {
        // Rows are compared through the adapter item's toString, which the assertions expect as
        // the name, a newline, then street and town.
        return list(activity).getAdapter().getItem(position).toString();
    }

    private static StartActivity startWithout(boolean notifications) throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // True answers the question with the positive button and false with the negative one;
        // every test here passes false, so notifications stay off.
        press(notifications ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        return start;
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void fixedStoresAreListedAndOpenTheirDetails() throws Exception {
        // The mcc001 qualifier selects resources under which the stores button opens the fixed
        // StoreInfoActivity holding two stores.
        StoreInfoActivity activity = open(startWithout(false), R.id.storesButton, StoreInfoActivity.class);
        assertEquals(2, list(activity).getCount());
        assertEquals("Hillside Pharmacy\n90 Hill Street, Lakeview", item(activity, 1));

        // Clicking position 0 with a null view is enough for the list's listener, which starts the
        // details screen for that row.
        list(activity).performItemClick(null, 0, 0);
        Intent intent = started(activity);
        StoreDetailsActivity details = Robolectric.buildActivity(StoreDetailsActivity.class, intent).setup().get();
        assertEquals("Harbour Pharmacy", text(details, R.id.storename_label));
        // The details label splits the address into street, town and province-plus-postal-code
        // lines, unlike the one-line list row.
        assertEquals("4 Harbour Road\nPort Mara\nNS B3H 1A1", text(details, R.id.storeaddress_label));
        assertEquals("(555) 010-2000", text(details, R.id.phone_label));
        assertEquals("9am-6pm", text(details, R.id.monday_label));
    }

    @Test
    public void dynamicLocatorLoadsTheStoresAndReturnsThePick() throws Exception {
        // The server is down while the start screen loads, so its store list stays empty and the
        // stores button later raises the no-store alert instead of opening My Stores.
        server.stop();
        StartActivity start = startWithout(false);
        // A fresh server on the same port serves the stub data, so the locator opened next can
        // load its four stores.
        server = new pharmacyserver.PharmacyServer(new java.io.File("stubs/pharmacy-data.xml"), pharmacyserver.PharmacyServer.PORT);
        waitFor(() -> true);
        start.findViewById(R.id.myStoresButton).performClick();
        // The positive answer to the no-store alert is what starts StoreInfoActivity_Dynamic.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = started(start);
        StoreInfoActivity_Dynamic activity = Robolectric.buildActivity(StoreInfoActivity_Dynamic.class, intent).setup().get();
        waitFor(() -> list(activity).getCount() == 4);
        assertEquals("Lakeview Pharmacy\n90 Hill Street, Lakeview", item(activity, 1));

        list(activity).performItemClick(null, 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked position comes back as the StoreIndex extra; the default of -1 makes a
        // missing extra fail.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("StoreIndex", -1));
    }

    @Test
    @Config(qualifiers = "mcc002")
    public void searchFindsStoresNearHereOrByCityPostalCodeAndNameAndSavesThePicked() throws Exception {
        StoreInfoActivity_DynamicWithGps activity = open(startWithout(false), R.id.storesButton, StoreInfoActivity_DynamicWithGps.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.40);
        here.setLongitude(-75.70);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The faked location and the granted permission are both set up before the near button is
        // pressed.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        activity.findViewById(R.id.near_button).performClick();
        waitFor(() -> list(activity).getCount() == 4);
        // The row text doubles as the failure message; the first row must carry its distance from
        // 45.40, -75.70 to two decimals.
        assertTrue(item(activity, 0), item(activity, 0).startsWith("Main Street Pharmacy") && item(activity, 0).contains("2.40 km"));
        assertTrue(item(activity, 1).startsWith("Lakeview Pharmacy"));
        assertTrue(item(activity, 3).startsWith("Pharmacy on Wheels"));

        ((TextView) activity.findViewById(R.id.search_text)).setText("lakeview");
        activity.findViewById(R.id.city_button).performClick();
        // Each wait checks a row's text as well as the count, so a list left from the previous
        // search cannot satisfy it.
        waitFor(() -> list(activity).getCount() == 1 && item(activity, 0).startsWith("Lakeview"));
        ((TextView) activity.findViewById(R.id.search_text)).setText("K1A");
        activity.findViewById(R.id.postal_code_button).performClick();
        waitFor(() -> list(activity).getCount() == 2 && item(activity, 1).startsWith("Pharmacy on Wheels"));
        ((TextView) activity.findViewById(R.id.search_text)).setText("port");
        activity.findViewById(R.id.name_button).performClick();
        waitFor(() -> list(activity).getCount() == 1 && item(activity, 0).startsWith("Port Mara"));

        list(activity).performItemClick(null, 0, 0);
        // Saving finishes the screen and stores the pick both in memory and in the persistent
        // cache, which the two reads below check separately.
        activity.findViewById(R.id.save_button).performClick();
        assertTrue(activity.isFinishing());
        ArrayList<StoreInfo> selected = Data.instance().getSelectedStoreInfoList();
        assertEquals("Port Mara Pharmacy", selected.get(0).name());
        assertEquals("Port Mara Pharmacy", AppCache.loadSelectedStores(activity).get(0).name());
    }

    @Test
    @Config(qualifiers = "mcc002")
    public void searchNearHereNeedsTheLocationPermission() throws Exception {
        StoreInfoActivity_DynamicWithGps activity = open(startWithout(false), R.id.storesButton, StoreInfoActivity_DynamicWithGps.class);
        activity.findViewById(R.id.near_button).performClick();
        // Denying the request must end in the need_location_permissions dialog.
        answerPermissions(activity, false);
        assertEquals(activity.getString(R.string.need_location_permissions), dialogMessage());
    }
}
