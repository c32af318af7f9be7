/*
 * Runs first-time setup: a five-page intro pager is shown while a saved setup-state machine walks
 * the user through picking an account, loading backed-up profiles from the backend, and then
 * either restoring one through WalnutService or reading SMS data from scratch. The integer stored
 * under Pref-OnboardingState is the shared state: handlers read it through getSetupState and write
 * it through setSetupState, so it survives process death, and onStart replays it through
 * processState. Progress and completion arrive as local broadcasts handled by mWalnutReceiver,
 * which adds the rest of the intro pages and a top progress bar. Backend calls run in two
 * AsyncTasks, and their non-null fields also stop duplicate requests. Once the state is 15 and the
 * last page is showing, finishUp may warn about sparse data before finishing with RESULT_OK.
 */
package com.evdevio.walnut.app;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMRules;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfiles;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.adapters.SimplePagerAdapter;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.ColorShades;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.services.WalnutService;
import com.evdevio.walnut.app.views.ButtonsBar;
import com.evdevio.walnut.app.views.InkPageIndicator;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    private SharedPreferences sp;

    /**
     * Set once finishUp has shown its low-data warning dialog. A later finishUp call then skips
     * the SMS counts and finishes with RESULT_OK at once, so the warning appears at most once per
     * activity instance.
     */
    boolean warningNotificationShown = false;
    /**
     * Lists the six local-broadcast actions that onCreate registers mWalnutReceiver for and
     * onDestroy unregisters. An action with no matching branch in the receiver passes through its
     * if-else chain with no effect.
     */
    public static IntentFilter makeWalnutUpdatesIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_PROGRESS");
        intentFilter.addAction("walnut.app.WALNUT_FINISH");
        intentFilter.addAction("walnut.app.WALNUT_OTP");
        intentFilter.addAction("walnut.app.REQUEST_FOR_READ_SMS_PERM");
        intentFilter.addAction("walnut.app.WALNUT_PROGRESS_RESTORE");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_RESTORE");
        return intentFilter;
    }

    private ButtonsBar mSplashDoneSnackBar;
    /**
     * mTempView holds all five inflated intro pages. mViews is the list the pager adapter shows,
     * and it starts with only page 0. The other four are appended from mTempView when progress or
     * completion arrives, and the check mViews.size() != mTempView.size() is how the code tells
     * that the append has not happened yet.
     */
    private ArrayList<View> mViews, mTempView;
    private LinearLayout mBottomNavLayout;
    private InkPageIndicator mIndicator;
    private Button mNextBtn;
    private View mToastBtnView;
    private int[] mColorBg;
    /**
     * These icon arrays run in parallel with the intro string and colour resources, indexed by
     * page 0 to 4. getIntroductionViews reads index 0 to 4 of each, so every array and resource
     * must hold at least five entries.
     */
    private int[] colorBgTop, colorBgBottom, intro_icons = { R.drawable.phone, R.drawable.password_new,
            R.drawable.database, R.drawable.graph_down, R.drawable.security };
    private int[] intro_icons_bg = { R.drawable.paper_plane_bg, R.drawable.keyboard_bg, R.drawable.phone_bg,
    R.drawable.save_bg, R.drawable.data_bg };

    private Button mRetryBtn, mNewUserBtn, mMiuiPermEnableBtn, mMiuiPermDoneBtn, mMiuiPermNoBtn;
    private Button mMiUiInternetPermEnableBtn, mMiUiInternetPermDoneBtn;
    private ImageButton mImgBtnPrevious;
    private TextView statusText, statusTopText, mMiUiDialogTitle, mMiUiDialogText, mMiUiInternetDialogTitle, mMiUiInternetDialogText;
    private ProgressBar statusProgressBar, statusTopProgressBar;
    private ButtonsBar mButtonsBar;
    private RelativeLayout statusContainer, mProfileLayout, mSplashMainLayout;

    private LinearLayout mProgressContainer;

    /**
     * Written to the saved-instance bundle, read back in onCreate, and zeroed whenever cancel or
     * back resets the flow.
     */
    private long lastTimeStamp = 0;
    private ListView mListView;
    private ImageView mCancel, mMiuiSettingsIV, mMiUiInternetSettingsIV;
    private ArrayList<Row> mList;
    private LocalBroadcastManager localBroadcastManager;
    private ListAdapter mListAdapter;

    private DBHelper mDBHelper;
    private ArrayList<WalnutMUserProfile> mProfiles;
    private LinearLayout mListContainerLL;
    /**
     * Wall-clock milliseconds taken each time a data read is started, whether parseFromProvider
     * starts it or one of the permission-dialog buttons does.
     */
    private long parseStartTime = 0;
    private ViewPager mViewPager;
    SimplePagerAdapter mPagerAdapter;
    /**
     * Holds the profile picked from the backup list, replaced by the full copy once getProfile
     * succeeds. After recreation only its uuid and three counts are rebuilt. While it is non-null,
     * updateNotificationConfig leaves the summary preferences alone, so settings restored from the
     * profile are kept.
     */
    private WalnutMUserProfile mSelectedProfile;

    /**
     * True between onStop and onStart. showAccounts and the play-services activity result check it
     * so the account chooser is not launched, and state is not replayed, while the activity is
     * hidden.
     */
    private boolean isStopped = false;
    /**
     * Copies of the arguments of the last accepted parseFromProvider call, with -1 and false as
     * defaults. The permission-dialog buttons and the state-16 replay in processState use them to
     * start the read with the same values.
     */
    private long mTimeStamp = -1;
    private boolean mContinueFromRestore = false;
    /**
     * Taken from the AppVersion attribute in getProfile (0 when absent) and passed to the restore
     * service by restoreProfile.
     */
    private int selectedProfileAppVersion = 0;
    /**
     * Each is non-null only while its request is in flight. getUserProfiles and getProfile build a
     * new task only when the field is null. onPostExecute, the cancel dialog and onDestroy set it
     * back to null.
     */
    private AsyncTask mGetUserTask = null, mGetProfileTask = null;
    /**
     * disabledAccounts comes from the profile attributes in getProfile. It survives recreation
     * through the bundle and is handed to the restore service together with the profile.
     */
    private String mOtp = null, disabledAccounts = null;
    /**
     * Remote-config default for summary_stat. In updateNotificationConfig the value 3 turns the
     * daily summary preference on.
     */
    private final long FIREBASE_DEFAULT_SUMMARY_STAT_VALUE = 3;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private PermissionModel mPermissionModel;
    private WalnutApp walnutApp;
    /**
     * Assigned by checkForPermissions. It stays null until the permission check first runs, and
     * until then onRequestPermissionsResult has nothing to forward to.
     */
    private RequestPermissionResultListener mPermissionResultListener = null;
    /**
     * A null field means that dialog is not currently up. showInternetPermissionDialog checks both
     * fields, so it never opens while the other dialog exists.
     */
    private AlertDialog mMiuiInternetPermDialog = null, mMiuiPermDialog = null;

    /**
     * Handles broadcasts from the service. Apart from the SMS-permission request, each branch
     * re-reads the saved setup state, so a broadcast arriving in a state it does not expect is
     * ignored.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("walnut.app.WALNUT_PROGRESS".equals(intent.getAction()) || TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_PROGRESS_RESTORE")) {
                // Progress is applied only in states 14, 7 and 8. These are the states set just
                // before the read-data service or the profile restore is started.
                if((getSetupState() == 14)
                        || (getSetupState() == 7)
                        || (getSetupState() == 8)) {
                    // The first progress broadcast switches the screen from the account list to
                    // the intro pages and shows their description text again.
                    if(mListContainerLL.getVisibility() == View.VISIBLE) {
                        mListContainerLL.setVisibility(View.GONE);
                        notifyPagerItem(true);
                    }
                    // Page 0 is already in mViews, so only pages 1 to 4 are appended, and the size
                    // check makes sure this happens only once.
                    if(mViews.size() != mTempView.size()) {
                        mViews.addAll(mTempView.subList(1,mTempView.size()));
                        mPagerAdapter.notifyDataSetChanged();
                    }

                    if(statusContainer.getVisibility() == View.VISIBLE) {
                        statusContainer.setVisibility(View.GONE);
                    }
                    if(mProfileLayout.getVisibility() == View.GONE) mProfileLayout.setVisibility(View.VISIBLE);
                    if(mProgressContainer.getVisibility() != View.VISIBLE) {
                        showProgressContainer();
                    }
                    if(mBottomNavLayout.getVisibility() == View.GONE) {
                        mIndicator.setVisibility(View.VISIBLE);
                        mBottomNavLayout.setVisibility(View.VISIBLE);
                    }
                    String progressText = intent.getStringExtra("walnut.app.WALNUT_PROGRESS_EXTRA_STRING");
                    String prefix = intent.getStringExtra("walnut.app.WALNUT_PROGRESS_EXTRA_STRING_PREFIX");
                    // The optional prefix replaces the default label. Without a prefix, the label
                    // depends on whether this is a fresh read or a restore.
                    if(prefix != null) statusTopText.setText(prefix + " " + progressText);
                    else {
                        if("walnut.app.WALNUT_PROGRESS".equals(intent.getAction()))
                            statusTopText.setText(getString(R.string.sms_entries_text) + " " + progressText);
                        else
                            statusTopText.setText(getString(R.string.restoring_txn_progress) + " " + progressText);
                    }
                    // Progress text is expected as "done/total". For example, "120/450" sets the
                    // max to 450 and the progress to 120. Any other shape leaves the bar
                    // unchanged, and both parts must be integer text for Integer.valueOf.
                    String[] pToM = progressText.split("/");
                    if(pToM.length == 2) {
                        if(statusTopProgressBar.getMax() != Integer.valueOf(pToM[1])) statusTopProgressBar.setMax(Integer.valueOf(pToM[1]));
                        statusTopProgressBar.setProgress(Integer.valueOf(pToM[0]));
                    }
                }
            }
            else if("walnut.app.WALNUT_FINISH".equals(intent.getAction()) ) {
                // Completion is acted on only in state 15, the same state in which processState
                // calls doneParsing.
                if(getSetupState() == 15)
                    doneParsing();
            }
            else if("walnut.app.REQUEST_FOR_READ_SMS_PERM".equals(intent.getAction())) {
                showRequestSmsPermissionDialog();
            }
            else if(TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_RESTORE")) {
                Log.e(TAG, "In WALNUT_UPDATE_RESTORE " + getSetupState());
                // In state 9 the read resumes from the stored Pref-RestoreLastSmsTime with
                // continueFromRestore true. parseFromProvider accepts state 9, so the read starts.
                if(getSetupState() == 9) {
                    final long timestamp = sp.getLong("Pref-RestoreLastSmsTime", 0);
                    parseFromProvider(timestamp,true);
                }
                else if(getSetupState() == 11) {
                    // In state 11 the retry and new-user buttons are shown with the offline text,
                    // and the retry handler has its own branch for state 11.
                    mButtonsBar.setVisibility(View.VISIBLE);
                    statusContainer.setVisibility(View.VISIBLE);
                    statusProgressBar.setVisibility(View.GONE);
                    statusText.setText(getResources().getString(R.string.offline));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- OnCreateView -----------");
        // sp has to be assigned before anything calls getSetupState, which reads from it. The
        // restore log and the service-reset check below both depend on it.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setContentView(R.layout.activity_splash);

        if(null != savedInstanceState) {
            // Only the uuid, the three counts and the disabled accounts are rebuilt. That is
            // enough for getProfile, which needs the uuid, and restoreProfile, which needs the
            // counts.
            lastTimeStamp = savedInstanceState.getLong("lastTimeStamp");

            String restoreUuid = savedInstanceState.getString("profile_uuid");
            if (restoreUuid != null) {
                mSelectedProfile = new WalnutMUserProfile();
                mSelectedProfile.setDeviceUuid(restoreUuid);
                mSelectedProfile.setTransactionCount(savedInstanceState.getLong("TxnCnt"));
                mSelectedProfile.setStatementCount(savedInstanceState.getLong("StmtCnt"));
                mSelectedProfile.setEventCount(savedInstanceState.getLong("EventCnt"));
                disabledAccounts = savedInstanceState.getString("DisabledAccounts");
            }
            Log.i(TAG, "---------- Restoring from savedInstance ------  " + getSetupState());
        }

        // Reset service if there was any crash/killing
        if((getSetupState() == 8) || (getSetupState() == 14)) {
            // A start in state 8 or 14 means a restore or read job was left in flight. The
            // ResetSetupState action asks WalnutService to clear it before the state is replayed.
            Intent resetServiceIntent = new Intent(SplashActivity.this, WalnutService.class);
            resetServiceIntent.setAction("ResetSetupState");
            startService(resetServiceIntent);
        }
        walnutApp = (WalnutApp) getApplication();
        mDBHelper = walnutApp.getDbHelper();

        // Remote config is used only when a FirebaseApp is initialised. If getInstance throws
        // IllegalStateException, the field stays null, and every later use checks for null.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            try {
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            }catch (IllegalStateException exception) {
                mFirebaseRemoteConfig = null;
                Crashlytics.logException(exception);
            }
        }
        if(mFirebaseRemoteConfig != null) {
            // Set default Remote Config parameter values
            final Map<String, Object> remoteConfigDefaults = new HashMap<>();
            remoteConfigDefaults.put("summary_stat", FIREBASE_DEFAULT_SUMMARY_STAT_VALUE);
            mFirebaseRemoteConfig.setDefaults(remoteConfigDefaults);
        }

        mList = new ArrayList<>();
        mListContainerLL = (LinearLayout) findViewById(R.id.list_container_ll);
        mListView = (ListView) findViewById(R.id.list_view);
        mListAdapter = new ListAdapter(this, mList);
        mListView.setAdapter(mListAdapter);
        // What a row click does depends on the state. In state 0 or 4 the clicked row's name
        // becomes the credentials and the profile list is fetched again. In state 3 the rows are
        // backups followed by the new-profile row.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                if ((getSetupState() == 0) || (getSetupState() == 4)) {
                    mButtonsBar.setVisibility(View.GONE);
                    walnutApp.setCredentials(mList.get(position).accountName);
                    mListAdapter.setSelected(mList.get(position).accountName, mList.get(position).syncTime);
                    mListAdapter.notifyDataSetChanged();
                    setSetupState(2);
                    getUserProfiles();
                }
                else if (getSetupState() == 3) {
                    // State 5 has to be set before parseFromProvider runs, because that method
                    // only acts in states 12, 10, 5, 9 and 16.
                    setSetupState(5);
                    mListAdapter.setSelected(mList.get(position).accountName, mList.get(position).syncTime);
                    mListAdapter.notifyDataSetChanged();
                    // showProfiles always appends the new-profile row last, so any other row
                    // carries a profile to fetch. The last row starts a fresh read only if its
                    // label really is new_profile_text.
                    if((position != mList.size()-1) && (mProfiles != null)) {
                        mSelectedProfile = mList.get(position).profile;
                        getProfile(mSelectedProfile);
                    } else {
                        if(TextUtils.equals(mList.get(position).accountName, getResources().getString(R.string.new_profile_text)))
                            parseFromProvider(-1,false);
                    }
                }
            }
        });

        mBottomNavLayout = (LinearLayout)findViewById(R.id.bottomNavLayout);
        mProfileLayout = (RelativeLayout)findViewById(R.id.profile_layout);
        mSplashMainLayout = (RelativeLayout)findViewById(R.id.main_layout);
        statusContainer = (RelativeLayout)findViewById(R.id.status_container);
        mProgressContainer = (LinearLayout)findViewById(R.id.progress_container);
        Util.adjustCutoutDisplay(mProgressContainer);
        statusText = (TextView)findViewById(R.id.status_text);
        statusProgressBar = (ProgressBar)findViewById(R.id.status_progress);
        mSplashDoneSnackBar = (ButtonsBar) findViewById(R.id.splash_snackbar);
        statusTopText = (TextView) findViewById(R.id.status_top_text);
        statusTopProgressBar = (ProgressBar)findViewById(R.id.status_top_progress);
        mCancel = (ImageView)findViewById(R.id.cancel_iv);
        // The cross icon only opens a confirmation dialog. All stopping and resetting happens in
        // that dialog's OK handler.
        mCancel.setOnClickListener((v) -> showCancelParseDialog());
        mButtonsBar = (ButtonsBar)findViewById(R.id.buttons_bar);
        mRetryBtn = (Button)findViewById(R.id.retry_btn);
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonsBar.setVisibility(View.GONE);
                // Retry repeats whatever failed. In states 2 and 4 it fetches the profile list
                // again. In states 5 and 6 it fetches the chosen profile again. In state 11 it
                // retries the restore if a profile is known, and otherwise goes back to the
                // profile list.
                if((getSetupState() == 2) || (getSetupState() == 4)) {
                    setSetupState(2);
                    getUserProfiles();
                }else if((getSetupState() == 5) || (getSetupState() == 6)) {
                    getProfile(mSelectedProfile);
                }else if(getSetupState() == 11){
                    if(mSelectedProfile != null) {
                        setSetupState(7);
                        restoreProfile(mSelectedProfile);
                    }else {
                        setSetupState(2);
                        hideProgressContainer();
                        showProfileView();
                        getUserProfiles();
                    }
                }
            }
        });
        mNewUserBtn = (Button)findViewById(R.id.new_user_btn);
        mNewUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonsBar.setVisibility(View.GONE);
                // Starting fresh is allowed only from the listed states. Setting state 10 first
                // lets parseFromProvider's state check pass, and the timestamp -1 marks that there
                // is no backup.
                if((getSetupState() == 2)
                        || (getSetupState() == 4)
                        ||(getSetupState() == 11)
                        || (getSetupState() == 6)) {
                    setSetupState(10);
                    parseFromProvider(-1,false);
                }
            }
        });
        mImgBtnPrevious = (ImageButton)findViewById(R.id.imgbtn_prev);
        mImgBtnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides itself once the pager reaches page 0.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                mImgBtnPrevious.setVisibility((mViewPager.getCurrentItem()) ==
                        0 ? View.GONE : View.VISIBLE);
            }
        });
        mToastBtnView = findViewById(R.id.btn_next_layout);
        mNextBtn = (Button)findViewById(R.id.btn_next);
        // This overlay sits on top of the disabled Next button on the last page until setup
        // reaches state 15. A tap explains whether the app is still reading or restoring.
        mToastBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getSetupState() == 14) {
                    Toast.makeText(SplashActivity.this, getResources().getString((R.string.parsing_in_progress_toast_msg)), Toast.LENGTH_SHORT).show();
                }
                else if (getSetupState() == 7) {
                    Toast.makeText(SplashActivity.this, getResources().getString((R.string.profile_restore_in_progress_toast_msg)), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 0, before the profile screen is shown and outside states 15 and 2, Next
                // first runs the permission check. If permissions are granted, the account chooser
                // opens.
                if((mViewPager.getCurrentItem() == 0) && (mProfileLayout.getVisibility() == View.GONE) && (getSetupState() != 15) && (getSetupState() != 2)){
                    checkForPermissions();
                }else {

                    // On page 4 the button finishes only in state 15. In every other state it just
                    // keeps the got_it label.
                    if(mViewPager.getCurrentItem() == 4) {
                        mNextBtn.setText(getResources().getString(R.string.got_it));
                        if(getSetupState() == 15) finishUp();
                    }else {
                        mNextBtn.setEnabled(true);
                        mToastBtnView.setVisibility(View.GONE);
                        mNextBtn.setText(getResources().getString(R.string.next));
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                    }
                }
            }
        });

        mColorBg = getResources().getIntArray(R.array.intro_color_bg);
        mTempView = getIntroductionViews();
        mViews = new ArrayList<>();
        // The pager starts with the first page only, so the user cannot swipe ahead until reading
        // or restoring reports progress.
        mViews.add(mTempView.get(0));

        mViewPager = (ViewPager)findViewById(R.id.viewPager);
        mPagerAdapter = new SimplePagerAdapter(mViews);
        mViewPager.setAdapter(mPagerAdapter);

        mIndicator = (InkPageIndicator)findViewById(R.id.pagerIndicator);
        mIndicator.setViewPager(mViewPager);
        ViewTreeObserver vto = mViewPager.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = mViewPager.getViewTreeObserver();
                // The listener removes itself on its first call, so the first page's icon
                // animation is queued once after the pager's first layout.
                // removeOnGlobalLayoutListener needs API 16, which is why the older method is used
                // below that.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    obs.removeOnGlobalLayoutListener(this);
                }
                else
                {
                    obs.removeGlobalOnLayoutListener(this);
                }
                animateView(0);

            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The scroll position and fraction drive both the background colour blend and the
                // page fades.
                animateShadesAndViews(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Arriving on page 1 while the profile screen is hidden and setup is not finished
                // opens the profile screen instead of animating the page.
                if((mViewPager.getCurrentItem() == 1) && (mProfileLayout.getVisibility() == View.GONE) && (getSetupState() != 15)) {
                    showProfileView();
                }else{
                    if(position == 4) {
                        mNextBtn.setText(getResources().getString(R.string.got_it));
                        // On the last page, Next stays disabled, with the toast overlay on top,
                        // until setup reaches state 15.
                        if(getSetupState() != 15){
                            mNextBtn.setEnabled(false);
                            mToastBtnView.setVisibility(View.VISIBLE);
                        }else {
                            mNextBtn.setVisibility(View.VISIBLE);
                        }
                    }else {
                        mNextBtn.setText(getResources().getString(R.string.next));
                        mNextBtn.setEnabled(true);
                        mToastBtnView.setVisibility(View.GONE);
                        mNextBtn.setVisibility(View.VISIBLE);
                    }
                    animateView(position);
                }

                mImgBtnPrevious.setVisibility((position) ==
                        0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPermissionModel = PermissionModel.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so broadcasts reach this activity for its
        // whole lifetime, including while it is stopped.
        localBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutUpdatesIntentFilter());

        //get remote config values
        if (mFirebaseRemoteConfig != null) {
            // The argument is the cache expiry in seconds, so values fetched within the last hour
            // are reused rather than fetched again.
            long cacheExpiration = 3600;
            // The listener is tied to this activity and skips its work while the activity is
            // finishing. updateNotificationConfig runs after a failed fetch too, so the defaults
            // or the last activated values still get applied.
            mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, task -> {
                if(!isFinishing()) {
                    if (task.isSuccessful()) {
                        Log.i(TAG, "Config Fetch Succeeded");
                        mFirebaseRemoteConfig.activateFetched();
                    } else {
                        Log.i(TAG, "Config Fetch Failed");
                    }

                    updateNotificationConfig();
                }
            });
        }

        Tracker mTracker = ((WalnutApp) getApplication()).getTracker();
        mTracker.setScreenName(TAG);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Maps the remote summary_stat to the daily-summary preference, but only before any profile is
     * selected. The raw value is always stored under Pref-SummaryStatRemoteConfig. Values 2 and 4
     * turn the daily summary off, 3 turns it on, and 5 turns it on and also sets the update time.
     * Any other value leaves the flag untouched.
     */
    private void updateNotificationConfig() {
        if (mFirebaseRemoteConfig != null && mSelectedProfile == null) {
            long stat = mFirebaseRemoteConfig.getLong("summary_stat");
            Log.d(TAG, "updateNotificationConfig stat: " + stat);

            sp.edit().putLong("Pref-SummaryStatRemoteConfig", stat).apply();
            switch ((int)stat) {
                case 2:
                    sp.edit().putBoolean(getString(R.string.pref_daily_summary_key), false).apply();
                    break;
                case 3:
                    sp.edit().putBoolean(getString(R.string.pref_daily_summary_key), true).apply();
                    break;
                case 4:
                    sp.edit().putBoolean(getString(R.string.pref_daily_summary_key), false).apply();
                    break;
                case 5:
                    // For stat 5, the calendar keeps today's date in the Asia/Calcutta zone but
                    // sets the time to exactly 11:00:00.000. That moment is stored as epoch
                    // milliseconds in the summary update time preference.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
                    calendar.set(Calendar.HOUR_OF_DAY, 11);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    sp.edit().putLong(getString(R.string.pref_summary_update_time_key), calendar.getTimeInMillis()).apply();
                    sp.edit().putBoolean(getString(R.string.pref_daily_summary_key), true).apply();
                    break;
            }

            // Called for every mapped or unmapped value, so the analytics dimension reflects
            // whatever preferences are now stored.
            walnutApp.updateSummaryStatusCustomDimension(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i(TAG, "---------- onStart -----------");
        isStopped = false;

        // The result is stored on every start. When Play Services are missing, onStart returns
        // here, and checkPlayServices runs processState itself, either directly or when its error
        // dialog is cancelled.
        boolean googlePlayServicesAvailable = checkPlayServices();
        Log.i(TAG, "Google Play Services available : " + googlePlayServicesAvailable);
        sp.edit().putBoolean("Pref-LocationServicesAvailable", googlePlayServicesAvailable).apply();

        if(!googlePlayServicesAvailable) return;

        processState();
    }

    private void checkForPermissions() {
        // exitOnDeny(true) is passed to PermissionModel. The grant callback opens the account
        // chooser through showAccounts, whose own state check still applies.
        mPermissionResultListener = mPermissionModel.exitOnDeny(true).checkForPermissions(this, true, new PermissionModel.PermissionsGrantedListenerHelper() {
            @Override
            public void OnPermissionsGranted() {
                showAccounts();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to the listener saved by checkForPermissions. With no listener yet,
        // the result is dropped.
        if(mPermissionResultListener != null) mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Also fills colorBgTop and colorBgBottom, which animateShadesAndViews reads on every scroll.
     * onCreate calls this before the pager gets its adapter, so those arrays are set before any
     * scroll event.
     */
    private ArrayList<View> getIntroductionViews() {
        ArrayList<View> views = new ArrayList<>();
        String[] titleText = getResources().getStringArray(R.array.intro_title_text);
        String[] descriptionText = getResources().getStringArray(R.array.intro_description_text);
        colorBgTop = getResources().getIntArray(R.array.intro_color_bg);
        colorBgBottom = getResources().getIntArray(R.array.intro_color_bg_bottom);
        for (int i=0; i<5; i++) {
            views.add(setupPagerItemView(i, intro_icons_bg[i], intro_icons[i], titleText[i],
                    descriptionText[i], colorBgTop[i], colorBgBottom[i]));
        }
        return views;
    }

    private View setupPagerItemView(int position, int drawable, int iconDrawable, String title, String description,
                                    int colorTop, int colorBottom) {
        // Inflated with no parent and attachToRoot false, because the pager adapter adds each page
        // to the pager itself.
        View layout = getLayoutInflater().inflate(R.layout.layout_splash_intro, null,false);
        ImageView iconBg = (ImageView) layout.findViewById(R.id.imgViewBg);
        ImageView icon = (ImageView) layout.findViewById(R.id.imgView);
        TextView titleText = (TextView) layout.findViewById(R.id.title_text);

        TextView descriptionText = (TextView) layout.findViewById(R.id.text);

        iconBg.setImageDrawable(getResources().getDrawable(drawable));
        icon.setImageDrawable(getResources().getDrawable(iconDrawable));
        titleText.setText(title);
        descriptionText.setText(description);
        return layout;
    }

    /**
     * Replays the saved state after a start or a play-services result. The checks are separate
     * ifs, not else-ifs, so a state changed by one block is seen by the ones after it. For
     * example, state 6 with no selected profile becomes 0, and then the last block sends the
     * Bounce stat in the same call.
     */
    public void processState() {
        Log.i(TAG,"Setup State = " + getSetupState());
        if(getSetupState() == 6) {
            if(mSelectedProfile != null)
                getProfile(mSelectedProfile);
            else
                setSetupState(0);
        }

        if(getSetupState() == 9) {
            final long timeStamp = sp.getLong("Pref-RestoreLastSmsTime", 0);
            parseFromProvider(timeStamp, true);
        }

        if(getSetupState() == 11) {
            if(mSelectedProfile == null)
                setSetupState(0);
            else
                getProfile(mSelectedProfile);

        }

        // mProfiles lives only in memory. After the activity is recreated it is null, so state 3
        // falls back to 0 instead of showing an empty list.
        if(getSetupState() == 3) {
            if(mProfiles != null)
                showProfiles();
            else
                setSetupState(0);
        }

        // State 5 is replayed only if a profile survived in the bundle. Otherwise setup restarts
        // from 0.
        if(getSetupState() == 5 && mSelectedProfile != null) {
            getProfile(mSelectedProfile);
        } else if (getSetupState() == 5) {
            setSetupState(0);
        }

        if(getSetupState() == 16) {
            // State 16 is set when the user leaves for system settings from the SMS-permission
            // dialog. Here the read is started again with the remembered arguments, and
            // parseFromProvider accepts 16. After recreation those fields are back to -1 and
            // false.
            parseFromProvider(mTimeStamp, mContinueFromRestore);
        }

        if(getSetupState() == 17) {
            // State 17 is set when the enable button in the permission dialog opens the permission
            // manager. On return, the dialog is reopened in update-only mode for the next step.
            showServiceSMSPermissionDialog(true);
        }

        if(getSetupState() == 18) {
            // State 18 is set after the internet-permission failure. It is turned back into 2 and
            // the profile list is fetched again, and no later block in this method matches 2.
            setSetupState(2);
            hideProgressContainer();
            showProfileView();
            getUserProfiles();
        }

        if(getSetupState() == 15) {
            doneParsing();
        }else if(getSetupState() == 0) {
            walnutApp.sendCustomAppStatsHit("NewUserParsedCount", "", 0, 1, "Bounce");
        }
    }

    private void showAccounts() {
        Log.e(TAG, "getSetupState() " + getSetupState());
        // The chooser opens only while the activity is visible and only from states 0, 1, 2, 4 or
        // 11. The state is set to 1 before launch, and the choice comes back in onActivityResult
        // under request 2222.
        if(!isStopped && ((getSetupState() == 1) || (getSetupState() == 0) ||
                           (getSetupState() == 2) || (getSetupState() == 4)
                        || (getSetupState() == 11))){
            Intent intent = WalnutApp.getInstance().getCredentials().newChooseAccountIntent();
            intent.putExtra("overrideTheme", 1);
            setSetupState(1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 2222);
        }
    }

    private void showProfiles() {
        // A null list means the fetch failed. The offline text and retry buttons are shown, and
        // state 4 makes retry and row clicks fetch the list again.
        if(mProfiles == null) {
            mButtonsBar.setVisibility(View.VISIBLE);
            statusContainer.setVisibility(View.VISIBLE);
            statusProgressBar.setVisibility(View.GONE);
            statusText.setText(getResources().getString(R.string.offline));
            setSetupState(4);
        }else {
            mList.clear();
            if(mProfiles.size() > 0) {
                for(WalnutMUserProfile walnutProfile: mProfiles) {

                    // Only profiles with a device name and at least one transaction, statement or
                    // event are listed. The list was already sorted newest sync first in
                    // getUserProfiles.
                    long entries = walnutProfile.getTransactionCount() + walnutProfile.getStatementCount() + walnutProfile.getEventCount();
                    long lastSyncTime = walnutProfile.getSyncTime().getValue();
                    String deviceName = walnutProfile.getDeviceName();
                    // A profile is listed only if it has a device name and a non-zero total of
                    // transactions, statements and events. For example, "office phone" becomes
                    // "Office phone".
                    if(deviceName != null && entries != 0){
                        String deviceNameFirstLetterUpper = deviceName.substring(0, 1).toUpperCase() + deviceName.substring(1);
                        mList.add(new Row(deviceNameFirstLetterUpper, lastSyncTime, walnutProfile));
                    }
                }
            }

            // With at least one backup, state 3 is set and a trailing new-profile row is added,
            // with sync time 0 and no profile, so ListAdapter shows it with an empty date and
            // count. With no backups, state 5 is set first so the fresh read below passes
            // parseFromProvider's state check.
            if(!mList.isEmpty()){
                updateHeader(getResources().getString(R.string.available_backups), false, false, -1, -1);
                setSetupState(3);
                mList.add(new Row(getResources().getString(R.string.new_profile_text), 0, null));
            }else {
                String message = "No profiles found.";
                updateHeader(message, false, false, -1, -1);
                setSetupState(5);
                parseFromProvider(-1,false);
            }

            mListAdapter.notifyDataSetChanged();
        }
    }

    private void getUserProfiles() {
        // A new task is built only when none is running. The status row below is shown on every
        // call, whether a task was started or not.
        if(null == mGetUserTask) {
            if(mMiuiInternetPermDialog != null && mMiuiInternetPermDialog.isShowing()){
                mMiuiInternetPermDialog.dismiss();
                mMiuiInternetPermDialog = null;
            }
            mGetUserTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    try {
                        Walnut walnutApiService = WalnutApp.getInstance().getWalnutApiService();
                        // A stored rules version of -1 means none has been saved. The fixed 417
                        // and the stored version are sent to the backend as they are, and returned
                        // rules are copied into the app.
                        int version = sp.getInt("Pref-RulesVersion", -1);
                        Log.d(TAG, "Checking for rules update... 417, " + version);
                        WalnutMRules rules = walnutApiService.rules().getlatest(417L, (long) version).execute();
                        // A failed rules check is only logged, and the profile fetch below runs
                        // anyway.
                        if((rules != null) && (rules.getRules() != null)) walnutApp.copyNewRules(rules.getRules());
                    }catch (IllegalArgumentException e) {
                        Log.e(TAG, "Error Checking Walnut Rules ", e);
                    }catch (IOException e) {
                        Log.e(TAG, "Error Checking Walnut Rules ", e);
                    }catch (SecurityException se) {
                        Log.e(TAG, "SecurityException : Non-playservice device ", se);
                    }
                    try {
                        // The task returns one of three things: a list of profiles (empty when the
                        // backend sends none), the IOException itself when its message contains
                        // "permission denied" in any case, or null for any other failure.
                        WalnutMUserProfiles returnValue = WalnutApp.getInstance().getWalnutApiService().user().get().execute();
                        if(returnValue.getUserProfiles() != null)
                            return returnValue.getUserProfiles();
                        else
                            return new ArrayList<WalnutMUserProfile>();

                    }catch (IllegalArgumentException e) {
                        Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                        Crashlytics.logException(e);
                        Log.e(TAG, "Error getting User profiles ", e);
                    }catch (IOException e) {
                        Log.e(TAG, "Error getting User profiles " + e);
                        if(!TextUtils.isEmpty(e.getMessage()) && e.getMessage().toLowerCase().contains("permission denied")) {
                            return e;
                        }
                    }catch(SecurityException se) {
                        Log.e(TAG, "Error getting User profiles " + se);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // The field is cleared first, so retry or state replay can start a new task.
                    mGetUserTask = null;
                    if(o != null && !(o instanceof ArrayList)) {
                        if(o instanceof IOException) {
                            mProfiles = null;
                            // A permission-denied IOException sets mProfiles to null. When
                            // WalnutApp.getMiUiVersionProperty is non-empty and the state is 2 or
                            // 5, the state becomes 18 and the internet-permission dialog opens.
                            // processState turns 18 back into a new fetch after the next start.
                            if(!TextUtils.isEmpty(WalnutApp.getMiUiVersionProperty())
                                    && ((getSetupState() == 2) || (getSetupState() == 5))) {
                                setSetupState(18);
                                showInternetPermissionDialog();
                            }
                        }
                    }
                    else {
                        mProfiles = (ArrayList<WalnutMUserProfile>) o;
                        if (mProfiles != null) {
                            // Sorted newest sync first. For example, sync times 200 and 100 list
                            // the 200 profile first, and equal times keep their order.
                            Collections.sort(mProfiles, (lhs, rhs) -> {
                                if (lhs.getSyncTime().getValue() > rhs.getSyncTime().getValue()) {
                                    return -1;
                                } else if (lhs.getSyncTime().getValue() < rhs.getSyncTime().getValue()) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            });
                        }

                        showProfiles();
                    }
                }
            }.execute();
        }

        // This status row is replaced later, either by showProfiles or by the permission-failure
        // path.
        mButtonsBar.setVisibility(View.GONE);
        statusContainer.setVisibility(View.VISIBLE);
        statusProgressBar.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.profile_restore_msg));
        statusProgressBar.setIndeterminate(true);
    }

    private void showInternetPermissionDialog() {
        // The dialog is built only when neither permission dialog is up. It cannot be cancelled,
        // so the enable or done button is the way out.
        if(mMiuiInternetPermDialog == null && mMiuiPermDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogLayout = inflater.inflate(R.layout.miui_internet_permission_layout, null);
            mMiUiInternetDialogTitle = (TextView) dialogLayout.findViewById(R.id.miui_internet_title_text);
            mMiUiInternetDialogText = (TextView) dialogLayout.findViewById(R.id.miui_internet_msg_text);
            mMiUiInternetPermEnableBtn = (Button) dialogLayout.findViewById(R.id.miui_internet_perm_enable_btn);
            mMiUiInternetPermDoneBtn = (Button) dialogLayout.findViewById(R.id.miui_internet_perm_done_btn);
            mMiUiInternetSettingsIV = (ImageView) dialogLayout.findViewById(R.id.miui_internet_perm_settings_iv);
            Glide.with(SplashActivity.this)
                    .load(R.drawable.miui_internet_permission)
                    .into(mMiUiInternetSettingsIV);
            builder.setView(dialogLayout);
            builder.setCancelable(false);
            mMiuiInternetPermDialog = builder.show();
            // Enable opens the firewall manager from WalnutApp.getFirewallManagerIntent. If there
            // is no such screen, it just dismisses the dialog. Either way, the field goes back to
            // null once the dialog is dismissed, so it can be shown again.
            mMiUiInternetPermEnableBtn.setOnClickListener((v) -> {
                Intent intent = WalnutApp.getFirewallManagerIntent(SplashActivity.this);
                if(intent != null) SplashActivity.this.startActivity(intent);
                else {
                    if (mMiuiInternetPermDialog != null && mMiuiInternetPermDialog.isShowing()) {
                        mMiuiInternetPermDialog.dismiss();
                        mMiuiInternetPermDialog = null;
                    }
                }
            });
            // Tapping the settings image acts exactly like the enable button.
            mMiUiInternetSettingsIV.setOnClickListener((v) -> mMiUiInternetPermEnableBtn.callOnClick());
            mMiUiInternetPermDoneBtn.setOnClickListener((v) -> {
                if(mMiuiInternetPermDialog != null && mMiuiInternetPermDialog.isShowing()){
                    mMiuiInternetPermDialog.dismiss();
                    mMiuiInternetPermDialog = null;
                }
            });
        }
    }

    private void getProfile(WalnutMUserProfile profile) {
        // Fetches the full profile by its device uuid and writes its attributes into preferences
        // in the background. As in getUserProfiles, a second call while a task is running only
        // refreshes the status row.
        if(null == mGetProfileTask) {
            mGetProfileTask = new AsyncTask<String, Void, WalnutMUserProfile>() {
                @Override
                protected WalnutMUserProfile doInBackground(String... strings) {
                    try {
                        Walnut walnutBackend_service = WalnutApp.getInstance().getWalnutApiService();
                        // The stat value is the number of listed profiles, or 1 when the list is
                        // not in memory.
                        walnutApp.sendAppStatsHit("ProfileRestored", null, mProfiles != null ? mProfiles.size() : 1);
                        WalnutMUserProfile profile = walnutBackend_service.userProfile().get(strings[0]).execute();
                        try {
                            String attribute = profile.getProfileAttrs();
                            Log.d(TAG, "Attributes received " + attribute);
                            // The profile attributes are a JSON object, and each optX call
                            // supplies a default for a missing key. Any JSONException drops the
                            // whole profile, so null is returned and onPostExecute moves to state
                            // 6 with the retry bar.
                            JSONObject jObject = new JSONObject(attribute);
                            boolean smsEnabled = jObject.optBoolean("ConfigNotification", true);
                            int creditLimit = jObject.optInt("AppGoal",0);
                            int userIncome = jObject.optInt("UserIncome", 0);
                            int dueDaysRemaining = jObject.optInt("BillReminderDays", 2);
                            String summaryUpdatePeriod = jObject.optString("SummaryUpdate", "Daily");
                            long updateTime = jObject.optLong("SummaryTime", 22);
                            boolean dailySummary = jObject.optBoolean("DailySummary", false);
                            boolean weeklySummary = jObject.optBoolean("WeeklySummary", true);
                            long weeklyUpdateTime = jObject.optLong("WeeklySummaryTime", -1);
                            long firebaseSummaryStat = jObject.optLong("FirebaseSummaryStatValue", -1);
                            final String customCategories = jObject.optString("CustomCategories", null);
                            final String customTags = jObject.optString("CustomTags", null);
                            final String accountCycles = jObject.optString("AccountsBillCycleDate", null);
                            int upiNBLimit = jObject.optInt("UpiNBLimit", 10000);
                            disabledAccounts = jObject.optString("DisabledAccounts", null);

                            String mobileNumber = null, userName = null;
                            if (!jObject.isNull("mobile_number") || !jObject.isNull("mobile_number")) {
                                mobileNumber = jObject.optString("mobile_number", null);
                                userName = jObject.optString("name", null);
                                Log.d(TAG, "Username: " + userName + " Mobile No: " + mobileNumber);
                                Otp.setSelf(getApplicationContext(), userName, mobileNumber, false);
                            }

                            // optInt with no default returns 0 when AppVersion is absent, and
                            // restoreProfile passes that on.
                            selectedProfileAppVersion = jObject.optInt("AppVersion");
                            if (customCategories != null) {
                                JSONArray categories = new JSONArray(customCategories);
                                if (categories.length() > 0) {
                                    HashMap<String, CategoryInfo> newInstances = new HashMap<>();
                                    Random random = new Random();
                                    // Each category entry must have a "Category" name. A colour of
                                    // -1, or a missing colour, is replaced by a random accent
                                    // colour. The map is keyed by name, so when two entries share
                                    // a name, the later one wins.
                                    for (int j = 0; j < categories.length(); j++) {
                                        JSONObject category = categories.getJSONObject(j);
                                        String categoryName = category.getString("Category");
                                        int categoryColour = category.optInt("CategoryColor", -1);
                                        if (categoryColour == -1) {
                                            int index = random.nextInt(WalnutResourceFactory.accented_colors.length);
                                            categoryColour = getResources().getColor(WalnutResourceFactory.accented_colors[index]);
                                        }

                                        CategoryInfo categoryInfo = CategoryInfo.newInstanceCustom(getApplicationContext(), categoryName, categoryColour);
                                        newInstances.put(categoryName, categoryInfo);
                                    }

                                    WalnutApp.getInstance().saveCustomCategoriesFromPref(newInstances);
                                }
                            }

                            // The tag table is refreshed before the saved tags are restored into
                            // it, and empty tag strings are skipped.
                            mDBHelper.refreshTagTable(SplashActivity.this.getApplicationContext());
                            if (customTags != null) {
                                JSONArray tags = new JSONArray(customTags);
                                for (int k = 0; k < tags.length(); k++) {
                                    String tag = tags.getString(k);
                                    if (!TextUtils.isEmpty(tag))
                                        mDBHelper.restoreTagData(tag);
                                }
                            }

                            if (accountCycles != null) {
                                JSONArray cycles = new JSONArray(accountCycles);
                                // Each entry becomes an int preference keyed by its account
                                // string. For example, {"BillCycleAccount":"X","BillCycleDate":5}
                                // stores 5 under the key "X".
                                for (int k = 0; k < cycles.length(); k++) {
                                    JSONObject account = cycles.getJSONObject(k);
                                    sp.edit().putInt(account.getString("BillCycleAccount"), account.getInt("BillCycleDate")).apply();
                                }
                            }

                            // Derive the summary settings from SummaryUpdate when no weekly time is stored
                            if (!TextUtils.isEmpty(summaryUpdatePeriod) && updateTime > 0 && weeklyUpdateTime == -1) {
                                // The three cases work as follows. "disabled" sets the daily time
                                // to 22:00 today and the weekly time to 11:00, and turns the daily
                                // summary off. "weekly" moves SummaryTime into the weekly time and
                                // sets daily to 22:00. Any other period keeps SummaryTime, sets
                                // weekly to 11:00 and turns daily on. Only hour and minute are
                                // set, so seconds and milliseconds keep their current values. A
                                // profile with no summary keys takes the last case, because
                                // SummaryTime defaults to 22, which is positive.
                                if(summaryUpdatePeriod.equalsIgnoreCase("disabled")) {
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
                                    calendar.set(Calendar.HOUR_OF_DAY, 22);
                                    calendar.set(Calendar.MINUTE, 0);
                                    updateTime = calendar.getTimeInMillis();

                                    calendar.set(Calendar.HOUR_OF_DAY, 11);
                                    calendar.set(Calendar.MINUTE, 0);
                                    weeklyUpdateTime = calendar.getTimeInMillis();

                                    dailySummary = false;

                                }
                                else if(summaryUpdatePeriod.equalsIgnoreCase("weekly")) {
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
                                    calendar.set(Calendar.HOUR_OF_DAY, 22);
                                    calendar.set(Calendar.MINUTE, 0);
                                    long dailyTime = calendar.getTimeInMillis();
                                    weeklyUpdateTime = updateTime;
                                    updateTime = dailyTime;
                                    dailySummary = false;
                                }
                                else {
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
                                    calendar.set(Calendar.HOUR_OF_DAY, 11);
                                    calendar.set(Calendar.MINUTE, 0);
                                    weeklyUpdateTime = calendar.getTimeInMillis();
                                    dailySummary = true;
                                }
                                weeklySummary = true;
                            }

                            // Only a remote stat of 4 or 5 saved in the profile is carried over.
                            // Any other value stores -1.
                            long firebaseUpdatedSummaryStat = -1;
                            if (firebaseSummaryStat == 4  || firebaseSummaryStat == 5)
                                firebaseUpdatedSummaryStat = firebaseSummaryStat;

                            // A single editor writes every setting, and apply commits them
                            // together.
                            sp.edit().putBoolean("Pref-SMSNotifications", smsEnabled)
                                    .putInt("Pref-Credit-Limit", creditLimit)
                                    .putInt("Pref-User-Income", userIncome)
                                    .putLong(getString(R.string.pref_summary_update_time_key), updateTime)
                                    .putBoolean(getString(R.string.pref_daily_summary_key), dailySummary)
                                    .putBoolean(getString(R.string.pref_weekly_summary_key), weeklySummary)
                                    .putLong(getString(R.string.pref_summary_weekly_update_time_key), weeklyUpdateTime)
                                    .putInt(getString(R.string.pref_bill_reminder_days_key), dueDaysRemaining)
                                    .putLong("Pref-SummaryStatRemoteConfig", firebaseUpdatedSummaryStat)
                                    .putInt(getString(R.string.pref_alert_upi_nb_limit_key), upiNBLimit)
                                    .apply();

                            return profile;
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing Attributes ", e);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error getting User profiles " + e);
                    } catch(SecurityException e) {
                        Log.e(TAG, "Error getting User profiles " + e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(WalnutMUserProfile profile) {
                    mGetProfileTask = null;
                    statusContainer.setVisibility(View.GONE);
                    // On success, state 7 is set and the restore starts at once. restoreProfile
                    // then moves the state to 8. On failure, state 6 shows the offline text and
                    // the retry bar.
                    if(profile != null) {
                        mSelectedProfile = profile;
                        setSetupState(7);
                        restoreProfile(mSelectedProfile);
                    }else {
                        setSetupState(6);
                        mButtonsBar.setVisibility(View.VISIBLE);
                        statusContainer.setVisibility(View.VISIBLE);
                        statusProgressBar.setVisibility(View.GONE);
                        statusText.setText(getResources().getString(R.string.offline));
                    }
                }
            }.execute(profile.getDeviceUuid());
        }
        statusContainer.setVisibility(View.VISIBLE);
        statusProgressBar.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.profile_restore_msg));
        statusProgressBar.setIndeterminate(true);
    }

    private void restoreProfile(WalnutMUserProfile profile) {
        // The state-8 check stops a second restore from starting for the same run. The first
        // argument is the total entry count, for example 10 transactions, 2 statements and 3
        // events give 15.
        if(getSetupState() != 8) {
            setSetupState(8);
            WalnutApp.startServiceToRestoreProfile(profile.getTransactionCount() + profile.getStatementCount() +
                    profile.getEventCount(), profile.getDeviceUuid(), selectedProfileAppVersion, disabledAccounts);
        }
    }

    private void parseFromProvider(long timestamp, boolean continueFromRestore) {

        // Only states 12, 10, 5, 9 and 16 start a read. In any other state the call does nothing,
        // so callers set one of these states first.
        if((getSetupState() == 12)
                || (getSetupState() == 10)
                || (getSetupState() == 5)
                || (getSetupState() == 9)
                || (getSetupState() == 16)){

            //Dimension 5
            String backupExists = "0";
            // A timestamp of -1 means there is no backup. Dimension 5 is then "0", and a random
            // device UUID is stored if none exists yet. Any other timestamp reports "1" and leaves
            // the UUID alone.
            if(timestamp != -1) {
                backupExists = "1";
            }else {
                //Initialize device uuid if not set yet
                String deviceUuid = sp.getString("Pref-Device-Uuid", null);
                if(deviceUuid == null) {
                    deviceUuid = UUID.randomUUID().toString();
                    Log.d(TAG, "Created new Device UUID : " + deviceUuid);
                    sp.edit().putString("Pref-Device-Uuid", deviceUuid).apply();
                }
            }

            walnutApp.sendCustomDimension(5, backupExists);

            // The arguments are remembered here because on WalnutApp.isMIUIV8V9 devices the read
            // is started later by the permission dialog's buttons, and a state-16 replay needs
            // them as well.
            mTimeStamp = timestamp;
            mContinueFromRestore = continueFromRestore;
            parseStartTime = System.currentTimeMillis();
            if (WalnutApp.isMIUIV8V9()) {
                showServiceSMSPermissionDialog(false);
            } else {
                // State 14 is set before the service starts, so the receiver accepts its progress
                // broadcasts. On API 26 and above, startForegroundService is used because
                // background service starts are restricted there.
                setSetupState(14);
                Intent intent = new Intent(SplashActivity.this, WalnutService.class);
                intent.setAction("walnut.service.READ_DATA");
                intent.putExtra("walnut.service.mode", 1);
                intent.putExtra("walnut.service.timestamp", timestamp);
                intent.putExtra("walnut.service.continueFromRestore", continueFromRestore);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    SplashActivity.this.startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    private void showServiceSMSPermissionDialog(boolean updateOnly) {
        // The dialog is built only once, while the field is null. Later calls with updateOnly true
        // only change its text, image and buttons for the second step after the user returns from
        // the permission manager.
        if(mMiuiPermDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogLayout = inflater.inflate(R.layout.miui_apps_permission_layout, null);
            mMiUiDialogTitle = (TextView) dialogLayout.findViewById(R.id.miui_title_text);
            mMiUiDialogText = (TextView) dialogLayout.findViewById(R.id.miui_msg_text);
            mMiuiPermEnableBtn = (Button) dialogLayout.findViewById(R.id.miui_perm_enable_btn);
            mMiuiPermDoneBtn = (Button) dialogLayout.findViewById(R.id.miui_perm_done_btn);
            mMiuiPermNoBtn = (Button) dialogLayout.findViewById(R.id.miui_perm_no_btn);
            mMiuiSettingsIV = (ImageView) dialogLayout.findViewById(R.id.miui_perm_settings_iv);
            Glide.with(SplashActivity.this)
                    .load(R.drawable.permission_dialog)
                    .into(mMiuiSettingsIV);

            String appVersionProperty = WalnutApp.getMiUiVersionProperty();
            String incrementalRelease = WalnutApp.getMiUiIncrementalReleaseProperty();
            // When the version property is "V8" and the incremental release starts with "V8.1",
            // the message is replaced with a fixed hint to look under "Other Permissions".
            if(TextUtils.equals(appVersionProperty, "V8") && incrementalRelease != null && incrementalRelease.startsWith("V8.1")){
                String dialogText = "Enable permission for SMS and Service SMS as below inside \"Other Permissions\" on the next screen.";
                mMiUiDialogText.setText(dialogText);
            }

            builder.setView(dialogLayout);
            builder.setCancelable(false);
            mMiuiPermDialog = builder.show();

            // No records a stat, then dismisses the dialog, sets state 14 and starts the read with
            // the remembered arguments. All of this runs only if the dialog is still showing.
            mMiuiPermNoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String toastText = getString(R.string.service_sms_no_auto_text);
                    Toast.makeText(SplashActivity.this, toastText, Toast.LENGTH_LONG).show();
                    walnutApp.sendAppStatsHit("ServiceSMSenabled", "No", 0);
                    if(mMiuiPermDialog != null && mMiuiPermDialog.isShowing()){
                        mMiuiPermDialog.dismiss();
                        mMiuiPermDialog = null;
                        setSetupState(14);
                        parseStartTime = System.currentTimeMillis();
                        WalnutApp.startServiceToReadData(1, mTimeStamp, mContinueFromRestore);
                    }
                }
            });
            mMiuiPermEnableBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The preference flag is set as soon as enable is tapped, before it is known
                    // whether a permission screen exists.
                    sp.edit().putBoolean("Pref-XiaomiMiui8ServiceSmsPerm", true).apply();

                    Intent intent = WalnutApp.getPermissionManagerIntent(SplashActivity.this);
                    // With a permission manager screen available, state 17 makes processState
                    // reopen this dialog in update-only mode on return. Without one, the message
                    // changes and the done button appears instead.
                    if (intent != null) {
                        setSetupState(17);
                        SplashActivity.this.startActivityForResult(intent, 4479);
                    } else {
                        String toastText = getString(R.string.miui_permission_enable_no_screen_flow);
                        mMiUiDialogText.setText(toastText);
                        Toast.makeText(SplashActivity.this, toastText, Toast.LENGTH_LONG).show();
                        if (mMiuiPermDoneBtn != null)
                            mMiuiPermDoneBtn.setVisibility(View.VISIBLE);
                    }
                }
            });
            mMiuiSettingsIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMiuiPermEnableBtn.callOnClick();
                }
            });
            // Done reports "Yes" and starts the read the same way the No button does.
            mMiuiPermDoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    walnutApp.sendAppStatsHit("ServiceSMSenabled", "Yes", 0);
                    if(mMiuiPermDialog != null && mMiuiPermDialog.isShowing()){
                        mMiuiPermDialog.dismiss();
                        mMiuiPermDialog = null;
                        setSetupState(14);
                        parseStartTime = System.currentTimeMillis();
                        WalnutApp.startServiceToReadData(1, mTimeStamp, mContinueFromRestore);
                    }
                }
            });
        }

        // Update-only mode switches to the second step: the service-SMS title, message and image
        // are shown, enable is hidden, and done and no are both shown.
        if(updateOnly) {
            if(mMiUiDialogTitle != null) mMiUiDialogTitle.setText(getString(R.string.service_sms_title));
            if(mMiUiDialogText != null) mMiUiDialogText.setText(getString(R.string.service_sms_msg));
            if(mMiuiSettingsIV != null) {
                Glide.with(SplashActivity.this)
                        .load(R.drawable.service_sms_permission)
                        .into(mMiuiSettingsIV);}
            if(mMiuiPermDoneBtn != null) mMiuiPermDoneBtn.setVisibility(View.VISIBLE);
            if(mMiuiPermEnableBtn != null) mMiuiPermEnableBtn.setVisibility(View.GONE);
            if(mMiuiPermNoBtn != null) mMiuiPermNoBtn.setVisibility(View.VISIBLE);
        }
    }

    private void showRequestSmsPermissionDialog() {
        // The check at the top skips building the dialog for an activity that is already
        // finishing.
        if(isFinishing()) return;
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(getString(R.string.request_sms_perm_title_text));
        builder.setMessage(getResources().getString(R.string.request_sms_perm_dialog_text) + getString(R.string.bank_dialog_text_2));
        // The button that opens system settings is added only if some activity resolves
        // ACTION_SETTINGS. It sets state 16, so processState restarts the read when the user comes
        // back.
        if(getPackageManager().resolveActivity(intent, 0) != null){
            builder.setPositiveButton(R.string.aquire_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSetupState(16);
                    mNextBtn.setVisibility(View.GONE);
                    startActivity(intent);
                }
            });
        }else {
            builder.setPositiveButton(R.string.ok_text, null);
        }
        if(!isFinishing()) builder.show();
    }

    private void showCancelParseDialog() {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(getResources().getString(R.string.cancel_parse_dialog_msg));
        builder.setPositiveButton(R.string.ok_text, (dialog, which) -> {
            dialog.cancel();
            // In state 14 the running read is cancelled with the same intent shape as the start,
            // plus the cancel extra. In state 8 the profile restore is cancelled instead.
            if ((getSetupState() == 14)) {
                Intent intent1 = new Intent(SplashActivity.this, WalnutService.class);
                intent1.setAction("walnut.service.READ_DATA");
                intent1.putExtra("walnut.service.mode", 1);
                intent1.putExtra("walnut.service.cancel", true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    SplashActivity.this.startForegroundService(intent1);
                } else {
                    startService(intent1);
                }
            }
            if ((getSetupState() == 8)) {
                WalnutApp.startServiceToCancelRestoreProfile();
            }
            // For these states the whole flow is reset: state 0, no credentials, no selection, and
            // the account chooser opens again. State 0 is set before showAccounts so its state
            // check passes.
            if ((getSetupState() == 3) || (getSetupState() == 4)
                    || (getSetupState() == 14) || (getSetupState() == 6)
                    || (getSetupState() == 7) || (getSetupState() == 8)
                    || (getSetupState() == 11)) {
                setSetupState(0);
                lastTimeStamp = 0;
                mSelectedProfile = null;
                walnutApp.setCredentials(null);
                mListAdapter.setSelected(null, 0);
                hideProgressContainer();
                mButtonsBar.setVisibility(View.GONE);
                showAccounts();

                // Cancelling and clearing the tasks stops their onPostExecute from running and
                // lets the next fetch start a new task.
                if (mGetUserTask != null) {
                    mGetUserTask.cancel(true);
                    mGetUserTask = null;
                }
                if (mGetProfileTask != null) {
                    mGetProfileTask.cancel(true);
                    mGetProfileTask = null;
                }
            }
        }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "---------- onStop -----------" + getSetupState());
        // The flag is set before super.onStop and cleared in onStart.
        isStopped = true;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "Back pressed");
        // Back from these states clears the credentials, the selection and the list, then reopens
        // the account chooser. From state 0 it cancels the activity. In every other state the
        // press is ignored, because super.onBackPressed is never called.
        if(getSetupState() == 3  || getSetupState() == 4
                || getSetupState() == 6 || getSetupState() == 1) {
            setSetupState(0);
            lastTimeStamp = 0;
            mSelectedProfile = null;
            walnutApp.setCredentials(null);
            mProfileLayout.setVisibility(View.GONE);
            mList.clear();
            mListAdapter.notifyDataSetChanged();
            mButtonsBar.setVisibility(View.GONE);
            showAccounts();
        }else if(getSetupState() == 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
    }

    /**
     * Null text leaves the current text as it is. A progress of -1 keeps the bar's current values,
     * and progressBar false hides the bar.
     */
    private void updateHeader(String text, boolean progressBar, boolean indeterminate, int progress, int max){
        if(text != null) {
            statusContainer.setVisibility(View.VISIBLE);
            statusText.setText(text);
            statusText.setVisibility(View.VISIBLE);
        }
        if(progressBar) {
            statusProgressBar.setVisibility(View.VISIBLE);
            statusProgressBar.setIndeterminate(indeterminate);
            if(progress > -1) {
                statusProgressBar.setProgress(progress);
                statusProgressBar.setMax(max);
            }
        }else {
            statusProgressBar.setVisibility(View.GONE);
        }
    }

    private void doneParsing() {

        // Makes sure all five pages are present, then shows the finished pager: status and
        // progress hidden, descriptions visible, navigation shown and Next enabled.
        if(mViews.size() != mTempView.size()) {
            mViews.addAll(mTempView.subList(1, mTempView.size()));
            mPagerAdapter.notifyDataSetChanged();
        }
        statusContainer.setVisibility(View.GONE);
        if(mProgressContainer.getVisibility() == View.VISIBLE) {
            hideProgressContainer();
        }
        notifyPagerItem(true);

        mIndicator.setVisibility(View.VISIBLE);
        mBottomNavLayout.setVisibility(View.VISIBLE);
        mButtonsBar.setVisibility(View.GONE);
        mNextBtn.setEnabled(true);
        mToastBtnView.setVisibility(View.GONE);
        mProfileLayout.setVisibility(View.GONE);
    }

    private void finishUp() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification with id 54322 before finishing.
        mNotificationManager.cancel(54322);
        if(!warningNotificationShown) {
            //Warn the user when only few SMS could be parsed
            StringBuilder notificationText = new StringBuilder();
            boolean showNotification;
            final long smsDBparseCount = mDBHelper.getSmsParsedCount();
            // With fewer than 10 parsed SMS, a warning is shown, and its text depends on the total
            // SMS count. For example, 4 parsed of 30 messages gives the first text, and 4 of 200
            // gives the second. With 10 or more parsed, the activity finishes at once.
            if (smsDBparseCount < 10) {
                final long totalMessages = mDBHelper.getSmsCount();
                showNotification = true;
                if (totalMessages < 50) {
                    Log.i(TAG, "Not enough biz messages");
                    notificationText.append("You don't have enough biz messages in your SMS inbox, maybe this is a new phone or you have deleted them. \nDon't worry, from now on Walnut will take care of this. Data will show up when you get the SMSs over next few days");
                }else {
                    Log.i(TAG, "Not enough parsed messages");
                    notificationText.append("Walnut could not find much info in your SMS inbox. Don't worry, we are constantly adding support for new banks, cards and more and you will automatically get it. \nYou can also report your messages from within the app");
                }
            }else {
                showNotification = false;
            }

            if (showNotification) {
                AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                ab.setTitle("Please Note")
                        .setMessage(notificationText)
                        .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                ab.show();
                // The flag means the next Next press skips this check and finishes directly, even
                // if the dialog was dismissed some other way.
                warningNotificationShown = true;
            }else {
                setResult(RESULT_OK);
                finish();
            }
        }else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "---------- OnSaveInstance ----------- : " + getSetupState());
        super.onSaveInstanceState(savedInstanceState);
        // Saves exactly the fields onCreate reads back. The profile fields are written only when a
        // profile is selected.
        savedInstanceState.putLong("lastTimeStamp",lastTimeStamp);
        if(mSelectedProfile != null){
            savedInstanceState.putString("profile_uuid", mSelectedProfile.getDeviceUuid());
            savedInstanceState.putLong("TxnCnt", mSelectedProfile.getTransactionCount());
            savedInstanceState.putLong("StmtCnt", mSelectedProfile.getStatementCount());
            savedInstanceState.putLong("EventCnt", mSelectedProfile.getEventCount());
            if(disabledAccounts != null) savedInstanceState.putString("DisabledAccounts", disabledAccounts);
        }
    }

    @Override
    public void onDestroy(){
        Log.i(TAG, "---------onDestroy-------");
        super.onDestroy();
        // The receiver is unregistered and both background tasks are cancelled with interruption,
        // so no callback touches this destroyed activity. Only the service-SMS permission dialog
        // is dismissed here.
        if(localBroadcastManager != null) localBroadcastManager.unregisterReceiver(mWalnutReceiver);
        if(mGetUserTask != null) {
            mGetUserTask.cancel(true);
            mGetUserTask = null;
        }
        if(mGetProfileTask != null) {
            mGetProfileTask.cancel(true);
            mGetProfileTask = null;
        }
        if(mMiuiPermDialog != null && mMiuiPermDialog.isShowing()){
            mMiuiPermDialog.dismiss();
            mMiuiPermDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
        boolean accountSelected = false;
        switch (requestCode) {
            case 2222:
                // Request 2222 is the account chooser. A chosen name sets the credentials and
                // state 2 and starts the profile fetch. No name, or no extras, opens the
                // ask-for-email dialog instead.
                if(data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        WalnutApp.getInstance().sendFirebaseEvent("email_selected");
                        walnutApp.setCredentials(accountName);
                        setSetupState(2);
                        getUserProfiles();
                        accountSelected = true;
                        showProfileView();
                    }
                }

                // If no account is selected by any reason, ask for again
                if (!accountSelected) {
                    askForEmailDialog();
                }
                break;
            case 9000:
                // Request 9000 is the Play Services error dialog. commit writes the flag
                // synchronously. Only the not-OK path replays state here, and it skips that while
                // the activity is stopped.
                if (resultCode == RESULT_OK) {
                    final String availableText = getString(R.string.no_play_services_available);
                    Log.i(TAG, availableText);
                    Toast.makeText(getApplicationContext(), availableText, Toast.LENGTH_LONG).show();
                    sp.edit().putBoolean("Pref-LocationServicesAvailable", true).commit();
                } else {
                    final String notAvailableText = getString(R.string.no_play_services_not_available);
                    Log.i(TAG, notAvailableText);
                    Toast.makeText(getApplicationContext(), notAvailableText, Toast.LENGTH_LONG).show();
                    sp.edit().putBoolean("Pref-LocationServicesAvailable", false).commit();
                    if(isStopped) return;
                    processState();
                }
                break;
            // Request 4479 comes back from the permission manager. Nothing is done here, because
            // processState handles state 17 when onStart runs.
            case 4479:
                break;
            default:
                Log.i(TAG, getString(R.string.unknown_activity_request_code_text, requestCode));
                break;
        }
    }

    /**
     * Stops the dialog from being stacked when several results arrive, and is cleared by the
     * dismiss listener.
     */
    private boolean mShowingAskForEmailDialog = false;
    private void askForEmailDialog() {
        if (mShowingAskForEmailDialog) {
            return;
        }

        mShowingAskForEmailDialog = true;
        // State 0 is set so that Allow can open the chooser again through showAccounts' state
        // check. The dialog cannot be cancelled, so the user must pick Allow or Exit.
        setSetupState(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setView(R.layout.email_permission_dialog);
        builder.setCancelable(false);
        builder.setPositiveButton("Allow", (dialog, which) -> showAccounts());
        builder.setNegativeButton("Exit", (dialog, which) -> {
            setResult(RESULT_CANCELED);
            finish();
        })
                .setOnDismissListener(dialog -> mShowingAskForEmailDialog = false)
                .show();
    }

    private boolean checkPlayServices() {
        // Returns true only for ConnectionResult.SUCCESS. For a recoverable error, the error
        // dialog is shown with request 9000 and processState runs if it is cancelled. For an
        // unrecoverable error, processState runs at once.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000);
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        processState();
                    }
                });
                errorDialog.show();
            } else {
                Log.i(TAG, "No PlayServices, This device is not supported.");
                processState();
            }
            return false;
        }
        return true;
    }

    class Row {
        /**
         * accountName is the text shown and is also used to match the selection. The new-profile
         * row uses syncTime 0 and a null profile.
         */
        public Row(String aName, long sTime, WalnutMUserProfile p) { accountName = aName; syncTime = sTime; profile = p; }
        public String accountName;
        public long syncTime = 0;
        public WalnutMUserProfile profile;
    }

    /**
     * The superclass is built without the list, so getCount and getView read the mList reference
     * passed in. Clearing or filling mList and calling notifyDataSetChanged is what refreshes the
     * rows.
     */
    private class ListAdapter extends ArrayAdapter<Row>
    {
        public ListAdapter(Context context, ArrayList<Row> list) {
            super(context, R.layout.account_profile_row);
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) convertView = getLayoutInflater().inflate(R.layout.account_profile_row, parent, false);

            TextView accountTextView = (TextView) convertView.findViewById(R.id.ara_account_name_text_view);
            ImageView accountImageView = (ImageView) convertView.findViewById(R.id.ara_account_image_view);
            TextView syncedTimeText = (TextView) convertView.findViewById(R.id.ara_account_time_text_view);
            TextView trxnCount = (TextView) convertView.findViewById(R.id.ara_account_trxn_text_view);

            Row row = list.get(position);
            accountTextView.setText(row.accountName);
            // A sync time of 0 shows no date. Otherwise the date and year are formatted for the
            // current locale.
            if(row.syncTime != 0)
                syncedTimeText.setText(DateUtils.formatDateTime(getContext(), row.syncTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            else
                syncedTimeText.setText("");
            if(row.profile != null) {
                long entries = row.profile.getTransactionCount() + row.profile.getStatementCount() + row.profile.getEventCount();
                trxnCount.setText("(" + entries + " entries)");
            }
            else
                trxnCount.setText("");

            // The check mark needs both the name and the sync time to match, which tells apart two
            // backups with the same device name.
            if(selectedAccountName != null && TextUtils.equals(list.get(position).accountName, selectedAccountName) && selectedSyncTime == list.get(position).syncTime)
                accountImageView.setVisibility(View.VISIBLE);
            else
                accountImageView.setVisibility(View.INVISIBLE);

            return convertView;
        }

        @Override
        public int getCount() { return list.size(); }

        public void setSelected(String a, long t) { selectedAccountName = a; selectedSyncTime = t;}
        String selectedAccountName;
        long selectedSyncTime;
        ArrayList<Row> list;
    }

    private void animateShadesAndViews(int position, float positionOffset) {
        ColorShades shades = new ColorShades();
        int colorStart, colorEnd;
        // The modulo wraps the end colour. With five colours, position 4 blends toward
        // colorBgTop[0]. ColorShades gets the start colour, the end colour and the scroll
        // fraction, and its generate result becomes one gradient stop.
        colorStart = colorBgTop[position % colorBgTop.length];
        colorEnd = colorBgTop[(position+1 ) % colorBgTop.length];
        shades.setFromColor(colorStart)
                .setToColor(colorEnd)
                .setShade(positionOffset);
        ColorShades shadesSecond = new ColorShades();
        int colorStartSecond, colorEndSecond;
        colorStartSecond = colorBgBottom[position % colorBgBottom.length];
        colorEndSecond = colorBgBottom[(position+1 ) % colorBgBottom.length];
        shadesSecond.setFromColor(colorStartSecond)
                .setToColor(colorEndSecond)
                .setShade(positionOffset);

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {shades.generate(),shadesSecond.generate()});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setCornerRadius(0f);
        // The background gets a new mutated drawable from the constant state when there is one,
        // instead of the gradient object itself.
        if (gd.getConstantState() != null) {
            mSplashMainLayout.setBackgroundDrawable(gd.getConstantState().newDrawable().mutate());
        } else {
            mSplashMainLayout.setBackgroundDrawable(gd);
        }

        // The current page fades as its neighbours appear. For example, an offset of 0.3 gives the
        // current page alpha 0.7 and the next page 0.3. The size checks keep the indexes inside
        // mViews while only page 0 exists.
        if (position != mViews.size() - 1)
            mViews.get(position).setAlpha(1 - positionOffset);
        if (position != 0)
            mViews.get(position -1).setAlpha(positionOffset);
        if (position < mViews.size() - 1) {
            mViews.get(position + 1).setAlpha(positionOffset);
        }
    }

    private void notifyPagerItem(boolean open) {
        // Only pages already in mViews are changed. Pages still waiting in mTempView keep whatever
        // state they had.
        for (int i = 0; i < mViews.size(); i++) {
            animateIntroDescription(mViews.get(i), open);

        }

    }

    private void animateIntroDescription(View view, boolean open) {
        TextView text = (TextView) view.findViewById(R.id.text);

        // Visibility changes at once, while the alpha animates toward 1 or 0.
        text.animate()
                .alpha(open ? 1.0f : 0.0f);
        text.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
    }

    private void showProfileView() {
        // Switches the screen to account and profile selection: the list and status row are shown,
        // the page descriptions are hidden, and the bottom navigation is hidden until progress
        // arrives.
        mSplashDoneSnackBar.setBackgroundColor(getResources().getColor(R.color.snackbar_bg));
        mNextBtn.setText(getResources().getString(R.string.next));
        mListContainerLL.setVisibility(View.VISIBLE);
        statusContainer.setVisibility(View.VISIBLE);
        mProfileLayout.setVisibility(View.VISIBLE);
        notifyPagerItem(false);
        mBottomNavLayout.setVisibility(View.GONE);
    }

    private void animateView(int position) {
        final ImageView imgView = (ImageView) mViews.get(position).findViewById(R.id.imgView);
        // The animation waits for the icon's next layout pass, so the positions used by the shake
        // and reveal are measured. The listener removes itself first so it runs only once.
        imgView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    imgView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    imgView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                if(!isFinishing()) {

                    // Each of the five pages has its own icon animation, and any other position
                    // starts none.
                    switch (position) {
                        case 0:
                            startRotateAnimation(imgView);
                            break;
                        case 1:
                            startShakeAnimation(imgView, 6f);
                            break;
                        case 2:
                            startSlideInRightAnimation(imgView);
                            break;
                        case 3:
                            startSlideInAnimation(imgView);
                            break;
                        case 4:
                            startRevealAnimation(imgView);
                            break;
                    }
                }
            }
        });

    }

    private void startRotateAnimation(View view) {
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.plane_animation);

        Interpolator customInterpolator = new Interpolator() {
            @Override
            public float getInterpolation(float x) {
                // This cubic ease-out, (x-1)^3+1, is fast at first and slows at the end. It gives
                // 0 at x=0, 0.875 at x=0.5 and 1 at x=1.
                return ((x-1)*(x-1)*(x-1)+1);
            }
        };

        rotation.setInterpolator(customInterpolator);
        view.startAnimation(rotation);
    }

    private void startSlideInAnimation(View view) {
        Animation slideUp = AnimationUtils.loadAnimation(this,R.anim.slide_up);
        view.startAnimation(slideUp);
    }

    private void startSlideInRightAnimation(View view) {
        Animation slideIn =  AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        view.startAnimation(slideIn);
    }

    private void startShakeAnimation(final View view, final float rotation) {
        // Each pass swings one degree less and calls itself again when it ends, until the angle
        // reaches 0. Starting at 6, the durations are 200, 175, 150, 125, 100 and 75 ms.
        if (rotation > 0) {
            int centerX = (view.getLeft() + view.getRight()) / 2;
            int centerY = (view.getTop() + view.getBottom()) / 2;
            RotateAnimation rotate = new RotateAnimation(0f, rotation, centerX, centerY);
            rotate.setDuration((int)(200f - (6f - rotation) * 25f));
            rotate.setInterpolator(new CycleInterpolator(this, null));
            rotate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    startShakeAnimation(view, rotation - 1f);
                }
            });
            view.startAnimation(rotate);
        }
    }

    private void startRevealAnimation(View view) {
        // On API 19 and above, a view not attached to a window is skipped, since a circular reveal
        // needs an attached view.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !view.isAttachedToWindow()) return;
        view.setVisibility(View.VISIBLE);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Animation scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
            scaleUp.setDuration(400);
            view.startAnimation(scaleUp);
        }else {
            // The reveal is centred a third of the way across. Its radius reaches the farthest
            // corner from that centre. For example, a 300 by 200 view at the origin has its centre
            // at (100, 100) and radius hypot(200, 100), about 224.
            int cx = (view.getLeft() + view.getRight()) / 3;
            int cy = (view.getTop() + view.getBottom()) / 2;
            float finalRadius = (float) Math.hypot(Math.max(cx, (view.getWidth() - cx)), Math.max(cy, (view.getHeight() - cy)));
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(900);
            anim.start();
        }
    }

    private void showProgressContainer() {
        mProgressContainer.setVisibility(View.VISIBLE);
        // The container slides down from its own height above its place over 500 ms. If it has not
        // been laid out yet, its height is 0 and it just appears.
        TranslateAnimation slideDown = new TranslateAnimation(0f, 0f, -mProgressContainer.getHeight(), 0f);
        slideDown.setDuration(500);
        mProgressContainer.startAnimation(slideDown);
    }

    private void hideProgressContainer() {
        TranslateAnimation slideUp = new TranslateAnimation(0f, 0f, 0f, -mProgressContainer.getHeight());
        slideUp.setDuration(500);
        slideUp.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only when the slide-up ends, so the container stays visible while it
                // animates out.
                mProgressContainer.setVisibility(View.GONE);
            }
        });
        mProgressContainer.startAnimation(slideUp);
    }

    // Onboarding progress is kept in the shared preferences
    public int getSetupState() {
        // Returns 0 when nothing is stored, so a fresh install begins at state 0.
        return sp.getInt("Pref-OnboardingState", 0);
    }

    public void setSetupState(int state) {
        // apply updates the in-memory preferences immediately, so a getSetupState call right after
        // sees the new value, while the disk write happens later.
        sp.edit().putInt("Pref-OnboardingState", state).apply();
    }

}
