/*
 * Runs the SMS inbox tab hosted by the main activity. It inflates the screen and uses stored
 * prioritizing and words/regex status values to choose between the intro panel and the sender
 * list, then starts the background services that fetch configuration and score messages. Progress
 * and update broadcasts from those services reach a local receiver registered in the constructor.
 * That receiver drives showPriorityCnt, refreshPriorityView and refreshSpamView, which query the
 * database on worker threads and rebuild mSenderList on the main thread. Results of activities
 * started here come back through onActivityResult by request code, and the host must call
 * onDestroy to unregister the receiver.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.SenderAdapter;
import com.evdevio.walnut.app.adapters.SmsRecyclerAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Sender;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.PriorityList;
import com.evdevio.walnut.app.prioritysms.components.PrioritySMSStrings;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.services.SmsInboxApiService;
import com.evdevio.walnut.app.views.ScrollRecyclerView;
import com.jakewharton.rxbinding2.view.RxView;
import com.roughike.bottombar.BottomBarTab;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the activity's bottom-bar layout contract. View references, list state and several
 * flags here coordinate the default-SMS-app request with the scan, and background queries hand
 * their results back through AndroidSchedulers.mainThread().
 */
public class InboxLayout implements MainActivity.BottomBarLayouts {
    static final String TAG = InboxLayout.class.getSimpleName();
    MainActivity mActivity;
    SharedPreferences mSp;
    DBHelper mDBHelper;

    private FrameLayout mRootView;
    private ViewGroup mTopContainer;
    private ViewGroup mIntroContainer;
    private ProgressBar mLoadingProgressBar;
    private ScrollRecyclerView mList;
    private BottomBarTab mInboxTab;
    private View mTopView;
    private ImageView mMarkAsReadTick;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * This is the same list instance given to SenderAdapter, so it is always changed in place
     * (clear, addAll, remove) and then followed by notifyDataSetChanged instead of being replaced.
     */
    ArrayList<Sender> mSenderList;
    SenderAdapter mSenderAdapter;
    private int mRecyclerScroll = 0;
    /**
     * Set when a scan was requested before words and regexes were ready. The receiver clears it
     * and calls rescan when the word or regex update broadcast arrives.
     */
    private boolean mWaitingForRegex = false;
    private boolean mFetchingWordsRegex = false;
    /**
     * Keeps rescan, onFabSelected and the clean-now listener from prompting for the default SMS
     * app more than once. Only the 4525 result branch clears it.
     */
    private boolean mAskingForDefault = false;
    /**
     * Holds either -1 or 0, as set by the discovery-dot logic and the unread refresh. It is pushed
     * to the tab in onHide and by the unread refresh while the tab is hidden.
     */
    private int mBadgeCnt = -1;
    /**
     * These three card senders all carry type 3, so mCustomHeaderViewCreator tells them apart by
     * reference, not by type. A null value means that card is not offered.
     */
    Sender mDeleteOlderOTPSender = null;
    Sender mAddShortcutSender = null;
    Sender mEnableSpamProtectionSender = null;
    /**
     * Read once in the constructor, then used for the delete-OTP card title and the stats hit sent
     * after deletion.
     */
    int mOlderOTP = 0;
    /**
     * Records that the mark-as-read tick was pressed while this app was not the default SMS app,
     * so the 4525 result can resume marking once it is.
     */
    private boolean mMarkAsRead = false;
    TextView mCreateCleanShortcut;
    TextView mCloseCleanShortcutTV;
    LinearLayout mCleanShortcutLL;
    private TextView mSpamUnread;
    private TextView mPrioUnread;
    private TextView mSpamWarningTV;

    /**
     * The progress dialog shown while marking messages as read. A non-null value also acts as the
     * in-progress guard in showMarkingAsReadDialog.
     */
    AlertDialog mDialog;
    private View mNewSpamAlertDot;
    private AppCompatCheckBox mDontShowAgain;
    /**
     * Each toggle is saved at once, so ticking the box and then pressing Cancel still suppresses
     * the confirmation dialog next time.
     */
    private CompoundButton.OnCheckedChangeListener mDontShowCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "check changed listener called " + isChecked);
            mSp.edit().putBoolean("Pref-DontShowMarkAsRead", mDontShowAgain.isChecked()).apply();
        }
    };
    /**
     * Set whenever a scan is started and read only to log the elapsed milliseconds when the
     * sent-SMS pass finishes.
     */
    private long startTime = 0;

    /**
     * Views whose tag is not a SenderViewHolder are ignored. Starred senders open the sender
     * screen with mode 2 and others with 1, and request code 4524 leads to refreshViews on
     * RESULT_OK.
     */
    private View.OnClickListener mItemClickListener = view -> {
        Log.d(TAG, "mItemClickListener " + view.getTag());
        if (view.getTag() != null && view.getTag() instanceof SenderAdapter.SenderViewHolder) {
            Sender sender = ((SenderAdapter.SenderViewHolder) view.getTag()).sender;

            mActivity.startActivityForResult(SmsSenderActivity.launchIntent(mActivity, sender.accountUUID, sender.showStar ? 2 : 1), 4524);
        }
    };

    public InboxLayout(MainActivity activity, LayoutInflater inflater) {
        Log.d(TAG, "---------- onCreate --------");
        mActivity = activity;
        mDBHelper = DBHelper.getInstance(mActivity);
        mSp = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Inflated without a parent, and the host attaches it through getBottomView. setTag(this)
        // lets code that holds only the view reach this object.
        mRootView = (FrameLayout) inflater.inflate(R.layout.priority_inbox, null);
        mRootView.setTag(this);
        mTopContainer = (ViewGroup) mRootView.findViewById(R.id.top_layout_container);
        mIntroContainer = (ViewGroup) mRootView.findViewById(R.id.smsIntroLayout);

        mLoadingProgressBar = (ProgressBar) mRootView.findViewById(R.id.loading_progress_bar);

        mSpamWarningTV = (TextView) mRootView.findViewById(R.id.spam_warning_text);
        // The label and toast are chosen from the preference value before it is flipped. With the
        // preference true, the click shows the "on" label and stores false, which matches what the
        // startup code and notifyDataSetChanged show for false.
        mSpamWarningTV.setOnClickListener(v -> {
                String str = mActivity.getString(R.string.spam_warning_on);
                if (mSp.getBoolean("Pref-showSpamNotificationWarning", true)) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.spam_warning_off_toast), Toast.LENGTH_SHORT).show();
                } else {
                    str = mActivity.getString(R.string.spam_warning_off);
                    Toast.makeText(mActivity, mActivity.getString(R.string.spam_warning_on_toast), Toast.LENGTH_SHORT).show();
                }
                mSp.edit().putBoolean("Pref-showSpamNotificationWarning", !mSp.getBoolean("Pref-showSpamNotificationWarning", true)).apply();

                SpannableString spannableString = new SpannableString(str);
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                mSpamWarningTV.setText(spannableString);
            });

        // Sets the initial label with the same rule as notifyDataSetChanged: the "off" string
        // while the preference is true, otherwise the "on" string.
        String str = mActivity.getString(R.string.spam_warning_on);
        if(mSp.getBoolean("Pref-showSpamNotificationWarning", true)) {
            str = mActivity.getString(R.string.spam_warning_off);
        }
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        mSpamWarningTV.setText(spannableString);

        ((TextView) mIntroContainer.findViewById(R.id.intro_heading_textview)).setText(
                PrioritySMSStrings.getInstance(mActivity).mHeading);
        ((TextView) mIntroContainer.findViewById(R.id.intro_text_textview)).setText(
                PrioritySMSStrings.getInstance(mActivity).mText);
        String subtext = PrioritySMSStrings.getInstance(mActivity).mSubText;
        // An empty or null subtext hides its view entirely, so no blank line is left in the intro
        // panel.
        if(!TextUtils.isEmpty(subtext)) {
            mIntroContainer.findViewById(R.id.intro_subtext_textview).setVisibility(View.VISIBLE);
            ((TextView) mIntroContainer.findViewById(R.id.intro_subtext_textview)).setText(subtext);
        } else {
            mIntroContainer.findViewById(R.id.intro_subtext_textview).setVisibility(View.GONE);
        }

        // The same listener is reached from the enable-spam card and from performCleanSMS, both of
        // which pass a null view.
        mIntroContainer.findViewById(R.id.intro_enable_button).setOnClickListener(mCleanNowClickListener);

        mList = (ScrollRecyclerView) mRootView.findViewById(R.id.sms_inbox_list);
        mSenderList = new ArrayList<>();
        // The header must be built here, before any broadcast or result arrives.
        // mInboxHeaderViewCreator.getView assigns mProgressContainer, mCleaningInboxContainer and
        // the count views, which showPriorityCnt, rescan and onActivityResult use without null
        // checks.
        mSenderAdapter = new SenderAdapter(mActivity, mSenderList, mItemClickListener);
        mSenderAdapter.setCustomHeaderViewCreator(mCustomHeaderViewCreator);
        mSenderAdapter.setHeaderView(mInboxHeaderViewCreator.getView(mList));
        mList.setAdapter(mSenderAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.setAutoMeasureEnabled(true);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        // Moves the top container up by the list's total scroll offset so it scrolls with the
        // content. For example, an offset of 120 px gives a translationY of -120, and the same
        // offset is reported to the activity.
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                mTopContainer.setTranslationY(-recyclerView.computeVerticalScrollOffset());
                mActivity.OnBottomViewScrolled(recyclerView.computeVerticalScrollOffset());
            }
        });

        // Looks up the inbox tab once, and later badge updates go through this reference.
        mInboxTab = mActivity.mBottomBar.getTabWithId(R.id.bb_inbox_layout);
        mInboxTab.setBadgeBackgroundColor(ContextCompat.getColor(mActivity, R.color.red));

        mTopView = mRootView.findViewById(R.id.home_topview);

        ImageView mSettingsICN = (ImageView) mTopView.findViewById(R.id.clean_settings);
        mNewSpamAlertDot = mTopView.findViewById(R.id.clean_spam_alert);
        mSpamUnread = (TextView) mTopView.findViewById(R.id.clean_spam_unread);
        mPrioUnread = (TextView) mTopView.findViewById(R.id.clean_prio_unread);
        mMarkAsReadTick = (ImageView) mTopView.findViewById(R.id.mark_sms_as_read);

        // Clicks are ignored while the prioritizing status is 0. Otherwise the spam screen opens
        // with request 4523: RESULT_OK refreshes both views, and any other result refreshes only
        // the spam view.
        RxView.clicks(mSettingsICN).subscribe(aVoid -> {
            if (SmsUtil.getPrioritizingStatus(mSp) == 0) {
                return;
            }
            mActivity.startActivityForResult(SmsSpamActivity.launchIntent(mActivity), 4523);
        });

        // If this app is already the default SMS app, marking starts now. If not, the intent is
        // remembered in mMarkAsRead and the default-app prompt is shown, and the 4525 result picks
        // the marking back up.
        RxView.clicks(mMarkAsReadTick).subscribe(aVoid -> {
            if(SmsUtil.isDefaultSmsApp(mActivity)) {
                markingSMSAsRead();
            } else {
                mMarkAsRead = true;
                SmsUtil.askToBeDefaultSmsApp(mActivity);
            }
        });

        // The visibility setup below runs only after setup is complete. For prioritizing statuses
        // other than 0, 2 and 1, or before setup, the list and intro keep their inflated
        // visibility.
        if(mSp.getBoolean("Pref-SetupComplete", false)) {
            Log.d(TAG, "Step1> Setup complete");
            if(SmsUtil.getPrioritizingStatus(mSp) == 0) {
                Log.d(TAG, "Step2> SMS Not Prioritized");
                // Words/regex status 0 or 3 triggers a full config fetch. mFetchingWordsRegex is
                // set here but is only read by the click log line.
                if(   SmsUtil.getWordsRegexStatus(mSp) == 0
                        ||SmsUtil.getWordsRegexStatus(mSp) == 3) {
                    Log.d(TAG, "Step3> Words regex not fetched, fetching both");
                    mFetchingWordsRegex = true;
                    // Starting the service can throw IllegalStateException. It is printed, and
                    // startup goes on to choose the layout regardless.
                    try {
                        SmsInboxApiService.startServiceToGetPriorityConfig(mActivity);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    if(SmsUtil.isDefaultSmsApp(mActivity)) {
                        Log.d(TAG, "Step4> Already Default SMS App >> Still Setting up intro container");
                        mList.setVisibility(View.GONE);
                        mIntroContainer.setVisibility(View.VISIBLE);
                    } else {
                        Log.d(TAG, "Step4> Not Default SMS App >> Setting up intro container");
                        mList.setVisibility(View.GONE);
                        mIntroContainer.setVisibility(View.VISIBLE);
                    }
                } else if(SmsUtil.getWordsRegexStatus(mSp) == 2) {
                    Log.d(TAG, "Step3> Words and regex fetched, fetching only delta");
                    try {
                        SmsInboxApiService.startServiceToGetWordDelta(mActivity);
                        SmsInboxApiService.startServiceToGetRegexDelta(mActivity);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    if(SmsUtil.isDefaultSmsApp(mActivity)) {
                        Log.d(TAG, "Step4> default sms app >> setting up intro container to only prioritize");
                        mList.setVisibility(View.GONE);
                        mIntroContainer.setVisibility(View.VISIBLE);
                    } else {
                        Log.d(TAG, "Step4> Not default sms app >> setting up intro container");
                        mList.setVisibility(View.GONE);
                        mIntroContainer.setVisibility(View.VISIBLE);
                    }
                } else if(SmsUtil.getWordsRegexStatus(mSp) == 1) {
                    Log.d(TAG, "Step3> Words regex being fetched, simply checking for defaultSMSApp");
                    mFetchingWordsRegex = true;
                    try {
                        SmsInboxApiService.startServiceToResetWordsRegexFetchStatus(mActivity);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    if(SmsUtil.isDefaultSmsApp(mActivity)) {
                        Log.d(TAG, "Step4> default sms app >> setting up intro container to only prioritize");
                        mList.setVisibility(View.GONE);
                        mIntroContainer.setVisibility(View.VISIBLE);
                    } else {
                        Log.d(TAG, "Step4> Not default sms app >> setting up intro container");
                        mList.setVisibility(View.GONE);
                        mIntroContainer.setVisibility(View.VISIBLE);
                    }
                }
            } else if(SmsUtil.getPrioritizingStatus(mSp) == 2) {
                Log.d(TAG, "Step2> SMS Prioritized");

                // Once prioritized, every words/regex status except 1 restarts the full config
                // fetch before the list is shown.
                if(SmsUtil.getWordsRegexStatus(mSp) == 2) {
                    Log.d(TAG, "Step3> Words and regexes are also fetched hence getting delta");
                    try {
                        SmsInboxApiService.startServiceToGetPriorityConfig(mActivity);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    if(SmsUtil.isDefaultSmsApp(mActivity)) {
                        //Set probabilities
                        if(mDBHelper.getProbabilityNotSetCount()>0) {
                            WalnutApp.startServiceToSetProbabilities(true, true);
                        }
                        Log.d(TAG, "Step4> Already default sms app so only showing the list");
                        mIntroContainer.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                        logEmptyProbCount();
                    } else {
                        Log.d(TAG, "Step4> Parsed but not default sms app so ask user to enable spam protection");
                        mList.setVisibility(View.VISIBLE);
                        mIntroContainer.setVisibility(View.GONE);
                    }
                } else if(SmsUtil.getWordsRegexStatus(mSp) == 1) {
                    Log.d(TAG, "Step3> Words and regexes are being fetched hence do nothing");
                    if(SmsUtil.isDefaultSmsApp(mActivity)) {
                        Log.d(TAG, "Step4> Already default sms app so only showing the list");
                        mIntroContainer.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                        logEmptyProbCount();
                    } else {
                        Log.d(TAG, "Step4> Parsed but not default sms app so ask user to enable spam protection");
                        mList.setVisibility(View.VISIBLE);
                        mIntroContainer.setVisibility(View.GONE);
                    }
                } else if(SmsUtil.getWordsRegexStatus(mSp) == 3) {
                    Log.d(TAG, "Step3> Words regex failed but prioritized.. as it could have prioritzed on limited data");
                    try {
                        SmsInboxApiService.startServiceToGetPriorityConfig(mActivity);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    if(SmsUtil.isDefaultSmsApp(mActivity)) {
                        //Set probabilities
                        if(mDBHelper.getProbabilityNotSetCount()>0) {
                            WalnutApp.startServiceToSetProbabilities(true, true);
                        }
                        Log.d(TAG, "Step4> Already default sms app so only showing the list");
                        mIntroContainer.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                        logEmptyProbCount();
                    } else {
                        Log.d(TAG, "Step4> Parsed but not default sms app so ask user to enable spam protection");
                        mList.setVisibility(View.VISIBLE);
                        mIntroContainer.setVisibility(View.GONE);
                    }
                } else {
                    Log.d(TAG, "Step3> Words regex not fetched but prioritized.. This case should never happen");
                    new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                            .setMessage("Words regex not fetched but prioritized.. This case should never happen")
                            .show();
                }
            } else if(SmsUtil.getPrioritizingStatus(mSp) == 1) {
                Log.d(TAG, "Step2> SMS Prioritizing");
                try {
                    WalnutApp.startServiceToResetFailedPrioritizingStatus();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
                if(!SmsUtil.isDefaultSmsApp(mActivity)) {
                    Log.d(TAG, "Step3> not default sms app >> setting up intro container to ask user to make it default");
                    mList.setVisibility(View.GONE);
                    mIntroContainer.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "Step4> prioritzing in progress, simply show the list. This is the case of relaunch");
                    mIntroContainer.setVisibility(View.GONE);
                    mList.setVisibility(View.VISIBLE);
                }
            }
        }

        // setup receiver to receive prioritizing updates
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter localFilterSMSClean = new IntentFilter("walnut.app.WALNUT_UPDATE_SMS_UNREAD");
        localFilterSMSClean.addAction("walnut.app.WALNUT_UPDATE_SMS_PRIORITY");
        localFilterSMSClean.addAction("walnut.app.WALNUT_UPDATE_NEW_SMS");
        localFilterSMSClean.addAction("walnut.app.WALNUT_PROGRESS_PRIORITIZING_WALNUT_DB");
        localFilterSMSClean.addAction("walnut.app.WALNUT_PROGRESS_PRIORITIZING_RECEIVED");
        localFilterSMSClean.addAction("walnut.app.WALNUT_PROGRESS_PRIORITIZING_SENT");
        localFilterSMSClean.addAction("walnut.app.WALNUT_PROGRESS_PRIORITIZING_DUPLICATE");
        localFilterSMSClean.addAction("walnut.app.WALNUT_FINISH_PRIORITIZING_WALNUT_DB");
        localFilterSMSClean.addAction("walnut.app.WALNUT_FINISH_PRIORITIZING_RECEIVED");
        localFilterSMSClean.addAction("walnut.app.WALNUT_FINISH_PRIORITIZING_SENT");
        localFilterSMSClean.addAction("walnut.app.WALNUT_PRIORITY_WORD_UPDATE");
        localFilterSMSClean.addAction("walnut.app.WALNUT_PRIORITY_REGEX_UPDATE");
        localFilterSMSClean.addAction("walnut.app.WALNUT_UPDATE");
        localFilterSMSClean.addAction("walnut.app.WALNUT_UPDATE_NEW_SENT_SMS");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, localFilterSMSClean);

        Log.d(TAG, "---------- onCreate -------- END");


        // The tab's discovery badge is shown only when this app is not the default and the badge
        // has not been consumed. Otherwise the preference is forced to false so the badge never
        // returns. onShow clears it on the first visit.
        if(SmsUtil.isDefaultSmsApp(mActivity) || !mSp.getBoolean("Pref-CleanSmsDiscoveryDot", true)) {
            mSp.edit().putBoolean("Pref-CleanSmsDiscoveryDot", false).apply();
        } else {
            mBadgeCnt = 0;
            mInboxTab.setBadgeCount(mBadgeCnt, true);
        }

        // The OTP card is considered only after prioritizing finishes with words/regex status 2 or
        // 3, and the launch counter counts only those launches.
        if(SmsUtil.getPrioritizingStatus(mSp) == 2
                &&(SmsUtil.getWordsRegexStatus(mSp) == 2
                    || SmsUtil.getWordsRegexStatus(mSp) == 3)) {
            int currentLaunchCount = mSp.getInt("Pref-InboxLayoutLaunchCount", 0);
            mSp.edit().putInt("Pref-InboxLayoutLaunchCount", ++currentLaunchCount).apply();
            mOlderOTP = mDBHelper.getOTPCount();
            // Because && binds tighter than ||, any of three tests shows the card. For example, on
            // launch 5 with 3 older OTPs and 1 dismissal, the middle test passes. With the prompt
            // preference still at its default of 1, any OTP count above 0 is enough.
            if((currentLaunchCount == 1 && mOlderOTP > 0)
                    || mOlderOTP > 2 && mSp.getInt("Pref-DeleteOtpCardDismissCount", 0) < 2
                    || (mOlderOTP > 0 && mSp.getInt("Pref-DeleteOlderOTPPrompt", 1) == 1)) {
                mDeleteOlderOTPSender = new Sender();
                mDeleteOlderOTPSender.type = 3;
            }
        }
    }

    /**
     * Update actions reload views. Progress actions update the header counts, and the word and
     * regex actions may start a pending rescan. The receiver runs on the main thread, so it
     * touches views directly.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                refreshViews();
            } else if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_SMS_PRIORITY")) {
                refreshViews();
            } else if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_SMS_UNREAD")) {
                refreshViews();
            } else if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_NEW_SENT_SMS")) {
                refreshViews();
            } else if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_NEW_SMS")) {
                // A new message refreshes the spam view only when it is found and scores below the
                // spam threshold. At or above either threshold, or when the UUID or message is
                // missing, the priority view reloads instead.
                String uuid = intent.getStringExtra("smsUUID");
                if(uuid != null) {
                    ShortSms sms = mDBHelper.getSmsByUUID(uuid);
                    if(sms != null
                            && sms.getProbability() >= ShortSms.getPriorityThreshold(context)) {
                        refreshPriorityView();
                    } else if(sms != null
                            && sms.getProbability() >= ShortSms.getSpamThreshold(context)) {
                        refreshPriorityView();
                    } else if(sms != null) {
                        refreshSpamView();
                    } else {
                        refreshPriorityView();
                    }
                } else {
                    refreshPriorityView();
                }
            } else if("walnut.app.WALNUT_PROGRESS_PRIORITIZING_WALNUT_DB".equals(intent.getAction())) {
                showPriorityCnt(intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_COUNT", 0),
                        intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_TOTAL_COUNT", 0),
                        intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_PROBABILITY", 0));
            } else if("walnut.app.WALNUT_PROGRESS_PRIORITIZING_RECEIVED".equals(intent.getAction())) {
                showPriorityCnt(intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_COUNT", 0),
                        intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_TOTAL_COUNT", 0),
                        intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_PROBABILITY", 0));
            } else if("walnut.app.WALNUT_PROGRESS_PRIORITIZING_SENT".equals(intent.getAction())) {
                showPriorityCnt(intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_COUNT", 0),
                        intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_TOTAL_COUNT", 0),
                        intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_PROBABILITY", 0));
            } else if("walnut.app.WALNUT_PROGRESS_PRIORITIZING_DUPLICATE".equals(intent.getAction())) {
                // Reloads on every hundredth duplicate count (0, 100, 200 and so on). A missing
                // extra defaults to 0 and also triggers a reload.
                int duplicateCount = intent.getIntExtra("walnut.app.WALNUT_PROGRESS_EXTRA_DUPLICATE_COUNT", 0);
                if(duplicateCount%100==0) {
                    mList.setVisibility(View.VISIBLE);
                    onNewDataAvailable();
                }
            } else if("walnut.app.WALNUT_FINISH_PRIORITIZING_WALNUT_DB".equals(intent.getAction())) {
            } else if("walnut.app.WALNUT_FINISH_PRIORITIZING_RECEIVED".equals(intent.getAction())) {
            } else if("walnut.app.WALNUT_FINISH_PRIORITIZING_SENT".equals(intent.getAction())) {
                mProgressContainer.setVisibility(View.GONE);
                Log.d(TAG, ">>>>>>>>>>>> Time difference >> " + (System.currentTimeMillis() - startTime) + " >>>>>>>>>>>> ");
                // If this app is no longer the default when the scan ends, the list is hidden and
                // the intro comes back.
                if (SmsUtil.isDefaultSmsApp(mActivity)) {
                    onNewDataAvailable();
                    logEmptyProbCount();
                } else {
                    mList.setVisibility(View.GONE);
                    mIntroContainer.setVisibility(View.VISIBLE);
                }
            } else if ("walnut.app.WALNUT_PRIORITY_WORD_UPDATE".equals(intent.getAction())) {
                // A word update triggers a rescan only when a scan is waiting, the update reports
                // failure, and the stored status is 3, so a failed fetch still scans on limited
                // data.
                if (mWaitingForRegex && !intent.getBooleanExtra("Status", false)
                        && SmsUtil.getWordsRegexStatus(mSp) == 3) {
                    mWaitingForRegex = false;
                    rescan();
                }
            } else if("walnut.app.WALNUT_PRIORITY_REGEX_UPDATE".equals((intent.getAction()))) {
                // A regex update clears the waiting flag and rescans whether the Status extra is
                // true or false.
                if(mWaitingForRegex) {
                    if (intent.getBooleanExtra("Status", false)) {
                        //need to set probabilities again
                        mWaitingForRegex = false;
                        rescan();
                    } else {
                        mWaitingForRegex = false;
                        rescan();
                    }
                }
            }
        }
    };

    /**
     * Builds a view for a given parent. It is used here for the list header that holds the scan
     * progress counts.
     */
    public interface HeaderViewCreator {
        View getView(ViewGroup parent);
    }

    private View mInboxHeaderContainer = null;
    private View mProgressContainer = null;
    private TextView mPriorityCntView;
    private TextView mLowPriorityCntView;
    private TextView mSpamCntView;

    private ProgressBar mPriorityProgress;
    private ProgressBar mLowPriorityProgress;
    private ProgressBar mSpamProgress;

    private View mCleaningInboxContainer;
    private ProgressBar mCleaningInboxProgress;

    /**
     * Called from the constructor. Each call inflates a fresh header and overwrites every header
     * field, so later code always refers to the most recently built header.
     */
    private HeaderViewCreator mInboxHeaderViewCreator = new HeaderViewCreator() {
        @Override
        public View getView(ViewGroup parent) {
            mInboxHeaderContainer = LayoutInflater.from(mActivity).inflate(R.layout.sms_cleaning_header, mRootView, false);
            mProgressContainer = mInboxHeaderContainer.findViewById(R.id.priority_counts_container);
            mPriorityCntView = (TextView) mInboxHeaderContainer.findViewById(R.id.priority_count);
            mLowPriorityCntView = (TextView) mInboxHeaderContainer.findViewById(R.id.low_priority_count);
            mSpamCntView = (TextView) mInboxHeaderContainer.findViewById(R.id.spam_count);
            mPriorityProgress = (ProgressBar) mInboxHeaderContainer.findViewById(R.id.priority_prog);
            mLowPriorityProgress = (ProgressBar) mInboxHeaderContainer.findViewById(R.id.low_priority_prog);
            mSpamProgress = (ProgressBar) mInboxHeaderContainer.findViewById(R.id.spam_prog);

            mCleaningInboxContainer = mInboxHeaderContainer.findViewById(R.id.cleaning_inbox_container);
            mCleaningInboxProgress = (ProgressBar) mInboxHeaderContainer.findViewById(R.id.cleaning_inbox_progress);
            // Tints the indeterminate spinner drawable with SRC_ATOP so its shape keeps the
            // drawable's alpha while taking the new color.
            mCleaningInboxProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.btn_primary_light_color), PorterDuff.Mode.SRC_ATOP);

            // Forwards every touch on the header to mTopContainer and returns that container's
            // result, so touches meant for the top view are not swallowed by the header.
            mInboxHeaderContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mTopContainer.dispatchTouchEvent(event);
                }
            });
            return mInboxHeaderContainer;
        }
    };

    /**
     * Keeps one cached card view per card sender and moves it into whichever holder is bound.
     * refreshView uses mInflater, which only getView sets, so getView must run before the first
     * refreshView.
     */
    private SenderAdapter.CustomHeaderViewCreator mCustomHeaderViewCreator = new SenderAdapter.CustomHeaderViewCreator() {
        private LayoutInflater mInflater = null;
        private LinearLayout mDeleteOlderOTPCard = null;
        private LinearLayout mEnableSpamCard = null;
        private TextView mDeleteOTPTitle;
        private TextView mDeleteOTPDelete;
        private TextView mDeleteOTPDismiss;
        private TextView mEnableSpamTitle;
        private TextView mEnableSpamAction;

        @Override
        public View getView(ViewGroup parent) {
            if(mInflater == null)
                mInflater = LayoutInflater.from(mActivity);

            return mInflater.inflate(R.layout.custom_view_holder, parent, false);
        }

        @Override
        public void refreshView(SenderAdapter.CustomHeaderViewHolder holder, Sender sender) {
            // Chooses the card by identity with the stored sender fields. A sender matching none
            // of them leaves the holder's contents unchanged.
            if(sender == mDeleteOlderOTPSender) {
                if(mDeleteOlderOTPCard == null) {
                    mDeleteOlderOTPCard = (LinearLayout) mInflater.inflate(R.layout.delete_older_otp_card_layout, (ViewGroup) holder.view, false);
                    mDeleteOTPTitle = (TextView) mDeleteOlderOTPCard.findViewById(R.id.delete_otp_title);
                    mDeleteOTPDelete = (TextView) mDeleteOlderOTPCard.findViewById(R.id.delete_otp_delete);
                    mDeleteOTPDismiss = (TextView) mDeleteOlderOTPCard.findViewById(R.id.delete_otp_dismiss);
                    // The title is written only when the card is first built, so later changes to
                    // mOlderOTP do not reach it.
                    mDeleteOTPTitle.setText(mOlderOTP + " OTP SMS found");
                    // Each dismissal increments the stored count, and the second one also sets the
                    // prompt preference to 0. Together these turn off all three constructor tests
                    // except the first-launch case.
                    mDeleteOTPDismiss.setOnClickListener(view1 -> {
                        int dismissCount = mSp.getInt("Pref-DeleteOtpCardDismissCount", 0) + 1;
                        mSp.edit().putInt("Pref-DeleteOtpCardDismissCount", dismissCount).apply();
                        if(dismissCount == 2)
                            mSp.edit().putInt("Pref-DeleteOlderOTPPrompt", 0).apply();
                        mSenderList.remove(mDeleteOlderOTPSender);
                        mSenderAdapter.notifyDataSetChanged();
                        mDeleteOlderOTPSender = null;
                    });
                    mDeleteOTPDelete.setOnClickListener(view1 -> {
                        showDeleteOTPsDialog();
                    });
                    ((ViewGroup) holder.view).removeAllViews();
                    ((ViewGroup) holder.view).addView(mDeleteOlderOTPCard);
                } else {
                    // A View can have only one parent, and addView on a view that already has one
                    // throws IllegalStateException. The cached card is therefore detached from its
                    // previous holder before being added.
                    if(mDeleteOlderOTPCard.getParent() != null)
                        ((ViewGroup) mDeleteOlderOTPCard.getParent()).removeView(mDeleteOlderOTPCard);
                    ((ViewGroup) holder.view).removeAllViews();
                    ((ViewGroup) holder.view).addView(mDeleteOlderOTPCard);
                }
            } else if(sender == mAddShortcutSender) {
                if(mCleanShortcutLL == null) {
                    mCleanShortcutLL = (LinearLayout) mInflater.inflate(R.layout.create_clean_shortcut_card, (ViewGroup) holder.view, false);
                    mCloseCleanShortcutTV = (TextView) mCleanShortcutLL.findViewById(R.id.close_card_tv);
                    mCreateCleanShortcut = (TextView) mCleanShortcutLL.findViewById(R.id.create_shortcut_tv);
                    mCloseCleanShortcutTV.setTag(holder);
                    // Clearing the preference stops refreshPriorityView from adding the card
                    // again. Removing the sender hides it immediately without a reload.
                    mCloseCleanShortcutTV.setOnClickListener(view13 -> {
                            WalnutApp.getInstance().sendAppStatsHit("SmsShortCutAdd", "Dismiss", 0);
                            mSp.edit().putBoolean("Pref-ShowCleanShortcutCard", false).apply();
                            mSenderList.remove(mAddShortcutSender);
                            mSenderAdapter.notifyDataSetChanged();
                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.sms_clean_shortcut_dismiss_toast), Toast.LENGTH_SHORT).show();
                    });
                    // Creates the shortcut, then hides the card the same way as a dismissal,
                    // without the toast.
                    mCreateCleanShortcut.setOnClickListener(view12 -> {
                            WalnutApp.getInstance().sendAppStatsHit("SmsShortCutAdd", "AddShortcut", 0);
                            Util.createInboxAppShortcut(mActivity, true);
                            mSp.edit().putBoolean("Pref-ShowCleanShortcutCard", false).apply();
                            mSenderList.remove(mAddShortcutSender);
                            mSenderAdapter.notifyDataSetChanged();
                    });
                    ((ViewGroup) holder.view).removeAllViews();
                    ((ViewGroup) holder.view).addView(mCleanShortcutLL);
                } else {
                    if(mCleanShortcutLL.getParent() != null)
                        ((ViewGroup) mCleanShortcutLL.getParent()).removeView(mCleanShortcutLL);
                    ((ViewGroup) holder.view).removeAllViews();
                    ((ViewGroup) holder.view).addView(mCleanShortcutLL);
                }
            } else if(sender == mEnableSpamProtectionSender) {
                if(mEnableSpamCard == null) {
                    mEnableSpamCard = (LinearLayout) mInflater.inflate(R.layout.enable_spam_protection_card, (ViewGroup) holder.view, false);
                    mEnableSpamTitle = (TextView) mEnableSpamCard.findViewById(R.id.new_spam_sms_title);
                    // The unread spam count is read on the calling thread and fixed into the title
                    // when the card is first built.
                    int unreadSpamCount = mDBHelper.getSpamCount(mActivity, null, null, true);
                    if(unreadSpamCount > 0) {
                        mEnableSpamTitle.setText(unreadSpamCount + " new Spam SMS found!");
                    } else {
                        mEnableSpamTitle.setText("Spam Protection Off");
                    }
                    mEnableSpamAction = (TextView) mEnableSpamCard.findViewById(R.id.clean_spam_card_enable);
                    mEnableSpamCard.setTag(holder);
                    // Delegates to the clean-now flow with a null view, which that listener never
                    // reads.
                    mEnableSpamAction.setOnClickListener(v -> {
                        mCleanNowClickListener.onClick(null);
                    });
                    ((ViewGroup) holder.view).removeAllViews();
                    ((ViewGroup) holder.view).addView(mEnableSpamCard);
                } else {
                    if(mEnableSpamCard.getParent() != null)
                        ((ViewGroup) mEnableSpamCard.getParent()).removeView(mEnableSpamCard);
                    ((ViewGroup) holder.view).removeAllViews();
                    ((ViewGroup) holder.view).addView(mEnableSpamCard);
                }
            }

        }
    };

    /**
     * Clears the pending flag first so a later default-app result won't repeat the marking. The
     * unread query runs on the calling thread, and an empty result makes the whole call do
     * nothing.
     */
    private void markingSMSAsRead() {
        mMarkAsRead = false;
        if (mDBHelper.getPriorityLowPriorityAndPersonalUnreadSms(mActivity).size() > 0) {
            if(!mSp.getBoolean("Pref-DontShowMarkAsRead", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
                View view = LayoutInflater.from(mActivity).inflate(R.layout.mark_as_read_dialog, null);
                mDontShowAgain = (AppCompatCheckBox) view.findViewById(R.id.dont_show_again_tv);
                mDontShowAgain.setChecked(false);
                mDontShowAgain.setOnCheckedChangeListener(mDontShowCheckChangeListener);
                builder.setTitle(mActivity.getResources().getString(R.string.sms_dnd_mark_as_read_dialog_title));
                builder.setMessage(mActivity.getResources().getString(R.string.sms_dnd_mark_as_read_dialog_msg));
                builder.setView(view);
                builder.setPositiveButton(R.string.sms_dnd_mark_as_read_dialog_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMarkingAsReadDialog();
                    }
                }).setNegativeButton(R.string.string_cancel, null);
                builder.show();

            } else {
                showMarkingAsReadDialog();

            }
        }
    }

    /**
     * Returns at once while a previous dialog is still tracked, so repeated taps don't start
     * overlapping marking jobs.
     */
    private void showMarkingAsReadDialog() {
        if (mDialog != null)
            return;
        showProgressDialog();
        long startTimeMarkingAsRead = System.currentTimeMillis();

        // Runs on a new thread. The system provider is updated only for unread messages that have
        // a URI, but every message is marked in the local database. The result tells whether
        // anything was processed.
        mActivity.mDisposable.add(Observable.fromCallable(() -> {
                    ArrayList<ShortSms> unreadSms = mDBHelper.getPriorityLowPriorityAndPersonalUnreadSms(mActivity);
                    for (ShortSms sms : unreadSms) {
                        if (sms.isUnread() && sms.getUri() != null)
                            SmsUtil.markSmsAsRead(mActivity, sms);
                        mDBHelper.markSmsAsRead(sms);
                    }
                    return !unreadSms.isEmpty();
                })
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(unreadsFound -> {
                    // The dialog stays up for at least 3 seconds when something was marked. For
                    // example, if the work took 1200 ms, dismissal is posted 1800 ms later. If it
                    // took longer, or nothing was found, the dialog closes right away.
                    if (!mActivity.isFinishing() && mDialog != null && mDialog.isShowing()) {
                        long timeDiff = System.currentTimeMillis() - startTimeMarkingAsRead;
                        // keep the progress dialog up for at least 3 seconds
                        if(timeDiff <= 3000 && unreadsFound) {
                            mMarkAsReadTick.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again after the delay because the activity may
                                    // finish or the dialog may close in the meantime. finally
                                    // always clears mDialog and shows the toast once dismissal has
                                    // been attempted.
                                    if (!mActivity.isFinishing() && mDialog != null && mDialog.isShowing()) {
                                        try {
                                            mDialog.dismiss();
                                        } catch (Exception e) {
                                            Log.e(TAG, "caught " + e);
                                        } finally {
                                            mDialog = null;
                                            Toast.makeText(mActivity, "All SMS Marked as Read", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }, 3000-timeDiff);
                        } else {
                            mDialog.dismiss();
                            mDialog = null;
                            if(unreadsFound)
                                Toast.makeText(mActivity, "All SMS Marked as Read", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Runs even when the dialog is already gone, so unread counts and the tick's
                    // alpha are updated after every marking pass.
                    refreshPriorityView();

                }, e -> {
                    // On failure the dialog is closed if possible and mDialog is always cleared,
                    // so the guard does not block future attempts.
                    e.printStackTrace();
                    if (mDialog != null) {
                        if (!mActivity.isFinishing() && mDialog.isShowing())
                            mDialog.dismiss();
                        mDialog = null;
                    }
                })
        );
        WalnutApp.getInstance().sendAppStatsHit("MarkAllAsRead", "Priority", 1);
    }

    /**
     * Codes 4556, 4524 and 4526 refresh only on RESULT_OK. Code 4523 refreshes the spam view even
     * on other results. Code 4525 is handled without looking at the result code, by checking the
     * default-app state directly.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        switch (requestCode) {
            case 4556:
                if (resultCode == Activity.RESULT_OK) {
                    refreshViews();
                }
                break;
            case 4524:
                if (resultCode == Activity.RESULT_OK) {
                    refreshViews();
                }
                break;
            case 4523:
                if (resultCode == Activity.RESULT_OK) {
                    refreshViews();
                } else {
                    refreshSpamView();
                }
                break;
            case 4525:
                Log.d(TAG, "make default callback " + resultCode);
                mAskingForDefault = false;
                // The default-app state is checked instead of resultCode. Becoming the default
                // cancels notification 54326, resumes any pending mark-as-read and starts or
                // queues the scan.
                if (SmsUtil.isDefaultSmsApp(mActivity)) {
                    NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(nm != null)
                        nm.cancel(54326);

                    if(mMarkAsRead) {
                        markingSMSAsRead();
                    }

                    // An empty list receives a type 0 placeholder. Otherwise the enable-spam card
                    // is removed, while mEnableSpamProtectionSender stays set until the next
                    // refreshPriorityView clears it.
                    if(mSenderList.size()==0) {
                        Sender sender = new Sender();
                        sender.type = 0;
                        mSenderList.add(sender);
                        mSenderAdapter.notifyDataSetChanged();
                    } else if(mEnableSpamProtectionSender != null){
                        //this will remove Spam protection button if its turned on
                        mSenderList.remove(mEnableSpamProtectionSender);
                        mSenderAdapter.notifyDataSetChanged();
                    }

                    mIntroContainer.setVisibility(View.GONE);
                    mList.setVisibility(View.VISIBLE);

                    mProgressContainer.setVisibility(View.VISIBLE);
                    mCleaningInboxContainer.setVisibility(View.VISIBLE);
                    mSp.edit().putInt("Pref-NonDefaultSpamCount", 0).apply();
                    // Statuses 2 and 3 start scoring plus the received and sent passes now. Status
                    // 1 or any other value sets mWaitingForRegex, so the receiver starts the scan
                    // when the word or regex broadcast arrives.
                    if(SmsUtil.getWordsRegexStatus(mSp) == 2) {
                        Log.d(TAG, "Both APIs are fetched, going ahead with rescan");
                        startTime = System.currentTimeMillis();
                        WalnutApp.startServiceToSetProbabilities(true, false);
                        WalnutApp.startServiceToReadReceivedSms(false, false);
                        WalnutApp.startServiceToReadSentSms(false, true);
                    } else if(SmsUtil.getWordsRegexStatus(mSp) == 1) {
                        Log.d(TAG, "Waiting for words to be fetched 1");
                        mWaitingForRegex = true;
                    } else if(SmsUtil.getWordsRegexStatus(mSp) == 3) {
                        Log.d(TAG, "Both APIs are failed, going ahead with offline rescan");
                        startTime = System.currentTimeMillis();
                        WalnutApp.startServiceToSetProbabilities(true, false);
                        WalnutApp.startServiceToReadReceivedSms(false, false);
                        WalnutApp.startServiceToReadSentSms(false, true);
                    } else {
                        Log.d(TAG, "Waiting for words to be fetched 2");
                        mWaitingForRegex = true;
                    }
                    WalnutApp.getInstance().sendFirebaseEvent("SmsCleanStarted");
                    WalnutApp.getInstance().sendAppStatsHit("SmsDefaultPermission", "Yes", 1);
                } else {
                    mMarkAsRead = false;
                    WalnutApp.getInstance().sendAppStatsHit("SmsDefaultPermission", "No", 1);
                }
                break;
            case 4526:
                if (resultCode == Activity.RESULT_OK) {
                    refreshPriorityView();
                }
                break;

        }
    }

    /**
     * The dialog is not cancelable, so it closes only through showMarkingAsReadDialog's success,
     * delayed or error paths.
     */
    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.unread_progress_dialog, null);
        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.pb);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.teal), PorterDuff.Mode.SRC_ATOP);
        builder.setView(dialogView);
        builder.setCancelable(false);
        mDialog = builder.show();
    }

    /**
     * Holds 0 before any load, 1 while a load is running, 2 after success and 3 after an error.
     * notifyDataSetChanged loads only at 0.
     */
    private int mPriorityFetched = 0;
    /**
     * Returns a subject that emits 1 once the list is replaced. If a load is already running, no
     * new load starts and the returned subject never emits, so callers' follow-up work is skipped
     * for that call.
     */
    final Observable<Integer> refreshPriorityView() {
        PublishSubject<Integer> onCompletePublisher = PublishSubject.create();
        if(mPriorityFetched != 1) {
            mPriorityFetched = 1;
            // Goes back six days and then to the start of that day, covering today plus the six
            // previous days. Called on a Thursday afternoon, the window starts at the previous
            // Friday 00:00.
            Calendar sevenDaysBefore = Calendar.getInstance();
            sevenDaysBefore.add(Calendar.DAY_OF_YEAR, -6);
            Util.DateTimeUtil.setTimeToBeginningOfDay(sevenDaysBefore);

            // The spinner appears only when neither the scan progress nor the intro is visible, so
            // it doesn't stack on top of them.
            if(mCleaningInboxContainer.getVisibility() == View.GONE && mIntroContainer.getVisibility() == View.GONE)
                mLoadingProgressBar.setVisibility(View.VISIBLE);

            mActivity.mDisposable.add(Observable
                    .fromCallable(() -> {
                        // As the default app, personal senders are included alongside priority
                        // ones. Otherwise only priority senders are queried.
                        if (SmsUtil.isDefaultSmsApp(mActivity))
                            return mDBHelper.getPriorityAndPersonalSenders(mActivity, -1, sevenDaysBefore.getTimeInMillis(), true, true);
                        else
                            return mDBHelper.getPrioritySenders(mActivity, -1, sevenDaysBefore.getTimeInMillis(), true, true);
                    })
                    .map(prioritySenders -> {
                        Log.e(TAG, ">> Priority cnt " + prioritySenders.size());
                        // The list order is: a type 0 item, then optional shortcut, enable-spam
                        // and delete-OTP cards, then the starred section and finally the "All SMS"
                        // section.
                        ArrayList<Sender> senderList = new ArrayList<>();
                        Sender calendarButton = new Sender();
                        calendarButton.type = 0;
                        senderList.add(calendarButton);
                        // The shortcut card needs both the preference and default-app status. The
                        // same sender object is reused, so the card adapter's identity check keeps
                        // matching.
                        if (mSp.getBoolean("Pref-ShowCleanShortcutCard", true) && SmsUtil.isDefaultSmsApp(mActivity)) {

                            if(mAddShortcutSender == null) {
                                mAddShortcutSender = new Sender();
                                mAddShortcutSender.type = 3;
                            }
                            senderList.add(mAddShortcutSender);
                        }

                        // The enable-spam card shows only while this app is not the default.
                        // Becoming the default nulls the field so the card and its identity match
                        // disappear together.
                        if(!SmsUtil.isDefaultSmsApp(mActivity)) {
                            if(mEnableSpamProtectionSender == null) {
                                mEnableSpamProtectionSender = new Sender();
                                mEnableSpamProtectionSender.type = 3;
                            }
                            senderList.add(mEnableSpamProtectionSender);
                        } else {
                            mEnableSpamProtectionSender = null;
                        }

                        if(mDeleteOlderOTPSender != null && SmsUtil.isDefaultSmsApp(mActivity))
                            senderList.add(mDeleteOlderOTPSender);

                        // The starred header is added whenever the query returns senders, even if
                        // every one is then skipped below.
                        if (!prioritySenders.isEmpty()) {
                            Sender starSender = new Sender();
                            starSender.type = 1;
                            starSender.sender = "Important & Unread";
                            starSender.showStar = true;
                            senderList.add(starSender);

                            for (PriorityList priority : prioritySenders) {
                                // While this app is not the default, accounts of type 98 are left
                                // out of both sections.
                                if (!SmsUtil.isDefaultSmsApp(mActivity) && priority.account.getType() == 98) {
                                    continue;
                                }

                                Sender sender = new Sender();
                                sender.accountUUID = priority.account.getUuid();
                                sender.sender = priority.account.getDisplayName();
                                sender.date = priority.mostRecent.getDate().getTime();
                                sender.unreadCnt = priority.unreadCnt;
                                sender.description = priority.mostRecent.getBody();
                                sender.mostRecentSMS = priority.mostRecent;
                                sender.type = 4;
                                sender.color = R.color.colorPrimaryDark;
                                sender.showStar = true;
                                sender.senderName = priority.accountRefName;
                                sender.account = priority.account;
                                senderList.add(sender);
                            }
                        }
                        return senderList;
                    })
                    .map(senderList -> {
                        // Adds the "All SMS" section from a broader query. Senders already listed
                        // are not repeated; their unread count is replaced with this query's
                        // value.
                        ArrayList<PriorityList> allSenders;
                        if(SmsUtil.isDefaultSmsApp(mActivity)) {
                            allSenders = mDBHelper.getPriorityLowPriorityAndPersonalSenders(mActivity, -1);
                        } else {
                            allSenders = mDBHelper.getPriorityLowPrioritySenders(mActivity, -1);
                        }

                        if(!allSenders.isEmpty()) {
                            //this is true whether default new SMS app or not
                            Sender allSmsSender = new Sender();
                            allSmsSender.type = 1;
                            allSmsSender.sender = "All SMS";
                            senderList.add(allSmsSender);
                            for (PriorityList priority : allSenders) {
                                Sender foundSender = null;
                                // A linear scan over the list built so far, keeping the last UUID
                                // match. The cost grows with the product of the two list sizes.
                                for (Sender sender : senderList) {
                                    if (TextUtils.equals(sender.accountUUID, priority.account.getUuid()))
                                        foundSender = sender;
                                }

                                if (foundSender != null) {
                                    foundSender.unreadCnt = priority.unreadCnt;
                                } else {
                                    if (!SmsUtil.isDefaultSmsApp(mActivity) && priority.account.getType() == 98)
                                        continue;

                                    Sender sender = new Sender();
                                    sender.accountUUID = priority.account.getUuid();
                                    sender.sender = priority.account.getDisplayName();
                                    sender.date = priority.mostRecent.getDate().getTime();
                                    sender.unreadCnt = priority.unreadCnt;
                                    sender.description = priority.mostRecent.getBody();
                                    sender.mostRecentSMS = priority.mostRecent;
                                    sender.type = 4;
                                    sender.color = R.color.colorPrimaryDark;
                                    sender.showStar = false;
                                    sender.account = priority.account;
                                    sender.senderName = priority.accountRefName;
                                    senderList.add(sender);
                                }
                            }
                        }

                        return senderList;
                    })
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(senderList -> {
                        Log.e(TAG, ">> Priority cnt " + senderList.size());
                        mPriorityFetched = 2;
                        mLoadingProgressBar.setVisibility(View.GONE);
                        mSenderList.clear();
                        mSenderList.addAll(senderList);
                        mSenderAdapter.notifyDataSetChanged();
                        onCompletePublisher.onNext(1);

                    }, e -> {
                        // On error the state becomes 3 and the current list and spinner are left
                        // as they are. The next call is allowed to load again.
                        mPriorityFetched = 3;
                            e.printStackTrace();
                    })
            );
        }

        // Unread counts are refreshed on every call once prioritizing is done, even while a list
        // load is already running.
        if(SmsUtil.getPrioritizingStatus(mSp) == 2) {
            mActivity.mDisposable.add(Observable.fromCallable(() ->
                    mDBHelper.getUnreadCnt(ShortSms.getSpamThreshold(mActivity), null, true, null, null))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(integer -> {
                        mPrioUnread.setText(String.valueOf(integer));

                        if(SmsUtil.isDefaultSmsApp(mActivity)) {
                            // With no unread messages the tick is dimmed to half alpha and the
                            // badge value becomes -1; otherwise the tick is fully opaque and the
                            // badge value is 0.
                            if (integer == 0) {
                                mMarkAsReadTick.setAlpha(0.5f);
                                mBadgeCnt = -1;
                            } else {
                                mMarkAsReadTick.setAlpha(1f);
                                mBadgeCnt = 0;
                            }
                            // The tab badge is touched only while this tab is hidden. When it is
                            // showing, the value waits in mBadgeCnt until onHide.
                            if(!isShowing)
                                mInboxTab.setBadgeCount(mBadgeCnt, false);
                        }
                    }, e -> e.printStackTrace()));
        }

        return onCompletePublisher;
    }

    /**
     * Does nothing unless this app is the default and prioritizing has finished. The two queries
     * run independently on io threads.
     */
    private void refreshSpamView() {
        if(SmsUtil.isDefaultSmsApp(mActivity) && SmsUtil.getPrioritizingStatus(mSp) == 2) {
            mActivity.mDisposable.add(Observable
                    .fromCallable(() -> {
                        // -1 means spam has never been viewed, which passes a null date to the
                        // count query.
                        long lastCheckedTime = mSp.getLong("Pref-LastSpamSeenTime", -1);

                        Date lastCheckedDate = null;
                        if(lastCheckedTime != -1) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(lastCheckedTime);
                            lastCheckedDate = cal.getTime();
                        }

                        return mDBHelper.getSpamCount(mActivity, lastCheckedDate, null);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(unreadSpamCount -> {
                        if (unreadSpamCount > 0)
                            mNewSpamAlertDot.setVisibility(View.VISIBLE);
                        else
                            mNewSpamAlertDot.setVisibility(View.GONE);
                    }));
            mActivity.mDisposable.add(Observable
                    .fromCallable(() -> mDBHelper.getUnreadCnt(null, ShortSms.getSpamThreshold(mActivity), false, null, null))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(unreadThreadCount -> mSpamUnread.setText("Spam (" + String.valueOf(unreadThreadCount) + ")")));
        }
    }

    /**
     * Refreshes the spam view only after the priority list has loaded. If a load is already
     * running, the spam view is not refreshed by this call.
     */
    public void refreshViews() {
        refreshPriorityView().subscribe(integer -> {
            refreshSpamView();
        });
    }

    public void performCleanSMS() {
        Log.d(TAG, "performCleanSMS");
        // Posting defers the default-app check and prompt until the root view's queue runs, after
        // the current work on the main thread.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                if(!SmsUtil.isDefaultSmsApp(mActivity)) {
                    mCleanNowClickListener.onClick(null);
                }
            }
        });
    }

    /**
     * There are three outcomes. A non-default app asks once and then waits for the 4525 result.
     * The default app clears the list and starts scanning. A non-default app that is already
     * asking does nothing.
     */
    private void rescan() {
        if(!SmsUtil.isDefaultSmsApp(mActivity) && !mAskingForDefault) {
            Log.d(TAG, "Not default app Asking for default");
            mAskingForDefault = true;
            SmsUtil.askToBeDefaultSmsApp(mActivity);
        } else if(SmsUtil.isDefaultSmsApp(mActivity)) {
            Log.d(TAG, "Already default sms app requesting to rescan");
            mIntroContainer.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE);
            mCleaningInboxContainer.setVisibility(View.VISIBLE);
            // The list is emptied before scanning so that showPriorityCnt adds its placeholder and
            // progress reloads rebuild it from scratch.
            mSenderList.clear();
            mSenderAdapter.notifyDataSetChanged();
            startTime = System.currentTimeMillis();
            WalnutApp.startServiceToSetProbabilities(true, false);
            WalnutApp.startServiceToReadReceivedSms(false, false);
            WalnutApp.startServiceToReadSentSms(false, true);
        }
    }

    public View getBottomView() {
        return mRootView;
    }

    @Override
    public void resetScrollview() {

    }

    /**
     * Called by the receiver every hundredth progress count, and chains the spam refresh after the
     * list load just like refreshViews.
     */
    public void onNewDataAvailable() {
        Log.d(TAG, "------onNewDataAvailable-------");
        refreshPriorityView().subscribe(integer -> {
            refreshSpamView();
        });
    }

    /**
     * Resets the warning label and loads data only if no load has ever been tried. The returned
     * observable emits 1 right away, without waiting for the load.
     */
    public Observable notifyDataSetChanged() {
        Log.d(TAG, "------notifyDataSetChanged-------" + " mActivity : " + mActivity);
        String str = mActivity.getString(R.string.spam_warning_on);
        if(mSp.getBoolean("Pref-showSpamNotificationWarning", true)) {
            str = mActivity.getString(R.string.spam_warning_off);
        }
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        mSpamWarningTV.setText(spannableString);

        if(mPriorityFetched == 0) {
            refreshPriorityView().subscribe(integer -> {
                refreshSpamView();
            });
        }


        return Observable.just(1);
    }

    /**
     * Read by the unread refresh to decide whether the tab badge may be updated.
     */
    private boolean isShowing = false;
    @Override
    public void onShow() {
        mRootView.setVisibility(View.VISIBLE);
        isShowing = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mActivity.getWindow().setStatusBarColor(ContextCompat.getColor(mActivity, R.color.back_color_clean_sms));

        // The first visit while not the default clears the discovery badge and consumes its
        // preference so it never shows again.
        if(!SmsUtil.isDefaultSmsApp(mActivity)
                && mSp.getBoolean("Pref-CleanSmsDiscoveryDot", true)) {
            mBadgeCnt = -1;
            mInboxTab.setBadgeCount(mBadgeCnt, true);
            mSp.edit().putBoolean("Pref-CleanSmsDiscoveryDot", false).apply();
        }
    }

    @Override
    public void onHide() {
        mRootView.setVisibility(View.GONE);
        isShowing = false;
        // Removes any badge and then reapplies the stored value, so the badge reflects the latest
        // unread state once the tab is hidden.
        mInboxTab.removeBadge();
        mInboxTab.setBadgeCount(mBadgeCnt, false);
    }

    /**
     * Pairs with the registration in the constructor. Without it, the receiver keeps holding this
     * object after the activity is gone.
     */
    public void onDestroy() {
        if(mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
    }

    /**
     * Compose opens only for the default app, with request 4526 refreshing the priority view.
     * Otherwise the default-app prompt is shown once.
     */
    public void onFabSelected() {
        if(SmsUtil.isDefaultSmsApp(mActivity)) {
            mActivity.startActivityForResult(SmsComposeActivity.launchIntent(mActivity), 4526);
        } else if(!mAskingForDefault) {
            Log.d(TAG, "Asking for default");
            mAskingForDefault = true;
            SmsUtil.askToBeDefaultSmsApp(mActivity);
        }
    }

    /**
     * Every progress broadcast hides the intro, shows the progress views and ensures the list
     * holds at least one placeholder item.
     */
    public void showPriorityCnt(int progressCount, int totalCount, int probability) {
        mIntroContainer.setVisibility(View.GONE);
        if(mProgressContainer.getVisibility() == View.GONE)
            mProgressContainer.setVisibility(View.VISIBLE);
        if(mCleaningInboxContainer.getVisibility() == View.GONE)
            mCleaningInboxContainer.setVisibility(View.VISIBLE);

        if(mSenderList.size()==0) {
            Sender sender = new Sender();
            sender.type = 0;
            mSenderList.add(sender);
            mSenderAdapter.notifyDataSetChanged();
        }

        // Probability 2 updates the priority count, 1 the low-priority count, and any other value
        // the spam count.
        if(probability == 2) {
            mPriorityCntView.setText(String.valueOf(progressCount));
        }
        else if(probability == 1) {
            mLowPriorityCntView.setText(String.valueOf(progressCount));
        }
        else {
            mSpamCntView.setText(String.valueOf(progressCount));
        }

        // Reloads the list when the total is a multiple of 100. A total of 200 reloads, 250 does
        // not, and a total of 0 also reloads.
        if(totalCount%100==0) {
            mList.setVisibility(View.VISIBLE);
            onNewDataAvailable();
        }
    }

    /**
     * Status 2 goes straight to rescan. Other statuses set mWaitingForRegex and, for anything but
     * 1, start a config fetch. The scan then begins from the receiver or the 4525 result.
     */
    View.OnClickListener mCleanNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Clean now clicked");
            Log.d(TAG, "mWaitingForRegex " + mWaitingForRegex
                    + " mFetchingWordsRegex " + mFetchingWordsRegex
                    + " SmsUtil.getWordsRegexStatus(mSp) " + SmsUtil.getWordsRegexStatus(mSp));
            if (SmsUtil.getWordsRegexStatus(mSp) == 2) {
                rescan();
            } else if(SmsUtil.getWordsRegexStatus(mSp) == 1) {
                mWaitingForRegex = true;
                if(!SmsUtil.isDefaultSmsApp(mActivity) && !mAskingForDefault) {
                    Log.d(TAG, "Asking for default");
                    mAskingForDefault = true;
                    SmsUtil.askToBeDefaultSmsApp(mActivity);
                }else {
                    // Already the default, or already asking: the progress header is shown now
                    // while the scan waits for words and regexes.
                    mIntroContainer.setVisibility(View.GONE);
                    mList.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mCleaningInboxContainer.setVisibility(View.VISIBLE);
                }
            } else {
                mWaitingForRegex = true;
                SmsInboxApiService.startServiceToGetPriorityConfig(mActivity);
                if(!SmsUtil.isDefaultSmsApp(mActivity) && !mAskingForDefault) {
                    mAskingForDefault = true;
                    Log.d(TAG, "Asking for default");
                    SmsUtil.askToBeDefaultSmsApp(mActivity);
                }else {
                    mIntroContainer.setVisibility(View.GONE);
                    mList.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mCleaningInboxContainer.setVisibility(View.VISIBLE);
                }
            }

            // The analytics source comes from the activity's launch action. The enable-spam card
            // counts as a revert only when neither special action matched.
            String source = "PriorityHome";
            if(mActivity.getIntent() != null) {
                if(TextUtils.equals(mActivity.getIntent().getAction(), "ActionCleanSms")) {
                    source = "AnnoyedNotification";
                } else if(TextUtils.equals(mActivity.getIntent().getAction(), "ActionCleanSmsShowSMS")) {
                    source = "ShowSms";
                } else if(mEnableSpamProtectionSender != null) {
                    source = "PriorityHomeRevert";
                }
            }
            WalnutApp.getInstance().sendAppStatsHit("SmsCleanClicked", source, 0);
            WalnutApp.getInstance().sendFirebaseEvent("SmsCleanClicked");
        }
    };

    /**
     * Lists every OTP message older than the current time, all preselected, in a dialog. OK
     * deletes those still selected on an io thread and discards the count.
     */
    public void showDeleteOTPsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.delete_otps_recycler_view, null);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.delete_otp_card_list);

        ArrayList<ShortSms> allOTPSmsOlderThan = mDBHelper.getAllOTPSmsOlderThan(System.currentTimeMillis());
        for(ShortSms sms : allOTPSmsOlderThan)
            sms.selected = true;
        SmsRecyclerAdapter adapter = new SmsRecyclerAdapter(mActivity, allOTPSmsOlderThan, -1, null
                , ContextCompat.getColor(mActivity, R.color.exo_styled_controls_color_selected)
                , ContextCompat.getColor(mActivity, R.color.exo_styled_controls_color_selected), null);
        adapter.setCustomViews(R.layout.delete_otps_confirm_card, R.layout.delete_otps_confirm_card);
        adapter.setCombineSenderWithBody(true);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        // stackFromEnd fills the list from the bottom, so the newest entries stay in view when the
        // list is longer than the dialog.
        mLayoutManager.setStackFromEnd(true);
        mLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(mLayoutManager);

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The deletion and the card updates run only while the activity is still alive.
                if(!mActivity.isFinishing()) {
                    mActivity.mDisposable.add(Observable.fromCallable(() -> {
                        int countDeleted=0;
                        for(ShortSms sms : allOTPSmsOlderThan) {
                            if(sms.selected)
                                countDeleted += SmsUtil.deleteSms(mActivity, sms) ? 1 : 0;
                        }
                        return countDeleted;
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe());
                    // Confirming counts as a dismissal, which moves the card closer to the
                    // two-dismissal cutoff used in the constructor.
                    mSp.edit().putInt("Pref-DeleteOtpCardDismissCount",
                            mSp.getInt("Pref-DeleteOtpCardDismissCount", 0) + 1).apply();
                    mSenderList.remove(mDeleteOlderOTPSender);
                    mSenderAdapter.notifyDataSetChanged();
                    mDeleteOlderOTPSender = null;
                    WalnutApp.getInstance().sendAppStatsHit("SmsDeleteOTP", "", mOlderOTP);
                    Toast.makeText(mActivity, "Great, older OTPs are deleted", Toast.LENGTH_SHORT).show();
                    // The list reload is requested right away, not after the background deletion
                    // finishes.
                    refreshPriorityView();
                }
            }
        });
        builder.setNegativeButton(R.string.string_cancel, null);
        builder.show();
    }

    /**
     * Runs once per install: the preference flag is cleared before the count query, so it logs to
     * Crashlytics at most once even if the query fails.
     */
    private void logEmptyProbCount() {
        if(mSp.getBoolean("Pref-LogEmptyProbCount", true)) {
            mSp.edit().putBoolean("Pref-LogEmptyProbCount", false).apply();
            int count = mDBHelper.getProbabilityNullSetCount();
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName() + " count: " + count);
        }
    }
}
