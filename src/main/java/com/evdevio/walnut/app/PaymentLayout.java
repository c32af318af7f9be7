/*
 * Drives the payments tab of the main screen's bottom bar: it inflates the tab's body, binds the
 * activity's top send/receive bar, and keeps both in line with stored preferences and the local
 * database. The constructor finds every view, calls setupTopView and registers a local broadcast
 * receiver; later broadcasts rerun setupTopView and notifyDataSetChanged. notifyDataSetChanged
 * reloads the recent transactions, picks each one's color, switches between the unverified, empty
 * and list states, and may start an async discount fetch that fills the coupon card. onShow and
 * onHide toggle visibility and the scroll shadow, and onDestroy unregisters the receiver.
 */
package com.evdevio.walnut.app;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscounts;
import com.bumptech.glide.Glide;
import com.evdevio.walnut.app.adapters.PaymentTransactionAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.components.Promotion;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.Instrument;
import com.evdevio.walnut.app.payments.OffersActivity;
import com.evdevio.walnut.app.payments.PaymentHistoryActivity;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.payments.PaymentsApi;
import com.evdevio.walnut.app.payments.components.PaymentDiscount;
import com.evdevio.walnut.app.views.Info;
import com.linearlistview.LinearListView;
import com.roughike.bottombar.BottomBarTab;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Built once by MainActivity with its inflater; the owning activity must call onDestroy so the
 * receiver registered in the constructor is released.
 */
public class PaymentLayout implements MainActivity.BottomBarLayouts{

    private static final String TAG = PaymentLayout.class.getSimpleName();

    private View mBottomView;
    private View mTopView;
    private MainActivity mActivity;

    /**
     * Backing list handed to the adapter at construction; it is cleared and refilled in place,
     * never reassigned, so the adapter keeps seeing the same instance.
     */
    private ArrayList<PaymentTransaction> mPayments;
    private PaymentTransactionAdapter.PaymentAdapter mPaymentAdapter;

    private View mSendMoneyContainer, mReceiveMoneyContainer;
    /**
     * Read from preferences in setupTopView; notifyDataSetChanged uses it to decide whether to
     * recolor the send and receive labels.
     */
    private boolean mDirectPayEnabled = false;

    private LinearLayout mPromotionView;
    private CardView mPromotionContainer;
    private View mEmptyState = null;
    private TextView mIntroOffertext = null;
    private View mIntroOfferContainer = null;
    private View mSeeAllView;

    private SharedPreferences sp;
    /**
     * Set by onShow and cleared by onHide; setUnreadBadge shows no unread badge while this is
     * true.
     */
    public boolean isShowing = false;

    private Info mUnverifiedInfo;
    private ImageView mEmptyStateImage;
    private TextView mSubMessage;
    private DBHelper mDBHelper;

    private NestedScrollView mNestedScrollView;
    private View shadow;

    private CardView mRecentDiscount;
    private TextView mDiscountTitle, mDiscountDescription, mDiscountAmount;
    private ImageView mDiscountCancel;
    private LinearLayout mMoreCoupons, mUseThisCoupon;

    private CardView mPaymentContainerCV;
    private ProgressBar mFetchingPaymentsPB;
    private LinearListView mPaymentList;
    private View mPaymentLayoutToolbar;
    /**
     * Currency format from the application, used to print the coupon card's discount amount.
     */
    private NumberFormat nf;
    /**
     * Integer instance with grouping off and exactly two fraction digits, so 1234.5 formats as
     * "1234.50" and 1234567 as "1234567.00".
     */
    private NumberFormat nf4;
    private int mYouOweColor, mYouGetColor, mDefaultColor, mWhiteColor;

    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Routes local broadcasts by action: payment and transaction updates reload the list, a config
     * update also rebuilds the top bar first, and the in-progress action toggles the fetch
     * spinner.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "onReceive"+ intent + " " + intent.getExtras());
            // The action can be null for an arbitrary intent, so the literal is the receiver of
            // equals to avoid a NullPointerException.
            if(("walnut.app.WALNUT_UPDATE_PAYMENT".equals(intent.getAction())) ||
                    ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())))
            {
                notifyDataSetChanged();
            }
            else if("walnut.app.WALNUT_UPDATE_PAYMENT_CONFIG".equals(intent.getAction()))
            {
                setupTopView();
                notifyDataSetChanged();
            }
            else if("walnut.app.WALNUT_UPDATE_PAYMENT_IN_PROGRESS".equals(intent.getAction()))
            {
                // When a fetch starts, the list is refreshed from the database before the spinner
                // shows, so already stored rows appear while the fetch runs; a missing extra
                // counts as not started and hides the spinner.
                if(intent.getBooleanExtra("Started", false))
                {
                    notifyDataSetChanged();
                    mFetchingPaymentsPB.setVisibility(View.VISIBLE);
                }
                else
                    mFetchingPaymentsPB.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Views are looked up in a fixed order: setupTopView touches the empty-state image, the
     * unverified info, the payment card and the intro offer views, so those fields must be
     * assigned before it runs, and the receiver is registered last so no broadcast can reach
     * half-initialised fields.
     */
    public PaymentLayout(final MainActivity activity, final LayoutInflater inflater){
        Log.d(TAG,"---------- onCreate --------");

        mActivity = activity;
        // The two-digit plain formatter is built from the integer instance, whose fraction limits
        // are then raised from zero to two.
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        nf4 = NumberFormat.getIntegerInstance();
        nf4.setGroupingUsed(false);
        nf4.setMaximumFractionDigits(2);
        nf4.setMinimumFractionDigits(2);
        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mDBHelper = DBHelper.getInstance(mActivity);

        mYouOweColor = ContextCompat.getColor(activity, R.color.indicator_3);
        mYouGetColor = ContextCompat.getColor(activity, R.color.indicator_1);
        mDefaultColor = ContextCompat.getColor(activity, R.color.grey);
        mWhiteColor = ContextCompat.getColor(activity, R.color.white);


        mBottomView = inflater.inflate(R.layout.payment_layout, null);
        // Storing this object on the view's tag lets code that holds only the bottom view get back
        // to this layout.
        mBottomView.setTag(this);

        mEmptyStateImage = (ImageView) mBottomView.findViewById(R.id.empty_state);

        mEmptyState = mBottomView.findViewById(R.id.empty_state_text_container);
        mUnverifiedInfo = (Info) mBottomView.findViewById(R.id.payment_unverified_info);
        mSubMessage = (TextView) mBottomView.findViewById(R.id.payment_unverified_sub_message);
        // The underline tag is turned into a Spanned so the same underlined "how it works" text
        // can be shown both inside the info view and as a separate link, both opening the same
        // dialog.
        String subMsg = "<u>" + mActivity.getString(R.string.payment_how_it_works) + "</u>";
        Spanned subMessageStr = Html.fromHtml(subMsg);

        mUnverifiedInfo.setSpannedSubMessage(subMessageStr);
        mUnverifiedInfo.setSubMessageClickAction(mHowItWorksListener);

        mSubMessage.setText(subMessageStr);
        mSubMessage.setOnClickListener(mHowItWorksListener);

        // The info action first asks for phone verification when it is still required; only when
        // it is not and no payment method is enabled does it show a toast, and otherwise the click
        // does nothing.
        mUnverifiedInfo.SetOnActionClickListener(new Info.OnActionClickListener() {
            @Override
            public void OnActionClick(View view) {
                if(Otp.isVerificationRequired(mActivity))
                {
                    Intent intent = OtpActivity.launchIntentForPhoneVerification(mActivity, "VerifyForPayment");
                    mActivity.startActivityForResult(intent, 4481);
                }
                else if(!WalnutApp.getInstance().isAnyPaymentEnabled())
                {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.payment_not_enabled), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shadow Code Start

        shadow = mBottomView.findViewById(R.id.shadow);

        mNestedScrollView = (NestedScrollView) mBottomView.findViewById(R.id.scrollView);

        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                // Shadow opacity grows linearly with the vertical scroll: at 0 px it is fully
                // transparent, at 50 px alpha is 0.5 and at 100 px it is fully opaque.
                float alpha = (float)scrollY * 0.01f;
                AnimateShadowOnScroll(shadow, alpha);

            }
        });

        // Shadow Code Ends

        mRecentDiscount = (CardView) mBottomView.findViewById(R.id.payment_coupon_discount_container);
        mDiscountTitle = (TextView) mBottomView.findViewById(R.id.payment_coupon_discount_title);
        mDiscountDescription = (TextView) mBottomView.findViewById(R.id.payment_coupon_discount_description);
        mDiscountAmount = (TextView) mBottomView.findViewById(R.id.payment_coupon_discount_amount);
        mDiscountCancel = (ImageView) mBottomView.findViewById(R.id.payment_coupon_discount_cancel_icon);
        mMoreCoupons = (LinearLayout) mBottomView.findViewById(R.id.payment_coupon_discount_more_coupons_btn);
        mUseThisCoupon = (LinearLayout) mBottomView.findViewById(R.id.payment_coupon_discount_use_this_coupon_btn);

        // The use-coupon button reads its discount from its view tag, which
        // setupCouponDiscountView sets before it makes the card visible.
        mDiscountCancel.setOnClickListener(mCancelDiscountClickListener);
        mMoreCoupons.setOnClickListener(mMoreDiscountClickListener);
        mUseThisCoupon.setOnClickListener(mUseDiscountClickListener);

        // Payments
        mPaymentContainerCV = (CardView) mBottomView.findViewById(R.id.payment_storage_container);
        mFetchingPaymentsPB = (ProgressBar) mBottomView.findViewById(R.id.fetching_payments_pb);

        mPayments = new ArrayList<PaymentTransaction>();

        mPaymentList = (LinearListView) mBottomView.findViewById(R.id.payment_list);
        // The cards map is read once here and given to the adapter; later card changes are not
        // reflected in it.
        HashMap<String, Instrument> mCardsMap = mDBHelper.getCardsMap();
        mPaymentAdapter = new PaymentTransactionAdapter.PaymentAdapter(activity, mPayments, mCardsMap, null, true);
        mPaymentList.setAdapter(mPaymentAdapter);
        mPaymentAdapter.setOnItemClickListener(mPaymentClickListener);

        mSeeAllView = mBottomView.findViewById(R.id.see_all_payments_container);
        mSeeAllView.setOnClickListener(mSeeAllClickListener);

        // Payment Invite
        mIntroOfferContainer = mBottomView.findViewById(R.id.payment_intro_offer_container);
        mIntroOffertext = (TextView) mBottomView.findViewById(R.id.payment_intro_offer);

        // mTopView comes from the activity, not from the inflated layout, so the activity's
        // content view must already contain the top container when this runs.
        setupTopView();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_INSTRUMENTS");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_CONFIG");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_IN_PROGRESS");

        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);

    }

    public View getBottomView(){
        return mBottomView;
    }

    /**
     * Creates a fresh empty view on every call and keeps it; onShow and onHide dereference it, so
     * this must be called before either of them.
     */
    public View getToolbarView(){
        mPaymentLayoutToolbar = new View(mActivity);
        return mPaymentLayoutToolbar;
    }

    public View getTopView(){
        return mTopView;
    }

    /**
     * Shows the body, the placeholder toolbar and the shadow, and when phone verification is no
     * longer required but the payment user is not registered yet, pushes the user's registration
     * id to the backend in the background.
     */
    @Override
    public void onShow(){

        mBottomView.setVisibility(View.VISIBLE);
        mPaymentLayoutToolbar.setVisibility(View.VISIBLE);
        displayShadow(true);

        if(!Otp.isVerificationRequired(mActivity) && !WalnutApp.getInstance().isPaynimoUserRegistered())
        {
            String regid = WalnutApp.getRegistrationId(mActivity);
            mActivity.updateWalnutUserInBackground(mActivity, regid);
        }

        isShowing = true;
    }

    @Override
    public void resetScrollview() {
        mNestedScrollView.smoothScrollTo(0, 0);
    }

    /**
     * The shadow is faded out before the views are hidden; its own animation listener sets it to
     * GONE when the fade ends.
     */
    @Override
    public void onHide(){

        displayShadow(false);
        mPaymentLayoutToolbar.setVisibility(View.GONE);
        mBottomView.setVisibility(View.GONE);
        isShowing = false;
    }

    /**
     * Each row's tag is the adapter's holder; rows without a transaction ignore the click, and
     * others open the details screen by the transaction UUID.
     */
    private View.OnClickListener mPaymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            PaymentTransactionAdapter.TxnHolder holder = (PaymentTransactionAdapter.TxnHolder) view.getTag();
            if(holder.paymentTxn != null)
            {
                mActivity.startActivity(UPIPaymentDetailsActivity.launchIntent(mActivity, holder.paymentTxn.getUUID()));
            }
        }
    };

    /**
     * Send and receive only start the contact picker once phone verification is done; before that
     * the click is silently ignored.
     */
    private View.OnClickListener mSendMoneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(!Otp.isVerificationRequired(mActivity))
                mActivity.startActivityForResult(PickContactActivity.launchSendMoneyIntent(mActivity), 4473);
        }
    };

    private View.OnClickListener mReceiveMoneyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(!Otp.isVerificationRequired(mActivity))
                mActivity.startActivityForResult(PickContactActivity.launchRequestMoneyIntent(mActivity), 4475);
        }
    };

    private View.OnClickListener mSeeAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mActivity.startActivity(PaymentHistoryActivity.launchIntent(mActivity));
        }
    };

    /**
     * Fills the promotion card from the promotion's popup data and wires its buttons; a whole-card
     * click behaves like the call-to-action button.
     */
    public void onShowPromotion(final Promotion promotion)
    {
        mPromotionContainer = (CardView) mBottomView.findViewById(R.id.promotion_popup_container);
        // Old children are removed first so calling this again replaces the previous promotion
        // instead of stacking a second one.
        mPromotionContainer.removeAllViews();
        mPromotionContainer.setVisibility(View.VISIBLE);

        mPromotionView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.payment_promotion_layout, null);
        ((TextView) mPromotionView.findViewById(R.id.promotion_title)).setText(promotion.getPromotionPopup().getTitle());
        ((TextView) mPromotionView.findViewById(R.id.promotion_description)).setText(promotion.getPromotionPopup().getText());
        ((TextView) mPromotionView.findViewById(R.id.promotion_button)).setText(promotion.getPromotionPopup().getButtonText());
        Glide.with(mActivity).load(promotion.getPromotionPopup().getImageUrl())
                .into((ImageView) mPromotionView.findViewById(R.id.promotion_image));

        // Dismissing a cancellable promotion hides the card and records its UUID in preferences,
        // so other code can skip it later.
        if(promotion.getPromotionPopup().isCancellable())
        {
            mPromotionView.findViewById(R.id.promotion_cross).setVisibility(View.VISIBLE);
            mPromotionView.findViewById(R.id.promotion_cross).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPromotionContainer.setVisibility(View.GONE);
                    Promotion.addToCancelledPromotions(sp, promotion.getPromotionUUID());
                }
            });
        }
        else
        {
            mPromotionView.findViewById(R.id.promotion_cross).setVisibility(View.GONE);
        }

        // Unverified users go through phone verification with the promotion UUID passed along;
        // verified users go straight to the GIF picker with the promotion.
        mPromotionView.findViewById(R.id.promotion_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Otp.isVerificationRequired(mActivity))
                {
                    Intent intent = OtpActivity.launchIntentForPromotionPhoneVerification(mActivity, promotion.getPromotionUUID());
                    mActivity.startActivityForResult(intent, 4486);
                }
                else
                {
                    mActivity.startActivityForResult(SelectGifActivity.launchIntent(mActivity, promotion), 4485);
                }
            }
        });

        // callOnClick runs the button's listener directly, so the card and the button take the
        // same verification path.
        mPromotionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPromotionView.findViewById(R.id.promotion_button).callOnClick();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPromotionContainer.addView(mPromotionView, params);
    }

    /**
     * Rebuilds the top send/receive bar and the verification-dependent parts of the body from
     * preferences; called from the constructor and on config broadcasts.
     */
    private void setupTopView() {

        // With the flag off both action containers are hidden and only the sub text shows, so
        // their click listeners are never needed.
        mDirectPayEnabled = sp.getBoolean("Pref-RequestMoneyFlag", false);
        mTopView = mActivity.findViewById(R.id.layout_payment_top_container);

        mSendMoneyContainer = mTopView.findViewById(R.id.pay_container);
        mReceiveMoneyContainer = mTopView.findViewById(R.id.receive_container);

        if(mDirectPayEnabled)
        {
            mSendMoneyContainer.setVisibility(View.VISIBLE);
            mReceiveMoneyContainer.setVisibility(View.VISIBLE);
            mTopView.findViewById(R.id.pay_sub_text).setVisibility(View.GONE);

            mSendMoneyContainer.setOnClickListener(mSendMoneyClickListener);
            mReceiveMoneyContainer.setOnClickListener(mReceiveMoneyClickListener);
        }
        else
        {
            mTopView.findViewById(R.id.pay_sub_text).setVisibility(View.VISIBLE);
            mSendMoneyContainer.setVisibility(View.GONE);
            mReceiveMoneyContainer.setVisibility(View.GONE);
        }

        // An unverified owner sees the empty-state image, the verify prompt and, if a non-empty
        // offer text is stored, the intro offer; the payment list card is hidden until
        // verification.
        Boolean verified = sp.getBoolean("Pref-OwnerVerified", false);

        if(!verified)
        {
            if(mDirectPayEnabled)
            {
                ((TextView)mTopView.findViewById(R.id.send_money)).setTextColor(mDefaultColor);
                ((TextView)mTopView.findViewById(R.id.receive_money)).setTextColor(mDefaultColor);
            }
            mEmptyStateImage.setVisibility(View.VISIBLE);
            mUnverifiedInfo.setVisibility(View.VISIBLE);
            mPaymentContainerCV.setVisibility(View.GONE);

            // A null or empty offer text both hide the intro offer container, so a blank
            // preference never shows an empty banner.
            String offerText = sp.getString("Pref-PaymentP2POffer", null);
            if(!TextUtils.isEmpty(offerText))
            {
                mIntroOffertext.setText(offerText);
                mIntroOfferContainer.setVisibility(View.VISIBLE);
            }
            else
                mIntroOfferContainer.setVisibility(View.GONE);
        }
        else
        {
            mEmptyStateImage.setVisibility(View.GONE);
            mUnverifiedInfo.setVisibility(View.GONE);
            mIntroOfferContainer.setVisibility(View.GONE);
            mPaymentContainerCV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads transactions from the database and recomputes every visibility state and the badge;
     * it runs on construction-time broadcasts and whenever payment data changes, and it may start
     * a network fetch for discounts at the end.
     */
    public void notifyDataSetChanged() {

        Log.d(TAG, "------notifyDataSetChanged------- mActivity : " + mActivity);

        // Clearing before addAll makes each call replace the list rather than append duplicates of
        // rows already loaded.
        mPayments.clear();
        mPayments.addAll(mDBHelper.getAllPaymentTxnsSorted(new int[]{PaymentTransaction.TXN_PULL_INITIATED}, "5", true));

        // A color index is chosen from the first reference present: statement UUID, then account
        // UUID, then receiver card UUID. Only that first source is tried, so a transaction whose
        // statement UUID is set but not found keeps its color and the account is never checked.
        for (PaymentTransaction txn : mPayments) {

            if(txn.getWalnutStmtUUID() != null)
            {
                Statement stmt = mDBHelper.getStatementByUUID(txn.getWalnutStmtUUID());
                if(stmt != null)
                {
                    txn.accountColorIndex = stmt.getAccountColorIndex();
                }

            }
            else if(!TextUtils.isEmpty(txn.getWalnutAccountUUID())) {

                Account account = mDBHelper.getAccountByUUID(txn.getWalnutAccountUUID(), true);
                if (account != null) {
                    txn.accountColorIndex = account.getColorIndex();
                }

            }
            else if(!TextUtils.isEmpty(txn.getReceiverCardUUID())) {

                Instrument instrument = mDBHelper.getCardByUUID(txn.getReceiverCardUUID());
                if(instrument != null)
                {
                    txn.accountColorIndex = (int) instrument._id;
                }

            }
        }

        // The adapter is told about the refreshed list by passing the list view it should redraw.
        mPaymentAdapter.notifyDataSetChanged(mPaymentList);

        Boolean verified = sp.getBoolean("Pref-OwnerVerified", false);

        // Without verification no badge is shown at all, whatever the unread times are.
        if(!verified)
        {
            mEmptyStateImage.setVisibility(View.VISIBLE);
            mUnverifiedInfo.setVisibility(View.VISIBLE);

            String offerText = sp.getString("Pref-PaymentP2POffer", null);
            if(!TextUtils.isEmpty(offerText))
            {
                mIntroOffertext.setText(offerText);
                mIntroOfferContainer.setVisibility(View.VISIBLE);
            }
            else
                mIntroOfferContainer.setVisibility(View.GONE);

            BottomBarTab paymentsTab = mActivity.mBottomBar.getTabWithId(R.id.payments);
            paymentsTab.removeBadge();
        }
        else
        {
            mEmptyStateImage.setVisibility(View.GONE);
            mUnverifiedInfo.setVisibility(View.GONE);

            // For a verified owner with no transactions the empty state replaces the list card and
            // the intro offer may appear; with at least one transaction the offer is hidden and
            // the unread badge is recomputed.
            if (mPayments.size() == 0) {

                mEmptyState.setVisibility(View.VISIBLE);
                mPaymentContainerCV.setVisibility(View.GONE);
                String offerText = sp.getString("Pref-PaymentP2POffer", null);
                if(!TextUtils.isEmpty(offerText))
                {
                    mIntroOffertext.setText(offerText);
                    mIntroOfferContainer.setVisibility(View.VISIBLE);
                }
                else
                    mIntroOfferContainer.setVisibility(View.GONE);
            }

            else {

                mIntroOfferContainer.setVisibility(View.GONE);
                mEmptyState.setVisibility(View.GONE);
                mPaymentContainerCV.setVisibility(View.VISIBLE);
                // Send and receive labels are turned white only here, once a verified owner has
                // transactions; setupTopView greys them for unverified owners.
                if (mDirectPayEnabled) {
                    ((TextView) mTopView.findViewById(R.id.send_money)).setTextColor(mWhiteColor);
                    ((TextView) mTopView.findViewById(R.id.receive_money)).setTextColor(mWhiteColor);

                }
                setUnreadBadge();
            }
        }
        // The discount card stays hidden when discounts are disabled, when the user dismissed it,
        // or when Otp.getSelf() returns null; only otherwise is a fetch started, and the card's
        // visibility is then set by the callback.
        boolean isDiscountEnabled = sp.getBoolean("Pref-PaymentDiscountReferralEnabled", OffersActivity.DISCOUNT_ENABLED_DEFAULT);
        boolean isDiscountCardCancelled = sp.getBoolean("Pref-PaymentDiscountCardCancelled", false);

        if(!isDiscountEnabled || isDiscountCardCancelled || Otp.getSelf() == null) {
            mRecentDiscount.setVisibility(View.GONE);
        }
        else {
            loadOffers();
        }

    }

    /**
     * Dismissing the coupon card is stored in preferences, so later refreshes keep it hidden; the
     * user is then pointed to the drawer where offers remain reachable.
     */
    private View.OnClickListener mCancelDiscountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            sp.edit().putBoolean("Pref-PaymentDiscountCardCancelled", true).apply();
            mRecentDiscount.setVisibility(View.GONE);

            mActivity.openNavigationDrawer();
            Toast.makeText(mActivity, "Check offers here", Toast.LENGTH_LONG).show();
        }
    };

    private View.OnClickListener mMoreDiscountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mActivity.startActivityForResult( new Intent(mActivity,OffersActivity.class), 4484);
        }
    };

    /**
     * The tag holds the discount shown on the card, set by setupCouponDiscountView, and is passed
     * on to start a payment with it.
     */
    private View.OnClickListener mUseDiscountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final WalnutMPaymentDiscount discount = (WalnutMPaymentDiscount) v.getTag();

            PaymentUtil.launchPayment(mActivity, discount);
        }
    };

    /**
     * setAlpha is skipped when the value is unchanged, which saves redundant invalidations during
     * repeated scroll callbacks.
     */
    private void AnimateShadowOnScroll(View shadow, float alphaValue)
    {
        if(shadow.getAlpha() != alphaValue)
            shadow.setAlpha(alphaValue);
    }

    /**
     * Showing animates the shadow to the opacity matching the current scroll; hiding fades it to
     * zero and only then sets it GONE.
     */
    public void displayShadow(boolean bool)
    {
        if(bool) {

            // Uses the same 0.01-per-pixel scale as the scroll listener, so a view shown at scroll
            // 30 fades to alpha 0.3.
            float alphaValue = (float) mNestedScrollView.getScrollY() * 0.01f;
            // Clearing the listener stops a pending hide listener from setting the shadow GONE
            // after it has been shown again.
            shadow.animate().setListener(null);
            shadow.animate().alpha(alphaValue);
            shadow.setVisibility(View.VISIBLE);
        }
        else {

            // The hide listener removes itself after setting GONE, so later show animations on the
            // same animator are unaffected.
            shadow.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    shadow.setVisibility(View.GONE);
                    shadow.animate().setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            shadow.animate().alpha(0f);
        }
    }

    /**
     * Unregisters the receiver registered in the constructor; it should be called once when the
     * owning activity is destroyed.
     */
    public void onDestroy()
    {
        if(mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
    }

    /**
     * Shows a dialog with the "how it works" text and a single button that just closes it.
     */
    private View.OnClickListener mHowItWorksListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
            builder.setTitle("Walnut Pay");
            builder.setMessage(mActivity.getResources().getString(R.string.payment_how_it_works_message))
                    .setPositiveButton(R.string.got_it, null);
            builder.show();

        }
    };

    /**
     * Shows the payments tab badge only when a payment method is enabled, the unread time is later
     * than the read time, the bottom bar is not at position 3 and this tab is not showing; in
     * every other case the badge is removed.
     */
    private void setUnreadBadge() {

        if(WalnutApp.getInstance().isAnyPaymentEnabled())
        {
            long readPTTime = sp.getLong("Pref-ReadPaymentTransactionsTime", 0);
            long unreadPTTime = sp.getLong("Pref-UnreadPaymentTransactionsTime", 0);

            Log.d(TAG, "Payment Read Time " + readPTTime + " Unread Time " + unreadPTTime + " isShowing : " + isShowing);

            // With read time 1000 and unread time 2000 while another tab is current and this
            // layout is hidden, the badge is set; if either stored time is missing it defaults to
            // 0, so unread 0 never exceeds read.
            if((unreadPTTime > readPTTime) && (mActivity.mBottomBar.getCurrentTabPosition() != 3) && !isShowing) {

                BottomBarTab paymentsTab = mActivity.mBottomBar.getTabWithId(R.id.payments);
                paymentsTab.setBadgeBackgroundColor(ContextCompat.getColor(mActivity, R.color.badge_background));
                paymentsTab.setBadgeCount(0);
            }
            else
            {
                BottomBarTab paymentsTab = mActivity.mBottomBar.getTabWithId(R.id.payments);
                paymentsTab.removeBadge();
            }
        }
        else
        {
            BottomBarTab paymentsTab = mActivity.mBottomBar.getTabWithId(R.id.payments);
            paymentsTab.removeBadge();
        }

    }

    /**
     * Requests all discounts asynchronously; the callback fills each discount's absolute amount
     * and hands the list to setupCouponDiscountView, which decides whether the coupon card is
     * shown.
     */
    private void loadOffers() {

        PaymentsApi.getDiscount(mActivity, "all", null, new PaymentsApi.OnCompleteListenerHelper() {

            @Override
            public void OnComplete(int status, Object data) {
                super.OnComplete(status, data);

                // Stays null on null data or an error status, so the card is hidden in those
                // cases.
                List<WalnutMPaymentDiscount> discountList = null;
                if(data != null) {

                    WalnutMPaymentDiscounts discounts = (WalnutMPaymentDiscounts) data;
                    // A status of 1 marks an error: its message is shown as a toast and no
                    // discounts are used.
                    if (discounts.getStatus() == 1)//error
                    {
                        Toast.makeText(mActivity, discounts.getError(), Toast.LENGTH_SHORT).show();
                    }
                    else {

                        discountList = discounts.getDiscounts();

                        // Each discount's absolute amount is computed once and stored on it, so
                        // sorting and display can use a single number.
                        if(discountList != null)
                        for(WalnutMPaymentDiscount discount : discountList)
                        {
                            double discountVal = PaymentDiscount.getDiscountAbsoluteAmount(discount);
                            discount.setDiscountAbsoluteAmount(discountVal);
                        }
                    }
                }

                setupCouponDiscountView(discountList);
        }
        });
    }

    /**
     * Shows the first discount after sorting on the coupon card and tags the use button with it; a
     * null or empty list hides the card.
     */
    private void setupCouponDiscountView(List<WalnutMPaymentDiscount> discounts) {

        if(null != discounts && discounts.size() > 0) {

            // The sort runs in place on the list from the callback, so discounts.get(0) below
            // reads its first element after sorting.
            DiscountLayout.sortByAmount((ArrayList) discounts);

            WalnutMPaymentDiscount discount = discounts.get(0);

            mDiscountTitle.setText(discount.getTitle());
            mDiscountDescription.setText(discount.getDescription());
            // The amount is computed again from the discount rather than read from the stored
            // value, then printed with the currency format.
            mDiscountAmount.setText(nf.format(PaymentDiscount.getDiscountAbsoluteAmount(discount)));

            mUseThisCoupon.setTag(discount);

            mRecentDiscount.setVisibility(View.VISIBLE);
        }
        else {
            mRecentDiscount.setVisibility(View.GONE);
        }
    }
}
