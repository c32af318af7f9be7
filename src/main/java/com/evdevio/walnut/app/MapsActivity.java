/*
 * Shows the transactions of a time window as map markers, with a one-row card under the map and
 * previous/next buttons to step through them. onCreate reads the window from the intent or saved
 * state and wires the MapView. onStart requests the map asynchronously, and the ready callback
 * queries transactions, adds a marker for each one that has a usable location and a known account,
 * and frames the camera. markerList order drives previous/next stepping, and markerMap maps marker
 * ids back to transactions. onMarkerClick keeps currentMarkerIndex, button states and the card in
 * step, while mapInitialised stops reloading until onStop clears it.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.TxnAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MapsActivity extends AppCompatActivity implements
        GoogleMap.OnMarkerClickListener {
    private static final String TAG = "MapsActivity";
    private Toolbar mToolbar;
    private MapView mapView;
    private ImageButton mapPrevBtn;
    private ImageButton mapNextBtn;
    private LinearLayout mapTxnInfoLL;

    /**
     * Window bounds in epoch milliseconds; 0 means unset, which makes the start default to one
     * month ago and leaves the end as null.
     */
    private long mStartPoint;
    private long mEndPoint;
    private NumberFormat nf;
    private GoogleMap map;
    private TextView mapsTip;
    /**
     * Position in markerList of the selected marker, or -1 when nothing is selected.
     */
    private int currentMarkerIndex = -1;
    /**
     * Set in the map-ready callback and cleared in onStop, so each start after a stop rebuilds the
     * markers.
     */
    boolean mapInitialised = false;
    /**
     * Keyed by Marker id, so a tapped marker can be traced back to its transaction.
     */
    HashMap<String, ShortSms> markerMap;
    ArrayList<Marker> markerList;
    DBHelper dbHelper;
    LatLngBounds bounds;
    ArrayList<ShortSms> mapTxnInfo;
    TxnAdapter mapTxnInfoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Util.adjustCutoutDisplay(mToolbar);
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        dbHelper = WalnutApp.getInstance().getDbHelper();

        TextView tv = (TextView) mToolbar.findViewById(R.id.title);
        tv.setText(getResources().getString(R.string.action_map));
        TextView icons = (TextView) mToolbar.findViewById(R.id.merchant_icon);
        icons.setVisibility(View.GONE);

        Intent intent = getIntent();
        handleIntent(intent, savedInstanceState);
        mapView = getMapView(savedInstanceState);

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        // Get start and end point from the Intent, or from the saved state when recreated
        if (savedInstanceState == null) {
            // Missing extras fall back to 0, which onMapReady treats as an unset bound.
            mStartPoint = intent.getLongExtra("startPoint", 0);
            mEndPoint = intent.getLongExtra("endPoint", 0);
        } else {
            mStartPoint = savedInstanceState.getLong("startPoint", 0);
            mEndPoint = savedInstanceState.getLong("endPoint", 0);
        }
    }

    private MapView getMapView(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.mapView);
        mapTxnInfoLL = (LinearLayout) findViewById(R.id.map_txn_info);
        mapsTip = (TextView) findViewById(R.id.maps_tip);
        mapPrevBtn = (ImageButton) findViewById(R.id.location_prev_button);
        mapNextBtn = (ImageButton) findViewById(R.id.location_next_button);

        mapPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping back only happens past the first marker; onMarkerClick then recomputes
                // the index and both button states.
                if (currentMarkerIndex > 0) {
                    Marker m;
                    currentMarkerIndex--;
                    mapNextBtn.setEnabled(true);
                    m = markerList.get(currentMarkerIndex);
                    onMarkerClick(m);

                    if (currentMarkerIndex == 0)
                        mapPrevBtn.setEnabled(false);
                }
            }
        });

        mapNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // markerList stays null until the map is ready, so this guard keeps an early tap
                // from failing.
                if ((markerList != null) && (currentMarkerIndex < (markerList.size() - 1))) {
                    Marker m;
                    currentMarkerIndex++;
                    mapPrevBtn.setEnabled(true);

                    m = markerList.get(currentMarkerIndex);
                    onMarkerClick(m);

                    if (currentMarkerIndex == (markerList.size() - 1))
                        mapNextBtn.setEnabled(false);
                }
            }
        });

        // MapView needs the activity's lifecycle calls forwarded to it, starting with onCreate and
        // the saved bundle.
        mapView.onCreate(savedInstanceState);
        return mapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "---------- OnStart -----------");
        // Loading here, not in onCreate, lets the markers be rebuilt whenever the activity comes
        // back from being stopped.
        showMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");
        mapView.onResume();
    }

    private void showMap() {
        if (mapInitialised) {
            Log.d(TAG, "Maps already initialised, nothing to do");
            return;
        }

        Log.d(TAG, "---------- Setting up Map -----------");
        // Resetting to -1 lets the first marker added during loading become the selected one.
        currentMarkerIndex = -1;
        MapsInitializer.initialize(this);
        mapView.getMapAsync(mMapReadyCallback);
    }

    private OnMapReadyCallback mMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Keep the GoogleMap object and fill it with transaction markers
            map = googleMap;
            if (map != null) {
                Log.d(TAG, "---------- Got GoogleMap -----------");
                mapInitialised = true;
                // Clears markers from an earlier load before they are added again.
                map.clear();
                Date startDate;
                Date endDate;
                Calendar startCal = Calendar.getInstance();
                if (mStartPoint != 0) {
                    startCal.setTimeInMillis(mStartPoint);
                    Log.d(TAG, "start : " + startCal.getTime());
                }
                else {
                    startCal.add(Calendar.MONTH, -1);
                }
                Calendar endCal = null;
                if (mEndPoint != 0) {
                    endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(mEndPoint);
                    Log.d(TAG, "end : " + endCal.getTime());
                }
                startDate = startCal.getTime();
                endDate = endCal == null ? null : endCal.getTime();
                // Transaction types shown on the map
                ArrayList<ShortSms> txns = dbHelper.getTransactions(null, new int[]{3, 2, 1, 15},
                        null, startDate, endDate, false);

                LatLngBounds.Builder builder = LatLngBounds.builder();
                markerMap = new HashMap<>();
                markerList = new ArrayList<>();
                mapTxnInfo = new ArrayList<>();
                mapTxnInfoAdapter = new TxnAdapter(MapsActivity.this, mapTxnInfo, null);
                boolean anyTxnFound = false;

                for (ShortSms txn : txns) {
                    Location loc;

                    // Every row is treated as a Transaction, and a place location is preferred
                    // over the raw location.
                    if (((Transaction) txn).getPlaceLocation() != null)
                        loc = ((Transaction) txn).getPlaceLocation();
                    else
                        loc = txn.getLocation();

                    if (loc != null) {
                        LatLng coordinate = new LatLng(loc.getLatitude(), loc.getLongitude());
                        // A coordinate with latitude or longitude exactly 0 is treated as missing
                        // and gets neither a marker nor a place in the bounds.
                        if ((coordinate.latitude != 0) && (coordinate.longitude != 0)) {

                            // A transaction whose parent account lookup returns null gets no
                            // marker, yet its coordinate is still added to the bounds below and
                            // still sets anyTxnFound.
                            if (dbHelper.getParentAccount(((Transaction) txn).getAccountId()) == null) {
                                Log.i(TAG, "Account not found! ID: " + ((Transaction) txn).getAccountId());
                            } else {
                                String name;
                                // The snippet is the place name, or the point-of-sale text when
                                // there is none, in upper case.
                                if (((Transaction) txn).getPlaceName() != null)
                                    name = ((Transaction) txn).getPlaceName();
                                else
                                    name = ((Transaction) txn).getPos();

                                Marker m = map.addMarker(new MarkerOptions()
                                        .position(coordinate)
                                        .title(nf.format(((Transaction) txn).getAmount()))
                                        .snippet(name.toUpperCase()));
                                markerMap.put(m.getId(), txn);
                                markerList.add(m);

                                if (currentMarkerIndex == -1)
                                    currentMarkerIndex = 0;
                            }

                            builder.include(coordinate);
                            anyTxnFound = true;
                        }
                    }
                }
                // Selects the first marker if one exists; otherwise the card area shows only the
                // tip view.
                if (currentMarkerIndex != -1) {
                    onMarkerClick(markerList.get(currentMarkerIndex));
                } else {
                    mapTxnInfoLL.removeAllViews();
                    mapTxnInfoLL.addView(mapsTip);
                }

                if (anyTxnFound) {
                    map.setOnMarkerClickListener(MapsActivity.this);
                    bounds = builder.build();
                    // distanceBetween writes the distance in meters to result[0] between the
                    // bounds' corners.
                    float[] result = new float[3];
                    Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude,
                            bounds.northeast.latitude, bounds.northeast.longitude, result);
                    Log.d(TAG, "Bounds are " + ((result[0]) / 1000) + "KM apart");
                    // Starts centered at zoom 10, so the map shows something before the refined
                    // camera move in the loaded callback.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 10));

                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            float[] result = new float[3];
                            Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude,
                                    bounds.northeast.latitude, bounds.northeast.longitude, result);
                            Log.d(TAG, "Bounds are " + ((result[0]) / 1000) + "KM apart");
                            // For example, corners 3,000 m apart zoom to level 12 on the center,
                            // while 20,000 m fits the bounds with 100 px padding. Fitting bounds
                            // needs a laid-out map, which is why this runs after loading.
                            if (result[0] < 5000) {
                                Log.d(TAG, "Bounds less than 5KM apart");
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 12));
                            } else
                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                        }
                    });
                } else {
                    // Reached when no transaction had a usable coordinate, so the tip explains the
                    // empty map.
                    mapsTip.setText(R.string.empty_map_tip);
                }
            }
        }
    };

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Below zoom 15 the camera zooms in on the marker; at 15 or more it pans only when the
        // marker is off screen.
        if (map.getCameraPosition().zoom < 15) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
        } else {
            VisibleRegion vr = map.getProjection().getVisibleRegion();
            LatLngBounds latLngBounds = vr.latLngBounds;
            if (!latLngBounds.contains(marker.getPosition()))
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }

        marker.showInfoWindow();

        mapTxnInfoAdapter.clear();
        // The index is recomputed from the marker itself, so map taps and button steps stay in
        // agreement.
        currentMarkerIndex = markerList.indexOf(marker);

        // With a single marker, index 0 is also the last, so both buttons end up disabled.
        if (currentMarkerIndex == 0)
            mapPrevBtn.setEnabled(false);
        else
            mapPrevBtn.setEnabled(true);

        if (currentMarkerIndex == (markerList.size() - 1))
            mapNextBtn.setEnabled(false);
        else
            mapNextBtn.setEnabled(true);

        // The card is rebuilt to hold only the tapped marker's transaction.
        ShortSms txn = markerMap.get(marker.getId());
        mapTxnInfoAdapter.add(txn);
        mapTxnInfoAdapter.notifyDataSetChanged();
        mapTxnInfoLL.removeAllViews();
        showMapListView(mapTxnInfoLL, mapTxnInfoAdapter, 1);

        // Returning true consumes the tap, so the map's default handling is skipped and this
        // method's camera move and info window are used instead.
        return true;
    }

    /**
     * Inflates up to maxViews adapter rows straight into the layout, tagging each with its item
     * for the click listener; with maxViews 1 and one item, exactly one row is added.
     */
    private void showMapListView(LinearLayout llay, ArrayAdapter adapter, int maxViews) {
        if (adapter.getCount() < maxViews)
            maxViews = adapter.getCount();

        View view;
        for (int i = 0; i < maxViews; i++) {
            view = adapter.getView(i, null, null);
            view.setTag(adapter.getItem(i));
            view.setOnClickListener(new MapTxnListListener());
            llay.addView(view);
        }
    }

    private class MapTxnListListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag is the ShortSms set in showMapListView, read back as a Transaction; rows
            // with a null tag do nothing.
            Transaction txn = ((Transaction) view.getTag());

            if (txn != null) {
                Intent intent = new Intent(MapsActivity.this, ShowTxnActivity.class);
                // The detail screen receives the transaction id under the "StaTxnId" key.
                intent.putExtra("StaTxnId", txn.get_id());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "------- onPause------- ");
        if (mapView != null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();
        // Clearing the flag makes the next onStart request the map again and rebuild every marker.
        mapInitialised = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saving the window lets handleIntent restore it from the bundle when the activity is
        // recreated.
        savedInstanceState.putLong("startPoint", mStartPoint);
        savedInstanceState.putLong("endPoint", mEndPoint);
        if (mapView != null) {
            mapView.onSaveInstanceState(savedInstanceState);
        }
        Log.i(TAG, "Saving Instance");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        if (mapView != null)
            mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
