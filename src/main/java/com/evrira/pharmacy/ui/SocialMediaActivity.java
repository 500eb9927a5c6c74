/*
 * Wires two link buttons to social page URLs read from string resources, so the targets can vary
 * with resource qualifiers such as the mcc003 test configuration.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;

import com.evrira.pharmacy.pharmachoice_client.R;

/**
 * The pharmacy's Facebook and Twitter pages.
 */
public class SocialMediaActivity extends ClientActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.socialmedia);
        setHeader(R.string.social_media);
        linkButton(R.id.facebook_link_button, getString(R.string.url_facebook));
        linkButton(R.id.twitter_link_button, getString(R.string.url_twitter));
    }

}
