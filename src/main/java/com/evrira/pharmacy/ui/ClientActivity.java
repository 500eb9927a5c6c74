package com.evrira.pharmacy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * The screens' common base: progress and error dialogs, visibility, and a layout width limit.
 */
public class ClientActivity extends Activity {
    /** The widest a screen's content is laid out, in dp, so that it stays readable on tablets. */
    private static final int MAX_LAYOUT_WIDTH_DP = 600;

    private ProgressDialog mProgressDialog = null;
    private boolean mVisibleNow = false;

    public void limitLayout(int layoutId) {
        View layout = findViewById(layoutId);
        float density = getResources().getDisplayMetrics().density;
        int maxWidth = (int) (MAX_LAYOUT_WIDTH_DP * density);
        if (layout != null && getResources().getDisplayMetrics().widthPixels > maxWidth) {
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = maxWidth;
            layout.setLayoutParams(params);
        }
    }

    /** Shows the title in the header, whose back button closes the screen. */
    protected void setHeader(int title) {
        ((TextView) findViewById(R.id.header_title)).setText(title);
        findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /** The text of an input field. */
    protected String text(int editId) {
        return ((TextView) findViewById(editId)).getText().toString().trim();
    }

    /** A button that opens the URL, hidden when there is none. */
    protected void linkButton(int buttonId, final String url) {
        findViewById(buttonId).setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    /** Runs on the UI thread after the progress dialog is closed. */
    protected void onUiThread(final Runnable action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                action.run();
            }
        });
    }

    protected void showErrorOnUiThread(final String message) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                showError(message);
            }
        });
    }

    /** One line of a refill's or an order's results. */
    protected void appendResult(StringBuilder results, String rxnumber, String drugName, boolean failed, String message) {
        results.append("Rx ").append(rxnumber).append(' ').append(drugName).append(": ");
        if (failed) {
            results.append(getString(R.string.refill_failed)).append(' ').append(message);
        } else {
            results.append(getString(R.string.refill_ordered));
        }
        results.append('\n');
    }

    public void showProgressDialog(String message) {
        hideProgressDialog();
        mProgressDialog = ProgressDialog.show(this, null, message, true);
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void showError(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public boolean isVisibleNow() {
        return mVisibleNow;
    }

    /** Opens the store locator; the start screen, which offers it, overrides this. */
    public void showPharmacyLocator() {
    }

    /** Tells that no pharmacy is selected; the start screen, which needs one, overrides this. */
    public void showNoPharmacyAlert() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisibleNow = true;
    }

    @Override
    protected void onPause() {
        mVisibleNow = false;
        super.onPause();
    }
}
