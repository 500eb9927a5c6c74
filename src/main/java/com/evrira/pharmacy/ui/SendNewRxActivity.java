/*
 * Uploads a prescription photo to a store. The caller puts the bitmap and store phone into static
 * fields before this screen starts, and onCreate previews the image. The send button passes both,
 * with the typed name, phone and notes, to Data's uploader. The delegate callbacks either confirm
 * with a toast and close the screen or show the error.
 */
package com.evrira.pharmacy.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.UploadRxImageDelegate;
import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * Sends the photo of a new prescription, handed over by setRxImage, to the store of setStorePhone.
 */
public class SendNewRxActivity extends ClientActivity implements UploadRxImageDelegate {
    /**
     * Static, so they hold the hand-over across activity instances; nothing here clears them, and
     * they stay set after finish until replaced.
     */
    private static Bitmap mRxImage = null;
    private static String mStorePhone = null;

    public static void setRxImage(Bitmap image) {
        mRxImage = image;
    }

    public static Bitmap getRxImage() {
        return mRxImage;
    }

    public static void setStorePhone(String storePhone) {
        mStorePhone = storePhone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendrx);
        setHeader(R.string.new_rx);
        ((ImageView) findViewById(R.id.rx_image)).setImageBitmap(mRxImage);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog(getString(R.string.sending));
                // The fields are read at click time, so edits made after the screen opened are
                // what gets sent.
                Data.instance().uploadRxImage(view.getContext(), mStorePhone, text(R.id.name_edit), text(R.id.phone_edit),
                        text(R.id.notes_edit), mRxImage, SendNewRxActivity.this);
            }
        });
    }

    @Override
    public void onRxImageUploaded() {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.rx_sent, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    public void onRxImageFailed(String message) {
        showErrorOnUiThread(message);
    }
}
