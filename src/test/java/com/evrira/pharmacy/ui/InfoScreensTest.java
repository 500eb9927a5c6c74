/*
 * Tests the information screens reached from the start screen. Each test starts the app against
 * the server replacement and opens a screen by its button. It then checks the shown text or the
 * VIEW intent that a link button starts. opened clicks a button and returns the URL the started
 * activity was given.
 */
package com.evrira.pharmacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.evrira.pharmacy.AppTestBase;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class InfoScreensTest extends AppTestBase {

    private static String opened(Activity activity, int button) {
        // The shadow hands back the next started activity, so each call consumes one start from
        // its queue.
        activity.findViewById(button).performClick();
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void privacyAndHelpShowTheirText() throws Exception {
        StartActivity start = startApp();
        PrivacyActivity privacy = open(start, R.id.privacyButton, PrivacyActivity.class);
        assertEquals(privacy.getString(R.string.privacy_text), text(privacy, R.id.page_text));
        HelpActivity help = open(start, R.id.helpButton, HelpActivity.class);
        assertEquals(help.getString(R.string.help_text), text(help, R.id.page_text));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void socialMediaOpensFacebookAndTwitter() throws Exception {
        SocialMediaActivity activity = open(startApp(), R.id.socialMediaButton, SocialMediaActivity.class);
        assertEquals("http://127.0.0.1:8765/site/facebook", opened(activity, R.id.facebook_link_button));
        assertEquals(activity.getString(R.string.url_twitter), opened(activity, R.id.twitter_link_button));
    }

    @Test
    @Config(qualifiers = "mcc003")
    public void myStoresOpensTheWebsitePageWhenTheFirstStoreHasNoFlyer() throws Exception {
        StartActivity start = startApp();
        ArrayList<StoreInfo> stores = new ArrayList<>(Data.instance().getStoreInfoList());
        // Swapping the first two stores puts a store without a flyer first, and updateUi makes the
        // start screen act on the reordered list.
        Collections.swap(stores, 0, 1);
        Data.instance().setStoreInfoList(stores);
        start.updateUi();
        WebsiteAndEflyerActivity activity = open(start, R.id.myStoresButton, WebsiteAndEflyerActivity.class);
        assertEquals(activity.getString(R.string.url_website), opened(activity, R.id.website_button));
        // With no flyer URL for the first store, the e-flyer button is not shown.
        assertFalse(shown(activity, R.id.eflyer_button));
    }

    @Test
    public void theEflyerIsTheFirstStoresFlyer() throws Exception {
        startApp();
        // Built directly rather than through a button, after startApp has loaded the stores this
        // screen reads in onCreate.
        WebsiteAndEflyerActivity activity = Robolectric.buildActivity(WebsiteAndEflyerActivity.class).setup().get();
        assertEquals("http://127.0.0.1:8765/site/flyer?store=77", opened(activity, R.id.eflyer_button));
        StoreInfo portMara = Data.instance().getStoreInfoList().get(2);
        assertEquals("http://127.0.0.1:8765/site/portmara-flyer", WebsiteAndEflyerActivity.getFlyerUrl(activity, portMara));
    }
}
