/*
 * Drives sign-in as a series of steps in one layout, where showStep shows one of four panels: the
 * card-and-PIN form, the agreement, the new PIN, or the prescriptions list. Each button starts a
 * Data call with a progress dialog. The matching callback comes back through onUiThread, which
 * closes the dialog before changing the screen. A successful login branches to the agreement, a
 * PIN change, or loading the patient's stores and then their prescriptions. The card and PIN are
 * kept in fields because the agreement and PIN-change logins send them again. List rows, orders
 * and drug-info lookups all index into Data's prescriptions by row position.
 */
package com.evrira.pharmacy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evrira.pharmacy.model.AgreementLoadDelegate;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.LoginDelegate;
import com.evrira.pharmacy.model.OrderDelegate;
import com.evrira.pharmacy.model.OrderInfo;
import com.evrira.pharmacy.model.OrderResult;
import com.evrira.pharmacy.model.Prescription;
import com.evrira.pharmacy.model.Store;
import com.evrira.pharmacy.model.StoreDelegate;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.util.ArrayList;

/**
 * Sign-in with card and PIN (accepting the agreement or changing the PIN when the server asks),
 * then the patient's prescriptions: order the checked ones, or touch and hold one for its drug
 * information.
 */
public class ExtendedSigninActivity extends ClientActivity implements LoginDelegate, AgreementLoadDelegate,
        StoreDelegate, OrderDelegate, Data.DrugInfoLoadDelegate {

    /**
     * The panels that showStep switches between; passing showStep an id not listed here hides all
     * of them.
     */
    private static final int[] STEPS = { R.id.signin_form, R.id.agreement_layout, R.id.newpin_layout, R.id.prescriptions_layout };

    /**
     * Kept from the sign-in form so that accepting the agreement or changing the PIN can log in
     * again with them.
     */
    private String mCard = null;
    private String mPin = null;
    private ListView mPrescriptionsList = null;
    private ArrayAdapter<String> mAdapter = null;

    public static Intent makeIntent(Context context) {
        return new Intent(context, ExtendedSigninActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);
        setHeader(R.string.signin);

        mPrescriptionsList = (ListView) findViewById(R.id.prescriptions_list);
        // Rows use the platform's check-box list item, and order reads the checked positions back.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        mPrescriptionsList.setAdapter(mAdapter);
        mPrescriptionsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the prescription index; onStoreLoad keeps
                // the two aligned.
                loadDrugInfo(Data.instance().prescriptionAt(position));
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });

        findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCard = text(R.id.card_edit);
                mPin = text(R.id.pin_edit);
                showProgressDialog(getString(R.string.loading));
                Data.instance().login(view.getContext(), mCard, mPin, ExtendedSigninActivity.this);
            }
        });
        findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog(getString(R.string.loading));
                // Sends the same card and PIN again, this time with the agreement accepted.
                Data.instance().loginWithAgreement(view.getContext(), mCard, mPin, ExtendedSigninActivity.this);
            }
        });
        findViewById(R.id.changepin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPin = text(R.id.newpin_edit);
                showProgressDialog(getString(R.string.loading));
                Data.instance().loginWithChangedPin(view.getContext(), mCard, mPin, newPin, ExtendedSigninActivity.this);
                // mPin takes the new PIN as soon as the request starts, before its outcome is
                // known, so a later login from this screen uses the new value.
                mPin = newPin;
            }
        });
        findViewById(R.id.order_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                order();
            }
        });
    }

    private void showStep(int step) {
        for (int id : STEPS) {
            findViewById(id).setVisibility(id == step ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoginSuccess() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Data data = Data.instance();
                // The agreement is checked before the PIN, so a patient who needs both sees the
                // agreement first.
                if (data.hasToAcceptAgreement()) {
                    showProgressDialog(getString(R.string.loading));
                    data.loadAgreement(ExtendedSigninActivity.this, ExtendedSigninActivity.this);
                } else if (data.hasToChangePin()) {
                    showStep(R.id.newpin_layout);
                } else {
                    // Copies Data's stores into a list for loadStoreList; onStoreLoad or
                    // onStoreFailed follows.
                    ArrayList<Store> stores = new ArrayList<>();
                    for (int i = 0; i < data.storesCount(); i++) {
                        stores.add(data.storeAt(i));
                    }
                    showProgressDialog(getString(R.string.loading));
                    data.loadStoreList(ExtendedSigninActivity.this, stores, ExtendedSigninActivity.this);
                }
            }
        });
    }

    @Override
    public void onLoginFailed(String message) {
        showErrorOnUiThread(message);
    }

    @Override
    public void onAgreementLoaded(final String agreement) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.agreement_text)).setText(agreement);
                showStep(R.id.agreement_layout);
            }
        });
    }

    @Override
    public void onAgreementFailed(String message) {
        showErrorOnUiThread(message);
    }

    @Override
    public void onStoreLoad() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Data data = Data.instance();
                // Clearing first and adding in index order keeps each row position equal to its
                // prescription index when the list is loaded again.
                mAdapter.clear();
                for (int i = 0; i < data.prescriptionCount(); i++) {
                    Prescription prescription = data.prescriptionAt(i);
                    mAdapter.add("Rx " + prescription.rxnumber() + " " + prescription.name());
                }
                ((TextView) findViewById(R.id.order_email_edit)).setText(data.patientEmail());
                ((TextView) findViewById(R.id.order_address_edit)).setText(data.patientAddress().trim());
                showStep(R.id.prescriptions_layout);
            }
        });
    }

    @Override
    public void onStoreFailed(String message) {
        showErrorOnUiThread(message);
    }

    private void order() {
        ArrayList<Prescription> prescriptions = new ArrayList<>();
        SparseBooleanArray checked = mPrescriptionsList.getCheckedItemPositions();
        // Walks every row and keeps the checked ones; a position that was never touched reads as
        // false.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (checked.get(i)) {
                prescriptions.add(Data.instance().prescriptionAt(i));
            }
        }
        // With nothing checked, the error is shown directly, since no progress dialog has been
        // opened yet.
        if (prescriptions.isEmpty()) {
            showError(getString(R.string.no_orders_chosen));
            return;
        }
        // A checked box sends "delivery", otherwise "pickup"; the last three order arguments go as
        // empty strings.
        String pickupDelivery = ((CheckBox) findViewById(R.id.delivery_check)).isChecked() ? "delivery" : "pickup";
        showProgressDialog(getString(R.string.sending));
        Data.instance().order(this, prescriptions, this, text(R.id.order_email_edit), text(R.id.order_address_edit),
                pickupDelivery, "", "", "");
    }

    @Override
    public void onOrderFinished(ArrayList<OrderInfo> completedList) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder results = new StringBuilder();
                // Lists every result that Data holds rather than the completedList argument, one
                // line each through appendResult.
                for (int i = 0; i < Data.instance().orderCount(); i++) {
                    OrderResult result = Data.instance().orderAt(i);
                    appendResult(results, result.rxnumber(), result.drugName(), result.isFailed(), result.message());
                }
                ((TextView) findViewById(R.id.results_text)).setText(results.toString().trim());
            }
        });
    }

    private void loadDrugInfo(Prescription prescription) {
        showProgressDialog(getString(R.string.loading));
        // Asks for drug information by the prescription's Rx number at the drug-info URL resource,
        // with 0 as the last argument.
        Data.instance().loadDrugInfo(this, this, getString(R.string.url_drug_info), prescription.rxnumber(), 0);
    }

    @Override
    public void onDrugInfoLoaded() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder info = new StringBuilder();
                // Each entry becomes its name, then its content, with a blank line between
                // entries; trim drops the trailing newlines.
                for (Data.DrugInfo drugInfo : Data.instance().getDrugInfo()) {
                    info.append(drugInfo.name()).append('\n').append(drugInfo.content()).append("\n\n");
                }
                ((TextView) findViewById(R.id.druginfo_text)).setText(info.toString().trim());
            }
        });
    }

    @Override
    public void onDrugInfoFailed(String message) {
        showErrorOnUiThread(message);
    }
}
