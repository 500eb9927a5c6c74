/*
 * Shows the stores in a static list as markers on a Google map, centred on a location passed in
 * the intent or else on the first store. A caller hands over the list through setStoreList before
 * starting the screen, and onCreate closes the screen when no list was set. onCreate checks Google
 * Play services and builds a MapView in code only when they are available, then asks for the map
 * asynchronously. onMapReady adds the markers and moves the camera. Each lifecycle callback
 * forwards to the MapView once it exists, because MapView has to receive its host's lifecycle
 * events.
 */
package com.evrira.pharmacy.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrira.pharmacy.model.StoreInfo;
import com.evrira.pharmacy.pharmachoice_client.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapActivity extends ClientActivity implements OnMapReadyCallback {
    /**
     * Static so the list set by the opener before startActivity is still there in this screen's
     * onCreate; onMapReady iterates it later.
     */
    private static ArrayList<StoreInfo> mStoreList;
    /**
     * Built only when Play services report SUCCESS and null otherwise, which is why every
     * lifecycle forward checks it first.
     */
    private MapView mMap = null;
    /**
     * Set only when the intent carries both "lat" and "lng"; when set it wins over the first store
     * as the camera centre.
     */
    private LatLng mCurrentLocation = null;

    public static void setStoreList(ArrayList<StoreInfo> storeList) {
        mStoreList = storeList;
    }
    public static ArrayList<StoreInfo> getStoreList() {
        return mStoreList;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Without a list there is nothing to show and onMapReady would iterate null, so the screen
        // closes before any layout is set.
        if ( mStoreList == null ) {
            finish();
            return;
        }

        if ( mStoreList.size() == 0 ) {
            finish();
        }

        setContentView(R.layout.map);
        limitLayout(R.id.map_layout);

        findViewById(R.id.back_header_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Both extras must be present; because hasExtra is checked first, the 0.0 defaults are
        // never what gets used.
        if ( getIntent().hasExtra("lat") && getIntent().hasExtra("lng")) {
            mCurrentLocation = new LatLng(getIntent().getDoubleExtra("lat", 0.0), getIntent().getDoubleExtra("lng", 0.0));
        }

        ((TextView)findViewById(R.id.header_title)).setText(getResources().getString(R.string.pharmacy_locator));

        // The result picks between building the map and showing one of two notice labels; any
        // other result code leaves the screen with neither.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch ( resultCode ) {
            case ConnectionResult.SUCCESS:
                createMap(savedInstanceState);
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                findViewById(R.id.oldplayservices_label).setVisibility(View.VISIBLE);
                break;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                findViewById(R.id.noplayservices_label).setVisibility(View.VISIBLE);
                break;
        }
    }

    public void createMap(Bundle savedInstanceState) {
        try {
            // Built in code and added to mapview_layout, so a map view exists only on the success
            // path; onCreate must receive the saved state before getMapAsync is called.
            mMap = new MapView(this);
            mMap.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mMap.onCreate(savedInstanceState);
            ((RelativeLayout) findViewById(R.id.mapview_layout)).addView(mMap);
            mMap.getMapAsync(this);
        } catch ( Exception e ) {
            // A failure while building is only logged, and the screen stays up without a working
            // map.
            Log.e("MapActivity", e.toString());
        }
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A null map is treated like outdated Play services: the MapView is removed and the update
        // notice is shown instead.
        if ( googleMap == null ) {
            ((RelativeLayout)findViewById(R.id.mapview_layout)).removeView(mMap);
            findViewById(R.id.oldplayservices_label).setVisibility(View.VISIBLE);
            return;
        }

        MapsInitializer.initialize(this);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Turning on the my-location layer needs location permission, which
        // MyStoresActivity.showMap requests before opening this screen.
        googleMap.setMyLocationEnabled(true);

        LatLng storeLocation;
        // Stores without a location are skipped, so there can be fewer markers than list entries.
        for ( StoreInfo store : mStoreList ) {
            if ( store.location() != null ) {
                storeLocation = new LatLng(store.location().getLatitude(), store.location().getLongitude());
                MarkerOptions markerOptions = new MarkerOptions().position(storeLocation).title(store.name());
                googleMap.addMarker(markerOptions);
            }
        }
        // Centring order: the passed-in location at zoom 10, else the first store at zoom 10; if
        // the first store has no location the camera stays put, even when later stores have one.
        CameraUpdate center = null;
        if ( mCurrentLocation != null ) {
            center = CameraUpdateFactory.newLatLngZoom(mCurrentLocation, 10.0f);
        } else if ( !mStoreList.isEmpty() ) {
            StoreInfo firstStore = mStoreList.get(0);
            if ( firstStore.location() != null ) {
                storeLocation = new LatLng(firstStore.location().getLatitude(), firstStore.location().getLongitude());
                center = CameraUpdateFactory.newLatLngZoom(storeLocation, 10.0f);
            }
        }
        if ( center != null ) {
            googleMap.animateCamera(center);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( mMap != null ) {
            mMap.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( mMap != null ) {
            mMap.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The MapView is destroyed before the activity's own teardown, the reverse of the order
        // used in onCreate.
        if ( mMap != null ) {
            mMap.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( mMap != null ) {
            mMap.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if ( mMap != null ) {
            mMap.onLowMemory();
        }
    }
}
