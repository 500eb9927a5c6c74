/*
 * Signs in through ExtendedSigninActivity with a card number and PIN against the stub server and
 * checks each screen that can follow. The outcome is the prescriptions list, an error dialog, an
 * agreement to accept, or a request for a new PIN. These layouts are switched by visibility, so
 * the helpers poll shown before reading the list. Ordering works on the checked rows and waits for
 * the results text, and a long press on a row loads drug information.
 */
package com.evrira.pharmacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.AppTestBase;
import com.evrira.pharmacy.pharmachoice_client.R;

import org.junit.Test;

public class SigninTest extends AppTestBase {

    /**
     * Types the card and PIN and presses sign-in without waiting; callers wait for whichever
     * layout the server's answer brings up.
     */
    private ExtendedSigninActivity signIn(String card, String pin) throws InterruptedException {
        ExtendedSigninActivity activity = open(startApp(), R.id.gotoSigninButton, ExtendedSigninActivity.class);
        ((TextView) activity.findViewById(R.id.card_edit)).setText(card);
        ((TextView) activity.findViewById(R.id.pin_edit)).setText(pin);
        activity.findViewById(R.id.signin_button).performClick();
        return activity;
    }

    private static ListView prescriptions(ExtendedSigninActivity activity) throws InterruptedException {
        // The list is read only after its layout becomes visible, since sign-in completes
        // asynchronously.
        waitFor(() -> shown(activity, R.id.prescriptions_layout));
        return (ListView) activity.findViewById(R.id.prescriptions_list);
    }

    private static String item(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void signInShowsThePatientsPrescriptions() throws Exception {
        ExtendedSigninActivity activity = signIn("1234567", "1111");
        ListView list = prescriptions(activity);
        assertEquals(3, list.getCount());
        assertEquals("Rx RX1001 Amoxil", item(list, 0));
        assertEquals("Rx RX2001 Salbutamol", item(list, 2));
        // The order form is prefilled from the account the server returned.
        assertEquals("ann.lee@mail.example", text(activity, R.id.order_email_edit));
        assertEquals("CA ON Springfield 5 Elm Road", text(activity, R.id.order_address_edit));
    }

    @Test
    public void aWrongPinShowsTheServersError() throws Exception {
        ExtendedSigninActivity activity = signIn("1234567", "9999");
        assertEquals("Wrong card number or PIN", dialogMessage());
        // After a wrong PIN the sign-in form stays visible so the user can try again.
        assertTrue(shown(activity, R.id.signin_form));
    }

    @Test
    public void theAgreementIsShownAndAccepted() throws Exception {
        ExtendedSigninActivity activity = signIn("2345678", "2222");
        // This card must accept the agreement first; the prescriptions appear only after
        // accepting.
        waitFor(() -> shown(activity, R.id.agreement_layout));
        assertTrue(text(activity, R.id.agreement_text).startsWith("By signing in you agree"));
        activity.findViewById(R.id.accept_button).performClick();
        assertEquals("Rx RX1003 Synthroid", item(prescriptions(activity), 0));
    }

    @Test
    public void theServerCanAskForANewPin() throws Exception {
        ExtendedSigninActivity activity = signIn("3456789", "3333");
        waitFor(() -> shown(activity, R.id.newpin_layout));
        ((TextView) activity.findViewById(R.id.newpin_edit)).setText("4444");
        // Changing the PIN completes the sign-in and shows the list.
        activity.findViewById(R.id.changepin_button).performClick();
        assertEquals("Rx RX2002 Ventolin", item(prescriptions(activity), 0));

        // Signing in again with the new PIN succeeds, so the server kept the change.
        ExtendedSigninActivity again = signIn("3456789", "4444");
        assertEquals(1, prescriptions(again).getCount());
    }

    @Test
    public void orderingShowsEachPrescriptionOrderedOrRefused() throws Exception {
        ExtendedSigninActivity activity = signIn("1234567", "1111");
        ListView list = prescriptions(activity);
        // The checked rows decide which prescriptions the order button sends; all three are
        // checked here.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        activity.findViewById(R.id.order_button).performClick();
        waitFor(() -> !text(activity, R.id.results_text).isEmpty());
        assertEquals("Rx RX1001 Amoxil: ordered\n"
                + "Rx RX1002 Lipitor: failed No refills left: please ask your doctor\n"
                + "Rx RX2001 Salbutamol: ordered", text(activity, R.id.results_text));
    }

    @Test
    public void failedOrderRequestsGoOnAndAreReported() throws Exception {
        ExtendedSigninActivity activity = signIn("1234567", "1111");
        ListView list = prescriptions(activity);
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        // The server stops after the list has loaded, so every order request fails.
        server.stop();
        activity.findViewById(R.id.order_button).performClick();
        waitFor(() -> !text(activity, R.id.results_text).isEmpty());
        String[] results = text(activity, R.id.results_text).split("\n");
        // Each checked row still gets its own line, so one failed request does not stop the rest;
        // these lines begin with other numbers and carry no drug name.
        assertEquals(2, results.length);
        assertTrue(results[0], results[0].startsWith("Rx 501 : failed "));
        assertTrue(results[1], results[1].startsWith("Rx 503 : failed "));
    }

    @Test
    public void drugInformationIsShownOnRequest() throws Exception {
        ExtendedSigninActivity activity = signIn("1234567", "1111");
        ListView list = prescriptions(activity);
        // The listener is called directly with a null view; row 0 has drug information.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        waitFor(() -> !text(activity, R.id.druginfo_text).isEmpty());
        // Each heading and its text are separate lines, with a blank line between sections.
        assertEquals("How to take\nTake one capsule three times a day with food.\n\nSide effects\nCall your doctor if you get a rash.",
                text(activity, R.id.druginfo_text));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Row 1 has no drug information, which is reported in a dialog rather than in the text
        // view.
        assertEquals("No drug information for this prescription", dialogMessage());
    }
}
