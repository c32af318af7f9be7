/*
 * MainActivity is the app's main screen: three tab layouts (inbox, home, payments) stacked in one
 * container and switched by a BottomBar, plus the startup, sync and prompt logic around them.
 * onCreate seeds default preferences, builds the views and, when not restoring state and no
 * reparse is pending, routes the launch intent through handleIncomingIntent. onStart reparses
 * pending SMS data, makes sure a cash account exists and refreshes the layouts. onResume checks
 * Play Services and runs registerUser, which syncs the user, rules, loans and UPI data in the
 * background. Tips and dialogs share the static isSomethingShowingOnScreen flag so that one pop-up
 * waits for another, and child screens started with request codes are routed back to the right
 * layout or reload by onActivityResult.
 */
package com.evdevio.walnut.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMRules;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserNotifications;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.evdevio.walnut.app.adapters.StringAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.CurrencyConversionApi;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.UploadService;
import com.evdevio.walnut.app.loc.views.LOCPrimeIntroActivity;
import com.evdevio.walnut.app.loc.views.LOCTopupEMIActivity;
import com.evdevio.walnut.app.payments.OffersActivity;
import com.evdevio.walnut.app.payments.PaymentHistoryActivity;
import com.evdevio.walnut.app.payments.PaymentService;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.views.InboxLayout;
import com.evdevio.walnut.app.summary.SummaryActivity;
import com.evdevio.walnut.app.prioritysms.views.ProfileActivity;
import com.evdevio.walnut.app.prioritysms.views.SmsSenderActivity;
import com.evdevio.walnut.app.services.GcmRegistrationIntentService;
import com.evdevio.walnut.app.services.WalnutService;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Views.UPIRegistrationActivity;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.evdevio.walnut.app.views.Help;
import com.evdevio.walnut.app.views.ShareHelper;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.jakewharton.rxbinding2.view.RxView;
import com.linearlistview.LinearListView;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class MainActivity extends WalnutActivity {
	/**
	 * Also used as the tracker screen name and as the caller tag handed to the sync services
	 * started from here.
	 */
	final static String TAG = MainActivity.class.getSimpleName();

	public static boolean UPI_CONFIG_FETCHED = false;
	public static String USER_ATTRIBUTES_SENT_V65 = "userAttributesSentV65";
	public static boolean DONT_SHOW_OPTION_MENU = true;
	public static boolean PNB_FIXES = true;

	WalnutApp mWalnutApp;
	private SharedPreferences sp;
	private DBHelper mDBHelper;
	/**
	 * Set true in onCreate and onResume and false in onStop; each posted runnable in this class
	 * checks it so that delayed work does nothing once the activity is stopped.
	 */
	public boolean isRunning = false;

	public CompositeDisposable mDisposable;
	public BottomBar mBottomBar;
	private HomeLayout mHomeLayout;
	private InboxLayout mInboxLayout;
	private PaymentsLayout mPaymentsLayout;

	private Intent storedIntent;
	/**
	 * Becomes true once checkBackendRuleUpdate finishes, with or without an error; until then
	 * every registerUser call, that is every onResume, repeats the whole background sync.
	 */
	private boolean userInfoUpdated = false;
	/**
	 * Set by splashDone; in this class it is only written to the log by verifyOTP.
	 */
	private Boolean newUser = false;
	/**
	 * Marks that showNextTips has started; the delayed calls in onCreate and splashDone check it
	 * so the tip chain is not started twice.
	 */
	private boolean tipFlag = false;
	boolean displayingTip = false;
	/**
	 * In-memory guard so that verifyOTP launches the verification screen once until its 4481
	 * result arrives; the delayed onStart task also skips categorisation while it is set.
	 */
	boolean isOTPDialogShown = false;
	private String deviceUUID;
	private int launchCount;
	private boolean isLaunched;
	private LayoutInflater mInflater;
	/**
	 * Copy of Pref-Reparse-mode read in onCreate; onStart resets both to 0 after acting on it.
	 * While it is non-zero at creation, setupViews skips handleIncomingIntent and the rate and
	 * share prompts, and onNewIntent does not store the intent.
	 */
	private int parseMode;
	private boolean mRetryFetchingConfig = false;
	/**
	 * Set in onCreate when the app had been the default SMS app and no longer is;
	 * handleIncomingIntent then may offer showSpamProtectionOffDialog.
	 */
	private boolean mShowSpamProtection;

	private AlertDialog mPromotionDialog;
	private View mPromotionDialogView;
	private ProgressBar mImageProgressBar;

	private AlertDialog mMiuiPermDialog;
	private Button mMiuiPermEnableBtn;
	private Button mMiuiPermDoneBtn;

	private final int DEFAULT_CORE_THREAD_POOL_SIZE = 1;
	private ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor = null;

	/**
	 * Static, so every MainActivity instance and the static dialog helpers share it; code that
	 * shows a tip or dialog sets it and clears it on dismissal, and other pop-ups check it before
	 * showing.
	 */
	static public boolean isSomethingShowingOnScreen = false;
	/**
	 * Tips currently on screen; each tab selection dismisses every entry still showing and clears
	 * the list.
	 */
	public ArrayList<Help> mCurrentlyShowingTip = new ArrayList<>();

	private Help mTabHelp;
	private Help mPaymentHelp;
	private String mAppIndexTitle = "ATM with cash";

	/**
	 * A dynamic-link intent received before setup completed; onActivityResult replays it through
	 * handleIncomingIntent when the verification result comes back and then clears it.
	 */
	private Intent deepLinkIntent = null;

	/**
	 * Index of the visible tab, 0 inbox, 1 home, 2 payments; it is the default tab for the
	 * BottomBar and the switch used by the FAB listener and notifyLayouts.
	 */
	private int mPosition = 1;

	/**
	 * Registered with the LocalBroadcastManager in onCreate and unregistered in onDestroy; a local
	 * broadcast with this action asks for the search tap target.
	 */
	BroadcastReceiver mShowSearchTapTargetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "Pref-SearchDateTapTarget")){
				showSearchTapTarget();
			}
		}
	};

	/**
	 * Firebase Dynamic Links success callback; data is null when the launch carried no dynamic
	 * link.
	 */
	private OnSuccessListener mInviteListener = new OnSuccessListener<PendingDynamicLinkData>() {
		@Override
		public void onSuccess(PendingDynamicLinkData data) {
			Log.i(TAG, "mInviteListener onSuccess callback :: data : "+data);
			if (data != null) {
				Uri deepLink = data.getLink();

				// Rebuilds the link as an ACTION_VIEW intent limited to this package, so
				// handleIncomingIntent can treat it like any other view intent.
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setPackage(MainActivity.this.getPackageName())
						.setData(deepLink);

				Log.i(TAG, "getInvitation onResult isSuccess");
				Log.d(TAG, "getInvitation intent:"+intent+" DEEPLINK:"+deepLink);
				// The intent is kept only while setup is incomplete; it waits in deepLinkIntent
				// until the verification result in onActivityResult replays it.
				if (!sp.getBoolean("Pref-SetupComplete", false)){
					deepLinkIntent= intent;
				}
			} else {
				Log.i(TAG, "getInvitation: no deep link found.");
			}
		}
	};

	/**
	 * Finds the toolbar search action inside the content view; if the menu has not been inflated
	 * yet the view is null and nothing is shown.
	 */
	private void showSearchTapTarget(){
		final View decorView = MainActivity.this.getWindow().getDecorView();
		final View contentView = decorView.findViewById(android.R.id.content);
		final View searchActionView = contentView.findViewById(R.id.action_search);
		if (searchActionView == null) return;

		// Runs 300 ms later and checks every condition again at that point, since the tap-target
		// setting and the shared pop-up flag may have changed meanwhile.
		searchActionView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (Util.shouldShowTapTarget(MainActivity.this)) {
					if (!MainActivity.isSomethingShowingOnScreen
							&& searchActionView!=null
							&& sp.getInt("Pref-SearchDateTapTarget",0)== Constants.SearchTapTargetStates.SHOW.ordinal()) {
						isSomethingShowingOnScreen = true;
						TapTargetView.showFor(MainActivity.this, TapTarget.forView(searchActionView,
								"Search anything", "Find any note, transaction or sms easily")
										.outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
										.targetCircleColor(R.color.white),  // Specify a color for the target circle
								new TapTargetView.Listener() {
									@Override
									public void onTargetClick(TapTargetView view) {
										super.onTargetClick(view);
										Intent intent = new Intent(MainActivity.this, SearchViewActivity.class);
										// Uses the same request code 4497 as the search menu item,
										// so the search result goes through the same branch of
										// onActivityResult.
										startActivityForResult(intent, 4497);
									}
									@Override
									public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
										super.onTargetDismissed(view, userInitiated);
										// Releases the shared pop-up flag that was taken before
										// showing the target.
										isSomethingShowingOnScreen = false;
									}
								});
						sp.edit().putInt("Pref-SearchDateTapTarget", Constants.SearchTapTargetStates.SHOWN.ordinal()).apply();
					}
				}
			}
		},300);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWalnutApp = WalnutApp.getInstance();
		// When the app reports missing resources the activity shows a blank view and returns
		// before sp and the layouts exist; onStart, onResume, onPause, onStop and onDestroy test
		// the same flag first so they never touch those null fields.
		if (mWalnutApp.mNoResourcesFound) {
			setContentView(new View(this));
			return;
		}

		if (savedInstanceState!=null){
			Log.i(TAG," ------ onCreate --------- with savedInstance");
		}else {
			Log.i(TAG," ------ onCreate --------- without savedInstance");
		}

		setContentView(R.layout.main_activity, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
		}
		// A launcher ACTION_MAIN intent arriving while this activity is not the task root means
		// the app's task already exists; finishing here returns the user to that task instead of
		// stacking a second main screen.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				isRunning = false;
				finish();
				return;
			}
		}

		isRunning = true;
		sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		// First-launch marker; the first run writes it as true.
		isLaunched = sp.getBoolean("Pref-Launched", false);
		if (!isLaunched) {
			Log.i(TAG, "First Launch ! ");
			sp.edit().putBoolean("Pref-Launched", true).apply();
		}

		// The device UUID is generated once and persisted; later runs read it back, and
		// updateWalnutUserInBackground and showBackupStats read the same key.
		deviceUUID = sp.getString("Pref-Device-Uuid", null);
		if (deviceUUID == null) {
			deviceUUID = UUID.randomUUID().toString();
			Log.d(TAG, "Created new Device UUID : " + deviceUUID);
			sp.edit().putString("Pref-Device-Uuid", deviceUUID).apply();
		} else {
			Log.d(TAG, "Existing Device UUID : " + deviceUUID);
		}

		// launchCount keeps the count before this launch, 0 on the first run, while the stored
		// value is incremented; the rate and share prompts in setupViews use this pre-increment
		// value.
		launchCount = sp.getInt("Pref-LaunchCount", 0);
		sp.edit().putInt("Pref-LaunchCount", launchCount + 1).apply();

		// Default daily time is 22:00 today in Asia/Calcutta; only hour and minute are set, so
		// seconds and milliseconds keep the values of the current clock.
		if (!sp.contains(getString(R.string.dailyTime))) {
			//Set default dailyTime
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
			calendar.set(Calendar.HOUR_OF_DAY, 22);
			calendar.set(Calendar.MINUTE, 0);
			sp.edit().putLong(getString(R.string.dailyTime), calendar.getTimeInMillis()).apply();
		}

		// Default summary time is 11:00:00.000. When a summary type was stored earlier, it is
		// carried over into the newer daily and weekly preferences below.
		if (!sp.contains(getString(R.string.summaryTime))) {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
			//set default summary times set to 11 am
			calendar.set(Calendar.HOUR_OF_DAY, 11);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long time = calendar.getTimeInMillis();

			if (sp.contains(getString(R.string.summaryType))) {
				// Starts as true, so every type other than "daily", including an empty or unknown
				// one, is handled as weekly.
				boolean isWeeklySummary = true;

				String summaryType = sp.getString(getString(R.string.summaryType), "");
				if (summaryType.equalsIgnoreCase("weekly")) {
					//summary time is dailytime
					time = sp.getLong(getString(R.string.dailyTime),calendar.getTimeInMillis());
					isWeeklySummary = true;
				} else if (summaryType.equalsIgnoreCase("daily")) {
					sp.edit().putBoolean(getString(R.string.dailyChecked), true).apply();
					isWeeklySummary = false;
				}
				if (isWeeklySummary) {
					//need to set a new summary time for weekly summary
					Calendar calendar1 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
					calendar1.set(Calendar.HOUR_OF_DAY, 22);
					calendar1.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					sp.edit().putLong(getString(R.string.dailyTime), calendar1.getTimeInMillis()).apply();
				}
				// weeklyChecked is written whenever a summary type exists, for "daily" too, which
				// additionally sets dailyChecked.
				sp.edit().putBoolean(getString(R.string.weeklyChecked), true).apply();
			}
			sp.edit().putLong(getString(R.string.summaryTime), time).apply();
		}

		if (!sp.contains(getString(R.string.pref_key_app_theme))) {
			sp.edit().putInt(getString(R.string.pref_key_app_theme), 2).apply();
		}

		parseMode = sp.getInt("Pref-Reparse-mode", 0);

		WalnutApp.setupSync(this);

		mDBHelper = mWalnutApp.getDbHelper();
		mDisposable = new CompositeDisposable();

		mInflater = getLayoutInflater();

		// Only after setup, reports the default-SMS state: custom dimension 7 and the
		// SmsCleanEnabled property become "2" when the app is the default, "3" when it was the
		// default and has been replaced, and "1" when it never was.
		if (sp.getBoolean("Pref-SetupComplete", false)) {
			if (!SmsUtil.isDefaultSmsApp(this)) {
				if (sp.getBoolean("Pref-WasDefaultSmsAppSet", false)) {
					// Clearing the flag makes the revert event fire once; later launches fall into
					// the "1" branch.
					sp.edit().putBoolean("Pref-WasDefaultSmsAppSet", false).apply();
					// getDefaultSmsPackage exists only from KitKat, so older releases send the
					// revert events without the new default app's package name.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						String name = Telephony.Sms.getDefaultSmsPackage(this);
						mWalnutApp.sendAppStatsHit("SmsDefaultReverted", name, 0L);
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.VALUE, name);
						mWalnutApp.sendFirebaseEvent("SmsDefaultReverted", bundle);
					} else {
						mWalnutApp.sendAppStatsHit("SmsDefaultReverted");
						mWalnutApp.sendFirebaseEvent("SmsDefaultReverted");
					}
					mShowSpamProtection = true;
					mWalnutApp.sendCustomDimension(7, "3");
					FirebaseAnalytics.getInstance(this).setUserProperty("SmsCleanEnabled", "3");
				} else {
					mWalnutApp.sendCustomDimension(7, "1");
					FirebaseAnalytics.getInstance(this).setUserProperty("SmsCleanEnabled", "1");
				}
			} else {
				mWalnutApp.sendCustomDimension(7, "2");
				FirebaseAnalytics.getInstance(this).setUserProperty("SmsCleanEnabled", "2");
			}
		}

		// Setup UI
		setupViews(savedInstanceState);

		SingularConfig config = new SingularConfig("SINGULAR_API_KEY", "SINGULAR_SECRET");
		config.facebookAppId = getString(R.string.facebook_app_id);
		Singular.init(getApplicationContext(), config);

		// Only for a signed-in user who needs no verification: groups are synced and each split
		// transaction still stored as incomplete is sent again.
		if (!Otp.isVerificationRequired(this) && mWalnutApp.getCredentials().getSelectedAccountName() != null) {
			PaymentService.startServiceToSyncGroups(this, false);
			ArrayList<SplitTransaction> incompleteSplitTxns = walnutApp.getDbHelper().getIncompleteSplitTransactions();
			for (SplitTransaction splitTransaction : incompleteSplitTxns) {
				SplitApi.createTransaction(this, splitTransaction, walnutApp.getDbHelper(), new SplitApi.OnCompleteListenerHelper() {
					@Override
					public void OnComplete(int result, Bundle data) {
						// A result of 0 is treated as success; groups are synced again only when
						// both the group UUID and the split id came back and the activity is not
						// finishing.
						if (result == 0 && !isFinishing()) {
							String groupUUID = data.getString("GroupUUID");
							long splitTxnId = data.getLong("SplitTxnId", -1);
							if (groupUUID != null && splitTxnId != -1) {
								// startService can throw IllegalStateException when the app may
								// not start a service at that moment; the exception is printed and
								// the sync is skipped.
								try {
									PaymentService.startServiceToSyncGroups(MainActivity.this, false);
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}
		}

		if (sp.getBoolean("Pref-SetupComplete", false)) {
			// Even with a delay of 0 the runnable runs in a later main-thread message, after
			// onCreate returns; isRunning and tipFlag are checked then because splashDone may
			// already have started the chain.
			mBottomBar.postDelayed(() -> {
				if (!MainActivity.this.isRunning || tipFlag) return;
				showNextTips();
			}, 0);
		}

		// On devices where isMIUIV8V9 holds, the service-SMS permission dialog is offered once
		// after setup; the flag is written before the dialog opens, so it is not offered again
		// even if left unanswered.
		if (WalnutApp.isMIUIV8V9() && !sp.getBoolean("Pref-XiaomiMiui8ServiceSmsPerm", false) && sp.getBoolean("Pref-SetupComplete", false)) {
			sp.edit().putBoolean("Pref-XiaomiMiui8ServiceSmsPerm", true).apply();
			showServiceSMSPermissionDialog();
		}

		// From Marshmallow the location permission is mirrored into Pref-LocationPermGiven: "NO"
		// while not granted, "LATER" when granted after having been "NO". Each branch writes only
		// on a change, so the user property is sent once per change; a permission granted from the
		// start is never written.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				if (TextUtils.equals(sp.getString("Pref-LocationPermGiven", ""), "NO")) {
					sp.edit().putString("Pref-LocationPermGiven", "LATER").apply();
					FirebaseAnalytics.getInstance(this).setUserProperty("LocationPermission", "LATER");
				}
			} else {
				if (!TextUtils.equals(sp.getString("Pref-LocationPermGiven", ""), "NO")) {
					sp.edit().putString("Pref-LocationPermGiven", "NO").apply();
					FirebaseAnalytics.getInstance(this).setUserProperty("LocationPermission", "NO");
				}
			}
		}

		// Asks for a pending dynamic link on the launch intent; mInviteListener keeps it when
		// setup is still incomplete, and a failure is only logged.
		FirebaseDynamicLinks.getInstance()
				.getDynamicLink(getIntent())
				.addOnSuccessListener(mInviteListener)
				.addOnFailureListener(this, e -> Log.i(TAG, "getInvitation Failure: no deep link found."));

		//Send Custom Dimensions
		FirebaseAnalytics.getInstance(this).setUserProperty("NotificationsOn",String.valueOf(sp.getBoolean(getString(R.string.notificationsOn), true)));
		// appLock value 1 maps to HideBalance, 2 to AppLock and any other value to Disabled; the
		// label goes to Firebase and to custom dimension 3 below.
		int securityFeatureEnabled = sp.getInt(getString(R.string.appLock),0);
		String securityFeatureEnabledValue = "Disabled";
		if (securityFeatureEnabled == 1){
			securityFeatureEnabledValue = "HideBalance";
		} else if (securityFeatureEnabled == 2){
			securityFeatureEnabledValue = "AppLock";
		}
		FirebaseAnalytics.getInstance(this).setUserProperty("SecurityFeatureEnabled",securityFeatureEnabledValue);

		// Fills promotion slots in mHomeLayout and mPaymentsLayout, so it has to come after
		// setupViews has built them.
		setupPromotions();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Pref-SearchDateTapTarget");
		// Pairs with the unregisterReceiver call in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mShowSearchTapTargetReceiver, intentFilter);

		Tracker tracker = ((WalnutApp)getApplication()).getTracker();
		tracker.setScreenName(TAG);

		// Notification level for custom dimension 2: "0" when notifications are off, "2" when all
		// notifications are enabled, otherwise "1".
		boolean isAllNotificationEnabled = sp.getBoolean(getString(R.string.allNotificationsEnabled),
				false);
		String mValue = "";
		if (!sp.getBoolean(getString(R.string.notificationsOn), true)) {
			mValue = "0";
		} else if (isAllNotificationEnabled) {
			mValue = "2";
		} else {
			mValue = "1";
		}

		if (sp.getBoolean("Pref-SetupComplete", false)) {
			//Make a query for current summary status
			walnutApp.updateSummaryStatusCustomDimension(this);
		}

		tracker.send(new HitBuilders.AppViewBuilder()
				.setCustomDimension(2,mValue)
				.setCustomMetric(1, mWalnutApp.getDbHelper().getSmsParsedCount())
				.build());

		tracker.send(new HitBuilders.AppViewBuilder()
				.setCustomDimension(3,securityFeatureEnabledValue)
				.build());
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG," --------- onNewIntent --------- : "+intent);

		// The intent is stored only when no reparse is pending; setIntent makes later getIntent
		// calls, such as the split check in showNextTips, see the new intent.
		if (parseMode == 0) {
			storedIntent = intent;
		}
		setIntent(intent);
		// Only ACTION_VIEW intents are routed while the activity is already running; other actions
		// arriving here are just stored by setIntent.
		if ((intent != null) && (intent.getAction() != null) && (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW))) {
			handleIncomingIntent(intent);
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Skips everything when the app reported missing resources, since sp and the layouts were
		// never created.
		if (mWalnutApp.mNoResourcesFound) {
			return;
		}

		// Registers the app-index entry for the ATM link that handleIncomingIntent opens, and
		// starts a view action that onStop ends; this runs before the setup check, so it happens
		// before setup too.
		Indexable walnutATM = new Indexable.Builder()
				.setName(mAppIndexTitle)
				.setUrl("walnut://atm")
				.setKeywords("atm", "cash", "near", "walnut")
				.build();

		Task<Void> task = FirebaseAppIndex.getInstance().update(walnutATM);
		task.addOnSuccessListener(aVoid -> Log.d(TAG, "App Indexing API: Successfully added " + mAppIndexTitle + " to index"));
		task.addOnFailureListener(e -> {
			Log.e(TAG, "App Indexing API: Failed to add " + mAppIndexTitle + " to index. " + e.getMessage());
			Crashlytics.logException(e);
		});

		// Record user interaction with our app-indexed content.
		Action viewAction = Actions.newView(mAppIndexTitle, "walnut://atm");
		FirebaseUserActions.getInstance().start(viewAction);

		if (!sp.getBoolean("Pref-SetupComplete", false)) {
			return;
		}

		// Makes sure an account of type 7 exists before the layouts refresh at the end of this
		// method.
		createCashAccount();

		// Reparse sms data if needed
		int reParseMode = sp.getInt("Pref-Reparse-mode", 0);
		// Mode 1 starts the reader directly; modes 2 and 3 go through reParseInternal, which
		// passes the mode on unchanged; any other value does nothing. The stored mode and
		// parseMode are reset afterwards, so each request reparses once.
		switch (reParseMode) {
			case 1:
				WalnutApp.startServiceToReadData(1);
				break;
			case 2:
			case 3:
				reParseInternal(reParseMode);
				break;
			default:
				break;
		}

		sp.edit().putInt("Pref-Reparse-mode", 0).apply();
		parseMode = 0;

		// One second later, if still running, alarms are set up, and categorisation starts unless
		// the verification screen is open.
		mBottomBar.postDelayed(() -> {
			if (!MainActivity.this.isRunning) {
				return;
			}
			WalnutApp.startServiceToSetupAlarms();
			if (!isOtpDialogShown()){
				WalnutApp.startServiceToCategorise();
			}
		}, 1000);
		// Registered here and removed in onStop, so the menu is only rebuilt on preference changes
		// while the activity is started after setup.
		sp.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
		notifyLayouts();

	}

	/**
	 * Launches phone verification once: it is blocked when Pref-VerifyDialogShown is set or when
	 * isOTPDialogShown says a launch is pending. isSilent passes "SilentVerify" to the launch
	 * helper. The 4481 result clears the in-memory flag, sets the preference and continues the tip
	 * chain.
	 */
	public void verifyOTP(boolean isSilent){
		if (!sp.getBoolean("Pref-VerifyDialogShown", false) && !isOTPDialogShown) {
			isOTPDialogShown = true;
			Log.i(TAG, "%%%% New User: " + newUser + " Silent Verification: " + isSilent);
			startActivityForResult(OtpActivity.launchIntentForPhoneVerification(this, isSilent ? "SilentVerify" : null), 4481);
		}
	}

	public boolean isOtpDialogShown() {
		return isOTPDialogShown;
	}

	/**
	 * Runs the startup tip chain one step at a time: phone verification when required and not yet
	 * offered, otherwise the autostart tip once, otherwise the chain ends with displayingTip
	 * false. Each step marks itself done before coming back here, which keeps the recursion
	 * finite.
	 */
	public void showNextTips() {
		sp.edit().putBoolean("ShowToolbarDayView",true).apply();
		tipFlag = true;
		displayingTip = true;
		if (Otp.isVerificationRequired(this) && !sp.getBoolean("Pref-VerifyDialogShown", false)) {
			// When the current intent itself asks for split verification, handleIncomingIntent
			// starts verification, so this step leaves it alone.
			boolean splitVerification = (getIntent() != null && TextUtils.equals(getIntent().getAction(), "SplitEnabledVerifyUser") );
			if (!splitVerification) {
				// Silent verification is chosen whenever Pref-OTP-By-Sms holds a non-empty value.
				if (!TextUtils.isEmpty(sp.getString("Pref-OTP-By-Sms", null))) {
					verifyOTP(true);
				} else {
					verifyOTP(false);
				}
			}
		} else if (!sp.getBoolean("tip_xiaomiAutoStart",false)) {
			showXiaomiTip();
		} else {
			displayingTip = false;
		}
	}

	/**
	 * The preference is written first, so the showNextTips calls from this method and from its
	 * listeners fall through to the last branch. Without a version property the tip is skipped and
	 * the chain continues straight away.
	 */
	private void showXiaomiTip(){
		String versionName = WalnutApp.getMiUiVersionProperty();
		sp.edit().putBoolean("tip_xiaomiAutoStart",true).apply();
		if (versionName == null || TextUtils.isEmpty(versionName)){
			showNextTips();
			return;
		}

		// The tip sits 180 dp above the screen bottom: on a 1920 px tall screen at density 3, 180
		// dp is 540 px, so y is 1380.
		int[] tipLoctIds = {1, Math.round((getResources().getDisplayMetrics().heightPixels -
				Util.dp2px(getResources(), 180)))};
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());
		mXiaomiTip = Help.make(mHomeLayout.getBottomView(), padding, tipLoctIds[1],
				getString(R.string.xiaomi_miui_autostart_message))
				.setPosition(true, true).setActionText(R.string.ok_got_it)
				.setHorizontallyCentered(true)
				.setActionListener((view) -> {
					WalnutApp.openMiuiPermissionActivity(MainActivity.this);
					showNextTips();
				})
				.setDismissListener((view)->{
					// The dismiss listener takes the tip out of the shared list before continuing
					// the chain, so a later tab switch does not dismiss it again.
					mCurrentlyShowingTip.remove(mXiaomiTip);
					showNextTips();
					mXiaomiTip = null;
				})
				.show();
		mCurrentlyShowingTip.add(mXiaomiTip);
	}

	@Override
	public void onResume() {
		if (mWalnutApp.mNoResourcesFound) {
			super.onResume();
			return;
		}

		// Set again before super.onResume because onStop clears it when the activity leaves the
		// screen.
		isRunning = true;
		super.onResume();
		if (!sp.getBoolean("Pref-SetupComplete", false)) {
			return;
		}
		// When Play Services are missing, checkPlayServices either shows a resolution dialog or
		// finishes the activity; the stored availability also keeps registerUser from running.
		boolean available = checkPlayServices();
		Log.i(TAG, "Google Play Services available : " + available);

		sp.edit().putBoolean("Pref-LocationServicesAvailable", available).apply();

		if (available) {
			registerUser(getApplicationContext());
		}
	}


	/**
	 * Repeats the background sync on every resume until userInfoUpdated is set by the rules check.
	 * With no signed-in account it only logs one failed sign-up event, guarded by
	 * fabricSignupEventSent.
	 */
	public void registerUser(Context context) {
		if (userInfoUpdated) {
			return;
		}
		if (mWalnutApp.getCredentials().getSelectedAccountName() != null) {
			try {
				// The loan sync starts first, but the local most recent application is read right
				// after, so the checks below see whatever was stored before that sync.
				LOCService.startServiceToSyncLoanApplication(this, TAG);
			} catch (IllegalStateException e) {
				Log.i(TAG, e.getMessage());
			}

			LoanApplication loanApplication = mWalnutApp.getDbHelper().getMostRecentLoanApplication();
			// Loan statuses 1, 2, 3 and 10 set the offer-seen flag; status 8 fetches drawdowns,
			// and any other application needing documents starts the upload service.
			if (loanApplication != null && (loanApplication.getStatus() == 1
					|| loanApplication.getStatus() == 2
					|| loanApplication.getStatus() == 3
					|| loanApplication.getStatus() == 10)) {
				LOCUtil.setOfferSeenFlag(MainActivity.this, true);
			}

			if (loanApplication!=null && loanApplication.getStatus()==8) {
				LOCApi.SetGetDrawDowns(MainActivity.this, null, null);
			} else if (loanApplication != null && loanApplication.isDocumentUploadRequired()) {
				UploadService.startServiceToUploadDocuments(MainActivity.this);
			}

			// An empty registration id means no token exists yet, so GCM registration starts and
			// the user update waits for a later resume.
			String regId = WalnutApp.getRegistrationId(context);
			Log.d(TAG, "Registration Id " + regId);
			if (regId.isEmpty()) {
				registerInBackground(context);
			} else {
				Log.i(TAG, "User already registered, sending user update to Walnut");
				updateWalnutUserInBackground(this, regId);
				Log.i(TAG, "Start Service to fetch UPI Profile");
				try {
					UPIApiService.startServiceToGetUPIProfile(this, TAG);
					// Account providers are fetched when UPI registration is complete or when they
					// were never fetched (time 0); instruments only when registration is complete.
					long lastUpdateTime = sp.getLong("Pref-Upi-AccountProviderLastUpdateTime", 0);
					if (UPIUtil.isUPIRegistrationComplete(this) || lastUpdateTime == 0) {
						Log.i(TAG, "Start Service to fetch UPI Account Providers LastUpdateTime " + lastUpdateTime);
						UPIApiService.startServiceToUPIAccountProviders(this, TAG);
						if (UPIUtil.isUPIRegistrationComplete(this)) {
							UPIApiService.startServiceToSyncInstruments(this, TAG);
						}
					}
				} catch (IllegalStateException e) {
					Log.i(TAG, e.getMessage());
				}
			}
		} else {
			if (!sp.contains("fabricSignupEventSent")) {
				sp.edit().putBoolean("fabricSignupEventSent", true).apply();
				Answers.getInstance().logSignUp(new SignUpEvent().putSuccess(false));
			}
			Log.i(TAG, "User hasn't logged in yet ");
		}
	}

	/**
	 * Starts the GCM registration intent service; a refused service start is only logged.
	 */
	private void registerInBackground(Context context) {
		// Start IntentService to register this application with GCM.
		Intent intent = new Intent(this, GcmRegistrationIntentService.class);
		try {
			startService(intent);
		} catch (IllegalStateException e) {
			Log.i(TAG, e.getMessage());
		}
	}

	/**
	 * Sends the registration id and device UUID from an IO thread, then continues on the main
	 * thread with the rules check and the syncs that need a registered user.
	 */
	public void updateWalnutUserInBackground(Context context, final String regId) {

		Observable.fromCallable(() -> {
			deviceUUID = sp.getString("Pref-Device-Uuid", null);
			WalnutMUserNotifications walnutUser = WalnutApp.getInstance().updateWalnutUserNotifications(MainActivity.this, regId, deviceUUID);
			// RxJava 2 does not allow fromCallable to emit null, so a missing update result is
			// replaced with an empty object.
			if (walnutUser != null) return walnutUser;
			return new WalnutMUserNotifications();
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(walnutUser -> {
					// This rules check is what eventually sets userInfoUpdated and ends the
					// repeated syncs in registerUser.
					checkBackendRuleUpdate();
					if (!Otp.isVerificationRequired(context)) {
						Log.d(TAG, "Calling updateCardsAndTxns ");
						try {
							PaymentService.startServiceToSyncCards(context, false);
							PaymentService.startServiceToSyncPayments(context, TAG, false);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
					if (UPIUtil.isUPIRegistrationComplete(context)) {
						try {
							UPIApiService.startServiceToSyncAccounts(context, TAG);
							UPIApiService.startServiceToSyncVPAs(context, TAG);
						} catch (IllegalStateException e) {
							Log.i(TAG, e.getMessage());
						}
					}

					// Insights are broadcast only when the backend returned at least one
					// notification object.
					if ((walnutUser!=null) && (walnutUser.getObjects()!=null) && (walnutUser.getObjects().size()>0)) {
						WalnutApp.broadcastInsightsUpdate(LocalBroadcastManager.getInstance(context));
					}

					// The threshold is the start of today minus 7 days: at 15:00 on day D it is
					// midnight of D−7, so a last sync on D−8 triggers a refresh and one on D−6
					// does not.
					Calendar startCal = Calendar.getInstance();
					Util.DateTimeUtil.setTimeToBeginningOfDay(startCal);
					startCal.add(Calendar.DAY_OF_YEAR, -7);
					long lastConversionRateSync = sp.getLong("Pref-LastSyncedConversionRate", 0);
					if (lastConversionRateSync < startCal.getTimeInMillis()) {
						// Conversion rates are refreshed when the last sync is older than 7 days
						Log.d(TAG, "Updating conversion rates");
						CurrencyConversionApi.getConversionRate(MainActivity.this, "TOP20", null);
					}
				});
	}

	/**
	 * Asks the backend for rules newer than the stored version (−1 when none) together with the
	 * constant 417; a null reply becomes an empty string, since RxJava 2 forbids null. New rules
	 * that copy successfully trigger a reparse in mode 3.
	 */
	private void checkBackendRuleUpdate() {
		Observable.<String>fromCallable(() -> {
			Walnut myApiService = walnutApp.getWalnutApiService();
			int ver = sp.getInt("Pref-RulesVersion", -1);
			Log.d(TAG, "Checking for rules update... 417, " + ver);
			WalnutMRules rules = myApiService.rules().getlatest(417L, (long) ver).execute();
			if (rules != null) {
				return rules.getRules();
			}
			return "";
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(rules -> {
					if (!TextUtils.isEmpty(rules)) {
						boolean success = walnutApp.copyNewRules(rules);
						if (success) {
							reParseInternal(3);
						}
					}
					// Success and error both set userInfoUpdated, so registerUser stops repeating
					// after one attempt whatever its outcome.
					userInfoUpdated = true;
					Log.d(TAG, "RulesUpdate : Done ");
				}, throwable -> {
					// IllegalArgumentException goes to Crashlytics with the selected account name;
					// an IOException whose message contains "permission denied" on devices with a
					// non-empty getMiUiVersionProperty opens the internet-permission dialog.
					if (throwable instanceof IllegalArgumentException) {
						final WalnutApp walnutApp = WalnutApp.getInstance();
						Crashlytics.log("Selected Account " + walnutApp.getCredentials().getSelectedAccountName());
						Crashlytics.logException(throwable);
						Log.e(TAG, "Error Checking Walnut Rules ", throwable);
					} else if (throwable instanceof IOException) {
						Log.e(TAG, "Error Checking Walnut Rules ", throwable);
						if (!TextUtils.isEmpty(WalnutApp.getMiUiVersionProperty()) && !TextUtils.isEmpty(throwable.getMessage())
								&& throwable.getMessage().toLowerCase().contains("permission denied")) {
							showInternetPermissionDialog();
						}
					} else if (throwable instanceof SecurityException) {
						Log.e(TAG, "Error Checking Walnut Rules ", throwable);
					}
					userInfoUpdated = true;
					Log.d(TAG, "RulesUpdate : Done with error");
				});
	}

	private TextView mMiUiInternetDialogTitle;
	private TextView mMiUiInternetDialogText;
	private ImageView mMiUiInternetSettingsIV;
	/**
	 * Non-null while the internet-permission dialog is open, which blocks a second one; each
	 * button sets it back to null.
	 */
	private AlertDialog mMiuiInternetPermDialog = null;
	private Button mMiUiInternetPermEnableBtn;
	private Button mMiUiInternetPermDoneBtn;
	private Button mMiUiInternetPermNoBtn;

	private void showInternetPermissionDialog() {
		// Read fresh from preferences, so the current launch is counted here, unlike the
		// launchCount field.
		int launchCount = sp.getInt("Pref-LaunchCount", 0);
		// Offered at most once per install, since the preference is cleared before showing, and
		// only after more than two launches, with no other pop-up up and the activity alive.
		if (mMiuiInternetPermDialog == null &&
				sp.getBoolean("Pref-MIUIInternetPermissionDialogShow", true) &&
				!isSomethingShowingOnScreen &&
				launchCount > 2 && !isFinishing()) {
			isSomethingShowingOnScreen = true;
			sp.edit().putBoolean("Pref-MIUIInternetPermissionDialogShow", false).apply();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.dialog_internet_perm_xiaomi, null);
			mMiUiInternetDialogTitle = (TextView) view.findViewById(R.id.internet_title);
			mMiUiInternetDialogText = (TextView) view.findViewById(R.id.internet_dialog_text);
			mMiUiInternetPermEnableBtn = (Button) view.findViewById(R.id.internet_enable_btn);
			mMiUiInternetPermDoneBtn = (Button) view.findViewById(R.id.internet_done_btn);
			mMiUiInternetPermNoBtn = (Button) view.findViewById(R.id.internet_no_btn);
			mMiUiInternetSettingsIV = (ImageView) view.findViewById(R.id.internet_settings_iv);

			Glide.with(this).load(R.drawable.autostart).into(mMiUiInternetSettingsIV);

			alertDialogBuilder.setView(view);
			alertDialogBuilder.setCancelable(true);
			// Any dismissal, back included since the dialog is cancelable, releases the shared
			// pop-up flag.
			alertDialogBuilder.setOnDismissListener(dialog -> isSomethingShowingOnScreen = false);

			mMiuiInternetPermDialog = alertDialogBuilder.show();
			mMiUiInternetPermNoBtn.setOnClickListener(v -> {
				if (mMiuiInternetPermDialog != null && mMiuiInternetPermDialog.isShowing()) {
					mMiuiInternetPermDialog.dismiss();
					mMiuiInternetPermDialog = null;
				}
			});

			mMiUiInternetPermEnableBtn.setOnClickListener((view1) -> {
				// The firewall settings intent may be null; the dialog closes whether or not
				// settings opened.
				Intent intent = WalnutApp.getFirewallManagerIntent(MainActivity.this);
				if (intent != null) {
					startActivity(intent);
				}
				if (mMiuiInternetPermDialog != null && mMiuiInternetPermDialog.isShowing()) {
					mMiuiInternetPermDialog.dismiss();
					mMiuiInternetPermDialog = null;
				}
			});
			mMiUiInternetSettingsIV.setOnClickListener((view1) -> {
				// Tapping the screenshot behaves exactly like the enable button.
				mMiUiInternetPermEnableBtn.callOnClick();
			});

			mMiUiInternetPermDoneBtn.setOnClickListener((view1) -> {
				if (mMiuiInternetPermDialog != null && mMiuiInternetPermDialog.isShowing()) {
					mMiuiInternetPermDialog.dismiss();
					mMiuiInternetPermDialog = null;
				}
			});
		}
	}

	@Override
	public void onPause() {
		if (mWalnutApp.mNoResourcesFound) {
			super.onPause();
			return;
		}

		super.onPause();
		Log.i(TAG," ------ onPause ---------");

	}

	@Override
	public void onStop() {
		if (mWalnutApp.mNoResourcesFound) {
			super.onStop();
			return;
		}
		// Cleared before the listener and index action are ended, so posted runnables that fire
		// from now on do nothing.
		isRunning=false;
		Log.i(TAG," ------ onStop ---------");
		sp.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

		Action viewAction = Actions.newView(mAppIndexTitle, "walnut://atm");
		FirebaseUserActions.getInstance().end(viewAction);

		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mWalnutApp.mNoResourcesFound) {
			super.onDestroy();
			return;
		}
		Log.i(TAG," ------ onDestroy ---------");

		// Shuts down the pool built by getThreadPoolExecutor; the layouts are told next, then the
		// receiver and subscriptions are released.
		if (mScheduledThreadPoolExecutor != null) {
			mScheduledThreadPoolExecutor.shutdown();
			mScheduledThreadPoolExecutor = null;
		}

		if (mInboxLayout != null)
			mInboxLayout.onDestroy();
		if (mHomeLayout != null)
			mHomeLayout.onDestroy();
		if (mPaymentsLayout != null)
			mPaymentsLayout.onDestroy();

		super.onDestroy();
		if (mShowSearchTapTargetReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mShowSearchTapTargetReceiver);
		if (mDisposable!=null) mDisposable.dispose();
	}

	public void triggerPrime() {
		// Does nothing until setupViews has created the home layout.
		if (mHomeLayout!= null) mHomeLayout.triggerPrime(TAG);
	}

	private void setupViews(Bundle savedInstanceState) {
		getSupportActionBar().setTitle("");
		getSupportActionBar().setElevation(0);

		mBottomBar = findViewById(R.id.bottom_bar);
		setupBottomBarViews();
		// Registered with initial firing turned off, because setupBottomBarViews already invoked
		// the listener by hand for the default tab.
		mBottomBar.setOnTabSelectListener(mBottomBarTabSelectListener, false);
		mBottomBar.setOnFabSelectedListener(mBottomBarFabSelectedListener);
		mBottomBar.setOnTabReselectListener(mTabReselectListener);
		// Only on a fresh start; when state is restored, the splash, intent handling and prompts
		// are not repeated.
		if (savedInstanceState == null) {
			// Show the setup flow if setup is not complete yet
			// This if check is to ensure that the if re-launched intents don't start these from beginning
			if (!sp.getBoolean("Pref-SetupComplete", false)) {
				Intent intent = new Intent(this, SplashActivity.class);
				// SplashActivity result 3333: RESULT_OK runs splashDone, anything else finishes
				// this activity.
				startActivityForResult(intent, 3333);
			}

			if (parseMode == 0) {
				// handleIncomingIntent returns true when it consumed the intent with its own
				// screen or dialog, in which case no rate or share prompt follows.
				boolean handled = handleIncomingIntent(getIntent());

				//If not done with intent, ask for rate dialog
				if (!handled) {
					boolean dontShowRate = sp.getBoolean("Pref-DontShowRateDialog", false);
					boolean dontShowShare = sp.getBoolean("Pref-DontShowShareDialog", false);
					Log.i(TAG, "Nothing special in Intent, Launch Count:" + launchCount
							+ " Rate dialog:" + !dontShowRate + " Share dialog:" + !dontShowShare);

					//Show rate dialog here, 'cos all dialogs after this are started in Show tips
					if ((launchCount > 0) && (mBottomBar.getCurrentTabPosition() == 1)) {
						if (!dontShowRate && launchCount % 10 == 0) {
							if ((int) DBHelper.getInstance(walnutApp).getSmsParsedCount() > 10) {
								// Posted 800 ms later and dropped if the activity stopped;
								// showRateDialog also checks the shared pop-up flag itself.
								mBottomBar.postDelayed(() -> {
									if (!MainActivity.this.isRunning) {
										return;
									}
									showRateDialog(MainActivity.this);
								}, 800);
							}
						} else if (!dontShowShare && launchCount % 13 == 0) {
							if ((int) DBHelper.getInstance(walnutApp).getSmsParsedCount() > 10) {
								mBottomBar.postDelayed(() -> {
									if (!MainActivity.this.isRunning || isFinishing()) {
										return;
									}
									showShareDialog(MainActivity.this);
								}, 800);
							}
						}
					}
				}
			}
		}
	}

	private void setupBottomBarViews() {
		// All three layouts are built and added to the same container at once; which one is
		// visible is handled by onShow and onHide. The default tab comes from mPosition, 1 at
		// creation, and the listener is called by hand so one layout is shown and the others
		// hidden.
		FrameLayout frameLayout = (FrameLayout) findViewById(android.support.design.R.id.container);
		mInboxLayout = new InboxLayout(this, mInflater);
		mHomeLayout = new HomeLayout(this, mInflater);
		mPaymentsLayout = new PaymentsLayout(this, mInflater);
		frameLayout.addView(mInboxLayout.getBottomView());
		frameLayout.addView(mHomeLayout.getBottomView());
		frameLayout.addView(mPaymentsLayout.getBottomView());
		mBottomBar.setDefaultTabPosition(mPosition);

		int currentTabPosition = mBottomBar.getCurrentTabPosition();
		if (currentTabPosition == 0) {
			mBottomBarTabSelectListener.onTabSelected(R.id.bb_inbox_layout);
		} else if (currentTabPosition == 1) {
			mBottomBarTabSelectListener.onTabSelected(R.id.bb_home_layout);
		} else if (currentTabPosition == 2) {
			mBottomBarTabSelectListener.onTabSelected(R.id.bb_payments_layout);
		}
	}

	/**
	 * The layouts run their background reads on this pool; onDestroy shuts it down.
	 */
	public ScheduledThreadPoolExecutor getThreadPoolExecutor() {
		// A new pool with 2 core threads is created when none exists or the old one was shut down,
		// so a call after onDestroy still gets a working pool.
		if (mScheduledThreadPoolExecutor == null || mScheduledThreadPoolExecutor.isShutdown()) {
			mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);
		}
		return mScheduledThreadPoolExecutor;
	}

	/**
	 * The contract the tab listener uses: onShow and onHide when the selected layout changes,
	 * resetScrollview on the outgoing layout before a switch.
	 */
	public interface BottomBarLayouts {
		void onShow();
		void onHide();
		void resetScrollview();
	}
	private boolean ignoreScrolling;

	/**
	 * The FAB press goes to the layout of the current tab according to mPosition.
	 */
	private View.OnClickListener mBottomBarFabSelectedListener = view -> {
		if (mPosition == 0) {
			mInboxLayout.onFabSelected();
		} else if (mPosition == 1) {
			mHomeLayout.onFabSelected();
		} else if (mPosition == 2) {
			mPaymentsLayout.onFabSelected();
		}
	};

	private OnTabReselectListener mTabReselectListener = new OnTabReselectListener() {
		@Override
		public void onTabReSelected(int tabId) {
		}
	};

	private OnTabSelectListener mBottomBarTabSelectListener = new OnTabSelectListener() {
		@Override
		public void onTabSelected(int tabId) {

			// Every tip still showing is dismissed before the switch, and the list is emptied.
			if (mCurrentlyShowingTip != null && mCurrentlyShowingTip.size() > 0) {
				for (Help help : mCurrentlyShowingTip) {
					if (help.isShowing())
						help.dismiss();
				}
				mCurrentlyShowingTip.clear();
			}
			// On the first call no layout is selected, so all three are hidden before one is
			// shown; later calls instead reset the toolbar offset and the outgoing layout's
			// scroll.
			if (mCurrentlySelectedLayout == null) {
				mHomeLayout.onHide();
				mInboxLayout.onHide();
				mPaymentsLayout.onHide();
			} else {
				getToolbar().setTranslationY(0f);
				mCurrentlySelectedLayout.resetScrollview();
			}
			if (tabId == R.id.bb_inbox_layout) {
				// notifyDataSetChanged runs on every call of this listener, while onHide and
				// onShow run only when the selected layout actually changes.
				mInboxLayout.notifyDataSetChanged().subscribe();
				if (mCurrentlySelectedLayout != mInboxLayout) {
					if (mCurrentlySelectedLayout != null) {
						mCurrentlySelectedLayout.onHide();
					}
					mCurrentlySelectedLayout = mInboxLayout;
					mCurrentlySelectedLayout.onShow();
				}
				mPosition = 0;
				mWalnutApp.sendAppStatsHit("BottomBarButtonClicked", "Inbox", 0L);
			} else if (tabId == R.id.bb_home_layout) {
				mHomeLayout.notifyDataSetChanged().subscribe();
				if (mCurrentlySelectedLayout != mHomeLayout) {
					if (mCurrentlySelectedLayout != null) {
						mCurrentlySelectedLayout.onHide();
					}
					mCurrentlySelectedLayout = mHomeLayout;
					mCurrentlySelectedLayout.onShow();
				}
				// Clears the flag set by the SetGoal intent once the home tab is shown.
				if (mIsSetBudgetAction) {
					mIsSetBudgetAction = false;
				}
				mPosition = 1;
			} else if (tabId == R.id.bb_payments_layout) {
				mPaymentsLayout.notifyDataSetChanged().subscribe();
				if (mCurrentlySelectedLayout != mPaymentsLayout) {
					if (mCurrentlySelectedLayout != null) {
						mCurrentlySelectedLayout.onHide();
					}
					mCurrentlySelectedLayout = mPaymentsLayout;
					mCurrentlySelectedLayout.onShow();
				}
				mPosition = 2;
				// Selecting the payments tab closes the payments help tip if one exists.
				if (mPaymentHelp != null) {
					mPaymentHelp.dismiss();
				}
				mWalnutApp.sendAppStatsHit("BottomBarButtonClicked", "Payments", 0L);
			}
		}
	};
	/**
	 * Null until the first tab selection, which the tab listener uses to detect its first call.
	 */
	private BottomBarLayouts mCurrentlySelectedLayout = null;

	/**
	 * The visible tab refreshes first; the other two are started on each emission of its
	 * observable, so the visible screen's work goes first. An error in that first refresh is
	 * printed and the other two are not refreshed.
	 */
	private void notifyLayouts() {
		if (mPosition == 0) {
			notifyInboxLayout().subscribe(integer -> {
				notifyHomeLayout().subscribe();
				notifyPaymentsLayout().subscribe();
			}, Throwable::printStackTrace);
		} else if (mPosition == 1) {
			notifyHomeLayout().subscribe(integer -> {
				notifyInboxLayout().subscribe();
				notifyPaymentsLayout().subscribe();
			}, Throwable::printStackTrace);
		} else if (mPosition == 2) {
			notifyPaymentsLayout().subscribe(integer -> {
				notifyHomeLayout().subscribe();
				notifyInboxLayout().subscribe();
			}, Throwable::printStackTrace);
		}
	}

	private Observable<Integer> notifyHomeLayout() {
		return mHomeLayout.notifyDataSetChanged();
	}

	private Observable<Integer> notifyInboxLayout() {
		return mInboxLayout.notifyDataSetChanged();
	}

	public Observable<Integer> notifyPaymentsLayout() {
		return mPaymentsLayout.notifyDataSetChanged();
	}

	/**
	 * Only the home layout is told about new data; the inbox and payments layouts are refreshed
	 * through notifyLayouts or their own paths.
	 */
	public void onNewDataAvailable() {
		Log.i(TAG, "******** onNewDataAvailable -----------");

		mHomeLayout.onNewDataAvailable();
		mHomeLayout.notifyDataSetChanged().subscribe();
	}

	/**
	 * Clamps value into [minValue, maxValue]: getFloat(5, 0, 3) gives 3 and getFloat(-2, 0, 3)
	 * gives 0.
	 */
	public static float getFloat(final float value, final float minValue, final float maxValue) {
		return Math.min(maxValue, Math.max(minValue, value));
	}

	/**
	 * Offers sat in the navigation drawer of the older screen; this screen has no drawer, so the
	 * offers list is opened instead.
	 */
	public void openNavigationDrawer() {
		// The OffersActivity result under 4484 has no case in onActivityResult and only reaches
		// the default log line.
		startActivityForResult(new Intent(this, OffersActivity.class), 4484);
	}

	/**
	 * Moves the toolbar up by the scroll offset, with negative offsets treated as 0: scrollY 40
	 * gives translationY −40. With bounds of ±Float.MAX_VALUE the clamp leaves the value as it is.
	 */
	public void OnBottomViewScrolled(int scrollY) {
		if (ignoreScrolling) {
			return;
		}
		if (scrollY > 0) {
		} else {
			scrollY = 0;
		}
		getToolbar().setTranslationY(getFloat(-scrollY, -Float.MAX_VALUE, Float.MAX_VALUE));
	}

	/**
	 * Rebuilds the options menu when the unread-notification key or either payment read/unread
	 * time key changes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (TextUtils.equals(key, "Pref-LST-Unread-Notifications")) {
				if (sp.getBoolean(key, false)) {
					invalidateOptionsMenu();
				} else {
					invalidateOptionsMenu();
				}
			} else if (TextUtils.equals(key, "Pref-UnreadPaymentTransactionsTime") || TextUtils.equals(key, "Pref-ReadPaymentTransactionsTime")) {
				invalidateOptionsMenu();
			}
		}
	};

	/**
	 * Shows one promotion as a dialog when no other pop-up holds the shared flag; otherwise
	 * nothing is shown for this pass. Native card promotions fill the native layout and image,
	 * others the plain layout, and each missing text hides its view.
	 */
	private void setupPromotionsDialog(Notification promo) {
		if (!MainActivity.isSomethingShowingOnScreen) {
			MainActivity.isSomethingShowingOnScreen = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogAlertTheme);
			LayoutInflater inflater = LayoutInflater.from(this);

			mPromotionDialogView = inflater.inflate(R.layout.promotion_dialog, null);
			final View textLayout = mPromotionDialogView.findViewById(R.id.text_layout);
			final ImageView imageView;
			textLayout.setVisibility(View.VISIBLE);

			mImageProgressBar = mPromotionDialogView.findViewById(R.id.imageProgressBar);
			builder.setView(mPromotionDialogView);
			if (promo.isNativeCardType()) {
				final View nativeCardLayout = mPromotionDialogView.findViewById(R.id.nativeCardLayout);
				nativeCardLayout.setVisibility(View.VISIBLE);
				imageView = mPromotionDialogView.findViewById(R.id.promotion_image_native);
				imageView.setVisibility(View.VISIBLE);

				if (!TextUtils.isEmpty(promo.getCardTitle())) {
					((TextView) mPromotionDialogView.findViewById(R.id.textTitle2)).setText(promo.getCardTitle());
				} else {
					// Without a card title its block is hidden and a 16 dp top padding takes its
					// place.
					mPromotionDialogView.findViewById(R.id.textLayout2).setVisibility(View.GONE);
					mPromotionDialogView.findViewById(R.id.nativeCardContentLayout).setPadding(0, (int)Util.dp2px(getResources(), 16), 0 ,0);
				}
				if (!TextUtils.isEmpty(promo.getTitle())) {
					((TextView) mPromotionDialogView.findViewById(R.id.textTitle)).setText(promo.getTitle());
				} else {
					mPromotionDialogView.findViewById(R.id.textTitle).setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(promo.getShortDescription())) {
					((TextView) mPromotionDialogView.findViewById(R.id.textDesc2)).setText(promo.getShortDescription());
				} else {
					mPromotionDialogView.findViewById(R.id.textDesc2).setVisibility(View.GONE);
				}
			} else {
				textLayout.setVisibility(View.VISIBLE);
				imageView = mPromotionDialogView.findViewById(R.id.promotion_image);
				imageView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(promo.getTitle())) {
					((TextView) mPromotionDialogView.findViewById(R.id.textTitle1)).setText(promo.getTitle());
				} else {
					mPromotionDialogView.findViewById(R.id.textTitle1).setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(promo.getShortDescription())) {
					((TextView) mPromotionDialogView.findViewById(R.id.textDesc1)).setText(promo.getShortDescription());
				} else {
					mPromotionDialogView.findViewById(R.id.textDesc1).setVisibility(View.GONE);
				}
			}
			mPromotionDialogView.setBackgroundColor(promo.getBgColor());

			TextView negButton = mPromotionDialogView.findViewById(R.id.action1);
			TextView posButton = mPromotionDialogView.findViewById(R.id.action2);

			LinearLayout negButtonLayout = mPromotionDialogView.findViewById(R.id.action1_layout);
			LinearLayout posButtonLayout = mPromotionDialogView.findViewById(R.id.action2_layout);

			// Button colours come from the action's colour strings parsed with Color.parseColor,
			// for example "#FF0000"; an empty string keeps the layout's colour.
			if(promo.hasAction1()) {
				if(!TextUtils.isEmpty(promo.getAction1().getTextColor())) {
					negButton.setTextColor(Color.parseColor(promo.getAction1().getTextColor()));
				}
				if (!TextUtils.isEmpty(promo.getAction1().getBgColor())) {
					negButtonLayout.setBackgroundColor(Color.parseColor(promo.getAction1().getBgColor()));
				}
			}

			if(promo.hasAction2()) {
				if(!TextUtils.isEmpty(promo.getAction2().getTextColor())) {
					posButton.setTextColor(Color.parseColor(promo.getAction2().getTextColor()));
				}
				if (!TextUtils.isEmpty(promo.getAction2().getBgColor())) {
					posButtonLayout.setBackgroundColor(Color.parseColor(promo.getAction2().getBgColor()));
				}
			}

			// Both button containers share one params object with width 0 and weight 1, so visible
			// buttons split the row equally.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			params.weight = 1;
			negButtonLayout.setLayoutParams(params);
			posButtonLayout.setLayoutParams(params);

			negButton.setGravity(Gravity.CENTER_HORIZONTAL);
			posButton.setGravity(Gravity.CENTER_HORIZONTAL);

			// A button is shown only when its action has text; its click opens the action's intent
			// when one resolves, logs a stats hit, and dismisses the dialog in every case.
			if( promo.actionHasText(promo.getAction2()) ) {
				posButton.setText(promo.getAction2().getName());
				posButton.setOnClickListener(view -> {
					if (promo.actionHasIntent(this, promo.getAction2())) {
						Intent intent = promo.getAction2().getIntent();
						if (getPackageManager().resolveActivity(intent, 0) != null) {
							startActivity(intent);
							mWalnutApp.sendAppStatsHit("PromotionButtonClickedB2", promo.getPromotionType(), 16L);
						}
					}
					mPromotionDialog.dismiss();
				});
			} else {
				posButtonLayout.setVisibility(View.GONE);
			}

			if( promo.actionHasText(promo.getAction1()) ) {
				negButton.setText(promo.getAction1().getName());
				negButton.setOnClickListener(view -> {
					if (promo.actionHasIntent(this, promo.getAction1())) {
						Intent intent = promo.getAction1().getIntent();
						if (getPackageManager().resolveActivity(intent, 0) != null) {
							startActivity(intent);
							mWalnutApp.sendAppStatsHit("PromotionButtonClickedB1", promo.getPromotionType(), 16L);
						}
					}
					mPromotionDialog.dismiss();
				});
			} else {
				negButtonLayout.setVisibility(View.GONE);
			}

			// Non-cancellable promotions get no close button, and setCancelable(false) below
			// blocks back, so only an action or a tap on the body closes them.
			if(promo.isCancellable()) {
				mPromotionDialogView.findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
				mPromotionDialogView.findViewById(R.id.closeButton).setOnClickListener(view -> {
					mPromotionDialog.dismiss();
				});
			} else {
				mPromotionDialogView.findViewById(R.id.closeButton).setVisibility(View.GONE);
			}

			// Type 4 loads the image as a GIF and type 1 as a still image, both with the progress
			// bar visible and handed to the listener with the image view; other types load no
			// image.
			if (promo.getType() == 4 && !MainActivity.this.isFinishing()) {
				mImageProgressBar.setVisibility(View.VISIBLE);
				Glide.with(MainActivity.this)
						.load(promo.getImageUrl())
						.asGif()
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.listener(new Notification.GlidePromotionGIFRequestListener(mImageProgressBar, imageView, promo.getUUID()))
						.into(imageView);
			} else if (promo.getType() == 1 && !MainActivity.this.isFinishing()) {
				mImageProgressBar.setVisibility(View.VISIBLE);
				Glide.with(MainActivity.this)
						.load(promo.getImageUrl())
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.listener(new Notification.GlidePromotionImageRequestListener(mImageProgressBar, imageView, promo.getUUID()))
						.into(imageView);
			}

			// Tapping the body opens the main action when it has an intent; otherwise, when only
			// the first action has one, it acts like a tap on that button.
			mPromotionDialogView.setOnClickListener(view -> {
				if (promo.hasActionMain() && promo.actionHasIntent(MainActivity.this, promo.getMainAction()) ) {
					Intent intent = promo.getMainAction().getIntent();
					if (getPackageManager().resolveActivity(intent, 0) != null) {
						startActivity(intent);
						mWalnutApp.sendAppStatsHit("PromotionButtonClickedMain", promo.getPromotionType(), 16L);
					}
				} else if (promo!= null && promo.actionHasIntent(this, promo.getAction1()) && !promo.actionHasIntent(this, promo.getAction2())) {
					negButton.callOnClick();
				}
				mPromotionDialog.dismiss();
			});
			mPromotionDialog = builder.create();
			// On any dismissal the flag is released, the promotion is recorded as cancelled for
			// slot 16, and setupPopupPromotions fills the inline slots again.
			mPromotionDialog.setOnDismissListener(dialogInterface -> {
				MainActivity.isSomethingShowingOnScreen = false;
				mWalnutApp.getDbHelper().updateCancelledPromotion(promo, 16);
				setupPopupPromotions();
			});
			mPromotionDialog.setCancelable(false);
			mPromotionDialog.show();
		}
	}

	@Override
	public void setupPromotions() {
		// Walks every stored promotion and offers each slot to it: bit 16 is this activity's
		// dialog, 1 and 2 home popups, 4 and 8 payments popups. promoShownMask collects the bits
		// filled so far and goes into every later shouldShowPromotion call.
		int promoShownMask = 0;
		ArrayList<Notification> notificationsArrayList = mWalnutApp.getDbHelper().getPromotionsFromNotifications(MainActivity.this, -1);
		for (Notification promo : notificationsArrayList) {
			if (promo.shouldShowPromotion(16, promoShownMask)) {
				setupPromotionsDialog(promo);
				promoShownMask |= 16;
			}
			if (promo.shouldShowPromotion(1, promoShownMask)) {
				mHomeLayout.setupPromotionPopup(promo);
				promoShownMask |= 1;
			}
			if (promo.shouldShowPromotion(2, promoShownMask)) {
				mHomeLayout.setupPromotionPopup(promo);
				promoShownMask |= 2;
			}
			if (promo.shouldShowPromotion(4, promoShownMask)) {
				mPaymentsLayout.setupPromotionPopup(promo);
				promoShownMask |= 4;
			}
			if (promo.shouldShowPromotion(8, promoShownMask)) {
				mPaymentsLayout.setupPromotionPopup(promo);
				promoShownMask |= 8;
			}

		}
	}

	/**
	 * Same walk as setupPromotions without the dialog slot 16; the promotion dialog calls it when
	 * it closes.
	 */
	public void setupPopupPromotions() {
		int promoShownMask = 0;
		ArrayList<Notification> notificationsArrayList = mWalnutApp.getDbHelper().getPromotionsFromNotifications(MainActivity.this, -1);
		for (Notification promo : notificationsArrayList) {
			if (promo.shouldShowPromotion(1, promoShownMask)) {
				mHomeLayout.setupPromotionPopup(promo);
				promoShownMask |= 1;
			}
			if (promo.shouldShowPromotion(2, promoShownMask)) {
				mHomeLayout.setupPromotionPopup(promo);
				promoShownMask |= 2;
			}
			if (promo.shouldShowPromotion(4, promoShownMask)) {
				mPaymentsLayout.setupPromotionPopup(promo);
				promoShownMask |= 4;
			}
			if (promo.shouldShowPromotion(8, promoShownMask)) {
				mPaymentsLayout.setupPromotionPopup(promo);
				promoShownMask |= 8;
			}
		}
	}

	private Help mXiaomiTip = null;
	/**
	 * Dispatches on the intent's action. Returns true only for TxnSplit, ShareWalnut,
	 * ShareGeneric, SplitEnabledVerifyUser and the spam-protection dialog; every other path,
	 * AddCashExpense included, returns false and lets setupViews show a rate or share prompt.
	 */
	private boolean handleIncomingIntent(Intent intent) {
		Log.d(TAG, "Intent: " + intent);
		final Intent mIntent = intent;

		if (TextUtils.equals(intent.getAction(), "TxnSplit")) {
			// Clearing Pref-VerifyDialogShown lets showNextTips or verifyOTP offer verification
			// again.
			if (Otp.isVerificationRequired(this)) {
				sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
			}
			// TabName wins over the numeric ShowTab extra; an unknown tab name selects home
			// through getTabPosition.
			final String tabName = mIntent.getStringExtra("TabName");
			if (!TextUtils.isEmpty(tabName)) {
				mBottomBar.selectTabAtPosition(getTabPosition(tabName), false);
			} else {
				int tabId = mIntent.getIntExtra("ShowTab", -1);
				if (tabId != -1) {
					mBottomBar.selectTabAtPosition(tabId, false);
				}
			}
			NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(5009);
			sp.edit().putString("Pref-NotificationText",null).apply();
			// EXTRA_TEXT carries a group UUID; the group screen opens only when that group exists
			// locally.
			String groupUUID = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (!TextUtils.isEmpty(groupUUID)) {
				Group group = walnutApp.getDbHelper().getGroupByUUID(groupUUID);
				if (group!=null) {
					Intent groupIntent = new Intent(this, GroupViewActivity.class);
					groupIntent.putExtra("GroupID", group.get_id());
					startActivityForResult(groupIntent, 4452);
				}
			}
			int notificationId = intent.getIntExtra("NotificationId", -1);
			if (notificationId != -1) {
				notificationManager.cancel(notificationId);
			}

			return true;
		} else if (TextUtils.equals(intent.getAction(), "ShareWalnut")) {
			String title = getString(R.string.app_name);
			String textToShare = getResources().getString(R.string.share_walnut, title);
			String emailBody = getResources().getString(R.string.share_walnut_email, title);
			String subject = getResources().getString(R.string.share_subject);
			ShareHelper shareHelper = new ShareHelper(this, getString(R.string.share_dialog_title), R.mipmap.app_icon_share,
					R.mipmap.app_icon_share, textToShare, emailBody, subject, null);
			shareHelper.share();
			return true;
		} else if (TextUtils.equals(intent.getAction(), "ShareGeneric")) {
			genericShare(intent);
			return true;
		} else if (TextUtils.equals(intent.getAction(), "SplitEnabledVerifyUser")) {
			sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
			if (!TextUtils.isEmpty(sp.getString("Pref-OTP-By-Sms", null))) {
				verifyOTP(true);
			} else {
				verifyOTP(false);
			}
			return true;
		} else if (TextUtils.equals(intent.getAction(), "AddCashExpense")) {
			Intent manualIntent = new Intent(this, ManualTxnActivity.class).setAction(mIntent.getAction());
			manualIntent.putExtras(mIntent.getExtras());
			startActivityForResult(manualIntent, 4445);
		} else {
			if (TextUtils.equals(intent.getAction(), "BillPay")) {
				// Cancels the statement notification tagged with the statement body, null when the
				// statement is missing; payment starts only for an unpaid statement of type 3,
				// after verification when it is required.
				long stmtId = mIntent.getLongExtra("StmtId", -1);
				Statement statement = DBHelper.getInstance(this).getStatement(stmtId);
				cancelStatementNotification(statement != null ? statement.getBody() : null, stmtId);
				if (statement != null && !statement.isPaid() && (statement.getStmtType() == 3)) {
					if (Otp.isVerificationRequired(this)) {
						sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
						verifyOTP(false);
					} else {
						PaymentUtil.initiateWalnutCreditCardPayment(this, statement, TAG);
					}
				}
			} else if (TextUtils.equals(intent.getAction(), "SetGoal")) {
				mHomeLayout.setCurrentItem();
				mBottomBar.selectTabAtPosition(1, false);
				// The flag is cleared when the tab listener next shows the home layout.
				mIsSetBudgetAction = true;
			} else if (TextUtils.equals(intent.getAction(), "NewReminder")) {
				Intent manualIntent = new Intent(this, NewReminderActivity.class);
				if (intent.getExtras() != null) {
					manualIntent.putExtras(intent.getExtras());
				}
				startActivityForResult(manualIntent, 4446);
			} else if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)
					&& !TextUtils.isEmpty(intent.getDataString())) {
				// The data string is lowercased and matched by prefix in order; payments links are
				// tested before pay links because the shorter pay prefix also matches them.
				String launchString = intent.getDataString();
				launchString = launchString.toLowerCase();
				if (launchString.startsWith("walnut://accounts")
						|| launchString.startsWith("http://links.example/account")) {
					startActivityForResult(AllAccountsActivity.launchIntent(this, null), 4527);
				}  else if (launchString.startsWith("walnut://sms")
						|| launchString.startsWith("http://links.example/sms")) {
					mBottomBar.selectTabAtPosition(0, false);
				}  else if (launchString.startsWith("walnut://groups")
						|| launchString.startsWith("http://links.example/groups")) {
					mBottomBar.selectTabAtPosition(2, false);
				} else if (launchString.startsWith("walnut://payments")
						|| launchString.startsWith("http://links.example/payments")
						|| launchString.startsWith("http://links.example/upireq")) {
					startActivity(PaymentHistoryActivity.launchIntent(this));
				} else if (launchString.startsWith("walnut://pay")
						|| launchString.startsWith("http://links.example/pay")) {
					mBottomBar.selectTabAtPosition(2, false);
				} else if (launchString.startsWith("walnut://prime")
						|| launchString.startsWith("http://links.example/prime")) {
					mBottomBar.selectTabAtPosition(1, false);
					triggerPrime();
				} else if (launchString.startsWith("walnut://atm")) {
					// The "ATM with cash" entry this activity adds to the app index
					startActivity(MapATMActivity.launchIntent(this));
				}
			} else if (TextUtils.equals(intent.getAction(), "SpendsGraph")) {
				String graphName = intent.getStringExtra("SpendsGraphName");
				if (!TextUtils.isEmpty(graphName)) {
					mHomeLayout.setCurrentItem();
					mBottomBar.selectTabAtPosition(1, false);
				}
			} else if (TextUtils.equals(intent.getAction(), "LocDisbursal")) {
				String txnUUID = intent.getStringExtra("TxnUUID");
				String stmtUUID = intent.getStringExtra("StmtUUID");
				Log.d(TAG, "txnUUID : " + txnUUID + " stmtUUID : " + stmtUUID);
				mWalnutApp.sendAppStatsHit("LOCGetEmiOptionClicked", "Notification", 0L);
				mHomeLayout.triggerPrime(txnUUID, stmtUUID, TAG);
			} else if ((TextUtils.equals(intent.getAction(), "LocIntro")) ||
					(TextUtils.equals(intent.getAction(), "LocRegistration"))) {
				LoanApplication loanApplication = mWalnutApp.getDbHelper().getMostRecentLoanApplication();
				if (loanApplication == null) {
					startActivity(LOCPrimeIntroActivity.launchIntent(this));
				} else {
					mHomeLayout.triggerPrime(TAG);
				}
			} else if ((TextUtils.equals(intent.getAction(), "DrawDownInfo")) ||
					(TextUtils.equals(intent.getAction(), "DrawDownPrePay"))) {
				// The drawdown screen gets the same action and any extras of the incoming intent.
				Intent locIntent = new Intent(this, LOCTopupEMIActivity.class);
				locIntent.setAction(intent.getAction());
				if (intent.getExtras() != null) {
					locIntent.putExtras(intent.getExtras());
				}
				startActivity(locIntent);
			} else if (TextUtils.equals(intent.getAction(), "walnut.service.SmsSettings")) {
				Intent settingsIntent = new Intent(MainActivity.this, AppSettingsActivity.class);
				settingsIntent.setAction("walnut.service.SmsSettings");
				startActivity(settingsIntent);
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(5018);
			} else if (TextUtils.equals(intent.getAction(), "MiUiAutoStartDialog")) {
				mHomeLayout.showAutoStartDialog();
			} else if (TextUtils.equals(intent.getAction(), "walnut.service.SmsSettings")) {
				Intent settingsIntent = new Intent(MainActivity.this, AppSettingsActivity.class);
				settingsIntent.setAction("walnut.service.SmsSettings");
				startActivity(settingsIntent);
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(5018);
			} else if (TextUtils.equals(intent.getAction(), "ShowSms")){
				// As default SMS app the SMS thread opens at that message; otherwise the linked
				// transaction opens, except types 12 and 17, which open the parent account's
				// transaction list for the current period.
				if (SmsUtil.isDefaultSmsApp(this)) {
					String uuid = intent.getStringExtra("smsUUID");
					if (uuid != null) {
						Log.d(TAG, "smsUUID " + uuid);
						ShortSms shortSMS = mDBHelper.getSmsByUUID(uuid);
						Log.d(TAG, "sms " + shortSMS);
						if (shortSMS != null) {
							Account account = mDBHelper.getAccountById(shortSMS.getAccountId());
							Intent smsIntent = SmsSenderActivity.launchIntent(this, account.getUuid(), 2, shortSMS.get_id());
							startActivityForResult(smsIntent, 4524);
						}
					}
				} else {
					long txnId = intent.getLongExtra("StaTxnId",-1);
					if (txnId != -1){
						Transaction transaction = mDBHelper.getTransaction(txnId);
						if (transaction != null) {
							if ((transaction.getTxnType() != 12) &&
									(transaction.getTxnType() != 17)) {
								Intent showTxnIntent = ShowTxnActivity.launchIntent(this, txnId);
								showTxnIntent.setAction(intent.getAction());
								startActivityForResult(showTxnIntent, 4449);
							} else {
								Account parentAccount = mDBHelper.getParentAccount(transaction.getAccountId());
								String name = parentAccount.getDisplayFullName();
								int billDay;
								String txnDate;
								Calendar cal1 = Calendar.getInstance();
								Calendar cal2 = Calendar.getInstance();
								// For a parent of type 3 the period is the bill cycle, with the
								// bill day read from a preference keyed by name and pan, default
								// 1. Bill day 15: on the 10th the range runs from the 15th of last
								// month to the 14th of this one; on the 20th from the 15th of this
								// month to the 14th of the next.
								if (parentAccount.getType() == 3) {
									String key = parentAccount.getName()+"-"+parentAccount.getPan();
									billDay = sp.getInt(key, 1);
									parentAccount.setBillCycleDay(billDay);
									if (cal2.get(Calendar.DAY_OF_MONTH) < parentAccount.getBillCycleDay()) {
										cal2.set(Calendar.DAY_OF_MONTH, parentAccount.getBillCycleDay());
										cal2.add(Calendar.DAY_OF_MONTH, -1);
										cal1.add(Calendar.MONTH, -1);
										cal1.set(Calendar.DAY_OF_MONTH, parentAccount.getBillCycleDay());
									} else {
										cal2.set(Calendar.DAY_OF_MONTH, parentAccount.getBillCycleDay());
										cal2.add(Calendar.MONTH, 1);
										cal2.add(Calendar.DAY_OF_MONTH, -1);
										cal1.set(Calendar.DAY_OF_MONTH, parentAccount.getBillCycleDay());
									}
									Util.DateTimeUtil.setTimeToBeginningOfDay(cal1);
									Util.DateTimeUtil.setTimeToEndofDay(cal2);
									txnDate = cal1.get(Calendar.DAY_OF_MONTH) + " " +
											cal1.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.ENGLISH) +
											" - " +
											cal2.get(Calendar.DAY_OF_MONTH) + " " +
											cal2.getDisplayName(Calendar.MONTH,Calendar.SHORT, Locale.ENGLISH);
								} else{
									// Other accounts use the current month from its first day,
									// labelled with the short English month name, such as "Apr".
									Util.DateTimeUtil.setTimeToBeginningOfMonth(cal1);
									txnDate = cal1.getDisplayName(Calendar.MONTH, Calendar.SHORT,Locale.ENGLISH);
								}

								Intent txnsIntent = TxnListActivity.launchIntent(this, parentAccount.get_id(), cal1.getTimeInMillis(), -1, name, txnDate);
								startActivityForResult(txnsIntent, 4448);
							}
						}
					}

				}
			} else if (TextUtils.equals(intent.getAction(), "AskForDefaultSMS")){
				// When the app is not the default SMS app, the inbox tab opens and SMS cleaning
				// starts.
				if (!SmsUtil.isDefaultSmsApp(this)){
					mBottomBar.selectTabAtPosition(0);
					mInboxLayout.performCleanSMS();
				}
			} else if (isUpgraded() && sp.getBoolean("Pref-UPIWhatsNewDialog395", true)
					&& UPIUtil.getUPIFeatureEnabled(this)
					&& (!UPIUtil.getUPIUpdateApp(this) || (UPIUtil.getUPIMinAppVersion(this) <= 417L))
					&& UPIUtil.isUPIPaymentEnabled(this) && !UPIUtil.isUPIRegistrationComplete(this)
					&& !TextUtils.isEmpty(UPIStrings.get(this, "upi_intro_text_list"))
					&& !TextUtils.equals(intent.getStringExtra("TabName"), "inbox")) {
				showUPIWhatsNewDialog395();
			} else if (mShowSpamProtection && sp.getBoolean("Pref-ShowSpamProtectionOffDialog", true)) {
				showSpamProtectionOffDialog();
				return true;
			} else {
				// Fallback that only selects the requested tab; opening the inbox also cancels
				// notification 54326.
				String tabName = mIntent.getStringExtra("TabName");
				if (TextUtils.equals(tabName, "inbox")) {
					cancelNotification(54326L);
				}
				if (!TextUtils.isEmpty(tabName)) {
					mBottomBar.selectTabAtPosition(getTabPosition(tabName), false);
				} else {
					int tabId = mIntent.getIntExtra("ShowTab", -1);
					if (tabId != -1) {
						mBottomBar.selectTabAtPosition(tabId, false);
					}
				}
			}
		}
		return false;
	}

	public boolean isUpgraded() {
		//If No PackageInfo found, isUpgraded will return false.
		long firstInstallTime;
		long lastUpdateTime;
		try {
			// Equal install and update times mean no update has been installed since the first
			// install.
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			firstInstallTime = packageInfo.firstInstallTime; //The time at which the app was first installed. Units are as per currentTimeMillis().
			lastUpdateTime = packageInfo.lastUpdateTime; //The time at which the app was last updated. Units are as per currentTimeMillis().
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return (firstInstallTime!=lastUpdateTime);
	}

	/**
	 * Shown once, since the preference is cleared right after showing. Items come from the intro
	 * text split on "~#~": "A~#~B" gives two rows.
	 */
	public void showUPIWhatsNewDialog395() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.loc_whats_new_listitem, null);
		// The enable click closes the dialog, then opens registration with argument 3 when
		// providers and the profile are both fetched, otherwise with the plain launch intent;
		// CLEAR_TOP with SINGLE_TOP reuses a registration screen already in the task.
		RxView.clicks(view.findViewById(R.id.upi_enable_btn)).subscribe(x -> {
			if (!MainActivity.this.isFinishing()) {
				if ((mUPIWhatsNewDialog != null) && mUPIWhatsNewDialog.isShowing()) {
					mUPIWhatsNewDialog.dismiss();
					mUPIWhatsNewDialog = null;
				}
				long upiAccountProviderLastUpdateTime = sp.getLong("Pref-Upi-AccountProviderLastUpdateTime", 0);
				if ((upiAccountProviderLastUpdateTime != 0) && sp.getBoolean("Pref-UPIProfileFetched", false)) {
					WalnutApp.getInstance().sendFirebaseEvent("UPIIntroClicked");
					startActivity(UPIRegistrationActivity.launchIntent(this, 3).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
				} else {
					startActivity(UPIRegistrationActivity.launchIntent(this).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			}
		});

		LinearListView linearListView = (LinearListView)view.findViewById(R.id.whats_new_listview);

		final String itemString = UPIStrings.get(this, "upi_intro_text_list");
		ArrayList<String> itemArrayList = new ArrayList<>(Arrays.asList(itemString.split("~#~")));

		if (itemArrayList.isEmpty()) {
			itemArrayList.add(getString(R.string.loc_new_feature_string1));
			itemArrayList.add(getString(R.string.loc_new_feature_string2));
			itemArrayList.add(getString(R.string.loc_new_feature_string3));
			itemArrayList.add(getString(R.string.loc_new_feature_string4));
		}

		StringAdapter stringAdapter = new StringAdapter(this, R.layout.loc_whats_new_listview_item, itemArrayList);
		linearListView.setAdapter(stringAdapter);
		builder.setView(view);
		mUPIWhatsNewDialog = builder.show();
		sp.edit().putBoolean("Pref-UPIWhatsNewDialog395", false).apply();
	}

	private AlertDialog mUPIWhatsNewDialog;

	public void showSpamProtectionOffDialog() {
		// Takes the shared pop-up flag directly without checking it; the dismiss listener releases
		// it. OK switches to the inbox and starts SMS cleaning, and the dialog is offered only
		// once.
		MainActivity.isSomethingShowingOnScreen = true;
		String title = "Spam protection off!";
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
		builder.setTitle(title);
		builder.setMessage(String.format(getString(R.string.showSpamProtectionOffMsg), "\uD83D\uDEAB"));
		builder.setPositiveButton(R.string.ok, (dialog, which) -> {
			if (MainActivity.this.isFinishing()) {
				return;
			}
			mBottomBar.selectTabAtPosition(0);
			mInboxLayout.performCleanSMS();
			mWalnutApp.sendAppStatsHit("SmsCleanRetryPrompt", "Continue", 0L);
		});
		builder.setNegativeButton(R.string.remind_me_later, (dialog, which) -> {
			mWalnutApp.sendAppStatsHit("SmsCleanRetryPrompt", "Later", 0L);
		});
		builder.setOnDismissListener(dialog -> MainActivity.isSomethingShowingOnScreen = false);
		builder.show();
		sp.edit().putBoolean("Pref-ShowSpamProtectionOffDialog", false).apply();
	}

	public static void showRateDialog(final Context context) {
		// Static so other screens can call it; it takes the shared pop-up flag, and each button as
		// well as dismissal releases it. Rate now and No thanks stop later prompts, while Later
		// only logs.
		if (isSomethingShowingOnScreen) {
			return;
		}
		isSomethingShowingOnScreen = true;
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogAlertTheme);
		View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
		((ImageView) view.findViewById(R.id.dialog_close)).setImageResource(R.mipmap.app_icon_share);
		((TextView) view.findViewById(R.id.title)).setText(R.string.rate_dialog_title);
		((TextView) view.findViewById(R.id.message)).setText(R.string.rate_dialog_msg);
		builder.setView(view);
		builder.setPositiveButton(R.string.rate_now, (dialog, which) -> {
			WalnutApp.getInstance().sendAppStatsHit("RatingSelected", "Yes", 0L);
			try {
				// Tries the store app through a market URI first; when no activity handles it, the
				// web store page opens instead.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName()));
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ context.getPackageName()));
				context.startActivity(intent);
			}
			sp.edit().putBoolean("Pref-DontShowRateDialog", true).apply();
			isSomethingShowingOnScreen = false;
		}).setNegativeButton(R.string.no_thanks, (dialog, which) -> {
			Toast.makeText(context,R.string.thanks_for_feedback,Toast.LENGTH_LONG).show();
			sp.edit().putBoolean("Pref-DontShowRateDialog", true).apply();
			WalnutApp.getInstance().sendAppStatsHit("RatingSelected", "No", 0L);
			isSomethingShowingOnScreen = false;
		}).setNeutralButton(R.string.remind_me_later, (dialog, which) -> {
			WalnutApp.getInstance().sendAppStatsHit("RatingSelected", "Later", 0L);
			isSomethingShowingOnScreen = false;
		});
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dialog1 -> isSomethingShowingOnScreen = false);
		dialog.show();
	}

	private boolean mIsSetBudgetAction;

	private void genericShare(final Intent intent) {
		final String sharetext = intent.getStringExtra("ShareMessage");
		// Needs ShareMessage; the shared text is that message, a space and ShareAppUrl. An image
		// URL wins over a GIF URL, and with neither the app icon is used. The ShareTwitterMessage
		// and ShareFbMessage overrides get the same URL appended.
		if (!TextUtils.isEmpty(sharetext)) {
			String detail = intent.getStringExtra("ShareImgUrl");
			String gifUrl = intent.getStringExtra("ShareGifUrl");
			final String dialogTitle = intent.getStringExtra("ShareTitle");
			final String url = intent.getStringExtra("ShareAppUrl");
			final String shareTextUrl = sharetext + " " + url;
			if (!TextUtils.isEmpty(detail)) {
				// The bitmap is loaded at 600×400 and the share sheet opens once it arrives,
				// unless the activity is finishing.
				Glide.with(this)
						.load(detail)
						.asBitmap()
						.into(new SimpleTarget<Bitmap>(600, 400) {
							@Override
							public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
								String twitterText = shareTextUrl;
								if (intent.hasExtra("ShareTwitterMessage")) {
									twitterText = intent.getStringExtra("ShareTwitterMessage") + " " + url;
								}
								String fbText = shareTextUrl;
								if (intent.hasExtra("ShareFbMessage")) {
									fbText = intent.getStringExtra("ShareFbMessage") + " " + url;
								}
								ShareHelper shareHelper = new ShareHelper(MainActivity.this, dialogTitle, bitmap, shareTextUrl, twitterText, fbText, null);
								if (!MainActivity.this.isFinishing())
									shareHelper.share();
							}
						});
			} else if (!TextUtils.isEmpty(gifUrl)) {
				// The GIF is preloaded, not shown; the listener opens the share sheet when it is
				// ready and returns false so Glide continues normally.
				Glide.with(this)
						.load(gifUrl)
						.asGif()
						.listener(new RequestListener<String, GifDrawable>() {
							@Override
							public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
								String twitterShareText = shareTextUrl;
								if (intent.hasExtra("ShareTwitterMessage")) {
									twitterShareText = intent.getStringExtra("ShareTwitterMessage") + " " + url;
								}
								String fbShareText = shareTextUrl;
								if (intent.hasExtra("ShareFbMessage")) {
									fbShareText = intent.getStringExtra("ShareFbMessage") + " " + url;
								}
								ShareHelper shareHelper = new ShareHelper(MainActivity.this, dialogTitle, resource, shareTextUrl, twitterShareText, fbShareText, null);
								if (!MainActivity.this.isFinishing())
									shareHelper.share();
								return false;
							}
						})
						.preload();
			} else {
				String twitterText = shareTextUrl;
				if (intent.hasExtra("ShareTwitterMessage")) {
					twitterText = intent.getStringExtra("ShareTwitterMessage") + " " + url;
				}
				String fbText = shareTextUrl;
				if (intent.hasExtra("ShareFbMessage")) {
					fbText = intent.getStringExtra("ShareFbMessage") + " " + url;
				}
				ShareHelper shareHelper = new ShareHelper(MainActivity.this, dialogTitle, R.mipmap.app_icon_share,
						R.mipmap.app_icon_share, shareTextUrl, twitterText, fbText, null);
				if (!MainActivity.this.isFinishing())
					shareHelper.share();
			}
		}
	}

	public static void showShareDialog(final Context context) {
		// Reads the shared pop-up flag but does not set it. Pref-DontShowShareDialog is set by No
		// thanks or by picking a share target; a null pick only logs.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (!isSomethingShowingOnScreen) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogAlertTheme);
			View view = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_share_dialog, null);
			((ImageView) view.findViewById(R.id.dialog_close)).setImageResource(R.mipmap.app_icon_share);
			((TextView) view.findViewById(R.id.title)).setText(R.string.share_dialog_heading);
			((TextView) view.findViewById(R.id.message)).setText(R.string.share_dialog_msg);
			builder.setView(view);
			builder.setPositiveButton(R.string.share_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String title = context.getString(R.string.app_name);
					String textToShare = context.getResources().getString(R.string.share_walnut, title);
					String emailBody = context.getResources().getString(R.string.share_walnut_email, title);
					String subject = context.getResources().getString(R.string.share_subject);
					ShareHelper shareHelper = new ShareHelper((Activity) context, context.getString(R.string.share_dialog_title),
							R.mipmap.app_icon_share, R.mipmap.app_icon_share, textToShare, emailBody, subject,
							new ShareHelper.ShareHelperCallbacks() {
						@Override
						public void onItemSelected(String item) {
							if (item == null) {
								WalnutApp.getInstance().sendAppStatsHit("ShareSelected", "nothing", 0L);
							} else {
								sp.edit().putBoolean("Pref-DontShowShareDialog", true).apply();
								WalnutApp.getInstance().sendAppStatsHit("ShareSelected", "yes-" + item, 0L);
							}
						}
					});
					shareHelper.share();
				}
			}).setNegativeButton(R.string.no_thanks, (dialog, which) -> {
				sp.edit().putBoolean("Pref-DontShowShareDialog", true).apply();
				WalnutApp.getInstance().sendAppStatsHit("ShareSelected", "No", 0L);
			}).setNeutralButton(R.string.remind_me_later, (dialog, which) -> {
				WalnutApp.getInstance().sendAppStatsHit("ShareSelected", "Later", 0L);
			});
			builder.show();
		}
	}

	@Override
	public void reloadData() {
		// Makes sure the cash account exists before the home layout is told about new data.
		super.reloadData();
		createCashAccount();
		onNewDataAvailable();
	}

	@Override
	public void reloadInboxData() {
		super.reloadInboxData();
		if (mInboxLayout != null) {
			mInboxLayout.refreshViews();
		}
	}

	private void createCashAccount() {
		// Looks for an account of type 7 and, when none is stored, creates one from the cash
		// string resources and broadcasts an update so listeners reload.
		Account cashAccount = null;

		ArrayList<Account> accountList = mDBHelper.getAccountByType(7);
		if ((accountList != null) && (accountList.size() > 0)) {
			Log.d(TAG, "Cash Account present");
			cashAccount = accountList.get(0);
		}
		if (cashAccount == null) {
			walnutApp.getDbHelper().createAccount(getResources().getString(R.string.cash), getResources().getString(R.string.walnutpay), 7, false, null);
			WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While finishing, the framework default is used and the main menu is not inflated;
		// otherwise the notifications item is hidden.
		if (isFinishing())
			return super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem item = menu.findItem(R.id.action_notifications);
		if (item != null) {
			item.setVisible(false);
		}
		item = menu.findItem(R.id.action_search);

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Uses reflection on the support MenuBuilder's setOptionalIconsVisible so overflow items
		// show their icons; a missing method is logged, any other reflection failure is rethrown
		// as RuntimeException.
		if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (NoSuchMethodException e) {
					Log.e(TAG, "onMenuOpened", e);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handles the menu, test and development entries included; every path ends in
		// super.onOptionsItemSelected.
		switch (item.getItemId()) {
			case R.id.action_inbox_settings:
				showInboxSettingsDialog();
				break;
			case R.id.action_clean_txns:
				walnutApp.getDbHelper().cleanupDb();
				break;
			case R.id.action_clean_categories:
				sp.edit().putLong("Pref-LastCategorisedTxn", -1).apply();
				walnutApp.getDbHelper().cleanupCategories();
				break;
			case R.id.action_run_rules:
				walnutApp.forceCopyAssetRules();
				break;
			case R.id.action_daily_summary:
				startActivityForResult(SummaryActivity.launchIntentForDailySummary(this, 0L), 4509);
				break;
			case R.id.test_paymentapps_birthday:
				testFeature(5006);
				break;
			case R.id.test_paymentapps_weekly:
				testFeature(5006);
				break;
			case R.id.action_reset_probability:
				// Zeroes the priority-inbox preferences and tables, then asks the user to change
				// the default SMS app under 4534, which onActivityResult only logs.
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putLong("Pref-WordProbability", 0)
						.putLong("Pref-Regex",0)
						.putInt("Pref-WalnutDbSmsPrioritized", 0)
						.putInt("Pref-ReceivedSmsPrioritized", 0)
						.putInt("Pref-SentSmsPrioritized", 0)
						.putInt("Pref-PriorityWordsFetched", 0)
						.putInt("Pref-PriorityRegexFetched", 0)
						.putBoolean("Pref-ShowMarkAsImportantTapTarget", true)
						.putBoolean("Pref-ShowMarkAsLessImportantTapTarget", true)
						.putBoolean("Pref-ShowMarkAsSpamTapTarget", true)
						.putBoolean("Pref-ShowSpamAlertNotification", true)
						.putLong("Pref-ReadReceivedSmsLastTime", 0)
						.apply();
				mDBHelper.cleanPriorityInboxTables();
				mDBHelper.clearProbability();
				Intent askForPermissionIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				startActivityForResult(askForPermissionIntent, 4534);
				break;
			case R.id.action_delete_loc:
				Toast.makeText(MainActivity.this, "Delete LOC", Toast.LENGTH_SHORT).show();
				LOCApi.deleteLOC(MainActivity.this, new LOCApi.OnCompleteListenerHelper() {
					@Override
					public void OnComplete(int result, Object data) {
						String str;
						if (result == 1) {
							str = "failed";
						} else {
							str = "success";
						}
						Toast.makeText(MainActivity.this, "Delete LOC " + str, Toast.LENGTH_SHORT).show();
						sp.edit().remove("Pref-LoanApplicationLastSyncTime").remove("Pref-LoanInterestShown").apply();
						MainActivity.this.walnutApp.getDbHelper().cleanLoanTables();
						WalnutApp.broadcastUpdateLoanApplication(LocalBroadcastManager.getInstance(MainActivity.this));
						WalnutApp.broadcastUpdateLoanDrawDown(LocalBroadcastManager.getInstance(MainActivity.this));
						LOCService.startServiceToSyncLoanApplication(MainActivity.this, TAG + "Reset");
					}
				});
				break;
			case R.id.test_recurring_monthly:
				testRecurring(1);
				break;
			case R.id.test_recurring_quarterly:
				testRecurring(3);
				break;
			case R.id.test_recurring_yearly:
				testRecurring(12);
				break;
			case R.id.action_upi_flush:
				// Setting the provider time to 0 makes the next registerUser fetch account
				// providers again.
				PreferenceManager.getDefaultSharedPreferences(this).edit().
						putLong("Pref-Upi-AccountProviderLastUpdateTime", 0).apply();
				UPIUtil.resetUPI(this);
				mDBHelper.clearUPIAccountProviderTable();
				mDBHelper.clearUPIVpaTable();
				mDBHelper.clearUPIInstrumentTable();
				break;
			case R.id.test_loc_renewal:
				testFeature(5013);
				break;
			case R.id.action_delete_drawDowns:
				Toast.makeText(MainActivity.this, "Delete Draw downs", Toast.LENGTH_SHORT).show();
				LOCApi.deleteDrawDowns(MainActivity.this, new LOCApi.OnCompleteListenerHelper() {
					@Override
					public void OnComplete(int result, Object data) {
						String str;
						if (result == 1) {
							str = "failed";
						} else {
							str = "success";
						}
						Toast.makeText(MainActivity.this, "Delete Draw downs " + str, Toast.LENGTH_SHORT).show();
						MainActivity.this.walnutApp.getDbHelper().cleanDrawDownTables();
						WalnutApp.broadcastUpdateLoanDrawDown(LocalBroadcastManager.getInstance(MainActivity.this));
						LOCApi.SetGetDrawDowns(MainActivity.this, null, null);
					}
				});
				break;
			case R.id.action_test_sms:
				sp.edit().remove("Pref-AskForContactsInPickUPIInstrument").apply();
				testSms();
				break;
			case R.id.action_refresh:
				WalnutApp.requestSync(this);
				break;
			case R.id.action_backup_stats:
				showBackupStats();
				break;
			case R.id.action_approve_loc:
				Toast.makeText(MainActivity.this, "Approve LOC", Toast.LENGTH_SHORT).show();
				LOCApi.approveLOC(MainActivity.this, new LOCApi.OnCompleteListenerHelper() {
					@Override
					public void OnComplete(int result, Object data) {
						String str;
						if (result == 1) {
							str = "failed";
						} else {
							str = "success";
						}
						Toast.makeText(MainActivity.this, "Approve LOC " + str, Toast.LENGTH_SHORT).show();
						MainActivity.this.walnutApp.getDbHelper().cleanDrawDownTables();
						WalnutApp.broadcastUpdateLoanDrawDown(LocalBroadcastManager.getInstance(MainActivity.this));
						LOCApi.SetGetDrawDowns(MainActivity.this, null, null);
					}
				});
				break;
			case R.id.action_battery_optimize_card:
				sp.edit().putBoolean("Pref-ShowBatteryOptimizeCard", true)
						.putBoolean("Pref-BatteryOptimizeCardCancelled", false).apply();
				break;
			case R.id.action_reset_walnut:
				Otp.clearSelf(this);
				walnutApp.setCredentials(null);
				// commit writes synchronously, so preferences are already empty when
				// SplashActivity starts under 3333.
				sp.edit().clear().commit();
				startActivityForResult(new Intent(this, SplashActivity.class), 3333);
				break;
			case R.id.action_notifications:
				startActivity(NotificationsActivity.launchIntent(this));
				break;
			case R.id.action_prepay:
				Toast.makeText(MainActivity.this, "Prepay DrawDown", Toast.LENGTH_SHORT).show();
				LOCApi.prepayLoan(MainActivity.this, new LOCApi.OnCompleteListenerHelper() {
					@Override
					public void OnComplete(int result, Object data) {
						String str;
						if (result == 1) {
							str = "failed";
						} else {
							str = "success";
						}
						Toast.makeText(MainActivity.this, "Prepay DrawDown" + str, Toast.LENGTH_SHORT).show();
						WalnutApp.broadcastUpdateLoanDrawDown(LocalBroadcastManager.getInstance(MainActivity.this));
						LOCApi.SetGetDrawDowns(MainActivity.this, null, null);
					}
				});
				break;
			case R.id.action_profile:
				startActivityForResult(ProfileActivity.launchIntent(this), 4555);
				break;
			case R.id.action_search: {
				Intent intent = new Intent(this, SearchViewActivity.class);
				// When the inbox tab is visible the search screen is told to search SMS.
				if (mCurrentlySelectedLayout == mInboxLayout) {
					intent.putExtra("SearchName", "sms");
				}
				startActivityForResult(intent, 4497);
				break;
			}
			case R.id.action_set_next_txnStatus:
				showSetNextTxnStatusDialog();
				break;
			case R.id.action_weekly_summary: {
				final Calendar calendar = Calendar.getInstance(Locale.US);
				// The week start comes from remote config through sp before the calendar is moved
				// to the start of that week.
				Util.DateTimeUtil.setStartOfWeekByRemoteConfig(sp, calendar);
				Util.DateTimeUtil.setTimeToBeginningOfWeek(calendar);
				Intent intent = SummaryActivity.launchIntentForWeeklySummary(this, calendar.getTimeInMillis());
				startActivityForResult(intent, 4509);
				break;
			}
			case R.id.action_block_vpa:
				// Available only after UPI registration; the break inside the branch skips the
				// toast that is shown otherwise. Blank input sends nothing.
				if (UPIUtil.isUPIRegistrationComplete(this)) {
					View view = LayoutInflater.from(this).inflate(R.layout.dialog_vpa_input, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setView(view).setPositiveButton("Block", (dialog, which) -> {
						EditText vpaET = (EditText) view.findViewById(R.id.vpa_et);
						String vpa = vpaET.getText().toString().trim();
						if (!TextUtils.isEmpty(vpa)) {
							UPIApiService.startServiceToBlockVpa(MainActivity.this, TAG, vpa);
						}
					});
					builder.show();
					break;
				}
				Toast.makeText(this, "Enable upi first", Toast.LENGTH_SHORT).show();
				break;
			case R.id.action_unblock_vpa:
				if (UPIUtil.isUPIRegistrationComplete(this)) {
					View view = LayoutInflater.from(this).inflate(R.layout.dialog_vpa_input, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
					builder.setView(view).setPositiveButton("Unblock", (dialog, which) -> {
						EditText vpaET = (EditText) view.findViewById(R.id.vpa_et);
						String vpa = vpaET.getText().toString().trim();
						if (!TextUtils.isEmpty(vpa)) {
							UPIApiService.startServiceToUnblockVpa(MainActivity.this, TAG, vpa);
						}
					});
					builder.show();
					break;
				}
				Toast.makeText(this, "Enable upi first", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showSetNextTxnStatusDialog() {
		// mDialog is non-null while the dialog is open and blocks a second one. Input is trimmed
		// and uppercased, so " success " is stored as "SUCCESS"; empty input leaves the stored
		// value unchanged.
		if (mDialog != null) {
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.loc_enachview_dialog_layout, null);
		final EditText et = (EditText) view.findViewById(R.id.et);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
		builder.setView(view).setPositiveButton("SET", (dialog, which) -> {
			if (!TextUtils.isEmpty(et.getText().toString().trim())) {
				sp.edit().putString("UPINextTxnStatus", et.getText().toString().trim().toUpperCase()).apply();
			}
		});
		mDialog = builder.create();
		mDialog.setOnDismissListener(dialog -> mDialog = null);
		if (mDialog.getWindow() != null) {
			mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		mDialog.show();
	}

	private AlertDialog mDialog;

	public void reParseInternal(int mode) {
		// Passes the mode straight to the reader service; onStart uses modes 2 and 3 and the rules
		// update uses 3.
		WalnutApp.startServiceToReadData(mode);
	}

	private void testSms() {
		// Injects a typed message into WalnutService as NEW_DATA; an empty sender falls back to a
		// fixed number and an empty body sends nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
		builder.setTitle("Test SMS");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText senderET = new EditText(this);
		senderET.setHint(" Sender (Optional)");
		layout.addView(senderET);
		final EditText bodyET = new EditText(this);
		bodyET.requestFocus();
		bodyET.setLines(5);
		layout.addView(bodyET);
		bodyET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text starting "[" with "]" at index 10 fills the sender with the nine characters
				// between: "[XY-SENDER] text" gives "XY-SENDER".
				if (s.toString().startsWith("[") && s.toString().indexOf("]") == 10) {
					senderET.setText(s.toString().substring(1, 10));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		builder.setView(layout);
		builder.setPositiveButton("Ok", (dialog, which) -> {
			String body = bodyET.getText().toString();
			if ((body != null) && !body.isEmpty()) {
				String sender = !TextUtils.isEmpty(senderET.getText().toString()) ? senderET.getText().toString() : "+910000000000";
				ShortSms shortSMS = new ShortSms(sender, body, new Date(System.currentTimeMillis()));
				Intent readerIntent = new Intent(MainActivity.this.getApplication(), WalnutService.class);
				readerIntent.setAction("walnut.service.NEW_DATA");
				readerIntent.putExtra("walnut.service.KEY", shortSMS);
				MainActivity.this.getApplication().startService(readerIntent);
			}
		});
		builder.setNegativeButton("Cancel", (dialog, which) -> {
		});
		builder.show();
	}

	private void testRecurring(int months) {
		// Sends WalnutService the same fake card SMS dated `months` months ago and today, since
		// the loop visits i = months and then 0; callers pass 1, 3 or 12. The amount is a random
		// whole number 1 to 100 written as a double, like "57.0", and the merchant is 10 random
		// capital letters shared by both messages.
		String amount = "";
		double amnt = (new Random()).nextInt(100) + 1;
		amount = "" + amnt;

		StringBuilder sb = new StringBuilder(5);
		String AB = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		for (int i = 10; i > 0; i--) {
			sb.append(AB.charAt((int) (Math.random() * AB.length())));
		}
		sb.trimToSize();
		String body = "";
		String dateFormat = "yyyy-MM-dd";
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		for (int i = months * 1; i >= 0; i = i - months) {
			String currentDate = null;
			try {
				currentDate = format.format(Calendar.getInstance().getTime());
				Date d = format.parse(currentDate);
				// Date.setMonth rolls the year when the month goes below zero, so February minus 3
				// months becomes November of the previous year.
				d.setMonth(d.getMonth() - i);
				currentDate = format.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			body = "VM-HDFCBK VM-HDFCBK VM-HDFCBK VM-HDFCBK Thank you for using Debit Card ending 7163 for Rs." + amount + " in Mumbai at " + sb + " on " + currentDate + ":00:00:00  Avl bal: Rs.149237.95";

			if ((body != null) && !body.isEmpty()) {
				ShortSms shortSMS = new ShortSms("+910000000000", body, new Date(System.currentTimeMillis()));
				Intent readerIntent = new Intent(MainActivity.this.getApplication(), WalnutService.class);
				readerIntent.setAction("walnut.service.NEW_DATA");
				readerIntent.putExtra("walnut.service.KEY", shortSMS);
				MainActivity.this.getApplication().startService(readerIntent);
			}
		}
	}

	private void showBackupStats() {
		// Reads backup counters from preferences and backup counts from the database into one
		// message; the last backup time is shown relative to now with minute resolution.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
		builder.setTitle("Backup Status");
		String message = "";
		long restoreCount = sp.getLong("Pref-Restore-Count", 0);
		long lastBackupTime = sp.getLong("Pref-Last-Backup-Time", 0);
		long backupCount = sp.getLong("Pref-Total-Backup-Count", 0);
		String relativeDateTimeString = DateUtils.getRelativeDateTimeString(this, lastBackupTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
		message += "UUID : " + sp.getString("Pref-Device-Uuid", "");
		message += "\nRestore Count : " + restoreCount + "\nlastBackupTime : " + relativeDateTimeString + "\ntotal no of Backups : " + backupCount;
		message += "\nTxn Backed-up:" + walnutApp.getDbHelper().getTransactionBackupCount(true)
				+ " Pending : " + walnutApp.getDbHelper().getTransactionBackupCount(false);
		message += "\nStmt Backed up : " + walnutApp.getDbHelper().getStatementBackupCount(true)
				+ " Pending : " + walnutApp.getDbHelper().getStatementBackupCount(false);
		message += "\nSms Backed-up : " + walnutApp.getDbHelper().getSmsBackupCount(true)
				+ " Pending : " + walnutApp.getDbHelper().getSmsBackupCount(false);
		message += "\nEvnt Backed-up : " + walnutApp.getDbHelper().getEventBackupCount(true)
				+ " Pending : " + walnutApp.getDbHelper().getEventBackupCount(false);

		String backupImageStatus = sp.getString(getString(R.string.backupImageStatus), getString(R.string.imageBackupPending));
		// Pending photos are counted only while the stored image-backup status is not the done
		// value.
		if (!TextUtils.equals(backupImageStatus, getString(R.string.imageBackupDone))) {
			message = message + "\nPending Photos : " + walnutApp.getDbHelper().getTransactionPhotosForBackup().size();
		}
		builder.setMessage(message);
		builder.show();
	}

	private void testFeature(int testFeature) {
		// Starts WalnutService with the alarm action and the given request code, as an alarm
		// would.
		Intent readerIntent = new Intent(this, WalnutService.class);
		readerIntent.putExtra("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE", testFeature);
		readerIntent.setAction("com.walnut.app.service.ALARM_BROADCAST");
		startService(readerIntent);
	}

	/**
	 * A fragment that handles back itself. doBack returns 1 when it used the press.
	 */
	public interface OnBackPressedListener {
		/**
		 * The listener consumes the back press when this returns 1; any other value lets the
		 * activity finish.
		 */
		int doBack();
	}

	private OnBackPressedListener mOnBackPressedListener;

	public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
		// Holds one listener; a later call replaces the earlier one and null removes it.
		mOnBackPressedListener = onBackPressedListener;
	}

	public void onSectionAttached(String title) {
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(title);
	}

	/**
	 * Verifies the phone number again, as the profile screen does. A saved Google account that is
	 * not set up on the device only gets a toast.
	 */
	public void reverifyEmailAndUser() {
		String accountName = sp.getString("Pref-AccountName", null);
		if (!TextUtils.isEmpty(accountName) && TextUtils.isEmpty(mWalnutApp.getCredentials().getSelectedAccountName())) {
			Toast.makeText(this, accountName + " is not configured.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Cleared first, or verifyOTP would return at once after an earlier verification.
		sp.edit().putBoolean("Pref-VerifyDialogShown", false).apply();
		// When verification is not required, a confirmation dialog asks first and verifyOTP still
		// runs on OK.
		if (Otp.isVerificationRequired(this)) {
			verifyOTP(false);
		} else {
			new AlertDialog.Builder(this, R.style.AlertDialogTheme)
					.setTitle("Update your profile").setMessage("Do you wish to continue?")
					.setPositiveButton(R.string.ok, (dialog, id) -> verifyOTP(false))
					.setNegativeButton(R.string.cancel, null)
					.show();
		}
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "Back pressed");
		// Ignored while stopped; otherwise the tab help closes first, then the listener may
		// consume the press, and only then does the activity finish.
		if (!isRunning)
			return;

		if (mTabHelp != null) {
			mTabHelp.dismiss();
			mTabHelp = null;
		}
		if (mOnBackPressedListener != null && mOnBackPressedListener.doBack() == 1)
			return;
		if (!isFinishing())
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode " + requestCode + " resultCode " +resultCode);
		final Intent mIntent = data;
		// Routes child results by request code; super.onActivityResult runs after the switch for
		// every code.
		switch (requestCode) {
			case 4444:
			case 4445:
			case 4446:
				// 4446 comes from the reminder screen and sets up alarms again; 4445 from the
				// manual transaction screen and reloads; 4444 does nothing, with any result.
				if (requestCode == 4446) {
					WalnutApp.startServiceToSetupAlarms();
				} else if (requestCode == 4445) {
					reloadData();
				}
				break;
			case 4447:
				if (resultCode == RESULT_OK) {
					reloadData();
				}
				break;
			case 4448:
			case 4449:
			case 4455:
			case 4467:
			case 4476:
			case 4478:
			case 4497:
			case 4519:
			case 4557:
				// These screens report through the home layout only on RESULT_OK, and a
				// "ReloadData" action in the returned intent also reloads everything.
				if (resultCode == RESULT_OK) {
					mHomeLayout.onActivityResult(requestCode, resultCode, data);
					if ((mIntent != null) && (mIntent.getAction() != null)
							&& TextUtils.equals(mIntent.getAction(), "ReloadData")) {
						Log.d(TAG, "Reloading data due to return intent from Show Txn Request");
						reloadData();
					}
				}
				break;
			case 4453:
				if (resultCode == RESULT_OK) {
					reloadData();
				}
				break;
			case 4454:
				// A returned group id of 0 or more opens that group under 4477, and data reloads
				// in either case.
				if ((resultCode == RESULT_OK) && (mIntent != null)) {
					long groupId = mIntent.getLongExtra("GroupId", -1);
					if (groupId >= 0) {
						Log.d(TAG, "Group Id " + groupId);
						Intent groupIntent = new Intent(this, GroupViewActivity.class);
						groupIntent.putExtra("GroupID", groupId);
						startActivityForResult(groupIntent, 4477);
					}
					reloadData();
				}
				break;
			case 4472:
				if (resultCode == RESULT_OK) {
					mWalnutApp.sendAppStatsHit("AppInviteSent");
				}
				break;
			case 4473:
			case 4475:
			case 4482:
			case 4483:
			case 4548:
				break;
			case 4477:
				if (resultCode == RESULT_OK) {
					// The home layout reloads on "ReloadData" and the payments layout on the
					// ReloadGroups extra.
					if (TextUtils.equals(mIntent.getAction(), "ReloadData")) {
						mHomeLayout.onNewDataAvailable();
					}
					if (mIntent.getBooleanExtra("ReloadGroups", false)) {
						mPaymentsLayout.onNewDataAvailable();
					}
				}
				break;
			case 4479:
				// Returning from the permission manager makes the done button visible so the user
				// can close the service-SMS dialog.
				if (mMiuiPermDoneBtn != null) mMiuiPermDoneBtn.setVisibility(View.VISIBLE);
				if (sp.getBoolean("Pref-SetupComplete", false)) {
					mHomeLayout.onActivityResult(requestCode, resultCode, data);
				}
				break;
			case 4481:
				// Cancelled and successful verification both clear the pending flag and mark the
				// dialog as shown, so it is not offered again automatically; success also
				// refreshes the payments layout.
				if (resultCode != RESULT_OK) {
					isOTPDialogShown = false;
					sp.edit().putBoolean("Pref-VerifyDialogShown", true).apply();
					showNextTips();
				} else {
					isOTPDialogShown = false;
					sp.edit().putBoolean("Pref-VerifyDialogShown", true).apply();
					showNextTips();
					notifyPaymentsLayout().subscribe();
				}
				// A dynamic link stored before setup is handled only now, after verification.
				if (deepLinkIntent!= null){
					handleIncomingIntent(deepLinkIntent);
					deepLinkIntent = null;
				}
				break;
			case 4451:
			case 4459:
			case 4492:
			case 4506:
			case 4516:
			case 4520:
			case 4527:
			case 4531:
			case 4532:
				mHomeLayout.onActivityResult(requestCode, resultCode, data);
				break;
			case 4523:
			case 4524:
			case 4525:
			case 4526:
			case 4533:
			case 4556:
				mInboxLayout.onActivityResult(requestCode, resultCode, data);
				break;
			case 4534:
				Log.d(TAG, "CLEAR_DEFAULT_SMS_APP_REQUEST Return code " + resultCode);
				break;
			case 4535:
				// The tab is selected again first; on RESULT_OK a reload broadcast, an app-lock
				// settings hop and a UPI update broadcast may follow.
				mBottomBar.selectTabAtPosition(mPosition, false);
				if (resultCode == Activity.RESULT_OK) {
					if (mIntent != null && TextUtils.equals(mIntent.getAction(), "ReloadData")) {
						WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(this));
					}
					if (mIntent != null && mIntent.getBooleanExtra("EnableAppLock", false)){
						Intent settingsIntent = new Intent(MainActivity.this, AppSettingsActivity.class);
						settingsIntent.setAction("EnableAppLock");
						startActivity(settingsIntent);
					}
					WalnutApp.broadcastUPIUpdates(LocalBroadcastManager.getInstance(this));
				}
				break;
			case 4547:
				mPaymentsLayout.onActivityResult(requestCode, resultCode, data);
				break;
			case 4555:
				if (resultCode == RESULT_OK) {
					// The profile screen's returned action decides what follows: prime, a full
					// reload including the inbox, or a payments refresh.
					if (TextUtils.equals(mIntent.getAction(), "TriggerPrime")) {
						triggerPrime();
					} else if (TextUtils.equals(mIntent.getAction(), "ReloadData")) {
						reloadData();
						reloadInboxData();
					} else if (TextUtils.equals(mIntent.getAction(), "ReloadPayments")) {
						notifyPaymentsLayout().subscribe();
					}
				}
				break;
			case 3333:
				// Only a successful splash continues to splashDone; any other result closes the
				// main screen too.
				if (resultCode == RESULT_OK) {
					splashDone();
				} else {
					finish();
				}
				break;
			case 4509:
				reloadData();
				break;
			case 9000:
				// 9000 is the request code of the Play Services error dialog; the outcome is
				// stored synchronously with commit before the stats hit.
				if (resultCode != RESULT_OK) {
					Log.i(TAG, getString(R.string.play_services_not_resolved));
					Toast.makeText(getApplicationContext(), getString(R.string.play_services_not_resolved), Toast.LENGTH_LONG).show();
					sp.edit().putBoolean("Pref-LocationServicesAvailable", false).commit();
					mWalnutApp.sendAppStatsHit("PlayServiceVersionMismatchUnresolved", "", 1L);
					break;
				}
				Log.i(TAG, getString(R.string.play_services_resolved));
				Toast.makeText(getApplicationContext(), getString(R.string.play_services_resolved), Toast.LENGTH_LONG).show();
				sp.edit().putBoolean("Pref-LocationServicesAvailable", true).commit();
				break;
			default:
				Log.i(TAG, getString(R.string.mainAct_RequestCode_not_handled, requestCode));
				break;
		}
		super.onActivityResult(requestCode,resultCode, data);
	}

	private int getTabPosition(String tab) {
		// Maps a tab name to its index with home as default: "inbox" gives 0, "payments" 2, and
		// null, empty or unknown names give 1.
		int position = 1;
		if (!TextUtils.isEmpty(tab)) {
			if (TextUtils.equals(tab, "inbox")) {
				position = 0;
			} else if (TextUtils.equals(tab, "home")) {
				position = 1;
			} else if (TextUtils.equals(tab, "payments")) {
				position = 2;
			}
		}
		return position;
	}

	private boolean checkPlayServices() {
		// A recoverable error shows the Play Services dialog under 9000; otherwise the activity
		// finishes. Either way false is returned and a stats hit is sent.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			mWalnutApp.sendAppStatsHit("PlayServiceVersionMismatch", "", 1L);
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Log.i(TAG, "No PlayServices, This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	public void splashDone() {
		// Runs after a successful splash: merges duplicate accounts, reloads data and starts the
		// tip chain after one second if still running and not already started.
		Log.i(TAG, "Refreshing views");
		newUser = true;
		checkAccountsForAutoLinking();
		reloadData();

		// Show the next tips
		mBottomBar.postDelayed(() -> {
			if (MainActivity.this.isRunning && !tipFlag) {
				showNextTips();
			}
		}, 1000);
	}

	public void checkAccountsForAutoLinking() {
		// Auto-merges duplicate accounts and records each merge as a "from->to" boolean
		// preference, applied once at the end.
		String name = null;
		ArrayList<Account> accountsCC = mDBHelper.getAccountByType(2);
		ArrayList<Account> accountsDebit = mDBHelper.getAccountByType(1);
		ArrayList<Account> accountBills = mDBHelper.getAccountByType(4);
		ArrayList<Account> accountsWalnutCC = mDBHelper.getAccountByType(3);

		SharedPreferences.Editor editor = sp.edit();

		//First we create a filtered list of all the ccs
		boolean found = false;
		ArrayList<Account> accountListFiltered = new ArrayList<>();
		// Keeps only credit cards whose name no other unmerged card shares: two unmerged cards
		// both named "X" are both left out of the matching below.
		for (Account c : accountsCC) {
			found = false;
			for (Account a : accountsCC) {
				if ((TextUtils.equals(c.getName(), a.getName())) && (c.get_id() != a.get_id())
						&& !a.isMerged() && !c.isMerged()) {
					found = true;
					break;
				}
			}
			if (!found) {
				accountListFiltered.add(c);
			}
		}
		//Then we match all debit cards and bills to the credit cards in the above filtered list
		for (Account a : accountListFiltered) {
			// A debit card matches when its name without "debit", trimmed, equals the card's
			// trimmed name; bills below match the same way after removing "billpay".
			for (Account c : accountsDebit) {
				name = c.getName().replace("debit", "").trim();
				if (TextUtils.equals(a.getName().trim(), name) && !a.isMerged() && !c.isMerged()) {
					// setMerged on the in-memory object keeps the same account from being merged
					// again within this run.
					c.setMerged(true);
					mDBHelper.mergeAccounts(c, a);
					Log.i(TAG, "Auto-merging card >>>>[" + c + "] into >>>>" + a);
					editor.putBoolean(c.getDisplayFullName() + "->" + a.getDisplayFullName(), true);
				}
			}

			for (Account b : accountBills) {
				name = b.getName();
				name = name.replace("billpay", "");
				name = name.trim();
				if (TextUtils.equals(a.getName().trim(), name) && !a.isMerged() && !b.isMerged()) {
					b.setMerged(true);
					Log.i(TAG, "Auto-merging bill >>>>" + b + " into >>>>" + a);
					mDBHelper.mergeAccounts(b, a);
					editor.putBoolean(b.getDisplayFullName() + "->" + a.getDisplayFullName(), true);
				}
			}
		}

		// Type-3 accounts are sorted by update time, newest first, so each older duplicate merges
		// into a newer one.
		Collections.sort(accountsWalnutCC, (e, e1)
				-> Long.valueOf(e1.getUpdatedDate()).compareTo(Long.valueOf(e.getUpdatedDate())));
		int i = 0;
		int j;
		// i is increased before the inner loop, so j starts just after the current account: names
		// "Y" updated at 300, 200 and 100 merge 200 and 100 into 300 on the first pass.
		for (Account c : accountsWalnutCC) {
			++i;
			for (j = i; j < accountsWalnutCC.size(); ++j) {
				Account b = accountsWalnutCC.get(j);
				if (TextUtils.equals(c.getName().trim(), b.getName().trim()) && !c.isMerged() && !b.isMerged()) {
					b.setMerged(true);
					Log.i(TAG, "Auto-merging CC >>>>" + b + " into >>>>" + c);
					mDBHelper.mergeAccounts(b, c);
					editor.putBoolean(b.getDisplayFullName() + "->" + c.getDisplayFullName(), true);
				}
			}
		}
		editor.apply();
	}

	private void cancelStatementNotification(String tag, long stmtId) {
		// Cancels by the tag and id the statement notification was posted with; −1 means no
		// statement id and does nothing, and the id is cast to int.
		if (stmtId != -1) {
			NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(tag, (int)stmtId);
		}
	}

	private void showServiceSMSPermissionDialog() {
		// Not cancelable, so only the done button closes it. Enable opens the permission manager
		// under 4479 when available; otherwise the instructions replace the text and the done
		// button appears at once.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_review_rating_xiaomi, null);
		mMiuiPermEnableBtn = (Button) view.findViewById(R.id.enable_btn);
		mMiuiPermDoneBtn = (Button) view.findViewById(R.id.done_btn);
		final View finalView = view.findViewById(R.id.settings_iv);

		alertDialogBuilder.setView(view);
		alertDialogBuilder.setCancelable(false);

		mMiuiPermEnableBtn.setOnClickListener((view1) -> {
			sp.edit().putBoolean("Pref-XiaomiMiui8ServiceSmsPerm", true).apply();
			Intent permissionManagerIntent = WalnutApp.getPermissionManagerIntent(this);
			if (permissionManagerIntent != null) {
				startActivityForResult(permissionManagerIntent, 4479);
			} else {
				String instructions = "Please enable Service SMS permission from Security App->Permissions->Other Permissions->Walnut";
				TextView messageText = (TextView) mMiuiPermDialog.findViewById(R.id.dialog_text);
				messageText.setText(instructions);
				Toast.makeText(this, instructions, Toast.LENGTH_LONG).show();
				if (mMiuiPermDoneBtn != null) mMiuiPermDoneBtn.setVisibility(View.VISIBLE);
			}
		});

		finalView.setOnClickListener((view1) -> {
			mMiuiPermEnableBtn.callOnClick();
		});
		// mMiuiPermDialog is assigned here, before any click can reach the enable listener that
		// reads it.
		mMiuiPermDialog = alertDialogBuilder.show();

		// Done closes the dialog and sets up alarms again once the rules check has finished.
		mMiuiPermDoneBtn.setOnClickListener((view1) -> {
			mMiuiPermDialog.dismiss();
			if (userInfoUpdated) {
				WalnutApp.startServiceToSetupAlarms();
			}
		});
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A null intent reaches the framework as an empty Intent instead of null.
		super.startActivityForResult(intent != null ? intent : new Intent(), requestCode);
	}

	public void showInboxSettingsDialog() {
		// The radio button reflects the stored priority threshold: 1.0 selects the first, 0.5 the
		// second, any other value the third.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ThemeOverlay_MyDialog_Alert);
		View vi = LayoutInflater.from(this).inflate(R.layout.dialog_inbox_settings, null);
		RadioButton r1 = (RadioButton) vi.findViewById(R.id.radio_button_1);
		RadioButton r2 = (RadioButton) vi.findViewById(R.id.radio_button_2);
		RadioButton r3 = (RadioButton) vi.findViewById(R.id.radio_button_3);
		if (ShortSms.getPriorityThreshold(this) == 1.0f) {
			r1.setChecked(true);
		} else if (ShortSms.getPriorityThreshold(this) == 0.5f){
			r2.setChecked(true);
		} else{
			r3.setChecked(true);
		}
		SwitchCompat perf = (SwitchCompat) vi.findViewById(R.id.switch_button_1);
		SwitchCompat prio = (SwitchCompat) vi.findViewById(R.id.switch_button_2);
		if (SmsUtil.shouldShowLowPriorityNotification(this)) {
			perf.setChecked(true);
		} else {
			perf.setChecked(false);
		}
		if (SmsUtil.shouldShowSpamNotification(this)) {
			prio.setChecked(true);
		} else {
			prio.setChecked(false);
		}
		builder.setView(vi);
		final Activity activity = this;
		builder.setPositiveButton("Save", (dialog, which) -> {
			try {
				// Each preset stores a priority and spam threshold pair: (1, 0), (0.5, −0.5) or
				// (0, −1); the inbox layout is then refreshed.
				if (r1.isChecked()) {
					Log.d(TAG, "Setting 1f, 0f");
					ShortSms.setPriorityThreshold(activity, 1.0f);
					ShortSms.setSpamThreshold(activity, 0.0f);
				} else if (r2.isChecked()) {
					Log.d(TAG, "Setting 0.5f, -0.5f");
					ShortSms.setPriorityThreshold(activity, 0.5f);
					ShortSms.setSpamThreshold(activity, -0.5f);
				} else {
					Log.d(TAG, "Setting 0f, -1f");
					ShortSms.setPriorityThreshold(activity, 0.0f);
					ShortSms.setSpamThreshold(activity, -1.0f);
				}
				SmsUtil.setShowLowPriorityNotification(activity, perf.isChecked());
				SmsUtil.setShowSpamNotification(activity, prio.isChecked());
				notifyInboxLayout().subscribe();
			}  catch (NumberFormatException e) {
				e.printStackTrace();
			}
		});
		builder.show();
	}

	private void cancelNotification(long smsId) {
		// Cancels the untagged notification with that id, cast to int; −1 does nothing.
		if (smsId != -1) {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel((int) smsId);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards permission results to the payments layout when it has registered a listener.
		if (mPaymentsLayout != null && mPaymentsLayout.mPermissionResultListener != null) {
			mPaymentsLayout.mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
