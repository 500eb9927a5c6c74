/*
 * Exercises the refill screens against the stub server: quick refill by Rx number, quick refill
 * started from a My Stores row, and the mcc003 email refill and transfer forms. Each test opens a
 * screen from the start or My Stores screen, fills its fields with type, presses send and waits
 * for the result or status text to fill, since the requests finish asynchronously. The email tests
 * read back the mail the server recorded, and the failure test stops the server before sending.
 */
package com.evrira.pharmacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.AppTestBase;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class RefillsTest extends AppTestBase {

    private static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    @Test
    public void quickRefillOrdersByRxNumberAndShowsEachResult() throws Exception {
        QuickRefillActivity activity = open(startApp(), R.id.gotoRefillButton, QuickRefillActivity.class);
        // The label shows the first store's name and phone, so by default the refill goes to that
        // store.
        assertEquals("Main Street Pharmacy\n(555) 123-4567", text(activity, R.id.store_label));
        // Commas and spaces both separate numbers, giving three requests and three result lines.
        type(activity, R.id.rxnumbers_edit, "RX1001, RX1002 RX9");
        type(activity, R.id.email_edit, "ann.lee@mail.example");
        activity.findViewById(R.id.send_button).performClick();
        waitFor(() -> !text(activity, R.id.results_text).isEmpty());
        assertEquals("Rx RX1001 Amoxil: ordered\n"
                + "Rx RX1002 Lipitor: failed No refills left: please ask your doctor\n"
                + "Rx RX9 : failed No such prescription at this store", text(activity, R.id.results_text));
    }

    @Test
    public void quickRefillFromMyStoresUsesThatStore() throws Exception {
        MyStoresActivity stores = open(startApp(), R.id.storesButton, MyStoresActivity.class);
        ListView list = (ListView) stores.findViewById(R.id.mystores_list);
        // Building the row view for position 1 exposes that row's refill button, which open then
        // clicks.
        View lakeview = list.getAdapter().getView(1, null, list);
        QuickRefillActivity activity = open(stores, lakeview.findViewById(R.id.storeitem2_actions_refill), QuickRefillActivity.class);
        assertEquals("Lakeview Pharmacy\n(555) 987-6543", text(activity, R.id.store_label));
        // RX1001 is ordered at the first store in the test above but fails here, showing the
        // request goes to Lakeview.
        type(activity, R.id.rxnumbers_edit, "RX2001,RX1001");
        activity.findViewById(R.id.send_button).performClick();
        waitFor(() -> !text(activity, R.id.results_text).isEmpty());
        assertEquals("Rx RX2001 Salbutamol: ordered\nRx RX1001 : failed No such prescription at this store",
                text(activity, R.id.results_text));
    }

    /**
     * fill also receives an EmailTransferActivity below, so that class must extend
     * EmailRefillActivity.
     */
    private void fill(EmailRefillActivity activity) {
        type(activity, R.id.name_edit, "Ann Lee");
        type(activity, R.id.email_edit, "ann.lee@mail.example");
        type(activity, R.id.phone_edit, "5550100001");
        type(activity, R.id.drugs_edit, "RX1001");
        activity.findViewById(R.id.send_button).performClick();
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void emailRefillIsMailedThroughTheServer() throws Exception {
        EmailRefillActivity activity = open(startApp(), R.id.gotoRefillButton, EmailRefillActivity.class);
        fill(activity);
        waitFor(() -> !text(activity, R.id.status_text).isEmpty());
        assertEquals(activity.getString(R.string.request_sent), text(activity, R.id.status_text));
        Map<String, String> mail = server.mails().get(0);
        assertEquals("refill", mail.get("subject_type"));
        // Message lines are joined with CRLF; only the opening lines are checked.
        assertTrue(mail.get("message").startsWith("Name: Ann Lee\r\nPhone: 5550100001\r\nEmail: ann.lee@mail.example\r\nDrugs: RX1001"));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void emailTransferNamesTheFirstStore() throws Exception {
        EmailTransferActivity activity = open(startApp(), R.id.gotoSigninButton, EmailTransferActivity.class);
        fill(activity);
        // This waits on the server's mail list rather than the status text.
        waitFor(() -> server.mails().size() == 1);
        assertEquals("transfer", server.mails().get(0).get("subject_type"));
        assertTrue(server.mails().get(0).get("message").startsWith("Pharmacy name: Main Street Pharmacy\r\nPharmacy phone: (555) 123-4567"));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void emailRefillShowsTheError() throws Exception {
        EmailRefillActivity activity = open(startApp(), R.id.gotoRefillButton, EmailRefillActivity.class);
        // Stopping the server after the screen opens but before sending makes the request fail;
        // the error dialog names the server address and the status text stays empty.
        server.stop();
        fill(activity);
        assertTrue(dialogMessage().contains("127.0.0.1"));
        assertEquals("", text(activity, R.id.status_text));
    }
}
