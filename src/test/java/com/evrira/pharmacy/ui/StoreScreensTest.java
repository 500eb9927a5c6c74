package com.evrira.pharmacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.AppTestBase;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.pharmachoice_client.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class StoreScreensTest extends AppTestBase {

    @Before
    public void phone() {
        // Declares the telephony feature on the shadow package manager, so every screen in these
        // tests runs as it would on a phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    private static View row(MyStoresActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.mystores_list);
        // Builds a new row from the adapter with no view to recycle, so each call shows the
        // adapter's current data; this is why waitFor can poll it.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Same check as the base class's shown, but on a list row instead of a whole activity.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The next started activity's action and data. */
    private static String startedUri(Activity activity) {
        Intent intent = started(activity);
        // For example, a granted call to "(555) 123-4567" gives "android.intent.action.CALL
        // tel:5551234567".
        return intent.getAction() + " " + intent.getDataString();
    }

    private static void browserInstalled() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Makes an ACTION_VIEW intent for exactly this flyer URL resolve on the shadow package
        // manager; the tests call this before each flyer click.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/site/flyer?store=77")), browser);
    }

    @Test
    public void myStoresShowsEachStoreWithItsHoursButtonsAndOptions() throws Exception {
        MyStoresActivity activity = open(startApp(), R.id.storesButton, MyStoresActivity.class);
        assertEquals("My stores", text(activity, R.id.header_title));
        // The first row's 1-800 button shows only after later work, so the test waits for it
        // before the row checks below.
        waitFor(() -> shown(row(activity, 0), R.id.storeitem2_call_1800_button));

        View main = row(activity, 0);
        assertEquals("Main Street Pharmacy", text(main, R.id.storeitem2_name_label));
        assertEquals("12 Main Street Unit 3\nSpringfield\nON K1A 0B1", text(main, R.id.storeitem2_address_label));
        assertEquals("(555) 123-4567", text(main, R.id.storeitem2_phonenumber_label));
        assertEquals("9am-6pm", text(main, R.id.monday_label));
        assertEquals("closed", text(main, R.id.sunday_label));
        assertFalse(shown(main, R.id.storeitem2_storehours_raw));
        for (int id : new int[] { R.id.storeitem2_get_offers_button, R.id.storeitem2_flyers, R.id.storeitem2_actions_refill,
                R.id.storeitem2_actions_signin, R.id.storeitem2_send_new_rx_button }) {
            assertTrue(shown(main, id));
        }
        // The second store is expected to show only the refill action, with no call, offers,
        // flyer, sign-in or new-Rx buttons.
        View lakeview = row(activity, 1);
        for (int id : new int[] { R.id.storeitem2_call_1800_button, R.id.storeitem2_get_offers_button, R.id.storeitem2_flyers,
                R.id.storeitem2_actions_signin, R.id.storeitem2_send_new_rx_button }) {
            assertFalse(shown(lakeview, id));
        }
        assertTrue(shown(lakeview, R.id.storeitem2_actions_refill));
        View portMara = row(activity, 2);
        assertFalse(shown(portMara, R.id.storeitem2_get_offers_button));
        assertFalse(shown(portMara, R.id.storeitem2_actions_refill));
        assertTrue(shown(portMara, R.id.storeitem2_flyers));
        View wheels = row(activity, 3);
        assertFalse(shown(wheels, R.id.storehours_layout));
        // Passes the hidden-hours row of the fourth store as the view to recycle for position 0,
        // so the hours layout must be shown again for a store that has hours.
        ListView list = (ListView) activity.findViewById(R.id.mystores_list);
        assertTrue(shown(list.getAdapter().getView(0, wheels, list), R.id.storehours_layout));
    }

    /**
     * The mcc003 resource qualifier selects resources under which the first row shows the hours as
     * one raw text in place of the day grid.
     */
    @Test
    @Config(qualifiers = "mcc003")
    public void myStoresShowsRawHoursWhenConfigured() throws Exception {
        View main = row(open(startApp(), R.id.storesButton, MyStoresActivity.class), 0);
        assertEquals("Mon-Fri: 9am to 6pm  Sat: 10am to 4pm  Sun: closed", text(main, R.id.storeitem2_storehours_raw).trim());
        assertFalse(shown(main, R.id.storeitem2_storehours_grid));
    }

    @Test
    public void myStoresButtonsStartTheirScreensAndCalls() throws Exception {
        MyStoresActivity activity = open(startApp(), R.id.storesButton, MyStoresActivity.class);
        waitFor(() -> shown(row(activity, 0), R.id.storeitem2_call_1800_button));
        View main = row(activity, 0);

        // The first click is answered with a denial, which must give the call-permission toast.
        // The second click is granted and must start the call, with the number reduced to its
        // digits.
        main.findViewById(R.id.storeitem2_phonenumber_label).performClick();
        answerPermissions(activity, false);
        assertEquals(activity.getString(R.string.need_call_permissions), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.storeitem2_phonenumber_label).performClick();
        answerPermissions(activity, true);
        assertEquals(Intent.ACTION_CALL + " tel:5551234567", startedUri(activity));
        // The 1-800 button calls the number as given, with its leading plus kept.
        main.findViewById(R.id.storeitem2_call_1800_button).performClick();
        assertEquals(Intent.ACTION_CALL + " tel:+15555550100", startedUri(activity));

        browserInstalled();
        main.findViewById(R.id.storeitem2_flyers).performClick();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8765/site/flyer?store=77", startedUri(activity));

        // The refill action must open quick refill for this row's store, index 0 in the list.
        main.findViewById(R.id.storeitem2_actions_refill).performClick();
        Intent refill = started(activity);
        assertEquals(QuickRefillActivity.class.getName(), refill.getComponent().getClassName());
        assertEquals(0, refill.getIntExtra("StoreIndex", -1));
        main.findViewById(R.id.storeitem2_actions_signin).performClick();
        assertEquals(ExtendedSigninActivity.class.getName(), started(activity).getComponent().getClassName());
        // The offers button passes the store's phone, in digits only, to the screen it opens.
        main.findViewById(R.id.storeitem2_get_offers_button).performClick();
        assertEquals("5551234567", started(activity).getStringExtra("storephone"));
    }

    @Test
    public void storeDetailsShowTheStoreWithServicesLanguagesAndOptions() throws Exception {
        StartActivity start = startApp();
        // With the list cut to its first store, the same stores button must open that store's
        // details instead of the list, which open checks.
        Data.instance().setStoreInfoList(new java.util.ArrayList<>(Data.instance().getStoreInfoList().subList(0, 1)));
        StoreDetailsActivity activity = open(start, R.id.storesButton, StoreDetailsActivity.class);
        assertEquals("Main Street Pharmacy", text(activity, R.id.storename_label));
        assertEquals("main@pharmacy.example", text(activity, R.id.email_label));
        assertEquals("http://www.mainstreet-pharmacy.example", text(activity, R.id.website_label));
        assertEquals("10am-4pm", text(activity, R.id.saturday_label));
        waitFor(() -> shown(activity, R.id.storedetails_get_offers_button));
        // The services arrive joined by CRLF, and each one, the last included, ends with its own
        // line break.
        assertEquals("Flu shots\r\nBlister packs\r\nDiabetes care\r\n", text(activity, R.id.servicesoffered_label));
        assertEquals("English, French", text(activity, R.id.spokenlanguages_label));
        assertTrue(shown(activity, R.id.storedetails_call_1800_button));
        for (int id : new int[] { R.id.facebook_button, R.id.twitter_button, R.id.quickrefill_label, R.id.quicklogin_label,
                R.id.flyers_button, R.id.send_new_rx_button, R.id.map_button }) {
            assertTrue(shown(activity, id));
        }
        assertFalse(shown(activity, R.id.linkedin_button));
        assertFalse(shown(activity, R.id.instagram_button));
    }

    @Test
    public void storeDetailsButtonsStartTheirScreens() throws Exception {
        startApp();
        // Builds the details screen directly, passing the first store serialized by saveToString
        // in the "store_image" extra.
        Intent intent = new Intent().putExtra("store_image", Data.instance().getStoreInfoList().get(0).saveToString());
        StoreDetailsActivity activity = Robolectric.buildActivity(StoreDetailsActivity.class, intent).setup().get();

        activity.findViewById(R.id.facebook_button).performClick();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8765/site/facebook-main", startedUri(activity));
        activity.findViewById(R.id.quickrefill_label).performClick();
        assertEquals(QuickRefillActivity.class.getName(), started(activity).getComponent().getClassName());
        // Opening quick refill from the details must leave the shared first store unchanged.
        assertEquals("Main Street Pharmacy", Data.instance().getStoreInfoList().get(0).name());
        activity.findViewById(R.id.quicklogin_label).performClick();
        Intent login = started(activity);
        assertEquals(ExtendedSigninActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra("store_image"));
        browserInstalled();
        activity.findViewById(R.id.flyers_button).performClick();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8765/site/flyer?store=77", startedUri(activity));
        // The offers button appears only later, as on the list screen, so the test waits before
        // clicking it.
        waitFor(() -> shown(activity, R.id.storedetails_get_offers_button));
        activity.findViewById(R.id.storedetails_get_offers_button).performClick();
        assertEquals("5551234567", started(activity).getStringExtra("storephone"));
        // A denied location request must show the location-permission toast, and no map opens.
        activity.findViewById(R.id.map_button).performClick();
        answerPermissions(activity, false);
        assertEquals(activity.getString(R.string.need_location_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeDetailsCloseOnAnUndecodableStore() {
        Intent intent = new Intent().putExtra("store_image", "not a store");
        // An extra that does not decode as a store makes the screen finish while it is still being
        // created.
        assertTrue(Robolectric.buildActivity(StoreDetailsActivity.class, intent).create().get().isFinishing());
    }

    private static GoogleMap map(MapActivity activity) throws InterruptedException {
        waitFor(() -> true);
        return ((MapView) ((ViewGroup) activity.findViewById(R.id.mapview_layout)).getChildAt(0)).getMap();
    }

    @Test
    public void mapShowsAMarkerPerLocatedStoreCenteredOnTheFirst() throws Exception {
        MyStoresActivity stores = open(startApp(), R.id.storesButton, MyStoresActivity.class);
        // Location is granted before the map opens, so the screen does not ask for it, and the
        // my-location layer is expected on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity activity = open(stores, R.id.map_button, MapActivity.class);
        GoogleMap map = map(activity);
        // Of the four stores that startApp waits for, three are expected to get a marker.
        assertEquals(3, map.getMarkers().size());
        assertEquals("Main Street Pharmacy", map.getMarkers().get(0).getTitle());
        assertEquals(44.6488, map.getMarkers().get(2).getPosition().latitude, 1e-9);
        assertEquals(45.4215, map.getCamera().target.latitude, 1e-9);
        assertEquals(10.0f, map.getCamera().zoom, 0);
        assertTrue(map.isMyLocationEnabled());
        activity.findViewById(R.id.back_header_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapCentersOnTheCallersLocation() throws Exception {
        startApp();
        // The map is built directly, without the stores screen, so its store list is handed over
        // first through the static setter.
        MapActivity.setStoreList(Data.instance().getStoreInfoList());
        // When lat and lng extras are given, the camera must center on them, here at longitude
        // -63.0.
        Intent intent = new Intent().putExtra("lat", 44.0).putExtra("lng", -63.0);
        GoogleMap map = map(Robolectric.buildActivity(MapActivity.class, intent).setup().get());
        assertEquals(-63.0, map.getCamera().target.longitude, 1e-9);
    }
}
