/*
 * Builds the screen for a loan application with a scheduled visit. It shows the appointment's day,
 * date, month and time slot, the visit address and a footer message, and links to the FAQ and to
 * support email. The constructor inflates the layout, caches its views, wires the click listeners
 * and fills everything once. After that the parent drives the view through OnShow, OnHide and
 * OnRefresh, and a refreshed application is redrawn at once only while the view is showing. The
 * reschedule flag is read only inside setupView, so setting it takes effect at the next show or
 * refresh.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;

import java.util.Calendar;
import java.util.Locale;

public class LOCApplicationAcceptedView implements LOCRegistrationViewInterface {
    private static final String TAG = LOCApplicationAcceptedView.class.getSimpleName();

    private Context mContext;
    private LoanApplication mLoanApplication;
    private FrameLayout mRootView;
    private LOCRegistrationParentInterface mParent;

    private TextView mPickupMessageTV;
    private TextView mPrimeMessageTV;

    private TextView mAppointmentDay;
    private TextView mAppointmentDate;
    private TextView mAppointmentMonth;
    private TextView mAppointmentTime;
    private TextView mRescheduleAppointment;
    private TextView mFaqView;
    private TextView mHelpView;
    /**
     * Read only by setupView, and only when the application status is 5 or 4. Changing it does not
     * redraw anything by itself.
     */
    private boolean mRescheduleEnable = false;

    private TextView mAddressTV;
    private TextView mDaysLeftTV;

    public LOCApplicationAcceptedView(Context context, LoanApplication appl, LOCRegistrationParentInterface parent) {
        mContext = context;
        mLoanApplication = appl;
        mParent = parent;

        // Inflated with no parent. The parent container gets this root through GetView.
        mRootView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.loc_application_accepted_view, null);
        mRootView.findViewById(R.id.loc_application_accepted_parent).setBackgroundColor(ContextCompat.getColor(context, R.color.lending_blue));

        mPickupMessageTV = (TextView)mRootView.findViewById(R.id.loc_application_pickup_message);
        mPrimeMessageTV = (TextView)mRootView.findViewById(R.id.loc_application_prime_message);
        mAppointmentDay = mRootView.findViewById(R.id.apt_day);
        mAppointmentDate = mRootView.findViewById(R.id.apt_date);
        mAppointmentMonth = mRootView.findViewById(R.id.apt_month);
        mAppointmentTime = mRootView.findViewById(R.id.apt_time);
        mRescheduleAppointment = mRootView.findViewById(R.id.loc_application_reschedule_appointment);
        mRescheduleAppointment.setOnClickListener(mRescheduleApptClickListener);
        mAppointmentDay.setTextColor(mContext.getResources().getColor(R.color.white));
        mAppointmentDate.setTextColor(mContext.getResources().getColor(R.color.white));
        mAppointmentDate.setTextSize(20);
        mAppointmentDate.setTypeface(mAppointmentDate.getTypeface(), Typeface.BOLD);
        mAppointmentMonth.setTextColor(mContext.getResources().getColor(R.color.white));

        mAddressTV = (TextView) mRootView.findViewById(R.id.loc_application_address);
        mDaysLeftTV = (TextView) mRootView.findViewById(R.id.loc_application_days_left_message);

        mFaqView = mRootView.findViewById(R.id.loc_support_faq);
        mHelpView = mRootView.findViewById(R.id.loc_support_help);
        mFaqView.setOnClickListener(mFaqClickListener);
        mHelpView.setOnClickListener(mSupportEmailClickListener);

        // setupView dereferences mLoanApplication straight away, so the constructor needs a
        // non-null application.
        setupView();
    }

    /**
     * Only stores the flag. Call it before OnShow or OnRefresh for it to change the reschedule
     * link.
     */
    public void rescheduleEnable(boolean enable) {
        mRescheduleEnable = enable;
    }

    @Override
    public View GetView() {
        return mRootView;
    }

    @Override
    public void OnAction() {
        // OnShow labels the parent's action text "DONE", and pressing it lands here, which just
        // reports completion back to the parent.
        mParent.OnActionDone();
    }

    /**
     * Lets OnRefresh skip redrawing while hidden. OnShow redraws unconditionally, so a hidden view
     * catches up when shown again.
     */
    private boolean mIsShowing = false;
    @Override
    public void OnShow() {
        Log.d(TAG, "OnShow");
        mParent.ShowActionText(true, "DONE");
        mIsShowing = true;
        setupView();
    }

    @Override
    public void OnHide() {
        Log.d(TAG, "OnHide");
        mIsShowing = false;
    }

    @Override
    public void OnRefresh(LoanApplication appl, Intent intent) {
        Log.d(TAG, "OnRefresh");
        // The new application is kept even while hidden, so the next OnShow draws the latest data.
        mLoanApplication = appl;
        if (mIsShowing) {
            setupView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Do nothing
    }

    /**
     * Writes the views in an order where later steps override earlier ones. The pickup message and
     * the "Visit scheduled on" label are set first and replaced for status 7. The footer HTML is
     * set before the status-7 message, which replaces it. The address and the reschedule link are
     * written only in some cases, so otherwise they keep whatever was there before.
     */
    private void setupView() {
        mPickupMessageTV.setVisibility(View.VISIBLE);
        String lblText = mContext.getResources().getString(R.string.loan_application_getting_ready_title);
        mPickupMessageTV.setText(lblText);

        // The stored value is epoch milliseconds, read in the device's default time zone. Day and
        // month names are forced to English; for example, a Tuesday 5 March gives "Tue", "5",
        // "Mar".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mLoanApplication.getAppointmentDate());
        mAppointmentDay.setText(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH));
        mAppointmentDate.setText(String.valueOf(calendar.get(Calendar.DATE)));
        mAppointmentMonth.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));
        mAppointmentTime.setText(mLoanApplication.getAppointmentSlot());
        mDaysLeftTV.setText("Visit scheduled on");
        if (mLoanApplication.getAppointmentAddress() != null && !TextUtils.isEmpty(mLoanApplication.getAppointmentAddress().getCompleteAddress())) {
            mAddressTV.setText(mLoanApplication.getAppointmentAddress().getCompleteAddress());
        }

        // The footer text comes from LOCStrings and is parsed as HTML. LinkMovementMethod makes
        // any links in it tappable.
        if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mApplicationAcceptedFooter)) {
            String html = LOCStrings.getInstance(mContext).mApplicationAcceptedFooter;
            mPrimeMessageTV.setMovementMethod(LinkMovementMethod.getInstance());
            mPrimeMessageTV.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
        }

        // For status 7, a non-null status message replaces the footer, the label changes to "Visit
        // completed on" and the pickup message is hidden.
        if (mLoanApplication.getStatus() == 7) {
            if (mLoanApplication.getStatusMsg() != null) {
                mPrimeMessageTV.setText(mLoanApplication.getStatusMsg());
            }
            mDaysLeftTV.setText("Visit completed on");
            mPickupMessageTV.setVisibility(View.GONE);
        }

        // For statuses 5 and 4, the link follows mRescheduleEnable. For any other status its
        // visibility is left unchanged.
        if (mLoanApplication.getStatus() == 5 ||
                mLoanApplication.getStatus() == 4) {
            mRescheduleAppointment.setVisibility(mRescheduleEnable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // Stores a flag under the TAG key when the root view exists. restoreState reads the same
        // key.
        if (mRootView != null)
            outState.putBoolean(TAG, true);
    }

    @Override
    public void restoreState(Bundle inState) {
        if (inState.getBoolean(TAG)) {
            GetView();
        }
    }

    @Override
    public void OnDestroy() {
    }


    /**
     * The cast requires the constructor's context to be an Activity. The result comes back to that
     * Activity with request code 4517.
     */
    private View.OnClickListener mRescheduleApptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Activity) mContext).startActivityForResult(LOCRescheduleAppointmentActivity.launchIntent(mContext, mLoanApplication.getUUID()), 4517);
        }
    };

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LOCUtil.launchLOCEmailIntent(mContext, mLoanApplication, "post_appointment");
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Started without a result, unlike the reschedule flow.
            mContext.startActivity(LOCInformationActivity.launchLOCFAQIntent(mContext));
        }
    };

}
