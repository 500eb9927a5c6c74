/*
 * Collects the patient's name, email, phone, drugs and note and sends them through
 * Data.refillByEmail while a progress dialog shows. A subclass can change the title and name a
 * store, whose name and phone are then sent as well; here both are null. The result comes back
 * through RefillDelegate. Both callbacks switch to the UI thread through onUiThread, which also
 * closes the dialog before showing the status or the error.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.RefillDelegate;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * A refill request mailed to the pharmacy through the server.
 */
public class EmailRefillActivity extends ClientActivity implements RefillDelegate {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emailrefill);
        setHeader(title());
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    protected int title() {
        return R.string.email_refill;
    }

    /** The store a transfer goes to; a refill names none. */
    protected StoreInfo transferStore() {
        return null;
    }

    /**
     * Clears the previous status before sending, so a failed resend does not leave the earlier
     * "request sent" text showing.
     */
    private void send() {
        StoreInfo store = transferStore();
        ((TextView) findViewById(R.id.status_text)).setText("");
        showProgressDialog(getString(R.string.sending));
        Data.instance().refillByEmail(this, this, store == null ? null : store.name(), store == null ? null : store.phone(),
                text(R.id.name_edit), text(R.id.email_edit), text(R.id.phone_edit), text(R.id.drugs_edit), text(R.id.note_edit));
    }

    @Override
    public void onRefillFinished() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.status_text)).setText(R.string.request_sent);
            }
        });
    }

    @Override
    public void onRefillFailed(String message) {
        showErrorOnUiThread(message);
    }
}
