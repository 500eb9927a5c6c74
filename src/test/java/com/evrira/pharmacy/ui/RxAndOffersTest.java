/*
 * Covers sending a prescription photo and browsing offers against the stub server. A photo is sent
 * by tapping a new-Rx button, answering the image picker with pickPhoto, building
 * SendNewRxActivity from the intent that follows and filling its form. The server records each
 * upload, so the tests can check the target store's phone and the sent fields. Offers load into a
 * list, and tapping a row downloads the offer and opens it with an ACTION_VIEW intent.
 */
package com.evrira.pharmacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.AppTestBase;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RxAndOffersTest extends AppTestBase {

    /** Answers the image picker that the activity started with a photo, and opens the send screen. */
    private static SendNewRxActivity sendScreen(Activity activity) throws Exception {
        pickPhoto(activity);
        return Robolectric.buildActivity(SendNewRxActivity.class, started(activity)).setup().get();
    }

    /**
     * Fills the three fields the upload records and presses send; the target store is fixed
     * earlier, by how the screen was reached.
     */
    private static void send(SendNewRxActivity activity) {
        ((TextView) activity.findViewById(R.id.name_edit)).setText("Ann Lee");
        ((TextView) activity.findViewById(R.id.phone_edit)).setText("5550100001");
        ((TextView) activity.findViewById(R.id.notes_edit)).setText("Please call when ready");
        activity.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void aNewRxPhotoIsSentToTheFirstStore() throws Exception {
        StartActivity start = startApp();
        start.findViewById(R.id.newRxButton).performClick();
        SendNewRxActivity activity = sendScreen(start);
        send(activity);
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.rx_sent), ShadowToast.getTextOfLatestToast());
        Map<String, String> upload = server.uploads().get(0);
        // The first store's phone is sent as digits only.
        assertEquals("5551234567", upload.get("storetelephone"));
        assertEquals("Ann Lee", upload.get("patname"));
        assertEquals("Please call when ready", upload.get("Note"));
        // A positive byte count shows the picked photo's data reached the server.
        assertTrue(Integer.parseInt(upload.get("bytes")) > 0);
    }

    @Test
    public void myStoresSendsTheRxToTheRowsStoreAndShowsAnError() throws Exception {
        StartActivity start = startApp();
        start.findViewById(R.id.storesButton).performClick();
        ActivityController<MyStoresActivity> stores = Robolectric.buildActivity(MyStoresActivity.class, started(start)).setup();
        ListView list = (ListView) stores.get().findViewById(R.id.mystores_list);
        // Row 2 is Port Mara; its view is built so that its send button can be clicked.
        View portMara = list.getAdapter().getView(2, null, list);
        portMara.findViewById(R.id.storeitem2_send_new_rx_button).performClick();
        // My Stores is recreated before the photo is picked, and the upload below still goes to
        // Port Mara, so the chosen store survives recreation.
        SendNewRxActivity activity = sendScreen(stores.recreate().get());
        send(activity);
        waitFor(() -> server.uploads().size() == 1);
        assertEquals("5552468100", server.uploads().get(0).get("storetelephone"));

        // The phone is held statically, so a screen built with no intent uses it; the server
        // rejects the unknown phone and its reason appears after a Server error prefix.
        SendNewRxActivity.setStorePhone("5550000000");
        SendNewRxActivity unknown = Robolectric.buildActivity(SendNewRxActivity.class).setup().get();
        send(unknown);
        assertEquals("Server error: Unknown store phone", dialogMessage());
    }

    @Test
    public void offersAreListedAndATapOpensTheDownloadedOffer() throws Exception {
        // Robolectric's MIME map starts empty, so txt must be mapped for the viewer intent to
        // carry text/plain.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        OffersListActivity activity = open(startApp(), R.id.specialButton, OffersListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.offers_list);
        // The list fills asynchronously, and its items are plain strings.
        waitFor(() -> list.getCount() == 2);
        assertEquals("Winter vitamins: 20% off", list.getAdapter().getItem(0));

        list.performItemClick(null, 1, 1);
        // The download runs in the background, so the view intent appears only after it finishes.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("Walk in between 10am and 2pm for your flu shot: no appointment needed.",
                new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

        // A directory with the offer's file name blocks the download for row 0, so that tap must
        // end in a dialog naming the file.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "winter-vitamins.txt").mkdir());
        list.performItemClick(null, 0, 0);
        assertTrue(dialogMessage().contains("winter-vitamins.txt"));
    }
}
