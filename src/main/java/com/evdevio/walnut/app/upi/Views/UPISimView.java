/*
 * Drives the phone-verification step of UPI onboarding. It lists the device's SIMs, sends a
 * verification SMS from the chosen one, and polls the backend until the number is validated. It
 * then fetches the bank account, registers a virtual address and bank link, and hands profile
 * setup to a background service. Progress is a small integer state machine kept in
 * mRegistrationData.initUPIState, which the parent flow shares; onShow and onAction switch on it
 * to resume or retry a step, and each failure handler sets the value that makes the next action
 * retry that step. The host must forward onShow, onHide, onAction, onActivityResult,
 * onRequestPermissionsResult and onDestroy. Results reach the main thread through Rx subscriptions
 * stored in mRegistrationData.disposables and through three broadcast receivers registered in the
 * constructor and removed in onDestroy.
 */
package com.evdevio.walnut.app.upi.Views;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PhoneStatePermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.ErrorMapEntry;
import com.evdevio.walnut.app.upi.Components.RegistrationData;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.upi.UPIApi;
import com.evdevio.walnut.app.upi.UPIRegistrationParentViewInterface;
import com.evdevio.walnut.app.upi.UPIRegistrationViewInterface;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.evdevio.walnut.app.views.WalnutBottomSheet;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Implements the permission listener so the host can route permission results here, and the
 * registration view interface so the parent can show, hide and trigger this step.
 */
public class UPISimView implements RequestPermissionResultListener,
                                    UPIRegistrationViewInterface {

    private static final String TAG = "UPISimView";
    /**
     * Parent flow container; it receives the action button's label and enabled state, plus
     * onActionDone or requestToGoBack when this step ends or the user wants an earlier step.
     */
    private UPIRegistrationParentViewInterface mParent;
    /**
     * Shared onboarding state: initUPIState, the selected SIM, the verified number, the chosen
     * account, the VPA, the profileRestored flag and the disposables list that every Rx
     * subscription here is added to.
     */
    private RegistrationData mRegistrationData;
    private FrameLayout mRootView;
    private Context mContext;

    private TextView mTitle, mSubTitle, mSmsStatusTV;
    private ImageView mSimIV;
    private LinearLayout mSimInfoContainer;
    private ProgressBar mProgress;
    /**
     * Row the user last tapped, or the one auto-selected; its tag is the SimUtil.SIM that onAction
     * copies into mRegistrationData.currentSIM. It stays null until a row is selected.
     */
    private View mCurrentSIMView;
    private ArrayList<SimUtil.SIM> mSimInfo;
    /**
     * Non-null only while the vendor SMS-permission dialog is on screen, which stops it from being
     * built twice.
     */
    private AlertDialog mMiuiPermDialog = null;
    private Button mMiuiPermEnableBtn;
    private Button mMiuiPermDoneBtn;

    /**
     * Timestamp-plus-hash string sent in the SMS and sent again with each validate call. It is
     * rebuilt for every send attempt and persisted through UPIUtil, and validateUPIPhoneRx reloads
     * it from there whenever this field is empty.
     */
    private String mVerificationData = null;
    /**
     * Read only below LOLLIPOP_MR1. -1 means no phone type is chosen yet, 1 is set when the SIM
     * list is not shown, and 2 hands the SMS to the messaging app instead of SmsManager.
     */
    private int mPhoneType = -1;
    /**
     * Random UUID created just before each SmsManager send; it is passed to the validate API and
     * saved to preferences only after validation succeeds.
     */
    private String mDeviceId = null;
    private SharedPreferences sp;

    private DBHelper mDBHelper;
    private LocalBroadcastManager mLocalBroadcastManager;
    private PendingIntent mSentPendingIntent, mDeliveredPendingIntent;
    /**
     * Wall-clock milliseconds when the SMS was handed to SmsUtil; the receivers subtract it to
     * report send-to-sent and send-to-delivered times.
     */
    private long smsSendTime = 0;
    private String smsValidationNo = null;
    /**
     * Validate calls made in the current polling run; null server replies are retried only while
     * it is below 3.
     */
    private int mValidateUPICnt = 0;
    /**
     * Seconds the next validate call waits. It starts at 3 and is replaced by the server's
     * retryAfter on a pending status.
     */
    private long mRetryDelayInSec = 3;
    /**
     * Millisecond timestamp taken when the SMS is confirmed sent; it is passed to every validate
     * call of that run.
     */
    private long mInitTime = 0;
    /**
     * False while showProgress is in effect, which turns onAction into a no-op until
     * resetProgress.
     */
    private boolean mActionEnabled = true;

    /**
     * Status strings compared against the validate API's getStatus(); any other value is handled
     * as a failure.
     */
    private final String STATUS_SUCCESS = "success";
    private final String STATUS_PENDING = "pending";
    private final String STATUS_FAILED = "failed";

    /**
     * Listener returned by PhoneStatePermissionModel; every forwarded permission result reaches
     * it, the SMS one included.
     */
    private RequestPermissionResultListener mPhoneStatePermissionListener = null;
    /**
     * Error sheet currently on screen. While it is non-null, back press dismisses it and its
     * buttons still respond.
     */
    private WalnutBottomSheet mWalnutBottomSheet = null;

    /**
     * Inflates the layout, looks up the views and registers the SMS sent, SMS delivered and
     * profile receivers. The matching unregister calls are in onDestroy, so each instance needs
     * exactly one onDestroy call.
     */
    public UPISimView(Context context, RegistrationData registrationData,
                      UPIRegistrationParentViewInterface parent
    ) {
        mContext = context;
        mParent   = parent;
        mRegistrationData   = registrationData;

        // DBHelper supplies the error-message map and the account and VPA storage used by the
        // later steps.
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        // Default preferences hold the two flags used by the vendor SMS-permission dialog.
        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mRootView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.upi_onboarding_sim, null);

        // Initial action label; getAndUpdateSIMInfo relabels it once the SIM list is known.
        mParent.setActionText(mContext.getResources().getString(R.string.upi_verify));
        mTitle = (TextView) mRootView.findViewById(R.id.upi_title);
        mSimIV = (ImageView) mRootView.findViewById(R.id.upi_phone_iv);
        mSimInfoContainer = (LinearLayout) mRootView.findViewById(R.id.upi_sim_info_container);
        mSubTitle = (TextView) mRootView.findViewById(R.id.upi_subtitle);
        mProgress = (ProgressBar) mRootView.findViewById(R.id.upi_progressbar);
        mProgress.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        mSmsStatusTV = (TextView) mRootView.findViewById(R.id.sms_status_textview);

        mCurrentSIMView = null;
        // The two PendingIntents broadcast the actions the receivers below filter on. SmsManager
        // fires them with a result code once the SMS leaves the device and again when it is
        // delivered.
        mSentPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("UpiSMSSent"), 0);
        mDeliveredPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("UpiSMSDelivered"), 0);
        mContext.registerReceiver(mSmsSentReceiver, new IntentFilter("UpiSMSSent"));
        mContext.registerReceiver(mSmsDeliveredReceiver, new IntentFilter("UpiSMSDelivered"));

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // The profile-set result from UPIApiService arrives here and is further filtered by its
        // TagValue extra.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, new IntentFilter("walnut.app.WALNUT_UPI_SET_PROFILE_UPDATE"));
    }

    // --------- View Interface implementation of required functions -------------
    public View getView() {
        return mRootView;
    }

    /**
     * Rebuilds the SIM list and sets the starting state: 1 when no SIM is found, with the action
     * offering a SIM change, else 0. On LOLLIPOP_MR1 and later one row is added per SIM. A lone
     * SIM is then auto-selected; with several SIMs, the one matching the linked account's SMS
     * sender is auto-selected when found. Older versions skip the list, set mPhoneType to 1 and
     * ask for the bank-linked number in slot 1.
     */
    private void getAndUpdateSIMInfo() {
        Log.p(TAG, "---- getAndUpdateSIMInfo --- ");
        mSimInfo = SimUtil.getSimInfo(mContext);
        // The old rows are removed below, so the previously selected view reference must be
        // dropped with them.
        mCurrentSIMView = null;

        // A null list and an empty list are handled alike.
        if (mSimInfo == null || mSimInfo.isEmpty()) {
            mSubTitle.setText(mContext.getString(R.string.upi_no_sim_message));
            mSubTitle.setVisibility(View.VISIBLE);
            mParent.setActionText(mContext.getResources().getString(R.string.upi_change_sim));
            mSimInfoContainer.setVisibility(View.GONE);
            mSimInfoContainer.removeAllViews();
            // State 1 makes the next onAction rescan the SIMs instead of sending an SMS.
            mRegistrationData.initUPIState = 1;
        } else {
            mParent.setActionText(mContext.getResources().getString(R.string.upi_verify));
            mRegistrationData.initUPIState = 0;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The subtitle asks the user to pick a SIM only on devices that support several;
                // otherwise it gives the single-SIM hint.
                if(SimUtil.doesSupportMultipleSIM(mContext)) {
                    mSubTitle.setText(mContext.getString(R.string.upi_subtitle_select_sim));
                    mSubTitle.setVisibility(View.VISIBLE);
                } else {
                    mSubTitle.setText(mContext.getString(R.string.upi_use_phone_dialer_subtitle));
                    mSubTitle.setVisibility(View.VISIBLE);
                }

                mSimInfoContainer.setVisibility(View.VISIBLE);
                mSimInfoContainer.removeAllViews();

                // Ascending slot order keeps each row's position in step with its slot number,
                // which the auto-select by slot below relies on.
                Collections.sort(mSimInfo, (sim1, sim2) -> {
                    if (sim1.mSlotId > sim2.mSlotId)
                        return 1;
                    else if (sim1.mSlotId < sim2.mSlotId)
                        return -1;
                    else
                        return 0;
                });

                for (int i = 0; i < mSimInfo.size(); i++) {
                    SimUtil.SIM sim = mSimInfo.get(i);
                    Log.p(TAG, sim.mCarrierName + " " + sim.mDisplayName + " ");
                    // The position passed is 1-based so addSimInfoToView can recognise the last
                    // row.
                    addSimInfoToView(sim, i+1);
                }

                if(mSimInfo.size() > 1) {
                    if(mCurrentSIMView != null)
                        mCurrentSIMView.findViewById(R.id.upi_selected_sim_iv).setBackgroundResource(R.drawable.circular_ring_grey);

                    // With several SIMs none is preselected; the user must choose unless the
                    // sender lookup below finds a match.
                    mCurrentSIMView     = null;
                    mRegistrationData.currentSIM    = null;
                    // Auto-selection needs the linked account's name to look up its SMS sender;
                    // without one the user chooses.
                    if (mRegistrationData.walnutAccount != null && mRegistrationData.walnutAccount.getWalnutAccountName() != null) {
                        String smsSender = mDBHelper.getSmsSenderFromAccount(mRegistrationData.walnutAccount.getWalnutAccountName());

                        if (smsSender != null) {
                            // Keeps only the last 6 characters of the sender, e.g. "AB123456"
                            // becomes "123456"; senders of 6 or fewer characters pass unchanged.
                            String tmp = smsSender.length() > 6 ? smsSender.substring(smsSender.length() - 6) : smsSender;
                            int slot = SimUtil.getSimSlotFromSmsSender(tmp, mContext);

                            // A slot of -1 means no SIM matched. Otherwise the row at that index
                            // is clicked, which runs mSimClickListener exactly as a user tap
                            // would.
                            if (slot > -1) {
                                View currentSIMView = mSimInfoContainer.getChildAt(slot);
                                currentSIMView.callOnClick();
                            }
                        }
                    }
                }else if(mSimInfo.size() == 1) {
                    mTitle.setText(mContext.getResources().getString(R.string.upi_select_sim_single_sim));
                    View currentSIMView = mSimInfoContainer.getChildAt(0);
                    // A single SIM is selected automatically, so the user only has to press
                    // verify.
                    currentSIMView.callOnClick();
                }

            }else{
                // Below LOLLIPOP_MR1 subscriptions are not listed, so the action is enabled at
                // once. mPhoneType 1 leads checkInternetAndProceed to its SmsManager send path.
                mParent.enableActionText(true);
                mPhoneType = 1;
                mSimIV.setVisibility(View.VISIBLE);
                mParent.setActionText(mContext.getResources().getString(R.string.upi_verify));
                mSubTitle.setText("Make sure you place phone number linked to bank account in SIM slot 1");
                mSubTitle.setVisibility(View.VISIBLE);
                mSimInfoContainer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Used when the user switches to a different SIM, so the flow starts again from sending the
     * SMS.
     */
    private void resetSimState() {
        mRegistrationData.initUPIState = 0;
        Log.p(TAG, "state changed 0");
    }

    /**
     * Inflates one row: the single-SIM layout when only one SIM exists, otherwise the list layout,
     * whose divider is hidden on the last row (count equal to the list size). The label is the
     * lowercased carrier name passed through Util.capitalizeWord, or "No Service" when the carrier
     * is empty. With several SIMs it is prefixed by "SIM" and the 1-based slot, e.g. slot 1
     * without a carrier gives "SIM2 - " followed by the capitalised "No Service".
     */
    private void addSimInfoToView(SimUtil.SIM sim, int count) {
        View simInfoView;
        TextView simInfoTV;
        ImageView simIconIV;
        if(mSimInfo.size() == 1){
            simInfoView = LayoutInflater.from(mContext).inflate(R.layout.upi_onboarding_single_sim_info, null);
            simInfoTV = simInfoView.findViewById(R.id.upi_sim_single_info);
            simIconIV = simInfoView.findViewById(R.id.upi_sim_single_icon_iv);
        }else{
            simInfoView = LayoutInflater.from(mContext).inflate(R.layout.upi_onboarding_sim_info, null);
            simInfoTV = simInfoView.findViewById(R.id.upi_sim_info);
            simIconIV = simInfoView.findViewById(R.id.upi_sim_icon_iv);

            if (mSimInfo.size() == count) {
                simInfoView.findViewById(R.id.upi_sim_divider).setVisibility(View.GONE);
            }
        }

        String simInfo = null;
        if (!TextUtils.isEmpty(sim.mCarrierName)) {
            simInfo = sim.mCarrierName.toLowerCase();
            int iconId = UPIUtil.getTelecomOperatorEasy(simInfo);
            // -1 means UPIUtil has no icon for this carrier, so the generic off-network icon is
            // used instead.
            if(iconId == -1)
                iconId = R.drawable.off_network;
            simIconIV.setImageResource(iconId);
        } else {
            simInfo = "No Service";
        }

        simInfo = Util.capitalizeWord(simInfo);

        if(mSimInfo.size() > 1)  {
            simInfo = "SIM" + (sim.mSlotId+1) + " - " + simInfo;
        }
        simInfoTV.setText(simInfo);

        // The SIM object is stored as the row tag; onAction reads it back and showSimSelectionView
        // compares it by identity.
        simInfoView.setTag(sim);
        mSimInfoContainer.addView(simInfoView);
        simInfoView.setOnClickListener(mSimClickListener);
    }

    /**
     * A tap is accepted only in states 0, 4, 5 and 8, so taps are ignored while an SMS is in
     * flight or a later step is running. An accepted tap rings the row red (rings exist only with
     * several SIMs) and greys the previous one, re-enables the action, and sets the state back to
     * 0 so the next action starts a fresh SMS verification.
     */
    private final View.OnClickListener mSimClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mRegistrationData.initUPIState == 0 ||
                    mRegistrationData.initUPIState == 5 ||
                    mRegistrationData.initUPIState == 4 ||
                    mRegistrationData.initUPIState == 8) {
                if (mSimInfo.size() > 1) {
                    if (mCurrentSIMView != null)
                        mCurrentSIMView.findViewById(R.id.upi_selected_sim_iv).setBackgroundResource(R.drawable.circular_ring_grey);
                    v.findViewById(R.id.upi_selected_sim_iv).setBackgroundResource(R.drawable.circular_ring_red);
                }
                mCurrentSIMView = v;

                mParent.setActionText("Verify Phone");
                mParent.enableActionText(true);
                mRegistrationData.initUPIState = 0;
            }
        }
    };

    /**
     * Handles SmsManager's sent result. On RESULT_OK the state moves to 3, mInitTime is stamped
     * and validation polling starts. Each listed failure looks up a localized message by its WSMS
     * code, returns to state 0 and shows the change-SIM view. Other result codes fall through with
     * no change.
     */
    private BroadcastReceiver mSmsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.p(TAG, " mSmsSentReceiver " + getResultCode() + " intent " + intent);
            // The action check ignores any other broadcast that reaches this receiver.
            if(!TextUtils.equals(intent.getAction(), "UpiSMSSent")) {
                return;
            }
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    // State 3 marks the SMS as sent; in this state onShow only rebuilds the list
                    // and backPressHandled consumes back presses.
                    mRegistrationData.initUPIState = 3;
                    mSmsStatusTV.setText(UPIStrings.get(mContext, "upi_phone_verification_message"));
                    mSmsStatusTV.setVisibility(View.VISIBLE);
                    mInitTime = Calendar.getInstance().getTimeInMillis();

                    // Without a selected SIM, as on the pre-LOLLIPOP_MR1 path, the timing stat is
                    // filed under "SIM1".
                    String simName = "SIM1";
                    if(mRegistrationData.currentSIM != null)
                        simName = mRegistrationData.currentSIM.mDisplayName;
                    WalnutApp.getInstance().sendTimingStatsHit("UPISmsSendToSentTime", simName,
                            System.currentTimeMillis()-smsSendTime);

                    Log.p(TAG, "SMS Sent successfully, Validating Phone");
                    // Polling begins only after the SMS has left the device, and even the first
                    // call waits mRetryDelayInSec seconds.
                    validateUPIPhoneRx();
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    // Every failure case follows the same pattern: a message lookup by code in the
                    // same error group, state 0, the change-SIM view and a failure stat named
                    // after the result.
                    ErrorMapEntry.ErrorCodeEntry genericFailure =
                            mDBHelper.getErrorCodeEntry("walnut", "WSMS_GENERIC_FAILURE", true);
                    mRegistrationData.initUPIState = 0;
                    showSIMChangeView(genericFailure.getErrorMsg());
                    WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                            "GenericFailure", 1L);
                    break;

                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    ErrorMapEntry.ErrorCodeEntry noServiceFailure =
                            mDBHelper.getErrorCodeEntry("walnut", "WSMS_NO_SERVICE", true);
                    mRegistrationData.initUPIState = 0;
                    showSIMChangeView(noServiceFailure.getErrorMsg());
                    WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                            "NoService", 1L);
                    break;

                case SmsManager.RESULT_ERROR_NULL_PDU:
                    ErrorMapEntry.ErrorCodeEntry nullPduFailure =
                            mDBHelper.getErrorCodeEntry("walnut", "WSMS_NULL_PDU", true);
                    mRegistrationData.initUPIState = 0;
                    showSIMChangeView(nullPduFailure.getErrorMsg());
                    WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                            "NullPdu", 1L);
                    break;

                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    ErrorMapEntry.ErrorCodeEntry radioOffFailure =
                            mDBHelper.getErrorCodeEntry("walnut", "WSMS_RADIO_OFF", true);
                    mRegistrationData.initUPIState = 0;
                    showSIMChangeView(radioOffFailure.getErrorMsg());
                    WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                            "RadioOff", 1L);
                    break;
            }
        }
    };

    /**
     * Delivery reports only feed statistics. The timing hit is sent only while the state is still
     * 2 or 3, so a report that arrives after the flow has reset or moved on is not timed. A
     * cancelled delivery is counted as a failure stat, but the flow is left alone.
     */
    private BroadcastReceiver mSmsDeliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.p(TAG, " mSmsDeliveredReceiver " + getResultCode() + " intent " + intent);
            if(!TextUtils.equals(intent.getAction(), "UpiSMSDelivered")) {
                return;
            }
            switch(getResultCode()) {
                case Activity.RESULT_OK:
                    if(mRegistrationData.initUPIState == 2 ||
                                mRegistrationData.initUPIState == 3) {
                        String simName = "SIM1";
                        if(mRegistrationData.currentSIM != null)
                            simName = mRegistrationData.currentSIM.mDisplayName;
                        WalnutApp.getInstance().sendTimingStatsHit(
                                "UPISmsSendToDeliveredTime", simName,
                                System.currentTimeMillis()-smsSendTime);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                            "DeliveryFailed", 1L);
                    break;
            }
        }
    };

    /**
     * Returns true when READ_PHONE_STATE is held. Otherwise it asks PhoneStatePermissionModel to
     * request it and returns false. On grant the SIM list is reloaded, on denial the host activity
     * finishes, and on a permanent denial a dialog points to the app's settings.
     */
    private boolean hasPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Kept in the field so that permission results forwarded by the host reach the model.
            mPhoneStatePermissionListener = PhoneStatePermissionModel.getInstance()
                    .checkPhoneStatePermission((Activity) mContext, mContext.getResources().getString(R.string.upi_permissions_phone),
                            new PhoneStatePermissionModel.PermissionsGrantedListener() {
                                @Override
                                public void OnPermissionsGranted() {
                                    WalnutApp.getInstance().sendFirebaseEvent("UPIPhoneStatePermissionGiven");
                                    getAndUpdateSIMInfo();
                                }

                                @Override
                                public void OnPermissionsDenied() {
                                    ((Activity)mContext).finish();
                                }

                                @Override
                                public void OnPermissionsDeniedForever() {
                                    // The listener itself is passed so the dialog's No button can
                                    // reuse OnPermissionsDenied and close the activity.
                                    showPhoneStatePermissionDeniedDialog(this);
                                }
                            });
            return false;
        } else {
            WalnutApp.getInstance().sendFirebaseEvent("UPIPhoneStatePermissionGiven");
            return true;
        }
    }

    /**
     * Non-cancelable, so the user must open settings or leave. Settings opens the app details
     * page, or the general settings page when nothing handles that, with request code 4570;
     * onActivityResult answers 4570 by calling onShow, which checks the permission again.
     */
    private void showPhoneStatePermissionDeniedDialog(final PhoneStatePermissionModel.PermissionsGrantedListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme);
        builder.setTitle("Request for phone permission");
        builder.setMessage(mContext.getString(R.string.upi_permissions_phone_denied));
        builder.setPositiveButton(R.string.app_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                // resolveActivity is checked first because starting an intent no activity can
                // handle throws ActivityNotFoundException.
                if (mContext.getPackageManager().resolveActivity(intent, 0) != null) {
                    ((Activity)mContext).startActivityForResult(intent, 4570);
                }else {
                    Intent intentSettings = new Intent(Settings.ACTION_SETTINGS);
                    if (mContext.getPackageManager().resolveActivity(intentSettings, 0) != null) {
                        ((Activity)mContext).startActivityForResult(intentSettings, 4570);
                    }
                }
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.OnPermissionsDenied();
            }
        }).setCancelable(false);
        builder.show();
    }

    /**
     * Returns true only when SEND_SMS is held. Otherwise it shows the rationale dialog or directly
     * requests READ, SEND and RECEIVE SMS under request code 10002, then returns false;
     * onRequestPermissionsResult calls onAction again when that grant arrives.
     */
    private boolean hasSMSPermission() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier plain denial; in that case the
            // explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.SEND_SMS)) {
                showSmsPermissionDialog();
            } else {
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                        10002);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every result is passed to the phone-state listener first when one is held. For request code
     * 10002 only grantResults[0], the READ_SMS entry, decides: a grant repeats onAction, anything
     * else shows a toast. It always returns false.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only set when the phone state permission had to be requested
        if (mPhoneStatePermissionListener != null) {
            mPhoneStatePermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (requestCode == 10002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onAction();
            else
                Toast.makeText(mContext, "Can't work without SMS Permission", Toast.LENGTH_LONG).show();
        }

        return false;
    }

    // --------- View Lifecycle Callbacks -------------
    public void onShow() {
        Log.p(TAG, "----- onShow -----");

        //Reset common views to default state
        mSimInfoContainer.setVisibility(View.VISIBLE);
        mSmsStatusTV.setVisibility(View.GONE);
        resetProgress();

        // Limited to devices the vendor check in the app class matches, at LOLLIPOP or lower, and
        // only until the dialog's Done button stores this preference.
        if(WalnutApp.isMIUIV8V9() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            boolean permShown = sp.getBoolean("Pref-XiaomiMiui8WriteSmsPerm", false);
            if(!permShown) {
                showSmsWritePermissionDialogForMiUi();
            }
        }

        // Without the permission none of the resume logic runs now; the grant callback or a return
        // from settings picks it up.
        if(hasPhoneStatePermission()) {
            //Reset and update base on current state
            switch (mRegistrationData.initUPIState) {
                case 0:
                case 1:
                    getAndUpdateSIMInfo();
                    break;
                // States 2 and 3 only rebuild the list; an SMS send or polling run already under
                // way is not restarted here.
                case 2:
                case 3:
                    getAndUpdateSIMInfo();
                    break;
                case 4:
                    initUpi();
                    break;
                case 6:
                    setupProfile();
                    break;
                case 7:
                    showProgress();
                    UPIApiService.startServiceToSetUPIProfile(mContext, TAG);
                    break;
                case 8:
                    fetchKeysTokenForNewDeviceId();
                    break;
            }
        }
        Log.p(TAG, "current state " + mRegistrationData.initUPIState);
    }

    /**
     * Brings back every SIM row and the titles that the sending phase hid, and clears the status
     * text.
     */
    public void onHide() {
        Log.p(TAG, " ----- onHide ----- ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            showSimSelectionView(false);
        }
    }

    /**
     * Main button handler. It returns early while progress is shown or SMS permission is missing;
     * the later grant calls it again. The tapped row's SIM becomes currentSIM, and a change of
     * subscription id resets the state to 0. The state then chooses the step: 0 sends the SMS, 1
     * reloads SIMs, 4 runs initUpi, 6 runs profile setup, 7 restarts the set-profile service and 8
     * fetches keys. Any other state does nothing.
     */
    public void onAction() {
        if(!mActionEnabled)
            return;
        if(!hasSMSPermission())
            return;

        if(mCurrentSIMView != null) {
            // The cast relies on every row tag being a SimUtil.SIM, as set in addSimInfoToView.
            SimUtil.SIM sim = (SimUtil.SIM ) mCurrentSIMView.getTag();
            // The SIM counts as changed when its subscription id differs from the stored SIM's,
            // not when the objects differ.
            if(mRegistrationData.currentSIM != null &&
                    (sim.mSubscriptionId != mRegistrationData.currentSIM.mSubscriptionId)) {
                resetSimState();
            }
            mRegistrationData.currentSIM    = sim;
        }

        switch(mRegistrationData.initUPIState) {
            case 0:
                checkInternetAndProceed();
                break;
            case 4:
                initUpi();
                break;
            case 6:
                setupProfile();
                break;
            case 1:
                getAndUpdateSIMInfo();
                break;
            case 7:
                showProgress();
                UPIApiService.startServiceToSetUPIProfile(mContext, TAG);
                break;
            case 8:
                fetchKeysTokenForNewDeviceId();
                break;
        }
    }

    private void checkInternetAndProceed() {
        // Reachability check: a TCP connect to the address the settings name
        // (R.string.upi_reachability_host, R.integer.upi_reachability_port) with a 1500 ms
        // timeout. Any IOException counts as offline. The socket work runs on the io scheduler,
        // and the result is handled on the main thread.
        mRegistrationData.disposables.add(Observable.fromCallable(() -> {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(mContext.getString(R.string.upi_reachability_host), mContext.getResources().getInteger(R.integer.upi_reachability_port)), 1500);
                s.close();
                return true;
            } catch (IOException ioe) {
                return false;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    // Offline: only a message is shown. The state stays 0, so pressing the action
                    // again repeats the reachability check.
                    if(!integer) {
                        mSmsStatusTV.setText(mContext.getString(R.string.upi_internet_unavailable));
                        mSmsStatusTV.setVisibility(View.VISIBLE);
                    } else {
                        // Fresh verification data is made for every attempt and persisted so
                        // validateUPIPhoneRx can reload it when the field is empty.
                        mVerificationData = getAppVerificationData();
                        UPIUtil.setVerificationData(mContext, mVerificationData);
                        // Below LOLLIPOP_MR1 the user must have chosen a phone type. Type 2 hands
                        // the SMS to the messaging app through Util.launchSmsActivity instead of
                        // sending it here, and neither the state nor mDeviceId changes on that
                        // path.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && mPhoneType == -1) {
                            Toast.makeText(mContext, "Select Phone Type", Toast.LENGTH_SHORT).show();
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && mPhoneType == 2) {

                            String hash = appendAppIdentifier(mVerificationData);
                            Log.p(TAG, " hash " + hash + " deviceId " + mDeviceId);

                            // This path always uses the fixed default number, not the configured
                            // number looked up below.
                            Util.launchSmsActivity("08000000000", hash, (Activity) mContext);
                        } else {
                            Log.p(TAG, " mVerificationData " + mVerificationData + " deviceId " + mDeviceId);

                            String hash = appendAppIdentifier(mVerificationData);
                            Log.p(TAG, "hash being sent" + hash);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                // On LOLLIPOP_MR1 and later a SIM must be chosen; returning here
                                // leaves the state at 0 and the action enabled.
                                if (mRegistrationData == null || mRegistrationData.currentSIM == null) {
                                    Toast.makeText(mContext, "Please select a SIM", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // The action stays disabled until a receiver or a validation handler
                            // re-enables it.
                            mParent.enableActionText(false);
                            smsValidationNo = UPIUtil.getSMSValidationNo(mContext);
                            // A missing or empty configured number falls back to the same fixed
                            // default.
                            if (smsValidationNo == null || TextUtils.isEmpty(smsValidationNo)) {
                                smsValidationNo = "08000000000";
                            }
                            // A new device id for each send; the validate API receives it, and it
                            // is saved only when validation succeeds.
                            mDeviceId = UUID.randomUUID().toString();
                            smsSendTime = System.currentTimeMillis();
                            Log.p(TAG, "Sending SMS to no " + smsValidationNo);
                            // State 2 marks the SMS as in flight; the sent receiver later moves it
                            // to 3 or back to 0.
                            mRegistrationData.initUPIState = 2;
                            SmsUtil.sendSms(mContext, mRegistrationData.currentSIM, smsValidationNo,
                                    hash, mSentPendingIntent, mDeliveredPendingIntent);

                            mSmsStatusTV.setText(UPIStrings.get(mContext, "upi_sms_verification_message"));
                            mSmsStatusTV.setVisibility(View.VISIBLE);
                            showProgress();

                            // Hides the other SIM rows and the titles, leaving only the sending
                            // SIM in view.
                            if (mRegistrationData.currentSIM != null)
                                showSimSelectionView(true);
                        }
                    }
                }, e -> e.printStackTrace()));
    }

    /**
     * Routes results by request code. 4549 is the return from the permission manager screen and
     * reveals the dialog's Done button. 4570 is the return from settings and reruns onShow. 4539
     * is handled like a successful SMS send: state 3, the verification message, and the start of
     * validation polling.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.p(TAG, " requestCode : " + requestCode + " resultCode : " + resultCode);
        switch (requestCode) {
            case 4549:
                if(mMiuiPermDoneBtn != null) {
                    mMiuiPermDoneBtn.setVisibility(View.VISIBLE);
                }
                break;
            case 4570:
                onShow();
                break;
            case 4539:
                showProgress();
                mRegistrationData.initUPIState = 3;
                mSmsStatusTV.setText(UPIStrings.get(mContext, "upi_phone_verification_message"));
                mSmsStatusTV.setVisibility(View.VISIBLE);

                mInitTime = Calendar.getInstance().getTimeInMillis();
                validateUPIPhoneRx();
                break;
        }
    }

    /**
     * Shared exit for SMS send failures: back to state 0 with every SIM row visible, the given
     * message or a default, and the action enabled as "Verify Phone".
     */
    private void showSIMChangeView(String msg) {
        mParent.enableActionText(true);
        mRegistrationData.initUPIState = 0;
        showSimSelectionView(false);

        if (!TextUtils.isEmpty(msg))
            mSmsStatusTV.setText(msg);
        else
            mSmsStatusTV.setText("Could not verify your phone number. Try again");
        // The status text is made visible after showSimSelectionView(false), which hides it, so
        // this order must stay.
        mSmsStatusTV.setVisibility(View.VISIBLE);

        mParent.setActionText("Verify Phone");
        resetProgress();
    }


    /**
     * Blocks the action through mActionEnabled and disables the SIM container; resetProgress
     * undoes both and hides the spinner.
     */
    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mSmsStatusTV.setVisibility(View.VISIBLE);
        mActionEnabled = false;
        mSimInfoContainer.setEnabled(false);
    }

    /**
     * INVISIBLE rather than GONE keeps the spinner's space so the layout does not shift.
     */
    private void resetProgress() {
        mProgress.setVisibility(View.INVISIBLE);
        mActionEnabled = true;
        mSimInfoContainer.setEnabled(true);
    }

    /**
     * Re-entry guards. mFetchingAccount spans from initUpi to the result of the account fetch;
     * mSettingUpProfile spans profile setup until its error handler or the set-profile broadcast
     * clears it.
     */
    private boolean mFetchingAccount = false, mSettingUpProfile = false;
    /**
     * Calls UPIApi.initUPI. Completion chains into fetchAccountDetails, and emitted values are
     * ignored. An error clears the guard, shows the message and sets state 4, so the next action
     * or onShow retries initUpi.
     */
    private void initUpi() {
        // While the guard is set, backPressHandled also consumes every back press.
        if (mFetchingAccount) {
            return;
        }
        mFetchingAccount = true;

        mSmsStatusTV.setText(UPIStrings.get(mContext, "upi_fetching_banks_message"));
        mSmsStatusTV.setVisibility(View.VISIBLE);
        showProgress();

        Log.p(TAG, "Calling initUPI");
        mRegistrationData.disposables.add(UPIApi.initUPI(mContext, true)
                .subscribe(
                        integer -> {},
                        e -> {
                            mFetchingAccount = false;
                            e.printStackTrace();
                            resetProgress();
                            if (e instanceof ApiErrorException) {
                                mSmsStatusTV.setText(((ApiErrorException) e).errorMsg);
                            } else {
                                mSmsStatusTV.setText(e.getMessage());
                            }
                            mSmsStatusTV.setVisibility(View.VISIBLE);
                            mRegistrationData.initUPIState = 4;
                            mParent.setActionText("Retry");
                            mParent.enableActionText(true);
                        }, () -> {
                            fetchAccountDetails();
                        }));
    }

    /**
     * Makes the same initUPI call as initUpi, but without a guard and with a different ending.
     * Completion tells the parent this step is done; an error sets state 8, so the next action or
     * onShow tries again.
     */
    private void fetchKeysTokenForNewDeviceId () {
        showProgress();

        Log.p(TAG, "Calling initUPI");
        mRegistrationData.disposables.add(UPIApi.initUPI(mContext, true)
                .subscribe(
                        integer -> {

                        },
                        e -> {
                            e.printStackTrace();
                            resetProgress();
                            if (e instanceof ApiErrorException) {
                                mSmsStatusTV.setText(((ApiErrorException) e).errorMsg);
                            } else {
                                mSmsStatusTV.setText(e.getMessage());
                            }
                            mSmsStatusTV.setVisibility(View.VISIBLE);
                            mRegistrationData.initUPIState = 8;
                            mParent.setActionText("Retry");
                            mParent.enableActionText(true);
                        }, () -> {
                            mParent.onActionDone();
                        }));
    }

    /**
     * Lists the bank accounts for the verified number and, on success, picks one and continues to
     * setupProfile. The result is untyped: a list is success, a UPIResponse is a failure with
     * state 4 and a Retry action, and anything else only shows a toast. Errors also set state 4.
     * The four XH and XN codes open a bottom sheet whose buttons depend on whether any
     * not-onboarded accounts are stored.
     */
    private void fetchAccountDetails() {
        Log.p(TAG, "fetching account details for " + mRegistrationData.walnutAccount + " " + UPIUtil.getUPIVerifiedPhoneNumberStripped(mContext));
        // Drops the first three characters of the verified number, e.g. a 13-character value keeps
        // its last 10. That remainder, "@" and the configured suffix form the payer address.
        String payerName = mRegistrationData.verifiedPhoneNo.substring(3);
        String payerVA = payerName + "@" + UPIUtil.getVPASuffix(mContext);

        Log.p(TAG, " payerName : " + payerName + " payerVA : " + payerVA);
        // Start time for the list-account timing stat, which is sent only on success.
        long startTime = System.currentTimeMillis();
        showProgress();
        mRegistrationData.disposables.add(UPIApi.getAccountRx(mContext, mRegistrationData.walnutAccount,
                payerName, payerVA, UPIUtil.getNextSeqNo(mContext), false, true)
                .subscribe(data-> {
                    Log.p(TAG,"List Account data ----  " + data );
                    mFetchingAccount = false;

                    // The check is on the raw ArrayList type; the unchecked cast below takes the
                    // elements to be UPIAccount.
                    if ((data instanceof ArrayList<?>)) {
                        WalnutApp.getInstance().sendTimingStatsHit(
                                "UPIListAccountAPITime", "Onboarding", System.currentTimeMillis()-startTime);
                        ArrayList<UPIAccount> userAccounts = (ArrayList<UPIAccount>) data;
                        UPIAccount selectedAccount = null;

                        if(userAccounts.size() > 0) {
                            /*Limit to one account*/
                            for(UPIAccount account : userAccounts) {
                                // Prefers the account whose last 4 digits match the linked
                                // account's. With no match the first account is used, e.g. linked
                                // "1234" against accounts ending "9876" and "1234" picks the
                                // second.
                                if(TextUtils.equals(mRegistrationData.walnutAccountLast4Digits,
                                        account.getLastNDigitsOfAccount(4))){
                                    selectedAccount = account;
                                    break;
                                }
                            }
                            if(selectedAccount == null) {
                                selectedAccount = userAccounts.get(0);
                            }
                            // Before saving, the chosen account gets its bank icon, status 2, and
                            // "D" as both default debit and default credit.
                            selectedAccount.resId = UPIUtil.getUPIBankIconFromName(selectedAccount.getAccountProvider());
                            selectedAccount.status  = 2;

                            selectedAccount.setDefaultCredit("D");
                            selectedAccount.setDefaultDebit("D");

                            mRegistrationData.account = selectedAccount;
                            // State 5 records that an account is chosen before profile setup
                            // starts.
                            mRegistrationData.initUPIState = 5;
                            WalnutApp.getInstance().sendFirebaseEvent("UPIOnboardingLASuccess");
                            setupProfile();
                        }
                    }else if ((data instanceof UPIResponse)){
                        UPIResponse upiResponse = (UPIResponse)data;
                        mRegistrationData.initUPIState = 4;
                        showSimSelectionView(false);
                        mSmsStatusTV.setText("Something went wrong");
                        mSmsStatusTV.setVisibility(View.VISIBLE);
                        resetProgress();
                        mParent.setActionText("Retry");
                        mParent.enableActionText(true);
                        WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingFailure",
                                "AccountNotPresent", 1L);
                    }else{
                        Toast.makeText(mContext, "Account not present", Toast.LENGTH_SHORT).show();
                        WalnutApp.getInstance().sendAppStatsHit("UPIOnboardingFailure",
                                "AccountNotPresent", 1L);
                    }

                }, e->{
                    mFetchingAccount = false;
                    e.printStackTrace();
                    mRegistrationData.initUPIState = 4;
                    if(e instanceof ApiErrorException) {
                        ApiErrorException errEx = (ApiErrorException)e;
                        if(TextUtils.equals(errEx.errorCode, "XH2") ||
                                TextUtils.equals(errEx.errorCode, "XH") ||
                                TextUtils.equals(errEx.errorCode, "XN2") ||
                                TextUtils.equals(errEx.errorCode, "XN")) {
                            // Whether other not-onboarded accounts are stored decides the sheet: a
                            // Change Bank button is offered only when none are stored.
                            ArrayList allNotOnboardedAccList = mDBHelper.getAllNotOnboardedUPIAccounts();
                            Log.p(TAG, "setupView called " + allNotOnboardedAccList.size());

                            if(allNotOnboardedAccList.size() == 0) {
                                /*Change Sim & Change Bank*/
                                if(TextUtils.equals(errEx.errorCode, "XH2") || TextUtils.equals(errEx.errorCode, "XN2")) {
                                    // Change Bank asks the parent to go back to the previous step.
                                    mWalnutBottomSheet = WalnutBottomSheet.make(mRootView,
                                            getBottomSheetView(null, e.getMessage(),
                                                    "Change Bank", v -> {
                                                        mParent.requestToGoBack();
                                                    }, "Change SIM", v -> {
                                                        mParent.setActionText("Retry");
                                                        mParent.enableActionText(true);
                                                    })).onShow();
                                }else if(TextUtils.equals(errEx.errorCode, "XH") || TextUtils.equals(errEx.errorCode, "XN")) {
                                    /*Try Again & Change Bank*/
                                    mWalnutBottomSheet = WalnutBottomSheet.make(mRootView,
                                            getBottomSheetView(null, e.getMessage(),
                                                    "Change Bank", v -> {
                                                        mParent.requestToGoBack();
                                                    }, "Retry", v -> {
                                                        mParent.setActionText("Retry");
                                                        mParent.enableActionText(true);
                                                        onAction();
                                                    })).onShow();
                                }
                            }else{
                                /*Change SIM*/
                                if(TextUtils.equals(errEx.errorCode, "XH2") || TextUtils.equals(errEx.errorCode, "XN2")) {
                                    mWalnutBottomSheet = WalnutBottomSheet.make(mRootView,
                                            getBottomSheetView(null, e.getMessage(),
                                                    "Change SIM", v -> {
                                                        mParent.setActionText("Retry");
                                                        mParent.enableActionText(true);
                                                    }, null, null)).onShow();
                                }else if(TextUtils.equals(errEx.errorCode, "XH") || TextUtils.equals(errEx.errorCode, "XN")) {
                                    /*Try Again*/
                                    mWalnutBottomSheet = WalnutBottomSheet.make(mRootView,
                                            getBottomSheetView(null, e.getMessage(),
                                                    "Retry", v -> {
                                                        mParent.setActionText("Retry");
                                                        mParent.enableActionText(true);
                                                        onAction();
                                                    }, null, null)).onShow();
                                }
                            }
                            // Whichever sheet was shown, the SIM rows return, the status text is
                            // hidden and the action becomes Retry.
                            showSimSelectionView(false);
                            mSmsStatusTV.setVisibility(View.GONE);
                            resetProgress();
                            mParent.setActionText("Retry");
                            mParent.enableActionText(true);
                        } else {
                            // Any other API error shows the server message with a Retry action.
                            mSmsStatusTV.setText(errEx.errorMsg);
                            mSmsStatusTV.setVisibility(View.VISIBLE);
                            resetProgress();
                            mParent.setActionText("Retry");
                            mParent.enableActionText(true);
                        }
                    }else{
                        mSmsStatusTV.setText(e.getMessage());
                        mSmsStatusTV.setVisibility(View.VISIBLE);
                        resetProgress();
                        mParent.setActionText("Retry");
                        mParent.enableActionText(true);
                    }
                }));
    }

    /**
     * Creates the virtual address from the verified number, then links the chosen bank account,
     * both in one Rx chain. On completion the address and account are stored locally, the primary
     * address is set, not-onboarded accounts are cleared, a local account is created and the
     * set-profile service is started. The service's outcome comes back through mWalnutReceiver,
     * which clears the guard. Any failure sets state 6, so Retry runs this again.
     */
    private void setupProfile() {
        Log.p(TAG, "setupProfile " + mSettingUpProfile);
        if (mSettingUpProfile) {
            return;
        }
        mSettingUpProfile = true;
        Log.p(TAG, "Adding VPA and Bank Account : ");
        mParent.enableActionText(false);

        if(!mRegistrationData.profileRestored) {
            showProgress();
            Log.p(TAG, "Adding VPA with Verified phone no " + mRegistrationData.verifiedPhoneNo.substring(3));

            // Each attempt builds a new Vpa with a fresh random id and the current time.
            mRegistrationData.vpa = new Vpa(UUID.randomUUID().toString(),
                    mRegistrationData.verifiedPhoneNo.substring(3) + "@" + UPIUtil.getVPASuffix(mContext),
                    System.currentTimeMillis(), 1);

            mSmsStatusTV.setText(UPIStrings.get(mContext, "upi_creating_profile_message"));
            // A one-element array is used because the lambda can capture only effectively final
            // locals but still has to pass the restore flag to the completion handler.
            final boolean[] restored = {false};
            mRegistrationData.disposables.add(UPIApi.addVpaRx(mContext, mRegistrationData.account.getName(),
                    mRegistrationData.vpa.getVirtualAddress(), true)
                    .flatMap(data -> {
                        Log.p(TAG, "AddVPA returned " + String.valueOf(data));
                        // A null reply or one without success becomes an exception, so the error
                        // handler below treats it like an API error.
                        if (null != data && data.success) {
                            mRegistrationData.vpa.setUpiResponseCode(data.response);
                            mRegistrationData.vpa.setUpiResponseMsg(data.message);
                            mRegistrationData.vpa.setUpiResponse(data.toPrettyString());

                            // Response "75" means the profile is restored. It is marked, and the
                            // restore service started, once setup completes.
                            if(TextUtils.equals(data.response, "75")) {
                                restored[0] = true;
                            }
                            // The emitted value only signals that the bank step may start.
                            return Observable.just(1);
                        } else {
                            throw new Exception("Unable to add vpa " + mRegistrationData.vpa.toString());
                        }
                    })
                    .flatMap(data -> {
                        mSmsStatusTV.setText(UPIStrings.get(mContext, "upi_linking_your_banks_message"));
                        Log.p(TAG, "Adding bank Account with " + mRegistrationData.account);
                        return UPIApi.addBankAccountRx(mContext, mRegistrationData.account.getAccRefNumber(),
                                mRegistrationData.account.getIfsc(), mRegistrationData.account.getCredsAllowedJson(),
                                mRegistrationData.account.getType(), mRegistrationData.account.getDefaultDebit(),
                                mRegistrationData.account.getDefaultCredit(), true)
                                .flatMap(data2 -> {
                                    Log.p(TAG, "Adding bank returned " + String.valueOf(data2));
                                    // The bank step passes only when isTrueSuccess holds.
                                    if (null != data2 && data2.isTrueSuccess()) {
                                        return Observable.just(1);
                                    } else {
                                        throw new Exception("Unable to add bank account " +
                                                mRegistrationData.account.toString());
                                    }
                                });
                    }).subscribe(
                            data -> {

                            }, e -> {
                                // Clearing the guard here lets Retry enter setupProfile again.
                                mSettingUpProfile = false;
                                mRegistrationData.initUPIState = 6;
                                if (e instanceof ApiErrorException) {
                                    mSmsStatusTV.setText(((ApiErrorException) e).errorMsg);
                                } else {
                                    mSmsStatusTV.setText(e.getMessage());
                                }

                                mSmsStatusTV.setVisibility(View.VISIBLE);
                                resetProgress();
                                mParent.setActionText("Retry");
                                mParent.enableActionText(true);
                            }, () -> {
                                // Local writes happen only after both server calls have succeeded.
                                mDBHelper.createOrUpdateVpa(mRegistrationData.vpa);
                                mDBHelper.updatePrimaryVpa(mRegistrationData.vpa);

                                Log.p(TAG, "Adding VPA and Bank complete ");
                                // Not-onboarded accounts are deleted before the chosen account is
                                // saved.
                                mDBHelper.deleteAllNotOnboardedUPIAccounts();
                                mDBHelper.createOrUpdateUPIAccount(mRegistrationData.account);
                                UPIUtil.createWalnutAccount(mContext, mDBHelper, mRegistrationData.account);
                                if (restored[0]) {
                                    mRegistrationData.profileRestored = true;
                                    Log.p(TAG, "Starting service to Restore profile");
                                    UPIApiService.startServiceToGetSarvatraUPIProfile(mContext, TAG);
                                }
                                Log.p(TAG, "Starting service to set UPI profile with Walnut Backend");
                                // The service reports back with the set-profile broadcast tagged
                                // with TAG.
                                UPIApiService.startServiceToSetUPIProfile(mContext, TAG);
                            }));
        }
    }

    /**
     * Waits mRetryDelayInSec seconds, then calls the validate API once on the io scheduler. It
     * calls itself again while the status is pending or a null reply may still be retried. Success
     * saves the device data and continues to initUpi, or to a key fetch when mActionInt is 4. A
     * failure status maps its response code to a message, and W002 goes to wrongSIMSelected.
     */
    private void validateUPIPhoneRx() {
        // One exception instance per call, so the error handler can recognise the null-reply case
        // by identity.
        final Exception serverError = new Exception("Server error");
        mRegistrationData.disposables.add(Observable.timer(mRetryDelayInSec, TimeUnit.SECONDS)
                .map(aLong -> {
                    Log.p(TAG, "Calling validate UPI Phone Rx " + mVerificationData);
                    // Counts every call, pending ones included, so they share the 3-attempt limit.
                    // E.g. after two null replies the third call makes the count 3; its null reply
                    // fails 3 < 3 and ends in couldNotValidateRx.
                    mValidateUPICnt++;
                    // An empty field falls back to the copy persisted through UPIUtil.
                    if(TextUtils.isEmpty(mVerificationData)) {
                        mVerificationData = UPIUtil.getVerificationData(mContext);
                    }
                    String hash = appendAppIdentifier(mVerificationData);
                    // A null result becomes serverError instead of an emitted item.
                    return nonNullOrThrow(UPIApi.validateUPIPhoneRx(mContext, hash, mDeviceId, mInitTime), serverError);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(validatePhoneData -> {
                            if (null != validatePhoneData) {
                                Log.p(TAG, "Returned on ValidatePhone > " + validatePhoneData.toPrettyString());
                                if (TextUtils.equals(validatePhoneData.getStatus(), STATUS_SUCCESS)) {
                                    Log.p(TAG, "Validated number " + validatePhoneData.getMobileNumber() +
                                            "\ndata" + String.valueOf(validatePhoneData));
                                    // For mActionInt 4 the new device id, verification data and
                                    // SIM subscription are saved without a full reset. The stored
                                    // token and key are cleared and then fetched again.
                                    if (mRegistrationData.mActionInt == 4) {

                                        UPIUtil.setDeviceId(mContext, mDeviceId);
                                        UPIUtil.setVerificationData(mContext, mVerificationData);
                                        int id;
                                        if(mRegistrationData.currentSIM != null) {
                                            id = mRegistrationData.currentSIM.mSubscriptionId;
                                        } else {
                                            id = 0;
                                        }
                                        UPIUtil.setUPISelectedSimSubscriptionId(mContext, id);
                                        UPIUtil.saveToken(mContext, null);
                                        UPIUtil.saveKey(mContext, null);
                                        fetchKeysTokenForNewDeviceId();

                                    }else {
                                        /*Complete any reset required*/
                                        UPIUtil.resetUPI(mContext);

                                        /*Device ID is newly generated, save it as it is.*/
                                        int id;
                                        if(mRegistrationData.currentSIM != null) {
                                            id = mRegistrationData.currentSIM.mSubscriptionId;
                                        } else {
                                            id = 0;
                                        }
                                        UPIUtil.setUPISelectedSimSubscriptionId(mContext, id);
                                        UPIUtil.setUPIVerifiedPhoneNumber(mContext, validatePhoneData.getMobileNumber());
                                        // The verified number goes both to preferences and to
                                        // shared state; fetchAccountDetails and setupProfile read
                                        // it from mRegistrationData.
                                        mRegistrationData.verifiedPhoneNo  = validatePhoneData.getMobileNumber();

                                        /*Reset counts*/
                                        mValidateUPICnt = 0;
                                        mRetryDelayInSec = 3;

                                        UPIUtil.setDeviceId(mContext, mDeviceId);
                                        UPIUtil.setVerificationData(mContext, mVerificationData);
                                        WalnutApp.getInstance().sendFirebaseEvent("UPISimVerified");
                                        initUpi();
                                    }
                                } else if (TextUtils.equals(validatePhoneData.getStatus(), STATUS_PENDING)) {
                                    /*Update retry time*/
                                    mRetryDelayInSec = validatePhoneData.getRetryAfter();
                                    Log.p(TAG, "Status Pending Calling validate UPI Phone Rx - in " + mRetryDelayInSec + "seconds");
                                    // The next poll waits the server's retryAfter seconds, e.g. 5
                                    // makes the timer 5 seconds, and the attempt count keeps
                                    // growing across pending replies.
                                    validateUPIPhoneRx();
                                } else {
                                    Log.p(TAG, "Validate UPI Phone Rx failed");
                                    // Counts are reset before the code is inspected, so the next
                                    // run starts fresh.
                                    mValidateUPICnt = 0;
                                    mRetryDelayInSec = 3;
                                    if (!TextUtils.isEmpty(validatePhoneData.getResponseCode())) {
                                        // W002 leads to the wrong-SIM view; any other code shows
                                        // its mapped message as a generic verification failure.
                                        if (TextUtils.equals(validatePhoneData.getResponseCode(), "W002")) {
                                            Log.p(TAG, "Wrong Sim Selected");
                                            /*Reset counts*/
                                            mValidateUPICnt = 0;
                                            mRetryDelayInSec = 3;

                                            if (!TextUtils.isEmpty(validatePhoneData.getResponseCode())) {
                                                // The message comes from the locally stored error
                                                // map under the upi_validate group.
                                                ErrorMapEntry.ErrorCodeEntry errorCodeEntry = mDBHelper.getErrorCodeEntry("upi_validate", validatePhoneData.getResponseCode(), true);
                                                wrongSIMSelected(errorCodeEntry.getErrorMsg());
                                            } else {
                                                wrongSIMSelected(null);
                                            }
                                            WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                                                    "WrongSim", 1L);

                                        } else {
                                            Log.p(TAG, "Validate UPI Phone Rx failed");
                                            ErrorMapEntry.ErrorCodeEntry errorCodeEntry = mDBHelper.getErrorCodeEntry("upi_validate", validatePhoneData.getResponseCode(), true);
                                            couldNotValidateRx(errorCodeEntry.getErrorMsg());
                                            WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                                                    "SmsNotReceivedInBackend", 1L);
                                        }
                                    } else {
                                        // With no response code, the default could-not-verify
                                        // message is shown.
                                        couldNotValidateRx(null);
                                        WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                                                "SmsNotReceivedInBackend", 1L);
                                    }
                                }

                            } else {
                                /*Server Error, retry*/
                                if (mValidateUPICnt < 3) {
                                    Log.p(TAG, "Calling validate UPI Phone Rx - Retry " + mValidateUPICnt);
                                    validateUPIPhoneRx();
                                } else {
                                    /*Reset counts*/
                                    mValidateUPICnt = 0;
                                    mRetryDelayInSec = 3;
                                    couldNotValidateRx(null);
                                    WalnutApp.getInstance().sendAppStatsHit("UPIPhoneVerificationFailure",
                                            "SmsNotReceivedInBackend", 1L);
                                }
                            }
                        },
                        e -> {
                            // Only the null-reply exception is retried, and only below 3 attempts;
                            // any other error ends the run at once.
                            if (e == serverError && mValidateUPICnt < 3) {
                                Log.p(TAG, "Calling validate UPI Phone Rx - Retry " + mValidateUPICnt);
                                validateUPIPhoneRx();
                                return;
                            }
                            e.printStackTrace();
                            mValidateUPICnt = 0;
                            if (e instanceof ApiErrorException)
                                couldNotValidateRx(((ApiErrorException) e).errorMsg);
                            else
                                couldNotValidateRx(null);
                        }));
    }

    /**
     * Returns the value unchanged or throws the given exception, which lets map report a null API
     * reply as an error.
     */
    private static <T> T nonNullOrThrow(T value, Exception error) throws Exception {
        if (value == null) {
            throw error;
        }
        return value;
    }

    /**
     * Failure exit for polling: state 0, the SIM rows restored, the message or a default shown,
     * and the action relabelled to resend the SMS.
     */
    private void couldNotValidateRx(String msg) {
        mParent.enableActionText(true);
        mRegistrationData.initUPIState = 0;
        showSimSelectionView(false);

        if (!TextUtils.isEmpty(msg))
            mSmsStatusTV.setText(msg);
        else
            mSmsStatusTV.setText("Could not verify your phone number. Try again");

        // Made visible after showSimSelectionView(false), which hides the status text.
        mSmsStatusTV.setVisibility(View.VISIBLE);
        mParent.setActionText("Retry sending SMS");
        resetProgress();
    }

    /**
     * Like couldNotValidateRx, but used for the wrong-SIM reply, with its own default text and a
     * plain Verify label.
     */
    private void wrongSIMSelected(String msg) {
        mParent.enableActionText(true);
        mRegistrationData.initUPIState = 0;
        showSimSelectionView(false);

        if (!TextUtils.isEmpty(msg))
            mSmsStatusTV.setText(msg);
        else
            mSmsStatusTV.setText("Please select the Walnut Profile SIM");

        mSmsStatusTV.setVisibility(View.VISIBLE);
        mParent.setActionText("Verify");
        resetProgress();
    }

    /**
     * With show true it hides the titles and every row except the one whose tag is currentSIM, and
     * hides that row's divider. With false it shows every row and both titles, restores the
     * selected row's divider unless it is last, hides the status text and resets the action label.
     * It does nothing below LOLLIPOP_MR1, where no rows exist.
     */
    private void showSimSelectionView(boolean show) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        if(show) {
            mTitle.setVisibility(View.GONE);
            mSubTitle.setVisibility(View.GONE);

            View simInfoView;
            if(mSimInfo != null) {
                for(int i=0; i<mSimInfo.size(); i++) {
                    simInfoView = mSimInfoContainer.getChildAt(i);
                    // Identity comparison: onAction sets currentSIM to a row's own tag object.
                    if(mRegistrationData.currentSIM != simInfoView.getTag()) {
                        simInfoView.setVisibility(View.GONE);
                    } else {
                        if(mSimInfo.size() > 1) {
                            simInfoView.findViewById(R.id.upi_sim_divider).setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else {
            mSmsStatusTV.setVisibility(View.GONE);
            View simInfoView;
            if(mSimInfo != null) {
                for (int i = 0; i < mSimInfo.size(); i++) {
                    simInfoView = mSimInfoContainer.getChildAt(i);
                    if (mRegistrationData.currentSIM != simInfoView.getTag()) {
                        simInfoView.setVisibility(View.VISIBLE);
                    } else {
                        // The last row never gets a divider, as in addSimInfoToView.
                        if(i < mSimInfo.size()-1)
                            simInfoView.findViewById(R.id.upi_sim_divider).setVisibility(View.VISIBLE);
                    }
                }
            }
            mTitle.setVisibility(View.VISIBLE);
            mSubTitle.setVisibility(View.VISIBLE);
            mParent.setActionText("Verify Phone");
        }
    }

    /**
     * Builds the non-cancelable dialog once. Enable opens the vendor permission manager with
     * request code 4549, or reveals Done at once when no such screen exists; onActivityResult
     * reveals Done after the return. Done dismisses the dialog and stores the preference onShow
     * checks, so the dialog comes back on every onShow until Done is pressed.
     */
    private void showSmsWritePermissionDialogForMiUi() {
        if (mMiuiPermDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme);
            View view = LayoutInflater.from(mContext).inflate(R.layout.xiaomi_sms_contacts_permission_dialog, null);
            mMiuiPermEnableBtn = (Button) view.findViewById(R.id.xiaomi_miui_disable_reminders);
            mMiuiPermDoneBtn = (Button) view.findViewById(R.id.xiaomi_miui_after_enable_reminders_done_btn);
            View textContainer = view.findViewById(R.id.xiaomi_miui_disable_reminders_text);
            builder.setView(view);
            builder.setCancelable(false);

            // show() returns the dialog, which is kept so that Done can dismiss it.
            mMiuiPermDialog = builder.show();

            mMiuiPermEnableBtn.setOnClickListener(v -> {
                // This key differs from the one onShow reads; only Done stops the dialog from
                // reappearing.
                sp.edit().putBoolean("Pref-XiaomiMiui8ServiceSmsPerm", true).apply();

                Intent intent = WalnutApp.getPermissionManagerIntent(mContext);
                //Without a permission manager screen, let the user close the dialog directly.
                if(intent != null) {
                    ((Activity) mContext).startActivityForResult(intent, 4549);
                } else {
                    if(mMiuiPermDoneBtn != null){
                        mMiuiPermDoneBtn.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Tapping the explanatory text acts like tapping Enable.
            textContainer.setOnClickListener(view1 -> mMiuiPermEnableBtn.callOnClick());
            mMiuiPermDoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMiuiPermDialog != null && mMiuiPermDialog.isShowing()) {
                        mMiuiPermDialog.dismiss();
                        // Cleared so that a later call can build a fresh dialog.
                        mMiuiPermDialog = null;
                        sp.edit().putBoolean("Pref-XiaomiMiui8WriteSmsPerm", true).apply();
                    }
                }
            });
        }
    }

    /**
     * Pairs with the constructor: unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so a second call fails.
     */
    public void onDestroy() {
        mContext.unregisterReceiver(mSmsSentReceiver);
        mContext.unregisterReceiver(mSmsDeliveredReceiver);
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    /**
     * Rationale dialog, shown when the system asks for an explanation; Continue makes the same
     * 10002 request as hasSMSPermission, and No only shows a toast.
     */
    private void showSmsPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme);
        builder.setTitle("Allow SMS Access");
        builder.setMessage("Walnut needs to send SMS to verify your Phone number");
        builder.setCancelable(false);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                        10002);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(mContext, "Can't work without SMS Permission", Toast.LENGTH_LONG).show();
            }
        });

        builder.show();
    }

    /**
     * Used both for the SMS body and for every validate call, so the two always match.
     */
    private String appendAppIdentifier(String verificationData) {
        return "walnutupi " + verificationData;
    }

    /**
     * The current time in milliseconds, a space, and SimUtil's hash of a random UUID, so each
     * attempt produces different data.
     */
    private String getAppVerificationData() {
        return(Calendar.getInstance().getTimeInMillis() + " " + SimUtil.getHash(UUID.randomUUID().toString()));
    }

    /**
     * Returns true to consume the back press. An open sheet is dismissed first, and back is always
     * consumed while the account is being fetched. In states 0, 1, 4, 6 and 7 it resets to 0,
     * re-enables the action and returns false so the parent can go back. Any other state, such as
     * an SMS or validation in flight, consumes it.
     */
    public boolean backPressHandled() {
        Log.p(TAG, "backPressHandled() initUPIState " + mRegistrationData.initUPIState);
        boolean ret = true;

        if(mWalnutBottomSheet != null) {
            mWalnutBottomSheet.dismiss(true);
            mWalnutBottomSheet = null;
            return ret;
        }

        if(mFetchingAccount)
            return ret;

        if(mRegistrationData.initUPIState != 1 &&
                mRegistrationData.initUPIState != 0 &&
                mRegistrationData.initUPIState != 4 &&
                mRegistrationData.initUPIState != 6 &&
                mRegistrationData.initUPIState != 7){
            ret = true;
        }else{
            ret = false;
            mParent.enableActionText(true);
            mRegistrationData.initUPIState = 0;
        }

        return ret;
    }

    /**
     * Only set-profile broadcasts whose TagValue equals this class's TAG are handled. Success
     * finishes the step through onActionDone. Failure sets state 7, shows the ErrorString extra
     * and offers Retry, which restarts the service from onAction or onShow.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.p(TAG, "On Receive " + intent.getAction() + " Extras " + intent.getExtras());
            String tag = intent.getStringExtra("TagValue");
            boolean status = intent.getBooleanExtra("Status", false);

            if(TextUtils.equals("walnut.app.WALNUT_UPI_SET_PROFILE_UPDATE",
                    intent.getAction())) {
                if(TextUtils.equals(tag, UPISimView.TAG)) {
                    Log.p(TAG,"Set Profile Status " + status );
                    // Either outcome clears the setupProfile guard.
                    mSettingUpProfile = false;
                    if(status) {
                        mParent.enableActionText(true);
                        mParent.onActionDone();
                        return;
                    }else{
                        // State 7 makes onAction and onShow restart only the set-profile service
                        // instead of repeating the address and bank calls.
                        mRegistrationData.initUPIState = 7;
                        String errorStr = intent.getStringExtra("ErrorString");
                        mSmsStatusTV.setText(errorStr);
                        mSmsStatusTV.setVisibility(View.VISIBLE);
                        resetProgress();
                        mParent.setActionText("Retry");
                        mParent.enableActionText(true);
                    }
                }
            }
        }
    };

    /**
     * Builds the sheet content. With two labels both button slots are used; with only the first
     * label the single report slot is used; with none no button appears. Each click acts only
     * while mWalnutBottomSheet is set: it dismisses and clears the sheet first, then calls the
     * listener with a null view, so a second tap is ignored. A null title or message hides that
     * text.
     */
    private View getBottomSheetView(String title, String message, String textBtn, View.OnClickListener listener,
                                    String textBtn2, View.OnClickListener listener2) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.fav_report_options_layout, null);

        TextView titleTV = (TextView) layout.findViewById(R.id.fav_options_title_tv);
        TextView messageTV = (TextView) layout.findViewById(R.id.fav_options_message_tv);
        ImageView closeIV = (ImageView) layout.findViewById(R.id.fav_options_close_iv);
        ImageView closeIV2 = (ImageView) layout.findViewById(R.id.fav_options_close_iv2);
        closeIV.setVisibility(View.VISIBLE);
        closeIV2.setVisibility(View.GONE);

        // A second label requires a non-null listener2, because the click handler calls it without
        // a check.
        if(textBtn != null && textBtn2 != null) {
            TextView btnTextView = (TextView) layout.findViewById(R.id.fav_options_btn1_tv);
            FrameLayout btnFL = (FrameLayout) layout.findViewById(R.id.fav_options_btn1_fl);
            btnFL.setVisibility(View.VISIBLE);
            btnTextView.setText(textBtn);
            btnFL.setOnClickListener(onClickView -> {
                if (mWalnutBottomSheet != null) {
                    mWalnutBottomSheet.dismiss(true);
                    mWalnutBottomSheet = null;
                    listener.onClick(null);
                }
            });

            TextView btnTextView2 = (TextView) layout.findViewById(R.id.fav_options_btn2_tv);
            FrameLayout btnFL2 = (FrameLayout) layout.findViewById(R.id.fav_options_btn2_fl);
            btnTextView2.setText(textBtn2);
            btnFL2.setVisibility(View.VISIBLE);
            btnFL2.setOnClickListener(onClickView -> {
                if (mWalnutBottomSheet != null) {
                    mWalnutBottomSheet.dismiss(true);
                    mWalnutBottomSheet = null;
                    listener2.onClick(null);
                }
            });

        } else if(textBtn != null){
            TextView btnTextView = (TextView) layout.findViewById(R.id.fav_options_report_txn_tv);
            FrameLayout btnFL = (FrameLayout) layout.findViewById(R.id.fav_options_report_txn_fl);
            btnFL.setVisibility(View.VISIBLE);
            btnTextView.setText(textBtn);
            btnFL.setOnClickListener(onClickedView -> {
                if(mWalnutBottomSheet != null) {
                    mWalnutBottomSheet.dismiss(true);
                    mWalnutBottomSheet = null;
                    listener.onClick(null);
                }
            });
        }

        if(title != null) {
            titleTV.setText(title);
            titleTV.setVisibility(View.VISIBLE);
        }else{
            titleTV.setVisibility(View.GONE);
        }

        if(message != null) {
            messageTV.setText(message);
            messageTV.setVisibility(View.VISIBLE);
        }else{
            messageTV.setVisibility(View.GONE);
        }

        return (layout);
    }
}
