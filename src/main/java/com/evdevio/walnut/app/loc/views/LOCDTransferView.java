/*
 * Shows a confirmation screen for one loan draw-down, with its amount, bank account, tenure, EMI
 * and total payable, and starts the transfer when the user drags the slider far enough or the
 * parent's action button is pressed. triggerDrawDown sends the request through LOCApi.DrawDown,
 * passing whatever location setupLocationSearch has captured by then, and keeps the slider
 * sweeping while it waits. After a successful request, setDrawDownTime and refreshDrawDown poll
 * the draw-down every 15 seconds, at most twice, and then show a result based on its status. The
 * network callbacks, posted runnables, slider animation and OnRefresh all read and change the same
 * draw-down, the pending flag and the retry count.
 */
package com.evdevio.walnut.app.loc.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutLocationClient;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.loc.components.LoanDrawDown;
import com.google.android.gms.location.LocationListener;

import java.text.NumberFormat;

public class LOCDTransferView implements LOCDrawDownViewInterface {
    private static final String TAG = LOCDTransferView.class.getSimpleName();
    private LayoutInflater mInflater;

    private Context mContext;
    private Activity mActivity;

    private TextView mAmountTV;
    private TextView mAccountNumberTV;
    private ImageView mBankIV;
    private TextView mTopUpMsg;
    private TextView mBottomMsg;
    private TextView mTitleTV;
    private TextView mTenureTV;
    private TextView mEmiTV;
    private View mEmiContainer;
    private TextView mTotalPayableTV;
    private TextView mFaqView;
    private TextView mHelpView;
    private LoanApplication mLoanApplication;
    private View mSlider;
    private View mSliderContainer;
    /**
     * Forty dp converted to pixels. The slider rests at a left margin of minus this value, and
     * while dragging its margin is the touch x minus this value. For example, at a density of 2
     * the offset is 80, so a touch at x = 300 gives a margin of 220.
     */
    private int mOffset;
    /**
     * Set before the transfer request is sent and cleared in its callback. While it is set, no
     * second request can start and the slider animation keeps looping.
     */
    private boolean mDrawDownTriggered = false;
    /**
     * OnRefresh only finishes the flow when this is true, that is, between OnShow and OnHide.
     */
    private boolean isShowing = false;
    private LoanDrawDown mLoanDrawDown;
    /**
     * Stays null unless a location provider is enabled and no permission request is needed. It is
     * passed as it stands to the transfer request.
     */
    private Location mLocation;
    private WalnutLocationClient mLocationClient;
    private PermissionModel mPermissionModel = null;

    /**
     * Counts completed polls. At 0 or 1 another poll is scheduled. At 2 polling stops and the
     * final status is shown.
     */
    private int mDrawDownRetryCount = 0;

    /**
     * Created once and reused, so that OnRefresh can remove the same instance that was posted to
     * the slider container.
     */
    private Runnable mRunnable = null;

    private NumberFormat nf;
    private FrameLayout mRootView;

    private LOCRegistrationParentInterface mParent;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Inflates the layout, binds the views and listeners, then starts the location lookup before
     * filling the views from the loan data.
     */
    public LOCDTransferView(Activity activity, LoanApplication loanApplication, LoanDrawDown loanDrawDown, LOCRegistrationParentInterface parent) {
        mContext = activity;
        mActivity = activity;
        mLoanApplication = loanApplication;
        mLoanDrawDown = loanDrawDown;
        mParent = parent;

        mPermissionModel = PermissionModel.getInstance();

        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        mInflater = LayoutInflater.from(mContext);
        // Inflated without a parent. GetView hands out this root.
        mRootView = (FrameLayout) mInflater.inflate(R.layout.loc_reg_draw_down_layout, null);
        mAmountTV = (TextView) mRootView.findViewById(R.id.amount_text_view);
        mAccountNumberTV = (TextView) mRootView.findViewById(R.id.amount_rcvd_msg_view);
        mBankIV = (ImageView) mRootView.findViewById(R.id.bank_icon_view);
        mTopUpMsg = (TextView) mRootView.findViewById(R.id.topUpView);

        mBottomMsg = (TextView) mRootView.findViewById(R.id.payment_date);
        mTitleTV = (TextView) mRootView.findViewById(R.id.action_text);

        mTenureTV = (TextView) mRootView.findViewById(R.id.repay_amount_details);
        mEmiTV = (TextView) mRootView.findViewById(R.id.emi_amount_view);
        mEmiContainer = mRootView.findViewById(R.id.emi_container);
        mTotalPayableTV = (TextView) mRootView.findViewById(R.id.repayment_amount);

        mFaqView = (TextView) mRootView.findViewById(R.id.transfer_faq_btn);
        mHelpView = (TextView) mRootView.findViewById(R.id.transfer_help_btn);

        mFaqView.setOnClickListener(mFaqClickListener);
        mHelpView.setOnClickListener(mSupportEmailClickListener);


        mSliderContainer = mRootView.findViewById(R.id.slider_container);
        mSlider = mRootView.findViewById(R.id.slider);
        mOffset = (int) Util.dpToPx(mContext, 40);
        // The touch listener sits on the container rather than on the slider, so the event x
        // values are measured from the container's left edge.
        mSliderContainer.setOnTouchListener(mSliderTouchListener);

        setupLocationSearch();
        setupViews();

    }

    /**
     * Does nothing unless GPS or the network provider is enabled and no location permission has to
     * be requested, so mLocation can stay null.
     */
    public void setupLocationSearch()
    {
        if(isLocationAvailable() && !PermissionModel.isLocationPermissionRequired((Activity)mContext)) {
            if (mLocationClient == null)
                mLocationClient = WalnutLocationClient.getInstance(mContext);

            //Fetch quick location upfront.
            if (mLocationClient.isConnected()) {
                // A cached fix is taken at once, if the client is already connected, so a location
                // exists even if the user confirms before a better fix arrives.
                Location loc = mLocationClient.getLastKnownLocation();
                if (loc != null)
                    mLocation = loc;
            }
            //Fetch subsequent higher precision location.
            mLocationClient.getBestKnownLocation(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d(TAG, "location " + location);
                    // Each later fix overwrites the field. triggerDrawDown reads whichever value
                    // is current when it runs.
                    mLocation = location;
                }
            });
        }
    }

    /**
     * Called from the constructor and again from OnShow, so data swapped in by OnRefresh appears
     * the next time the screen is shown.
     */
    private void setupViews() {
        mAmountTV.setText(nf.format(mLoanDrawDown.getAmount()));
        mAccountNumberTV.setText((mLoanApplication.getBankName() + " ****" + mLoanApplication.getBankLastDigits()));

        String bankName = mLoanApplication.getBankName();
        if (bankName != null && !TextUtils.isEmpty(bankName.trim())) {
            // -1 is the fallback for an unknown bank name. The icon is replaced only when a real
            // resource comes back, and otherwise the layout's image stays.
            Integer icon = Util.getBankIconFromName(bankName.trim().toUpperCase(), -1);
            if (icon != null && icon != -1)
                mBankIV.setImageResource(icon);
        }
        // An empty, null or "months" tenure type goes to the month branch. "days" gives, for
        // example, "1 day" or "7 days". Any other type leaves the tenure text unchanged.
        if(!TextUtils.isEmpty(mLoanDrawDown.getTenureType()) && (mLoanDrawDown.getTenureType() == null || !mLoanDrawDown.getTenureType().equals("months"))){
            if(mLoanDrawDown.getTenureType() != null && mLoanDrawDown.getTenureType().equals("days")){
                if(mLoanDrawDown.getTenure() == 1) {
                    mTenureTV.setText(mLoanDrawDown.getTenure() +" day");
                }else{
                        mTenureTV.setText(mLoanDrawDown.getTenure() +" days");
                }
            }
        }else {
            if(mLoanDrawDown.getTenure() == 1) {
                mTenureTV.setText(mLoanDrawDown.getTenure() +" month");
            }else
                mTenureTV.setText(mLoanDrawDown.getTenure() + " months");
        }
        // One-time payments hide the EMI row. Otherwise the EMI is shown with a " / m" suffix.
        if(mLoanDrawDown.isOneTimePayment()){
            mEmiContainer.setVisibility(View.GONE);
        }else{
            mEmiContainer.setVisibility(View.VISIBLE);
            mEmiTV.setText(nf.format(mLoanDrawDown.getEmiAmount())+ " / m");
        }


        // The total is tenure times EMI, for example 6 × 1500 = 9000, shown through the currency
        // format. It is computed even when the EMI row is hidden.
        long total_payable = mLoanDrawDown.getTenure() * mLoanDrawDown.getEmiAmount();
        mTotalPayableTV.setText(nf.format(total_payable));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing or empty "Pref-DrawDownMessage" preference clears the bottom message.
        // Otherwise the stored text is shown.
        if (TextUtils.isEmpty(preferences.getString("Pref-DrawDownMessage", null)))
            mBottomMsg.setText(null);
        else
            mBottomMsg.setText(preferences.getString("Pref-DrawDownMessage", ""));

    }

    public View GetView() {
        return mRootView;
    }

    @Override
    public void OnAction() {
        // Status 0 or 8 starts the transfer, while status 2 syncs the application and finishes.
        // Any other status makes the button do nothing. The slider only accepts status 0.
        if (mLoanDrawDown.getStatus() == 0
                || mLoanDrawDown.getStatus() == 8) {
            triggerDrawDown();
        }else if(mLoanDrawDown.getStatus() == 2) {
            LOCService.startServiceToSyncLoanApplication(mContext, TAG);
            WalnutApp.getInstance().sendAppStatsHit("LOCDisbursalConfirm");
            mParent.OnActionDone();
        }
    }

    @Override
    public void OnShow() {
        isShowing =true;
        mParent.ShowActionText(true, "CONFIRM");
        mTitleTV.setText("Confirm");

        setupViews();
    }

    /**
     * Runs only for status 0 or 8 with no request pending. It changes the title, message and
     * action button to show that a transfer is in progress, then sends the request.
     */
    public void triggerDrawDown()
    {
        if ((mLoanDrawDown.getStatus() == 0
                || mLoanDrawDown.getStatus() == 8) && !mDrawDownTriggered) {
            mDrawDownTriggered = true;
            // The pending flag is set first, so animateSlider's loop condition holds from the
            // first sweep.
            animateSlider();
            mTitleTV.setText("Sending Money");
            // The action button is disabled while the request runs, and each outcome path below
            // decides whether to enable it again.
            mParent.EnableActionText(false);
            mBottomMsg.setText("Money transfer may take a few minutes");

            Log.d(TAG, "location " + mLocation);
            LOCApi.DrawDown(mContext, mLoanDrawDown, mLocation,
                    new LOCApi.OnCompleteListenerHelper() {
                        @Override
                        public void OnComplete(int resultCode, Object id) {

                            // The update broadcast is sent whatever the result, before success or
                            // failure is checked.
                            WalnutApp.broadcastUpdateLoanDrawDown(LocalBroadcastManager.getInstance(mContext));

                            // Clearing the flag lets the slider loop end once the status and retry
                            // count no longer keep it running.
                            mDrawDownTriggered = false;
                            if (resultCode == 0) {
                                if (mLoanDrawDown.getStatus() == 3) {
                                    try {
                                        // A failure to start the sync service is logged and
                                        // swallowed, so the button is still enabled and the stats
                                        // hit is still sent. This path does not call OnActionDone.
                                        LOCService.startServiceToSyncLoanApplicationWithStatus(mContext, TAG, TAG);
                                    }catch(IllegalStateException e)
                                    {
                                        Log.i(TAG, e.getMessage());
                                    }
                                    mParent.EnableActionText(true);
                                    WalnutApp.getInstance().sendAppStatsHit("LOCDisbursalConfirm");
                                }else if(mLoanDrawDown.getStatus() == 2){
                                    // Any status other than 3 restarts polling from zero. Both
                                    // branches do the same thing.
                                    mDrawDownRetryCount = 0;
                                    setDrawDownTime();
                                }else{
                                    mDrawDownRetryCount = 0;
                                    setDrawDownTime();
                                }
                                // On every successful request the activity result is RESULT_OK
                                // with the action "ReloadData", whatever status the draw-down has.
                                Intent loc_intent = new Intent();
                                loc_intent.setAction("ReloadData");
                                mActivity.setResult(Activity.RESULT_OK, loc_intent);
                            } else {
                                // On failure the action is enabled again and no poll is scheduled.
                                // The user has to start a fresh withdrawal.
                                // The retry count is set to its end value so the slider animation stops.
                                mDrawDownRetryCount = 2;
                                mParent.EnableActionText(true);
                                mTopUpMsg.setVisibility(View.VISIBLE);
                                mTopUpMsg.setText("Transfer could not be confirmed. Try fresh withdrawal after sometime.");
                                mTopUpMsg.setTextColor(ContextCompat.getColor(mContext, R.color.walnut_red));
                                Toast.makeText(mContext, "Please check your network settings and try fresh withdrawal", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * The runnable is created lazily and reused. Each call either schedules one more poll or, once
     * the retry count has reached 2, shows the outcome.
     */
    public void setDrawDownTime() {

        if (mRunnable == null){
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    refreshDrawDown();
                }
            };
        }

        if (mDrawDownRetryCount == 0) {
            // With count 0 the first poll runs after 15 s. refreshDrawDown raises the count to 1
            // and calls back here for a second poll, then to 2 for the final status check below.
            mSliderContainer.postDelayed(mRunnable, 15 * 1000);
        } else if (mDrawDownRetryCount == 1) {
            mSliderContainer.postDelayed(mRunnable, 15 * 1000);
        } else if (mLoanDrawDown.getStatus() == 3) {
            try {
                LOCService.startServiceToSyncLoanApplication(mContext, TAG);
            }catch(IllegalStateException e)
            {
                Log.i(TAG, e.getMessage());
            }
            mParent.EnableActionText(true);
            WalnutApp.getInstance().sendAppStatsHit("LOCDisbursalConfirm");
            mParent.OnActionDone();
        }  else if (mLoanDrawDown.getStatus() == 2) {
            mTopUpMsg.setVisibility(View.VISIBLE);
            mTopUpMsg.setText("Transfer in Process");
            mTopUpMsg.setTextColor(ContextCompat.getColor(mContext, R.color.walnut_red));
            mParent.ShowActionText(true, "OK");
            mParent.EnableActionText(true);
        }else if(mLoanDrawDown.getStatus() == 6){
            mTopUpMsg.setVisibility(View.VISIBLE);
            mTopUpMsg.setTextColor(ContextCompat.getColor(mContext, R.color.loc_blue));
            mTopUpMsg.setText("Transfer Failed");
            mParent.EnableActionText(true);
        }
    }

    /**
     * The result code is not checked. The draw-down is always reloaded from the database by its
     * UUID, and the next step is chosen from the stored status.
     */
    private void refreshDrawDown()
    {
        LOCApi.SetGetDrawDowns(mContext, mLoanDrawDown, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int resultCode, Object id) {
                // Replacing the field means later status checks, the animation loop and OnAction
                // all see the reloaded record.
                mLoanDrawDown = WalnutApp.getInstance().getDbHelper().getDrawDownByUUID(mLoanDrawDown.getUUID());
                if (mLoanDrawDown.getStatus() == 3) {
                    try {
                        LOCService.startServiceToSyncLoanApplication(mContext, TAG);
                    }catch(IllegalStateException e)
                    {
                        Log.i(TAG, e.getMessage());
                    }
                    mParent.EnableActionText(true);
                    WalnutApp.getInstance().sendAppStatsHit("LOCDisbursalConfirm");
                    mParent.OnActionDone();
                } else {
                    // Each poll that does not reach status 3 raises the count, so setDrawDownTime
                    // allows at most two polls before showing a final state.
                    mDrawDownRetryCount++;
                    setDrawDownTime();
                }
            }
        });
    }

    private View.OnTouchListener mSliderTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking removes the pointer index bits, so multi-touch variants of the actions reach
            // the cases below.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // Every new touch starts from the resting position.
                    reset();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // Released far enough along the slider: start the transfer
                    if (event.getX() > 220 && mLoanDrawDown.getStatus() == 0 && !mDrawDownTriggered)
                        triggerDrawDown();

                    // The slider snaps back half a second after release, whether or not a transfer
                    // started. A running sweep animation then takes over its position again.
                    mSlider.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reset();
                        }
                    }, 500);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) mSlider.getLayoutParams());
                    params.leftMargin = (int)event.getX() - mOffset;
                    mSlider.setLayoutParams(params);
                    break;
                }
            }

            mSlider.invalidate();
            // Returning true claims the gesture, so the container keeps receiving move and up
            // events.
            return true;
        }

        private void reset() {
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) mSlider.getLayoutParams());
            params.leftMargin = - mOffset;
            mSlider.setLayoutParams(params);
            mSlider.invalidate();
        }
    };

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the support email for this loan application, tagged "pre_drawdown".
            LOCUtil.launchLOCEmailIntent(mContext, mLoanApplication, "pre_drawdown");
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mContext.startActivity(LOCInformationActivity.launchLOCFAQIntent(mContext));
        }
    };


    @Override
    public void OnHide() {
        // The action button is enabled again on hide, even if a transfer was in progress.
        isShowing = false;
        mParent.EnableActionText(true);
    }

    @Override
    public void OnDestroy() {

    }

    /**
     * Lets the parent push fresh data. When the draw-down has reached status 3 while this screen
     * is showing, the flow finishes at once instead of waiting for the next poll.
     */
    public void OnRefresh(LoanApplication loanApplication, LoanDrawDown loanDrawDown)
    {
        mLoanApplication = loanApplication;
        mLoanDrawDown = loanDrawDown;
        if (mLoanDrawDown.getStatus() == 3 && isShowing) {
            // The pending poll is cancelled so that it cannot run after the flow has already
            // finished.
            mSliderContainer.removeCallbacks(mRunnable);
            try {
                LOCService.startServiceToSyncLoanApplication(mContext, TAG);
            }catch(IllegalStateException e)
            {
                Log.i(TAG, e.getMessage());
            }
            mParent.EnableActionText(true);
            WalnutApp.getInstance().sendAppStatsHit("LOCDisbursalConfirm");
            mParent.OnActionDone();
        }
    }

    private ValueAnimator mSliderAnimator = null;
    /**
     * Each sweep moves the slider from its resting margin to the container's right edge in 1000
     * ms, then resets it and calls this method again. The loop condition decides whether another
     * sweep starts.
     */
    private void animateSlider()
    {

        // Runs again after every sweep while this holds: a transfer request still pending, or
        // status 0, 1 or 2 while the retry count is below 2. The pending flag is cleared in
        // OnComplete, so the loop stops once polling ends or the status has moved past these values.
        if(mDrawDownTriggered || ((mLoanDrawDown.getStatus() == 0 || mLoanDrawDown.getStatus() == 1
                || mLoanDrawDown.getStatus() == 2) && mDrawDownRetryCount < 2)) {
            mSliderAnimator = ValueAnimator.ofInt(-mOffset, mSliderContainer.getRight());
            mSliderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) mSlider.getLayoutParams());
                    params.leftMargin = (Integer) animation.getAnimatedValue();
                    mSlider.setLayoutParams(params);
                    mSlider.invalidate();
                }
            });
            mSliderAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) mSlider.getLayoutParams());
                    params.leftMargin = - mOffset;
                    mSlider.setLayoutParams(params);
                    mSlider.invalidate();
                    // Calling this method again from the end listener creates a fresh animator on
                    // each cycle, and mSliderAnimator holds only the latest one.
                    animateSlider();
                }
            });
            mSliderAnimator.setDuration(1000);
            mSliderAnimator.start();
        }
    }

    /**
     * Reports true when either GPS or the network provider is enabled. An exception from either
     * check counts as that provider being disabled.
     */
    private boolean isLocationAvailable()
    {
        LocationManager manager = (LocationManager) mContext.getSystemService( Context.LOCATION_SERVICE );
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}
        if(gps_enabled || network_enabled)
            return true;
        else
            return false;
    }
}
