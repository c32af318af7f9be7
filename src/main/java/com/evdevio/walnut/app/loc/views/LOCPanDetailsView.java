/*
 * Runs one step of a loan registration flow. The step collects a PAN card number, a phone number
 * and a city, and when no PAN name comes back it also collects a first name, last name and gender;
 * each change is written into the shared LoanApplication and the DBHelper. GetView builds and
 * wires the views once, then OnShow and OnRefresh re-render from the application through
 * setupViews, which hands the PAN section to setupPancard. PAN edits, a city choice or an action
 * press start a LOCService sync, whose result returns through OnRefresh as an intent whose "key"
 * and "Status" extras choose between a retry state, a re-render and advancing through the parent's
 * OnActionDone. Four boolean flags carry state between these calls, and GetView must run before
 * the other lifecycle methods because they use the views it creates.
 */
package com.evdevio.walnut.app.loc.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutLocationClient;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCStrings;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.google.android.gms.location.LocationListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.linearlistview.LinearListView;

import java.util.ArrayList;

/**
 * Construction stores only the collaborators; every view field below stays null until GetView
 * inflates the layout.
 */
public class LOCPanDetailsView implements LOCRegistrationViewInterface {

    private static final String TAG = "LOCPanDetailsView";

    private Context mContext;

    private LoanApplication mLoanApplication;
    private LOCRegistrationParentInterface mParent;

    private FrameLayout mRootView;

    private EditText mPanNoET;

    private View mFooter;

    private String mNumber;
    private FrameLayout mPhoneNoContainerFL;
    private EditText mPhoneNumberET;
    private TextView mTitle;
    private TextView mMessage;
    private LinearLayout mPanDetails;
    private EditText mPanFirstName;
    private EditText mPanLastName;

    private ProgressBar mPancardProgress;
    private ProgressBar mPhoneProgress;
    private ProgressBar mCityProgress;
    private TextView mCityMessage;

    private SharedPreferences sp;
    private LayoutInflater mInflater;

    private DBHelper mDbhelper;

    /**
     * Set by OnShow and cleared by OnHide. It gates OnRefresh, the gender listener and the city
     * check at the end of setupViews, so refreshes that arrive while another step is visible only
     * swap the application reference.
     */
    private boolean mIsShowing = false;
    /**
     * Set in OnRefresh when a sync keyed with TAG fails while the PAN is unverified and no phone
     * fetch is pending. setupPancard then shows RETRY, OnAction routes to updatePanCard, and
     * updatePanCard clears it again.
     */
    private boolean mPanFetchFailed = false;
    /**
     * Set in OnAction when a changed phone number must be synced at offer status 3 or 4.
     * setupPhoneFaildView reads it to either re-enable the inputs after a failure or finish the
     * step after a success.
     */
    private boolean mPhoneNoFetching = false;
    /**
     * Set when the "Other" city is picked and a sync starts. It is cleared either by a failed
     * refresh or by a successful one that confirms the city is still OTHER_CITY.
     */
    private boolean mSyncOtherCity = false;
    private LinearLayout mPanPhoneDetails;

    private LinearLayout mGenderContainer;
    private TextView mFaqView;
    private TextView mHelpView;
    private RadioGroup mGenderGroup;
    private RadioButton mGenderFemale;
    private RadioButton mGenderMale;
    private LinearListView mCityListView;
    /**
     * Backs mCityAdapter and is edited in place by showCityView. List positions from the click
     * listener therefore index this filtered list, not mSupportedAllCities.
     */
    private ArrayList<String> mSupportedCities;
    private ArrayAdapter<String> mCityAdapter;
    /**
     * Unfiltered copy of the city list that showCityView rebuilds mSupportedCities from each time
     * the list opens.
     */
    private ArrayList<String> mSupportedAllCities;
    /**
     * Sentinel city name compared with TextUtils.equals throughout. Choosing it hides the PAN and
     * phone block and starts a location-tagged sync instead of enabling the action.
     */
    public static String OTHER_CITY = "Other";
    private LinearLayout mCityLL;
    private TextView mCityTitle;
    private TextView mCityName;
    private ImageButton mCityExpandBtn;
    private InputMethodManager mInputMethodManager;
    private WalnutLocationClient mLocationClient;
    /**
     * Most recent location fix from setupLocationSearch. It stays null when no provider is enabled
     * or permission is still needed, and is passed as is to the "Other" city sync.
     */
    private Location mLocation;

    public LOCPanDetailsView(Context context, LoanApplication loanApplication,
                             LOCRegistrationParentInterface parent){
        mContext = context;
        mLoanApplication = loanApplication;
        mParent = parent;
    }

    /**
     * Renders the PAN field, greeting and name inputs for the current PAN status, where changed is
     * true only on a successful refresh. Callers detach mPancardNoTextWatcher first, because the
     * setText calls here would otherwise run the watcher and reset the status to 1; for status 3,
     * for example, the watcher would overwrite the invalid mark. Status 0 falls through every
     * branch, so it only re-enables the field.
     */
    public void setupPancard(boolean changed){
        Log.d(TAG,"Pancard Status "+mLoanApplication.getPanStatus());
        mPanNoET.setEnabled(true);
        // PAN status: 0 not entered, 1 awaiting verification, 2 verified, 3 invalid
        if (mLoanApplication.getPanStatus() == 2) {
            mPanNoET.setError(null);
            mPanNoET.setText(mLoanApplication.getPanCardNo());
            mPanNoET.setSelection(mLoanApplication.getPanCardNo().length());
            if (!TextUtils.isEmpty(mLoanApplication.getPanCardName()) && !TextUtils.equals(mLoanApplication.getPanCardName(),"")){
                // A returned name becomes the greeting; without one, the first name, last name and
                // gender block is shown so OnAction can compose the name itself.
                mMessage.setText("Hello, "+ Util.toCamelCase(mLoanApplication.getPanCardName().trim()));
                mMessage.setVisibility(View.VISIBLE);
                mPanDetails.setVisibility(View.GONE);
            }else{
                mMessage.setText(null);
                mMessage.setVisibility(View.GONE);
                mPanDetails.setVisibility(View.VISIBLE);
            }
            mParent.EnableActionText(true);
            mPancardProgress.setVisibility(View.INVISIBLE);
            mInputMethodManager.hideSoftInputFromWindow(mPanNoET.getWindowToken(), 0);
            // Analytics are logged only for a refresh-driven render, so repeated OnShow calls on
            // an already verified PAN do not count the submission again.
            if (changed == true){
                WalnutApp.getInstance().sendAppStatsHit("LOCRegistrationPanSubmitted");
                FirebaseAnalytics.getInstance(mContext).logEvent("LOCRegistrationPanSubmitted", null);
            }
        } else if (mLoanApplication.getPanStatus() == 3) {
            // The error and text are restored only when a number exists. The name inputs and
            // gender are cleared because they belonged to the rejected number.
            if (!TextUtils.isEmpty(mLoanApplication.getPanCardNo())){
                mPanNoET.setError("Invalid PAN number");
                mPanNoET.setText(mLoanApplication.getPanCardNo());
                mPanNoET.setSelection(mPanNoET.length());
            }
            mMessage.setText(null);
            mMessage.setVisibility(View.GONE);
            mPancardProgress.setVisibility(View.INVISIBLE);
            mPanFirstName.setText(null);
            mPanLastName.setText(null);
            mGenderGroup.clearCheck();
            mPanDetails.setVisibility(View.GONE);
            mParent.EnableActionText(false);
        } else if (mLoanApplication.getPanStatus() == 1){
            // The text is rewritten only when it differs, which keeps the cursor where the user
            // left it during normal typing.
            if (!TextUtils.equals(mPanNoET.getText().toString(),mLoanApplication.getPanCardNo())){
                mPanNoET.setText(mLoanApplication.getPanCardNo());
            }
            if (changed == true){
                mPancardProgress.setVisibility(View.INVISIBLE);
                mMessage.setText(null);
                mMessage.setVisibility(View.GONE);
                mPanNoET.clearFocus();
            }
            // After a failed sync the action button becomes RETRY and is enabled; otherwise it
            // reads GET OFFER and keeps whatever enabled state earlier calls set.
            if (mPanFetchFailed){
                mPancardProgress.setVisibility(View.INVISIBLE);
                mMessage.setText(null);
                mMessage.setVisibility(View.GONE);
                mParent.ShowActionText(true,"RETRY");
                mParent.EnableActionText(true);
                mPanNoET.setSelection(mPanNoET.length());
            } else{
                mParent.ShowActionText(true,"GET OFFER");
            }

        }
    }

    /**
     * Re-renders the whole step from mLoanApplication in a fixed order: city, phone number,
     * header, then PAN. The changed flag is passed through to setupPancard and also decides
     * whether the name block may open for a stored number without a name.
     */
    private void setupViews(boolean changed){

        mPhoneNumberET.setEnabled(true);
        mPanNoET.setEnabled(true);
        mPhoneProgress.setVisibility(View.INVISIBLE);

        if (!TextUtils.isEmpty(mLoanApplication.getCustomerCity())){
            mCityTitle.setVisibility(View.VISIBLE);
            mCityName.setText(mLoanApplication.getCustomerCity());
            if (TextUtils.equals(mLoanApplication.getCustomerCity(), OTHER_CITY)){
                mCityMessage.setVisibility(View.VISIBLE);
            }
        }
        if (!TextUtils.isEmpty(mLoanApplication.getPhoneNo())) {
            // Stored numbers carry a "+91" prefix that is stripped for display; for example "+91
            // 9876543210" becomes "9876543210". OnAction adds the prefix back before comparing.
            mNumber = mLoanApplication.getPhoneNo().replace("+91", "").trim();
        }
        // Falls back to the number saved in preferences under the OTP key only when Otp reports
        // that verification is not required.
        if (TextUtils.isEmpty(mNumber) && !Otp.isVerificationRequired(mContext)) {
            mNumber = sp.getString("Pref-Owner-Set-By-OTP", null);
            mNumber = mNumber.replace("+91", "").trim();
        }

        // The phone field is shown when no number is known, or when the application has no phone
        // and hasPhoneNumber() is false. Its header then comes from the HTML string in LOCStrings,
        // with links made clickable, or from a resource string when that is empty.
        if (TextUtils.isEmpty(mNumber) || (TextUtils.isEmpty(mLoanApplication.getPhoneNo()) && !mLoanApplication.hasPhoneNumber())) {

            if (!TextUtils.isEmpty(mNumber)) {
                mPhoneNumberET.setText(mNumber);
            }
            mPhoneNoContainerFL.setVisibility(View.VISIBLE);

            // A verified number is shown but locked so it cannot be edited.
            if (mLoanApplication.isPhoneNoVerified()) {
                mPhoneNumberET.setEnabled(false);
            }
            if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mPanPhoneDetailsHeader)) {
                mTitle.setMovementMethod(LinkMovementMethod.getInstance());
                mTitle.setText(Html.fromHtml(LOCStrings.getInstance(mContext).mPanPhoneDetailsHeader), TextView.BufferType.SPANNABLE);
            } else {
                mTitle.setText(mContext.getResources().getString(R.string.str_offer_header_01));
            }
        } else {
            if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mPANDetailsHeader)) {
                mTitle.setMovementMethod(LinkMovementMethod.getInstance());
                mTitle.setText(Html.fromHtml(LOCStrings.getInstance(mContext).mPANDetailsHeader), TextView.BufferType.SPANNABLE);
            }
        }

        Log.d(TAG, " offerStatus : " + mLoanApplication.getOfferStatus());

        // The watcher is detached while the stored PAN is written back, so restoring the text does
        // not count as a user edit that would reset the status and clear the name.
        mPanNoET.removeTextChangedListener(mPancardNoTextWatcher);

        // Only a stored number of exactly 10 characters is restored, the same length that
        // updatePanCard and the watcher require before syncing.
        if (!TextUtils.isEmpty(mLoanApplication.getPanCardNo()) && mLoanApplication.getPanCardNo().length() == 10) {
            mPanNoET.setText(mLoanApplication.getPanCardNo());
            mPanNoET.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mLoanApplication.getPanCardName())) {
                mMessage.setVisibility(View.VISIBLE);
                // Shows the raw stored name; for status 2, setupPancard runs next and replaces it
                // with the camel-cased greeting.
                mMessage.setText(mLoanApplication.getPanCardName());
            } else if (changed) {
                mPanDetails.setVisibility(View.VISIBLE);
            }
        }

        setupPancard(changed);

        mPanNoET.addTextChangedListener(mPancardNoTextWatcher);

        // While the step is visible, a missing city or the "Other" city hides the PAN and phone
        // block and disables the action, so a real city must be chosen before anything else.
        if (mIsShowing && (TextUtils.isEmpty(mLoanApplication.getCustomerCity()) ||
                TextUtils.equals(mLoanApplication.getCustomerCity(), OTHER_CITY))) {
            mPanPhoneDetails.setVisibility(View.GONE);
            mParent.EnableActionText(false);
        }
    }

    /**
     * Starts PAN verification only when the field holds exactly 10 characters and the status is 0,
     * 1 or 3; a verified status 2 is left alone. It marks the status as 1, persists it, locks the
     * PAN field and city row, and starts a sync keyed with TAG. That key lets OnRefresh treat a
     * failure as a PAN retry. Example: typing the tenth character at status 0 reaches here and the
     * action stays disabled until the refresh.
     */
    private void updatePanCard() {
        if (mPanNoET.getText().toString().length() == 10 && (mLoanApplication.getPanStatus() == 3 ||
                mLoanApplication.getPanStatus() == 0 ||
                mLoanApplication.getPanStatus() == 1)) {

            mPanFetchFailed = false;
            mLoanApplication.setPanCardNo(mPanNoET.getText().toString());
            mLoanApplication.setPanStatus(1);
            mDbhelper.updatePanCardNoStatus(mLoanApplication);

            mPancardProgress.setVisibility(View.VISIBLE);
            mMessage.setText("Verifying PAN details");
            mMessage.setVisibility(View.VISIBLE);
            mPanNoET.setEnabled(false);
            mCityLL.setEnabled(false);

            mParent.ShowActionText(true, "GET OFFER");
            mParent.EnableActionText(false);

            LOCService.startServiceToSyncLoanApplicationWithStatus(mContext,
                    TAG, TAG);
        }
    }

    /**
     * Builds the view hierarchy only on the first call, so later calls, including the one from
     * restoreState, return the same root without rewiring listeners. sp, mDbhelper and
     * mInputMethodManager are assigned before setupViews runs because it and the listeners use
     * them.
     */
    @Override
    public View GetView() {

        if(mRootView==null){

            sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            mDbhelper = WalnutApp.getInstance().getDbHelper();
            mInputMethodManager =  (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            mInflater = LayoutInflater.from(mContext);
            mRootView = (FrameLayout) mInflater.inflate(R.layout.offers_register_pan, null);
            mRootView.setTag("Pan");

            mFooter = mRootView.findViewById(R.id.footer);
            mFooter.setVisibility(View.VISIBLE);

            mPancardProgress = (ProgressBar) mRootView.findViewById(R.id.pancard_progress);
            mPancardProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext,R.color.offer_card_title_color), PorterDuff.Mode.SRC_ATOP);
            mPanNoET = (EditText) mRootView.findViewById(R.id.pancard_et);
            // Attached while the field is still empty. setupViews detaches it again before
            // restoring a stored number.
            mPanNoET.addTextChangedListener(mPancardNoTextWatcher);
            mMessage = (TextView) mRootView.findViewById(R.id.pan_success_tv);

            mTitle = (TextView) mRootView.findViewById(R.id.title_pan);

            mPhoneProgress = (ProgressBar) mRootView.findViewById(R.id.phone_no_progress);
            mPhoneProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext,R.color.offer_card_title_color), PorterDuff.Mode.SRC_ATOP);
            mPhoneNoContainerFL = (FrameLayout) mRootView.findViewById(R.id.title_phone_layout_fl);
            mPanPhoneDetails = (LinearLayout) mRootView.findViewById(R.id.pan_city_layout);
            mPhoneNumberET = (EditText) mRootView.findViewById(R.id.phone_number_et);

            mPanDetails = (LinearLayout) mRootView.findViewById(R.id.pan_success);
            mPanFirstName = (EditText) mRootView.findViewById(R.id.first_name_et);
            mPanLastName = (EditText) mRootView.findViewById(R.id.last_name_et);
            mGenderContainer = (LinearLayout) mRootView.findViewById(R.id.gender_container);
            mGenderGroup = (RadioGroup) mRootView.findViewById(R.id.radio_gender_group);
            mGenderMale = (RadioButton) mRootView.findViewById(R.id.radio_male);
            mGenderMale.setOnCheckedChangeListener(mCheckChangeClickListener);
            mGenderFemale = (RadioButton) mRootView.findViewById(R.id.radio_female);
            mGenderFemale.setOnCheckedChangeListener(mCheckChangeClickListener);
            mFaqView = (TextView) mRootView.findViewById(R.id.view_faq);
            mHelpView = (TextView) mRootView.findViewById(R.id.reach_help);
            mFaqView.setOnClickListener(mFaqClickListener);
            mHelpView.setOnClickListener(mSupportEmailClickListener);

            LinearLayout agree_content = (LinearLayout) mRootView.findViewById(R.id.agree_container);
            agree_content.setVisibility(View.VISIBLE);

            mCityProgress = (ProgressBar) mRootView.findViewById(R.id.city_progress);
            mCityProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext,R.color.offer_card_title_color), PorterDuff.Mode.SRC_ATOP);
            mCityMessage = (TextView) mRootView.findViewById(R.id.pan_city_tv);

            if (!TextUtils.isEmpty(LOCStrings.getInstance(mContext).mOtherCityMsg)){
                mCityMessage.setMovementMethod(LinkMovementMethod.getInstance());
                mCityMessage.setText(Html.fromHtml(LOCStrings.getInstance(mContext).mOtherCityMsg), TextView.BufferType.SPANNABLE );
            }

            mCityLL = (LinearLayout) mRootView.findViewById(R.id.title_city_ll);
            mCityTitle = (TextView) mRootView.findViewById(R.id.city_title);
            mCityName = (TextView) mRootView.findViewById(R.id.city_name_tv);
            mCityExpandBtn = (ImageButton) mRootView.findViewById(R.id.city_expand_btn);
            // The tag holds the expanded state as a Boolean; mExpandCityClickListener casts and
            // flips it, so it must be set before any click.
            mCityExpandBtn.setTag(false);

            mCityListView = (LinearListView) mRootView.findViewById(R.id.loan_offers_cities);
            mCityListView.setOnItemClickListener(mCityListOnItemClickListener);
            mCityLL.setOnClickListener(mExpandCityClickListener);


            mSupportedCities = new ArrayList<>();
            mSupportedAllCities = new ArrayList<>();

            // "Other" is appended only when a configured city list exists, so an empty
            // configuration leaves the picker with no entries at all.
            if(LOCStrings.getInstance(mContext).mCustomerCities != null &&
                    !LOCStrings.getInstance(mContext).mCustomerCities.isEmpty()) {
                mSupportedCities.addAll(LOCStrings.getInstance(mContext).mCustomerCities);
                mSupportedCities.add(OTHER_CITY);
            }
            mSupportedAllCities.addAll(mSupportedCities);

            // The adapter wraps mSupportedCities itself, so showCityView can edit that list in
            // place and refresh with notifyDataSetChanged.
            mCityAdapter = new ArrayAdapter<>(mContext, R.layout.loan_affats_cities,
                    mSupportedCities);
            mCityListView.setAdapter(mCityAdapter);
            mCityListView.setVisibility(View.GONE);

            // The location lookup starts before the first render so a fix has time to arrive
            // before "Other" can be picked. mIsShowing is normally still false here, so the city
            // gate at the end of setupViews does not apply yet.
            setupLocationSearch();
            setupViews(false);

            if (TextUtils.isEmpty(mLoanApplication.getCustomerCity())){
                // With no city stored, the list opens at once by running mExpandCityClickListener.
                // The tag is still false at that point, so this expands rather than collapses.
                mCityLL.callOnClick();
            }
        }
        return mRootView;
    }


    /**
     * mIsShowing is set before setupViews so the city gate applies. The action starts disabled,
     * and setupPancard re-enables it only for a verified PAN or a failed fetch.
     */
    @Override
    public void OnShow() {

        mIsShowing = true;
        mParent.ShowActionText(true, "GET OFFER");
        mParent.EnableActionText(false);

        setupViews(false);
    }

    /**
     * Clears the PAN error and the keyboard so neither carries over to the next step; the entered
     * values and flags are kept.
     */
    @Override
    public void OnHide() {
        mIsShowing = false;
        mPanNoET.setError(null);
        mInputMethodManager.hideSoftInputFromWindow(mPanNoET.getApplicationWindowToken(), 0);
    }

    /**
     * Handles the action button in this order: retry a failed PAN fetch, require a phone number of
     * at least 10 characters, require a city, and then either collect the missing name, finish a
     * pending phone update at offer status 3 or 4, or submit. An invalid number shows a toast and
     * reopens the phone field instead.
     */
    @Override
    public void OnAction() {

        Log.d(TAG,"------- name : "+ mLoanApplication.getPanCardName() + " " +
                mLoanApplication.hasAadhaarQRData());

        // The typed number is used only while the phone field is visible; otherwise the number
        // resolved in setupViews stays in mNumber.
        if (mPhoneNoContainerFL.getVisibility() == View.VISIBLE) {
            mNumber = mPhoneNumberET.getText().toString();
        }

        if (mPanFetchFailed) {

            // In the failed state the button reads RETRY; this only resends when the field still
            // holds exactly 10 characters and the status is 0, 1 or 3.
            updatePanCard();

        } else {
            if (!TextUtils.isEmpty(mNumber) && mNumber.length() >= 10) {

                if (TextUtils.isEmpty(mLoanApplication.getCustomerCity())){
                    Toast.makeText(mContext, "Please select city", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mLoanApplication.getPanCardName())) {
                    if (TextUtils.isEmpty(mPanFirstName.getText())) {
                        Toast.makeText(mContext, "Please enter first name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (TextUtils.isEmpty(mPanLastName.getText())) {
                        Toast.makeText(mContext, "Please enter last name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!mGenderMale.isChecked() && !mGenderFemale.isChecked()) {
                        Toast.makeText(mContext, "Please select gender", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String gender = null;
                    if (mGenderMale.isChecked()) {
                        gender = "Mr";
                    } else if (mGenderFemale.isChecked()) {
                        gender = "Ms";
                    }
                    mParent.EnableActionText(false);

                    // Builds the name as title, first name and last name separated by single
                    // spaces; for example a male entry "a" and "b" gives "Mr a b", which the
                    // greeting then camel-cases.
                    String name = gender + " " + mPanFirstName.getText().toString() + " " + mPanLastName.getText().toString();

                    mLoanApplication.setPanCardName(name);
                    mDbhelper.updatePanCardName(mLoanApplication);

                    mMessage.setText("Hello, " + Util.toCamelCase(mLoanApplication.getPanCardName().trim()));
                    mMessage.setVisibility(View.VISIBLE);

                    // The number is stored with its "+91" prefix only when the field was shown and
                    // the value differs. For example, field "9876543210" against stored
                    // "+919876543210" skips the write.
                    if (mPhoneNoContainerFL.getVisibility() == View.VISIBLE && !TextUtils.equals("+91" + mNumber, mLoanApplication.getPhoneNo())) {
                        mLoanApplication.setPhoneNo("+91" + mNumber);
                        mLoanApplication.setNoPhoneNumber(true);
                        mDbhelper.updatePhoneNo(mLoanApplication);
                    }

                    mLoanApplication.setOfferStatus(1);
                    mDbhelper.updateOfferStatus(mLoanApplication);

                    // The sync is keyed with the confirm view's class name rather than TAG, so
                    // this step's OnRefresh neither shows the retry toast nor auto-advances on its
                    // result.
                    String key = LOCConfirmRegistrationView.class.getSimpleName();
                    LOCService.startServiceToSyncLoanApplicationWithStatus(mContext,
                            key, TAG);

                    mParent.OnActionDone();
                    mParent.EnableActionText(false);

                } else if (mLoanApplication.getOfferStatus() == 4 ||
                        mLoanApplication.getOfferStatus() == 3) {

                    // A sync starts first in this branch. When no phone fetch is pending and the
                    // number is unchanged or its field was hidden, the step finishes at once.
                    LOCService.startServiceToSyncLoanApplicationWithStatus(mContext,
                            TAG, TAG);
                    boolean done = false;
                    if (!mPhoneNoFetching && (mPhoneNoContainerFL.getVisibility() != View.VISIBLE ||
                            TextUtils.equals("+91" + mNumber, mLoanApplication.getPhoneNo()))) {
                        done = true;
                    } else {

                        // Otherwise the new number is stored, the inputs are locked behind the
                        // phone progress bar, and another TAG-keyed sync starts. OnRefresh then
                        // calls setupPhoneFaildView, which either finishes the step or unlocks the
                        // inputs.
                        mLoanApplication.setPhoneNo("+91" + mNumber);
                        mLoanApplication.setNoPhoneNumber(true);
                        mDbhelper.updatePhoneNo(mLoanApplication);

                        mPhoneNoFetching = true;
                        mPhoneNumberET.setEnabled(false);
                        mPanNoET.setEnabled(false);
                        mCityLL.setEnabled(false);
                        mPhoneProgress.setVisibility(View.VISIBLE);
                        LOCService.startServiceToSyncLoanApplicationWithStatus(mContext,
                                TAG, TAG);
                    }
                    if (done) {
                        mParent.OnActionDone();
                    }

                } else {
                    // Covers the remaining offer statuses with the name already known: store any
                    // changed number, hide the name block, set offer status 1 and hand off with
                    // the confirm view's key as above.
                    if (mPhoneNoContainerFL.getVisibility() == View.VISIBLE && !TextUtils.equals("+91" + mNumber, mLoanApplication.getPhoneNo())) {
                        mLoanApplication.setPhoneNo("+91" + mNumber);
                        mLoanApplication.setNoPhoneNumber(true);
                        mDbhelper.updatePhoneNo(mLoanApplication);
                    }
                    mPanDetails.setVisibility(View.GONE);
                    mLoanApplication.setOfferStatus(1);
                    mDbhelper.updateOfferStatus(mLoanApplication);

                    String key = LOCConfirmRegistrationView.class.getSimpleName();
                    LOCService.startServiceToSyncLoanApplicationWithStatus(mContext,
                            key, TAG);

                    mParent.OnActionDone();
                    mParent.EnableActionText(false);
                }
            } else {
                // Reached for an empty number or one shorter than 10 characters; the field is
                // reopened even if it had been hidden.
                Toast.makeText(mContext, "Please enter valid phone number", Toast.LENGTH_SHORT).show();
                mPhoneNumberET.requestFocus();
                mPhoneNoContainerFL.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Always swaps in the new application object, but updates the UI only while this step is
     * showing; a hidden step picks up the data on its next OnShow.
     */
    @Override
    public void OnRefresh(LoanApplication loanApplication, Intent intent) {

        mLoanApplication = loanApplication;
        Log.d(TAG, " mIsShowing : " + mIsShowing);
        if (mIsShowing) {

            mCityProgress.setVisibility(View.GONE);
            mCityLL.setEnabled(true);

            if (intent != null) {
                String key = intent.getStringExtra("key");
                // A missing "Status" extra defaults to 1, so such a refresh is treated as a
                // failure when its key is TAG.
                int status = intent.getIntExtra("Status", 1);

                // status 1 marks a failed sync
                if (status == 1 && TextUtils.equals(key, TAG)) {
                    Toast.makeText(mContext, "Please check your network settings and retry", Toast.LENGTH_SHORT).show();

                    // The PAN enters its retry state only when the failed sync was not a phone
                    // update and the PAN is not already verified. The watcher is detached around
                    // setupPancard so its setText does not reset the status.
                    if (!mPhoneNoFetching && mLoanApplication.getPanStatus() != 2) {
                        mPanFetchFailed = true;
                        mPanNoET.removeTextChangedListener(mPancardNoTextWatcher);
                        setupPancard(false);
                        mPanNoET.addTextChangedListener(mPancardNoTextWatcher);
                    }
                    // This only has an effect while a phone fetch is pending, in which case it
                    // unlocks the inputs and keeps the fetching flag set for the next press.
                    setupPhoneFaildView(true);
                    mPhoneProgress.setVisibility(View.INVISIBLE);
                    mSyncOtherCity = false;
                } else {
                    // Any refresh that is not a failure for this step's key re-renders with
                    // changed true. That path logs the PAN analytics and lets a pending phone
                    // fetch finish through setupPhoneFaildView(false).
                    setupViews(true);
                    setupPhoneFaildView(false);
                    Log.d(TAG, " mIsShowing in : " + mIsShowing);
                    // When this step's own sync returns with a phone number, a verified PAN, a
                    // name and a real non-"Other" city, the action runs by itself and the user
                    // does not have to press it again.
                    if (!TextUtils.isEmpty(mLoanApplication.getPhoneNo()) &&
                            mLoanApplication.getPanStatus() == 2 &&
                            !TextUtils.isEmpty(mLoanApplication.getPanCardName()) &&
                            TextUtils.equals(key, TAG) &&
                            !TextUtils.isEmpty(mLoanApplication.getCustomerCity()) &&
                            !TextUtils.equals(mLoanApplication.getCustomerCity(), OTHER_CITY)) {
                        OnAction();
                    }

                    // Completes the "Other" city sync: the explanation is shown, the PAN and phone
                    // block stays hidden, and the city row is unlocked so another city can be
                    // picked.
                    if (mSyncOtherCity && TextUtils.equals(mLoanApplication.getCustomerCity(),
                            OTHER_CITY)){
                        mCityMessage.setVisibility(View.VISIBLE);
                        mPanPhoneDetails.setVisibility(View.GONE);
                        mCityLL.setEnabled(true);
                        mSyncOtherCity = false;
                    }
                }
            } else {
                // A refresh without an intent has no key or status and is handled like a success.
                setupViews(true);
                setupPhoneFaildView(false);
            }
        }
    }

    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String item = parent.getItemAtPosition(position).toString();
            Log.d(TAG, "item " + item + " pos " + position);
            if (position > 0) {
                mCityMessage.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Collapses the list, stores the picked city and persists it. The position indexes
     * mSupportedCities, which at this point omits the current city, so the list and the index
     * always refer to the same entries.
     */
    private LinearListView.OnItemClickListener mCityListOnItemClickListener = new LinearListView.OnItemClickListener() {
        @Override
        public void onItemClick(LinearListView parent, View view,
                                int position, long id) {

            mCityListView.setVisibility(View.GONE);
            mCityTitle.setVisibility(View.VISIBLE);
            mCityExpandBtn.setTag(false);
            mCityExpandBtn.animate().rotation(90);

            String city = mSupportedCities.get(position);
            mCityName.setText(city);
            mLoanApplication.setCustomerCity(city);
            mDbhelper.updateCustomerCity(mLoanApplication);

            if (TextUtils.equals(city, OTHER_CITY)){

                // "Other" locks the city row and the action, sets offer status 7 and starts a sync
                // that carries mLocation; OnRefresh later unlocks the row.
                mCityProgress.setVisibility(View.VISIBLE);
                mCityLL.setEnabled(false);
                mParent.EnableActionText(false);
                mSyncOtherCity = true;

                mLoanApplication.setOfferStatus(7);
                mDbhelper.updateOfferStatus(mLoanApplication);
                LOCService.startServiceToSyncLoanApplicationWithStatusAndLocation(mContext,
                        TAG, mLocation,TAG);

            } else {
                mCityMessage.setVisibility(View.GONE);
                mPanPhoneDetails.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Runs on every PAN field edit while attached. setupViews and OnRefresh detach it whenever
     * they write the field themselves.
     */
    private TextWatcher mPancardNoTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Because && binds tighter than ||, this reads as a verified number that was changed,
            // or any status of 0, 1 or 3. In those cases the number is reset to unverified, the
            // old name and name inputs are cleared and persisted, and the action is disabled.
            if (mLoanApplication.getPanStatus() == 2 &&
                    !TextUtils.equals(mPanNoET.getText().toString(), mLoanApplication.getPanCardNo())
                    || mLoanApplication.getPanStatus() == 1
                    || mLoanApplication.getPanStatus() == 3
                    || mLoanApplication.getPanStatus() == 0) {
                mLoanApplication.setPanStatus(1);
                mLoanApplication.setPanCardNo(mPanNoET.getText().toString());
                mPanNoET.setError(null);
                mDbhelper.updatePanCardNoStatus(mLoanApplication);

                mLoanApplication.setPanCardName(null);
                mDbhelper.updatePanCardName(mLoanApplication);

                mMessage.setText(null);
                mPanFirstName.setText(null);
                mPanLastName.setText(null);
                mGenderGroup.clearCheck();
                mPanDetails.setVisibility(View.GONE);


                mMessage.setVisibility(View.GONE);
                mParent.EnableActionText(false);
            }

            // Verification starts only once the text reaches exactly 10 characters. For example,
            // deleting one character of a verified number resets it at length 9 without syncing,
            // and retyping the tenth character calls updatePanCard.
            if (mLoanApplication.getPanStatus() == 1 &&
                    s.toString().length() == 10) {
                updatePanCard();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private CompoundButton.OnCheckedChangeListener mCheckChangeClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Picking a gender hides the keyboard left open from the name fields, but only while
            // the step is visible.
            if (mIsShowing) {
                if (isChecked) {
                    mInputMethodManager.hideSoftInputFromWindow(mPanNoET.getApplicationWindowToken(), 0);
                }
            }
        }
    };

    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the shared support email, passing the application and the "pre_appointment"
            // tag to LOCUtil.
            LOCUtil.launchLOCEmailIntent(mContext,
                    mLoanApplication, "pre_appointment");
        }
    };

    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the FAQ intent through LOCInformationActivity and starts it from this
            // context.
            Intent intent = LOCInformationActivity.launchLOCFAQIntent(mContext);
            mContext.startActivity(intent);
        }
    };

    private View.OnClickListener mExpandCityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's tag holds whether the list is expanded. Rotation 270 marks an open list
            // and 90 a closed one, the same angle the item click restores.
            boolean expanded = (boolean) mCityExpandBtn.getTag();
            mCityExpandBtn.setTag(!expanded);
            mCityExpandBtn.animate().rotation(expanded ? 90 : 270);
            if (!expanded) {
                showCityView();
            } else {
                hideCityView();
            }
        }
    };

    /**
     * Rebuilds the visible list from the full list and drops the current city so it cannot be
     * picked again; for example, cities A, B and Other with B selected show A and Other. It also
     * hides the PAN and phone block and the keyboard for both fields.
     */
    private void showCityView() {
        mSupportedCities.clear();
        mSupportedCities.addAll(mSupportedAllCities);

        if (!TextUtils.isEmpty(mLoanApplication.getCustomerCity()) &&
                mSupportedCities.contains(mLoanApplication.getCustomerCity())){
            mSupportedCities.remove(mLoanApplication.getCustomerCity());
        }
        mCityAdapter.notifyDataSetChanged();
        mPanPhoneDetails.setVisibility(View.GONE);
        mCityListView.setVisibility(View.VISIBLE);
        mCityMessage.setVisibility(View.GONE);
        mInputMethodManager.hideSoftInputFromWindow(mPanNoET.getApplicationWindowToken(), 0);
        mInputMethodManager.hideSoftInputFromWindow(mPhoneNumberET.getApplicationWindowToken(), 0);
    }

    /**
     * The PAN and phone block returns only for a real city; with no city or "Other" it stays
     * hidden, and "Other" brings back its explanation.
     */
    private void hideCityView(){

        if (!TextUtils.isEmpty(mLoanApplication.getCustomerCity()) &&
                !TextUtils.equals(mLoanApplication.getCustomerCity(), OTHER_CITY)){
            mPanPhoneDetails.setVisibility(View.VISIBLE);
        }else{
            mPanPhoneDetails.setVisibility(View.GONE);
        }

        if (TextUtils.equals(mLoanApplication.getCustomerCity(), OTHER_CITY)){
            mCityMessage.setVisibility(View.VISIBLE);
        }

        mCityListView.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless a phone fetch is pending. With changed true, the failure path, it
     * unlocks the inputs but keeps the flag so the next press resends. With false, the success
     * path, it clears the flag and finishes the step.
     */
    public void setupPhoneFaildView(boolean changed) {

        if (mPhoneNoFetching) {
            if (changed) {
                mParent.EnableActionText(true);
                mPhoneNumberET.setEnabled(true);
                mPanNoET.setEnabled(true);
                mPhoneProgress.setVisibility(View.GONE);
            } else {
                mPhoneNoFetching = false;
                mParent.OnActionDone();
            }
        }
    }

    /**
     * Looks up a location only when at least one provider is enabled and PermissionModel reports
     * that no permission request is needed; the context is cast to Activity for that check. The
     * last known fix is taken at once when the client is connected, and the callback from
     * getBestKnownLocation can overwrite it later.
     */
    private void setupLocationSearch() {
        boolean locationAvailable = isLocationAvailable();
        if (locationAvailable && !PermissionModel.isLocationPermissionRequired((Activity) mContext)) {
            if (mLocationClient == null) {
                mLocationClient = WalnutLocationClient.getInstance(mContext);
            }
            if (mLocationClient.isConnected()) {
                Location location = mLocationClient.getLastKnownLocation();
                if (location != null) {
                    mLocation = location;
                }
            }
            mLocationClient.getBestKnownLocation(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.d(TAG,"location "+location);
                    mLocation = location;
                }
            });
        }
    }

    /**
     * Each provider is checked in its own try block, so an exception from one leaves the other's
     * answer usable. The method returns true when either GPS or network location is enabled.
     */
    private boolean isLocationAvailable() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        boolean network_enabled = false;
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }
        return gps_enabled || network_enabled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void saveState(Bundle bundle) {
        // Records only that the view had been built, under the TAG key; the entered values are not
        // saved here.
        if (mRootView != null) {
            bundle.putBoolean(TAG, true);
        }
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Rebuilds the views when the saved flag is set. GetView does nothing further if they
        // already exist.
        if (bundle.getBoolean(TAG)) {
            GetView();
        }
    }

    @Override
    public void OnDestroy() {

    }
}
