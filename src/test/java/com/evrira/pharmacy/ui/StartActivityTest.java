/*
 * Tests the start screen: loading and caching the store list, answering the notifications
 * question, showing or hiding buttons by the first store's tags, and sending each button to a
 * screen or URL. Configuration qualifiers switch variants. Under mcc001 the store list is fixed
 * and sign-in is hidden, under mcc002 the screen works from stores the user selected and opens the
 * location search, and under mcc003 refill and sign-in become email forms. Most tests go through
 * start, which waits until the shared Data list reaches the expected size, then click a button and
 * read the next started intent. Store data lives in the Data singleton and AppCache, which some
 * tests seed or change directly before acting.
 */
package com.evrira.pharmacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evrira.pharmacy.AppTestBase;
import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.MyFirebaseInstanceIDService;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartActivityTest extends AppTestBase {

    /** Starts the screen, answers the notifications question and waits for the store list. */
    private StartActivity start(boolean allowNotifications, int stores) throws InterruptedException {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        press(allowNotifications ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        // Store loading is asynchronous; waiting for an exact size lets callers expect 4, 2 or 0
        // stores depending on the qualifier.
        waitFor(() -> Data.instance().getStoreInfoList().size() == stores);
        return activity;
    }

    private static String opened(Activity activity, int button) {
        activity.findViewById(button).performClick();
        Intent intent = started(activity);
        // Link buttons must start a plain ACTION_VIEW, whose data string is the URL returned.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static String openedScreen(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // For in-app screens only the target class name is compared.
        return started(activity).getComponent().getClassName();
    }

    @Test
    public void opensWithTheFirstStoresButtonsAndCachesTheLoadedList() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        // The progress dialog is picked out of all shown dialogs so the wait can also require it
        // to be dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        waitFor(() -> Data.instance().getStoreInfoList().size() == 4 && !progress.isShowing());

        assertEquals("Version 1.0", text(activity, R.id.version_label));
        // With the four stores loaded, the first store has tags for each of these buttons, so all
        // of them show along with sign-in.
        for (int button : new int[] { R.id.gotoSigninButton, R.id.community_support_button, R.id.medication_search_button,
                R.id.natural_products_button, R.id.conditions_button, R.id.socialMediaButton }) {
            assertTrue(shown(activity, button));
        }
        // The loaded list is also written to the cache under the AllStore key.
        assertEquals(4, AppCache.loadStores(activity, "AllStore").size());
    }

    @Test
    public void updateUiHidesTheButtonsThatTheFirstStoreHasNoTagFor() throws Exception {
        StartActivity activity = start(true, 4);
        // The list is copied before the first store is removed, so the change reaches Data only
        // through setStoreInfoList.
        ArrayList<StoreInfo> stores = new ArrayList<>(Data.instance().getStoreInfoList());
        stores.remove(0);
        Data.instance().setStoreInfoList(stores);
        // updateUi reads the list again; the new first store lacks these tags, so all five buttons
        // hide.
        activity.updateUi();
        for (int button : new int[] { R.id.community_support_button, R.id.medication_search_button,
                R.id.natural_products_button, R.id.conditions_button, R.id.socialMediaButton }) {
            assertFalse(shown(activity, button));
        }
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void fixedSourceHidesEmptyLinksAndSigninAndListsTheResourceStores() throws Exception {
        // Under mcc001 the list comes from resources with two stores, and only links that have
        // content stay visible.
        StartActivity activity = start(true, 2);
        assertTrue(shown(activity, R.id.community_support_button));
        assertFalse(shown(activity, R.id.medication_search_button));
        assertFalse(shown(activity, R.id.conditions_button));
        assertFalse(shown(activity, R.id.gotoSigninButton));
        // The stores button opens the fixed list screen rather than My Stores.
        assertEquals(StoreInfoActivity.class.getName(), openedScreen(activity, R.id.storesButton));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void emailOrdersRenameAndRedirectRefillAndSignin() throws Exception {
        // Under mcc003 refill and sign-in are relabelled and open the email forms.
        StartActivity activity = start(true, 4);
        assertEquals("Refill", text(activity, R.id.gotoRefillButton));
        assertEquals("Transfer", text(activity, R.id.gotoSigninButton));
        assertEquals(EmailRefillActivity.class.getName(), openedScreen(activity, R.id.gotoRefillButton));
        assertEquals(EmailTransferActivity.class.getName(), openedScreen(activity, R.id.gotoSigninButton));
    }

    @Test
    public void restoresTheCachedStoresAndReportsAFailedLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<StoreInfo> cached = new ArrayList<>();
        cached.add(new StoreInfo("1001", "Cached Pharmacy", "1 Road\nTown\nON", "", "(555) 123-4567", "5551234567", "", ""));
        // The cache is seeded and the server stopped before the screen is built, so only the
        // cached list can fill Data.
        AppCache.saveStores(context, "AllStore", 3600, cached);
        server.stop();

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The cached list is restored during setup, before the notifications question is answered.
        assertEquals("Cached Pharmacy", Data.instance().getStoreInfoList().get(0).name());
        press(DialogInterface.BUTTON_POSITIVE);
        // The failed load is reported with storeinfo_error once the question is answered.
        assertEquals(activity.getString(R.string.storeinfo_error), dialogMessage());
        // Exactly one non-progress dialog is still showing, so the error is not shown twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.isShowing() && !(dialog instanceof ProgressDialog)).count());
    }

    @Test
    @Config(qualifiers = "mcc002")
    public void withLocationTheSelectedStoresAreRefreshedAndServeNewRxSpecialsAndTheMap() throws Exception {
        ArrayList<StoreInfo> selected = new ArrayList<>();
        // Both selected stores are saved with stale names, which the refresh must replace with the
        // server's names.
        selected.add(new StoreInfo("1002", "Old name", "90 Hill Street\nLakeview\nON", "", "(555) 987-6543", "5559876543", "", ""));
        selected.add(new StoreInfo("1003", "Old name", "4 Harbour Road\nPort Mara\nNS", "", "(555) 246-8100", "5552468100", "", ""));
        AppCache.saveSelectedStores(RuntimeEnvironment.getApplication(), selected);

        // mcc002 loads no general list, so start waits for zero stores.
        StartActivity activity = start(true, 0);
        waitFor(() -> Data.instance().getSelectedStoreInfoList().get(0).name().equals("Lakeview Pharmacy"));
        // The refreshed names are also written back to the cache.
        assertEquals("Lakeview Pharmacy", AppCache.loadSelectedStores(activity).get(0).name());
        assertEquals(StoreInfoActivity_DynamicWithGps.class.getName(), openedScreen(activity, R.id.storesButton));

        activity.findViewById(R.id.specialButton).performClick();
        // Specials use the first selected store's digits-only phone.
        assertEquals("5559876543", started(activity).getStringExtra("storephone"));
        activity.findViewById(R.id.newRxButton).performClick();
        pickPhoto(activity);
        assertEquals(SendNewRxActivity.class.getName(), started(activity).getComponent().getClassName());
        MyStoresActivity stores = open(activity, R.id.myStoresButton, MyStoresActivity.class);
        stores.findViewById(R.id.map_button).performClick();
        // Granting the permission lets the map open, and it receives both selected stores.
        answerPermissions(stores, true);
        assertEquals(MapActivity.class.getName(), started(stores).getComponent().getClassName());
        assertEquals(2, MapActivity.getStoreList().size());
    }

    @Test
    public void storesOpensMyStoresOrTheOnlyStoresDetails() throws Exception {
        // With all four stores loaded the stores button opens My Stores.
        StartActivity activity = start(true, 4);
        assertEquals(MyStoresActivity.class.getName(), openedScreen(activity, R.id.storesButton));

        // Leaving only the second store makes the stores button skip My Stores and open that
        // store's details.
        ArrayList<StoreInfo> one = new ArrayList<>(Data.instance().getStoreInfoList().subList(1, 2));
        Data.instance().setStoreInfoList(one);
        activity.findViewById(R.id.storesButton).performClick();
        Intent intent = started(activity);
        assertEquals(StoreDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The store travels as a string extra that the StoreInfo string constructor parses back.
        assertEquals("Lakeview Pharmacy", new StoreInfo(intent.getStringExtra("store_image")).name());
    }

    @Test
    public void refillSigninPrivacyAndHelpOpenTheirScreens() throws Exception {
        StartActivity activity = start(true, 4);
        assertEquals(QuickRefillActivity.class.getName(), openedScreen(activity, R.id.gotoRefillButton));
        assertEquals(ExtendedSigninActivity.class.getName(), openedScreen(activity, R.id.gotoSigninButton));
        assertEquals(PrivacyActivity.class.getName(), openedScreen(activity, R.id.privacyButton));
        assertEquals(HelpActivity.class.getName(), openedScreen(activity, R.id.helpButton));
    }

    @Test
    public void notificationsAreAskedOnceUploadedAndToggled() throws Exception {
        StartActivity activity = start(true, 4);
        // The stub server records the uploaded token with the value "true" after notifications
        // were allowed.
        waitFor(() -> "true".equals(server.tokens().values().stream().findFirst().orElse(null)));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(MyFirebaseInstanceIDService.TOPIC));
        assertEquals(activity.getString(R.string.disable_notifications_text), text(activity, R.id.notifications_switch_link));

        // Toggling turns notifications off: the link text flips and the topic subscription is
        // removed.
        activity.findViewById(R.id.notifications_switch_link).performClick();
        assertEquals(activity.getString(R.string.enable_notifications_text), text(activity, R.id.notifications_switch_link));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains(MyFirebaseInstanceIDService.TOPIC));

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // A second start screen must not show a new dialog, so the question is asked only once.
        Robolectric.buildActivity(StartActivity.class).setup();
        assertTrue(question == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRefreshedTokenIsUploadedWhileTheStartScreenLives() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        // Declining the question means no token is uploaded at start.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(server.tokens().isEmpty());
        // A token refresh from the service is uploaded while the start screen is alive.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        waitFor(() -> server.tokens().size() == 1);
        controller.pause().stop().destroy();
        // After destroy no receiver matches the refresh broadcast, so sendBroadcast returns false.
        assertFalse(LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("FirebaseTokenRefresh")));
    }

    @Test
    public void linkButtonsOpenTheirUrls() throws Exception {
        StartActivity activity = start(true, 4);
        // The tag links point at the stub server's pages for the first store.
        assertEquals("http://127.0.0.1:8765/site/community", opened(activity, R.id.community_support_button));
        assertEquals("http://127.0.0.1:8765/site/medsearch", opened(activity, R.id.medication_search_button));
        assertEquals("http://127.0.0.1:8765/site/natural", opened(activity, R.id.natural_products_button));
        assertEquals("http://127.0.0.1:8765/site/conditions", opened(activity, R.id.conditions_button));
        // The remaining links are fixed: two come from string resources and four are constant
        // URLs.
        assertEquals(activity.getString(R.string.url_website), opened(activity, R.id.websiteButton));
        assertEquals(activity.getString(R.string.start_flyers_url), opened(activity, R.id.flyersButton));
        assertEquals("http://www.sample-dispensary.example", opened(activity, R.id.whitecrossWebsiteLink));
        assertEquals("https://www.facebook.com/SampleDispensary", opened(activity, R.id.whitecrossFacebookLink));
        assertEquals("https://twitter.com/SampleDispensary", opened(activity, R.id.whitecrossTwitterLink));
        assertEquals("http://www.sample-chain.example/current-flyer", opened(activity, R.id.whitecrossFlyersLink));
    }

    @Test
    public void socialMediaOpensTheFirstStoresFacebookPage() throws Exception {
        StartActivity activity = start(true, 4);
        // Social media follows the first store's Facebook tag.
        assertEquals("http://127.0.0.1:8765/site/facebook-main", opened(activity, R.id.socialMediaButton));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void socialMediaOpensItsScreenAndMyStoresTheFirstStoresFlyer() throws Exception {
        StartActivity activity = start(true, 4);
        // Under mcc003 social media opens its own screen and My Stores opens the first store's
        // flyer URL.
        assertEquals(SocialMediaActivity.class.getName(), openedScreen(activity, R.id.socialMediaButton));
        assertEquals("http://127.0.0.1:8765/site/flyer?store=77", opened(activity, R.id.myStoresButton));
    }

    @Test
    public void myStoresOpensTheStoresOrTheLocatorAlert() throws Exception {
        StartActivity activity = start(true, 4);
        assertEquals(MyStoresActivity.class.getName(), openedScreen(activity, R.id.myStoresButton));

        // With no stores, My Stores raises the no_pharmacy_selected alert, whose positive button
        // opens the dynamic locator.
        Data.instance().setStoreInfoList(new ArrayList<StoreInfo>());
        activity.findViewById(R.id.myStoresButton).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_pharmacy_selected), shadowOf(alert).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(StoreInfoActivity_Dynamic.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "mcc002")
    public void withLocationTheLocatorAlertOpensTheSearch() throws Exception {
        // Under mcc002 the same alert opens the location search instead.
        StartActivity activity = start(true, 0);
        activity.findViewById(R.id.myStoresButton).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(StoreInfoActivity_DynamicWithGps.class.getName(), started(activity).getComponent().getClassName());

        activity.findViewById(R.id.newRxButton).performClick();
        pickPhoto(activity);
        // With no store selected, New Rx also ends in that alert once the photo is picked.
        assertEquals(activity.getString(R.string.no_pharmacy_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void withNoStoresConditionsOpensNothing() throws Exception {
        server.stop();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        dialogMessage();
        // With no stores the conditions button has no target, so no intent is started.
        activity.findViewById(R.id.conditions_button).performClick();
        assertNull(started(activity));
    }

    @Test
    public void newRxHandsThePickedPhotoToTheFirstStore() throws Exception {
        StartActivity activity = start(true, 4);
        activity.findViewById(R.id.newRxButton).performClick();
        pickPhoto(activity);
        assertEquals(SendNewRxActivity.class.getName(), started(activity).getComponent().getClassName());
        // The picked photo is kept statically on SendNewRxActivity for the send screen to use.
        assertTrue(SendNewRxActivity.getRxImage() != null);
    }

    @Test
    public void specialOpensTheFirstStoresOffers() throws Exception {
        StartActivity activity = start(true, 4);
        activity.findViewById(R.id.specialButton).performClick();
        Intent intent = started(activity);
        assertEquals(OffersListActivity.class.getName(), intent.getComponent().getClassName());
        // Offers are requested for the first store by its digits-only phone.
        assertEquals("5551234567", intent.getStringExtra("storephone"));
    }
}
