/*
 * Lists the user's selected stores from Data with address, phone, hours and per-store action
 * buttons, plus per-store options requested through Data.getStoreOptions and returned as an XML
 * Document. onCreate builds the adapter and registers a local broadcast receiver that redraws the
 * list on a load signal. It then requests the options, whose callback moves to the UI thread and
 * gives each options element to the adapter. The adapter matches elements to stores by
 * phoneAsStoreId, keeps them per position and shows or hides the call and offers buttons from
 * them. getView rebuilds each row from StoreInfo and the kept options. The map button asks for
 * location permission first. Sending a new prescription goes through an image picker whose result
 * is paired with the store kept in mStoreToSendRx.
 */
package com.evrira.pharmacy.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrira.pharmacy.model.Data;
import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;
import com.mvc.imagepicker.ImagePicker;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyStoresActivity extends ClientActivity implements View.OnClickListener {
    private ListView mListView = null;
    private MyStoresAdapter mListViewAdapter = null;

    /**
     * Kept between onSendRxClicked and onActivityResult, and in the saved state when the screen is
     * recreated meanwhile, because the picker result does not identify a store.
     */
    private StoreInfo mStoreToSendRx = null;

    /**
     * Returns the on-screen row for a list position, or a freshly built row when that position is
     * scrolled off. Example: first visible 3 with 5 children covers positions 3 to 7, so position
     * 5 maps to child index 2, while position 9 gets a detached row from the adapter whose changes
     * show only once the list redraws that row.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    /**
     * Text of the first descendant with the tag, or "" when there is none; getOptionsValue in the
     * adapter returns null in that case instead.
     */
    private String getElementValue(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        if ( nodes != null && nodes.getLength() != 0 ) {
            Element node = (Element)nodes.item(0);
            return node.getTextContent();
        }
        return "";
    }
    /**
     * Each child of the root goes to the adapter, which keeps it for matching stores and updates
     * their rows. The closing notifyDataSetChanged redraws all rows, so rows off screen also pick
     * up the kept options through findOptionsByStore.
     */
    private void handleStoreOptions(Document result) {
        NodeList allNodes = result.getDocumentElement().getChildNodes();
        for ( int i = 0; i < allNodes.getLength(); i++ ) {
            Element node = (Element) allNodes.item(i);
            mListViewAdapter.receivedStoreOptions(node);
        }
        mListViewAdapter.notifyDataSetChanged();
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {
            // Restores the store picked before an image pick when the activity was recreated
            // meanwhile; a string that StoreInfo rejects with BadImageData is ignored and leaves
            // the field null.
            if ( savedInstanceState != null && savedInstanceState.containsKey("store_to_send_rx") ) {
                mStoreToSendRx = new StoreInfo(savedInstanceState.getString("store_to_send_rx"));
            }
        } catch (StoreInfo.BadImageData badImageData) {
        }
        setContentView(R.layout.mystoreslist);
        limitLayout(R.id.mystores_layout);

        // The header shows the map button in place of the logo.
        findViewById(R.id.map_button).setVisibility(View.VISIBLE);
        findViewById(R.id.headerlogo_image).setVisibility(View.INVISIBLE);

        findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMap();
            }
        });

        mListView = (ListView)findViewById(R.id.mystores_list);
        mListViewAdapter = new MyStoresAdapter(this, this);
        // No row selection is kept; taps are handled by the buttons inside each row.
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setItemsCanFocus(false);
        mListView.setAdapter(mListViewAdapter);

        mStoreInfoLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only status 0 redraws the list, and 0 is also the value when the extra is
                // missing; other statuses are ignored.
                int status = intent.getIntExtra("status", 0);
                if ( status == 0 ) {
                    mListViewAdapter.notifyDataSetChanged();
                }
            }
        };
        // Registered on the application context's LocalBroadcastManager, the same one onDestroy
        // unregisters from.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mStoreInfoLoadedReceiver, new IntentFilter("ACTION_SELECTEDINFO_LOADED"));

        // The result is handed to the UI thread before any view is touched; a null result leaves
        // every row without options, so their call and offers buttons stay hidden.
        Data.instance().getStoreOptions(this, Data.instance().getSelectedStoreInfoList(), new Data.OnStoreOptionsListener() {
            @Override
            public void onStoreOptions(final Document result, String error) {
                MyStoresActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if ( result != null ) {
                            handleStoreOptions(result);
                        }
                    }
                });
            }
        });

        findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.header_title)).setText(getResources().getString(R.string.mystores_caption));
    }
    /**
     * Row positions are indexes into Data's selected store list, which is read afresh on each
     * call. mStoreOptionsList keeps one options element per position, null until one arrives.
     */
    private class MyStoresAdapter extends BaseAdapter {
        Context mContext = null;
        ArrayList<Element> mStoreOptionsList = null;

        MyStoresAdapter(Context context, View.OnClickListener listener){
            mContext = context;
            // Filled with one null per selected store so setStoreOptions can set by index; its
            // length is fixed here from the list size at creation.
            mStoreOptionsList = new ArrayList<>();

            for ( int i = 0; i < Data.instance().getSelectedStoreInfoList().size(); i++ ) {
                mStoreOptionsList.add(null);
            }
        }
        public int getCount(){
            return Data.instance().getSelectedStoreInfoList().size();
        }
        /**
         * No item object is returned; rows fetch their store from Data by position instead.
         */
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position){
            return position;
        }

        private void openUrl(View view, String url) {
            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openURL);
        }

        public View getView(int position, View convertView, ViewGroup parent){
            RelativeLayout v;

            // A recycled row is reused when given; the code below sets the row's texts,
            // visibilities, tags and listeners again for the new store.
            if ( convertView == null ){
                LayoutInflater li = LayoutInflater.from(mContext);
                v = (RelativeLayout) li.inflate(R.layout.shortstoreinfoitem2, parent, false);
            } else {
                v = (RelativeLayout) convertView;
            }

            final StoreInfo store = Data.instance().getSelectedStoreInfoList().get(position);
            TextView labelView = (TextView)v.findViewById(R.id.storeitem2_name_label);
            labelView.setText(store.name());
            labelView = (TextView)v.findViewById(R.id.storeitem2_address_label);
            labelView.setText(store.address());
            String phoneStr = store.phone();
            labelView = (TextView)v.findViewById(R.id.storeitem2_phonenumber_label);
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(phoneStr);
            // The position is put in the tag, while the click handler dials from the store
            // captured in this closure.
            labelView.setTag(Integer.valueOf(position));
            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("CheckResult")
                public void onClick(View view) {
                    // Only devices with telephony place a call. CALL_PHONE is requested on every
                    // tap; once granted the call starts to "tel:" plus phoneToDial, and a denial
                    // shows a toast.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        String uri = "tel:" + store.phoneToDial();
                        new RxPermissions((MyStoresActivity)mContext )
                            .request(Manifest.permission.CALL_PHONE).subscribe(granted -> {
                               if ( granted ) { //granted
                                   Intent dial = new Intent(Intent.ACTION_CALL);
                                   dial.setData(Uri.parse(uri));
                                   startActivity(dial);
                               } else { // not granted
                                   Toast.makeText(mContext, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
                               }
                        });
                    }
                }
            });
            // The resource string is compared with "true" ignoring case, and 0 selects plain-hours
            // mode; "TRUE" gives 0, while "false" gives a non-zero value and the grid mode.
            int showRawHours = mContext.getResources().getString(R.string.storedetails_show_plain_hours_string).compareToIgnoreCase("true");
            if ( showRawHours == 0 ) {
                v.findViewById(R.id.storeitem2_storehours_title).setVisibility(View.VISIBLE);
                v.findViewById(R.id.storeitem2_storehours_raw).setVisibility(View.VISIBLE);
                // In plain mode a store with hours text shows the normalized text and hides the
                // grid; an empty hours string hides both the title and the text.
                if ( store.rawHours().length() > 0 ) {
                    String normRawHours = StoreInfo.normalizeRawHoursString(store.rawHours());
                    labelView = (TextView) v.findViewById(R.id.storeitem2_storehours_raw);
                    labelView.setText(normRawHours);
                    v.findViewById(R.id.storeitem2_storehours_grid).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.storeitem2_storehours_raw).setVisibility(View.GONE);
                    v.findViewById(R.id.storeitem2_storehours_title).setVisibility(View.GONE);
                }
            } else {
                v.findViewById(R.id.storeitem2_storehours_raw).setVisibility(View.GONE);
                v.findViewById(R.id.storeitem2_storehours_title).setVisibility(View.VISIBLE);
                // Grid mode fills the Monday to Sunday labels in order from up to seven entries.
                // An array of 3 sets Monday to Wednesday and leaves the other labels untouched.
                ArrayList<String> storeHoursArray = store.getHoursArray();
                // An empty array hides both the hours caption and the grid layout.
                if ( storeHoursArray.isEmpty() ) {
                    v.findViewById(R.id.storehourstext_label).setVisibility(View.GONE);
                    v.findViewById(R.id.storehours_layout).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.storehourstext_label).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.storehours_layout).setVisibility(View.VISIBLE);
                    if (storeHoursArray.size() > 0) {
                        labelView = (TextView) v.findViewById(R.id.monday_label);
                        labelView.setText(storeHoursArray.get(0));
                    }
                    if (storeHoursArray.size() > 1) {
                        labelView = (TextView) v.findViewById(R.id.tuesday_label);
                        labelView.setText(storeHoursArray.get(1));
                    }
                    if (storeHoursArray.size() > 2) {
                        labelView = (TextView) v.findViewById(R.id.wednesday_label);
                        labelView.setText(storeHoursArray.get(2));
                    }
                    if (storeHoursArray.size() > 3) {
                        labelView = (TextView) v.findViewById(R.id.thursday_label);
                        labelView.setText(storeHoursArray.get(3));
                    }
                    if (storeHoursArray.size() > 4) {
                        labelView = (TextView) v.findViewById(R.id.friday_label);
                        labelView.setText(storeHoursArray.get(4));
                    }
                    if (storeHoursArray.size() > 5) {
                        labelView = (TextView) v.findViewById(R.id.saturday_label);
                        labelView.setText(storeHoursArray.get(5));
                    }
                    if (storeHoursArray.size() > 6) {
                        labelView = (TextView) v.findViewById(R.id.sunday_label);
                        labelView.setText(storeHoursArray.get(6));
                    }
                }
            }
            ImageButton button = (ImageButton)v.findViewById(R.id.storeitem2_flyers);
            if ( button != null ) {
                // The url_flyer resource holds either the flyer link itself or the marker "db".
                // With the marker, a per-store link is built from url_flyer_with_store_id with ""
                // as the second argument; an empty result hides and disables the button.
                String flyerUrl = MyStoresActivity.this.getResources().getString(R.string.url_flyer);
                if ( flyerUrl.equalsIgnoreCase("db") ) {
                    flyerUrl = store.getFlyerUrl(MyStoresActivity.this.getResources().getString(R.string.url_flyer_with_store_id), "");
                }
                Boolean isFlyerUrlValid = !flyerUrl.isEmpty();
                button.setVisibility(isFlyerUrlValid ? View.VISIBLE : View.GONE);
                button.setEnabled(isFlyerUrlValid);
                button.setTag(store);
                // Copied to an effectively final local so the click handler can capture the value
                // chosen above.
                String url = flyerUrl;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // resolveActivity checks that some app can open the link; if none can, an
                        // error naming the URL is shown instead of starting the intent.
                        if ( intent.resolveActivity(getPackageManager()) != null ) {
                            mContext.startActivity(intent);
                        } else {
                            showError("Failed open: " + url);
                        }
                    }
                });
            }
            ImageButton actionButton = (ImageButton)v.findViewById(R.id.storeitem2_actions_refill);
            if ( actionButton != null ) {
                actionButton.setVisibility(store.canRefill() ? View.VISIBLE : View.GONE);
                actionButton.setTag(store);
                // The store is read back from the button's tag, and its index in Data's selected
                // list goes to QuickRefillActivity as "StoreIndex"; indexOf yields -1 if the store
                // is no longer in that list.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StoreInfo store = (StoreInfo)view.getTag();
                        int index = Data.instance().getSelectedStoreInfoList().indexOf(store);
                        Intent intent = new Intent(mContext, QuickRefillActivity.class);
                        intent.putExtra("StoreIndex", index);
                        mContext.startActivity(intent);
                    }
                });
            }
            actionButton = (ImageButton)v.findViewById(R.id.storeitem2_actions_signin);
            if ( actionButton != null ) {
                actionButton.setVisibility(store.canLogin() ? View.VISIBLE : View.GONE);
                actionButton.setTag(store);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ExtendedSigninActivity.makeIntent(mContext);
                        mContext.startActivity(intent);
                    }
                });
            }
            // Only visibility, enabled state and tag are set here; the tagged store is what
            // onSendRxClicked reads when this button is clicked.
            actionButton = (ImageButton)v.findViewById(R.id.storeitem2_send_new_rx_button);
            if ( actionButton != null ) {
                actionButton.setVisibility(store.isNewRxSendingPossible() ? View.VISIBLE : View.GONE);
                actionButton.setEnabled(store.isNewRxSendingPossible());
                actionButton.setTag(store);
            }
            View callButton = v.findViewById(R.id.storeitem2_call_1800_button);
            if ( callButton != null ) {
                // The listener is set for every row, while its visibility is decided later by
                // handleStoreOptions from the IVR option.
                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCall1800Click(view);
                    }
                });
            }
            callButton = v.findViewById(R.id.storeitem2_get_offers_button);
            if ( callButton != null ) {
                callButton.setOnClickListener(new View.OnClickListener() {
                    // The row's store is kept in a field of the listener, and its phoneAsStoreId
                    // goes to OffersListActivity as "storephone".
                    private StoreInfo mStoreInfo = store;
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, OffersListActivity.class).
                                putExtra("storephone", mStoreInfo.phoneAsStoreId());
                        mContext.startActivity(intent);

                    }
                });
            }

            // Shown only when Data.isBoggios() and the store has a non-empty facebookUrl;
            // otherwise it is hidden, so a recycled row does not keep the button from an earlier
            // store.
            if ( Data.isBoggios() && store.facebookUrl().length() > 0 ) {
                ImageButton btn = (ImageButton)v.findViewById(R.id.facebook_button);
                if ( btn != null ) {
                    btn.setVisibility(View.VISIBLE);
                    btn.setTag(store);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The URL is read again from the tagged store at click time, and an
                            // empty one opens nothing.
                            String facebookUrl = ((StoreInfo)view.getTag()).facebookUrl();
                            if ( facebookUrl.length() > 0 ) {
                                openUrl(view, facebookUrl);
                            }
                        }
                    });
                }
            } else if ( v.findViewById(R.id.facebook_button) != null ) {
                v.findViewById(R.id.facebook_button).setVisibility(View.GONE);
            }
            // Options are applied after all other setup and before layoutButtons, because
            // layoutButtons orders the buttons by the visibility that has just been set.
            Element storeOptions = findOptionsByStore(store);
            handleStoreOptions(v, storeOptions);
            layoutButtons(v);
            return v;
        }
        /**
         * Returns null when the element is null or has no such tag, so callers treat a missing
         * value the same as a missing options element.
         */
        private String getOptionsValue(Element element, String valueName) {
            if ( element != null ) {
                NodeList nodes = element.getElementsByTagName(valueName);
                if ( nodes.getLength() > 0 ) {
                    return nodes.item(0).getTextContent();
                }
            }
            return null;
        }
        /**
         * One element can match several stores sharing a phoneAsStoreId; each match has the
         * element stored at its index and its row updated at once. Example: storephone matching
         * positions 0 and 2 sets both entries.
         */
        public void receivedStoreOptions(Element element) {
            String storePhone = getElementValue(element, "storephone");
            for ( int i = 0; i < Data.instance().getSelectedStoreInfoList().size(); i++ ) {
                StoreInfo storeInfo = Data.instance().getSelectedStoreInfoList().get(i);
                if ( storeInfo.phoneAsStoreId().equals(storePhone) ) {
                    this.setStoreOptions(i, element);
                    View view = getViewByPosition(i, mListView);
                    handleStoreOptions(view, element);
                }
            }
        }
        public void setStoreOptions(int index, Element storeOptions) {
            mStoreOptionsList.set(index, storeOptions);
        }
        /**
         * Searches the kept options by their storephone value and returns the first that equals
         * the store's id; null entries yield a null value and are skipped.
         */
        private Element findOptionsByStore(StoreInfo store) {
            for ( int i = 0; i < mStoreOptionsList.size(); i++ ) {
                Element storeOptions = mStoreOptionsList.get(i);
                String storePhone = getOptionsValue(storeOptions, "storephone");
                if ( storePhone != null && storePhone.equals(store.phoneAsStoreId()) ) {
                    return storeOptions;
                }
            }
            return null;
        }
        /**
         * Both buttons need active equal to "1": the call button also needs IVR "1" and the offers
         * button also needs Offers "1". Example: active "1", IVR "1", Offers "0" shows only the
         * call button; no options hides both.
         */
        private void handleStoreOptions(View view, Element storeOptions) {
            boolean isIVRActive = false;
            boolean isOffersSupported = false;

            if ( storeOptions != null ) {
                String active = getOptionsValue(storeOptions, "active");
                String ivrActive = getOptionsValue(storeOptions, "IVR");
                String offers = getOptionsValue(storeOptions, "Offers");

                isIVRActive = (active != null && ivrActive != null && active.equals("1") && ivrActive.equals("1"));
                isOffersSupported = (active != null && offers != null && active.equals("1") && offers.equals("1"));
            }

            View callButton = view.findViewById(R.id.storeitem2_call_1800_button);
            View moreOffersButton = view.findViewById(R.id.storeitem2_get_offers_button);
            if ( callButton != null ) {
                callButton.setVisibility(isIVRActive ? View.VISIBLE : View.GONE);
            }
            if ( moreOffersButton != null ) {
                moreOffersButton.setVisibility(isOffersSupported ? View.VISIBLE : View.GONE);
            }
        }
        // Moves the visible buttons to the front of the grid, hidden ones after them
        private void layoutButtons(View view) {
            // Example: children A visible, B gone, C visible become A, C, B; each group keeps its
            // relative order.
            GridLayout buttonsGrid = (GridLayout) view.findViewById(R.id.buttons_grid);
            if ( buttonsGrid != null ) {
                ArrayList<View> hiddenButtonsList = new ArrayList<View>();
                ArrayList<View> orderedButtonsList = new ArrayList<View>();
                for ( int i = 0; i < buttonsGrid.getChildCount(); i++ ) {
                    View buttonView = buttonsGrid.getChildAt(i);
                    if ( buttonView.getVisibility() == View.VISIBLE ) {
                        orderedButtonsList.add(buttonView);
                    } else {
                        hiddenButtonsList.add(buttonView);
                    }
                }
                // Removing and re-adding all children is what changes their order in the grid.
                buttonsGrid.removeAllViews();
                for ( View buttonView : orderedButtonsList ) {
                    buttonsGrid.addView(buttonView);
                }
                for ( View buttonView : hiddenButtonsList ) {
                    buttonsGrid.addView(buttonView);
                }
            }
        }
        public void onCall1800Click(View view) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                // Same permission and dial flow as the row's phone label, but to a fixed number
                // rather than the store's.
                String uri = "tel:+15555550100";
                new RxPermissions((MyStoresActivity)mContext )
                        .request(Manifest.permission.CALL_PHONE).subscribe(granted -> {
                    if ( granted ) { //granted
                        Intent dial = new Intent(Intent.ACTION_CALL);
                        dial.setData(Uri.parse(uri));
                        startActivity(dial);
                    } else { // not granted
                        Toast.makeText(mContext, R.string.need_call_permissions, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
    }
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mStoreInfoLoadedReceiver);
        super.onDestroy();
    }
    @Override
    public void onClick(View view){
        // Expects an Integer tag holding a list position, which is sent to QuickRefillActivity as
        // "StoreIndex".
        Integer pos = (Integer)view.getTag();
        Intent intent = new Intent(this, QuickRefillActivity.class);
        intent.putExtra("StoreIndex", pos.intValue());
        startActivity(intent);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( mStoreToSendRx != null ) {
            // saveToString pairs with the StoreInfo(String) constructor used to restore the store
            // in onCreate.
            outState.putString("store_to_send_rx", mStoreToSendRx.saveToString());
        }
    }
    public void onSendRxClicked(View view) {
        // The store comes from the clicked view's tag and has to be set before the picker opens,
        // because the picker result carries no store.
        mStoreToSendRx = (StoreInfo) view.getTag();
        ImagePicker.pickImage(this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is decoded with ImagePicker.PICK_IMAGE_ID as the request code. The bitmap is
        // handed to SendNewRxActivity even when null, and only a non-null image starts that screen
        // with the remembered store's phoneAsStoreId.
        Bitmap bitmap = ImagePicker.getImageFromResult(this, ImagePicker.PICK_IMAGE_ID, resultCode, data);
        SendNewRxActivity.setRxImage(bitmap);
        if ( SendNewRxActivity.getRxImage() != null ) {
            SendNewRxActivity.setStorePhone(mStoreToSendRx.phoneAsStoreId());
            startActivity(new Intent(this, SendNewRxActivity.class));
        }
    }

    @SuppressLint("CheckResult")
    public void showMap() {
        // Location permission is asked before opening the map, which turns on the my-location
        // layer. The map gets the selected stores, those this screen lists. A denial shows a toast
        // and no map opens.
        new RxPermissions(MyStoresActivity.this )
                .request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(granted -> {
            if ( granted ) { //granted
                // The selected list reaches MapActivity through its static field, which must be
                // set before that screen's onCreate runs or it closes at once.
                MapActivity.setStoreList(Data.instance().getSelectedStoreInfoList());
                startActivity(new Intent(this, MapActivity.class));
            } else { // not granted
                Toast.makeText(this, "Need GPS permissions.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Created and registered in onCreate, unregistered in onDestroy; its handler only redraws the
     * list.
     */
    private BroadcastReceiver mStoreInfoLoadedReceiver;
}
