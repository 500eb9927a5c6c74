/*
 * Shows the privacy statement on the shared text page layout and fills its page_text view from a
 * string resource once the header is set.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * The privacy statement.
 */
public class PrivacyActivity extends ClientActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textpage);
        setHeader(R.string.privacy);
        ((TextView) findViewById(R.id.page_text)).setText(R.string.privacy_text);
    }
}
