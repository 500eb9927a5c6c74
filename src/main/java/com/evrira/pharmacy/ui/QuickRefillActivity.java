/*
 * Lets the user ask one store to refill prescriptions. onCreate picks the store and wires the send
 * button. send gathers the form fields and starts Data's refill, with this activity as the
 * delegate. The delegate callbacks then render each per-number result through onUiThread. The
 * store chosen in onCreate is kept in mStore and used by every later send.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.RefillDelegate;
import com.evrira.pharmacy.model.RefillResult;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.util.ArrayList;

/**
 * Refill by Rx numbers at one store: the selected store at the "StoreIndex" extra, else Data's
 * first store. Shows the answer for each Rx number.
 */
public class QuickRefillActivity extends ClientActivity implements RefillDelegate {
    private StoreInfo mStore = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quickrefill);
        setHeader(R.string.refill);

        // -1 is the default when no "StoreIndex" extra was passed, so the range check falls
        // through to the first loaded store; index 3 with only two selected stores falls through
        // the same way.
        int index = getIntent().getIntExtra("StoreIndex", -1);
        ArrayList<StoreInfo> selected = Data.instance().getSelectedStoreInfoList();
        if (index >= 0 && index < selected.size()) {
            mStore = selected.get(index);
        } else if (!Data.instance().getStoreInfoList().isEmpty()) {
            mStore = Data.instance().getStoreInfoList().get(0);
        } else {
            // With no store at all the screen closes before wiring the UI, and the return keeps a
            // null mStore from being dereferenced below.
            finish();
            return;
        }
        ((TextView) findViewById(R.id.store_label)).setText(mStore.name() + "\n" + mStore.phone());
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    private void send() {
        ArrayList<String> rxnums = new ArrayList<>();
        // Splits on any run of commas and whitespace, so "123, 456\n789" gives three numbers. A
        // leading separator or empty input yields an empty piece, which the isEmpty check drops.
        for (String rxnum : text(R.id.rxnumbers_edit).split("[,\\s]+")) {
            if (!rxnum.isEmpty()) {
                rxnums.add(rxnum);
            }
        }
        String pickup = ((CheckBox) findViewById(R.id.delivery_check)).isChecked() ? "delivery" : "pickup";
        showProgressDialog(getString(R.string.sending));
        Data.instance().refill(this, this, mStore.phoneAsStoreId(), text(R.id.email_edit), text(R.id.phone_edit),
                rxnums, pickup, text(R.id.day_edit), text(R.id.time_edit), text(R.id.note_edit));
    }

    private void showResults() {
        StringBuilder results = new StringBuilder();
        // Results are read back from Data by index, not handed to the callback, so this renders
        // whatever Data holds once the refill ends; trim removes whitespace around the joined
        // text.
        for (int i = 0; i < Data.instance().refillCount(); i++) {
            RefillResult result = Data.instance().getRefillResult(i);
            appendResult(results, result.number(), result.name(), result.isFailed(), result.message());
        }
        ((TextView) findViewById(R.id.results_text)).setText(results.toString().trim());
    }

    @Override
    public void onRefillFinished() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                showResults();
            }
        });
    }

    @Override
    public void onRefillFailed(String message) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // On failure the results Data already holds are still shown before the error
                // message.
                showResults();
                showError(message);
            }
        });
    }
}
