/*
 * Shows one store's details, decoded from a string passed in the launching intent under ImageKey.
 * onCreate fills the contact and hours views, hides every section whose data is empty, and sets up
 * the action buttons. It then starts an asynchronous chain through the
 * StoreLanguagesAndServicesDelegate callbacks. Services load first, then languages, and the chain
 * always ends in checkForStoreOptions, whose XML response toggles the toll-free call and offers
 * buttons. Other screens get the store through Data, a static field or an intent extra.
 * layoutButtons runs last and compacts the button grid according to the visibilities set above it.
 */
package com.evrira.pharmacy.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.model.StoreLanguagesAndServicesDelegate;
import com.evrira.pharmacy.pharmachoice_client.R;
import com.mvc.imagepicker.ImagePicker;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StoreDetailsActivity extends ClientActivity implements StoreLanguagesAndServicesDelegate {

  /**
   * Intent extra key used both to receive the encoded store here and to pass it on to the sign-in
   * screen in quickLogin.
   */
  public final static String ImageKey = "store_image";
  /**
   * Set once in onCreate from the intent extra; every handler below reads it and assumes decoding
   * succeeded.
   */
  private StoreInfo mStore = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.storedetails);
    findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        finish();
      }
    });

    // If the extra cannot be decoded, the screen closes at once and returns, so none of the view
    // setup below runs with a null store.
    try {
      String image = getIntent().getStringExtra(ImageKey);
      mStore = new StoreInfo(image);
    } catch (StoreInfo.BadImageData badImageData) {
      finish();
      return;
    }

    // detail stuff
    ((TextView) findViewById(R.id.storename_label)).setText(mStore.name());
    ((TextView) findViewById(R.id.storeaddress_label)).setText(mStore.address());
    ((TextView) findViewById(R.id.phone_label)).setText(mStore.phone());
    ((TextView) findViewById(R.id.phone_label)).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        callToStore();
      }
    });

    // The null check must come first, because length() is only called once email() is known to be
    // non-null; a null or empty email hides both the value and its caption.
    boolean showEmail = mStore.email() != null;
    if (showEmail) { showEmail = mStore.email().length() > 0; }
    if (showEmail) {
      ((TextView) findViewById(R.id.email_label)).setText(mStore.email());
      ((TextView) findViewById(R.id.email_label)).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          emailToStore();
        }
      });
    } else {
      findViewById(R.id.email_label).setVisibility(View.GONE);
      findViewById(R.id.emailtext_label).setVisibility(View.GONE);
    }

    // An empty website hides both the link and its caption, and the text is only set when there is
    // something to show.
    boolean showWebsite = mStore.website().length() > 0;
    findViewById(R.id.website_label).setVisibility(showWebsite ? View.VISIBLE : View.GONE);
    findViewById(R.id.website_labeltext).setVisibility(showWebsite ? View.VISIBLE : View.GONE);
    if (showWebsite) { ((TextView) findViewById(R.id.website_label)).setText(mStore.website()); }

    // The hours format is chosen by a string resource; compareToIgnoreCase means "true", "TRUE" or
    // "True" all select the plain-text form.
    String showPlainHours = getResources().getString(R.string.storedetails_show_plain_hours_string);
    boolean showAsString = showPlainHours.compareToIgnoreCase("true") == 0;
    if (showAsString) {
      findViewById(R.id.storehours_layout).setVisibility(View.GONE);
      findViewById(R.id.storehourstext_rawstring).setVisibility(View.VISIBLE);
      if (mStore.rawHours().length() > 0) {
        String hours = StoreInfo.normalizeRawHoursString(mStore.rawHours());
        ((TextView) findViewById(R.id.storehourstext_rawstring)).setText(hours);
      } else {
        findViewById(R.id.storehourstext_rawstring).setVisibility(View.GONE);
        findViewById(R.id.storehourstext_label).setVisibility(View.GONE);
      }
    } else {
      findViewById(R.id.storehourstext_rawstring).setVisibility(View.GONE);
      findViewById(R.id.storehours_layout).setVisibility(View.VISIBLE);

      // Entries map by position, with 0 as Monday and 6 as Sunday. With a 5-entry list only Monday
      // to Friday are filled, and the weekend rows keep their layout visibility. Entries past the
      // seventh are ignored.
      ArrayList<String> hours = mStore.getHoursArray();
      if (hours.isEmpty()) {
        findViewById(R.id.storehourstext_label).setVisibility(View.GONE);
        findViewById(R.id.storehours_layout).setVisibility(View.GONE);
      } else {
        if (hours.size() > 0) { setDay(R.id.monday_text_label, R.id.monday_label, hours.get(0)); }
        if (hours.size() > 1) { setDay(R.id.tuesday_text_label, R.id.tuesday_label, hours.get(1)); }
        if (hours.size() > 2) { setDay(R.id.wednesday_text_label, R.id.wednesday_label, hours.get(2)); }
        if (hours.size() > 3) { setDay(R.id.thursday_text_label, R.id.thursday_label, hours.get(3)); }
        if (hours.size() > 4) { setDay(R.id.friday_text_label, R.id.friday_label, hours.get(4)); }
        if (hours.size() > 5) { setDay(R.id.saturday_text_label, R.id.saturday_label, hours.get(5)); }
        if (hours.size() > 6) { setDay(R.id.sunday_text_label, R.id.sunday_label, hours.get(6)); }
      }
    }
    // Sections that cannot be loaded are hidden up front, so they never show with empty content
    // while the async calls run.
    if (!Data.instance().canLoadServices()) {
      findViewById(R.id.storeservicestext_label).setVisibility(View.GONE);
      findViewById(R.id.servicesoffered_label).setVisibility(View.GONE);
    }

    if (!Data.instance().canLoadLanguages()) {
      findViewById(R.id.spokenlanguages_label).setVisibility(View.GONE);
      findViewById(R.id.spokenlanguagestext_label).setVisibility(View.GONE);
    }

    // Starts the load chain: each callback below starts the next step. checkForStoreOptions is
    // reached exactly once, whichever loads are enabled and whether they succeed or fail.
    if (Data.instance().canLoadServices()) {
      Data.instance().loadServices(this, mStore, this);
    } else if (Data.instance().canLoadLanguages()) {
      Data.instance().loadLanguages(this, mStore, this);
    } else {
      checkForStoreOptions();
    }

    // A dynamic store source with a single store hides the whole button grid, and layoutButtons
    // then returns early.
    if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && Data.instance().getStoreInfoList().size() == 1)
      findViewById(R.id.buttons_grid).setVisibility(View.GONE);

    findViewById(R.id.facebook_button).setVisibility((mStore.facebookUrl().isEmpty()) ? View.GONE : View.VISIBLE);
    findViewById(R.id.twitter_button).setVisibility((mStore.twitterUrl().isEmpty()) ? View.GONE : View.VISIBLE);
    findViewById(R.id.linkedin_button).setVisibility((mStore.linkedinUrl().isEmpty()) ? View.GONE : View.VISIBLE);
    findViewById(R.id.instagram_button).setVisibility((mStore.instagramUrl().isEmpty()) ? View.GONE : View.VISIBLE);

    // The click listener is attached only when refill is allowed; the next visibility line hides
    // the button otherwise, so it is never shown without a handler.
    if (mStore.canRefill()) {
      findViewById(R.id.quickrefill_label).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          quickRefill();
        }
      });
    }
    findViewById(R.id.quickrefill_label).setVisibility(mStore.canRefill() ? View.VISIBLE : View.GONE);

    if (mStore.canLogin()) {
      findViewById(R.id.quicklogin_label).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          quickLogin();
        }
      });
    }
    findViewById(R.id.quicklogin_label).setVisibility(mStore.canLogin() ? View.VISIBLE : View.GONE);

    // The resource value "db" means the URL is built per store from a template resource. An empty
    // result, from either path, hides both flyer views, and the value is kept in mFlyerUrl for
    // onFlyersClick.
    mFlyerUrl = getResources().getString(R.string.url_flyer);
    if (mFlyerUrl.equalsIgnoreCase("db")) {
      mFlyerUrl = mStore.getFlyerUrl(getResources().getString(R.string.url_flyer_with_store_id), "");
    }
    boolean hasFlyers = mFlyerUrl.length() > 0;
    findViewById(R.id.storedetails_flyers_layout).setVisibility(hasFlyers ? View.VISIBLE : View.GONE);
    findViewById(R.id.flyers_button).setVisibility(hasFlyers ? View.VISIBLE : View.GONE);

    if ("com.evrira.pharmacy.pharmachoice_client".equalsIgnoreCase("com.evrira.pharmacy.pharmachoice_client")) {
    findViewById(R.id.send_new_rx_button).setVisibility(mStore.isNewRxSendingPossible() ? View.VISIBLE : View.GONE);
    }
    // With a location, the map button takes the header logo's place. The logo is set INVISIBLE
    // rather than GONE, so it keeps its space in the header.
    if (mStore.location() != null) {
      findViewById(R.id.map_button).setVisibility(View.VISIBLE);
      findViewById(R.id.headerlogo_image).setVisibility(View.INVISIBLE);
      findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showMap();
        }
      });
    }
    // Must run after every button visibility above is final, because it reads visibility once to
    // decide the order.
    layoutButtons();
  }

  /**
   * visibilityResId is the day's caption and textResId its hours text; both are made visible, so a
   * row shows only after it has been given text.
   */
  private void setDay(int visibilityResId, int textResId, String text) {
    TextView column = (TextView) findViewById(textResId);
    column.setVisibility(View.VISIBLE);
    column.setText(text);
    findViewById(visibilityResId).setVisibility(View.VISIBLE);
  }

  /**
   * Does nothing on devices without telephony. Otherwise it asks for CALL_PHONE at runtime and, if
   * granted, dials phoneToDial() directly with ACTION_CALL; a denial shows a toast.
   */
  @SuppressLint("CheckResult")
  public void callToStore() {
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      final String number = "tel:" + mStore.phoneToDial();
      RxPermissions rxPermissions = new RxPermissions(this);
      rxPermissions.request(Manifest.permission.CALL_PHONE).subscribe(granted -> {
        if (granted) {
          Intent callIntent = new Intent(Intent.ACTION_CALL);
          callIntent.setData(Uri.parse(number));
          startActivity(callIntent);
        } else {
          Toast.makeText(this, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
        }

      });
    }
  }

  /**
   * Uses emailToUse(), which can differ from the email() shown on screen, and lets the user pick
   * the mail app through a chooser.
   */
  public void emailToStore() {
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    emailIntent.setData(Uri.parse("mailto:" + mStore.emailToUse()));
    startActivity(Intent.createChooser(emailIntent, "Send email"));
  }

  /**
   * The store is handed over through the Data singleton, not through an intent extra.
   */
  public void quickRefill() {
    Data.instance().setStoreInfo(mStore);
    Intent intent = new Intent(this, QuickRefillActivity.class);
    startActivity(intent);
  }

  public void quickLogin() {
    Intent intent = ExtendedSigninActivity.makeIntent(this);
    // The sign-in screen gets the store in the form this screen decodes.
    intent.putExtra(ImageKey, mStore.saveToString());
    startActivity(intent);
  }

  /**
   * The view update is posted to the UI thread, while the next load starts right away on the
   * callback's thread. Entries equal to "null" in any case are dropped and each kept entry ends
   * with CRLF, so ["Flu shots","null"] gives "Flu shots\r\n". An empty entry still adds a line
   * break and so counts as content.
   */
  @Override
  public void onStoreServicesLoaded(ArrayList<String> services) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (services.isEmpty()) {
          findViewById(R.id.servicesoffered_label).setVisibility(View.GONE);
          findViewById(R.id.storeservicestext_label).setVisibility(View.GONE);
        } else {
          StringBuilder services_str = new StringBuilder();
          for (String service : services) {
            if (!service.equalsIgnoreCase("null")) {
              services_str.append(service).append("\r\n");
            }
          }
          if (services_str.toString().length() > 0) {
            ((TextView) findViewById(R.id.servicesoffered_label)).setText(services_str.toString());
            findViewById(R.id.servicesoffered_label).setVisibility(View.VISIBLE);
            findViewById(R.id.storeservicestext_label).setVisibility(View.VISIBLE);
          } else {
            findViewById(R.id.servicesoffered_label).setVisibility(View.GONE);
            findViewById(R.id.storeservicestext_label).setVisibility(View.GONE);
          }
        }
      }
    });

    if (Data.instance().canLoadLanguages()) {
      Data.instance().loadLanguages(this, mStore, this);
    } else {
      checkForStoreOptions();
    }
  }

  /**
   * On failure the services section is hidden and the chain goes on exactly as after a success.
   */
  @Override
  public void onStoreServicesFailed(String errorMessage) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        findViewById(R.id.servicesoffered_label).setVisibility(View.GONE);
        findViewById(R.id.storeservicestext_label).setVisibility(View.GONE);
      }
    });
    if (Data.instance().canLoadLanguages()) {
      Data.instance().loadLanguages(this, mStore, this);
    } else {
      checkForStoreOptions();
    }
  }

  /**
   * Kept entries, those not "null" and not empty, are joined with ", " and the trailing separator
   * is then cut. ["English","null","French"] builds "English, French, " and shows "English,
   * French". Here checkForStoreOptions runs inside the UI-thread runnable, after the labels are
   * set.
   */
  @Override
  public void onStoreLanguagesLoaded(ArrayList<String> languages) {
    StoreDetailsActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (languages.isEmpty()) {
          findViewById(R.id.spokenlanguagestext_label).setVisibility(View.GONE);
          findViewById(R.id.spokenlanguages_label).setVisibility(View.GONE);
        } else {
          StringBuilder language_str = new StringBuilder();
          for (int i = 0; i < languages.size(); i++) {
            if (!languages.get(i).equalsIgnoreCase("null")) {
              if (languages.get(i).length() > 0) {
                language_str.append(languages.get(i)).append(", ");
              }
            }
          }
          String str_to_check = language_str.toString();
          if (str_to_check.length() >= 2) {
            str_to_check = str_to_check.substring(0, str_to_check.length() - 2);
          }
          if (str_to_check.length() > 0) {
            ((TextView) findViewById(R.id.spokenlanguages_label)).setText(str_to_check);
            findViewById(R.id.spokenlanguagestext_label).setVisibility(View.VISIBLE);
            findViewById(R.id.spokenlanguages_label).setVisibility(View.VISIBLE);
          } else {
            findViewById(R.id.spokenlanguagestext_label).setVisibility(View.GONE);
            findViewById(R.id.spokenlanguages_label).setVisibility(View.GONE);
          }
        }
        checkForStoreOptions();
      }
    });

  }

  /**
   * Hides the languages section and still ends the chain with the store options request.
   */
  @Override
  public void onStoreLanguagesFailed(String errorMessage) {
    StoreDetailsActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        findViewById(R.id.spokenlanguages_label).setVisibility(View.GONE);
        findViewById(R.id.spokenlanguagestext_label).setVisibility(View.GONE);
        checkForStoreOptions();
      }
    });

  }

  /**
   * Returns the text of the first descendant with that tag, or null when the parent is null or
   * there is no match; callers treat null as "not enabled".
   */
  private String getOptionsValue(Element parentElement, String elementName) {
    String value = null;
    if (parentElement != null) {
      NodeList activeList = parentElement.getElementsByTagName(elementName);
      if (activeList.getLength() > 0) {
        value = activeList.item(0).getTextContent();
      }
    }
    return value;
  }

  /**
   * Each child of the root element sets both buttons again, so the last child decides their final
   * state. A button shows only when "active" and its own flag ("IVR" or "Offers") are both exactly
   * "1".
   */
  private void handleStoreOptions(Document response) {
    NodeList nodeList = response.getDocumentElement().getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Element optionElement = (Element) nodeList.item(i);
      boolean show1800Button = false;
      boolean showOffers = false;
      if (optionElement != null) {
        String storeActive = getOptionsValue(optionElement, "active");
        String ivrActive = getOptionsValue(optionElement, "IVR");
        String offersActive = getOptionsValue(optionElement, "Offers");

        show1800Button = ((storeActive != null) && (ivrActive != null) && storeActive.equals("1") && ivrActive.equals("1"));
        showOffers = ((storeActive != null) && (offersActive != null) && storeActive.equals("1") && offersActive.equals("1"));
      }
      findViewById(R.id.storedetails_call_1800_button).setVisibility(show1800Button ? View.VISIBLE : View.GONE);
      findViewById(R.id.storedetails_get_offers_button).setVisibility(showOffers ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * The options API takes a list, so the one current store is wrapped in a new list. The error
   * string is ignored, and a null response leaves both option buttons as they are.
   */
  public void checkForStoreOptions() {
    if ("com.evrira.pharmacy.pharmachoice_client".compareToIgnoreCase("com.evrira.pharmacy.pharmachoice_client") == 0) {
      ArrayList<StoreInfo> dummyArray = new ArrayList<>();
      dummyArray.add(mStore);
      Data.instance().getStoreOptions(this, dummyArray, new Data.OnStoreOptionsListener() {
        @Override
        public void onStoreOptions(Document response, String error) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (response != null) {
                handleStoreOptions(response);
              }
            }
          });
        }
      });
    }
  }

  /**
   * Filled in onCreate; empty when the store has no flyers, in which case the flyer button is
   * hidden.
   */
  private String mFlyerUrl = null;

  /**
   * Checks with resolveActivity that some app can open the URL before starting it, and reports a
   * failure through showError. Any exception is only logged.
   */
  public void onFlyersClick(View view) {
    try {
      Intent openFlyerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFlyerUrl));
      if (openFlyerIntent.resolveActivity(getPackageManager()) != null) {
        startActivity(openFlyerIntent);
      } else {
        showError("Failed open: " + mFlyerUrl);
      }
    } catch (Exception e) {
      Log.e("Pharmacy app", e.toString());
    }
  }

  /**
   * Unlike onFlyersClick there is no resolveActivity check; an exception, such as no app handling
   * the URI, is caught and logged instead of crashing.
   */
  private void openUrl(String url) {
    try {
      Uri uri = Uri.parse(url);
      if (uri != null) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      }
    } catch (Exception e) {
      Log.e("Pharmacy", e.toString());
    }
  }

  public void onWebsiteClick(View view) {
    openUrl(mStore.website());
  }

  public void onFacebookClicked(View view) {
    openUrl(mStore.facebookUrl());
  }

  public void onTwitterClicked(View view) {
    openUrl(mStore.twitterUrl());
  }

  public void onLinkedinClicked(View view) {
    openUrl(mStore.linkedinUrl());
  }

  public void onInstagramClicked(View view) {
    openUrl(mStore.instagramUrl());
  }

  /**
   * The picked image comes back through onActivityResult.
   */
  public void onSendRxClicked(View view) {
    ImagePicker.pickImage(this);
  }

  /**
   * Same permission flow as callToStore, but it dials a fixed number instead of the store's own.
   */
  @SuppressLint("CheckResult")
  public void onCall1800Click(View view) {
    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      RxPermissions rxPermissions = new RxPermissions(this);
      rxPermissions.request(Manifest.permission.CALL_PHONE).subscribe(granted -> {
        if (granted) {
          Intent callIntent = new Intent(Intent.ACTION_CALL);
          callIntent.setData(Uri.parse("tel:+15555550100"));
          startActivity(callIntent);
        } else {
          Toast.makeText(this, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /**
   * Passes the store's phoneAsStoreId() under the "storephone" extra.
   */
  public void onOffersClick(View view) {
    startActivity(new Intent(this, OffersListActivity.class).putExtra("storephone", mStore.phoneAsStoreId()));
  }

  /**
   * Every result is passed to ImagePicker whatever its requestCode. Only a non-null image stores
   * the image and store phone in SendNewRxActivity's static fields, and these must be set before
   * that screen is started.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    SendNewRxActivity.setRxImage(ImagePicker.getImageFromResult(this, ImagePicker.PICK_IMAGE_ID, resultCode, data));
    if (SendNewRxActivity.getRxImage() != null) {
      SendNewRxActivity.setStorePhone(mStore.phoneAsStoreId());
      Intent intent = new Intent(this, SendNewRxActivity.class);
      startActivity(intent);
    }
  }

  /**
   * After the location permission is granted, MapActivity's static list is replaced by a
   * one-element list holding this store before the map is opened.
   */
  @SuppressLint("CheckResult")
  public void showMap() {
    RxPermissions rxPermissions = new RxPermissions(this);
    rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(granted -> {
      if (granted) {
        MapActivity.setStoreList(new ArrayList<>());
        MapActivity.getStoreList().add(mStore);
        startActivity(new Intent(this, MapActivity.class));
      } else {
        Toast.makeText(this, R.string.need_location_permissions, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Invisible views should not take space in gridlayout
   * to do that, invisible views need to be moved to the End
   */
  private void layoutButtons() {
    // Returns early when the grid is missing or has been hidden, as in the single dynamic store
    // case.
    GridLayout buttons = (GridLayout) findViewById(R.id.buttons_grid);
    if (buttons == null) {
      return;
    }
    if (buttons.getVisibility() == View.GONE) {
      return;
    }

    // Children are grouped row by row in slices of getColumnCount(). INVISIBLE counts as not
    // visible, just like GONE.
    final List<List<View>> invisibleRows = new ArrayList<>();
    final List<List<View>> visibleRows = new ArrayList<>();
    for (int i = 0; i < buttons.getRowCount(); i++) {
      List<View> invisibleInRow = new ArrayList<>();
      List<View> visibleInRow = new ArrayList<>();
      for (int j = 0; j < buttons.getColumnCount(); j++) {
        // Row-major index: with 3 columns, row 1 column 2 is child 5. Children at or past rowCount
        // times columnCount are not collected and so are not added back.
        int k = i * buttons.getColumnCount() + j;
        if (k < buttons.getChildCount()) {
          final View thisView = buttons.getChildAt(k);
          if (thisView.getVisibility() == View.VISIBLE) {
            visibleInRow.add(thisView);
          } else {
            invisibleInRow.add(thisView);
          }
        }
      }
      invisibleRows.add(invisibleInRow);
      visibleRows.add(visibleInRow);
    }

    // The views must be detached first, because a view that still has a parent cannot be added
    // again.
    buttons.removeAllViews();

    // Within each row the visible buttons are re-added ahead of the hidden ones, and rows keep
    // their order. With 2 columns and children [A gone, B, C, D], the new order is B, A, C, D.
    for (int i = 0; i < visibleRows.size(); i++) {
      final List<View> visibleInRow = visibleRows.get(i);
      final List<View> invisibleInRow = invisibleRows.get(i);

      for (View v : visibleInRow) {
        buttons.addView(v);
      }
      for (View v : invisibleInRow) {
        buttons.addView(v);
      }
    }
  }
}
