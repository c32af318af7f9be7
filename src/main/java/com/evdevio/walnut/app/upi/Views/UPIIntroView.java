/*
 * Entry step of UPI registration: it decides whether to fetch configuration or to show the intro,
 * an app-update prompt, a payments-paused message or a coming-soon notice. The decision rests on
 * three preference markers (profile fetched, account-provider update time, feature-enabled key
 * present) and on UPIUtil settings. When a marker is missing, getConfig starts UPIApiService
 * requests. Their results arrive as local broadcasts, and mWalnutReceiver re-runs the same
 * decision while mIsShowing is true. onAction then either retries the fetch, finishes the
 * activity, opens the store, or calls the parent's onActionDone.
 */
package com.evdevio.walnut.app.upi.Views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.StringAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.UPIRegistrationParentViewInterface;
import com.evdevio.walnut.app.upi.UPIRegistrationViewInterface;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.linearlistview.LinearListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UPIIntroView implements UPIRegistrationViewInterface {
    private final String TAG = UPIIntroView.class.getSimpleName();
    private Context mContext;
    private UPIRegistrationParentViewInterface mParent;
    private View mRootView;
    private TextView mTitle;
    private SharedPreferences mSp;
    private LinearListView mTextList;
    private LinearLayout mGetConfigLL;
    private TextView mConfigMessage;
    private ProgressBar mProgress;
    /**
     * True only between onShow and onHide. The receiver is already registered from the
     * constructor, so this flag is what makes it ignore broadcasts before the first show.
     */
    private boolean mIsShowing = false;
    private LocalBroadcastManager mLocalBroadcastManager;

    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.p(TAG, "On Receive " + intent.getAction() + " Extras " + intent.getExtras());
            // Defaults to false, so a broadcast without a Status extra is treated as a failure.
            boolean result = intent.getBooleanExtra("Status", false);
            if (TextUtils.equals("walnut.app.WALNUT_UPI_GET_ACCOUNT_PROVIDERS_UPDATE", intent.getAction()) ||
                    TextUtils.equals("walnut.app.WALNUT_UPI_GET_PROFILE_UPDATE", intent.getAction())) {
                if (mIsShowing) {
                    // While any marker is still missing, only a failed result changes the screen.
                    // A success with other markers pending leaves the fetching message in place
                    // until the next broadcast.
                    if (!mSp.getBoolean("Pref-UPIProfileFetched", false) ||
                            mSp.getLong("Pref-Upi-AccountProviderLastUpdateTime", 0) == 0 ||
                            !mSp.contains("Pref-Upi-FeatureEnabled")) {
                        if (!result) {
                            mTitle.setVisibility(View.GONE);
                            mTextList.setVisibility(View.GONE);
                            mProgress.setVisibility(View.INVISIBLE);
                            mParent.enableActionText(true);
                            mGetConfigLL.setVisibility(View.VISIBLE);
                            mConfigMessage.setText("Please check your network settings and retry");
                            // The retry label leads to onAction, which calls getConfig again while
                            // the profile flag or provider time is still missing.
                            mParent.setActionText(mContext.getString(R.string.Retry));
                        }
                    } else {
                        // All markers are present, so the branches below mirror the decision made
                        // in onShow.
                        mProgress.setVisibility(View.INVISIBLE);
                        if (UPIUtil.getUPIFeatureEnabled(mContext)) {
                            // An update is required only when the update flag is set and the
                            // minimum version is above 417.
                            if (UPIUtil.getUPIUpdateApp(mContext) && UPIUtil.getUPIMinAppVersion(mContext) > 417) {
                                Log.p(TAG, "UPI_LAUNCHED_UPDATE_NEEDED");
                                if (!TextUtils.isEmpty(UPIStrings.get(mContext, "upi_update_app_title"))) {
                                    mTitle.setText(UPIStrings.get(mContext, "upi_update_app_title"));
                                } else {
                                    mTitle.setText(mContext.getString(R.string.upi_app_update_title));
                                }
                                mTitle.setVisibility(View.VISIBLE);
                                mGetConfigLL.setVisibility(View.INVISIBLE);
                                mParent.enableActionText(true);
                                showIntroList();
                                mParent.setActionText(mContext.getString(R.string.upi_action_update_app));
                            } else if (!UPIUtil.isUPIPaymentEnabled(context)) {
                                String errorMessage = context.getString(R.string.upi_payment_stop_generic);
                                String upiSuspendMessage = UPIUtil.getUPIPaymentSuspendedMsg(context);
                                // A configured suspend message replaces the generic text; the
                                // action stays disabled, so the user cannot proceed.
                                if (!TextUtils.isEmpty(upiSuspendMessage)) errorMessage = upiSuspendMessage;

                                mTitle.setVisibility(View.GONE);
                                mTextList.setVisibility(View.GONE);
                                mGetConfigLL.setVisibility(View.VISIBLE);
                                mConfigMessage.setText(errorMessage);
                                mParent.enableActionText(false);

                            } else {
                                if (!TextUtils.isEmpty(UPIStrings.get(mContext, "upi_intro_title"))) {
                                    mTitle.setText(UPIStrings.get(mContext, "upi_intro_title"));
                                } else {
                                    mTitle.setText(mContext.getString(R.string.upi_intro_title));
                                }
                                mTitle.setVisibility(View.VISIBLE);
                                showIntroList();
                                mParent.enableActionText(true);
                                mGetConfigLL.setVisibility(View.INVISIBLE);
                                mParent.setActionText(mContext.getString(R.string.upi_action_login));
                            }
                        } else {
                            Log.p(TAG, "UPI_COMING_SOON");
                            if (!TextUtils.isEmpty(UPIStrings.get(mContext, "upi_coming_soon_title"))) {
                                mTitle.setText(UPIStrings.get(mContext, "upi_coming_soon_title"));
                            } else {
                                mTitle.setText(mContext.getString(R.string.upi_coming_soon_title));
                            }

                            mTitle.setVisibility(View.VISIBLE);
                            showIntroList();
                            mGetConfigLL.setVisibility(View.INVISIBLE);
                            mParent.enableActionText(true);
                            mParent.setActionText(mContext.getString(R.string.ok));
                        }
                    }
                }
            }
        }
    };


    /**
     * Splits the remote string on "~#~", so "A~#~B" gives ["A", "B"]. A remote string made only of
     * separators, such as "~#~", splits to an empty list. That list, like an empty remote string,
     * falls back to the four bundled lines.
     */
    private void showIntroList() {
        String dotList = null;
        ArrayList<String> textList = null;

        if (!TextUtils.isEmpty(UPIStrings.get(mContext, "upi_intro_text_list"))) {
            dotList = UPIStrings.get(mContext, "upi_intro_text_list");
            textList = new ArrayList<>(Arrays.asList(dotList.split("~#~")));
        }

        // textList is still null when the remote string is empty, so an empty list is made for the
        // fallback below.
        if (textList == null) {
            textList = new ArrayList<>();
        }

        if (textList.isEmpty()) {
            textList.add(mContext.getString(R.string.upi_intro_list_1));
            textList.add(mContext.getString(R.string.upi_intro_list_2));
            textList.add(mContext.getString(R.string.upi_intro_list_3));
            textList.add(mContext.getString(R.string.upi_intro_list_4));
        }
        StringAdapter arrayAdapter = new StringAdapter(mContext,
                R.layout.expand_list_item1, textList);
        mTextList.setAdapter(arrayAdapter);
        mTextList.setVisibility(View.VISIBLE);
    }

    public UPIIntroView(Context context, UPIRegistrationParentViewInterface parent) {
        mContext = context;
        mParent = parent;
        mRootView = LayoutInflater.from(context).inflate(R.layout.layout_upi_intro_view, null);
        mSp = PreferenceManager.getDefaultSharedPreferences(context);
        mRootView.setTag(this);
        mRootView.setVisibility(View.GONE);
        mTextList = mRootView.findViewById(R.id.textList);
        mTitle = mRootView.findViewById(R.id.upi_intro);
        mProgress = mRootView.findViewById(R.id.upi_intro_progress_bar);
        mGetConfigLL = mRootView.findViewById(R.id.getConfigLL);
        mConfigMessage = mRootView.findViewById(R.id.configMessage);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        IntentFilter filter = new IntentFilter();
        // The same two actions are used in onShow; both result broadcasts come to the one
        // receiver.
        filter.addAction("walnut.app.WALNUT_UPI_GET_ACCOUNT_PROVIDERS_UPDATE");
        filter.addAction("walnut.app.WALNUT_UPI_GET_PROFILE_UPDATE");
        // The receiver is registered here and again in onShow, and onHide unregisters it.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, filter);
    }

    public View getView() {
        return mRootView;
    }

    @Override
    public void onShow() {
        Log.p(TAG, "----- onShow ------" + mSp.getBoolean("Pref-UPIProfileFetched", false));
        mIsShowing = true;
        // Removing the receiver first keeps a single registration. LocalBroadcastManager would
        // otherwise add the same receiver again, and onReceive would then run twice per broadcast.
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction("walnut.app.WALNUT_UPI_GET_ACCOUNT_PROVIDERS_UPDATE");
        filter.addAction("walnut.app.WALNUT_UPI_GET_PROFILE_UPDATE");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, filter);
        mRootView.setVisibility(View.VISIBLE);
        mParent.enableActionText(true);
        // Default label set before the decision below; getConfig disables the action if a fetch is
        // needed.
        mParent.setActionText(mContext.getString(R.string.upi_action_login));

        // Any missing marker sends the view to getConfig, which starts only the fetches whose own
        // marker is missing.
        if (mSp.getLong("Pref-Upi-AccountProviderLastUpdateTime", 0) == 0 ||
                !mSp.getBoolean("Pref-UPIProfileFetched", false) ||
                !mSp.contains("Pref-Upi-FeatureEnabled")) {
                getConfig();
        } else {
            Log.p(TAG, "Account providers seems to be fetched .. going ahead");
            if (UPIUtil.getUPIFeatureEnabled(mContext)) {
                if (UPIUtil.getUPIUpdateApp(mContext) && UPIUtil.getUPIMinAppVersion(mContext) > 417) {
                    Log.p(TAG, "UPI_LAUNCHED_UPDATE_NEEDED");
                    if (!TextUtils.isEmpty(UPIStrings.get(mContext, "upi_update_app_title"))) {
                        mTitle.setText(UPIStrings.get(mContext, "upi_update_app_title"));
                    } else {
                        mTitle.setText(mContext.getString(R.string.upi_app_update_title));
                    }
                    mTitle.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.INVISIBLE);
                    mGetConfigLL.setVisibility(View.INVISIBLE);
                    showIntroList();
                    mParent.enableActionText(true);
                    mParent.setActionText(mContext.getString(R.string.upi_action_update_app));
                } else if (!UPIUtil.isUPIPaymentEnabled(mContext)) {
                    String serviceMsg = mContext.getString(R.string.upi_payment_stop_generic);
                    String upiPaymentSuspendedMsg = UPIUtil.getUPIPaymentSuspendedMsg(mContext);
                    if (!TextUtils.isEmpty(upiPaymentSuspendedMsg)) serviceMsg = upiPaymentSuspendedMsg;

                    mTitle.setVisibility(View.GONE);
                    mTextList.setVisibility(View.GONE);
                    mProgress.setVisibility(View.INVISIBLE);
                    mGetConfigLL.setVisibility(View.VISIBLE);
                    mConfigMessage.setText(serviceMsg);
                    mParent.enableActionText(false);
                } else {
                    if (!TextUtils.isEmpty(UPIStrings.get(mContext, "upi_intro_title"))) {
                        mTitle.setText(UPIStrings.get(mContext, "upi_intro_title"));
                    } else {
                        mTitle.setText(mContext.getString(R.string.upi_intro_title));
                    }
                    mTitle.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.INVISIBLE);
                    mGetConfigLL.setVisibility(View.INVISIBLE);
                    showIntroList();
                    mParent.setActionText(mContext.getString(R.string.upi_action_login));
                    mParent.enableActionText(true);
                }
            } else {
                Log.p(TAG, "UPI_COMING_SOON");
                if (!TextUtils.isEmpty(UPIStrings.get(mContext, "upi_coming_soon_title"))) {
                    mTitle.setText(UPIStrings.get(mContext, "upi_coming_soon_title"));
                } else {
                    mTitle.setText(mContext.getString(R.string.upi_coming_soon_title));
                }
                mTitle.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.INVISIBLE);
                mGetConfigLL.setVisibility(View.INVISIBLE);
                showIntroList();
                mParent.setActionText(mContext.getString(R.string.ok));
                mParent.enableActionText(true);
            }
        }
    }

    /**
     * Shows the fetching message and disables the action. It can start both services in one call,
     * and the spinner appears only when at least one service is started.
     */
    private void getConfig() {
        mTitle.setVisibility(View.GONE);
        mConfigMessage.setText("Fetching configuration");
        mGetConfigLL.setVisibility(View.VISIBLE);
        mParent.enableActionText(false);

        if (!mSp.getBoolean("Pref-UPIProfileFetched", false)) {
            Log.p(TAG, "Start Service to fetch UPI Profile");
            mProgress.setVisibility(View.VISIBLE);
            UPIApiService.startServiceToGetUPIProfile(mContext, TAG);
        }

        if (mSp.getLong("Pref-Upi-AccountProviderLastUpdateTime", 0) == 0) {
            Log.p(TAG, "Start Service to Fetch UPI Account providers");
            mProgress.setVisibility(View.VISIBLE);
            UPIApiService.startServiceToUPIAccountProviders(mContext, TAG);
        }
    }

    @Override
    public void onHide() {
        Log.p(TAG, "----- onHide -----");
        mRootView.setVisibility(View.GONE);
        mIsShowing = false;
        // After this, broadcasts stop reaching the receiver until onShow registers it again.
        if (mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
    }

    @Override
    public void onAction() {
        Log.p(TAG, "----- OnAction -----");
        // Checks only the profile flag and provider time; the feature-enabled key is checked
        // separately below.
        if (mSp.getLong("Pref-Upi-AccountProviderLastUpdateTime", 0) == 0 ||
                !mSp.getBoolean("Pref-UPIProfileFetched", false)) {
            getConfig();
        } else {
            Log.p(TAG, "Parent Action Done");
            // Coming soon applies only once the key exists and the feature is off. Finishing needs
            // the context to be an Activity.
            if (mSp.contains("Pref-Upi-FeatureEnabled") &&
                    !UPIUtil.getUPIFeatureEnabled(mContext)) {
                Log.p(TAG, "UPI_COMING_SOON");
                ((Activity)mContext).finish();
            } else if (UPIUtil.getUPIUpdateApp(mContext) && UPIUtil.getUPIMinAppVersion(mContext) > 417) {
                Log.p(TAG, "UPI_LAUNCHED_UPDATE_NEEDED");
                updateApp();
            } else {
                // Logs the tap as an analytics event before the parent moves to the next step.
                WalnutApp.getInstance().sendFirebaseEvent("UPIIntroClicked");
                mParent.onActionDone();
            }
        }
    }

    /**
     * Tries the store app's market URI first. If no activity handles it, startActivity throws
     * ActivityNotFoundException and the store web page opens instead.
     */
    private void updateApp() {
        Intent i = null;
        try {
            i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mContext.getPackageName()));
            // New task, reset-if-needed and clear-top flags let the store open even from a
            // non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(i);
        } catch (ActivityNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google" +
                            ".com/store/apps/details?id=" + mContext.getPackageName())));
        }
    }
}
