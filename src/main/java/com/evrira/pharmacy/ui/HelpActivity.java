/*
 * Shows the help text resource in the shared text-page layout, under a help header whose back
 * button closes the screen.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * How to use the app.
 */
public class HelpActivity extends ClientActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textpage);
        setHeader(R.string.help);
        ((TextView) findViewById(R.id.page_text)).setText(R.string.help_text);
    }
}
