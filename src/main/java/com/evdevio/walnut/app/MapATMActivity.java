/*
 * Shows a map of ATMs near the user, fetched through AtmSearchApi. The user can pick a marker to
 * see its details, share a snapshot, send feedback or corrections, and ask to be notified. The
 * activity also collects queue, bank and note answers about an ATM tied to a transaction. Launch
 * extras decide the path: permission and location-setting checks run first, then
 * processIntentAction picks a survey, a queue report, a notify-me flow or a first-run info dialog,
 * while showMap and setupLocationAndSearch load the map and request ATM lists. Every list result
 * goes to mAPICallbackListener, which merges ATMs by uuid into mATMMap and mirrors them as markers
 * in mMarkerMap. Survey answers wait in fields until they are stored in an AtmInfo and reported,
 * and the AtmInfo state decides whether to store, report or wait for the "Pref-NewlyDetectedAtm"
 * preference to change.
 */
package com.evdevio.walnut.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEditATM;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.AtmInfo;
import com.evdevio.walnut.app.components.AtmSearchApi;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutLocationClient;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.views.CustomViewPager;
import com.evdevio.walnut.app.views.InkPageIndicator;
import com.evdevio.walnut.app.views.PagerContainer;
import com.evdevio.walnut.app.views.ShareHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The activity hosts a bare MapView rather than a map fragment, so it forwards onCreate, onResume,
 * onPause, onLowMemory, onSaveInstanceState and onDestroy to it by hand. If any of those calls is
 * removed, the map stops rendering or loses its state.
 */
public class MapATMActivity extends AppCompatActivity {
    /**
     * Used as the log tag and, in onCreate, as the analytics screen name.
     */
    private static final String TAG = MapATMActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView mATMTitle;
    private TextView mATMSubTitle;
    private TextView mATMQueueStatus;
    private TextView mAccuracyTV;
    /**
     * Last bounds framed around the loaded markers and the reference point. showMap,
     * setupLocationAndSearch and onMapLoaded reuse it to frame the camera again, each with its own
     * padding.
     */
    private LatLngBounds mLatLngBound;
    private LinearLayout mEditLayout;
    private LinearLayout mMainLayout;
    private View mEnableFeatureContainer;
    private TextView mOptIn;
    /**
     * AtmInfo for the transaction named by the TxnUUID launch extra. It is re-read with
     * AtmInfo.Get before most changes, so the stored copy is what gets modified, not a stale one
     * held here.
     */
    private AtmInfo mAtmInfo;
    private View mMarkerContainer;

    private MapView mMapView;
    private GoogleMap mMap;
    /**
     * Marker whose details fill the bottom panel. onStart re-shows its info window, and a list
     * refresh moves the selection onto the replacement marker for the same uuid.
     */
    private Marker mSelectedMarker = null;
    private WalnutMATM mSelectedATM = null;
    /**
     * Every ATM received so far, keyed by uuid, including those that arrived before the map was
     * ready. showMap replays this map into markers once onMapReady runs.
     */
    private HashMap<String, WalnutMATM> mATMMap;
    /**
     * Reverse lookup from each marker on the map to its ATM, used by marker clicks and by the
     * refresh merge. An entry is removed and re-added whenever the ATM with that uuid is
     * refreshed.
     */
    private HashMap<Marker, WalnutMATM> mMarkerMap;
    /**
     * Non-null only while the info dialog is open. showInfoDialog refuses to open a second one,
     * and an empty list result postpones the notify-me dialog instead of stacking it.
     */
    private AlertDialog mInfoDialog = null;
    /**
     * Count of outstanding location waits and list requests; the spinner stays up while it is
     * above zero. For example, setupLocationAndSearch with a connected client adds one for the
     * last-known fetch and one for the best-location wait (2). The location arrives (1), a far fix
     * adds a fetch (2), and the two list results bring it back to 0, when the spinner hides.
     */
    private int mProgressCounter = 0;
    /**
     * Set whenever a survey answer changes. reportIfNewData and the deferred listeners act only
     * while it is true, and clear it once they store or report.
     */
    private boolean mNeedToReport = false;
    private AlertDialog mFeedbackDialog;
    /**
     * Search centre for list requests. The camera listener overwrites its coordinates in place
     * after a far pan, so it can differ from the device position kept in mCurrentLocation.
     */
    private Location mLocation;

    private ImageButton mShare1, mShare2, mShare3, mShareMore;
    private ImageView mRefresh, mInfo, mFeedback;
    private ProgressBar mProgress, mShareProgress;
    private CardView mNotifyMe;
    /**
     * Point from the launching notification. It takes priority for camera framing and the first
     * search, and findClosestMarkerAndShowInfo clears it once used.
     */
    private LatLng mNotifyLatLng;
    private String mTxnUUID;
    /**
     * ATM uuid from the launch extras. The first auto-selection prefers the marker with this uuid
     * and then clears it so later selections ignore it.
     */
    private String mAtmUuid;
    /**
     * Queue answer for the transaction's ATM, "short" or "long", written into AtmInfo when
     * reporting. An empty value makes the survey include the queue page.
     */
    private String mQueueStatus;
    /**
     * Queue choice made inside the edit dialog, separate from the survey answer. It is reset each
     * time the edit or queue dialog opens.
     */
    private String mUpdatedQueueStatus;
    /**
     * Private copy of the device fix, filled by setCurrentLocation. Notify-me requests and ATM
     * edits read it, so panning the map does not change the location they send.
     */
    private Location mCurrentLocation;

    private AlertDialog mNotifyDialog, mEditAtmDialog;

    private PermissionModel mPermissionModel = null;
    /**
     * Cleared when the user declines to help with the nearby ATM. processIntentAction then skips
     * the survey and queue actions. It is saved across recreation under "WishToShareAtmInfo".
     */
    private boolean mWishToShareATM = true;
    /**
     * Becomes true on the first list result. The camera listener ignores pans until then, so the
     * initial framing animation does not trigger an extra search.
     */
    private boolean mOnCompleteOfBestKnownLocation = false;
    private WalnutLocationClient mLocationClient;

    private SharedPreferences sp;

    /**
     * True between onMapReady and onDestroy. List results add markers only while it is set;
     * otherwise they just fill mATMMap for showMap to replay.
     */
    private boolean mapInitialised = false;
    /**
     * Request to show the notify-me dialog later, set when an empty result arrives while the info
     * dialog or survey is up. The info dialog's dismiss listener honours it.
     */
    private boolean mShowNotifyMeDialog = false;
    /**
     * Set when animateCamera with bounds throws because the map has no size yet. onMapLoaded then
     * retries the framing once and clears it.
     */
    private boolean mAnimateOnMapLoad = false;

    private String POPUP_FIELD = "mPopup";
    /**
     * Pending notify-me request. setupLocationAndSearch sends it as soon as a usable fix replaces
     * mLocation, and notifyMe clears it.
     */
    private boolean mNotifyAtm = false;
    /**
     * Set by addMarkerToMap for any priority 1 ATM. When set, the one-time shake of the notify-me
     * card is skipped.
     */
    private boolean mHasVerifiedATMNear = false;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; without a
     * strong reference the one-shot listener could be collected before it fires.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mWriteQueueStatus = null;

    /**
     * Reloads ATMs for a new area once the camera target is more than 1000 m from mLocation. For
     * example, a 1.5 km pan fetches a new list 500 ms later, while an 800 m pan does nothing.
     * mLocation is moved to the target in place, so the next pan is measured from there.
     */
    private GoogleMap.OnCameraChangeListener mCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(final CameraPosition cameraPosition) {
            if(isLocationAvailable()) {
                Log.d(TAG, "Camera position moved center " + mMap.getProjection().getVisibleRegion().latLngBounds.getCenter() + " 2nd " + cameraPosition.target);
                float[] locDistance = new float[3];
                // Pans are ignored until the first list has arrived and a location exists, so the
                // initial camera animation does not start a second search.
                if (mOnCompleteOfBestKnownLocation && mLocation != null) {
                    Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), cameraPosition.target.latitude, cameraPosition.target.longitude, locDistance);
                    Log.d(TAG, "Results " + locDistance[0]);
                    if (locDistance[0] > 1000) {
                        // The fetch runs on the map view's queue after 500 ms and checks
                        // isFinishing first, because the activity may have closed in between.
                        mMapView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!MapATMActivity.this.isFinishing()) {
                                    mLocation.setLatitude(cameraPosition.target.latitude);
                                    mLocation.setLongitude(cameraPosition.target.longitude);
                                    mProgressCounter++;
                                    mProgress.setVisibility(View.VISIBLE);
                                    mRefresh.setVisibility(View.GONE);
                                    AtmSearchApi.getATMList(MapATMActivity.this, cameraPosition.target.latitude, cameraPosition.target.longitude, 0, mAPICallbackListener);
                                }
                            }
                        }, 500);
                    }
                }
            }
        }
    };

    /**
     * Opt-in: clears the opt-out preference, swaps the opt-in panel for the main layout, restores
     * the three toolbar icons and starts a search if any location provider is on.
     */
    private View.OnClickListener mEnableFeatureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sp.edit().putBoolean(getResources().getString(R.string.preferences_atm_opt_out), false).apply();

            mEnableFeatureContainer.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.VISIBLE);

            mRefresh.setVisibility(View.VISIBLE);
            mInfo.setVisibility(View.VISIBLE);
            mFeedback.setVisibility(View.VISIBLE);

            if (isLocationAvailable()) {
                setupLocationAndSearch();
            }
        }
    };

    /**
     * Subscribes to alerts for the current position. It needs a stored fix whose accuracy is not
     * -1; otherwise it only shows a toast. On status 0 it shows the thank-you dialog, on any other
     * status it toasts the message returned in ObjData.
     */
    private View.OnClickListener mNotifyMeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentLocation != null && mCurrentLocation.getAccuracy() != -1) {
                double lat = mCurrentLocation.getLatitude();
                double lon = mCurrentLocation.getLongitude();
                double locacc = mCurrentLocation.getAccuracy();

                AtmSearchApi.notifyMe(MapATMActivity.this, lat, lon, locacc, new AtmSearchApi.OnCompleteListener() {
                    @Override
                    public void OnComplete(int status, Object ObjData) {
                        if (!MapATMActivity.this.isFinishing()) {
                            if (status == 0) {
                                showNotifyInfoDialog();
                            } else {
                                Toast.makeText(MapATMActivity.this, (String) ObjData, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            } else {
                Toast.makeText(MapATMActivity.this, "Unable to get your location", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Single receiver for every ATM list request. It keeps the progress count, merges results into
     * the two maps, runs the one-time auto-selection and updates the panel for empty or failed
     * results.
     */
    private AtmSearchApi.OnCompleteListener mAPICallbackListener = new AtmSearchApi.OnCompleteListener() {
        // Makes the auto-selection and camera framing run only for the first non-empty result in
        // this activity's life; later refreshes leave the user's view alone.
        private boolean isFirstTime = true;
        private Marker closestActiveMarker = null;

        // Picks a marker to show first. The reference point is the notification point (consumed
        // here) or else mLocation. One pass picks the marker with uuid mAtmUuid; failing that, it
        // keeps the highest lastSeen, starting from -1, so values 5, 9 and 7 select the 9. Only if
        // that finds nothing are priority 3 or 0 ATMs compared by distance. With no reference
        // point, the first key of the HashMap is taken, whose order is unspecified.
        private void findClosestMarkerAndShowInfo() {
            if (!isFirstTime)
                return;

            LatLng myLatLng = null;
            if (mNotifyLatLng != null) {
                //If came via notification from anywhere, then show the balloon
                myLatLng = mNotifyLatLng;
                mNotifyLatLng = null;
            } else if (mLocation != null)
                myLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());

            if(myLatLng != null) {

                //Select first the ATM on which user clicked the notification
                long lastSeen = -1;
                for (Marker marker1 : mMarkerMap.keySet()) {
                    WalnutMATM atm = mMarkerMap.get(marker1);
                    if(TextUtils.equals(mAtmUuid, atm.getUuid())) {
                        closestActiveMarker = marker1;
                        mAtmUuid = null;
                        break;
                    }
                    else if (lastSeen < atm.getLastSeen()) {
                        lastSeen = atm.getLastSeen();
                        closestActiveMarker = marker1;
                    }
                }

                if(closestActiveMarker == null) {
                    for (Marker marker1 : mMarkerMap.keySet()) {
                        WalnutMATM atm = mMarkerMap.get(marker1);

                        if (atm.getPriority() == 3 || atm.getPriority() == 0) {
                            if (closestActiveMarker == null)
                                closestActiveMarker = marker1;
                            else {
                                float[] atm1Results = new float[3];
                                // Each candidate's distance is recomputed against the current best
                                // marker's position; distanceBetween puts the metres in element 0.
                                Location.distanceBetween(myLatLng.latitude, myLatLng.longitude,
                                        atm.getLat(), atm.getLon(), atm1Results);

                                float[] atmClosestResults = new float[3];
                                Location.distanceBetween(myLatLng.latitude, myLatLng.longitude,
                                        closestActiveMarker.getPosition().latitude, closestActiveMarker.getPosition().longitude, atmClosestResults);

                                if (atm1Results[0] < atmClosestResults[0]) {
                                    closestActiveMarker = marker1;
                                }
                            }
                        }
                    }
                }
            } else if(mMarkerMap.size() > 0) {
                //If there is no location, then select first ATM
                Iterator marker_iterator = mMarkerMap.keySet().iterator();
                if(marker_iterator.hasNext())
                    closestActiveMarker = (Marker) marker_iterator.next();
            }

            if(closestActiveMarker != null) {
                // Simulating a click fills the bottom panel and sets mSelectedMarker exactly as a
                // user tap would.
                mMarkerClickListener.onMarkerClick(closestActiveMarker);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if(isFirstTime) {
                    for (Marker marker1 : mMarkerMap.keySet()) {
                        builder.include(marker1.getPosition());
                    }
                } else
                    builder.include(closestActiveMarker.getPosition());

                if(myLatLng != null)
                    builder.include(new LatLng(myLatLng.latitude, myLatLng.longitude));

                mLatLngBound = builder.build();
                // Padding is 20% of the screen width on each side, so a 1080 px wide screen leaves
                // 216 px around the bounds.
                final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mLatLngBound, (int) (0.2 * getResources().getDisplayMetrics().widthPixels));
                if (mMap != null && mapInitialised) {
                    // Bounds updates need the map to have been laid out. When animateCamera throws
                    // IllegalStateException, the framing is postponed to onMapLoaded through
                    // mAnimateOnMapLoad.
                    try {
                        mMap.animateCamera(update);
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "Handling " + e.toString());
                        mAnimateOnMapLoad = true;
                    }
                }
            }

            isFirstTime = false;
        }

        @Override
        public void OnComplete(int status, Object ObjData) {
            mOnCompleteOfBestKnownLocation = true;
            mProgressCounter--;
            if(mProgressCounter <= 0) {
                mProgress.setVisibility(View.GONE);
                mRefresh.setVisibility(View.VISIBLE);
                mProgressCounter = 0;
            }
            if (status == 0) {
                List<WalnutMATM> ATMList = (List<WalnutMATM>) ObjData;
                if(ATMList.size() != 0) {
                    for (WalnutMATM atm : ATMList) {
                        // ATMs with version above 1 are skipped entirely, so they never reach
                        // either map.
                        if (atm.getVersion() > 1)
                            continue;
                        // New uuid: it is stored, and a marker is drawn only if the map is ready;
                        // otherwise showMap will draw it from mATMMap later.
                        if (!mATMMap.containsKey(atm.getUuid())) {
                            mATMMap.put(atm.getUuid(), atm);
                            if(mapInitialised)
                                addMarkerToMap(atm);
                        } else {
                            // Known uuid: its marker is found by a linear scan, removed and
                            // redrawn from the new data. If it was the selected marker, the
                            // selection and the panel move to the replacement.
                            Marker marker = null;
                            for (Marker marker1 : mMarkerMap.keySet()) {
                                WalnutMATM atm1 = mMarkerMap.get(marker1);
                                if (TextUtils.equals(atm1.getUuid(), atm.getUuid())) {
                                    marker = marker1;
                                    break;
                                }
                            }

                            if (marker != null) {
                                marker.hideInfoWindow();
                                marker.remove();
                                mMarkerMap.remove(marker);
                                mATMMap.put(atm.getUuid(), atm);
                                if(mapInitialised) {
                                    Marker marker1 = addMarkerToMap(atm);
                                    if (marker.equals(mSelectedMarker)) {
                                        mSelectedMarker = marker1;
                                        mSelectedMarker.showInfoWindow();
                                        mMarkerClickListener.onMarkerClick(marker1);
                                    }
                                }
                            } else {
                                mATMMap.put(atm.getUuid(), atm);
                                if(mapInitialised)
                                    addMarkerToMap(atm);
                            }
                        }
                    }
                    if(isFirstTime)
                        findClosestMarkerAndShowInfo();

                    // A non-empty result restores the share buttons and subtitle that a failed
                    // earlier result may have hidden.
                    mShare1.setVisibility(View.VISIBLE);
                    mShare2.setVisibility(View.VISIBLE);
                    mShare3.setVisibility(View.VISIBLE);
                    mShareMore.setVisibility(View.VISIBLE);
                    mATMSubTitle.setVisibility(View.VISIBLE);
                }else if(mMarkerMap.size() == 0){
                    mATMTitle.setText(R.string.map_atm_title_empty);
                    mATMSubTitle.setText(R.string.map_atm_subtitle_empty);

                    if(mInfoDialog == null && !mShowingQuestionsDialog)
                        showNotifyMeDialog(true);
                    else
                        mShowNotifyMeDialog = true;

                    mAccuracyTV.setVisibility(View.GONE);
                    mEditLayout.setVisibility(View.GONE);
                }

                // The notify-me card shakes once per install, after the first successful result,
                // and only if no priority 1 ATM has been drawn.
                boolean isNotifyMeAnimated = sp.getBoolean("Pref-MapAtmNotifyMeAnimated", false);
                if(!mHasVerifiedATMNear && !isNotifyMeAnimated) {
                    startShakeAnimation(mNotifyMe);
                    sp.edit().putBoolean("Pref-MapAtmNotifyMeAnimated", true).apply();
                }
            } else if (status == 1 && mMarkerMap.size() == 0) {
                mATMTitle.setText(R.string.map_atm_title_problem);
                mATMSubTitle.setVisibility(View.GONE);
                mATMQueueStatus.setVisibility(View.GONE);
                mAccuracyTV.setVisibility(View.GONE);
                mEditLayout.setVisibility(View.GONE);
                mShare1.setVisibility(View.GONE);
                mShare2.setVisibility(View.GONE);
                mShare3.setVisibility(View.GONE);
                mShareMore.setVisibility(View.GONE);
                mNotifyMe.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Tapping the panel re-shows the selected marker's info window and zooms to level 16 on it
     * when it lies outside the visible region.
     */
    private View.OnClickListener mMarkerContainerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSelectedMarker != null) {
                mSelectedMarker.showInfoWindow();

                if (!mMap.getProjection().getVisibleRegion().latLngBounds.contains(mSelectedMarker.getPosition())) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mSelectedMarker.getPosition(), 16f);
                    mMap.animateCamera(update);
                }
            }
        }
    };

    /**
     * Fills the bottom panel from the ATM behind the marker and attaches it to the notify-me card
     * as a tag. Returning false lets the map apply its default click handling as well.
     */
    private GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            Log.d(TAG, "onMarkerClicked " + marker);
            marker.showInfoWindow();

            mSelectedMarker = marker;
            mSelectedATM = mMarkerMap.get(marker);

            mNotifyMe.setTag(mSelectedATM);
            mNotifyMe.setVisibility(View.VISIBLE);

            // Title falls back from address, to the camel-cased POS name, to the literal "ATM".
            if(!TextUtils.isEmpty(mSelectedATM.getAddress())) {
                mATMTitle.setText(mSelectedATM.getAddress());
            } else {
                mATMTitle.setText((mSelectedATM.getPosname() != null)
                        ? Util.toCamelCase(mSelectedATM.getPosname().trim())
                        : "ATM");
            }

            // The stored last-seen value is divided by 1000 before being used as epoch
            // milliseconds for the elapsed-time text.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mSelectedATM.getLastSeen()/1000);

            String elapsed = Util.DateTimeUtil.getFormattedDateString2(calendar);
            String subTitle;
            String queueStatus = null;
            // Queue "long" or "short" gives a last-seen subtitle plus a queue line; any other
            // value, including null, gives the active subtitle and hides the queue line.
            if (mSelectedATM.getQueue() != null && TextUtils.equals(mSelectedATM.getQueue(), "long")) {
                subTitle = getString(R.string.map_atm_last_seen) + " " + elapsed;
                queueStatus = getString(R.string.map_atm_long_queue);
            } else if (mSelectedATM.getQueue() != null && TextUtils.equals(mSelectedATM.getQueue(), "short")) {
                subTitle = getString(R.string.map_atm_last_seen) + " " + elapsed;
                queueStatus = getString(R.string.map_atm_short_queue);
            } else
                subTitle = getString(R.string.map_atm_active) + " " + elapsed;

            // All three note icons are hidden first so icons from the previously selected ATM do
            // not linger. Only the notes "100", "500" and "2000" turn one back on; other values
            // are ignored.
            findViewById(R.id.atm_100_iv).setVisibility(View.GONE);
            findViewById(R.id.atm_500_iv).setVisibility(View.GONE);
            findViewById(R.id.atm_2k_iv).setVisibility(View.GONE);
            if(mSelectedATM.getNotes() != null && mSelectedATM.getNotes().size() > 0) {
                for(String note : mSelectedATM.getNotes()) {
                    switch (note) {
                        case "100":
                            findViewById(R.id.atm_100_iv).setVisibility(View.VISIBLE);
                            break;
                        case "500":
                            findViewById(R.id.atm_500_iv).setVisibility(View.VISIBLE);
                            break;
                        case "2000":
                            findViewById(R.id.atm_2k_iv).setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }

            mATMSubTitle.setText(subTitle);

            // With a verified count, the accuracy line is rendered as HTML so the count appears in
            // bold.
            if(mSelectedATM.getVerifiedCount() != null)
                mAccuracyTV.setText(Html.fromHtml(getString(R.string.map_atm_accurate) + " & verified by <b>" + mSelectedATM.getVerifiedCount() + "</b> users"));
            else
                mAccuracyTV.setText(getString(R.string.map_atm_accurate));
            mAccuracyTV.setVisibility(View.VISIBLE);

            mEditLayout.setVisibility(View.VISIBLE);

            if (queueStatus != null) {
                mATMQueueStatus.setText(queueStatus);
                mATMQueueStatus.setVisibility(View.VISIBLE);
            } else
                mATMQueueStatus.setVisibility(View.GONE);

            mMap.getUiSettings().setMapToolbarEnabled(true);

            return false;
        }
    };

    /**
     * Set when the user picks a share target. The share dialog's dismiss listener then shows the
     * rating dialog once and clears it.
     */
    public boolean mShowRateDialog = false;
    /**
     * Shares a snapshot of the visible map through ShareHelper's chooser, swapping the more button
     * for a spinner while the snapshot is taken.
     */
    private View.OnClickListener mShareMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mMap != null) {
                mShareProgress.setVisibility(View.VISIBLE);
                mShareMore.setVisibility(View.GONE);
                mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        // The snapshot callback is asynchronous, so it bails out if the activity
                        // is finishing.
                        if(isFinishing())
                            return;

                        mShareProgress.setVisibility(View.GONE);
                        mShareMore.setVisibility(View.VISIBLE);

                        String shareText = getString(R.string.transactions_share_atm_message);
                        ShareHelper shareHelper = new ShareHelper(MapATMActivity.this, "#ATMwithCash", bitmap, shareText, shareText + " @acmeapp", shareText, new ShareHelper.ShareHelperCallbacks() {
                            @Override
                            public void onItemSelected(String Item) {
                                if (Item == null) {
                                    WalnutApp.getInstance().sendAppStatsHit("ATMMapShareSelected", "nothing", 1);
                                } else {
                                    mShowRateDialog = true;
                                    WalnutApp.getInstance().sendAppStatsHit("ATMMapShareSelected", Item, 1);
                                }
                            }
                        });

                        shareHelper.setDialogDismissedListener(new ShareHelper.ShareHelperDismissListener() {
                            @Override
                            public void onDialogDismissed() {
                                // The rating prompt needs both a chosen target and the user not
                                // having opted out through "Pref-DontShowRateDialog".
                                if(mShowRateDialog && !sp.getBoolean("Pref-DontShowRateDialog", false)) {
                                    MainActivity.showRateDialog(MapATMActivity.this);
                                    mShowRateDialog = false;
                                }
                            }
                        });

                        shareHelper.share();

                    }
                });
            } else
                Toast.makeText(MapATMActivity.this, "Map is not ready, try later", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Direct share through one of the three preset targets, whose ResolveInfo is stored as the
     * button tag in onCreate. A button without a tag does nothing. After handing off the map
     * snapshot, the rating dialog is offered two seconds later.
     */
    private View.OnClickListener mShareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ResolveInfo info = (ResolveInfo) view.getTag();
            if (info != null) {
                if(mMap != null) {
                    mShareProgress.setVisibility(View.VISIBLE);
                    mShareMore.setVisibility(View.GONE);
                    mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            if (isFinishing())
                                return;

                            mShareProgress.setVisibility(View.GONE);
                            mShareMore.setVisibility(View.VISIBLE);

                            share(info,bitmap);

                            // Posting on the spinner view delays the rating prompt until after the
                            // target app has been launched; the isFinishing check covers closing
                            // in the meantime.
                            mShareProgress.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!MapATMActivity.this.isFinishing()) {
                                        if(!sp.getBoolean("Pref-DontShowRateDialog", false)) {
                                            MainActivity.showRateDialog(MapATMActivity.this);
                                        }
                                        mShowRateDialog = false;
                                    }
                                }
                            }, 2000);
                        }
                    });
                } else
                    Toast.makeText(MapATMActivity.this, "Map is not ready, try later", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mReportDataPreferChangeListener = null;

    private LayoutInflater mInflater;
    private RelativeLayout mInfoContainer;
    private CustomViewPager mInfoPager;
    private ImageView mInfoCancel;
    private InkPageIndicator mInfoIndicator;
    private ArrayList<View> mViews;
    private SimplePagerAdapter mPagerAdapter;
    /**
     * True while the survey pager is visible. An empty list result consults it to defer the
     * notify-me dialog.
     */
    private boolean mShowingQuestionsDialog = false;
    private View mBankView, mQueueView, mShareView;
    private View mNotesView;
    private PagerContainer mInfoPagerContainer;

    /**
     * Closing the survey early still stores or reports whatever answers were given, then refreshes
     * the list.
     */
    private View.OnClickListener mInfoCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mInfoContainer.setVisibility(View.GONE);
            reportIfNewData();
            mShowingQuestionsDialog = false;
            mRefresh.callOnClick();
        }
    };

    /**
     * Tracks the survey pager only to show the cancel button on the last page. process() merely
     * records the settled position, applied only when scrolling is idle.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        private int selectedPosition = 0;
        private int prevPosition = -1;
        private int state = ViewPager.SCROLL_STATE_IDLE;

        private void process() {
            if(selectedPosition != prevPosition) {
                prevPosition = selectedPosition;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                process();
            }

            // The cancel button appears only on the last page; with three pages that is index 2,
            // and it moves as answered pages are removed.
            if (selectedPosition == mViews.size() - 1) {
                mInfoCancel.setVisibility(View.VISIBLE);
            } else {
                mInfoCancel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int stateChanged) {
            state = stateChanged;
            if(state == ViewPager.SCROLL_STATE_IDLE) {
                process();
            }
        }
    };

    private String mSelectedBank = null;
    private ArrayList<String> mNotes = null;
    private Button cancelBtn, updateBtn;
    private ProgressBar updateProgress;
    private boolean isHundredAvailable = false, isFiveHAvailable = false, is2KAvailable = false;
    private RadioButton option1, option2, option3, option4;
    private SharedPreferences.OnSharedPreferenceChangeListener mSubmitPreferChangeListener = null;

    /**
     * Completion sink for reportATM calls made by the survey flows; it only logs the status.
     */
    private AtmSearchApi.OnCompleteListener mCompleteListener = new AtmSearchApi.OnCompleteListener() {
        @Override
        public void OnComplete(int status, Object objData) {
            Log.d(TAG, "Status " + status);
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mShareAtmPreferChangeListener = null;

    /**
     * Plain explicit intent with no extras, so processIntentAction falls through to the first-run
     * info dialog branch.
     */
    public static Intent launchIntent(Context context) {
        return new Intent(context, MapATMActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_atm);

        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);

        Util.adjustCutoutDisplay(mToolbar);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mATMMap = new HashMap<>();
        mMarkerMap = new HashMap<>();

        mMapView = (MapView) findViewById(R.id.mapView);

        // The MapView keeps its own saved state in a separate bundle
        Bundle mapViewBundle = null;
        if (savedInstanceState != null)
            mapViewBundle = savedInstanceState.getBundle("mapViewSaveState");
        mMapView.onCreate(mapViewBundle);

        // Restores the user's earlier answer about helping with this ATM, so a rotation does not
        // reopen the survey.
        if(savedInstanceState != null) {
            mWishToShareATM = savedInstanceState.getBoolean("WishToShareAtmInfo", true);
        }

        mATMTitle = (TextView) findViewById(R.id.atm_address_tv);
        mATMSubTitle = (TextView) findViewById(R.id.atm_last_used_tv);
        mATMQueueStatus = (TextView) findViewById(R.id.atm_queue_tv);
        mAccuracyTV = (TextView) findViewById(R.id.atm_accurate_tv);
        mMainLayout = (LinearLayout) findViewById(R.id.main_content_layout);
        mEnableFeatureContainer = findViewById(R.id.enable_feature_container);
        mOptIn = (TextView) findViewById(R.id.opt_in_tv);

        mShare1 = (ImageButton) findViewById(R.id.share_1_ib);
        mShare2 = (ImageButton) findViewById(R.id.share_2_ib);
        mShare3 = (ImageButton) findViewById(R.id.share_3_ib);
        mEditLayout = (LinearLayout) findViewById(R.id.atm_edit_layout);

        mShareMore = (ImageButton) findViewById(R.id.shape_more_ib);

        mProgress = (ProgressBar) findViewById(R.id.progress);
        // Tints the toolbar spinner's indeterminate drawable with the app colour.
        mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.walnut_1), PorterDuff.Mode.SRC_ATOP);

        mShareProgress = (ProgressBar) findViewById(R.id.load_image_pb);

        mMarkerContainer = findViewById(R.id.marker_container);
        mMarkerContainer.setOnClickListener(mMarkerContainerListener);

        mNotifyMe = (CardView) findViewById(R.id.notify_me_btn);

        // Up to three preset share targets are mapped onto the three buttons in list order. The
        // pseudo-package "copyToClipboard" gets the clipboard icon instead of an app icon. Click
        // listeners, including the more button's, are attached only when at least one target
        // exists.
        mShareApps = ShareHelper.getShareApps(this);

        if((mShareApps != null) && (mShareApps.size() > 0)) {
            if(mShareApps.size() > 0 && mShareApps.get(0) != null) {
                mShare1.setTag(mShareApps.get(0));
                if(mShareApps.get(0).activityInfo.packageName.equals("copyToClipboard")) {
                    mShare1.setImageDrawable(getResources().getDrawable(R.drawable.clip_icon));
                } else {
                    mShare1.setImageDrawable(mShareApps.get(0).activityInfo.applicationInfo.loadIcon(getPackageManager()));
                }
            }
            if(mShareApps.size() > 1 && mShareApps.get(1) != null) {
                mShare2.setTag(mShareApps.get(1));
                if(mShareApps.get(1).activityInfo.packageName.equals("copyToClipboard")) {
                    mShare2.setImageDrawable(getResources().getDrawable(R.drawable.clip_icon));
                } else {
                    mShare2.setImageDrawable(mShareApps.get(1).activityInfo.applicationInfo.loadIcon(getPackageManager()));
                }
            }
            if(mShareApps.size() > 2 && mShareApps.get(2) != null) {
                mShare3.setTag(mShareApps.get(2));
                if(mShareApps.get(2).activityInfo.packageName.equals("copyToClipboard")) {
                    mShare3.setImageDrawable(getResources().getDrawable(R.drawable.clip_icon));
                } else {
                    mShare3.setImageDrawable(mShareApps.get(2).activityInfo.applicationInfo.loadIcon(getPackageManager()));
                }
            }

            mShareMore.setOnClickListener(mShareMoreListener);
            mShare1.setOnClickListener(mShareListener);
            mShare2.setOnClickListener(mShareListener);
            mShare3.setOnClickListener(mShareListener);
        }

        mRefresh = (ImageView) findViewById(R.id.refresh_iv);
        // Manual refresh needs a map, a search centre and an enabled provider. Otherwise the tap
        // is silently ignored.
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mMap != null && mLocation != null && isLocationAvailable()) {
                    Log.d(TAG, "Requesting data from best location");
                    mProgressCounter++;
                    mProgress.setVisibility(View.VISIBLE);
                    mRefresh.setVisibility(View.GONE);
                    AtmSearchApi.getATMList(MapATMActivity.this, mLocation.getLatitude(), mLocation.getLongitude(), 0, mAPICallbackListener);
                }
            }
        });

        mInfo = (ImageView) findViewById(R.id.info_iv);
        mInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(false);
            }
        });

        mFeedback = (ImageView) findViewById(R.id.feedback_iv);
        mFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFeedbackDialog();
            }
        });

        mEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditAtmDialog();
            }
        });

        // Opted-out users see no refresh, info or feedback icons until they opt in again.
        if(!isFeatureEnabled()) {
            mRefresh.setVisibility(View.GONE);
            mInfo.setVisibility(View.GONE);
            mFeedback.setVisibility(View.GONE);
        }

        mOptIn.setOnClickListener(mEnableFeatureClickListener);
        mNotifyMe.setOnClickListener(mNotifyMeClickListener);

        // processIntent runs now only if the permission is already held. Otherwise it waits for
        // onRequestPermissionsResult, which calls it after a grant.
        mPermissionModel = PermissionModel.getInstance();
        if (PermissionModel.isLocationPermissionRequired(this)) {
            showLocationPermissionDialog();
        } else {
            processIntent();
        }

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "---------- OnStart -----------");
        if(!PermissionModel.isLocationPermissionRequired(this)) {
            showMap();
        }

        if(mSelectedMarker != null)
            mSelectedMarker.showInfoWindow();

        if(!isFeatureEnabled()) {
            mEnableFeatureContainer.setVisibility(View.VISIBLE);
            mMainLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the launch extras: a notification id to cancel, the transaction uuid for AtmInfo, an
     * optional point and an ATM uuid. It then routes by location state: with a provider on it goes
     * straight to processIntentAction; if AtmInfo lacks a location it asks about proximity;
     * otherwise it asks the user to enable location.
     */
    private void processIntent() {
        if (getIntent() != null) {
            final long stalTxnId = getIntent().getLongExtra("StaTxnId", -1);
            mTxnUUID = getIntent().getStringExtra("TxnUUID");
            if(!TextUtils.isEmpty(mTxnUUID)) {
                synchronized (WalnutApp.getInstance()) {
                    mAtmInfo = AtmInfo.Get(sp, mTxnUUID);
                    if(mAtmInfo != null)
                        mQueueStatus = mAtmInfo.mQueueStatus;
                }
            }

            double latitude = getIntent().getDoubleExtra("latitude", 0);
            double longitude = getIntent().getDoubleExtra("longitude", 0);
            mAtmUuid = getIntent().getStringExtra("atmUUID");
            // The point is kept only when both coordinates are non-zero, so latitude 0 with
            // longitude 77 is treated as absent.
            if (latitude != 0 && longitude != 0) {
                Log.i(TAG, "location from notification lat : " + latitude + " lon : " + longitude +" mAtmUuid : " + mAtmUuid);
                mNotifyLatLng = new LatLng(latitude, longitude);
            }

            if(isLocationAvailable()) {
                processIntentAction();
            } else if (mAtmInfo != null && mAtmInfo.mLocationMissing) {
                askForAtmProximity();
            } else {
                askForLocation();
            }

            if (stalTxnId != -1) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The transaction id doubles as the notification id, narrowed to int, so the
                // notification that launched the screen is removed.
                notificationManager.cancel((int) stalTxnId);
            }
        }
    }

    /**
     * Acts on the intent action once location is usable. When the AtmInfo still lacks a location,
     * it also starts a best-known-location collection whose results AtmLocationListener writes
     * into the record and reports.
     */
    private void processIntentAction() {
        synchronized (WalnutApp.getInstance()) {
            mAtmInfo = AtmInfo.Get(sp, mTxnUUID);
        }
        //Check if Location Missing
        if(mAtmInfo != null && mAtmInfo.mLocationMissing) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Despite its name, the flag is true when power saving is off, or always below
            // Lollipop, and then high accuracy is requested.
            boolean powerSaveMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? !mPowerManager.isPowerSaveMode() : true;
            WalnutLocationClient mLocationClient = WalnutLocationClient.getInstance(this);
            mLocationClient.setPriority(powerSaveMode ?
                    LocationRequest.PRIORITY_HIGH_ACCURACY :
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setLocationAccuracyThreshold(1000)
                    .setLocationTimeout(15000)
                    .getBestKnownLocationUpdates(new AtmLocationListener(mAtmInfo));
        }

        // Dispatches on the action. "MoreAtmInfo" opens the survey. "StaTxnShareAtmInfo" opens it
        // without a queue answer and shares otherwise. The queue actions record "short" or "long"
        // first. "NotifyMe" handles the subscription. Anything else shows the info dialog on first
        // use. All but "NotifyMe" need mWishToShareATM.
        String intentAction = getIntent().getAction();
        if (TextUtils.equals(intentAction, "MoreAtmInfo") && mWishToShareATM) {
            showQuestionDialogs();
        } else if (TextUtils.equals(intentAction,"StaTxnShareAtmInfo") && mWishToShareATM) {
            if(TextUtils.isEmpty(mQueueStatus)) {
                showQuestionDialogs();
            } else
                shareAtm();
        } else if (TextUtils.equals(intentAction,"walnut.service.ShortQueue") && mWishToShareATM) {
            WalnutApp.getInstance().sendBackgroundStatsHit("AtmQueueStatusReported", "short", 0);
            writeQueueStatus("short");
            // mQueueStatus is set here only when AtmInfo was in state 0 or 2; in state 1 it stays
            // empty and the deferred listener opens the survey later instead.
            if(!TextUtils.isEmpty(mQueueStatus)) {
                showQuestionDialogs();
            }
        } else if (TextUtils.equals(intentAction,"walnut.service.LongQueue") && mWishToShareATM) {
            WalnutApp.getInstance().sendBackgroundStatsHit("AtmQueueStatusReported", "long", 0);
            writeQueueStatus("long");
            if(!TextUtils.isEmpty(mQueueStatus)) {
                showQuestionDialogs();
            }
        } else if(TextUtils.equals(intentAction, "NotifyMe")) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(90002);
            // A "NotifyMe" launch without the boolean extra has nothing to do and closes the
            // screen.
            if(getIntent().hasExtra("NotifyMe")) {
                mNotifyAtm = getIntent().getBooleanExtra("NotifyMe", false);
                if(mNotifyAtm)
                    notifyMe();
                else {
                    if(isFeatureEnabled()) {
                        showNotifyMeFirstTime(true);
                    }
                }
            } else
                finish();
        }  else {
            if(!sp.getBoolean("Pref-ATMWithCashInfoShown", false))
                showInfoDialog(true);
        }
    }

    /**
     * Stores a queue answer according to the AtmInfo state. State 0 stores it. State 2 stores it
     * and marks it for reporting. State 1 registers a one-shot listener that waits for
     * "Pref-NewlyDetectedAtm" and then stores it only if the state has become 2. Other states and
     * a missing record change nothing.
     */
    private void writeQueueStatus(final String queueStatus) {
        synchronized (WalnutApp.getInstance()) {
            mAtmInfo = AtmInfo.Get(sp, mTxnUUID);

            if (mAtmInfo != null && mAtmInfo.mState == 0) {
                mAtmInfo.mQueueStatus = queueStatus;
                mQueueStatus = queueStatus;
                AtmInfo.StoreAndGet(sp, mAtmInfo);
            } else if (mAtmInfo != null && mAtmInfo.mState == 2) {
                mAtmInfo.mQueueStatus = queueStatus;
                mQueueStatus = queueStatus;
                AtmInfo.StoreAndGet(sp, mAtmInfo);
                mNeedToReport = true;
            } else if (mAtmInfo != null && mAtmInfo.mState == 1) {
                mWriteQueueStatus = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if(TextUtils.equals(key, "Pref-NewlyDetectedAtm")) {
                            // The listener unregisters itself first, so it acts at most once even
                            // though any later key change would call it again.
                            sp.unregisterOnSharedPreferenceChangeListener(this);
                            synchronized (WalnutApp.getInstance()) {
                                mAtmInfo = AtmInfo.Get(sp, mTxnUUID);
                                if (mAtmInfo != null && mAtmInfo.mState == 2) {
                                    mAtmInfo.mQueueStatus = queueStatus;
                                    mQueueStatus = queueStatus;
                                    AtmInfo.StoreAndGet(sp, mAtmInfo);
                                    mNeedToReport = true;

                                    if (!TextUtils.isEmpty(mQueueStatus) && !isFinishing()) {
                                        showQuestionDialogs();
                                    }
                                }
                            }
                        }
                    }
                };
                sp.registerOnSharedPreferenceChangeListener(mWriteQueueStatus);
            }
        }
    }

    /**
     * The feature counts as enabled unless the opt-out preference is true; a missing key means
     * enabled.
     */
    private boolean isFeatureEnabled() {
        return !sp.getBoolean(getResources().getString(R.string.preferences_atm_opt_out), false);
    }

    /**
     * Starts a search from the last known fix when the client is connected, frames the camera,
     * then waits for a best fix. Framing priority: the notification point at zoom 15, then the
     * stored bounds with 80 dp padding, then mLocation at zoom 15.
     */
    private void setupLocationAndSearch() {
        if (mLocationClient == null) {
            mLocationClient = WalnutLocationClient.getInstance(this);
        }

        if (mLocationClient.isConnected()) {
            Location bestLocation = mLocationClient.getLastKnownLocation();
            if (bestLocation != null) {
                mLocation = bestLocation;
                setCurrentLocation(mLocation);
                mProgressCounter++;
                mProgress.setVisibility(View.VISIBLE);
                mRefresh.setVisibility(View.GONE);
                AtmSearchApi.getATMList(MapATMActivity.this, bestLocation.getLatitude(), bestLocation.getLongitude(), 0, mAPICallbackListener);
            }
        }

        if (mNotifyLatLng != null & mMap != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mNotifyLatLng, 15f);
            mMap.animateCamera(update);
        } else if(mLatLngBound != null & mMap != null) {
            int padding = (int) Util.dpToPx(MapATMActivity.this, 80);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mLatLngBound, padding);
            mMap.animateCamera(update);
        } else if (mLocation != null && mMap != null) {
            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15f);
            mMap.animateCamera(update);
        }

        mProgressCounter++;
        mProgress.setVisibility(View.VISIBLE);
        mRefresh.setVisibility(View.GONE);
        // A best fix replaces mLocation only when there was none or it is at least 1000 m away,
        // and the map exists. For example, a fix 300 m from the last-known one is ignored with no
        // refetch, while one 1.2 km away reframes, refetches and sends any pending notify-me
        // request.
        mLocationClient.getBestKnownLocation(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "location " + location);
                mProgressCounter--;
                if(mProgressCounter <= 0) {
                    mProgress.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    mProgressCounter = 0;
                }

                if (location != null) {
                    float[] locDistance = new float[3];
                    if(mLocation != null)
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), mLocation.getLatitude(), mLocation.getLongitude(), locDistance);
                    if (((mLocation != null && locDistance[0] >= 1000) || mLocation == null) && mMap != null) {
                        mLocation = location;
                        setCurrentLocation(mLocation);
                        if(mNotifyLatLng == null) {
                            if (mLatLngBound != null) {
                                int padding = (int) Util.dpToPx(MapATMActivity.this, 80);
                                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mLatLngBound, padding);
                                mMap.animateCamera(update);
                            } else {
                                final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15f);
                                mMap.animateCamera(update);
                            }
                        }
                        Log.d(TAG, "Requesting data from best location");
                        mProgressCounter++;
                        mProgress.setVisibility(View.VISIBLE);
                        mRefresh.setVisibility(View.GONE);
                        // The search is centred on the notification point when one is pending, so
                        // a notification about a distant area still loads that area.
                        if (mNotifyLatLng != null)
                            AtmSearchApi.getATMList(MapATMActivity.this, mNotifyLatLng.latitude, mNotifyLatLng.longitude, 0, mAPICallbackListener);
                        else
                            AtmSearchApi.getATMList(MapATMActivity.this, location.getLatitude(), location.getLongitude(), 0, mAPICallbackListener);

                        if (mNotifyAtm) {
                            notifyMe();
                        }
                    }
                } else
                    Toast.makeText(MapATMActivity.this, R.string.explain_enable_in_app_location_fallback, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showNotifyInfoDialog() {
        if (isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MY_DIALOG);
        builder.setMessage("Thanks! We'll let you know when an ATM is active near you")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Draws one ATM marker and records it in mMarkerMap, returning it so callers can move the
     * selection onto it. mMap must already be set.
     */
    private Marker addMarkerToMap(WalnutMATM atm) {
        Marker marker1;
        BitmapDescriptor bitmapDescriptor;
        LatLng atmLatLng = new LatLng(atm.getLat(), atm.getLon());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(atm.getLastSeen()/1000);

        String elapsed = Util.DateTimeUtil.getFormattedDateString2(calendar);
        String subTitle;
        if (atm.getQueue() != null && TextUtils.equals(atm.getQueue(), "long")) {
            subTitle = getString(R.string.marker_info_long_queue) + " " + elapsed;
        } else if (atm.getQueue() != null && TextUtils.equals(atm.getQueue(), "short")) {
            subTitle = getString(R.string.marker_info_short_queue) + " " + elapsed;
        } else
            subTitle = getString(R.string.map_atm_active) + " " + elapsed;

        // Z-index by priority and verification, higher drawn on top. Priority 1 gets 6 when
        // verified and 5 otherwise. Priority 2 gets 4 and 3. Other priorities get 2 when verified
        // and 1 otherwise. The same branches pick the icon.
        int zIndex = 1;
        if (atm.getPriority() == 2 && atm.getVerified() != null && atm.getVerified()) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_dim_high);
            zIndex = 4;
        } else if (atm.getPriority() == 2) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_dim_low);
            zIndex = 3;
        } else if (atm.getPriority() == 1 && atm.getVerified() != null && atm.getVerified()) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_bright_high);
            mHasVerifiedATMNear = true;
            zIndex = 6;
        } else if (atm.getPriority() == 1){
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_bright_low);
            mHasVerifiedATMNear = true;
            zIndex = 5;
        } else if (atm.getVerified() != null && atm.getVerified()) {
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_high);
            zIndex = 2;
        } else
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_low);

        String title = "ATM";

        // Marker title falls back from bank name, to the POS name camel-cased, to "ATM".
        if(!TextUtils.isEmpty(atm.getBankName()))
            title = atm.getBankName();
        else if(atm.getPosname() != null) {
            // Long POS names are cut to 40 characters plus an ellipsis, so a 55-character name
            // becomes its first 40 characters, trimmed, followed by the ellipsis.
            if (atm.getPosname().length() > 40)
                title = Util.toCamelCase(atm.getPosname().substring(0, 40).trim() + "\u2026");
            else
                title = Util.toCamelCase(atm.getPosname().trim());
        }

        marker1 = mMap.addMarker(new MarkerOptions()
                .position(atmLatLng)
                .title(title)
                .icon(bitmapDescriptor)
                .zIndex(zIndex)
                .snippet(subTitle));

        mMarkerMap.put(marker1, atm);

        return marker1;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "---------- OnResume -----------");
        mMapView.onResume();
    }

    /**
     * Loads the map once. The ready callback wires the camera, click and load listeners, enables
     * the my-location layer, redraws every stored ATM and frames the last bounds. It then either
     * starts a search or shows the opt-in panel.
     */
    private void showMap() {
        if (mapInitialised) {
            Log.d(TAG, "Maps already initialised, nothing to do");
            return;
        }

        Log.d(TAG, "---------- Setting up Map -----------");
        MapsInitializer.initialize(MapATMActivity.this);
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                if (mMap != null) {
                    Log.d(TAG, "---------- Got GoogleMap -----------");

                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            if(mAnimateOnMapLoad & mLatLngBound != null & mMap != null) {
                                final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mLatLngBound, (int) (0.2 * getResources().getDisplayMetrics().widthPixels));
                                mMap.animateCamera(update);
                            }
                            mAnimateOnMapLoad = false;
                        }
                    });
                    mMap.setOnCameraChangeListener(mCameraChangeListener);
                    mMap.setOnMarkerClickListener(mMarkerClickListener);
                    // The map is cleared before the stored ATMs are redrawn from mATMMap, so
                    // nothing is drawn twice on it.
                    mMap.clear();

                    try {
                        // Enabling the my-location layer throws SecurityException without the
                        // permission; the map then simply runs without it.
                        mMap.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                    }
                    mMap.getUiSettings().setMapToolbarEnabled(true);

                    mapInitialised = true;

                    if (mATMMap.size() > 0) {
                        for (String uuid : mATMMap.keySet()) {
                            WalnutMATM atm1 = mATMMap.get(uuid);
                            addMarkerToMap(atm1);
                        }
                    }

                    if(mLatLngBound != null) {
                        int padding = (int) Util.dpToPx(MapATMActivity.this, 80);
                        final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(mLatLngBound, padding);
                        mMap.animateCamera(update);
                    }

                    if(isFeatureEnabled()) {
                        if(isLocationAvailable()) {
                            setupLocationAndSearch();
                        }
                    } else {
                        mEnableFeatureContainer.setVisibility(View.VISIBLE);
                        mMainLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Sends the message and a cached image of the snapshot straight to the chosen app. The
     * clipboard pseudo-target only copies the text. The FileProvider authority is the package name
     * plus ".fileprovider", which must match the provider declared for the app.
     */
    private void share(ResolveInfo info, Bitmap bitmap) {
        String message = getString(R.string.transactions_share_atm_message);

        if (info.activityInfo.packageName.equals("copyToClipboard")) {
            Util.copyTextToClipboard(this, message, getResources().getString(R.string.share_clipboard_toast));
        } else {
            String messageWithName = message + " @acmeapp ";

            Uri imageURI = null;

            try {
                // The file name is the current time in milliseconds. If the URI cannot be built,
                // the bitmap is cached again with the extra false argument and the URI is retried.
                imageURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", WalnutResourceFactory.copyBitmapToCache(this, String.valueOf(System.currentTimeMillis()), bitmap));
            } catch (IllegalArgumentException e) {
                imageURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", WalnutResourceFactory.copyBitmapToCache(this, String.valueOf(System.currentTimeMillis()), bitmap, false));
            }

            if (imageURI != null) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                sendIntent.setType("text/plain");
                // The read-permission flag lets the receiving app open the content URI without
                // holding any storage permission.
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                sendIntent.putExtra(Intent.EXTRA_TITLE, "#ATMwithCash");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "#ATMwithCash");

                // Certain package-name substrings switch the type to image/jpeg and log a stats
                // hit. One of those targets gets the message with the handle appended; any other
                // app keeps type text/plain but still receives the stream.
                if (info.activityInfo.packageName.contains("facebook.katana")) {
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    WalnutApp.getInstance().sendAppStatsHit("ATMMapShareSelected", "facebook", 1);
                } else if (info.activityInfo.packageName.contains("twitter")) {
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, messageWithName);
                    WalnutApp.getInstance().sendAppStatsHit("ATMMapShareSelected", "twitter", 1);
                } else if (info.activityInfo.packageName.contains("whatsapp")) {
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    WalnutApp.getInstance().sendAppStatsHit("ATMMapShareSelected", "whatsapp", 1);
                } else if (info.activityInfo.packageName.contains("facebook.orca")) {
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    WalnutApp.getInstance().sendAppStatsHit("ATMMapShareSelected", "facebook", 1);
                } else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                }

                Log.d(TAG, info.activityInfo.packageName);
                startActivity(sendIntent);
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "------- onPause------- ");
        if(mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();
        reportIfNewData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mMapView != null) {
            try {
                Bundle mapViewSaveState = new Bundle(outState);
                mMapView.onSaveInstanceState(mapViewSaveState);
                outState.putBundle("mapViewSaveState", mapViewSaveState);
            } catch (BadParcelableException e ) {
                Log.e(TAG, "Ignoring Map SavedState Crash");
            }
        }
        outState.putBoolean("WishToShareAtmInfo", mWishToShareATM);
        super.onSaveInstanceState(outState);
        Log.i(TAG, "Saving Instance");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        mapInitialised = false;
        if(mFeedbackDialog != null && mFeedbackDialog.isShowing()) {
            mFeedbackDialog.dismiss();
            mFeedbackDialog = null;
        }
        if(mNotifyDialog != null && mNotifyDialog.isShowing()) {
            mNotifyDialog.dismiss();
            mNotifyDialog = null;
        }
        if(mEditAtmDialog != null && mEditAtmDialog.isShowing()) {
            mEditAtmDialog.dismiss();
            mEditAtmDialog = null;
        }

        if(mMapView != null)
            mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");
        return true;
    }

    /**
     * Flushes survey answers. It builds the notes list from the toggles, so 100 and 2000 selected
     * gives ["100","2000"], then re-reads AtmInfo by its own transaction uuid. State 0 stores
     * without reporting. State 2 stores and keeps the flag so the report below runs. State 1
     * defers to a one-shot listener that reports once the state becomes 2.
     */
    public void reportIfNewData(){
        if (mNeedToReport && mAtmInfo != null) {
            mNotes = new ArrayList<>();
            if (isHundredAvailable)
                mNotes.add("100");
            if (isFiveHAvailable)
                mNotes.add("500");
            if (is2KAvailable)
                mNotes.add("2000");

            synchronized (WalnutApp.getInstance()) {
                mAtmInfo = AtmInfo.Get(sp, mAtmInfo.mTxnUUID);

                if (mAtmInfo != null && mAtmInfo.mState == 0) {
                    mAtmInfo.mQueueStatus = mQueueStatus;
                    mAtmInfo.mBank = mSelectedBank;
                    mAtmInfo.mNotes = mNotes;
                    mNeedToReport = false;
                    mAtmInfo = AtmInfo.StoreAndGet(sp, mAtmInfo);
                } else if (mAtmInfo != null && mAtmInfo.mState == 2) {
                    mAtmInfo.mQueueStatus = mQueueStatus;
                    mAtmInfo.mBank = mSelectedBank;
                    mAtmInfo.mNotes = mNotes;
                    mAtmInfo = AtmInfo.StoreAndGet(sp, mAtmInfo);
                    mNeedToReport = true;
                } else if (mAtmInfo != null && mAtmInfo.mState == 1) {
                    mNeedToReport = false;
                    mReportDataPreferChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                            if(TextUtils.equals(key, "Pref-NewlyDetectedAtm")) {
                                sp.unregisterOnSharedPreferenceChangeListener(this);
                                boolean isReportReady = false;
                                synchronized (WalnutApp.getInstance()) {
                                    // The deferred path looks the record up by mTxnUUID rather
                                    // than the field's uuid, because mAtmInfo may have been
                                    // replaced by then.
                                    mAtmInfo = AtmInfo.Get(sp, mTxnUUID);
                                    if(mAtmInfo != null && mAtmInfo.mState == 2)
                                        isReportReady = true;
                                }

                                if(isReportReady && mAtmInfo != null && !isFinishing()) {
                                    mAtmInfo.mQueueStatus = mQueueStatus;
                                    mAtmInfo.mBank = mSelectedBank;
                                    mAtmInfo.mNotes = mNotes;
                                    mAtmInfo = AtmInfo.StoreAndGet(sp, mAtmInfo);
                                    mNeedToReport = false;
                                    AtmSearchApi.reportATM(MapATMActivity.this, mAtmInfo.mTxnUUID, mCompleteListener);
                                }
                            }
                        }
                    };
                    sp.registerOnSharedPreferenceChangeListener(mReportDataPreferChangeListener);
                }
            }
            // Only the state 2 branch leaves the flag set, so this is where an immediate report
            // happens.
            if(mNeedToReport && mAtmInfo != null) {
                mNeedToReport = false;
                AtmSearchApi.reportATM(MapATMActivity.this, mAtmInfo.mTxnUUID, mCompleteListener);
            }
        }
    }

    /**
     * Builds the survey pager: a queue page only if no queue answer exists yet, then the bank and
     * notes pages. Each page is centred at 300 dp wide by side padding; on a 1080 px, 3x-density
     * screen that is (1080 - 900) / 2 = 90 px. An offscreen limit of 2 keeps all pages alive.
     */
    private void showQuestionDialogs() {
        mInflater = LayoutInflater.from(this);
        mInfoContainer = (RelativeLayout) findViewById(R.id.survey_container);
        mInfoPagerContainer = (PagerContainer) findViewById(R.id.info_pager_container);
        mInfoPager = (CustomViewPager) findViewById(R.id.info_pager);
        mInfoIndicator = (InkPageIndicator) findViewById(R.id.survey_indicator);
        mInfoCancel = (ImageView) findViewById(R.id.info_cancel_iv);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if(mInfoPagerContainer != null) {
            int padding = (int) (metrics.widthPixels - Util.dpToPx(MapATMActivity.this, 300)) / 2;
            mInfoPagerContainer.setPadding(padding, 0, padding, 0);
        }

        mInfoPager.setPageMargin((int) Util.dpToPx(MapATMActivity.this, 20));
        mInfoPager.setOffscreenPageLimit(2);
        mViews = new ArrayList<>();
        if(TextUtils.isEmpty(mQueueStatus))
            mViews.add(getQueueView());
        mViews.add(getBankView());
        mViews.add(getNotesView());

        mPagerAdapter = new SimplePagerAdapter(mViews);
        mInfoPager.setAdapter(mPagerAdapter);
        mInfoIndicator.setViewPager(mInfoPager);
        mInfoPager.addOnPageChangeListener(mPageChangeListener);

        mInfoCancel.setOnClickListener(mInfoCancelClickListener);
        // Called by hand so the cancel button's visibility already matches the first page before
        // any swipe happens.
        mPageChangeListener.onPageSelected(0);
        mInfoContainer.setVisibility(View.VISIBLE);
        mInfoIndicator.setVisibility(View.VISIBLE);

        mShowingQuestionsDialog = true;
    }

    /**
     * Each answer removes the queue page and tells the adapter, so the next question slides into
     * place. The answer is marked for reporting and a stats hit is logged.
     */
    private View getQueueView() {
        mQueueView = mInflater.inflate(R.layout.atm_dialog_queue, null);
        TextView short_queue_tv = (TextView) mQueueView.findViewById(R.id.short_queue_tv);
        TextView long_queue_tv = (TextView) mQueueView.findViewById(R.id.long_queue_tv);

        short_queue_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQueueStatus = "short";
                mViews.remove(mQueueView);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
                WalnutApp.getInstance().sendBackgroundStatsHit("AtmQueueStatusReported", "short", 0);
            }
        });

        long_queue_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mQueueStatus = "long";
                mViews.remove(mQueueView);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
                WalnutApp.getInstance().sendBackgroundStatsHit("AtmQueueStatusReported", "long", 0);
            }
        });

        return mQueueView;
    }

    /**
     * Eight fixed choices each store a short bank name, remove the page and reveal the cancel
     * button. The other choice opens the full bank list and applies the same steps only when a
     * bank was picked.
     */
    private View getBankView() {
        mBankView = mInflater.inflate(R.layout.atm_dialog_bank, null);
        View hdfc_iv = mBankView.findViewById(R.id.hdfc_ll);
        View sbi_iv = mBankView.findViewById(R.id.sbi_ll);
        View icici_iv = mBankView.findViewById(R.id.icici_ll);
        View axis_iv = mBankView.findViewById(R.id.axis_ll);
        View citi_iv = mBankView.findViewById(R.id.citi_ll);
        View kotak_iv = mBankView.findViewById(R.id.kotak_ll);
        View idbi_iv = mBankView.findViewById(R.id.idbi_ll);
        View pnb_iv = mBankView.findViewById(R.id.pnb_ll);
        View other_bank_ll = mBankView.findViewById(R.id.other_bank_ll);

        hdfc_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedBank = "HDFC";
                mViews.remove(mBankView);
                mInfoCancel.setVisibility(View.VISIBLE);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
            }
        });
        sbi_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedBank = "SBI";
                mViews.remove(mBankView);
                mInfoCancel.setVisibility(View.VISIBLE);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
            }
        });
        icici_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedBank = "ICICI";
                mViews.remove(mBankView);
                mInfoCancel.setVisibility(View.VISIBLE);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
            }
        });
        axis_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedBank = "AXIS";
                mViews.remove(mBankView);
                mInfoCancel.setVisibility(View.VISIBLE);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
            }
        });
        citi_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedBank = "CITI";
                mViews.remove(mBankView);
                mInfoCancel.setVisibility(View.VISIBLE);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
            }
        });
        kotak_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedBank = "KOTAK";
                mViews.remove(mBankView);
                mInfoCancel.setVisibility(View.VISIBLE);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
            }
        });
        idbi_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedBank = "IDBI";
                mViews.remove(mBankView);
                mInfoCancel.setVisibility(View.VISIBLE);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
            }
        });
        pnb_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedBank = "PNB";
                mViews.remove(mBankView);
                mInfoCancel.setVisibility(View.VISIBLE);
                mPagerAdapter.notifyDataSetChanged();
                mNeedToReport = true;
            }
        });
        other_bank_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateBankDialog(new BankSelectionListener() {
                    @Override
                    public void onBankSelected(Bank bank) {
                        if (bank != null) {
                            mSelectedBank = bank.bankName;
                            mViews.remove(mBankView);
                            mInfoCancel.setVisibility(View.VISIBLE);
                            mPagerAdapter.notifyDataSetChanged();
                            mNeedToReport = true;
                            // The shared selection field is cleared once copied, so the edit
                            // dialog does not later mistake it for its own choice.
                            MapATMActivity.this.bank = null;
                        }
                    }
                });
            }
        });

        return mBankView;
    }

    /**
     * Toggles for the three note values. Turning one on marks the survey for reporting; turning it
     * off does not clear that mark.
     */
    private View getNotesView() {
        mNotesView = mInflater.inflate(R.layout.atm_dialog_notes, null);
        final View hundred = mNotesView.findViewById(R.id.atm_100_cb);
        final View fiveH = mNotesView.findViewById(R.id.atm_500_cb);
        final View twoK = mNotesView.findViewById(R.id.atm_2k_cb);

        TextView submitNotes = (TextView) mNotesView.findViewById(R.id.notes_ok_tv);

        hundred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isHundredAvailable) {
                    isHundredAvailable = true;
                    hundred.setBackgroundResource(R.drawable.atm_note_selected);
                    mNeedToReport = true;
                } else {
                    isHundredAvailable = false;
                    hundred.setBackgroundResource(R.drawable.atm_note);
                }
            }
        });
        fiveH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFiveHAvailable) {
                    isFiveHAvailable = true;
                    fiveH.setBackgroundResource(R.drawable.atm_note_selected);
                    mNeedToReport = true;
                } else {
                    isFiveHAvailable = false;
                    fiveH.setBackgroundResource(R.drawable.atm_note);
                }
            }
        });
        twoK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!is2KAvailable) {
                    is2KAvailable = true;
                    twoK.setBackgroundResource(R.drawable.atm_note_selected);
                    mNeedToReport = true;
                } else {
                    is2KAvailable = false;
                    twoK.setBackgroundResource(R.drawable.atm_note);
                }
            }
        });

        // Stores the answers and ends the survey. State 0 stores without reporting. State 2 stores
        // and reports now. State 1 registers a one-shot listener that reports once the state
        // becomes 2. A missing record, state 1 and any other state do not report immediately.
        // Every page is then replaced by the share page.
        submitNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNotes = new ArrayList<String>();
                if(isHundredAvailable)
                    mNotes.add("100");
                if(isFiveHAvailable)
                    mNotes.add("500");
                if(is2KAvailable)
                    mNotes.add("2000");

                boolean report = true;
                synchronized (WalnutApp.getInstance()) {
                    mAtmInfo = AtmInfo.Get(sp, mTxnUUID);

                    if(mAtmInfo != null && mAtmInfo.mState == 0) {
                        mAtmInfo.mQueueStatus = mQueueStatus;
                        mAtmInfo.mBank = mSelectedBank;
                        mAtmInfo.mNotes = mNotes;
                        mNeedToReport = false;
                        mAtmInfo = AtmInfo.StoreAndGet(sp, mAtmInfo);
                        report = false;
                    } else if (mAtmInfo != null && mAtmInfo.mState == 2) {
                        mAtmInfo.mQueueStatus = mQueueStatus;
                        mAtmInfo.mBank = mSelectedBank;
                        mAtmInfo.mNotes = mNotes;
                        mAtmInfo = AtmInfo.StoreAndGet(sp, mAtmInfo);
                        mNeedToReport = true;
                    } else {
                        if (mAtmInfo != null && mAtmInfo.mState == 1) {
                            mSubmitPreferChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                                @Override
                                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                                    if(TextUtils.equals(key, "Pref-NewlyDetectedAtm")) {
                                        sp.unregisterOnSharedPreferenceChangeListener(this);
                                        boolean isReportReady = false;
                                        synchronized (WalnutApp.getInstance()) {
                                            // The lookup reuses the uuid of the record read at
                                            // submit time. The report goes out only if that record
                                            // has reached state 2.
                                            mAtmInfo = AtmInfo.Get(sp, mAtmInfo.mTxnUUID);
                                            if(mAtmInfo != null && mAtmInfo.mState == 2)
                                                isReportReady = true;
                                        }

                                        if(isReportReady && mAtmInfo != null) {
                                            mAtmInfo.mQueueStatus = mQueueStatus;
                                            mAtmInfo.mBank = mSelectedBank;
                                            mAtmInfo.mNotes = mNotes;
                                            mAtmInfo = AtmInfo.StoreAndGet(sp, mAtmInfo);
                                            mNeedToReport = false;
                                            AtmSearchApi.reportATM(MapATMActivity.this, mAtmInfo.mTxnUUID, mCompleteListener);
                                        }
                                    }
                                }
                            };
                            sp.registerOnSharedPreferenceChangeListener(mSubmitPreferChangeListener);
                        }
                        report = false;
                    }
                }
                if(report && mAtmInfo != null) {
                    mNeedToReport = false;
                    AtmSearchApi.reportATM(MapATMActivity.this, mAtmInfo.mTxnUUID, mCompleteListener);
                }

                mViews.remove(mNotesView);
                mViews.clear();
                mViews.add(getShareView());
                mPagerAdapter.notifyDataSetChanged();
            }
        });
        return mNotesView;
    }

    /**
     * Final page. Both buttons hide the survey and refresh the list; the share button also shares
     * the reported ATM. The page indicator is hidden because only one page remains.
     */
    private View getShareView() {
        mShareView = mInflater.inflate(R.layout.atm_dialog_share, null);
        mInfoIndicator.setVisibility(View.GONE);
        TextView close = (TextView) mShareView.findViewById(R.id.atm_close);
        TextView share = (TextView) mShareView.findViewById(R.id.atm_share);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViews.remove(mShareView);
                mPagerAdapter.notifyDataSetChanged();
                mInfoContainer.setVisibility(View.GONE);
                mShowingQuestionsDialog = false;
                mRefresh.callOnClick();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViews.remove(mShareView);
                mPagerAdapter.notifyDataSetChanged();
                mInfoContainer.setVisibility(View.GONE);
                shareAtm();
                mShowingQuestionsDialog = false;
                mRefresh.callOnClick();
            }
        });
        return mShareView;
    }

    /**
     * Shares the reported ATM. When the record's latitude equals 360 and its state is 0 or 1, it
     * shows a toast and waits for "Pref-NewlyDetectedAtm" to change, then reloads the record and
     * shares. Otherwise it shares at once.
     */
    private void shareAtm() {
        mShareProgress.setVisibility(View.VISIBLE);
        if(mAtmInfo != null && mAtmInfo.mLat == 360) {
            if(mAtmInfo.mState == 0 || mAtmInfo.mState == 1){
                Toast.makeText(MapATMActivity.this, "Waiting for accurate location", Toast.LENGTH_SHORT).show();
                mShareAtmPreferChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if(TextUtils.equals(key, "Pref-NewlyDetectedAtm")) {
                            sp.unregisterOnSharedPreferenceChangeListener(this);
                            synchronized (WalnutApp.getInstance()) {
                                mAtmInfo = AtmInfo.Get(sp, mAtmInfo.mTxnUUID);
                            }
                            getMapImageAndShare();
                        }
                    }
                };
                sp.registerOnSharedPreferenceChangeListener(mShareAtmPreferChangeListener);
            }
        } else {
            getMapImageAndShare();
        }
    }

    /**
     * Fetches a static map image centred on the ATM with a marker, at zoom 16 and size 600x300,
     * through Glide into a 600x400 bitmap target, then opens ShareHelper with it. Without an
     * AtmInfo it only hides the spinner.
     */
    private void getMapImageAndShare() {
        if(isFinishing())
            return;
        if(mAtmInfo != null) {
            String url = "http://maps.google.com/maps/api/staticmap?center=" + mAtmInfo.mLat + "," + mAtmInfo.mLong + "&zoom=16&size=600x300&sensor=false&markers=icon:https://cdn.example/atm/atm.png%7C" + mAtmInfo.mLat + "," + mAtmInfo.mLong;
            final String shareMsg = "I found an #ATMwithCash" + ((!TextUtils.isEmpty(mAtmInfo.mPosname)) ? (" at " + Util.toCamelCase(mAtmInfo.mPosname.trim())) : "");

            Glide.with(this)
                    .load(url)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(600, 400) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            mShareProgress.setVisibility(View.GONE);
                            String shareText = TextUtils.equals(mQueueStatus, "long") ? shareMsg + getString(R.string.share_atm_long_queue) : shareMsg + getString(R.string.share_atm_short_queue);
                            ShareHelper shareHelper = new ShareHelper(MapATMActivity.this, shareText, bitmap, shareText, shareText + " @acmeapp ", shareText, new ShareHelper.ShareHelperCallbacks() {
                                @Override
                                public void onItemSelected(String Item) {
                                    if (Item == null) {
                                        WalnutApp.getInstance().sendAppStatsHit("ATMQueueShareSelected", "nothing", 0);
                                    } else {
                                        mShowRateDialog = true;
                                        WalnutApp.getInstance().sendAppStatsHit("ATMQueueShareSelected", Item, 0);
                                    }
                                }
                            });
                            shareHelper.setDialogDismissedListener(new ShareHelper.ShareHelperDismissListener() {
                                @Override
                                public void onDialogDismissed() {
                                    if(mShowRateDialog && !sp.getBoolean("Pref-DontShowRateDialog", false)) {
                                        MainActivity.showRateDialog(MapATMActivity.this);
                                        mShowRateDialog = false;
                                    }
                                }
                            });
                            shareHelper.share();
                        }
                    });
        } else {
            mShareProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Blocking explanation before the system prompt. Allow requests fine location with code 10003,
     * handled in onRequestPermissionsResult, and Exit closes the screen.
     */
    private void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MY_DIALOG);
        builder.setTitle("Request for Location Permission");
        builder.setMessage("Acme requires Location permission to show #ATMwithCash around you");
        builder.setCancelable(false);
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(MapATMActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10003);
            }
        });

        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        if(sp.getBoolean("Pref-FirstTimeNotifyMe", false) || !isFeatureEnabled()) {
            if (!this.isFinishing())
                finish();
        } else {
            if(mNotifyMe.getVisibility() == View.VISIBLE) {
                showNotifyMeFirstTime(false);
            } else {
                if (!this.isFinishing())
                    finish();
            }
        }
    }

    /**
     * Receives the chosen bank when the list dialog closes, or null when it was cancelled.
     */
    private interface BankSelectionListener{
        void onBankSelected(Bank bank);
    }

    /**
     * List adapter for the bank picker. It recycles rows through a BankHolder tag and shows the
     * tick only on the Bank whose selected flag is set.
     */
    public class BankAdapter extends ArrayAdapter<Bank> {

        Context context;
        int layoutResourceId;
        ArrayList<Bank> data = null;

        public BankAdapter(Context context, int layoutResourceId, ArrayList<Bank> list) {
            super(context, layoutResourceId, list);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = list;
            Log.d(TAG, "Initialised of length: " + data.size());
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            BankHolder holder = null;
            if (view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutResourceId, parent, false);
                holder = new BankHolder();
                holder.textName = (TextView) view.findViewById(R.id.bank_name_tv);
                holder.icon = (ImageView) view.findViewById(R.id.bank_iv);
                holder.selected = (ImageView) view.findViewById(R.id.bank_select_iv);

                view.setTag(holder);
            } else {
                holder = (BankHolder) view.getTag();
            }
            Bank bank = data.get(position);
            holder.bank = bank;
            holder.textName.setText(bank.bankName);
            holder.icon.setImageResource(bank.iconResId);

            holder.selected.setVisibility(bank.selected ? View.VISIBLE : View.GONE);

            return view;
        }

        public class BankHolder {
            ImageView icon;
            TextView textName;
            ImageView selected;
            public Bank bank;
        }
    }

    /**
     * One row of the bank picker. The selected flag is flipped by the list click handler so only
     * one row shows a tick.
     */
    private class Bank{
        String bankName;
        int iconResId;

        public Bank(String bankName, int iconResId){
            this.bankName = bankName;
            this.iconResId = iconResId;
        }
        boolean selected;
    }

    private List<ResolveInfo> mShareApps;

    /**
     * Shows the info dialog, at most one at a time. On first use it hides the action buttons and
     * shows only the opt-out explanation. Dismissal records first use with a synchronous commit
     * and shows any deferred notify-me dialog.
     */
    private void showInfoDialog(final boolean firstTime) {
        if(isFinishing() || mInfoDialog != null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(MapATMActivity.this, R.style.MY_DIALOG);

        final View infoView = LayoutInflater.from(MapATMActivity.this).inflate(R.layout.atm_info_dialog, null);

        builder.setView(infoView);
        mInfoDialog = builder.show();
        final TextView dontShowTV = (TextView) infoView.findViewById(R.id.info_dont_show_tv);
        final TextView shareTV = (TextView) infoView.findViewById(R.id.info_one_tv);
        final TextView okTV = (TextView) infoView.findViewById(R.id.info_two_tv);
        final TextView explainOptOutTV = (TextView) infoView.findViewById(R.id.start_opt_out_tv);
        final LinearLayout explainLayout = (LinearLayout) infoView.findViewById(R.id.infograph_explain_layout);
        final LinearLayout optionLayout = (LinearLayout) infoView.findViewById(R.id.infograph_option_layout);

        shareTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The more listener ignores its view argument, so it can be called with null to
                // share the map snapshot from here.
                mShareMoreListener.onClick(null);
                if (mInfoDialog != null && mInfoDialog.isShowing()) {
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                }
            }
        });

        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfoDialog != null && mInfoDialog.isShowing()) {
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                }
            }
        });

        if(isFeatureEnabled()) {
            dontShowTV.setVisibility(View.VISIBLE);
            // Opting out stores the preference, swaps in the opt-in panel and hides the toolbar
            // icons, matching the state onCreate sets up for opted-out users.
            dontShowTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sp.edit().putBoolean(getResources().getString(R.string.preferences_atm_opt_out), true).apply();
                    Snackbar.make(mMapView, "You've Opted-out", Snackbar.LENGTH_SHORT).show();

                    mEnableFeatureContainer.setVisibility(View.VISIBLE);
                    mMainLayout.setVisibility(View.GONE);

                    mRefresh.setVisibility(View.GONE);
                    mInfo.setVisibility(View.GONE);
                    mFeedback.setVisibility(View.GONE);

                    invalidateOptionsMenu();

                    if (mInfoDialog != null && mInfoDialog.isShowing()) {
                        mInfoDialog.dismiss();
                        mInfoDialog = null;
                    }
                }
            });
        }

        if(firstTime) {
            explainOptOutTV.setVisibility(View.VISIBLE);
            explainLayout.setVisibility(View.VISIBLE);
            optionLayout.setVisibility(View.GONE);
            dontShowTV.setVisibility(View.GONE);
            shareTV.setVisibility(View.GONE);
            okTV.setVisibility(View.GONE);

            explainOptOutTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mInfoDialog != null && mInfoDialog.isShowing()) {
                        mInfoDialog.dismiss();
                        mInfoDialog = null;
                    }
                }
            });

            TextView title = (TextView) infoView.findViewById(R.id.info_title_tv);
            title.setText("Please Note");

            infoView.findViewById(R.id.info_step_one_iv).setVisibility(View.GONE);
            infoView.findViewById(R.id.info_warn_tv).setVisibility(View.GONE);
            infoView.findViewById(R.id.info_step_three_iv).setVisibility(View.GONE);

        }

        mInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(firstTime)
                    sp.edit().putBoolean("Pref-ATMWithCashInfoShown", true).commit();
                mInfoDialog = null;
                if(mShowNotifyMeDialog)
                   showNotifyMeDialog(true);
            }
        });
    }

    /**
     * Sends typed feedback. The type comes from the checked radio button, and three types also
     * toast an explanation. The position is the visible map centre, else mLocation, else 360 for
     * both coordinates. Status 1 re-enables the form for another try; any other status closes it,
     * thanks the user and offers the rating dialog.
     */
    private void showFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MapATMActivity.this, R.style.MY_DIALOG);

        final View feedbackView = LayoutInflater.from(MapATMActivity.this).inflate(R.layout.atm_feedback_dialog, null);

        builder.setView(feedbackView);

        mFeedbackDialog = builder.show();

        final RadioButton option1, option2, option3, option4, option5;

        option1 = (RadioButton) feedbackView.findViewById(R.id.option_1_rb);
        option2 = (RadioButton) feedbackView.findViewById(R.id.option_2_rb);
        option3 = (RadioButton) feedbackView.findViewById(R.id.option_3_rb);
        option4 = (RadioButton) feedbackView.findViewById(R.id.option_4_rb);
        option5 = (RadioButton) feedbackView.findViewById(R.id.option_5_rb);

        final EditText commentET = (EditText) feedbackView.findViewById(R.id.comment_et);
        final View submitFeedback = feedbackView.findViewById(R.id.submit_feedback_iv);
        final ProgressBar submitProgress = (ProgressBar) feedbackView.findViewById(R.id.feedback_progress);

        submitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String feedback_type;
                if(option1.isChecked()) {
                    feedback_type = MapATMActivity.this.getResources().getString(R.string.fee_type_adding_atm);
                } else if(option2.isChecked()) {
                    feedback_type = getResources().getString(R.string.fee_type_queue);
                    Toast.makeText(MapATMActivity.this, R.string.explain_feedback_queue, Toast.LENGTH_LONG).show();
                } else if(option3.isChecked()) {
                    feedback_type = getResources().getString(R.string.fee_type_multiple);
                    Toast.makeText(MapATMActivity.this, R.string.explain_feedback_multiple, Toast.LENGTH_LONG).show();
                } else if(option4.isChecked()) {
                    feedback_type = getResources().getString(R.string.fee_type_cash);
                    Toast.makeText(MapATMActivity.this, R.string.explain_feedback_cash, Toast.LENGTH_LONG).show();
                } else if (option5.isChecked()){
                    feedback_type = MapATMActivity.this.getResources().getString(R.string.fee_type_other);
                } else {
                    Toast.makeText(MapATMActivity.this, "Please select option", Toast.LENGTH_SHORT).show();
                    return;
                }

                submitFeedback.setEnabled(false);
                commentET.setEnabled(false);
                submitProgress.setVisibility(View.VISIBLE);

                double latitude;
                double longitude;
                if(mMap != null) {
                    LatLng pos = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter();
                    latitude = pos.latitude;
                    longitude = pos.longitude;
                } else if(mLocation != null && mLocation.getAccuracy() != -1) {
                    latitude = mLocation.getLatitude();
                    longitude = mLocation.getLongitude();
                } else {
                    latitude = 360;
                    longitude = 360;
                }

                AtmSearchApi.sendFeedback(MapATMActivity.this, latitude, longitude, feedback_type, commentET.getText().toString(), new AtmSearchApi.OnCompleteListener() {
                    @Override
                    public void OnComplete(int status, Object ObjData) {
                        if (!MapATMActivity.this.isFinishing()) {
                            if (status == 1) {
                                submitFeedback.setEnabled(true);
                                commentET.setEnabled(true);
                                submitProgress.setVisibility(View.GONE);

                                Toast.makeText(MapATMActivity.this, (String) ObjData, Toast.LENGTH_SHORT).show();
                            } else {
                                if(mFeedbackDialog != null && mFeedbackDialog.isShowing()) {
                                    mFeedbackDialog.dismiss();
                                }

                                Toast.makeText(MapATMActivity.this, "Feedback sent", Toast.LENGTH_SHORT).show();
                                MainActivity.showRateDialog(MapATMActivity.this);
                            }
                        }
                    }
                });
            }
        });

        commentET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentET.setCursorVisible(true);
            }
        });
    }

    /**
     * Opens the correction dialog for the selected ATM, resetting earlier choices first. Update
     * builds the request with a fixed precedence: location, then cash, then a queue choice, then a
     * bank. The queue and bank options open sub-dialogs whose result triggers the update
     * automatically.
     */
    private void showEditAtmDialog() {
        mUpdatedQueueStatus = null;
        bank = null;

        if((mEditAtmDialog != null && mEditAtmDialog.isShowing()) || isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(MapATMActivity.this, R.style.MY_DIALOG);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mEditAtmDialog = null;
            }
        });

        View editAtmView = LayoutInflater.from(MapATMActivity.this).inflate(R.layout.edit_atm_dialog, null);

        builder.setView(editAtmView);
        mEditAtmDialog = builder.show();

        option1 = (RadioButton) editAtmView.findViewById(R.id.location_incorrect_rb);
        option2 = (RadioButton) editAtmView.findViewById(R.id.no_cash_rb);
        option3 = (RadioButton) editAtmView.findViewById(R.id.update_queue_rb);
        option4 = (RadioButton) editAtmView.findViewById(R.id.incorrect_bank_rb);
        cancelBtn = (Button) editAtmView.findViewById(R.id.cancel_btn);
        updateBtn = (Button) editAtmView.findViewById(R.id.update_btn);
        updateProgress = (ProgressBar) editAtmView.findViewById(R.id.update_progress);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mEditAtmDialog != null && mEditAtmDialog.isShowing())
                    mEditAtmDialog.dismiss();
            }
        });


        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WalnutMEditATM atmModReq = new WalnutMEditATM();
                // The request is built from mSelectedATM, which a marker click sets.
                atmModReq.setAtmUuid(mSelectedATM.getUuid());
                if(option1.isChecked()) {
                    atmModReq.setOption("location");
                    atmModReq.setValueSelected("False");
                    editAtm(atmModReq, getResources().getString(R.string.atm_location_incorrect_feedback_toast), mEditAtmDialog);
                } else if(option2.isChecked()) {
                    atmModReq.setOption("cash");
                    atmModReq.setValueSelected("False");
                    editAtm(atmModReq, getResources().getString(R.string.atm_no_cash_feedback_toast), mEditAtmDialog);
                } else if(!TextUtils.isEmpty(mUpdatedQueueStatus)) {
                    atmModReq.setOption("queue");
                    atmModReq.setValueSelected(mUpdatedQueueStatus);
                    editAtm(atmModReq, getResources().getString(R.string.atm_update_queue_feedback_toast),  mEditAtmDialog);
                } else if(bank != null) {
                    atmModReq.setOption("bank_name");
                    atmModReq.setValueSelected(bank.bankName);
                    editAtm(atmModReq, getResources().getString(R.string.atm_incorrect_feedback_toast), mEditAtmDialog);
                } else {
                    Toast.makeText(MapATMActivity.this, "Please select option", Toast.LENGTH_SHORT).show();
                }
            }
        });

        option1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    updateBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        option2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    updateBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        option3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    updateBtn.setVisibility(View.GONE);
                    showUpdateQueueStatusDialog();
                }
            }
        });

        option4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    updateBtn.setVisibility(View.GONE);
                    mUpdatedQueueStatus = null;
                    showUpdateBankDialog(new BankSelectionListener() {
                        @Override
                        public void onBankSelected(Bank bank) {
                            if(bank != null) {
                                // Picking a bank presses update at once; cancelling unchecks the
                                // option, so update never sends an empty bank choice.
                                updateBtn.performClick();
                            } else
                                option4.setChecked(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Locks the dialog controls and sends the edit with the user's position and accuracy attached.
     * On failure the controls are restored and the server message is shown. When the fix's extras
     * carry "mockLocation" set to true, no request is sent, but the success toast is shown and the
     * dialog closes.
     */
    private void editAtm(WalnutMEditATM atm, final String successMsg, final AlertDialog dialog) {
        option1.setEnabled(false);
        option2.setEnabled(false);
        option3.setEnabled(false);
        option4.setEnabled(false);
        updateBtn.setEnabled(false);
        updateBtn.setText("Sending");
        updateBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.GONE);
        updateProgress.setVisibility(View.VISIBLE);

        if(mCurrentLocation != null) {
            atm.setUserLocLat(mCurrentLocation.getLatitude());
            atm.setUserLocLon(mCurrentLocation.getLongitude());
            atm.setAccuracy((double) mCurrentLocation.getAccuracy());
            boolean mockAllowed = false;
            Bundle locBundle = mCurrentLocation.getExtras();
            if(locBundle != null) {
                mockAllowed = locBundle.getBoolean("mockLocation", false);
            }
            if(!mockAllowed) {
                AtmSearchApi.editAtm(MapATMActivity.this, atm, new AtmSearchApi.OnCompleteListener() {
                    @Override
                    public void OnComplete(int status, Object ObjData) {
                        if (!MapATMActivity.this.isFinishing()) {
                            if (status == 0) {
                                Toast.makeText(MapATMActivity.this, successMsg, Toast.LENGTH_SHORT).show();
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();

                                if (mRefresh != null)
                                    mRefresh.callOnClick();
                            } else {
                                option1.setEnabled(true);
                                option2.setEnabled(true);
                                option3.setEnabled(true);
                                option4.setEnabled(true);
                                updateBtn.setEnabled(true);
                                updateBtn.setText("Send");
                                cancelBtn.setVisibility(View.VISIBLE);
                                updateProgress.setVisibility(View.GONE);
                                Toast.makeText(MapATMActivity.this, (String) ObjData, Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                });
            } else {
                Log.d(TAG, "Mock Location");
                Toast.makeText(MapATMActivity.this, successMsg, Toast.LENGTH_SHORT).show();
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        } else
            Toast.makeText(MapATMActivity.this, "Unable to get your location", Toast.LENGTH_SHORT).show();
    }

    /**
     * Parallel to BANKS_ICON: both hold 19 entries and are read by the same index, so adding a
     * name without an icon throws in showUpdateBankDialog.
     */
    private static final String[] BANKS = new String[] {
        "HDFC BANK", "STATE BANK OF INDIA", "ICICI BANK", "AXIS BANK", "CITI BANK",
            "KOTAK BANK", "IDBI BANK", "PUNJAB NATIONAL BANK", "STANDARD CHARTERED BANK",
            "BANK OF BARODA", "CANARA BANK", "BANK OF INDIA", "UNION BANK OF INDIA",
            "INDIAN OVERSEAS BANK", "ALLAHABAD BANK","DEUTSCHE BANK", "INDUSIND BANK",
            "ORIENTAL BANK OF COMMERCE", "RBL BANK"
    };

    private static final int[] BANKS_ICON = new int[]{
        R.drawable.hdfc_bank, R.drawable.sbi_bank, R.drawable.icici_bank, R.drawable.axis_bank,
            R.drawable.citi_bank, R.drawable.kotak_bank, R.drawable.idbi_bank,
            R.drawable.pnb_bank, R.drawable.standard_chartered_bank, R.drawable.bank_of_baroda_bank,
            R.drawable.canara_bank, R.drawable.bank_of_india_bank, R.drawable.union_bank_of_india_bank,
            R.drawable.indian_overseas_bank_bank, R.drawable.allahabad_bank_bank,
            R.drawable.deutsche_bank, R.drawable.indusind_bank,
            R.drawable.oriental_bank_of_commerce_bank, R.drawable.rbl_bank_bank
    };

    /**
     * Current pick in the bank list dialog, shared with its callers. Each dialog resets it, and
     * Cancel sets it to null before the dismiss listener reads it.
     */
    private Bank bank;
    /**
     * Builds the bank list from the fixed names and icons, then appends names from the other_bank
     * resource starting at index 5 with a default icon. For example, an array of 12 names adds 7
     * rows.
     */
    private void showUpdateBankDialog(final BankSelectionListener listener) {
        bank = null;
        final ArrayList<Bank> banks = new ArrayList<>();
        for(int i=0; i < BANKS.length; i++) {
            banks.add(new Bank(BANKS[i], BANKS_ICON[i]));
        }

        CharSequence[] otherBanks = getResources().getTextArray(R.array.other_bank);
        for(int i=5; i < otherBanks.length; i++) {
            banks.add(new Bank((String)otherBanks[i], R.drawable.other_bank_defualt));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MapATMActivity.this, R.style.MY_DIALOG);
        View view = LayoutInflater.from(MapATMActivity.this).inflate(R.layout.atm_dialog_select_bank, null);
        ListView bankListView = (ListView) view.findViewById(R.id.bank_lv);
        final BankAdapter adapter = new BankAdapter(MapATMActivity.this, R.layout.atm_dialog_bank_item, banks);
        bankListView.setAdapter(adapter);

        final Button cancelBtn = (Button) view.findViewById(R.id.bank_cancel_btn);
        final Button doneBtn = (Button) view.findViewById(R.id.bank_done_btn);

        builder.setView(view);
        // Dismissal from Done, Cancel, back or an outside tap reports the current pick, so the
        // listener must treat null as a cancel.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onBankSelected(bank);
            }
        });
        final AlertDialog bankAlertDialog = builder.create();

        bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Single selection: the previous row's flag is cleared before the new one is set,
                // and the Done button appears after the first pick.
                if (bank != null) {
                    bank.selected = false;
                }
                bank = banks.get(i);
                bank.selected = true;
                doneBtn.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bankAlertDialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bank = null;
                bankAlertDialog.dismiss();
            }
        });
        bankAlertDialog.show();
    }

    /**
     * Asks for a new queue state. Either choice stores it and closes the dialog. On dismissal a
     * choice presses update, and no choice unchecks the queue option.
     */
    private void showUpdateQueueStatusDialog() {
        mUpdatedQueueStatus = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(MapATMActivity.this, R.style.MY_DIALOG);
        View view = LayoutInflater.from(MapATMActivity.this).inflate(R.layout.atm_dialog_update_queue, null);
        TextView short_queue_tv = (TextView) view.findViewById(R.id.short_queue_tv);
        TextView long_queue_tv = (TextView) view.findViewById(R.id.long_queue_tv);

        builder.setView(view);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!TextUtils.isEmpty(mUpdatedQueueStatus))
                    updateBtn.performClick();
                else
                    option3.setChecked(false);

            }
        });
        final AlertDialog queueDialog = builder.show();

        short_queue_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUpdatedQueueStatus = "short";
                queueDialog.dismiss();
            }
        });

        long_queue_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUpdatedQueueStatus = "long";
                queueDialog.dismiss();
            }
        });
    }

    /**
     * Explains notify-me. With a usable fix, Yes sends the request. Without one, Yes only marks
     * the request as pending when canExit is true, for setupLocationAndSearch to send later. Any
     * dismissal records the offer as made, and with canExit false it also closes the screen.
     */
    private void showNotifyMeFirstTime(final boolean canExit) {

        AlertDialog.Builder builder = new AlertDialog.Builder(MapATMActivity.this, R.style.MY_DIALOG);
        builder.setMessage(R.string.notify_me_explanation)
                .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mCurrentLocation != null && mCurrentLocation.getAccuracy() != -1) {
                            mNotifyAtm = false;
                            double lat = mCurrentLocation.getLatitude();
                            double lon = mCurrentLocation.getLongitude();
                            double locacc = mCurrentLocation.getAccuracy();

                            AtmSearchApi.notifyMe(MapATMActivity.this, lat, lon, locacc, new AtmSearchApi.OnCompleteListener() {
                                @Override
                                public void OnComplete(int status, Object ObjData) {
                                    if (!MapATMActivity.this.isFinishing()) {
                                        if (status == 0) {
                                            sp.edit().putBoolean("Pref-FirstTimeNotifyMe", true).apply();
                                            Toast.makeText(MapATMActivity.this, "Thanks! We'll let you know when an ATM is active near you.", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(MapATMActivity.this, getString(R.string.atm_no_location), Toast.LENGTH_LONG).show();
                                        }
                                        if(!canExit)
                                            finish();
                                    }
                                }
                            });
                        } else {
                            if(canExit)
                                mNotifyAtm = true;
                        }
                    }
                })
                .setNegativeButton(R.string.negative_button, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        sp.edit().putBoolean("Pref-FirstTimeNotifyMe", true).apply();
                        if(!canExit)
                            finish();
                    }
                });

        builder.show();
    }

    /**
     * Sends the pending subscription for the current fix and clears the pending flag. Without a
     * usable fix it does nothing and the flag stays set.
     */
    private void notifyMe() {
        if (mCurrentLocation != null && mCurrentLocation.getAccuracy() != -1) {
            mNotifyAtm = false;
            double lat = mCurrentLocation.getLatitude();
            double lon = mCurrentLocation.getLongitude();
            double locacc = mCurrentLocation.getAccuracy();

            AtmSearchApi.notifyMe(MapATMActivity.this, lat, lon, locacc, new AtmSearchApi.OnCompleteListener() {
                @Override
                public void OnComplete(int status, Object ObjData) {
                    if (!MapATMActivity.this.isFinishing()) {
                        if (status == 0) {
                            sp.edit().putBoolean("Pref-FirstTimeNotifyMe", true).apply();
                            Toast.makeText(MapATMActivity.this, "Thanks! We'll let you know when an ATM is active near you.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MapATMActivity.this, getString(R.string.atm_no_location), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * The automatic variant is shown at most once per install, guarded by
     * "Pref-AutoNotifyMeDialogShown", which any showing sets. OK sends the request for the current
     * fix and closes the dialog when the call completes. The deferred flag is cleared once the
     * dialog is shown.
     */
    private void showNotifyMeDialog(final boolean autoShow) {
        if (isFinishing())
            return;


        AlertDialog.Builder builder = new AlertDialog.Builder(MapATMActivity.this, R.style.MY_DIALOG);
        final View notifyMeView = LayoutInflater.from(MapATMActivity.this).inflate(R.layout.notify_me_dialog, null);

        if(autoShow) {
            boolean shown = sp.getBoolean("Pref-AutoNotifyMeDialogShown", false);
            if(shown) {
                mShowNotifyMeDialog = false;
                return;
            }

            TextView title = (TextView) notifyMeView.findViewById(R.id.notify_me_title_tv);
            title.setVisibility(View.VISIBLE);
            TextView summary = (TextView) notifyMeView.findViewById(R.id.notify_me_tv);
            String text = "Do you want us to notify you when an ATM near you has cash?";
            summary.setText(text);
        }

        boolean shown = sp.getBoolean("Pref-AutoNotifyMeDialogShown", false);
        if(!shown)
            sp.edit().putBoolean("Pref-AutoNotifyMeDialogShown", true).apply();

        final ProgressBar progressBarForCallback = (ProgressBar) notifyMeView.findViewById(R.id.notifyme_progress);
        progressBarForCallback.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.highlighted_text_holo), PorterDuff.Mode.SRC_ATOP);

        builder.setView(notifyMeView);
        mNotifyDialog = builder.show();

        final View okButton = notifyMeView.findViewById(R.id.notify_me_ok_btn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBarForCallback.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
                if (mCurrentLocation != null && mCurrentLocation.getAccuracy() != -1) {
                    double lat = mCurrentLocation.getLatitude();
                    double lon = mCurrentLocation.getLongitude();
                    double locacc = mCurrentLocation.getAccuracy();

                    AtmSearchApi.notifyMe(MapATMActivity.this, lat, lon, locacc, new AtmSearchApi.OnCompleteListener() {
                        @Override
                        public void OnComplete(int status, Object ObjData) {
                            if (!MapATMActivity.this.isFinishing()) {
                                if (status == 0) {
                                    sp.edit().putBoolean("Pref-FirstTimeNotifyMe", true).apply();
                                    progressBarForCallback.setVisibility(View.GONE);
                                    Toast.makeText(MapATMActivity.this, "Thanks! We'll let you know when an ATM is active near you.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(MapATMActivity.this, getString(R.string.atm_no_location), Toast.LENGTH_LONG).show();
                                }
                                if (mNotifyDialog != null && mNotifyDialog.isShowing())
                                    mNotifyDialog.dismiss();
                            }
                        }
                    });
                } else {
                    Toast.makeText(MapATMActivity.this, "Unable to get your location", Toast.LENGTH_SHORT).show();
                    if (mNotifyDialog != null && mNotifyDialog.isShowing())
                        mNotifyDialog.dismiss();
                }
            }
        });

        View noButton = notifyMeView.findViewById(R.id.notify_me_cancel_btn);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mNotifyDialog != null && mNotifyDialog.isShowing())
                    mNotifyDialog.dismiss();
            }
        });

        mShowNotifyMeDialog = false;
    }

    /**
     * True when either the GPS or the network provider is enabled. An exception from either query
     * counts as disabled. Permission is not checked here.
     */
    private boolean isLocationAvailable() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        if (!gps_enabled && !network_enabled) {
            return false;
        } else
            return true;
    }

    /**
     * Yes leads on to the location prompt that offers help with adding the ATM; No clears the
     * sharing wish and goes straight to the location-settings check.
     */
    private void askForAtmProximity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MY_DIALOG);
        builder.setMessage("Are you still near the ATM?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                askForLocationPermission();
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mWishToShareATM = false;
                askForLocation();
            }
        }).show();
    }

    /**
     * Both answers continue to the location-settings check; only mWishToShareATM differs, and that
     * decides whether processIntentAction runs the survey actions.
     */
    private void askForLocationPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MY_DIALOG);
        builder.setMessage("Can you help us add this ATM ?\nJust turn on your location");
        builder.setPositiveButton("SURE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mWishToShareATM = true;
                askForLocation();
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mWishToShareATM = false;
                askForLocation();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        })
                .show();
    }

    /**
     * Checks location settings through Play services for a high-accuracy request. When the
     * settings are satisfied, the intent action and the search start. When a resolution is needed,
     * the system dialog opens with code 4491, handled in onActivityResult. When settings cannot be
     * changed, it only logs.
     */
    private void askForLocation() {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setMaxWaitTime(30000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        Log.i(TAG, "All location settings are satisfied.");
                        if(isLocationAvailable()) {
                            processIntentAction();
                            setupLocationAndSearch();
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");

                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(MapATMActivity.this, 4491);

                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4491:
                switch (resultCode) {
                    case RESULT_OK:
                        // All required changes were successfully made
                        if (isLocationAvailable()) {
                            processIntentAction();
                            setupLocationAndSearch();
                        }
                        break;
                    case RESULT_CANCELED:
                    default:
                        // The user was asked to change settings, but chose not to
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 10003) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mMap != null) {
                    try {
                        mMap.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                    }
                }
                processIntent();
                showMap();
                if(isFeatureEnabled()) {
                    if(isLocationAvailable()) {
                        if (!PermissionModel.isLocationPermissionRequired(this)) {
                            setupLocationAndSearch();
                        }
                    }
                }
                sp.edit().putString("Pref-LocationPermGiven", "LATER").apply();
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.setUserProperty("LocationPermission", "LATER");
            } else {
                finish();
                sp.edit().putString("Pref-LocationPermGiven", "NO").apply();
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.setUserProperty("LocationPermission", "NO");
            }
        }
    }

    /**
     * Copies coordinates, accuracy and extras into a Location owned here, created on first use.
     * Later in-place edits to mLocation by the camera listener therefore leave it alone. A null
     * argument is ignored.
     */
    private void setCurrentLocation(Location previousLocation) {
        if (previousLocation != null) {
            if (mCurrentLocation == null) {
                mCurrentLocation = new Location(previousLocation);
            }
            mCurrentLocation.setLatitude(previousLocation.getLatitude());
            mCurrentLocation.setLongitude(previousLocation.getLongitude());
            mCurrentLocation.setAccuracy(previousLocation.getAccuracy());
            mCurrentLocation.setExtras(previousLocation.getExtras());
        }
    }

    /**
     * Horizontal shake from -5 to +5 px. Each run takes 100 ms and a repeat count of 8 gives 9
     * runs, about 900 ms in all.
     */
    private void startShakeAnimation(final View card) {
        TranslateAnimation shake = new TranslateAnimation(-5, 5,
                0, 0);
        shake.setDuration(100);
        shake.setInterpolator(new LinearInterpolator(this, null));
        shake.setRepeatCount(8);
        card.startAnimation(shake);
    }

    /**
     * Collects fixes for an ATM whose record lacks a location and keeps the most accurate one.
     * When updates finish, it writes that fix into the record if its state is 0 and reports the
     * record. The report's completion updates the listener's own copy on status 0.
     */
    private class AtmLocationListener implements AtmSearchApi.OnCompleteListener, WalnutLocationClient.UpdateLocationListener, LocationListener {

        private AtmInfo mATMInfo = null;
        private Location mLocation = null;
        public AtmLocationListener(AtmInfo atmInfo) {
            mATMInfo = atmInfo;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Ties replace the kept fix, so accuracies 50, 30 and 30 keep the last 30 m fix.
            if (mLocation == null)
                mLocation = location;
            else if (location.getAccuracy() <= mLocation.getAccuracy())
                mLocation = location;
        }

        @Override
        public void onUpdatesComplete() {
            // Only a fix with accuracy under 1000 is used; otherwise the record stays as it is and
            // nothing is reported.
            if(mLocation != null && mLocation.getAccuracy() < 1000) {
                AtmInfo atmInfo = null;
                synchronized (WalnutApp.getInstance()) {
                    atmInfo = AtmInfo.Get(sp, mATMInfo.mTxnUUID);

                    if(atmInfo != null && atmInfo.mState == 0) {
                        atmInfo.mLat = mLocation.getLatitude();
                        atmInfo.mLong = mLocation.getLongitude();
                        atmInfo.mAccuracy = mLocation.getAccuracy();
                        atmInfo.mLocationTime = System.currentTimeMillis();
                        mAtmInfo = AtmInfo.StoreAndGet(sp, atmInfo);
                    }
                }

                // The report is sent whenever the record was found, whatever its state, and it
                // uses the transaction uuid given when the listener was created.
                if(atmInfo != null) {
                    mNeedToReport = false;
                    AtmSearchApi.reportATM(MapATMActivity.this, mATMInfo.mTxnUUID, this);
                }
            }
        }

        @Override
        public void OnComplete(int status, Object objData) {
            if(status == 0) {
                mATMInfo = (AtmInfo)objData;
            }
        }
    }
}
