/*
 * Builds the app's start screen. onCreate loads configuration, wires the navigation buttons, fills
 * the shared Data singleton with cached store lists and handles the one-time notification prompt,
 * then calls loadStoreInfo. loadStoreInfo draws the screen from cached data and starts a store
 * refresh. Broadcast receivers registered in onResume pass the refresh results back to updateUi,
 * which shows or hides buttons from the first store's tags and repacks the button grid.
 * Notification choices live in the activity's private preferences, which the prompt,
 * handleNotificationsConfig and the switch link all read and write.
 */
package com.evrira.pharmacy.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.model.AppCache;
import com.evrira.pharmacy.model.AppConfig;
import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.MyFirebaseInstanceIDService;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mvc.imagepicker.ImagePicker;

import java.util.ArrayList;
import java.util.Timer;

public class StartActivity extends ClientActivity {

	/**
	 * Created in onCreate and listens for "ACTION_STOREINFO_LOADED" only between onResume and
	 * onPause; a non-zero "status" extra reports an error, and zero redraws the screen.
	 */
	private BroadcastReceiver mStoreInfoLoadedReceiver;
	private BroadcastReceiver mSelectedStoreInfoLoadedReceiver;
	/**
	 * Stays null until showNoPharmacyAlert builds a dialog; each call replaces it with a new
	 * dialog, and the locator and My Stores paths hide it.
	 */
	private AlertDialog mNoPharmacyAlert = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy rather than with the pause-bound
	 * receivers, so token refreshes reach the activity even while it is paused.
	 */
	private TokenAvailableBroadcastReceiver mTokenAvailableBroadcastReceiver = new TokenAvailableBroadcastReceiver(this);
	/**
	 * Starts as Fixed and is replaced in onCreate from AppConfig; it picks the stores screen,
	 * which cached lists are loaded, whether loadStoreInfo loads anything, and whether updateUi
	 * does any work.
	 */
	private StoreInfo.SourceType mSourceType = StoreInfo.SourceType.Fixed;
	/**
	 * Set only by updateUi when the url_flyer resource is "db/main"; onMyStoresClicked opens it
	 * when it is non-empty.
	 */
	private String mFlyerUrl = null;
	private Timer mRefreshStoreInfoTimer = null;

	/**
	 * Keys in getPreferences(MODE_PRIVATE): the presence of the build key marks that the prompt
	 * was already shown, and the allowed key holds the user's answer, read with a default of
	 * false.
	 */
	private static final String NOTIFICATIONS_ALLOWED_KEY = "notifications_allowed";
	private static final String NOTIFICATIONS_ENABLED_BUILD_KEY = "notifications_enabled_build";
	
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		// Registered before any other setup so that a token refresh during startup is already
		// handled.
		LocalBroadcastManager.getInstance(this).registerReceiver(mTokenAvailableBroadcastReceiver,
				new IntentFilter("FirebaseTokenRefresh"));

		checkForUpdates();

		// Config is loaded before the layout is inflated, and AppConfig is loaded below before
		// mSourceType is read, because the button handlers and visibility rules depend on both.
		Data.instance().loadConfig(this);
		setContentView(R.layout.start);
		limitLayout(R.id.start_layout);

		boolean notificationHandlingDialogShown = false;

		// If the package lookup fails, the label keeps whatever text the layout gives it.
		try {
			String version = getResources().getString(R.string.version_prefix)
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView versionLabel = (TextView) findViewById(R.id.version_label);
			versionLabel.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
		}

		AppConfig.instance().load(this);
		mSourceType = AppConfig.instance().getSourceType();

		findViewById(R.id.storesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = null;
				switch (mSourceType) {
				case Fixed:
					intent = new Intent(view.getContext(), StoreInfoActivity.class);
					break;
				case Dynamic:
					/* A single store goes straight to its details */
					if (Data.instance().getStoreInfoList().size() == 1) {
						intent = new Intent(view.getContext(), StoreDetailsActivity.class);
						// The whole StoreInfo travels to the details screen as the string from
						// saveToString, under the ImageKey extra.
						intent.putExtra(StoreDetailsActivity.ImageKey, Data.instance()
							.getStoreInfoList().get(0).saveToString());
						break;
					}
					intent = new Intent(view.getContext(), MyStoresActivity.class);
					break;

				case DynamicWithLocation:
					intent = new Intent(view.getContext(), StoreInfoActivity_DynamicWithGps.class);
					break;
				}
				startActivity(intent);
			}
		});

		findViewById(R.id.gotoRefillButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = null;
				// Email orders send the user to the email refill form; otherwise the quick refill
				// screen opens. The sign-in button below makes the same choice between the email
				// transfer form and extended sign-in.
				if (AppConfig.hasEmailOrders(view.getContext())) {
					intent = new Intent(view.getContext(), EmailRefillActivity.class);
				} else {
					intent = new Intent(view.getContext(), QuickRefillActivity.class);
				}
				startActivity(intent);
			}
		});

		findViewById(R.id.gotoSigninButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (AppConfig.hasEmailOrders(view.getContext())) {
					startActivity(new Intent(view.getContext(), EmailTransferActivity.class));
				} else {
					startActivity(ExtendedSigninActivity.makeIntent(view.getContext()));
				}
			}
		});

		findViewById(R.id.privacyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(view.getContext(), PrivacyActivity.class));
			}
		});

		findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(view.getContext(), HelpActivity.class));
			}
		});

		// In email-order mode both buttons get new labels, and the transfer button copies all four
		// compound drawables (left, top, right, bottom) from the refill button so the two look
		// alike.
		if (AppConfig.instance().useEmailOrders()) {
			Button btnRefill = (Button) findViewById(R.id.gotoRefillButton);
			if (btnRefill != null) {
				btnRefill.setText("Refill");
			}
			Button btnTransfer = (Button) findViewById(R.id.gotoSigninButton);
			if (btnTransfer != null) {
				btnTransfer.setText("Transfer");
				if (btnRefill != null) {
					btnTransfer.setCompoundDrawables(btnRefill.getCompoundDrawables()[0],
							btnRefill.getCompoundDrawables()[1], btnRefill.getCompoundDrawables()[2],
							btnRefill.getCompoundDrawables()[3]);
				}
			}
		}

		// The hide_signin resource is compared with "true" ignoring case, so "TRUE" also hides the
		// button; it is disabled as well as removed from the layout.
		if (getResources().getString(R.string.hide_signin).compareToIgnoreCase("true") == 0) {
			findViewById(R.id.gotoSigninButton).setVisibility(View.GONE);
			findViewById(R.id.gotoSigninButton).setEnabled(false);
		}

		// Cached lists are loaded before any network refresh so that the stores button and
		// updateUi work from the start: selected stores for both dynamic types, and the full
		// "AllStore" list only for Dynamic.
		if (mSourceType != StoreInfo.SourceType.Fixed) {
			Data.instance().setSelectedStoreList(AppCache.loadSelectedStores(getApplicationContext()));

			if (mSourceType == StoreInfo.SourceType.Dynamic) {
				Data.instance().setStoreInfoList(AppCache.loadStores(getApplicationContext(), "AllStore"));
			}
		}

		mStoreInfoLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Work is posted to the UI thread because it touches dialogs and views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgressDialog();
						// A missing "status" extra reads as 0 and so counts as success.
						if (intent.getIntExtra("status", 0) != 0) {
							// Tell the user about this!
							if (isVisibleNow()) {
								showError(getResources().getString(R.string.storeinfo_error));
							}
						} else {
							updateUi();
						}
					}
				});
			}
		};

		// Only ends the progress dialog; the screen is not redrawn for selected-store results.
		mSelectedStoreInfoLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgressDialog();
					}
				});
			}
		};

		if (AppConfig.instance().usePushNotifications()) {
			// A token available now is stored at once; one issued later arrives through the
			// TokenAvailableBroadcastReceiver.
			String regToken = FirebaseInstanceId.getInstance().getToken();
			if (regToken != null) {
				MyFirebaseInstanceIDService.setToken(regToken);
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (!prefs.contains(NOTIFICATIONS_ENABLED_BUILD_KEY)) {
				// The key is written before the dialog is shown, so the question is asked only on
				// the first launch that reaches this point, whatever the user answers.
				prefs.edit().putBoolean(NOTIFICATIONS_ENABLED_BUILD_KEY, true).apply();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you wish to receive notifications ?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								getPreferences(MODE_PRIVATE).edit().putBoolean(NOTIFICATIONS_ALLOWED_KEY, true).apply();
								handleNotificationsConfig();
								loadStoreInfo();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						getPreferences(MODE_PRIVATE).edit().putBoolean(NOTIFICATIONS_ALLOWED_KEY, false).apply();
						handleNotificationsConfig();
						loadStoreInfo();

					}
				});
				builder.show();
				// Tells the end of onCreate not to load store info, since the dialog buttons do it
				// after the user answers.
				notificationHandlingDialogShown = true;
			} else {
				handleNotificationsConfig();
			}
		}

		// When Data.isBoggios() is true, the community button depends on the "Community" tag of
		// the first cached store; otherwise each of the four info buttons is hidden when its URL
		// resource is empty.
		if (Data.isBoggios()) {
			/* If boggios then only show the community button when it has a url */
			if (getTagUrlFromStoreInfoList("Community", "").isEmpty()) {
				findViewById(R.id.community_support_button).setVisibility(View.GONE);
			}
		} else {
			/* If not boggios then show only widgets with urls */
			if (getResources().getString(R.string.url_community).isEmpty()) {
				findViewById(R.id.community_support_button).setVisibility(View.GONE);
			}
			if (getResources().getString(R.string.url_medical_conditions).isEmpty()) {
				findViewById(R.id.conditions_button).setVisibility(View.GONE);
			}
			if (getResources().getString(R.string.url_medication_search).isEmpty()) {
				findViewById(R.id.medication_search_button).setVisibility(View.GONE);
			}
			if (getResources().getString(R.string.url_natural_products).isEmpty()) {
				findViewById(R.id.natural_products_button).setVisibility(View.GONE);
			}
		}

		if (!notificationHandlingDialogShown) {
			loadStoreInfo();
		}
	}

	/**
	 * Decides whether to load store info: Dynamic always loads, Fixed never does, and
	 * DynamicWithLocation loads only when the storelistquery_selected resource is non-empty and at
	 * least one store is selected.
	 */
	private void loadStoreInfo() {
		Data data = Data.instance();
		boolean loadStoreInfo = mSourceType == StoreInfo.SourceType.Dynamic;
		if (mSourceType == StoreInfo.SourceType.DynamicWithLocation) {
			boolean hasSelectedStore = !getResources().getString(R.string.storelistquery_selected).isEmpty();
			boolean hasSelectedStoreList = !data.getSelectedStoreInfoList().isEmpty();
			if (hasSelectedStore && hasSelectedStoreList) {
				loadStoreInfo = true;
			}
		}
		if (!loadStoreInfo) return;

		/* Show a progress dialog while the store list is loaded for the first time */
		if (data.getStoreInfoList().isEmpty() && mSourceType == StoreInfo.SourceType.Dynamic) {
			showProgressDialog("Loading store information...");
		}

		// The screen is first drawn from cached lists; the refresh started next reports back
		// through the receivers registered in onResume, which call updateUi again.
		updateUi();
		data.setAutoRefreshStoreList(getApplicationContext());
	}

	/**
	 * Shows the switch link with text matching the stored choice; when notifications are allowed
	 * it also sends the current token to Data.manageRegToken and subscribes.
	 */
	private void handleNotificationsConfig() {
		findViewById(R.id.notifications_switch_link).setVisibility(View.VISIBLE);
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean notificationsAllowed = prefs.getBoolean(NOTIFICATIONS_ALLOWED_KEY, false);
		TextView links = (TextView) findViewById(R.id.notifications_switch_link);
		links.setText(notificationsAllowed ? R.string.disable_notifications_text : R.string.enable_notifications_text);
		if (notificationsAllowed) {
			Data.instance().manageRegToken(getApplicationContext(),
					FirebaseInstanceId.getInstance().getToken(), true);
			MyFirebaseInstanceIDService.subscribe();
		}
	}

	public void onSocialMediaClicked(View view) {
		// A url_facebook value of "DB/MAIN" (any case) means the first cached store's Facebook URL
		// is opened directly, and nothing happens when no store is cached; any other value opens
		// the social media screen.
		if (getString(R.string.url_facebook).equalsIgnoreCase("DB/MAIN")) {
			if (!Data.instance().getStoreInfoList().isEmpty()) {
				openUrl(Data.instance().getStoreInfoList().get(0).facebookUrl());
			}
		} else {
			startActivity(new Intent(view.getContext(), SocialMediaActivity.class));
		}
	}
	
	public void onFlyersClicked(View view) {
		// The resource value is parsed and opened as is, without the empty check that openUrl
		// makes.
		final String flyersUrl = view.getContext().getResources().getString(R.string.start_flyers_url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(flyersUrl));
		startActivity(intent);
	}

	@Override
	public void showPharmacyLocator() {
		// Hides the alert built by showNoPharmacyAlert, then opens the Dynamic locator or the GPS
		// locator, depending on the configured source type, with request code 1.
		mNoPharmacyAlert.hide();		
		if(AppConfig.instance().getSourceType() == StoreInfo.SourceType.Dynamic) {
			startActivityForResult(new Intent(this, StoreInfoActivity_Dynamic.class), 1);
		} else {
			startActivityForResult(new Intent(this, StoreInfoActivity_DynamicWithGps.class), 1);			
		}
	}

	@Override
	public void showNoPharmacyAlert() {
		// OK only closes the dialog; the locator button closes it and then opens the pharmacy
		// locator.
		mNoPharmacyAlert = new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.no_pharmacy_selected)
		.setMessage(R.string.no_pharmacy_selected_message)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setPositiveButton(R.string.pharmacy_locator, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showPharmacyLocator();
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public void onMyStoresClicked(View view) {
		// With the website-and-eflyer option, a flyer URL from updateUi is opened directly;
		// otherwise the selected store list must be non-empty, or the no-pharmacy alert is shown
		// instead of My Stores.
		if (AppConfig.hasWebsiteAndEflyer(this)) {
			if (mFlyerUrl != null && mFlyerUrl.length() > 0) {
				openUrl(mFlyerUrl);
			} else {
				/* If there's no ad-hoc flyer then at least show the website */
				startActivity(new Intent(this, WebsiteAndEflyerActivity.class));
			}
		} else {
			final ArrayList<StoreInfo> selectedStoresList = Data.instance().getSelectedStoreInfoList();
			if (selectedStoresList.isEmpty()) {
				showNoPharmacyAlert();
				return;
			}
			if (mNoPharmacyAlert != null) {
				mNoPharmacyAlert.hide();
			}
			startActivity(new Intent(this, MyStoresActivity.class));
		}
	}

	@Override
	protected void onPause() {
		// Receivers are dropped while paused so load results are not handled off screen; onResume,
		// which also follows onCreate, registers them.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSelectedStoreInfoLoadedReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mStoreInfoLoadedReceiver);
		// Releases the pooled connections; the store refresh that loadStoreInfo started through
		// setAutoRefreshStoreList keeps running.
		Data.instance().stop(this);		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so the token receiver never outlives the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenAvailableBroadcastReceiver);
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		checkForCrashes();

		// Registered through the same application-context manager that onPause uses to unregister
		// them, so every pause and resume pair stays balanced.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSelectedStoreInfoLoadedReceiver,
				new IntentFilter("ACTION_SELECTEDINFO_LOADED"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStoreInfoLoadedReceiver,
				new IntentFilter("ACTION_STOREINFO_LOADED"));
	}

	private void openUrl(String url) {
		// An empty string opens nothing, so empty tag lookups and empty URL resources leave the
		// user on this screen.
		if (url.length() > 0) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}

	/**
	 * Reads the tag from the first store's user5 value through StoreInfo.getTagValue, and returns
	 * defaultUrl when the list is null or empty or the tag has no value. For example, tag
	 * "Community" with default "" and no cached stores returns "".
	 */
	private String getTagUrlFromStoreInfoList(String tag, String defaultUrl) {
		ArrayList<StoreInfo> infoList = Data.instance().getStoreInfoList();
		if (infoList == null || infoList.size() <= 0) {
			return defaultUrl;
		}
		String urlFromMap = StoreInfo.getTagValue(infoList.get(0).user5(), tag);
		if (urlFromMap.isEmpty()) {
			urlFromMap = defaultUrl;
		}
		return urlFromMap;
	}
	
	public void onCommunityClicked(View view) {
		String url = getResources().getString(R.string.url_community);
		// The source type comes from AppConfig.getStoreInfoSource, not mSourceType. A resource of
		// "db" (any case) with a Dynamic source means the URL is read from the store tag; e.g.
		// "DB" with no "Community" tag gives "", and openUrl then does nothing.
		if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && url.equalsIgnoreCase("db")) {
			url = getTagUrlFromStoreInfoList("Community", "");
		}
		openUrl(url);
	}
	
	public void onMedSearchClicked(View view) {
		String url = getResources().getString(R.string.url_medication_search);
		if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && url.equalsIgnoreCase("db")) {
			url = getTagUrlFromStoreInfoList("Medsearch", "");
		}
		openUrl(url);
	}
	
	public void onNaturalProductsClicked(View view) {
		String url = getResources().getString(R.string.url_natural_products);
		if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && url.equalsIgnoreCase("db")) {
			url = getTagUrlFromStoreInfoList("Naturalhealth", "");
		}
		openUrl(url);
	}
	
	public void onConditionsClicked(View view) {
		String url = getResources().getString(R.string.url_medical_conditions);
		if (AppConfig.getStoreInfoSource(this) == StoreInfo.SourceType.Dynamic && url.equalsIgnoreCase("db")) {
			url = getTagUrlFromStoreInfoList("Conditions", "");
		}
		openUrl(url);
	}

	/**
	 * These four handlers open addresses written in code rather than read from resources or store
	 * tags.
	 */
	public void onWhitecrossWebsiteClicked(View view) {
		openUrl("http://www.sample-dispensary.example");
	}

	public void onWhitecrossFacebookClicked(View view) {
		openUrl("https://www.facebook.com/SampleDispensary");
	}

	public void onWhitecrossTwitterClicked(View view) {
		openUrl("https://twitter.com/SampleDispensary");
	}

	public void onWhitecrossFlyersClicked(View view) {
		openUrl("http://www.sample-chain.example/current-flyer");
	}

	public void onNotificationsSwitchClick(View view) {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Flips the stored choice, read with a default of false: subscribes or unsubscribes, saves
		// the inverse and relabels the link. Unlike handleNotificationsConfig, it does not upload
		// the token.
		boolean notificationsAllowed = prefs.getBoolean(NOTIFICATIONS_ALLOWED_KEY, false);
		if (notificationsAllowed) {
			MyFirebaseInstanceIDService.unsubscribe();
		} else {
			MyFirebaseInstanceIDService.subscribe();
		}
		notificationsAllowed = !notificationsAllowed;
		prefs.edit().putBoolean(NOTIFICATIONS_ALLOWED_KEY, notificationsAllowed).apply();
		TextView links = (TextView) findViewById(R.id.notifications_switch_link);
		links.setText(notificationsAllowed ? R.string.disable_notifications_text : R.string.enable_notifications_text);
	}

	public void onNewRxClicked(View view) {
		// The picked image comes back through onActivityResult under ImagePicker.PICK_IMAGE_ID.
		ImagePicker.pickImage(this);
	}

	public void onSpecialClicked(View view) {
		/* Open up offers activity with this store highlighted */
		ArrayList<StoreInfo> infoList = Data.instance().getSelectedStoreInfoList();
		if (infoList.size() > 0) {
			StoreInfo selectedInfo = infoList.get(0);
			startActivity(new Intent(this, OffersListActivity.class)
					.putExtra("storephone", selectedInfo.phoneAsStoreId()));
		}
	}

	public void onWebsiteClicked(View view) {
		String url = getResources().getString(R.string.url_website);
		openUrl(url);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only image-picker results are handled here; other request codes go only to the
		// superclass.
		if (requestCode == ImagePicker.PICK_IMAGE_ID) {
			ArrayList<StoreInfo> infoList = Data.instance().getSelectedStoreInfoList();
			// Hand the picked image over to SendNewRxActivity
			try {
				Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
				SendNewRxActivity.setRxImage(bitmap);
			} catch (OutOfMemoryError ex) {
				// If decoding the image runs out of memory, the user gets a toast and setRxImage
				// is skipped.
				Toast.makeText(getApplicationContext(), "Memory is too low to process photo image.", Toast.LENGTH_LONG)
						.show();
			}
			// The send screen opens only when an image is held, for the first store; with no store
			// the no-pharmacy alert offers the locator.
			if (SendNewRxActivity.getRxImage() != null) {
				if (infoList.isEmpty()) {
					showNoPharmacyAlert();
					return;
				}
				SendNewRxActivity.setStorePhone(infoList.get(0).phoneAsStoreId());
				startActivity(new Intent(this, SendNewRxActivity.class));
			}
		}
	}

	private void checkForCrashes() {
	}

	private void checkForUpdates() {
	}

	public void uploadRegToken() {
		// Called by the token receiver; it reads the token again instead of taking it from the
		// broadcast.
		Data.instance().manageRegToken(getApplicationContext(),
				FirebaseInstanceId.getInstance().getToken(), true);
	}

	/**
	 * Holds the activity passed to its constructor and forwards "FirebaseTokenRefresh" broadcasts
	 * to uploadRegToken.
	 */
	public class TokenAvailableBroadcastReceiver extends BroadcastReceiver {

		private StartActivity mActivity = null;

		public TokenAvailableBroadcastReceiver(StartActivity startActivity) {
			mActivity = startActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception, including one from a broadcast with no action, is logged under the
			// "Pharmacy" tag and does not reach the caller.
			try {
				String action = intent.getAction();
				if (action.equals("FirebaseTokenRefresh")) {
					mActivity.uploadRegToken();
				}
			} catch (Exception e) {
				Log.e("Pharmacy", e.toString());
			}
		}
	}

	/**
	 * Call after updating profile or store info.  Figure out whether the website/d-flyer
	 * button should be displayed and update the UI.
	 *
	 */
	void updateUi() {
		/* Specific modifications for each different source type */
		if (mSourceType == StoreInfo.SourceType.Dynamic) {
			// Work is done only for Dynamic. With the website-and-flyer page enabled, the My
			// Stores button shows when the first store has a user4 value or a "Website" tag.
			if (AppConfig.instance().useWebsiteAndFlyerPage()) {
				if (Data.instance().getStoreInfoList().size() > 0) {
					StoreInfo info = Data.instance().getStoreInfoList().get(0);
					String tag = info.user4();
					String website = getTagUrlFromStoreInfoList("Website", "");

					View myStores = findViewById(R.id.myStoresButton);
					if (myStores != null) {
						myStores.setVisibility(tag.length() > 0 || website.length() > 0 ? View.VISIBLE : View.GONE);
					}
				}
			}
			// Each info button is visible exactly when the first store has its tag, so a button
			// hidden from resources in onCreate can reappear after a refresh.
			if (Data.instance().getStoreInfoList().size() > 0) {
				StoreInfo info = Data.instance().getStoreInfoList().get(0);
				
				boolean showComm = !getTagUrlFromStoreInfoList("Community", "").isEmpty();
				findViewById(R.id.community_support_button).setVisibility(showComm ? View.VISIBLE : View.GONE);
				
				boolean showSearch = !getTagUrlFromStoreInfoList("Medsearch", "").isEmpty();
				findViewById(R.id.medication_search_button).setVisibility(showSearch ? View.VISIBLE : View.GONE);
				
				boolean showNaturalProducts = !getTagUrlFromStoreInfoList("Naturalhealth", "")
						.isEmpty();
				findViewById(R.id.natural_products_button).setVisibility(showNaturalProducts ? View.VISIBLE : View.GONE);
				
				boolean showConditions = !getTagUrlFromStoreInfoList("Conditions", "").isEmpty();
				findViewById(R.id.conditions_button).setVisibility(showConditions ? View.VISIBLE : View.GONE);
				
				String flyer = getResources().getString(R.string.url_flyer);
				// Only a url_flyer resource of "db/main" takes the flyer URL from the first store;
				// otherwise mFlyerUrl keeps its earlier value.
				if (flyer.equalsIgnoreCase("db/main")) {
					mFlyerUrl = WebsiteAndEflyerActivity.getFlyerUrl(getApplicationContext(), info);
				}
			}
			/*
			 * This Social Media button is the one which is normally accompanied by a Facebook and a Twitter button on
			 * the social screen.  So it only shows if there there is a Facebook button.
			 */
			if (getString(R.string.url_facebook).equalsIgnoreCase("DB/MAIN")) {
				if (!Data.instance().getStoreInfoList().isEmpty()) {
					boolean hasFacebook = !Data.instance().getStoreInfoList().get(0).facebookUrl().isEmpty();
					findViewById(R.id.socialMediaButton).setVisibility(hasFacebook ? View.VISIBLE : View.GONE);
				}
			}
			// Repacks the grid after the visibility changes so that the visible buttons sit
			// together at the front.
			layoutButtons();
		}
	}

	/**
	 * Pull any buttons that aren't visible to the end of the grid's child list, keeping the visible ones in
	 * their order at the front.
	 */
	private void layoutButtons() {
		GridLayout grid = (GridLayout) findViewById(R.id.buttons_grid);
		if (grid != null) {
			// Children are sorted into two lists first and re-added afterwards, because removing
			// them while the loop counts through the grid would shift the indexes. Visible A, gone
			// B and visible C come back in the order A, C, B.
			ArrayList<View> hiddens = new ArrayList<>();
			ArrayList<View> showns = new ArrayList<>();
			for (int c = 0; c < grid .getChildCount(); c++) {
				View child = grid.getChildAt(c);
				if (child.getVisibility() == View.VISIBLE) {
					showns.add(child);
				} else {
					hiddens.add(child);
				}
			}
			grid.removeAllViews();
			for (View shown : showns) {
				grid.addView(shown);
			}
			for (View hidden : hiddens) {
				grid.addView(hidden);
			}
		}
	}
}
