/*
 * Drives one step of a loan registration flow: it first shows the offer terms and, once switched
 * to the second phase, verifies the applicant's phone number by one-time code. The parent calls
 * GetView once to inflate and bind the layout, then steers the step through OnShow, OnHide,
 * OnRefresh and OnAction, while this view enables, relabels and advances the parent's action
 * button through the parent interface. In the terms phase, verifyOfferStatus and OnRefresh form a
 * polling loop: each poll starts a background sync, and the sync's reply comes back through
 * OnRefresh, which checks the offer status again. In the code phase, a request answer starts a
 * countdown runnable and, for SMS, a local broadcast receiver that fills in the code; a successful
 * validation stores the verified number and hands control back to the parent. GetView must run
 * before any other method, because until then every widget, the number format and the preferences
 * are null.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.WebViewActivity;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.StorageManager;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutLocationClient;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.services.WalnutService;
import com.google.android.gms.location.LocationListener;

import java.net.UnknownHostException;
import java.text.NumberFormat;

/**
 * Implements the parent's step interface. The int status picks which half of the layout is live: 1
 * is the offer terms panel and 2 is the code verification panel. Callbacks and delayed runnables
 * share a set of flags and counters to decide what to show next.
 */
public class LOCConfirmRegistrationView implements LOCRegistrationViewInterface
{
    private Context mContext;
    private Activity mActivity;

    /**
     * Host that owns the action button; this view enables it and changes its label through
     * EnableActionText and ShowActionText, and tells the host to move on through OnActionDone.
     */
    private LOCRegistrationParentInterface mParent;
    /**
     * Replaced by OnRefresh with the latest copy; every offer figure, name, address and phone
     * number shown here is read from it.
     */
    private LoanApplication mLoanApplication;

    private FrameLayout mRootView;

    private LinearLayout mConfirmRegLL;
    private TextView mRegistrationTitle;
    private ImageView mPhotoIV;
    private TextView mRegistrationNameTV;
    private TextView mRegistrationAddressTV;
    private TextView mTitleName;
    private TextView mMaxTopUpTV;
    private TextView mEmiTenureTV;
    private TextView mInterestRateTV;
    private TextView mProcessingFeeTV;
    private TextView mPrePaymentFeeTV;
    private TextView mLendingPartnerTV;
    private ImageView mLendingPartnerIV;

    private TextView mCheckEMI;
    private TextView mNotInterested;

    private TextView mNBFCTncTV;
    private TextView mTermsFooter;

    private LinearLayout mOtpProcessLL;
    private LinearLayout mOTPContainerLL;
    private TextView mOtpMessage;
    private EditText mOtpET;
    /**
     * Progress element that is shown while a code request or a validation is in flight and hidden
     * again once it settles.
     */
    private View mView;
    private TextView mWaitingText;
    private LinearLayout mResendOtpContainerLL;
    private TextView mResendOtpTV;
    private TextView mOtpOverCallTV;

    private LinearLayout mOfferContainer;
    private LinearLayout mOfferProgress;
    private TextView mRetryMsgTV;

    private InputMethodManager mInputMethodManager;

    /**
     * Sent only on the verification-required request and validate path; setupViews fills it from
     * the PAN card name.
     */
    private String mName;
    /**
     * Ten-digit number without the +91 prefix. Both the request branch and the validate branch
     * need it to be non-empty.
     */
    private String mNumber;

    /**
     * Assigned in GetView; setupViews formats every amount with it, so setupViews must not run
     * before GetView.
     */
    private NumberFormat nf = null;
    /**
     * 1 for the terms panel and 2 for the code panel. The parent sets it through
     * setRegistrationStatus, and resetOTPView puts it back to 1.
     */
    private int status = 1;

    /**
     * Code waiting to be validated. It is filled either by a six-character entry in the field or
     * by the SMS broadcast, and it is cleared on resend, on a call request and on a failed
     * validation.
     */
    private String mOtp = null;
    private String mUUID;
    /**
     * SMS body delivered with the broadcast code, passed on to the notification shown after a
     * successful validation.
     */
    private String mOtpMsg = null;
    /**
     * Set once a code arrives or a validation starts. The SMS countdown stops ticking once this
     * flag is true.
     */
    private boolean OtpReceived = false;
    private boolean OtpValidated = false;
    private LocalBroadcastManager localBroadcastManager = null;

    private static final String TAG = LOCConfirmRegistrationView.class.getSimpleName();
    private SharedPreferences sp;

    /**
     * Chooses call delivery instead of SMS for the next request, and with it which countdown
     * starts when the request succeeds.
     */
    boolean otpOverCall = false;
    /**
     * Blocks a second request until requestOTPListener answers and clears it.
     */
    boolean otpRequestSent = false;
    /**
     * Blocks a second validation while one is still pending; validateOTPListener clears it.
     */
    boolean mValidatingOTP = false;
    /**
     * Marks that polling gave up or the sync reported a failure. While it is set, the action
     * button reads RETRY and OnAction restarts polling.
     */
    boolean mOfferFetchFailed = false;
    private boolean allowOTPOverCall = false;
    /**
     * Seconds elapsed in the SMS countdown (limit 60) and the call countdown (limit 10); each
     * one-second tick adds one.
     */
    private int waitTimeCounter = 0;
    private int callWaitTimeCounter = 0;
    /**
     * True between OnShow and OnHide. Delayed polls and countdown ticks check it, so they stop
     * once the step is hidden.
     */
    private boolean mIsShowing = false;
    /**
     * Makes the terms-to-code transition animation, and the automatic code request at its end, run
     * only once per showing; OnHide clears it.
     */
    private boolean mAnimationDone = false;

    /**
     * Last logo bitmap that Glide delivered for the lending partner.
     */
    public Bitmap imageBitmap = null;

    /**
     * Delay in milliseconds between offer status polls. GetView multiplies the configured seconds
     * by 1000, so 5 becomes 5000; without a configured value it stays 0 and each poll is posted
     * with no delay.
     */
    private int mPollingtime = 0;

    /**
     * Only stores references; no view exists until GetView inflates the layout.
     */
    public LOCConfirmRegistrationView(Activity activity, LoanApplication loanApplication, LOCRegistrationParentInterface parent)
    {

        mContext = activity;
        mActivity = activity;
        mLoanApplication = loanApplication;
        mParent = parent;

    }


    /**
     * Wraps the whole text in a clickable span and a blue foreground span. A click opens
     * WebViewActivity on the NBFC terms URL, using the LOCStrings link when it is non-empty and
     * the resource default otherwise. The URL is looked up at click time, so a later LOCStrings
     * update still takes effect.
     */
    private SpannableString makeLinkSpan(CharSequence text)
    {

        SpannableString link = new SpannableString(text);
        link.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View textView) {

                String nbfcUrl = mContext.getResources().getString(R.string.loc_nbfc_tnc_url);
                if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mNBFCTncLink)) {
                    nbfcUrl = LOCStrings.getInstance(mContext).mNBFCTncLink;
                }
                Intent browsable = new Intent(mContext, WebViewActivity.class);
                browsable.setData(Uri.parse(nbfcUrl));
                mContext.startActivity(browsable);

            }
        }, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        link.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.link_text_blue)), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return link;

    }

    /**
     * Chooses how to show the lender. A logo URL wins and is loaded remotely. Without one, the
     * name "incred" (any case) uses the bundled drawable and any other name is shown as text. If
     * both URL and name are empty, the widgets keep their current state.
     */
    private void setupLendingPartnerLogo() {

        if (!TextUtils.isEmpty(mLoanApplication.getNBFCLogoURL())) {
            loadImage();
        } else if (!TextUtils.isEmpty(mLoanApplication.getNBFCName())) {
            if(mLoanApplication.getNBFCName().equalsIgnoreCase("incred"))
            {
                mLendingPartnerTV.setVisibility(View.GONE);
                mLendingPartnerIV.setImageResource(R.drawable.logo_incred);
                mLendingPartnerIV.setContentDescription(mLoanApplication.getNBFCName());
                mLendingPartnerIV.setVisibility(View.VISIBLE);
            }
            else {
                mLendingPartnerTV.setText(mLoanApplication.getNBFCName());
                mLendingPartnerTV.setVisibility(View.VISIBLE);
                mLendingPartnerIV.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Loads the logo URL as a bitmap into the partner image view, caching it on disk. The listener
     * switches between image and text: a ready bitmap hides the name text, and a failure other
     * than an unknown host falls back to the name text. An unknown host changes nothing on screen.
     * Both callbacks return false, so Glide still goes on with its own handling of the target.
     */
    private void loadImage() {

        String imageUrl = mLoanApplication.getNBFCLogoURL();
        Log.d(TAG, "NBFC logo URL " + imageUrl);
        Glide.with(mContext)
                .load(imageUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        if (e != null && (e instanceof UnknownHostException)) {
                        } else {
                            Runtime runtime = Runtime.getRuntime();
                            Log.i(TAG, " Error ", e);

                            // The percentage uses integer division: 48 MB used of a 256 MB heap
                            // gives 4800/256 = 18.75, logged as 18.
                            Log.e(TAG, "Memory used " + runtime.totalMemory() + " in bytes, Max heap size available " + runtime.maxMemory() + " in bytes " + (runtime.totalMemory() * 100) / runtime.maxMemory() + " %");
                            Log.logCrashlyticsException(e);
                            mLendingPartnerTV.setText(mLoanApplication.getNBFCName());
                            mLendingPartnerTV.setVisibility(View.VISIBLE);
                            mLendingPartnerIV.setVisibility(View.GONE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        imageBitmap = resource;
                        mLendingPartnerTV.setVisibility(View.GONE);
                        mLendingPartnerIV.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(mLendingPartnerIV);
        // The content description is set right away, whatever the outcome of the asynchronous
        // load.
        mLendingPartnerIV.setContentDescription(mLoanApplication.getNBFCName());
    }

    /**
     * Fills whichever panel the current status selects: status 1 writes the offer terms, and
     * status 2 works out the phone number and the code message. GetView, OnShow, OnRefresh and
     * resetOTPView all call it, so each branch sets its values again every time rather than
     * relying on earlier calls.
     */
    private void setupViews()
    {
        if (status == 1) {
            if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mTermsViewFooter)) {
                mTermsFooter.setMovementMethod(LinkMovementMethod.getInstance());
                mTermsFooter.setText(Html.fromHtml(LOCStrings.getInstance(mContext).mTermsViewFooter), TextView.BufferType.SPANNABLE);
                mTermsFooter.setVisibility(View.VISIBLE);
            } else {
                mTermsFooter.setText(null);
                mTermsFooter.setVisibility(View.GONE);
            }
            // Passing false means this call only sets visibility; it never schedules a poll or
            // opens the revoked screen. It is skipped after a failure, so the retry message stays
            // in place.
            if (!mOfferFetchFailed && mIsShowing) {
                verifyOfferStatus(false);
            }
            mConfirmRegLL.setVisibility(View.VISIBLE);
            mOtpProcessLL.setVisibility(View.GONE);
            setupLendingPartnerLogo();

            // The photo is drawn only when a local copy exists; otherwise the image view keeps
            // whatever it already shows.
            if (LoanApplication.existsLocally(mLoanApplication.getUserPhoto())) {
                String photoUrl = mLoanApplication.getUserPhoto().getLocalUrl();
                Bitmap photoBitmap = StorageManager.getImageBitmap(photoUrl);
                mPhotoIV.setImageDrawable(Util.BitmapUtil.getRoundedCornerBitmap(photoBitmap, mContext.getResources()));
            }
            mRegistrationNameTV.setText(mLoanApplication.getPanCardName());
            if (mLoanApplication.getCurrentAddress() != null) {
                if (!TextUtils.isEmpty(mLoanApplication.getCurrentAddress().getCompleteAddress())) {
                    mRegistrationAddressTV.setText(mLoanApplication.getCurrentAddress().getCompleteAddress());
                }
            }
            // Loan amount should the max offerd

            mMaxTopUpTV.setText(nf.format(mLoanApplication.getAvailableAmount()));
            mInterestRateTV.setText(mLoanApplication.getInterestRate());

            // Both fees start as a formatted zero and are replaced by the LOCStrings values when
            // those are present.
            mPrePaymentFeeTV.setText(nf.format(0.00));
            mProcessingFeeTV.setText(nf.format(0.00));

            LOCStrings strings = LOCStrings.getInstance(mContext);
            if(strings!=null)
            {
                if (strings.mLOCPrepaymentFee != null) {
                    mPrePaymentFeeTV.setText(nf.format(strings.mLOCPrepaymentFee));
                }
                if (strings.mLOCProcessingFee != null) {
                    mProcessingFeeTV.setText(nf.format(strings.mLOCProcessingFee));
                }
                if (!TextUtils.isEmpty(strings.mLOCEmiTenure)) {
                    mEmiTenureTV.setText(strings.mLOCEmiTenure);
                } else
                {
                    // Fallback tenure text, used when no tenure is configured.
                    mEmiTenureTV.setText("3/6/12 months");
                }
            }

            if (!TextUtils.isEmpty(mLoanApplication.getPanCardName())) {
                mTitleName.setText(Util.toCamelCase(mLoanApplication.getPanCardName()));

            } else {
                mTitleName.setText(null);
            }
            // The header HTML may hold links, so the movement method is set to make them
            // clickable.
            if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mTermsViewHeader)) {
                String loantsText = LOCStrings.getInstance(mContext).mTermsViewHeader;
                mRegistrationTitle.setMovementMethod(LinkMovementMethod.getInstance());
                mRegistrationTitle.setText(Html.fromHtml(loantsText), TextView.BufferType.SPANNABLE);
            } else {
                mRegistrationTitle.setText(null);
                mRegistrationTitle.setVisibility(View.GONE);
            }
        } else if (status == 2) {
            // Strips the country prefix: "+91 9876543210" becomes " 9876543210" and then
            // "9876543210" after trim.
            if (!TextUtils.isEmpty(mLoanApplication.getPhoneNo())) {
                mNumber = mLoanApplication.getPhoneNo().replace("+91", "").trim();
            }
            // Device id from preferences; only the verification-required request and validate
            // calls send it.
            mUUID = sp.getString("Pref-Device-Uuid", null);
            // The verification-required path also needs the PAN name. On the other path, an
            // application with no phone falls back to the number stored in preferences.
            if (Otp.isVerificationRequired(mContext)) {
                mName = mLoanApplication.getPanCardName();
            } else {
                if (TextUtils.isEmpty(mNumber)) {
                    mNumber = sp.getString("Pref-Owner-Set-By-OTP", null);
                    mNumber = mNumber.replace("+91", "").trim();
                }
            }
            mOtpMessage.setText("We have sent an OTP on +91" + mNumber);
        }
    }

    /**
     * Maps offer status codes to what the terms panel shows. PAN status 2 with offer 0 hides the
     * offer. Offers 3 and 4 show the offer and enable the action button. Offers 1 and 2 are in
     * progress, and a refresh while showing schedules another sync. Offer 5 means the offer was
     * revoked: the panel hides, and on refresh the revoked screen opens. Each sync's reply comes
     * back through OnRefresh, which calls this again with true; that closes the polling loop.
     */
    private void verifyOfferStatus(boolean fromRefresh)
    {
        if (mLoanApplication.getPanStatus() == 2 && mLoanApplication.getOfferStatus() == 0) {
            mOfferProgress.setVisibility(View.GONE);
            mOfferContainer.setVisibility(View.GONE);
            mRegistrationTitle.setVisibility(View.INVISIBLE);
            mRegistrationNameTV.setVisibility(View.INVISIBLE);
        } else if (mLoanApplication.getOfferStatus() == 3 ||
                mLoanApplication.getOfferStatus() == 4) {
            mOfferProgress.setVisibility(View.GONE);
            mOfferContainer.setVisibility(View.VISIBLE);
            mRegistrationTitle.setVisibility(View.VISIBLE);
            mTitleName.setVisibility(View.VISIBLE);
            mRegistrationNameTV.setVisibility(View.VISIBLE);
            mParent.EnableActionText(true);

            return;
        } else if (mLoanApplication.getOfferStatus() == 1 || mLoanApplication.getOfferStatus() == 2) {
            mParent.EnableActionText(false);
            mOfferProgress.setVisibility(View.VISIBLE);
            mOfferContainer.setVisibility(View.GONE);
            mRegistrationTitle.setVisibility(View.INVISIBLE);
            mTitleName.setVisibility(View.INVISIBLE);
            mRegistrationNameTV.setVisibility(View.INVISIBLE);
            if(mIsShowing && fromRefresh)
            {
                // The count is checked before the delayed increment. Starting from 0, polls are
                // scheduled at counts 0, 1, 2 and 3, and the fifth in-progress reply sees 4 and
                // shows the retry state instead.
                if(mOfferFetchCount < 4) {
                    mParent.EnableActionText(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the step may have been hidden during the
                            // delay.
                            if(mIsShowing)
                            {
                                mOfferFetchCount++;
                                // A sync that cannot start is only logged. The count has already
                                // been incremented, so the failed attempt still uses up one of the
                                // four polls.
                                try {
                                    LOCService.startServiceToSyncLoanApplicationWithStatus(mContext, TAG, TAG);
                                } catch (IllegalStateException exception)
                                {
                                    Log.i(TAG,exception.getMessage());
                                }
                            }
                        }
                    }, mPollingtime);
                }
                else
                {
                    // Stops polling. The RETRY button reaches OnAction, which clears this state
                    // and starts again from a count of zero.
                    mRetryMsgTV.setText("Please retry again after some time");
                    mRetryMsgTV.setVisibility(View.VISIBLE);
                    mOfferProgress.setVisibility(View.GONE);
                    mParent.ShowActionText(true,"RETRY");
                    mParent.EnableActionText(true);
                    mOfferFetchFailed = true;
                }
            }
        } else if (mLoanApplication.getOfferStatus() == 5) {
            if(mIsShowing)
            {
                mOfferProgress.setVisibility(View.VISIBLE);
                mOfferContainer.setVisibility(View.GONE);
                mRegistrationTitle.setVisibility(View.INVISIBLE);
                mTitleName.setVisibility(View.INVISIBLE);
                mRegistrationNameTV.setVisibility(View.INVISIBLE);
                mParent.EnableActionText(false);
                if (fromRefresh) {
                    // Leaves the flow for the revoked screen and finishes the host; the cast holds
                    // because the constructor took mContext from an Activity.
                    Intent offerRevokedIntent = LOCOfferRevokedActivity.launchIntent(mContext, mLoanApplication.getUUID());
                    mContext.startActivity(offerRevokedIntent);
                    ((Activity) mContext).finish();
                }
            }
        }
    }

    public int getRegistrationStatus() {
        return status;
    }

    /**
     * Only stores the value; the panels change on the next setupViews, which OnShow runs.
     */
    public void setRegistrationStatus(int status) {
        this.status = status;

    }


    /**
     * Builds the view on the first call only; later calls return the same root. The number format
     * and preferences are set before setupViews, which needs both, and the location lookup starts
     * first so a fix can arrive before any validation.
     */
    @Override
    public View GetView()
    {
        if(mRootView == null)
        {
            mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            mRootView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.loc_confirm_registration_view, null);
            mRootView.setTag("ConfirmReg");
            // Setting a click listener, even a null one, makes the root clickable, so taps on
            // empty areas are consumed instead of reaching views underneath.
            mRootView.setOnClickListener(null);

            nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
            sp = PreferenceManager.getDefaultSharedPreferences(mContext);

            mConfirmRegLL = (LinearLayout) mRootView.findViewById(R.id.ll_confirm_reg);
            mRetryMsgTV = (TextView) mRootView.findViewById(R.id.error_msg);
            mOfferContainer = (LinearLayout) mRootView.findViewById(R.id.offer_container);
            mOfferProgress = (LinearLayout) mRootView.findViewById(R.id.offer_progress);
            mTitleName = (TextView) mRootView.findViewById(R.id.title_name);

            mRegistrationTitle = (TextView) mRootView.findViewById(R.id.registration_title);


            mPhotoIV = (ImageView) mRootView.findViewById(R.id.photo);
            mRegistrationNameTV = (TextView) mRootView.findViewById(R.id.registration_name);
            mRegistrationAddressTV = (TextView) mRootView.findViewById(R.id.registration_address);

            mMaxTopUpTV = (TextView) mRootView.findViewById(R.id.max_top_up);
            mEmiTenureTV = (TextView) mRootView.findViewById(R.id.emi_tenure);
            mInterestRateTV = (TextView) mRootView.findViewById(R.id.interest_rate);
            mProcessingFeeTV = (TextView) mRootView.findViewById(R.id.processing_fee);
            mPrePaymentFeeTV = (TextView) mRootView.findViewById(R.id.pre_payment_fee);

            mLendingPartnerIV = (ImageView) mRootView.findViewById(R.id.lending_partner_image);
            mLendingPartnerTV = (TextView) mRootView.findViewById(R.id.lending_partner_text);

            mCheckEMI = (TextView) mRootView.findViewById(R.id.know_emi);
            mCheckEMI.setOnClickListener(mCheckEMIListener);
            mTermsFooter = (TextView) mRootView.findViewById(R.id.footer);

            mNotInterested = (TextView) mRootView.findViewById(R.id.low_credit_not_interested_button);
            mNotInterested.setOnClickListener(mNotInteresetedListener);

            mOtpProcessLL = (LinearLayout) mRootView.findViewById(R.id.ll_otp_process);
            mOTPContainerLL = (LinearLayout) mRootView.findViewById(R.id.otp_container);
            mOtpMessage = (TextView) mRootView.findViewById(R.id.tv_otp_message);

            mOtpET = (EditText) mRootView.findViewById(R.id.et_otp);
            mOtpET.addTextChangedListener(mOtpTextWatcher);

            mView = mRootView.findViewById(R.id.depend_element);
            mWaitingText = (TextView) mRootView.findViewById(R.id.waiting_text);

            mResendOtpContainerLL = (LinearLayout) mRootView.findViewById(R.id.ll_resend_otp_container);
            mResendOtpTV = (TextView) mRootView.findViewById(R.id.resend);
            mResendOtpTV.setOnClickListener(mRetryListener);

            mOtpOverCallTV = (TextView) mRootView.findViewById(R.id.tv_otp_over_call);
            mOtpOverCallTV.setOnClickListener(mOtpOverCallClickListener);

            // The configured polling time is in seconds, and Handler.postDelayed expects
            // milliseconds.
            if(LOCStrings.getInstance(mContext).mPollingTime !=null) {
                mPollingtime = LOCStrings.getInstance(mContext).mPollingTime * 1000;
            }
            Log.d(TAG,"Polling time "+mPollingtime);

            mNBFCTncTV = (TextView) mRootView.findViewById(R.id.nbfc_tnc);
            // Builds the NBFC terms line as a plain prefix followed by the clickable link span.
            // The LinkMovementMethod is needed for a tap to reach the span.
            SpannableString spannable = makeLinkSpan(mContext.getResources().getString(R.string.loc_nbfc_tnc_link_text));
            mNBFCTncTV.setText(mContext.getResources().getString(R.string.loc_nbfc_tnc_prefix)+" ");
            mNBFCTncTV.append(spannable);
            mNBFCTncTV.setMovementMethod(LinkMovementMethod.getInstance());

            // Fetched once and kept, so the same manager instance registers and unregisters the
            // OTP receiver.
            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            }
            setupLocationSearch();
            setupViews();
        }
        return mRootView;

    }

    @Override
    public void OnDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    /**
     * Central driver of the code phase; callers in this file pass null. A six-character code, a
     * known number and no pending validation lead to validation. Otherwise, an empty field, no
     * pending request and a ten-digit phone number lead to a request by SMS or call. Anything else
     * only logs or, for a non-null view, marks the field with an error.
     */
    private  View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String otp = mOtpET.getText().toString().trim();
            // Typing "123456" stores it; "12345" leaves mOtp as it was, which may still hold a
            // code delivered by SMS.
            if (!otp.isEmpty() && otp.length() == 6) {
                mOtp = otp;
            }

            Log.d(TAG, "number " + mNumber + " otp present " + !TextUtils.isEmpty(mOtp));

            if (!TextUtils.isEmpty(mOtp) && !TextUtils.isEmpty(mNumber) && !mValidatingOTP) {
                Log.d(TAG, "validating OTP");
                mView.setVisibility(View.VISIBLE);
                // Setting this stops the SMS countdown, so its text does not overwrite "Validating
                // User...".
                OtpReceived = true;
                mParent.EnableActionText(false);
                mValidatingOTP = true;
                mWaitingText.setText(null);
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.color_walnut_app_theme));
                mWaitingText.setVisibility(View.VISIBLE);

                mWaitingText.setText("Validating User...");

                // Resend and call stay disabled until validateOTPListener answers.
                mResendOtpTV.setEnabled(false);
                mOtpOverCallTV.setEnabled(false);

                // The same backend choice as in setupViews; both calls report to
                // validateOTPListener.
                if (Otp.isVerificationRequired(mContext)) {
                    Otp.validateOTP(mContext, mUUID, mOtp, mName, mNumber, validateOTPListener, "");
                } else {
                    Otp.verifyNewOTP(mContext, mOtp, mNumber, validateOTPListener);
                }

            } else if (!otpRequestSent && (TextUtils.isEmpty(otp) || otp.length() == 0)
                    && !TextUtils.isEmpty(mNumber) && Patterns.PHONE.matcher(mNumber).matches()
                    && mNumber.trim().length() == 10 && !mValidatingOTP) {
                mParent.EnableActionText(false);
                mWaitingText.setText(null);

                mView.setVisibility(View.VISIBLE);
                // Set before the asynchronous request starts, so a repeated trigger does not send
                // a duplicate; requestOTPListener clears it.
                otpRequestSent = true;

                if (Otp.isVerificationRequired(mContext)) {
                    Log.d(TAG, "Requesting OTP");
                    Otp.requestOTP(mName, mUUID, mNumber, otpOverCall, requestOTPListener, "");
                } else {
                    Log.d(TAG, "Requesting new OTP");
                    Otp.requestNewOTP(mNumber, otpOverCall, requestOTPListener);
                }
            } else {
                if (mNumber == null || mNumber.trim().length() != 10) {
                    Log.d(TAG, "Incorrect phone number");
                } else if (v != null && (mOtp != null && mOtp.length() == 0)) {
                    mOtpET.setError("Code cannot be empty");
                    mOtpET.requestFocus();
                } else if (v != null && otp.length() != 6) {
                    mOtpET.setError("Code should be 6 digits");
                    mOtpET.requestFocus();
                }
            }
        }
    };


    /**
     * Resend by SMS: clears the field, the pending code and the request guard, then drives the
     * request branch of mButtonClickListener.
     */
    private View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            otpRequestSent = false;
            mOtpET.setText("");
            mOtpET.setError(null);
            mOtp = null;
            otpOverCall = false;
            mButtonClickListener.onClick(null);
            mWaitingText.setText(null);
        }
    };

    /**
     * Same as resend but sets otpOverCall, so a successful request starts the 10-second call wait
     * instead of the 60-second SMS wait and registers no SMS receiver.
     */
    private View.OnClickListener mOtpOverCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            otpRequestSent = false;
            mOtpET.setText("");
            mOtpET.setError(null);
            mOtp = null;
            mWaitingText.setText(null);
            otpOverCall = true;
            mButtonClickListener.onClick(null);
        }
    };

    /**
     * Opens the EMI check screen for this application, passing TAG as the caller key.
     */
    private View.OnClickListener mCheckEMIListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mContext.startActivity(LOCCheckEMIActivity.launchIntent(mContext, mLoanApplication.getUUID(), TAG));
        }
    };

    private View.OnClickListener mNotInteresetedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOCUtil.showLOCFeedbackDialog(mActivity, "OfferTermsScreen", true);
        }
    };

    /**
     * Any typed character clears the field error. Exactly six characters enable the parent's
     * action button and any other length disables it, which also covers codes filled in by the SMS
     * receiver.
     */
    private TextWatcher mOtpTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                mOtpET.setError(null);
            }

            if(s.length() == 6)
            {
                mParent.EnableActionText(true);
            }
            else
            {
                mParent.EnableActionText(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * On the keyboard's done action, exactly six characters trigger validation and any other
     * length shows an error. Both cases return false, so the keyboard's default handling still
     * runs.
     */
    private TextView.OnEditorActionListener mOtpEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (mOtpET.getText().toString().trim().length() != 6) {
                    mOtpET.setError("Code should be 6 digits");
                    mOtpET.requestFocus();
                    return false;
                } else if (mOtpET.getText().toString().trim().length() == 6) {
                    mButtonClickListener.onClick(null);
                    return false;
                }
                return true;
            }
            return false;
        }
    };



    /**
     * Call countdown, reposted on the code field once a second. While showing and below 10 ticks,
     * it keeps resend and call disabled and shows the call message. At 10 it re-enables both,
     * shows the resend options and resets the counter. If the step is hidden before 10, no branch
     * reposts it, and resetOTPView zeroes the counter.
     */
    private Runnable mCallWaitTimeRunnable = new Runnable() {
        @Override
        public void run() {

            if (OtpValidated) {
                return;
            }

            mWaitingText.setVisibility(View.VISIBLE);
            if (mIsShowing && callWaitTimeCounter < 10 ) {
                mOtpET.postDelayed(this, 1000);
                mResendOtpTV.setEnabled(false);
                mOtpOverCallTV.setEnabled(false);
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.color_walnut_app_theme));
                mWaitingText.setText("You will receive call shortly");
                callWaitTimeCounter++;
            } else if(callWaitTimeCounter>=10)
            {
                mResendOtpTV.setEnabled(true);
                mOtpOverCallTV.setEnabled(true);
                mResendOtpContainerLL.setVisibility(View.VISIBLE);
                 mWaitingText.setText(null);
                mWaitingText.setVisibility(View.INVISIBLE);
                callWaitTimeCounter = 0;
                mView.setVisibility(View.INVISIBLE);
                allowOTPOverCall = true;
            }
        }
    };

    /**
     * SMS countdown, one tick per second for 60 ticks, showing the seconds left. At counter 59 it
     * reads "...Waiting for SMS 1 second". It stops ticking once a code arrives, and then only
     * resets the counter. After 60 ticks with no code, resend and call become available.
     */
    private Runnable mWaitTimeRunnable = new Runnable() {
        @Override
        public void run() {

            if (OtpValidated) {
                return;
            }
            mWaitingText.setVisibility(View.VISIBLE);
            if (mIsShowing && (waitTimeCounter < 60) && !OtpReceived) {
                mOtpET.postDelayed(this, 1000);
                mResendOtpTV.setEnabled(false);
                mOtpOverCallTV.setEnabled(false);
                int timeLeftForSMS = 60 - waitTimeCounter;
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.color_walnut_app_theme));
                mWaitingText.setText("...Waiting for SMS " + timeLeftForSMS + " second" + (timeLeftForSMS == 1 ? "" : "s"));
                waitTimeCounter++;
            } else if ((waitTimeCounter >= 60) && !OtpReceived) {
                mResendOtpTV.setEnabled(true);
                mOtpOverCallTV.setEnabled(true);
                mResendOtpContainerLL.setVisibility(View.VISIBLE);
                mView.setVisibility(View.INVISIBLE);
                mWaitingText.setVisibility(View.INVISIBLE);
                waitTimeCounter = 0;
                allowOTPOverCall = true;
            } else if (OtpReceived && !OtpValidated) {
                waitTimeCounter = 0;
            }
        }
    };


    //Otp validations
    private Otp.OnVerifyListenerHelper validateOTPListener = new Otp.OnVerifyListenerHelper() {
        // Mode 0 is success, which acts only while showing. It saves the number with its +91
        // prefix as verified, persists that to the database, syncs the application with the latest
        // location (null if none arrived), then enables the button and hands over through
        // OnActionDone. Any other mode clears the pending code and SMS message, clears the stored
        // SMS preferences, shows the error and reopens resend and call. The guard is cleared first
        // in both cases.
        @Override
        public void onVerified(int mode, Bundle bundle) {
            Log.d(TAG, "validate OTP on Verified " + mode);
            mValidatingOTP = false;

            if (mode == 0) {
                if (mIsShowing) {
                    mOtpET.clearFocus();
                    mWaitingText.setVisibility(View.GONE);
                    mView.setVisibility(View.INVISIBLE);
                    mResendOtpContainerLL.setVisibility(View.GONE);
                    WalnutService.showOtpValidateNotification(mContext, mOtpMsg, mContext.getString(R.string.otp_validated));
                    Log.d(TAG, "validateOTPListener success mNumber " + mNumber);
                    mLoanApplication.setPhoneNo("+91" + mNumber);
                    mLoanApplication.setPhoneNoVerified(true);
                    WalnutApp.getInstance().getDbHelper().updatePhoneVerifiedStatus(mLoanApplication);

                    Log.d(TAG, "location " + mLocation);
                    try {
                        LOCService.startServiceToSyncLoanApplicationWithLocation(mContext, mLocation, TAG);
                    } catch (IllegalStateException exception) {
                        Log.i(TAG, exception.getMessage());
                    }
                    WalnutApp.getInstance().sendAppStatsHit("LOCTermsAcceptedWithOtp");
                    mParent.EnableActionText(true);
                    mParent.OnActionDone();
                }
            } else {
                mOtp = null;
                mOtpMsg = null;
                sp.edit().putString("Pref-OTP-By-Sms", null).apply();
                sp.edit().putLong("Pref-OTP-Rule-Id", 0).apply();

                mView.setVisibility(View.INVISIBLE);
                mWaitingText.setTextColor(mContext.getResources().getColor(R.color.otp_error));
                mWaitingText.setVisibility(View.VISIBLE);
                mWaitingText.setText("Error validating User");
                waitTimeCounter = 0;
                mResendOtpTV.setEnabled(true);
                mOtpOverCallTV.setEnabled(true);
                allowOTPOverCall = true;
                mParent.EnableActionText(true);
                mResendOtpContainerLL.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The request guard is cleared first, so another request is allowed whatever the outcome. On
     * success, a call request starts the call countdown at once, and an SMS request starts the SMS
     * countdown after one second and registers the receiver for the OTP broadcast action. On
     * failure, the text under the "ResultExtra" key is shown as the error, and the resend options
     * appear.
     */
    private Otp.OnVerifyListenerHelper requestOTPListener = new Otp.OnVerifyListenerHelper() {
        @Override
        public void onVerified(int mode, Bundle bundle) {
            otpRequestSent = false;
            if (mode == 0) {
                Log.d(TAG, "Requesting OTP success");

                if (otpOverCall) {
                    mOtpET.postDelayed(mCallWaitTimeRunnable, 0);
                    OtpReceived = false;
                } else {
                    mOtpET.postDelayed(mWaitTimeRunnable, 1000);
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("walnut.app.WALNUT_OTP");
                    localBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
                    OtpReceived = false;
                }

                return;
            }

            Log.d(TAG, "Requesting OTP failure");

            mView.setVisibility(View.INVISIBLE);
            String responseError = bundle.getString("ResultExtra");
            mWaitingText.setTextColor(mContext.getResources().getColor(R.color.otp_error));
            mWaitingText.setVisibility(View.VISIBLE);
            mWaitingText.setText(responseError);
            waitTimeCounter = 0;
            allowOTPOverCall = true;
            mResendOtpContainerLL.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Fills the field with the broadcast code and puts the cursor at its end; the text watcher
     * then enables the action button for a six-character code. The receiver does not validate by
     * itself; validation happens when OnAction sees six characters. It unregisters itself after
     * the first code.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive" + intent);
            String action = intent.getAction();
            if ("walnut.app.WALNUT_OTP".equals(action)) {
                mOtp = intent.getStringExtra("walnut.app.WALNUT_OTP_EXTRA_OTP");
                mOtpMsg = intent.getStringExtra("walnut.app.WALNUT_OTP_EXTRA_MSG");
                Log.d(TAG, "Otp received");
                OtpReceived = true;
                otpOverCall = false;
                mOtpET.setText(mOtp);
                mOtpET.setSelection(mOtp.length());
                mView.setVisibility(View.INVISIBLE);
                mWaitingText.setText(null);

                if (localBroadcastManager != null) {
                    Log.d(TAG, "unregistered");
                    localBroadcastManager.unregisterReceiver(mWalnutReceiver);
                }


            }
        }
    };

    /**
     * Latest fix from setupLocationSearch, sent with the sync after a successful validation; it
     * stays null if no fix ever arrives.
     */
    private Location mLocation;
    private WalnutLocationClient mLocationClient;

    /**
     * Called by the parent's action button. In status 1 after a failed fetch it acts as RETRY: the
     * count is reset and a sync starts, whose reply returns through OnRefresh. In status 2 with
     * six characters entered it validates the code. In every other case it tells the parent the
     * step is done.
     */
    @Override
    public void OnAction()
    {
        if(status == 1 && mOfferFetchFailed)
        {
            mOfferFetchFailed = false;
            mParent.EnableActionText(false);
            mParent.ShowActionText(true,"NEXT");
            mOfferProgress.setVisibility(View.VISIBLE);
            mRetryMsgTV.setVisibility(View.GONE);
            mOfferFetchCount = 0;
            LOCService.startServiceToSyncLoanApplicationWithStatus(mContext, TAG, TAG);
        }
        else if (status == 2 && mOtpET.getText().length() == 6) {
            mButtonClickListener.onClick(null);
        } else {
            mParent.OnActionDone();
        }
    }

    /**
     * Number of polls scheduled since the last reset; verifyOfferStatus stops scheduling at 4.
     */
    private int mOfferFetchCount = 0;
    /**
     * Clearing mIsShowing halts pending polls and countdown ticks. Failure and retry state are
     * wiped, so the next showing polls afresh. In the code phase, resetOTPView also drops the step
     * back to the terms panel.
     */
    @Override
    public void OnHide() {

        Log.d(TAG, "OnHide()");
        mIsShowing = false;
        mAnimationDone = false;
        mOfferFetchFailed = false;
        mOfferFetchCount = 0;
        mOfferProgress.setVisibility(View.GONE);
        mRetryMsgTV.setVisibility(View.GONE);
        if (status == 2) {
            resetOTPView();
        }

    }

    /**
     * Undoes the code phase: it unregisters the SMS receiver, zeroes both counters and the request
     * guard, clears the field and pending code, and hides the keyboard. It then sets status to 1
     * and redraws, so the next OnShow opens on the terms panel unless the parent sets status 2
     * again.
     */
    private void resetOTPView() {

        if (localBroadcastManager != null) {
            Log.d(TAG, "Unregistered  broadcast receiver");
            localBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
        otpRequestSent = false;
        callWaitTimeCounter = 0;
        waitTimeCounter = 0;

        mView.setVisibility(View.INVISIBLE);
        mWaitingText.setText(null);
        mWaitingText.setVisibility(View.GONE);


        mOtpET.setText("");
        mOtpET.setError(null);
        mOtp = null;
        otpOverCall = false;

        mResendOtpContainerLL.setVisibility(View.GONE);

        mParent.EnableActionText(true);
        mInputMethodManager.hideSoftInputFromWindow(mOtpET.getApplicationWindowToken(), 0);

        setRegistrationStatus(1);
        setupViews();
    }


    /**
     * mIsShowing is set before setupViews, so the offer check inside it can run. On the first
     * showing in status 2, the terms panel slides out and, 150 ms later, the code panel slides in.
     * When that animation ends, mButtonClickListener runs with an empty field, which takes the
     * request branch and sends the first code automatically. Later showings without a hide only
     * swap visibility.
     */
    @Override
    public void OnShow() {

        Log.d(TAG, "onShow " + status);

        mIsShowing = true;
            setupViews();
            if (status == 1) {
                if (!mOfferFetchFailed) {
                    mParent.ShowActionText(true, "NEXT");
                }
            } else if (status == 2) {
                // "ACCEPT TERMS" starts disabled; the text watcher enables it once six characters
                // are entered.
                mParent.EnableActionText(false);
                mParent.ShowActionText(true, "ACCEPT TERMS");

                if (!mAnimationDone) {
                    mAnimationDone = true;
                    Animation outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loc_feedback_config_out_rest);
                    outAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mConfirmRegLL.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mConfirmRegLL.clearAnimation();
                    mConfirmRegLL.startAnimation(outAnimation);

                    final Animation animOtp = AnimationUtils.loadAnimation(mContext, R.anim.loc_feedback_otp_config);
                    animOtp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mOtpProcessLL.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            mButtonClickListener.onClick(null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mOtpProcessLL.clearAnimation();
                    mOtpProcessLL.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mOtpProcessLL.startAnimation(animOtp);
                        }
                    }, 150);
                } else {
                    mOtpProcessLL.setVisibility(View.VISIBLE);
                    mConfirmRegLL.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Always takes the new application, but updates the screen only while showing. An Intent whose
     * "key" extra equals TAG is the reply to this view's own sync. A Status of 1, which is also
     * the default when the extra is missing, shows the network retry state. Any other value calls
     * verifyOfferStatus(true), which continues the polling loop.
     */
    @Override
    public void OnRefresh(LoanApplication loanApplication, Intent data) {
        Log.d(TAG, "OnRefresh");
        mLoanApplication = loanApplication;
        if (mIsShowing) {

            setupViews();

            if (data != null) {
                String key = data.getStringExtra("key");
                // This local variable shadows the status field; it holds the sync result, not the
                // panel phase.
                int status = data.getIntExtra("Status", 1);
                if (TextUtils.equals(key,TAG) ) {
                    if (status == 1) {
                        mRetryMsgTV.setText("Please check your network settings and retry");
                        mRetryMsgTV.setVisibility(View.VISIBLE);
                        mOfferProgress.setVisibility(View.GONE);
                        mParent.ShowActionText(true, "RETRY");
                        mParent.EnableActionText(true);
                        mOfferFetchFailed = true;
                    } else {
                        verifyOfferStatus(true);
                    }
                }
            }
        }



    }

    /**
     * Runs only when a location provider is enabled and no permission is still needed. It takes
     * the last known location at once if the client is connected, then asks for the best known
     * location; each callback overwrites mLocation with the newer fix.
     */
    private void setupLocationSearch() {
        if (isLocationAvailable() && !PermissionModel.isLocationPermissionRequired(mActivity)) {
            if (mLocationClient == null) {
                mLocationClient = WalnutLocationClient.getInstance(mContext);
            }
            //Try to get the last location
            if (mLocationClient.isConnected()) {
                Location lastLocation = mLocationClient.getLastKnownLocation();
                if (lastLocation != null) {
                    mLocation = lastLocation;
                }
            }

            //Request the best known location
            mLocationClient.getBestKnownLocation(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d(TAG, "location " + location);
                    mLocation = location;
                }
            });
        }
    }

    /**
     * True when either the GPS or the network provider is enabled. An exception from either check
     * counts as that provider being disabled.
     */
    private boolean isLocationAvailable() {

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignore) {
        }

        if (gps_enabled || network_enabled) {
            return true;
        }
        return false;
    }

    /**
     * Screen label for the current phase; any status other than 1 or 2 gives null. The terms label
     * matches the one passed to the feedback dialog.
     */
    public String getScreenName() {
        if (status == 1) {
            return "OfferTermsScreen";
        } else if (status == 2) {
            return "OTPScreen";
        }
        return null;
    }

    /**
     * True for offer statuses 1 and 2, the same codes on which verifyOfferStatus keeps polling.
     */
    public boolean isOfferInProgress() {
        return mLoanApplication.getOfferStatus() == 1
                || mLoanApplication.getOfferStatus() == 2;
    }


    /**
     * Records only whether the view had been inflated, stored under TAG as the key.
     */
    @Override
    public void saveState(Bundle outState) {
        if (mRootView != null) {
            outState.putBoolean(TAG, true);
        }
    }

    /**
     * Rebuilds the view when it existed before; GetView is the only step run here.
     */
    @Override
    public void restoreState(Bundle restoreState) {
        if (restoreState.getBoolean(TAG)) {
            GetView();
        }
    }

}
