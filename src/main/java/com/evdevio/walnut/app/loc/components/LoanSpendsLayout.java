/*
 * Runs a loan card inside the host view's R.id.loan_spends container, driven by the most recent
 * loan application stored in the database. refreshView is the central step: it re-reads the
 * application and either shows a status-specific card, shows a day-countdown card when there is no
 * application, or hides the container. The card's child views are inflated once, on first need,
 * and reused; the expanded or collapsed state is kept in default shared preferences under
 * "Pref-LocPrimeExpandable". Taps and rightward swipes go to triggerDisbursal, which opens the
 * next screen or a suspension dialog. Local broadcasts trigger refreshes until OnDestroy
 * unregisters the receiver and drops the activity.
 */
package com.evdevio.walnut.app.loc.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.WebViewActivity;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.views.LOCDrawDownActivity;
import com.evdevio.walnut.app.loc.views.LOCDrawDownPrePaymentActivity;
import com.evdevio.walnut.app.loc.views.LOCOfferRevokedActivity;
import com.evdevio.walnut.app.loc.views.LOCPanDetailsView;
import com.evdevio.walnut.app.loc.views.LOCPrimeIntroActivity;
import com.evdevio.walnut.app.loc.views.LOCReactivateTopupActivity;
import com.evdevio.walnut.app.loc.views.LOCRegistrationActivity;
import com.evdevio.walnut.app.loc.views.LOCTopupEMIActivity;
import com.evdevio.walnut.app.views.ArcProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Not a View itself: it holds the host activity and references to views inside the inflated card.
 * The constructor and every listener touch those views, so they run on the main thread.
 */
public class LoanSpendsLayout {
    private static final String TAG = LoanSpendsLayout.class.getSimpleName();

    private Activity mActivity;
    private DBHelper mDBHelper;
    private NumberFormat nf;
    /**
     * Finger position recorded on ACTION_DOWN as {x, y}; read on ACTION_UP or ACTION_CANCEL to
     * measure the swipe.
     */
    private float[] previousTouchPoint;
    private View mSlider;
    /**
     * Resting left margin of the slider, in pixels: slide_line1's left edge minus Util.dpToPx(50).
     * It stays 0 until the layout callback in animateSliderWhenVisible computes it.
     */
    private int mOffset;
    private View mParentContainer;
    private View mAmountStatusContainer;
    private View mDocumentStatusContainer;
    private View mTopupContainer;
    /**
     * Replaced on every refreshView. Null means there is no application, and triggerDisbursal and
     * triggerPrime branch on that.
     */
    private LoanApplication mLoanApplication = null;

    /**
     * Set once the slider offset has been measured. Afterwards animateSliderWhenVisible does
     * nothing for the rest of this object's life, so the hint animation plays at most once.
     */
    private boolean mAnimationDone = false;
    private TextView mAppointmentDateTV;
    private TextView mAppointmentMonthTV;
    private TextView mAppointmentTimeSlotTV;

    private TextView mAmount;
    private TextView mMessage, mShortMessage;
    private ImageView mIntroImage;
    private LinearLayout mIntroContainer;

    private LinearLayout mOngoingTopupLL;
    private TextView mApplicationStatusTV;
    private TextView mAppointmentNotConfirmed;
    private ImageView mBankIV;
    private ImageButton mOptedOut;
    private ImageButton mExpandCardBtn;
    private TextView mOfferMessage;
    private ProgressBar mStateChnagedProgress;
    /**
     * Alternates between refreshes while the application's state-changed flag is set. One refresh
     * shows the spinner and sets this flag; the next shows the network toast and clears it.
     */
    private boolean mShowToast = false;
    private LinearLayout mOfferContainer;
    private ArcProgressBar mLOCArcProgress;
    private LinearLayout mPrimeDaysLeftLL;
    private ArcProgressBar mPrimeDaysLeftAPB;
    private TextView mDaysLeftTV;
    private TextView mPrimeDaysLeftTV;
    private TextView mStatusMessage;
    /**
     * Both stay -1 until the countdown branch of refreshView fills them. triggerDisbursal reports
     * mDaysLeft only when it is above 0.
     */
    private int mDaysLeft = -1;
    private int mTotalDays = -1;

    private SharedPreferences mSp;

    /**
     * Toggles the stored expand flag, which reads as true when it was never written, so the first
     * tap collapses the card. It turns the arrow over 400 ms, then lets refreshView apply the
     * matching visibilities.
     */
    private View.OnClickListener mExpandPrimeCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mSp.getBoolean("Pref-LocPrimeExpandable", true)) {
                mSp.edit().putBoolean("Pref-LocPrimeExpandable", true).apply();
                rotateExpandableArrow(true,400);
            } else {
                mSp.edit().putBoolean("Pref-LocPrimeExpandable", false).apply();
                rotateExpandableArrow(false, 400);
            }

            refreshView();
        }
    };

    /**
     * Rotates the expand arrow about its centre: true turns it from 0 to 180 degrees, false from
     * 180 back to 0. setFillAfter keeps the final angle after the animation ends. A duration of 0,
     * as addView uses, sets the orientation instantly.
     */
    public void rotateExpandableArrow(boolean collapse, int duration) {
        if (collapse) {
            RotateAnimation anim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setDuration(duration);
            mExpandCardBtn.startAnimation(anim);
        } else {
            RotateAnimation anim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setDuration(duration);
            mExpandCardBtn.startAnimation(anim);
        }
    }

    private View.OnClickListener mOptedoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showLOCOptoutDialog();
        }
    };

    /**
     * Card tap. When the card is collapsed, the first tap only expands it. When it is expanded,
     * the tap starts the disbursal flow. The swipe handler calls this with a null view, which is
     * fine because the view is never read.
     */
    private View.OnClickListener mContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mSp.getBoolean("Pref-LocPrimeExpandable", true)) {
                mSp.edit().putBoolean("Pref-LocPrimeExpandable", true).apply();
                rotateExpandableArrow(true,400);
                refreshView();
            } else {
                triggerDisbursal(false);
            }

        }
    };

    /**
     * Rebuilds the card when either loan-update action arrives. TextUtils.equals returns false for
     * a null action rather than throwing.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"OnBroadcast receive action " + intent.getAction());
            if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_APPLICATION")
                    || TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN")) {
                refreshView();
            }
        }
    };
    /**
     * The container found in the host view; the card as a whole is shown or hidden through it.
     * mView is the inflated card and stays null until addView runs, which is the check refreshView
     * uses.
     */
    private ViewGroup mRootView;
    private View mView;

    private LayoutInflater mInflater;


    /**
     * Attached to the amount row. It lets the slider follow the finger horizontally and treats a
     * clear rightward swipe like a tap on the card.
     */
    private View.OnTouchListener mSliderTouchListener = new View.OnTouchListener() {

        // Puts the slider back at its resting margin, mOffset.
        private void reset() {
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) mSlider.getLayoutParams();
            lp2.leftMargin = mOffset;
            mSlider.setLayoutParams(lp2);
            mSlider.invalidate();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean result = false;
            // Masking strips the pointer-index bits, so multi-touch variants compare equal to the
            // base action codes.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Snaps the slider back before a new gesture and records where it starts.
                    // Returning false lets the view's own touch handling run, so a plain tap still
                    // reaches its click listener.
                    reset();
                    previousTouchPoint = new float[]{event.getX(), event.getY()};
                    result = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSlider.getLayoutParams();
                    // The slider's left margin follows the finger, offset by mOffset. For example,
                    // x = 260 with mOffset = 60 gives a margin of 200.
                    lp.leftMargin = (int) event.getX() - mOffset;
                    mSlider.setLayoutParams(lp);
                    result = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A swipe counts only if it moves more horizontally than vertically, more than
                    // 50 px, and to the right. Example: down at (10, 20), up at (100, 40) gives
                    // x_diff 90 and y_diff 20, so it triggers. A leftward or mostly vertical move
                    // does not.
                    float y_diff = event.getY() - previousTouchPoint[1];
                    float x_diff = event.getX() - previousTouchPoint[0];
                    if (Math.abs(x_diff) > Math.abs(y_diff) && Math.abs(x_diff) > 50 && x_diff > 0) {
                        // horizontal swipe to the right
                        mContainerClickListener.onClick(null);
                        // Returning true consumes the up event, so the view's onTouchEvent does
                        // not run and the same gesture does not fire a click as well.
                        result = true;
                    }

                    // The slider always returns to rest 200 ms after the finger lifts, whether or
                    // not the swipe counted.
                    mSlider.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reset();
                        }
                    }, 200);
            }
            mSlider.invalidate();
            return result;
        }
    };

    /**
     * Routes top-up row clicks by the tag that addOnGoingTopView or addInProgressTopView put on
     * the row and its button. A LoanEMI tag opens that EMI's screen by its UUID. A LoanDrawDown
     * tag opens the in-process drawdown screen.
     */
    private View.OnClickListener mTopupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without a tag are ignored, as is any tag that is neither type.
            if (v.getTag() == null) {
                return;
            }
            if (v.getTag() instanceof LoanEMI) {
                LoanEMI loanEMI = (LoanEMI) v.getTag();
                if (loanEMI == null) {
                    return;
                }
                mActivity.startActivity(LOCTopupEMIActivity.launchIntent(mActivity, loanEMI.getUUID()));
            } else if (v.getTag() instanceof LoanDrawDown) {
                LoanDrawDown loanDrawDown = (LoanDrawDown) v.getTag();
                if (loanDrawDown == null) {
                    return;
                }

                mActivity.startActivity(LOCTopupEMIActivity.launchIntentForInProcessDrawDownInfo(mActivity, loanDrawDown.getUUID()));

            }
        }
    };

    /**
     * Expects the given view to contain a ViewGroup with id R.id.loan_spends. The card is filled
     * immediately, and the update receiver registered here must be released with OnDestroy.
     */
    public LoanSpendsLayout(View view, Activity ctx) {
        mActivity = ctx;

        mRootView = view.findViewById(R.id.loan_spends);
        mInflater = LayoutInflater.from(ctx);
        mDBHelper = WalnutApp.getInstance().getDbHelper();
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        // Application-context preferences; all pref keys in this class live in this default file.
        mSp = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());

        refreshView();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_APPLICATION");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_LOAN_DRAW_DOWN");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mUpdateReceiver, intentFilter);
    }

    /**
     * Empty hook; calling it has no effect.
     */
    public void OnShow(){

    }

    /**
     * Empty hook; calling it has no effect.
     */
    public void OnHide(){

    }

    /**
     * Chooses one of three outcomes: the application card when an application exists, the
     * countdown card when LOCUtil allows it, or a hidden container. It is called from the
     * constructor, the update receiver, the expand listeners and the opt-out dialog, so it must be
     * safe to repeat. Each branch resets the visibilities it relies on.
     */
    private void refreshView() {
        // Reads the database on the calling thread each time; no result is cached between
        // refreshes.
        mLoanApplication = mDBHelper.getMostRecentLoanApplication();
        Log.e(TAG, ">>>>> RefreshView called Reading the loanapplication " + mLoanApplication);

        // hide the card when the configured minimum version is above 417
        if (null == mActivity || mActivity.isFinishing() || 417 < LOCUtil.getMinAppVersion(mActivity)) {
            mRootView.setVisibility(View.GONE);
        } else if (null != mLoanApplication) {
                mRootView.setVisibility(View.VISIBLE);
            // The card is inflated on the first refresh that needs it; later refreshes only update
            // the existing views.
            if (mView == null) {
                addView();
            }

            mAmount.setText(nf.format(mLoanApplication.getAvailableAmount()));

            // The countdown row belongs only to the no-application card.
            mPrimeDaysLeftLL.setVisibility(View.GONE);

            boolean isExpanded = mSp.getBoolean("Pref-LocPrimeExpandable", true);

            // Collapsed shows only the short message; expanded shows the full message and the
            // detail container.
            if (!isExpanded) {
                mMessage.setVisibility(View.GONE);
                mParentContainer.setVisibility(View.GONE);
                mShortMessage.setVisibility(View.VISIBLE);
            } else {
                mShortMessage.setVisibility(View.GONE);
                mMessage.setVisibility(View.VISIBLE);
                mParentContainer.setVisibility(View.VISIBLE);
            }

            // If the modify count is 0 or less, the flag is cleared in memory and through both
            // DBHelper calls. Otherwise refreshes alternate: the first shows the spinner and sets
            // mShowToast, the next hides it and shows the network toast. A third would show the
            // spinner again.
            if (mLoanApplication.isLOCStateChanged()) {
                if (mLoanApplication.getModifyCnt() <= 0) {
                    mLoanApplication.setLOCStateChanged(false);
                    mDBHelper.updateLOCFlag(mLoanApplication,false);
                    mDBHelper.markModifiedLoanApplication(mLoanApplication);
                } else if (mShowToast) {
                    Toast.makeText(mActivity, "Please check your network settings and retry", Toast.LENGTH_LONG).show();
                    mShowToast = false;
                    mStateChnagedProgress.setVisibility(View.GONE);
                } else {
                    mShowToast = true;
                    mStateChnagedProgress.setVisibility(View.VISIBLE);
                }
            } else {
                mStateChnagedProgress.setVisibility(View.GONE);
            }

            // Message texts change here only when the base offer text is configured. Statuses 1–3
            // use the offer text and 4–6 the post-sign-up text. Statuses 7 and 8 use their own
            // configured text or a built-in sentence. Any other status keeps the previous text,
            // though status 10 sets its own further down. Both message views always receive the
            // same text, so toggling collapse needs no new text.
            if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferText)) {
                if (mLoanApplication.getStatus() == 2
                        || mLoanApplication.getStatus() == 1
                        || mLoanApplication.getStatus() == 3) {

                    mMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferText)
                            , TextView.BufferType.SPANNABLE);
                    mShortMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferText)
                            , TextView.BufferType.SPANNABLE);

                } else if (mLoanApplication.getStatus() == 4
                        || mLoanApplication.getStatus() == 5
                        || mLoanApplication.getStatus() == 6) {

                    mMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferTextPostSignUp)
                            , TextView.BufferType.SPANNABLE);
                    mShortMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferTextPostSignUp)
                            , TextView.BufferType.SPANNABLE);
                } else if (mLoanApplication.getStatus() == 7) {
                    if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferTextPostKYC)) {
                        mMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferTextPostKYC)
                                , TextView.BufferType.SPANNABLE);
                        mShortMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferTextPostKYC)
                                , TextView.BufferType.SPANNABLE);
                    } else {
                        mMessage.setText("Your documents are in review. Prime will be activated within 1 business day. You can top-up anytime after activation");
                        mShortMessage.setText("Your documents are in review. Prime will be activated within 1 business day. You can top-up anytime after activation");
                    }
                } else if (mLoanApplication.getStatus() == 8) {
                    if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferTextPostApproved)) {
                        mMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferTextPostApproved)
                                , TextView.BufferType.SPANNABLE);
                        mShortMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferTextPostApproved)
                                , TextView.BufferType.SPANNABLE);
                    } else {
                        mMessage.setText("Prime is active, instant cash at your fingertips");
                        mShortMessage.setText("Prime is active, instant cash at your fingertips");
                    }
                } else if (mLoanApplication.getStatus() == 8) {
                    if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferTextPostApproved)) {
                        mMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferTextPostApproved)
                                , TextView.BufferType.SPANNABLE);
                        mShortMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferTextPostApproved)
                                , TextView.BufferType.SPANNABLE);
                    } else {
                        mMessage.setText("Prime is active, instant cash at your fingertips");
                        mShortMessage.setText("Prime is active, instant cash at your fingertips");
                    }
                }
            }

            // The icon changes only when the name is non-blank and the lookup returns something
            // other than the -1 default passed in. Otherwise the previous image stays.
            String bankName = mLoanApplication.getBankName();
            if (null != bankName && !TextUtils.isEmpty(bankName.trim())) {
                Integer iconResId = Util.getBankIconFromName(bankName.trim().toUpperCase(), -1);
                if (null != iconResId && iconResId != -1) {
                    mBankIV.setImageResource(iconResId);
                }
            }

            mRootView.setOnClickListener(mContainerClickListener);
            // Both are hidden first; only the status 10 branch below shows the status message
            // again.
            mApplicationStatusTV.setVisibility(View.GONE);
            mStatusMessage.setVisibility(View.GONE);

            // Collapsed hides the intro image and progress arc up front; each branch below repeats
            // this check before showing either one.
            if (!isExpanded) {
                mIntroImage.setVisibility(View.GONE);
                mLOCArcProgress.setVisibility(View.GONE);
            }

            // Starts true and is cleared for statuses 4–6 and when drawdown is not allowed. It
            // decides whether the offer sub-text container appears.
            boolean showAvailDis = true;

            if (mLoanApplication.getStatus() == 1
                    || mLoanApplication.getStatus() == 2
                    || mLoanApplication.getStatus() == 3) {

                // The amount row appears only when PAN status is 2, the PAN name is set and the
                // offer status is 3 or 4.
                if (mLoanApplication.getPanStatus() == 2
                        && !TextUtils.isEmpty(mLoanApplication.getPanCardName())
                        && (mLoanApplication.getOfferStatus() == 4
                            || mLoanApplication.getOfferStatus() == 3)) {
                    mAmountStatusContainer.setVisibility(View.VISIBLE);
                    mIntroImage.setVisibility(View.GONE);
                } else {
                    mAmountStatusContainer.setVisibility(View.GONE);
                }
                mDocumentStatusContainer.setVisibility(View.GONE);
                mTopupContainer.setVisibility(View.GONE);

                // With no city, or the OTHER_CITY value, there is no progress arc; the intro image
                // appears instead when expanded.
                if (TextUtils.isEmpty(mLoanApplication.getCustomerCity())
                        || TextUtils.equals(mLoanApplication.getCustomerCity(), LOCPanDetailsView.OTHER_CITY)) {
                    mLOCArcProgress.setVisibility(View.GONE);

                    if (!isExpanded) {
                        mIntroImage.setVisibility(View.GONE);
                    } else {
                        mIntroImage.setVisibility(View.VISIBLE);
                    }

                } else {
                    // From here the arc is built in stages, each later matching check overwriting
                    // the earlier value. 10% means any of PAN number, PAN name or city is set. 20%
                    // needs PAN status 2, all three fields, and a city other than "Other". With
                    // PAN status 2 and a verified phone: 30% if the documents don't pass, 50% if
                    // they do, 60% if identity or address data also exists, and 80% if bank status
                    // is also 2.
                    if (!TextUtils.isEmpty(mLoanApplication.getPanCardNo())
                            || !TextUtils.isEmpty(mLoanApplication.getPanCardName())
                            || !TextUtils.isEmpty(mLoanApplication.getCustomerCity())) {
                        // The arc value and its text label are set separately; keep the two in
                        // step when changing a stage.
                        mLOCArcProgress.setProgress(10);
                        mLOCArcProgress.setProgressText("10%");

                        if (!isExpanded) {
                            mIntroImage.setVisibility(View.GONE);
                            mLOCArcProgress.setVisibility(View.GONE);
                        } else {
                            mLOCArcProgress.setVisibility(View.VISIBLE);
                            mIntroImage.setVisibility(View.GONE);
                        }
                    }

                    if (mLoanApplication.getPanStatus() == 2
                            && !TextUtils.isEmpty(mLoanApplication.getPanCardNo())
                            && !TextUtils.isEmpty(mLoanApplication.getPanCardName())
                            && !TextUtils.isEmpty(mLoanApplication.getCustomerCity())
                            && !TextUtils.isEmpty(mLoanApplication.getCustomerCity())
                            && !TextUtils.equals(mLoanApplication.getCustomerCity(), "Other")) {
                        mLOCArcProgress.setProgress(20);
                        mLOCArcProgress.setProgressText("20%");

                        if (!isExpanded) {
                            mIntroImage.setVisibility(View.GONE);
                            mLOCArcProgress.setVisibility(View.GONE);
                        } else {
                            mLOCArcProgress.setVisibility(View.VISIBLE);
                            mIntroImage.setVisibility(View.GONE);
                        }

                    }

                    if (mLoanApplication.getPanStatus() == 2
                            && !TextUtils.isEmpty(mLoanApplication.getPanCardNo())
                            && !TextUtils.isEmpty(mLoanApplication.getPanCardName())
                            && !TextUtils.isEmpty(mLoanApplication.getCustomerCity())
                            && !TextUtils.isEmpty(mLoanApplication.getCustomerCity())
                            && !TextUtils.equals(mLoanApplication.getCustomerCity(), "Other")) {
                        mLOCArcProgress.setProgress(20);
                        mLOCArcProgress.setProgressText("20%");

                        if (!isExpanded) {
                            mIntroImage.setVisibility(View.GONE);
                            mLOCArcProgress.setVisibility(View.GONE);
                        } else {
                            mLOCArcProgress.setVisibility(View.VISIBLE);
                            mIntroImage.setVisibility(View.GONE);
                        }
                    }

                    // If PAN status is not 2, none of the later stages apply and the arc stays at
                    // 10% (or 0 if none of the first fields were set).
                    if (mLoanApplication.getPanStatus() == 2
                            && mLoanApplication.isPhoneNoVerified()) {

                        // Documents pass when the user photo exists and is valid, and either
                        // Aadhar type 2 has a valid front or Aadhar type 1 has a valid front and
                        // back.
                        if (LoanApplication.exists(mLoanApplication.getUserPhoto())
                                && !LoanApplication.isInvalidDocument(mLoanApplication.getUserPhoto())
                                && ((mLoanApplication.getAadharType() == 2
                                && LoanApplication.exists(mLoanApplication.getAadharFront())
                                && !LoanApplication.isInvalidDocument(mLoanApplication.getAadharFront()))
                                || (mLoanApplication.getAadharType() == 1
                                && LoanApplication.exists(mLoanApplication.getAadharFront())
                                && LoanApplication.exists(mLoanApplication.getAadharBack())
                                && !LoanApplication.isInvalidDocument(mLoanApplication.getAadharFront())
                                && !LoanApplication.isInvalidDocument(mLoanApplication.getAadharBack())))) {

                            mLOCArcProgress.setProgress(50);
                            mLOCArcProgress.setProgressText("50%");

                            if (!isExpanded) {
                                mIntroImage.setVisibility(View.GONE);
                                mLOCArcProgress.setVisibility(View.GONE);
                            } else {
                                mLOCArcProgress.setVisibility(View.VISIBLE);
                                mIntroImage.setVisibility(View.GONE);
                            }

                            // Any one of these fields is enough. Example: PAN status 2, verified
                            // phone, valid documents, a DOB and bank status 1 ends at 60%.
                            if (!TextUtils.isEmpty(mLoanApplication.getAadharNo())
                                    || mLoanApplication.getDOB() != null
                                    || mLoanApplication.getYOB() != null
                                    || mLoanApplication.getPermanentAddress() != null
                                    || mLoanApplication.getCurrentAddress() != null) {
                                mLOCArcProgress.setProgress(60);
                                mLOCArcProgress.setProgressText("60%");

                                if (!isExpanded) {
                                    mIntroImage.setVisibility(View.GONE);
                                    mLOCArcProgress.setVisibility(View.GONE);
                                } else {
                                    mLOCArcProgress.setVisibility(View.VISIBLE);
                                    mIntroImage.setVisibility(View.GONE);
                                }


                                if (mLoanApplication.getBankStatus() == 2) {
                                    mLOCArcProgress.setProgress(80);
                                    mLOCArcProgress.setProgressText("80%");

                                    if (!isExpanded) {
                                        mIntroImage.setVisibility(View.GONE);
                                        mLOCArcProgress.setVisibility(View.GONE);
                                    } else {
                                        mLOCArcProgress.setVisibility(View.VISIBLE);
                                        mIntroImage.setVisibility(View.GONE);
                                    }
                                }

                            }
                        } else {

                            // PAN status 2 and a verified phone but documents that fail the check
                            // above end at 30%.
                            mLOCArcProgress.setProgress(30);
                            mLOCArcProgress.setProgressText("30%");

                            if (!isExpanded) {
                                mIntroImage.setVisibility(View.GONE);
                                mLOCArcProgress.setVisibility(View.GONE);
                            } else {
                                mLOCArcProgress.setVisibility(View.VISIBLE);
                                mIntroImage.setVisibility(View.GONE);
                            }
                        }
                    }
                }

            } else if (mLoanApplication.getStatus() == 6
                    || mLoanApplication.getStatus() == 5
                    || mLoanApplication.getStatus() == 4) {

                mAmountStatusContainer.setVisibility(View.GONE);
                mIntroImage.setVisibility(View.GONE);
                mLOCArcProgress.setVisibility(View.GONE);
                mDocumentStatusContainer.setVisibility(View.VISIBLE);
                mTopupContainer.setVisibility(View.GONE);

                // Calendar.getInstance with a locale still uses the device's default time zone, so
                // the day shown is the local day of the stored epoch millis. Example: a stored
                // time on 3 March shows "3" and "Mar".
                Calendar cal = Calendar.getInstance(Locale.US);
                cal.setTimeInMillis(mLoanApplication.getAppointmentDate());
                mAppointmentDateTV.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                mAppointmentMonthTV.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
                mAppointmentTimeSlotTV.setText(mLoanApplication.getAppointmentSlot());
                // Appointment status 5 or 6 shows the not-confirmed label; any other value hides
                // it.
                if (mLoanApplication.getAppointmentStatus() == 5
                        || mLoanApplication.getAppointmentStatus() == 6) {
                    mAppointmentNotConfirmed.setVisibility(View.VISIBLE);
                } else {
                    mAppointmentNotConfirmed.setVisibility(View.GONE);
                }
                showAvailDis = false;
            } else if (mLoanApplication.getStatus() == 7) {

                mAmountStatusContainer.setVisibility(View.VISIBLE);
                mIntroImage.setVisibility(View.GONE);
                mLOCArcProgress.setVisibility(View.GONE);
                mDocumentStatusContainer.setVisibility(View.GONE);
                mTopupContainer.setVisibility(View.GONE);

            } else if (mLoanApplication.getStatus() == 8) {
                mAmountStatusContainer.setVisibility(View.VISIBLE);
                mIntroImage.setVisibility(View.GONE);
                mLOCArcProgress.setVisibility(View.GONE);
                mDocumentStatusContainer.setVisibility(View.GONE);
                // The container is made visible before the rows are rebuilt;
                // updateOnGoingTopupViews hides it again when there are no ongoing drawdowns, so
                // the order of these two lines matters.
                mTopupContainer.setVisibility(View.VISIBLE);
                updateOnGoingTopupViews();
            } else if (mLoanApplication.getStatus() == 10) {

                mStatusMessage.setVisibility(View.VISIBLE);
                mAmountStatusContainer.setVisibility(View.GONE);

                if (!isExpanded) {
                    mIntroImage.setVisibility(View.GONE);
                } else {
                    mIntroImage.setVisibility(View.VISIBLE);
                }

                mLOCArcProgress.setVisibility(View.GONE);
                mDocumentStatusContainer.setVisibility(View.GONE);
                mTopupContainer.setVisibility(View.GONE);

                // A null status message falls back to the fixed reset text. For this status the
                // messages are reset to the base offer text when it is configured.
                if (mLoanApplication.getStatusMsg() != null) {
                    mStatusMessage.setText(mLoanApplication.getStatusMsg());
                } else {
                    mStatusMessage.setText("Application has been reset");
                }

                if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferText)) {
                    mMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferText)
                            , TextView.BufferType.SPANNABLE);
                    mShortMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferText)
                            , TextView.BufferType.SPANNABLE);
                }

            }

            // The drawdown permission controls the bank icon's opacity, the slider and the amount
            // colour together. When drawdown is not allowed, the offer sub-text is also
            // suppressed.
            if (LOCUtil.isDrawDownAllowed(mActivity)) {
                mBankIV.setAlpha(1f);
                mSlider.setVisibility(View.VISIBLE);
                mAmount.setTextColor(ContextCompat.getColor(mActivity, R.color.loc_amount_active));
            } else {
                mBankIV.setAlpha(0.4f);
                mSlider.setVisibility(View.GONE);
                mAmount.setTextColor(ContextCompat.getColor(mActivity, R.color.loc_disabled_grey));
                showAvailDis = false;
            }

            if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferIntroSubText) && showAvailDis) {

                // LinkMovementMethod makes links in the HTML sub-text clickable.
                mOfferMessage.setMovementMethod(LinkMovementMethod.getInstance());
                mOfferMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferIntroSubText)
                        , TextView.BufferType.SPANNABLE);
                mOfferContainer.setVisibility(View.VISIBLE);
            } else {
                mOfferContainer.setVisibility(View.GONE);
            }

            if (isExpanded) {
                // Posting defers the check to a later main-thread message, after the visibility
                // changes above have been made. animateSliderWhenVisible still acts only once per
                // object.
                mParentContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        animateSliderWhenVisible();
                    }
                });
            }
        } else if (LOCUtil.isShowNoOfferCard(mActivity)) {

            Calendar today = Calendar.getInstance();
            // Today is moved to end of day so it compares like-for-like with the stored end-of-day
            // date.
            Util.DateTimeUtil.setTimeToEndofDay(today);
            // -1 means the end date has never been stored, so it is computed from the first
            // transaction date.
            long dateInMilis = mSp.getLong("Pref-ShowNoOfferCardTillDate", -1);
            if (dateInMilis == -1) {
                Log.d(TAG,"First time config ");
                //first time config
                Calendar firstTxnCal = WalnutApp.getInstance().getDbHelper().getFirstTransactionDate();
                Util.DateTimeUtil.setTimeToBeginningOfDay(firstTxnCal);
                Log.d(TAG,"First txn date " + firstTxnCal.getTime());

                Calendar currentDay = Calendar.getInstance();
                Util.DateTimeUtil.setTimeToBeginningOfDay(currentDay);
                int daysBetween = Util.DateTimeUtil.daysBetween(firstTxnCal,currentDay);
                Log.d(TAG,"daysBetween " + daysBetween);
                // The window in days: more than 33 days since the first transaction gives 6, and
                // 1–33 gives 34 minus that count, never below 6. Examples: 10 days gives 24, 30
                // gives 4 raised to 6, and 40 gives 6. A count of 0 or less is left unchanged.
                if (daysBetween > 33) {
                    daysBetween = 6;
                } else if (daysBetween > 0){
                    daysBetween = (34 - daysBetween);
                    if (daysBetween < 6) {
                        daysBetween = 6;
                    }
                }
                // Only a positive window is saved: the end date is today plus the window at end of
                // day, and the total is the window plus one (24 gives 25). Otherwise nothing is
                // stored and this first-time computation runs again on the next refresh.
                if (daysBetween > 0) {
                    Log.d(TAG,"daysBetween write " + daysBetween);
                    currentDay.add(Calendar.DAY_OF_YEAR, daysBetween);
                    Util.DateTimeUtil.setTimeToEndofDay(currentDay);

                    Log.d(TAG,"daysBetween write date " + currentDay.getTime());
                    dateInMilis = currentDay.getTimeInMillis();
                    mSp.edit().putLong("Pref-ShowNoOfferCardTillDate", currentDay.getTimeInMillis()).apply();
                    mSp.edit().putInt("Pref-ShowNoOfferCardForDays", daysBetween + 1).apply();
                }
            }

            Calendar lastDay = Calendar.getInstance();
            lastDay.setTimeInMillis(dateInMilis);

            mDaysLeft = Util.DateTimeUtil.daysBetween(today,lastDay);
            mTotalDays = mSp.getInt("Pref-ShowNoOfferCardForDays", 0);
            Log.e(TAG,"LoanSpendsLayout daysLeft " + mDaysLeft + " totalDays " + mTotalDays);

            // The card shows only while days left is above 0 and no larger than the stored total.
            // Example: 24 left of 25 shows it; 0 left, or a total of 0 from a missing pref, hides
            // the container.
            if (mDaysLeft > 0 && mTotalDays > 0 && mDaysLeft <= mTotalDays) {
                mRootView.setVisibility(View.VISIBLE);
                if (mView == null) {
                    addView();
                }
                mIntroImage.setVisibility(View.GONE);
                mStateChnagedProgress.setVisibility(View.GONE);

                boolean isExpanded = mSp.getBoolean("Pref-LocPrimeExpandable", true);
                if (!isExpanded) {
                    mMessage.setVisibility(View.GONE);
                    mParentContainer.setVisibility(View.GONE);
                    mShortMessage.setVisibility(View.VISIBLE);
                } else {
                    mShortMessage.setVisibility(View.GONE);
                    mMessage.setVisibility(View.VISIBLE);
                    mParentContainer.setVisibility(View.VISIBLE);
                }
                mPrimeDaysLeftLL.setVisibility(View.VISIBLE);
                // The arc's maximum is the total, so it drains as the end date nears, for example
                // 24 of 25.
                mPrimeDaysLeftAPB.setMax(mTotalDays);
                mPrimeDaysLeftAPB.setProgress(mDaysLeft);
                mPrimeDaysLeftAPB.setProgressText(String.valueOf(mDaysLeft));

                if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferCountdownMessage)) {
                    // "$days" is replaced with the count plus a singular or plural unit: 1 gives
                    // "1 day", 3 gives "3 days".
                    mPrimeDaysLeftTV.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferCountdownMessage
                            .replace("$days",mDaysLeft + ( mDaysLeft > 1 ? " days" : " day"))), TextView.BufferType.SPANNABLE);
                } else {
                    mPrimeDaysLeftTV.setText("Continue using Walnut, and you will be eligible for Prime soon");
                }

                mDaysLeftTV.setText((mDaysLeft > 1? "Days" : "Day") + " to go");

                if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferCountdownTitle)) {
                    mMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferCountdownTitle)
                            , TextView.BufferType.SPANNABLE);
                    mShortMessage.setText(Html.fromHtml(LOCStrings.getInstance(mActivity).mOfferCountdownTitle)
                            , TextView.BufferType.SPANNABLE);
                } else {
                    mMessage.setText("Ghar baithe instant cash");
                    mShortMessage.setText("Ghar baithe instant cash");
                }

            } else {
                mRootView.setVisibility(View.GONE);
            }
        } else {
            // Neither an application nor a countdown card, so nothing is shown.
            mRootView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the card with no parent, adds it to the root container, then looks up every child
     * view and wires the listeners. Every view field read by refreshView is set only here, which
     * is why refreshView calls this when mView is null.
     */
    private void addView() {

        mView = LayoutInflater.from(mActivity).inflate(R.layout.layout_loan_spends, null);
        mRootView.addView(mView);
        mMessage = mView.findViewById(R.id.message);
        mShortMessage = mView.findViewById(R.id.short_message);
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mShortMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mMessage.setOnClickListener(mContainerClickListener);
        mShortMessage.setOnClickListener(mContainerClickListener);
        mOfferMessage = mView.findViewById(R.id.offer_message);
        mOfferMessage.setOnClickListener(mContainerClickListener);
        mStateChnagedProgress = mView.findViewById(R.id.progress_loc_status_change);
        mOfferContainer = mView.findViewById(R.id.offer_message_ll);
        mIntroContainer = mView.findViewById(R.id.pre_offer_container);
        mIntroContainer.setOnClickListener(mContainerClickListener);
        mIntroImage = mView.findViewById(R.id.intro_image);
        mAmount = mView.findViewById(R.id.amount);
        mApplicationStatusTV = mView.findViewById(R.id.loan_application_status);
        mAppointmentDateTV = mView.findViewById(R.id.tv_appointment_date);
        mAppointmentMonthTV = mView.findViewById(R.id.tv_appointment_month);
        mAppointmentTimeSlotTV = mView.findViewById(R.id.tv_appointment_time_slot);
        mAppointmentNotConfirmed = mView.findViewById(R.id.tv_appointment_not_confirmed);
        mOptedOut = mView.findViewById(R.id.optedout);
        mOptedOut.setOnClickListener(mOptedoutClickListener);
        mBankIV = mView.findViewById(R.id.bank_icon);
        mParentContainer = mView.findViewById(R.id.cl_parent);
        mAmountStatusContainer = mView.findViewById(R.id.amount_status_ll);
        mDocumentStatusContainer = mView.findViewById(R.id.document_status_ll);
        mStatusMessage = mView.findViewById(R.id.status_message);
        mTopupContainer = mView.findViewById(R.id.topup_ll);
        mOngoingTopupLL = mView.findViewById(R.id.ongoing_topup_ll);
        mLOCArcProgress = mView.findViewById(R.id.loan_profile_progress);
        mExpandCardBtn = mView.findViewById(R.id.expand_card);
        mExpandCardBtn.setOnClickListener(mExpandPrimeCardClickListener);
        mSlider = mView.findViewById(R.id.slider);

        mAmountStatusContainer.setOnClickListener(mContainerClickListener);
        // The amount row has both a click and a touch listener; the touch listener passes taps
        // through and acts only on a rightward swipe.
        mAmountStatusContainer.setOnTouchListener(mSliderTouchListener);

        mPrimeDaysLeftLL = mView.findViewById(R.id.prime_days_left_ll);
        mPrimeDaysLeftLL.setOnClickListener(mContainerClickListener);
        mPrimeDaysLeftAPB = mView.findViewById(R.id.loan_prime_days_left);
        mPrimeDaysLeftTV = mView.findViewById(R.id.prime_days_left_tv);
        mDaysLeftTV = mView.findViewById(R.id.days_left);

        animateSliderWhenVisible();

        // The stored expand state sets the arrow's orientation instantly, using duration 0, to
        // match the card as it first appears.
        if (mSp.getBoolean("Pref-LocPrimeExpandable", true)) {

            rotateExpandableArrow(true,0);
            animateSliderWhenVisible();
        } else {

            rotateExpandableArrow(false,0);
        }
    }

    /**
     * Arranges the one-time slider hint. It runs only while no animation has been arranged and the
     * amount row is visible. It waits for a layout pass so slide_line1 has real coordinates.
     */
    private void animateSliderWhenVisible() {

        if (!mAnimationDone && mAmountStatusContainer.getVisibility() == View.VISIBLE) {
            mSlider.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // The listener removes itself on its first callback; before Jelly
                                // Bean the same call had the older method name.
                                mSlider.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                mSlider.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            // If the activity has been dropped by OnDestroy or is finishing, the
                            // callback does nothing and mAnimationDone stays false, so a later
                            // call can try again.
                            if (null == mActivity || mActivity.isFinishing()) {
                                //do nothing
                            } else {
                                // Example: if slide_line1.getLeft() is 300 and Util.dpToPx returns
                                // 100, mOffset is 200. The animation starts 1 s later.
                                mOffset = mView.findViewById(R.id.slide_line1).getLeft() - (int) Util.dpToPx(mActivity, 50);

                                mAnimationDone = true;
                                mView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        animateSlider();
                                    }
                                }, 1000);
                            }
                        }
                    });
        }
    }

    /**
     * After this, refreshView only hides the card, because of its null-activity check.
     */
    public void OnDestroy() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mUpdateReceiver);
        mActivity = null;
    }

    /**
     * The configured suspension text is preferred when non-empty; otherwise the string resource is
     * used. The same pattern holds for the two dialogs below.
     */
    private void showOfferSuspendedDialog() {
        String message = mActivity.getResources().getString(R.string.loc_offer_suspended_msg);

        showDialog("Offer Suspended",
                !TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mOfferSuspendedText)?
                        LOCStrings.getInstance(mActivity).mOfferSuspendedText:message);
    }

    private void showApplicationSuspendedDialog() {
        String message = mActivity.getResources().getString(R.string.loc_application_suspended_msg);

        showDialog("Application Suspended",
                !TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mApplicationSuspendedText)?
                        LOCStrings.getInstance(mActivity).mApplicationSuspendedText:message);
    }

    private void showDrawDownSuspendedDialog() {
        String message = mActivity.getResources().getString(R.string.loc_drawdown_suspended_msg);
        showDialog("DrawDown Suspended",
                !TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mDisbursalSuspendedText)?
                        LOCStrings.getInstance(mActivity).mDisbursalSuspendedText:message);
    }

    /**
     * Builds a dialog from the info layout, shows the message as HTML with clickable links, and
     * wires OK to dismiss it. The OK listener is attached after show, but to a view already inside
     * the dialog, so it still works.
     */
    private void showDialog(String header,String message) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.dialog_loc_info, null);
        dialogBuilder.setView(dialogView);

        TextView headerTV = dialogView.findViewById(R.id.header);
        headerTV.setText(header);

        TextView messageTV = dialogView.findViewById(R.id.loc_info_dialog_message);
        messageTV.setMovementMethod(LinkMovementMethod.getInstance());
        messageTV.setText(Html.fromHtml(message)
                , TextView.BufferType.SPANNABLE);

        Button okBuutton = dialogView.findViewById(R.id.ok_button);

        AlertDialog alertDialog = dialogBuilder.create();
        dialogBuilder.setView(dialogView);

        alertDialog.show();

        okBuutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds the top-up list from scratch for status 8. Drawdowns with no EMIs are collected
     * only if their status is 2 and are added later as in-process rows. For each drawdown with
     * EMIs, every valid EMI due before the end of today gets its own row. Of the EMIs due later,
     * only the one nearest to the end of today gets a row.
     */
    private void updateOnGoingTopupViews() {

        Log.d(TAG, "updateOnGoingTopupViews()");
        mOngoingTopupLL.removeAllViews();

        ArrayList<LoanDrawDown> onGoingDrawDowns = mDBHelper.getOnGoingDrawDown(null);

        Log.d(TAG, " mOnGoingTopUpEmi : " + onGoingDrawDowns.size());

        // An empty result hides the whole top-up container, undoing the VISIBLE set by
        // refreshView.
        if (onGoingDrawDowns.size() == 0) {
            mTopupContainer.setVisibility(View.GONE);
        } else {
            Calendar nextSmsCal = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToEndofDay(nextSmsCal);

            ArrayList<LoanDrawDown> inProgressDrawDown = new ArrayList<>();

            for (LoanDrawDown loanDrawDown : onGoingDrawDowns) {
                if (loanDrawDown.getLoanEmiList() == null
                        || loanDrawDown.getLoanEmiList().isEmpty()) {
                    if (loanDrawDown.getStatus() == 2) {
                        inProgressDrawDown.add(loanDrawDown);
                    }
                    continue;
                }

                // The search starts with the end-of-today timestamp itself as its bound. Each
                // later EMI with a smaller gap after end of today replaces the candidate. Example:
                // gaps of 5 days and 2 days choose the 2-day EMI.
                long nextPendingEmi = nextSmsCal.getTimeInMillis();
                LoanEMI emi = null;
                for (LoanEMI loanEMI : loanDrawDown.getLoanEmiList()) {
                    if (loanEMI.isInvalid()) {
                        continue;
                    }

                    if (loanEMI.getDueDate() < nextSmsCal.getTimeInMillis()) {
                        addOnGoingTopView(loanDrawDown,loanEMI );
                        Calendar dueDate = Calendar.getInstance();
                        dueDate.setTimeInMillis(loanEMI.getDueDate());
                        Util.DateTimeUtil.setTimeToEndofDay(dueDate);
                        // An EMI due today clears any upcoming candidate chosen so far; later
                        // entries in the list can still set one.
                        if (dueDate.getTimeInMillis() == nextSmsCal.getTimeInMillis()) {
                            emi = null;
                        }
                        continue;
                    } else if (nextPendingEmi > (loanEMI.getDueDate() - nextSmsCal.getTimeInMillis())) {
                        nextPendingEmi = (loanEMI.getDueDate() - nextSmsCal.getTimeInMillis());
                        emi = loanEMI;
                    }
                }
                if (emi != null) {
                    addOnGoingTopView(loanDrawDown, emi);
                }
            }
            if (!inProgressDrawDown.isEmpty()) {
                // Each in-process row is inserted at index 0, so these sit above the EMI rows, the
                // last one inserted on top.
                for (LoanDrawDown loanDrawDown : inProgressDrawDown) {
                    addInProgressTopView(loanDrawDown);
                }
            }
        }
    }

    /**
     * Builds a row for a drawdown that has no EMIs yet. The date is shown as "-", and the
     * days-left label, payment message and pay button are hidden. The drawdown is tagged on both
     * the row and its button, so either click opens the in-process screen.
     */
    private void addInProgressTopView(LoanDrawDown loanDrawDown) {

        Log.d(TAG, "addInProgressTopView()");

        View topUpView = mInflater.inflate(R.layout.item_loc_topup_due, null);

        FloatingActionButton floatingActionButton = topUpView.findViewById(R.id.fab_date);
        floatingActionButton.setTag(loanDrawDown);
        floatingActionButton.setOnClickListener(mTopupClickListener);

        TextView tvDate = topUpView.findViewById(R.id.tv_pay_due_date);
        TextView tvMonth = topUpView.findViewById(R.id.tv_pay_due_month);
        TextView tvAccountName = topUpView.findViewById(R.id.account_fullname);
        TextView tvAmount = topUpView.findViewById(R.id.loc_topup_due_amount);
        TextView tvDaysLeft = topUpView.findViewById(R.id.loc_topup_days_left);

        tvDaysLeft.setVisibility(View.GONE);
        TextView paymentMessage = topUpView.findViewById(R.id.payment_message);
        paymentMessage.setVisibility(View.GONE);
        TextView tvPayEmi = topUpView.findViewById(R.id.pay_emi);
        tvPayEmi.setVisibility(View.GONE);

        tvAccountName.setText(loanDrawDown.getName());

        tvAmount.setText(nf.format(loanDrawDown.getAmount()));

        // Accent color
        View accentColorView = topUpView.findViewById(R.id.color_accent);
        // The accent colour is derived from the drawdown's id. On Lollipop and below, a wrapped,
        // mutated copy of the drawable is tinted so that other users of the shared drawable keep
        // their colour. Newer versions use a background tint list.
        int newcolor = WalnutResourceFactory.getRandomColor(mActivity, loanDrawDown.get_id());
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            Drawable bg = mActivity.getResources().getDrawable(R.drawable.bg_loc_topup_accent);
            bg = DrawableCompat.wrap(bg);
            DrawableCompat.setTint(bg.mutate(), newcolor);
            final int sdk = android.os.Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                accentColorView.setBackground(bg);
            } else {
                accentColorView.setBackgroundDrawable(bg);
            }
        } else {
            accentColorView.setBackgroundTintList(ColorStateList.valueOf(newcolor));
        }

        tvDate.setText("-");
        tvMonth.setText("");

        floatingActionButton.setImageResource(R.drawable.ic_loc_topup_in_process);
        tvDaysLeft.setVisibility(View.GONE);

        topUpView.setTag(loanDrawDown);
        topUpView.setOnClickListener(mTopupClickListener);
        mOngoingTopupLL.addView(topUpView,0);
    }

    /**
     * Builds one EMI row and appends it. The EMI is tagged on the row and its button for
     * mTopupClickListener.
     */
    private void addOnGoingTopView(LoanDrawDown loanDrawDown, LoanEMI loanEMI) {
        Log.d(TAG, "addOnGoingTopView()");

        View topUpView = mInflater.inflate(R.layout.item_loc_topup_due, null);

        FloatingActionButton floatingActionButton = topUpView.findViewById(R.id.fab_date);
        floatingActionButton.setTag(loanEMI);
        floatingActionButton.setOnClickListener(mTopupClickListener);

        TextView tvDate = topUpView.findViewById(R.id.tv_pay_due_date);
        TextView tvMonth = topUpView.findViewById(R.id.tv_pay_due_month);
        TextView tvAccountName = topUpView.findViewById(R.id.account_fullname);
        TextView tvAmount = topUpView.findViewById(R.id.loc_topup_due_amount);
        TextView tvDaysLeft = topUpView.findViewById(R.id.loc_topup_days_left);
        TextView tvPaymentMessage = topUpView.findViewById(R.id.payment_message);

        tvAccountName.setText(loanDrawDown.getName());

        // The payment message shows only for an EMI whose expected method is "NACH" and whose
        // message is non-empty.
        if (!TextUtils.isEmpty(loanEMI.getPaymentMessage())
                && TextUtils.equals("NACH",loanEMI.getPaymentMethodExpected())) {
            tvPaymentMessage.setVisibility(View.VISIBLE);
            tvPaymentMessage.setText(loanEMI.getPaymentMessage());
        } else {
            tvPaymentMessage.setVisibility(View.GONE);
        }

        TextView tvPayEmi = topUpView.findViewById(R.id.pay_emi);
        tvPayEmi.setVisibility(View.GONE);
        // The pay button appears only for "NONACH" EMIs with status 0. A payment link opens in
        // WebViewActivity as the intent's data URI. Without a link, a payment message opens the
        // pre-payment screen in "forPayEmi" mode. With neither, there is no button.
        if (TextUtils.equals("NONACH",loanEMI.getPaymentMethodExpected())
                && loanEMI.getStatus() == 0) {
            if (!TextUtils.isEmpty(loanEMI.getPaymentLink())) {
                tvPayEmi.setVisibility(View.VISIBLE);
                tvPayEmi.setText("PAY EMI");
                tvPayEmi.setOnClickListener(view -> {
                    Intent webViewIntent = new Intent(mActivity, WebViewActivity.class);
                    webViewIntent.setData(Uri.parse(loanEMI.getPaymentLink()));
                    mActivity.startActivity(webViewIntent);
                });
            } else if (!TextUtils.isEmpty(loanEMI.getPaymentMessage())) {
                tvPayEmi.setVisibility(View.VISIBLE);
                tvPayEmi.setText("PAY EMI");
                tvPayEmi.setOnClickListener(view -> {
                    mActivity.startActivity(LOCDrawDownPrePaymentActivity
                            .launchIntent(mActivity, "forPayEmi",loanDrawDown.getUUID(),loanEMI.getUUID()));
                });
            }

        }

        Calendar today = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(loanEMI.getDueDate());

        Util.DateTimeUtil.setTimeToBeginningOfDay(cal);
        long dueDateMilis = cal.getTimeInMillis();
        Util.DateTimeUtil.setTimeToBeginningOfDay(today);

        long todayMillis = today.getTimeInMillis();
        String daysLeftMessage = null;
        // Both dates are at the start of the day, so the difference is a count of days. Equal
        // dates show "Today". A difference of 1 or 2 shows "N day(s) to go". A negative difference
        // with EMI status 1 shows a red overdue label, for example -2 gives "2d overdue". Anything
        // else shows no label.
        if (dueDateMilis == todayMillis) {
            daysLeftMessage = "Today";
        } else {
            long days = (dueDateMilis - todayMillis) / (1000 * 60 * 60 * 24);
            if (days > 0 && days < 3) {
                daysLeftMessage = days + (days == 1?" day":" days") + " to go";
            } else if (days < 0 && loanEMI.getStatus() == 1) {
                tvDaysLeft.setTextColor(ContextCompat.getColor(mActivity, R.color.turkish_red));
                daysLeftMessage = (-days) + "d overdue";
            }
        }
        if (daysLeftMessage != null) {
            tvDaysLeft.setVisibility(View.VISIBLE);
            tvDaysLeft.setText(daysLeftMessage);
        } else {
            tvDaysLeft.setVisibility(View.GONE);
        }

        tvAmount.setText(nf.format(loanEMI.getAmount()));

        // Accent color
        RelativeLayout topUpLayout = topUpView.findViewById(R.id.fab_date_layout);
        View accentColorView = topUpView.findViewById(R.id.color_accent);
        int newcolor = WalnutResourceFactory.getRandomColor(mActivity, loanEMI.get_id());
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            Drawable bg = mActivity.getResources().getDrawable(R.drawable.bg_loc_topup_accent);
            bg = DrawableCompat.wrap(bg);
            DrawableCompat.setTint(bg.mutate(), newcolor);
            final int sdk = android.os.Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                accentColorView.setBackground(bg);
            } else {
                accentColorView.setBackgroundDrawable(bg);
            }
        } else {
            accentColorView.setBackgroundTintList(ColorStateList.valueOf(newcolor));
        }
        floatingActionButton.setImageResource(R.drawable.ic_loc_emi_due);

        // The drawdown's status overrides the row. Status 2 shows the date with the in-process
        // icon and no days label. Status 6 shows the error icon, "--" and no amount. Status 4
        // shows "--" and no amount. The month text is set only for status 2 and the default case.
        if (loanDrawDown.getStatus() == 2) {
            tvDate.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            tvMonth.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
            floatingActionButton.setImageResource(R.drawable.ic_loc_topup_in_process);
            tvDaysLeft.setVisibility(View.GONE);
        } else if (loanDrawDown.getStatus() == 6) {
            floatingActionButton.setImageResource(R.drawable.ic_loc_topup_error);
            tvDate.setText("--");
            tvAmount.setVisibility(View.GONE);
            tvDaysLeft.setVisibility(View.GONE);
        } else if (loanDrawDown.getStatus() == 4) {
            tvAmount.setVisibility(View.GONE);
            tvDaysLeft.setVisibility(View.GONE);
            tvDate.setText("--");
        } else {
            tvDate.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            tvMonth.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
        }

        topUpView.setTag(loanEMI);
        topUpView.setOnClickListener(mTopupClickListener);
        mOngoingTopupLL.addView(topUpView);
    }

    /**
     * Moves the slider's left margin from mOffset to slide_line1's right edge over 1000 ms, then
     * snaps it back to mOffset when the animation ends. Example: from 200 to 600 px.
     */
    private void animateSlider() {
        ValueAnimator animator = ValueAnimator.ofInt(mOffset
                , mView.findViewById(R.id.slide_line1).getRight());
        //create a new ValueAnimator with the seeker bar's start location and end location
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                //calculate the current location of the seeker bar based on the animator's current location
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSlider.getLayoutParams();
                lp.leftMargin = (Integer) animation.getAnimatedValue();
                mSlider.setLayoutParams(lp);
                mSlider.invalidate();
            }
        });

        animator.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSlider.getLayoutParams();
                lp.leftMargin = mOffset;
                mSlider.setLayoutParams(lp);
                mSlider.invalidate();
            }
        });

        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Decides what a card tap does and, unless fromNotification is true, records an analytics hit
     * with the path taken. Every call in this file passes false.
     */
    private void triggerDisbursal(boolean fromNotification) {

        // Without an application, a tap opens the intro screen only when the countdown card is
        // allowed; otherwise it does nothing and sends no hit.
        if (mLoanApplication == null) {
            if (LOCUtil.isShowNoOfferCard(mActivity)) {

                if (!fromNotification) {
                    // The click count defaults to 1 and is stored after each tap. The first tap
                    // reads 1 and stores 2, the second reads 2 and sends the days-left hit, so the
                    // hit is sent once, on the second tap.
                    int clickCount = mSp.getInt("Pref-NoOfferPrimeCardClickCount", 1);
                    if (mDaysLeft > 0 && clickCount == 2) {
                        WalnutApp.getInstance().sendAppStatsHit("NewUserPrimeCardClicked","DaysLeft",mDaysLeft);
                    }
                    mSp.edit().putInt("Pref-NoOfferPrimeCardClickCount", ++clickCount).apply();
                }
                mActivity.startActivity(LOCPrimeIntroActivity.launchIntent(mActivity, "LOCNoOfferCard"));
            }
            return;
        }

        String statsMessage = "";

        // The checks run in order: an offer status of 5 or 6 wins regardless of application
        // status, then the suspension checks for each status group. After those, status 8 goes to
        // drawdown and any other status goes to registration. statsMessage records which path ran.
        if (mLoanApplication.getOfferStatus() == 5
                || mLoanApplication.getOfferStatus() == 6) {
            //Offer Revoked
            mActivity.startActivity(LOCOfferRevokedActivity.launchIntent(mActivity, mLoanApplication.getUUID()));
            statsMessage = "OfferRevoked";
        } else if ((mLoanApplication.getStatus() == 1
                || mLoanApplication.getStatus() == 2)
                    && LOCUtil.isOfferSuspended(mActivity)) {
            showOfferSuspendedDialog();
            statsMessage = "OfferSuspended";
        } else if ((mLoanApplication.getStatus() == 3
                || mLoanApplication.getStatus() == 10)
                    && LOCUtil.isApplicationSuspended(mActivity)) {
            showApplicationSuspendedDialog();
            statsMessage = "ApplicationSuspended";
        } else if (mLoanApplication.getStatus() == 8
                && LOCUtil.isDrawDownSuspended(mActivity)) {
            showDrawDownSuspendedDialog();
            statsMessage = "DrawdownSuspended";
        } else {
            if (mLoanApplication.getStatus() == 8) {
                statsMessage = "Drawdown";
                if (LOCUtil.isDrawDownAllowed(mActivity)) {
                    Log.d(TAG,"Phone verified:" + mLoanApplication.isPhoneNoVerified() + " PAN Verification needed:" + mLoanApplication.isPanVerificationRequired());
                    // Drawdown opens directly only with a verified phone and no pending PAN
                    // verification. Otherwise the reactivation screen starts with request code
                    // 4516, so its result reaches the host activity's onActivityResult.
                    if (mLoanApplication.isPhoneNoVerified()
                            && !mLoanApplication.isPanVerificationRequired()) {

                        mActivity.startActivity(LOCDrawDownActivity.launchIntent(mActivity, mLoanApplication.getUUID()));
                    } else {
                        //Start reactivate login activity
                        mActivity.startActivityForResult(
                                LOCReactivateTopupActivity.launchIntent(mActivity, mLoanApplication.getUUID(), null)
                                , 4516);
                    }
                } else if (!TextUtils.isEmpty(LOCStrings.getInstance(mActivity).mDrawdownNotAllowedMsg)) {
                    Toast.makeText(mActivity, LOCStrings.getInstance(mActivity).mDrawdownNotAllowedMsg, Toast.LENGTH_SHORT).show();
                }
            } else {
                //Start LOC registration activity
                statsMessage = "Registration";
                // Status 1 or 10 is moved to 2 and saved before the screen opens. Starting the
                // sync service can throw IllegalStateException, for example when background
                // service starts are refused; it is logged so the launch below still happens.
                if (mLoanApplication.getStatus() == 1
                        || mLoanApplication.getStatus() == 10) {
                    mLoanApplication.setStatus(2);
                    WalnutApp.getInstance().getDbHelper().updateLoanStatus(mLoanApplication);
                    try {
                        LOCService.startServiceToSyncLoanApplication(mActivity,TAG);
                    } catch (IllegalStateException ex) {
                        Log.i(TAG,ex.getMessage());
                    }
                }
                // Status 3 opens the registration intro; every other status here, including one
                // just moved to 2, opens the standard registration screen.
                if (mLoanApplication.getStatus() == 3) {
                    mActivity.startActivity(LOCRegistrationActivity.launchIntentForLOCIntro(mActivity,
                            mLoanApplication.getUUID()));
                } else {
                    mActivity.startActivity(LOCRegistrationActivity.launchIntent(mActivity,
                            mLoanApplication.getUUID()));
                }
            }
        }

        if (!fromNotification) {
            WalnutApp.getInstance().sendAppStatsHit("LOCHomeCardClicked", statsMessage, 0);
            FirebaseAnalytics.getInstance(mActivity).logEvent("LOCHomeCardClicked", null);
        }
    }

    /**
     * Asks for confirmation before opting out; does nothing if the activity is finishing.
     */
    private void showLOCOptoutDialog() {

        if (!mActivity.isFinishing()) {

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
            builder.setMessage(mActivity.getString(R.string.loc_optout_confirm_msg)).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // On YES with an application, the same builder is reused to show a follow-up
                    // notice. The application is then marked opted out, saved, synced and the card
                    // refreshed. setNegativeButton(null, null) removes the NO button the reused
                    // builder still carries.
                    if (null != mLoanApplication) {

                        builder.setMessage("You can access Walnut Prime from your Profile")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(null,null)
                                .show();

                        mLoanApplication.setOptedOut(true);

                        mDBHelper.updateLOCOptedOut(mLoanApplication);
                        LOCService.startServiceToSyncLoanApplication(mActivity,TAG);
                        refreshView();
                        WalnutApp.getInstance().sendAppStatsHit("LOCOptedOutClicked","",0);
                    }
                }

            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Public entry point that applies the same revoked and suspended checks as triggerDisbursal,
     * without analytics, before handing the address parts to LOCUtil.triggerPrime. It uses the
     * application read by the last refresh and does nothing when there is none.
     */
    public void triggerPrime(String address, String city, String state) {

        if (mLoanApplication == null) {
            return;
        }

        if (mLoanApplication.getOfferStatus() == 5
                || mLoanApplication.getOfferStatus() == 6) {
            //Offer Revoked
            mActivity.startActivity(LOCOfferRevokedActivity.launchIntent(mActivity, mLoanApplication.getUUID()));
        } else if ((mLoanApplication.getStatus() == 1
                || mLoanApplication.getStatus() == 2)
                && LOCUtil.isOfferSuspended(mActivity)) {
            showOfferSuspendedDialog();
        } else if ((mLoanApplication.getStatus() == 3
                || mLoanApplication.getStatus() == 10)
                && LOCUtil.isApplicationSuspended(mActivity)) {
            showApplicationSuspendedDialog();
        } else if (mLoanApplication.getStatus() == 8
                && LOCUtil.isDrawDownSuspended(mActivity)) {
            showDrawDownSuspendedDialog();
        } else {
            LOCUtil.triggerPrime(mActivity,mLoanApplication,address,city,state);
        }
    }
}
