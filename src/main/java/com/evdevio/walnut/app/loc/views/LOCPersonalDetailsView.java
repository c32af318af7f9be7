/*
 * Runs the personal-details step of a loan registration flow. GetView inflates the layout once and
 * wires the listeners, setupViews fills the fields from the LoanApplication, and OnAction checks
 * the Aadhaar number, name, date of birth, gender and both addresses before it hands control back
 * to the parent. When the application has Aadhaar QR data, the name, gender, Aadhaar and
 * permanent-address inputs are hidden, and only the date of birth and the current address are
 * checked. A current address passes through an asynchronous pincode check, and a changed date of
 * birth passes through a server check; both callbacks may finish the step. The callbacks, text
 * watchers and OnAction share state through flags such as mVerifyingPincode,
 * mValidateBirthdateInProgress, the validDate/validMonth/validYear trio and mIsShowing.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocPincode;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMStatus;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.StorageManager;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.VerhoeffAlgorithm;
import com.evdevio.walnut.app.loc.components.LOCApi;
import com.evdevio.walnut.app.loc.components.LOCService;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.google.gson.Gson;

import java.util.Calendar;

/**
 * The parent calls GetView, OnShow, OnAction, OnHide and OnRefresh on this step. The step answers
 * through EnableActionText, ShowActionText and OnActionDone on the parent interface.
 */
public class LOCPersonalDetailsView implements LOCRegistrationViewInterface
{
    /**
     * TAG has four uses: the log tag, the saveState bundle key, both string arguments to the sync
     * service, and the value OnRefresh compares with the intent's "key" extra to spot a sync this
     * step started.
     */
    private static final String TAG = "LOCPersonalDetailsView";

    /**
     * OnRefresh replaces this object. Every save first writes to it and then persists the changed
     * part through the DbHelper update methods.
     */
    private LoanApplication mLoanApplication;
    private LOCRegistrationParentInterface mParent;
    private Context mContext;
    /**
     * This stays null until GetView runs. saveState treats a non-null value as the sign that the
     * step was built.
     */
    private FrameLayout mRootView;
    private LayoutInflater mInflater;

    /**
     * The layout lookups in GetView assign these view fields, so they are null until GetView has
     * run. OnShow, OnHide, OnAction and setupViews use them without null checks.
     */
    private LinearLayout mNamePermAddTopContainer;
    private TextView mName;
    private TextView mPermanentAdd;
    private ImageView mUserPhoto;
    private LinearLayout mDobContainerLL;
    private EditText mNameET;
    private EditText mDOBYear;
    private EditText mDOBDate;
    private EditText mDOBMonth;
    private View mDOBBottomLine;
    private TextInputLayout mAadhaarTIL;
    private EditText mAadhaarNoET;
    private LinearLayout mGenderContainer;
    private TextInputLayout mNameETContainer;
    private RadioGroup mGenderGroup;
    private RadioButton mGenderFemale;
    private RadioButton mGenderMale;
    private LinearLayout mPermAddressContainer;
    private LinearLayout mPermAddressInnerContainer;
    private TextView mPermAddressSave;
    private EditText mPermAddPincode;
    private EditText mPermAddCity;
    private EditText mPermAddLine3;
    private EditText mPermAddLine2;
    private EditText mPermAddLine1;
    private TextView mPermanentAdd2;
    /**
     * The current-address editor. It is toggled as a pair with mCurrentAddSelected, the read-only
     * summary row: when one is shown, the other is usually GONE.
     */
    private LinearLayout mCurrentAddressContainer;

    private LinearLayout mCurrentAddSelected;
    private TextView mCurrAddress;
    private TextView mCurrAddError;
    private EditText mCurrAddCity;
    private EditText mCurrAddPincode;
    private EditText mCurrAddLine3;
    private EditText mCurrAddLine2;
    private EditText mCurrAddLine1;
    private TextView mCurrAddressSave;
    private ProgressBar mCurrAddProgress;
    private AppCompatCheckBox mSameAdd;
    private TextView mFaqView;
    private TextView mHelpView;
    private ProgressBar mValidateBirthdayProgress;

    /**
     * Set to true by OnAction when the entered date is new or differs from the stored one. No code
     * here sets it back to false, so once set, every later OnAction sends the date for server
     * validation.
     */
    private boolean isDOBUpdated = false;
    /**
     * Set when a current address is accepted, either by a successful pincode check or by copying
     * an already-available permanent address. OnAction then starts a sync even if the date of
     * birth is unchanged.
     */
    private boolean isAddressChanged = false;

    /**
     * Fetched in GetView. It hides the soft keyboard after address saves, the checkbox toggle, the
     * name field's Next action and OnHide.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Holds the outcome of the most recent savePermanentAddress call. Callers read it right after
     * the call, because that method returns void.
     */
    private boolean errorInPermanentAdd = false;

    private void validateCurrentAddress()
    {
        String address1 = mCurrAddLine1.getText().toString().trim();
        if(TextUtils.isEmpty(address1))
        {
            mCurrAddLine1.setError("Flat No, Building Name can't be empty");
            mCurrAddLine1.requestFocus();
            errorInCurrentAdd = true;
            return;
        }

        String address2 = mCurrAddLine2.getText().toString().trim();
        if(TextUtils.isEmpty(address2))
        {
            mCurrAddLine2.setError("Address can't be empty");
            mCurrAddLine2.requestFocus();
            errorInCurrentAdd = true;
            return;
        }

        String address3 = mCurrAddLine3.getText().toString().trim();

        String city = mCurrAddCity.getText().toString().trim();
        if(TextUtils.isEmpty(city))
        {
            mCurrAddCity.setError("City can't be empty");
            mCurrAddCity.requestFocus();
            errorInCurrentAdd = true;
            return;
        }

        String pincode = mCurrAddPincode.getText().toString();
        if(TextUtils.isEmpty(pincode))
        {
            mCurrAddPincode.setError("Pincode can't be empty");
            mCurrAddPincode.requestFocus();
            errorInCurrentAdd = true;
            return;
        }

        // Only the length is checked here, and it must be exactly 6 characters. Whether the
        // pincode is actually served is decided later by the server call in verifyPinCode.
        if(pincode.length() != 6)
        {
            mCurrAddPincode.setError("Invalid Pin Code");
            mCurrAddPincode.requestFocus();
            errorInCurrentAdd = true;
            return;
        }

        // Cleared before the asynchronous check starts, so that OnAction's errorInCurrentAdd test
        // passes. OnAction then waits for the callback instead of returning with an error.
        errorInCurrentAdd = false;
        LoanApplication.Address address = new LoanApplication.Address();
        address.setAddressLine1(address1);
        address.setAddressLine2(address2);
        address.setAddressLine3(address3);
        address.setCity(city);
        address.setPincode(pincode);
        address.setICPincodeStatus(LoanApplication.ICPINCODE_STATUS.NEED_TO_VERIFY);

        verifyPinCode(address, true);
    }

    /**
     * Uses the same field checks and order as validateCurrentAddress. Unlike the current address,
     * a valid permanent address is stored and persisted at once, with no pincode check. The editor
     * then collapses into the single-line summary in mPermanentAdd2, which the user can tap to
     * edit again.
     */
    private void savePermanentAddress()
    {
        // Check for validity of address
        String address1 = mPermAddLine1.getText().toString().trim();
        if(TextUtils.isEmpty(address1))
        {
            mPermAddLine1.setError("Flat No, Building Name can't be empty");
            mPermAddLine1.requestFocus();
            errorInPermanentAdd = true;
            return;
        }

        String address2 = mPermAddLine2.getText().toString().trim();
        if(TextUtils.isEmpty(address2))
        {
            mPermAddLine2.setError("Address can't be empty");
            mPermAddLine2.requestFocus();
            errorInPermanentAdd = true;
            return;
        }

        String address3 = mPermAddLine3.getText().toString().trim();

        String city = mPermAddCity.getText().toString().trim();
        if(TextUtils.isEmpty(city))
        {
            mPermAddCity.setError("City can't be empty");
            mPermAddCity.requestFocus();
            errorInPermanentAdd = true;
            return;
        }

        String pincode = mPermAddPincode.getText().toString();
        if(TextUtils.isEmpty(pincode))
        {
            mPermAddPincode.setError("Pincode can't be empty");
            mPermAddPincode.requestFocus();
            errorInPermanentAdd = true;
            return;
        }

        if(pincode.length() != 6)
        {
            mPermAddPincode.setError("Invalid Pin Code");
            mPermAddPincode.requestFocus();
            errorInPermanentAdd = true;
            return;
        }

        errorInPermanentAdd = false;

        // Save permanent address
        LoanApplication.Address address = new LoanApplication.Address();
        address.setAddressLine1(address1);
        address.setAddressLine2(address2);
        address.setAddressLine3(address3);
        address.setCity(city);
        address.setPincode(pincode);
        address.setICPincodeStatus(LoanApplication.ICPINCODE_STATUS.NEED_TO_VERIFY);

        // The address is marked NEED_TO_VERIFY, so if the same-address box is ticked later, the
        // listener sends a copy of it through verifyPinCode instead of using it directly.
        mLoanApplication.setPermanentAddress(address);
        WalnutApp.getInstance().getDbHelper().updatePermenantAddress(mLoanApplication);

        // Change views
        mPermanentAdd2.setText(mLoanApplication.getPermanentAddress().getCompleteAddress());
        mPermanentAdd2.setVisibility(View.VISIBLE);
        mPermAddressInnerContainer.setVisibility(View.GONE);
    }

    //=================
    // MAIN FUNCTIONS
    //=================
    public LOCPersonalDetailsView(Context context, LoanApplication loanApplication,
                                  LOCRegistrationParentInterface parent)
    {
        // Only stores references. All views are created lazily in GetView, so nothing here may
        // touch a view field.
        mContext = context;
        mLoanApplication = loanApplication;
        mParent = parent;
    }

    /**
     * Locks or unlocks the five current-address inputs. verifyPinCode locks them for the whole
     * network request so the pincode can't be edited while its check is pending.
     */
    private void enableAddressContainer(boolean enable)
    {
        mCurrAddLine1.setEnabled(enable);
        mCurrAddLine2.setEnabled(enable);
        mCurrAddLine3.setEnabled(enable);
        mCurrAddCity.setEnabled(enable);
        mCurrAddPincode.setEnabled(enable);
    }

    /**
     * Blocks overlapping pincode requests. OnAction also returns early while it is true, so the
     * step can't complete in the middle of a check.
     */
    private boolean mVerifyingPincode = false;


    private boolean errorInCurrentAdd = false;
    /**
     * Returns at once if a check is already running or the address is already AVAILABLE, so
     * callers must set NEED_TO_VERIFY to force a new check. Otherwise it locks the checkbox and
     * address inputs, shows the progress bar, and asks LOCApi whether the pincode is served. The
     * callback unlocks everything first, then handles one of three outcomes: a network error, a
     * served pincode, or an unserved pincode.
     */
    private void verifyPinCode(final LoanApplication.Address address, final boolean performAction)
    {
        if(mVerifyingPincode)
            return;

        if(address.getICPincodeStatus() == LoanApplication.ICPINCODE_STATUS.AVAILABLE) {
            return;
        }

        mVerifyingPincode = true;
        mSameAdd.setClickable(false);
        mCurrAddError.setVisibility(View.GONE);
        mCurrAddProgress.setVisibility(View.VISIBLE);

        enableAddressContainer(false);

        LOCApi.VerifyIncredPinCode(mContext, address.getPincode(), new LOCApi.OnCompleteListenerHelper()
        {
            @Override
            public void OnComplete(int ErrorCode, Object result)
            {
                mVerifyingPincode = false;
                mSameAdd.setClickable(true);
                mCurrAddProgress.setVisibility(View.INVISIBLE);
                enableAddressContainer(true);

                // On a failed request the address's status is left unchanged, so the same address
                // is sent again on the next attempt.
                if(ErrorCode != LOCApi.PARSER_ERROR_NONE)
                {
                    Toast.makeText(mContext, "Please check your network settings and retry",
                            Toast.LENGTH_SHORT).show();

                    if(mSameAdd.isChecked())
                    {
                        // The listener is still attached, so this uncheck runs
                        // mSameAddCheckChangeListener. That handler can reach its unchecked
                        // branch, which clears the current address and reopens an empty editor.
                        mSameAdd.setChecked(false);
                    }
                }
                else
                {
                    if(result != null && ((WalnutMLocPincode)result).getAvailable())
                    {
                        // A served pincode makes this Address object the current address. The
                        // action is enabled and the address is persisted, so OnAction's final
                        // AVAILABLE test can pass.
                        address.setICPincodeStatus(LoanApplication.ICPINCODE_STATUS.AVAILABLE);
                        mLoanApplication.setCurrentAddress(address);
                        isAddressChanged = true;

                        mCurrentAddSelected.setVisibility(View.VISIBLE);
                        mCurrentAddressContainer.setVisibility(View.GONE);
                        mCurrAddress.setText(mLoanApplication.getCurrentAddress().getCompleteAddress());
                        mParent.EnableActionText(true);

                        WalnutApp.getInstance().getDbHelper().
                                updateCurrentAddress(mLoanApplication);

                        // Only validateCurrentAddress passes true. The form then moves on by
                        // itself once a typed address is accepted. The checkbox and setupViews
                        // paths pass false, so they only update the display.
                        if(performAction)
                            OnAction();
                    }
                    else
                    {
                        // The rejected address is not stored as the current address. The error
                        // text names both the pincode and the city, and the action stays disabled
                        // until another address is accepted or the box is unchecked.
                        address.setICPincodeStatus(LoanApplication.ICPINCODE_STATUS.NOT_AVAILABLE);
                        mCurrAddError.setVisibility(View.VISIBLE);
                        mCurrAddError.setText("Currently we do not service Pincode " +
                                address.getPincode() + " in " + address.getCity());
                        mParent.EnableActionText(false);

                        if(mSameAdd.isChecked())
                        {
                            // A non-empty summary means an earlier address is still on screen, so
                            // it stays visible. With no earlier address, both the summary and the
                            // editor are hidden while the box is ticked.
                            if(mCurrAddress.length() > 0)
                            {
                                mCurrentAddSelected.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mCurrentAddSelected.setVisibility(View.GONE);
                            }

                            mCurrentAddressContainer.setVisibility(View.GONE);
                        }
                        else
                        {
                            mCurrentAddSelected.setVisibility(View.GONE);
                            mCurrentAddressContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Tapping the summary reopens the editor, pre-filled from the stored current address or
     * emptied when there is none. The tap is ignored while the same-address box is ticked, because
     * the current address then mirrors the permanent one.
     */
    private View.OnClickListener mCurrentAddClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mSameAdd.isChecked())
            {
                return;
            }

            mCurrentAddSelected.setVisibility(View.GONE);
            mCurrentAddressContainer.setVisibility(View.VISIBLE);

            LoanApplication.Address address = mLoanApplication.getCurrentAddress();
            if(address != null)
            {
                mCurrAddLine1.setText(address.getAddressLine1());
                mCurrAddLine2.setText(address.getAddressLine2());
                mCurrAddLine3.setText(address.getAddressLine3());
                mCurrAddCity.setText(address.getCity());
                mCurrAddPincode.setText(address.getPincode());
            }
            else
            {
                mCurrAddLine1.setText(null);
                mCurrAddLine2.setText(null);
                mCurrAddLine3.setText(null);
                mCurrAddCity.setText(null);
                mCurrAddPincode.setText(null);
            }
        }
    };

    /**
     * Clears any error on each change. Checks run only when the trimmed text is exactly 12
     * characters, so a shorter number shows no error here; OnAction reports it. The required
     * ending is checked before the Verhoeff checksum, so at most one message appears.
     */
    private TextWatcher mAadhaarNoTextWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            mAadhaarNoET.setError(null);
            if(s.toString().trim().length() == 12)
            {
                // mAadharLastDigits is static on LoanApplication. When it is non-empty, the number
                // must end with it.
                if(!TextUtils.isEmpty(LoanApplication.mAadharLastDigits) && !s.toString().trim().endsWith(LoanApplication.mAadharLastDigits)) {
                    mAadhaarNoET.setError("Please enter number ending with " + LoanApplication.mAadharLastDigits);
                }
                else if (!VerhoeffAlgorithm.ValidateVerhoeff(s.toString().trim())) {
                    mAadhaarNoET.setError("Please enter correct Aadhaar Number");
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    /**
     * Guarded by mValidateBirthdateInProgress, so a second tap while a request is pending does
     * nothing. The action is disabled and the progress bar is shown until the callback runs. The
     * date is saved to the application and the database only after the server accepts it.
     */
    private void validateBirthDate(final long birthDate) {
        if (mValidateBirthdateInProgress)
            return;

        mValidateBirthdateInProgress = true;
        mParent.EnableActionText(false);
        mValidateBirthdayProgress.setVisibility(View.VISIBLE);
        LOCApi.validateBirthDate(birthDate * 1000, new LOCApi.OnCompleteListenerHelper() {
            @Override
            public void OnComplete(int ErrorCode, Object result) {
                super.OnComplete(ErrorCode, result);
                mValidateBirthdateInProgress = false;
                mParent.EnableActionText(true);
                mValidateBirthdayProgress.setVisibility(View.GONE);
                if (ErrorCode == LOCApi.PARSER_ERROR_NONE && result != null) {
                    WalnutMStatus status = (WalnutMStatus) result;
                    // A status of exactly 1 accepts the date. Any other value puts the server's
                    // message on the year field, and the step stays put.
                    if (status.getStatus() == 1) {
                        mLoanApplication.setDOB(birthDate);
                        WalnutApp.getInstance().getDbHelper().updateDateOfBirth(mLoanApplication);
                        // The sync service start is wrapped because it can throw
                        // IllegalStateException. That failure is only logged and doesn't stop the
                        // step from finishing.
                        try {
                            LOCService.startServiceToSyncLoanApplicationWithStatus(mContext, TAG, TAG);
                        } catch (IllegalStateException e) {
                            Log.i(TAG, e.getMessage());
                        }
                        // If the step was hidden while the request was pending, the date is still
                        // saved, but the step does not advance.
                        if (mIsShowing)
                            mParent.OnActionDone();
                    } else {
                        mDOBYear.setError(status.getMessage());
                        mDOBYear.requestFocus();
                    }
                } else {
                    // A network or parse failure leaves the stored date unchanged. isDOBUpdated is
                    // still true, so the next OnAction sends the date again.
                    Toast.makeText(mContext, "Please check your network settings and retry",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Validates in a fixed order: Aadhaar, name, date of birth, gender, permanent address, current
     * address. Each failure sets an error or toast and returns. The step completes only when the
     * current address is AVAILABLE and no pincode check is running. Either validateBirthDate or
     * the final branch then calls OnActionDone.
     */
    @Override
    public void OnAction()
    {
        Calendar dateOfBirth;
        int date, month, year;

        // Save Aadhaar Number
        if (!mLoanApplication.hasAadhaarQRData() && TextUtils.isEmpty(mAadhaarNoET.getText().toString().trim())) {
            mAadhaarNoET.requestFocus();
            mAadhaarNoET.setError("Please enter Aadhaar Number");
            return;
        }
        else if (!mLoanApplication.hasAadhaarQRData() && !TextUtils.equals(mAadhaarNoET.getText().toString().trim(), mLoanApplication.getAadharNo())) {

            if(!TextUtils.isEmpty(LoanApplication.mAadharLastDigits))
            {
                if (!mAadhaarNoET.getText().toString().trim().endsWith(LoanApplication.mAadharLastDigits))
                {
                    mAadhaarNoET.requestFocus();
                    mAadhaarNoET.setError("Please enter number ending with " + LoanApplication.mAadharLastDigits);
                    return;
                }
            }

            // The length test matters here because the watcher only checks 12-character input. An
            // 11-digit number gets its error at this point.
            if (mAadhaarNoET.getText().toString().trim().length() != 12 || !VerhoeffAlgorithm.ValidateVerhoeff(mAadhaarNoET.getText().toString().trim())) {
                mAadhaarNoET.requestFocus();
                mAadhaarNoET.setError("Please enter correct Aadhaar Number");
                return;
            }
            mLoanApplication.setAadharNo(mAadhaarNoET.getText().toString().trim());
            WalnutApp.getInstance().getDbHelper().updateAadhaarNumber(mLoanApplication);
        }

        // Save Name
        if (!mLoanApplication.hasAadhaarQRData() && (TextUtils.isEmpty(mNameET.getText().toString().trim()) ||
                (!TextUtils.isEmpty(mNameET.getText().toString().trim()) && !mNameET.getText().toString().trim().contains(" ")))) {
            mNameET.requestFocus();
            mNameET.setSelection(mNameET.length());
            mNameET.setError("Please enter Full Name");
            return;
        }
        else if (!mLoanApplication.hasAadhaarQRData() && !TextUtils.equals(mNameET.getText().toString().trim(), mLoanApplication.getName())) {
            mLoanApplication.setName(mNameET.getText().toString().trim());
            WalnutApp.getInstance().getDbHelper().updateName(mLoanApplication);
        }

        // Save DOB
        if (mLoanApplication.getFormattedDOB() == null)
        {
            // An empty field becomes 0 instead of reaching Integer.valueOf, so the checks below
            // report it as invalid.
            date = mDOBDate.length() > 0 ? Integer.valueOf(mDOBDate.getText().toString()) : 0;
            month = mDOBMonth.length() > 0 ? Integer.valueOf(mDOBMonth.getText().toString()) : 0;
            year = mDOBYear.length() > 0 ? Integer.valueOf(mDOBYear.getText().toString()) : 0;

            // validDate and validMonth come from the text watchers, which already reject entries
            // such as "00", "32" or "13". These checks add the empty and zero cases.
            if (mDOBDate.length() == 0 || date < 1 || !validDate) {
                mDOBDate.setError("Please enter valid date");
                mDOBDate.requestFocus();
                return;
            }
            else if (mDOBMonth.length() == 0 || month < 1 || !validMonth) {
                mDOBMonth.setError("Please enter valid month");
                mDOBMonth.requestFocus();
                return;
            }
            else if (mDOBYear.length() < 4 || !validYear) {
                mDOBYear.setError("Please enter valid year");
                mDOBYear.requestFocus();
                return;
            }
            else
            {
                // The day is set to 1 before the year and month, so a current day such as the 31st
                // can't roll the month forward when, for example, February is set.
                // getActualMaximum then gives the real length of that month: February 2000 has 29
                // days, so 29/02/2000 passes, while February 1999 has 28, so 29/02/1999 fails.
                dateOfBirth = Calendar.getInstance();
                dateOfBirth.set(Calendar.DATE, 1);
                dateOfBirth.set(Calendar.YEAR, year);
                dateOfBirth.set(Calendar.MONTH, month-1);

                Util.DateTimeUtil.setTimeToBeginningOfDay(dateOfBirth);

                if(date > dateOfBirth.getActualMaximum(Calendar.DATE))
                {
                    mDOBDate.setError("Invalid date");
                    // After this, validDate stays false until a watcher or setupViews resets it.
                    // Every OnAction keeps failing on the day field until the day or month is
                    // edited again.
                    validDate = false;
                    return;
                }
                else
                {
                    dateOfBirth.set(Calendar.DATE, date);
                }
            }

            isDOBUpdated = true;
        }
        else
        {
            date = mDOBDate.length() > 0 ? Integer.valueOf(mDOBDate.getText().toString()) : 0;
            month = mDOBMonth.length() > 0 ? Integer.valueOf(mDOBMonth.getText().toString()) : 0;
            year = mDOBYear.length() > 0 ? Integer.valueOf(mDOBYear.getText().toString()) : 0;

            if (mDOBDate.length() == 0 || date < 1 || !validDate) {
                mDOBDate.setError("Please enter valid date");
                mDOBDate.requestFocus();
                return;
            }
            else if (mDOBMonth.length() == 0 || month < 1 || !validMonth) {
                mDOBMonth.setError("Please enter valid month");
                mDOBMonth.requestFocus();
                return;
            }
            else if (mDOBYear.length() < 4 || !validYear) {
                mDOBYear.setError("Please enter valid year");
                mDOBYear.requestFocus();
                return;
            }
            else
            {
                dateOfBirth = Calendar.getInstance();
                dateOfBirth.set(Calendar.DATE, 1);
                dateOfBirth.set(Calendar.YEAR, year);
                dateOfBirth.set(Calendar.MONTH, month-1);

                Util.DateTimeUtil.setTimeToBeginningOfDay(dateOfBirth);

                if(date > dateOfBirth.getActualMaximum(Calendar.DATE))
                {
                    mDOBDate.setError("Invalid date");
                    validDate = false;
                    return;
                }
                else
                {
                    dateOfBirth.set(Calendar.DATE, date);
                }
            }

            // The stored value and the built value are both epoch millis, so any difference, even
            // a different day in the same month, marks the date for server validation.
            if(mLoanApplication.getDOB() != dateOfBirth.getTimeInMillis())
            {
                isDOBUpdated = true;
            }
        }

        //Save gender
        if (!mLoanApplication.hasAadhaarQRData() && !mGenderMale.isChecked() && !mGenderFemale.isChecked()) {
            Toast.makeText(mContext, "Please select gender", Toast.LENGTH_SHORT).show();
            return;
        }
        else if (!mLoanApplication.hasAadhaarQRData())
        {
            String gender = "M";
            if (mGenderMale.isChecked()) {
                gender = "M";
            } else if (mGenderFemale.isChecked()) {
                gender = "F";
            }

            if (!TextUtils.equals(gender, mLoanApplication.getGender())) {
                mLoanApplication.setGender(gender);
                WalnutApp.getInstance().getDbHelper().updateGender(mLoanApplication);
            }
        }

        // An open permanent-address editor is saved first. If the same-address box was ticked, it
        // is unticked with its listener detached, so the stored current address stays as it is and
        // the editor is not reopened. The keyboard is hidden whether or not the save succeeded.
        if(!mLoanApplication.hasAadhaarQRData() && mPermAddressInnerContainer.getVisibility() == View.VISIBLE)
        {
            savePermanentAddress();

            if(mSameAdd.isChecked())
            {
                mSameAdd.setOnCheckedChangeListener(null);
                mSameAdd.setChecked(false);
                mSameAdd.setOnCheckedChangeListener(mSameAddCheckChangeListener);
            }

            mInputMethodManager.hideSoftInputFromWindow(mPermAddPincode.getWindowToken(), 0);

            if(errorInPermanentAdd)
                return;
        }

        // On success, validateCurrentAddress only starts an asynchronous check, so execution falls
        // through to the AVAILABLE test below. The test either fails, or returns on
        // mVerifyingPincode, and the pincode callback reruns OnAction later.
        if(mCurrentAddressContainer.getVisibility() == View.VISIBLE)
        {
            validateCurrentAddress();
            if(errorInCurrentAdd)
                return;
        }

        // With no current address, or one that isn't AVAILABLE, OnAction ends silently. The
        // pincode callback or a new address entry drives the next attempt.
        if(mLoanApplication.getCurrentAddress() != null &&
                mLoanApplication.getCurrentAddress().getICPincodeStatus() == LoanApplication.ICPINCODE_STATUS.AVAILABLE)
        {
            if(mVerifyingPincode)
                return;

            // A changed date goes to the server, and that callback finishes the step. In the else
            // branch isDOBUpdated is false, so a sync starts only when isAddressChanged is set,
            // and the step finishes at once.
            if (isDOBUpdated) {
                validateBirthDate(dateOfBirth.getTimeInMillis());
            } else {
                if (isDOBUpdated || isAddressChanged)
                {
                    LOCService.startServiceToSyncLoanApplicationWithStatus(mContext, TAG, TAG);
                }

                mParent.OnActionDone();
            }
        }
    }

    /**
     * Without QR data, a missing or open permanent address is saved first. A failed save unticks
     * the box silently and stops. Ticking copies the permanent address into the current one,
     * either through a pincode check or directly when it is already AVAILABLE. Unticking clears
     * the current address and shows an empty editor.
     */
    private CompoundButton.OnCheckedChangeListener mSameAddCheckChangeListener = new CompoundButton.
            OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            Log.d(TAG, "check changed listener called " + isChecked);

            if(!mLoanApplication.hasAadhaarQRData() &&
                    (mLoanApplication.getPermanentAddress() == null || mPermAddressInnerContainer.getVisibility() == View.VISIBLE))
            {
                savePermanentAddress();
                if(errorInPermanentAdd)
                {
                    // The box is unticked with its listener detached, so this handler doesn't run
                    // again recursively from inside itself.
                    if(mSameAdd.isChecked())
                    {
                        mSameAdd.setOnCheckedChangeListener(null);
                        mSameAdd.setChecked(false);
                        mSameAdd.setOnCheckedChangeListener(mSameAddCheckChangeListener);
                    }

                    mInputMethodManager.hideSoftInputFromWindow(mPermAddPincode.getWindowToken(), 0);
                    return;
                }
            }

            // A tick can't stick while no permanent address exists, for example when none was
            // saved yet. It is silently reverted.
            if(!mLoanApplication.hasAadhaarQRData() && mLoanApplication.getPermanentAddress() == null && mSameAdd.isChecked())
            {
                mSameAdd.setOnCheckedChangeListener(null);
                mSameAdd.setChecked(false);
                mSameAdd.setOnCheckedChangeListener(mSameAddCheckChangeListener);
                return;
            }

            if(mSameAdd.isChecked())
            {
                mCurrentAddSelected.setVisibility(View.VISIBLE);
                mCurrentAddressContainer.setVisibility(View.GONE);

                mInputMethodManager.hideSoftInputFromWindow(mCurrAddPincode.getWindowToken(), 0);

                if(mLoanApplication.getPermanentAddress().getICPincodeStatus() !=
                        LoanApplication.ICPINCODE_STATUS.AVAILABLE)
                {
                    // The Gson round trip creates a separate Address, so marking it
                    // NEED_TO_VERIFY, which verifyPinCode needs before it will run, doesn't change
                    // the permanent address object. performAction is false, so a served pincode
                    // only updates the display.
                    LoanApplication.Address address = new Gson().fromJson(mLoanApplication.getPermanentAddressJson(),
                            LoanApplication.Address.class);
                    address.setICPincodeStatus(LoanApplication.ICPINCODE_STATUS.NEED_TO_VERIFY);
                    verifyPinCode(address, false);
                }
                else
                {
                    // An already-served permanent address is copied through its JSON and marked
                    // AVAILABLE with no network call, and the copy is persisted as the current
                    // address.
                    mLoanApplication.setCurrentAddressJson(mLoanApplication.getPermanentAddressJson());
                    mLoanApplication.getCurrentAddress().setICPincodeStatus(LoanApplication.ICPINCODE_STATUS.AVAILABLE);
                    mCurrAddress.setText(mLoanApplication.getCurrentAddress().getCompleteAddress());
                    mCurrAddError.setVisibility(View.GONE);
                    WalnutApp.getInstance().getDbHelper().
                            updateCurrentAddress(mLoanApplication);

                    isAddressChanged = true;
                }
            } else {
                // The inputs are re-enabled in case a pincode check had locked them. The stored
                // current address is dropped, so OnAction can't complete until a new one is
                // accepted.
                enableAddressContainer(true);

                mCurrAddLine1.setText(null);
                mCurrAddLine2.setText(null);
                mCurrAddLine3.setText(null);
                mCurrAddCity.setText(null);
                mCurrAddPincode.setText(null);

                mCurrentAddSelected.setVisibility(View.GONE);
                mCurrAddress.setText(null);
                mCurrentAddressContainer.setVisibility(View.VISIBLE);
                mCurrAddError.setVisibility(View.GONE);

                mLoanApplication.setCurrentAddress(null);

                mParent.EnableActionText(true);
            }
        }
    };

    /**
     * On the name field, the Next action only hides the keyboard. Returning true consumes the
     * action, so focus doesn't move to the next field.
     */
    private TextView.OnEditorActionListener mNameETEditorActionListener =
            new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if(actionId == EditorInfo.IME_ACTION_NEXT)
                    {
                        mInputMethodManager.hideSoftInputFromWindow(mNameET.getWindowToken(), 0);
                        return true;
                    }

                    return false;
                }
            };

    /**
     * The summary is shown only after a permanent address has been stored, by setupViews or
     * savePermanentAddress, so the address is read here without a null check. The editor is
     * pre-filled with its current parts.
     */
    private View.OnClickListener mPermAdd2ClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            mPermanentAdd2.setVisibility(View.GONE);
            mPermAddressInnerContainer.setVisibility(View.VISIBLE);

            LoanApplication.Address address = mLoanApplication.getPermanentAddress();
            mPermAddLine1.setText(address.getAddressLine1());
            mPermAddLine2.setText(address.getAddressLine2());
            mPermAddLine3.setText(address.getAddressLine3());
            mPermAddCity.setText(address.getCity());
            mPermAddPincode.setText(address.getPincode());
        }
    };

    // Utilities
    private View.OnClickListener mSupportEmailClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            LOCUtil.launchLOCEmailIntent(mContext, mLoanApplication, "pre_appointment");
        }
    };

    /**
     * Opens the FAQ screen through the Intent built by LOCInformationActivity.
     */
    private View.OnClickListener mFaqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mContext.startActivity(LOCInformationActivity.launchLOCFAQIntent(mContext));
        }
    };

    //DOB
    private boolean mValidateBirthdateInProgress = false;

    /**
     * True from OnShow until OnHide. It gates OnActionDone after the asynchronous date check, and
     * it gates OnRefresh's view updates.
     */
    private boolean mIsShowing = false;

    /**
     * Only records that the view had been built; field contents are not put into the bundle.
     * restoreState rebuilds the view through GetView when the flag is present.
     */
    @Override
    public void saveState(Bundle outState)
    {
        if(mRootView != null)
            outState.putBoolean(TAG, true);
    }

    @Override
    public void restoreState(Bundle savedState)
    {
        if(savedState.getBoolean(TAG))
            GetView();
    }

    /**
     * Builds the view on the first call only; later calls return the same root. The method looks
     * up every view, attaches the listeners, then calls setupViews(false) so the fields reflect
     * the application before the first OnShow.
     */
    @Override
    public View GetView()
    {
        if(mRootView == null) {
            mInflater = LayoutInflater.from(mContext);
            // The layout is inflated with no parent, so the caller decides where to attach the
            // returned root.
            mRootView = (FrameLayout) mInflater.inflate(R.layout.activity_loan_registration_personal, null);
            mRootView.setTag("Personal");
            mInputMethodManager = (InputMethodManager)
                    mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            // mTitle is assigned here, but its text is set only in OnShow.
            mTitle = (TextView) mRootView.findViewById(R.id.loc_reg_title);

            mAadhaarNoET = (EditText) mRootView.findViewById(R.id.loc_reg_personal_id_no_edittext);
            mAadhaarTIL = (TextInputLayout) mRootView.findViewById(R.id.loc_reg_personal_id_textinputlayout);
            mAadhaarNoET.addTextChangedListener(mAadhaarNoTextWatcher);

            mDOBBottomLine = mRootView.findViewById(R.id.loc_reg_personal_dob_background);
            mDOBDate = (EditText) mRootView.findViewById(R.id.loc_reg_personal_dob_date_day_edittext);
            mDOBMonth = (EditText) mRootView.findViewById(R.id.loc_reg_personal_dob_date_month_edittext);
            mDOBYear = (EditText) mRootView.findViewById(R.id.loc_reg_personal_dob_date_year_edittext);

            mPermanentAdd = (TextView) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_info_tv);
            mUserPhoto = (ImageView) mRootView.findViewById(R.id.loc_reg_personal_user_photo);
            mName = (TextView) mRootView.findViewById(R.id.loc_reg_personal_user_name);
            mDobContainerLL = (LinearLayout) mRootView.findViewById(R.id.loc_reg_personal_dob_container_ll);
            mNamePermAddTopContainer = (LinearLayout) mRootView.findViewById(R.id.loc_reg_personal_user_info_lin_layout);

            mNameETContainer = (TextInputLayout) mRootView.findViewById(R.id.loc_reg_personal_name_textinputlayout);
            mNameET = (EditText) mRootView.findViewById(R.id.loc_reg_personal_name_edittext);
            mNameET.setOnEditorActionListener(mNameETEditorActionListener);

            mGenderContainer = (LinearLayout) mRootView.findViewById(R.id.loc_reg_personal_gender_container_ll);
            mGenderGroup = (RadioGroup) mRootView.findViewById(R.id.loc_reg_personal_gender_radiogroup);
            mGenderMale = (RadioButton) mRootView.findViewById(R.id.loc_reg_personal_gender_male);
            mGenderFemale = (RadioButton) mRootView.findViewById(R.id.loc_reg_personal_gender_female);

            mPermAddressContainer = (LinearLayout) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_container_ll);
            mPermAddressInnerContainer = (LinearLayout) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_inner_container_ll);
            mPermanentAdd2 = (TextView) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_info_tv2);
            mPermanentAdd2.setOnClickListener(mPermAdd2ClickListener);
            mPermAddLine1 = (EditText) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_1_edittext);
            mPermAddLine2 = (EditText) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_2_edittext);
            mPermAddLine3 = (EditText) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_3_edittext);
            mPermAddCity = (EditText) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_city_edittext);
            mPermAddPincode = (EditText) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_pincode_edittext);

            mPermAddressSave = (TextView) mRootView.findViewById(R.id.loc_reg_personal_permanent_address_save);

            mCurrentAddressContainer = (LinearLayout) mRootView.findViewById(R.id.loc_reg_personal_current_address_container_ll);
            mCurrAddress = (TextView) mRootView.findViewById(R.id.loc_reg_personal_current_address);
            mCurrAddress.setOnClickListener(mCurrentAddClickListener);
            mCurrentAddSelected = (LinearLayout) mRootView.findViewById(R.id.loc_reg_personal_current_address_selected_ll);
            mCurrAddError = (TextView) mRootView.findViewById(R.id.loc_reg_personal_current_address_error);

            mCurrAddLine1 = (EditText) mRootView.findViewById(R.id.loc_reg_personal_current_address_1_edittext);
            mCurrAddLine2 = (EditText) mRootView.findViewById(R.id.loc_reg_personal_current_address_2_edittext);
            mCurrAddLine3 = (EditText) mRootView.findViewById(R.id.loc_reg_personal_current_address_3_edittext);
            mCurrAddCity = (EditText) mRootView.findViewById(R.id.loc_reg_personal_current_address_city_edittext);
            mCurrAddPincode = (EditText) mRootView.findViewById(R.id.loc_reg_personal_current_address_pincode_edittext);
            mCurrAddressSave = (TextView) mRootView.findViewById(R.id.loc_reg_personal_current_address_save);

            mCurrAddProgress = (ProgressBar) mRootView.findViewById(R.id.loc_reg_personal_current_progress);
            // Tints the indeterminate spinner cyan. The second progress bar below gets the same
            // tint.
            mCurrAddProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.
                    getColor(mContext, R.color.cyan), PorterDuff.Mode.SRC_ATOP);

            mFaqView = (TextView) mRootView.findViewById(R.id.f_registration_reviews_faq_tv);
            mHelpView = (TextView) mRootView.findViewById(R.id.f_registration_reviews_help_tv);
            mFaqView.setOnClickListener(mFaqClickListener);
            mHelpView.setOnClickListener(mSupportEmailClickListener);

            mValidateBirthdayProgress = (ProgressBar) mRootView.findViewById(R.id.loc_reg_loan_date_progressbar);
            mValidateBirthdayProgress.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(mContext, R.color.cyan), PorterDuff.Mode.SRC_ATOP);

            mSameAdd = (AppCompatCheckBox) mRootView.findViewById(R.id.loc_reg_personal_same_op_address_checkbox);
            // Attached after lookup. Code that must change the box without side effects, in
            // setupViews and elsewhere, detaches this listener around setChecked.
            mSameAdd.setOnCheckedChangeListener(mSameAddCheckChangeListener);

            setupViews(false);
        }
        return mRootView;
    }


    /**
     * Turned off while monthFocusChangeListener pads the month, so the padded text doesn't pull
     * focus to the year as focus leaves the month field.
     */
    private boolean focusYear = true;
    /**
     * Written by the date and month watchers and by the day-length check in OnAction, then read by
     * OnAction. setupViews resets all three to true whenever it fills the fields.
     */
    private boolean validDate = true;
    private boolean validMonth = true;
    private boolean validYear = true;

    /**
     * A single "0" marks the day invalid. At two characters the value must be 1–31. When month and
     * year are both present and valid, or the year is locked, the day is also checked against that
     * month: for example, "31" with month "04" fails, because April has 30 days. Two characters
     * then move focus to an enabled month field.
     */
    private TextWatcher mDateWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.toString().length() == 1) {
                if (Integer.valueOf(s.toString()) == 0) {
                    validDate = false;
                } else {
                    validDate = true;
                }

            } else if (s.toString().length() == 2) {

                int temp = Integer.valueOf(s.toString());

                if (temp >= 1 && temp <= 31) {
                    validDate = true;
                } else {
                    validDate = false;
                }

                if (validDate && validMonth && !TextUtils.isEmpty(mDOBMonth.getText().toString())
                        && (!mDOBYear.isEnabled() || (validYear && !TextUtils.isEmpty(mDOBYear.getText().toString())))) {

                    int month = Integer.valueOf(mDOBMonth.getText().toString());
                    int year = Integer.valueOf(mDOBYear.getText().toString());
                    // The Calendar starts from the current date, with only the month and year
                    // replaced, before its month length is read.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.YEAR, year);

                    if (!TextUtils.isEmpty(mDOBDate.getText().toString())) {
                        if (Integer.valueOf(mDOBDate.getText().toString()) > calendar.getActualMaximum(Calendar.DATE)) {
                            validDate = false;
                        } else {
                            validDate = true;
                        }
                    }
                }
                if (mDOBMonth.isEnabled()) {
                    mDOBMonth.requestFocus();
                    mDOBMonth.setSelection(0);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Emptying the month sends focus back to the end of the day field. A single "0" is invalid,
     * and two characters must be 01–12, so "13" fails. A valid month re-checks only that the day
     * is at least 1; it does not re-check the day against the month's length. The year is focused
     * next when it is enabled and focusYear allows it.
     */
    private TextWatcher mMonthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().length() == 0) {
                mDOBDate.requestFocus();
                mDOBDate.setSelection(mDOBDate.length());
            } else if (s.toString().length() == 1) {

                if (Integer.valueOf(s.toString()) == 0) {
                    validMonth = false;
                } else {
                    validMonth = true;
                }
            }

            if (s.toString().length() == 2) {
                int temp = Integer.valueOf(s.toString());

                if (temp >= 1 && temp <= 12) {
                    validMonth = true;
                } else {
                    validMonth = false;
                }

                if (validMonth && (!mDOBYear.isEnabled() || (validYear && !TextUtils.isEmpty(mDOBYear.getText().toString())))) {
                    if (!TextUtils.isEmpty(mDOBDate.getText().toString())) {

                        if (Integer.valueOf(mDOBDate.getText().toString()) < 1) {
                            validDate = false;
                        } else {
                            validDate = true;
                        }
                    }
                }

                if (mDOBYear.isEnabled() && focusYear) {
                    mDOBYear.requestFocus();
                    mDOBYear.setSelection(0);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The only behaviour here is that emptying the year sends focus back to the end of the month
     * field.
     */
    private TextWatcher mYearWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().length() == 0) {
                mDOBMonth.requestFocus();
                mDOBMonth.setSelection(mDOBMonth.length());
            }


            int length = s.toString().length();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Leaving the month with one digit pads it, for example "3" to "03". The padding fires
     * mMonthWatcher at length 2, which validates the month, and focusYear is switched off around
     * it so the year isn't focused. Entering the month while the day is empty redirects focus to
     * the day.
     */
    private View.OnFocusChangeListener monthFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {

            if(!isFocused) {
                if (mDOBMonth.getText().length() == 1) {
                    focusYear = false;
                    mDOBMonth.setError(null);
                    mDOBMonth.setText(String.format("%02d", Integer.valueOf(mDOBMonth.getText().toString())));
                    focusYear = true;
                }
            } else {
                if (mDOBDate.getText().length() == 0) {
                    mDOBMonth.clearFocus();
                    mDOBDate.requestFocus();
                }
            }
        }
    };

    /**
     * Focusing the year sends focus back to the first empty earlier field: first the day, then the
     * month.
     */
    private View.OnFocusChangeListener yearFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (isFocused) {
                if (mDOBDate.getText().length() == 0) {
                    mDOBMonth.clearFocus();
                    mDOBDate.requestFocus();
                } else if (mDOBMonth.getText().length() == 0) {
                    mDOBYear.clearFocus();
                    mDOBMonth.requestFocus();
                }
            }
        }
    };

    /**
     * Typing a digit when the day already has two characters moves focus to the end of the month
     * field. The method returns false, so it never consumes the key event.
     */
    private View.OnKeyListener dateEndKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    if (mDOBDate.length() == 2) {
                        mDOBMonth.requestFocus();
                        mDOBDate.clearFocus();
                        mDOBMonth.setSelection(mDOBMonth.length());

                    }
                }
            }

            return false;
        }
    };

    /**
     * Delete when the month is empty, or with the cursor at its start, jumps back to the end of
     * the day field and consumes the key. Typing a digit when the month already has two characters
     * moves on to an enabled year field.
     */
    private View.OnKeyListener monthBackKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {


            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (mDOBMonth.length() == 0 || mDOBMonth.getSelectionStart() == 0) {
                        mDOBDate.requestFocus();
                        mDOBMonth.clearFocus();
                        mDOBDate.setSelection(mDOBDate.length());
                        return true;
                    }
                } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    if (mDOBMonth.length() == 2 && mDOBYear.isEnabled()) {
                        mDOBYear.requestFocus();
                        mDOBMonth.clearFocus();
                        mDOBYear.setSelection(mDOBYear.length());
                    }
                }
            }
            return false;
        }
    };
    /**
     * Delete when the year is empty, or with the cursor at its start, jumps back to the end of the
     * month field. Only that case consumes the key.
     */
    private View.OnKeyListener yearBackKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DEL && (mDOBYear.length() == 0 ||
                        mDOBYear.getSelectionStart() == 0)) {
                    mDOBMonth.requestFocus();
                    mDOBYear.clearFocus();
                    mDOBMonth.setSelection(mDOBMonth.length());
                    return true;
                }
            }
            return false;
        }
    };

    private TextView mTitle;

    /**
     * Runs its body only when the step is not already showing. It enables the action as "NEXT",
     * picks the title by whether QR data exists, and reruns setupViews(false). That rerun resets
     * the date validity flags and can clear date fields that have no stored value.
     */
    @Override
    public void OnShow()
    {
        Log.d(TAG, "OnShow");
        if(!mIsShowing) {
            mIsShowing = true;
            mParent.EnableActionText(true);
            mParent.ShowActionText(true, "NEXT");

            if(mLoanApplication.hasAadhaarQRData()) {
                mTitle.setText("We got the following from your documents");
            }
            else {
                mTitle.setText("Please enter your details from Aadhaar card");
            }
            setupViews(false);
        }
    }

    /**
     * Clears errors, hides the keyboard and collapses the current-address editor. mIsShowing
     * becomes false, so a date check still pending won't advance the step after it is hidden.
     */
    @Override
    public void OnHide()
    {
        mIsShowing = false;
        mAadhaarNoET.clearFocus();
        mAadhaarNoET.setError(null);
        mCurrAddPincode.setError(null);
        mDOBDate.setError(null);
        mDOBMonth.setError(null);
        mDOBYear.setError(null);

        mCurrentAddressContainer.setVisibility(View.GONE);
        mInputMethodManager.hideSoftInputFromWindow(mCurrAddPincode.getWindowToken(), 0);
    }

    @Override
    public void OnDestroy() {
    }

    /**
     * Always adopts the new application object. Views are refreshed only while the step is
     * showing. An intent with a "key" equal to TAG and a "Status" of 1 (also the default when the
     * extra is absent) shows a network toast and skips the refresh. Otherwise setupViews(true)
     * runs and keeps the date text already typed.
     */
    @Override
    public void OnRefresh(LoanApplication loanApplication, Intent intent)
    {
        mLoanApplication = loanApplication;

        if(mIsShowing)
        {
            if(intent != null)
            {
                String key = intent.getStringExtra("key");
                int status = intent.getIntExtra("Status", 1);

                if(status == 1 &&
                        TextUtils.equals(key, TAG))
                {
                    Toast.makeText(mContext, "Please check your network settings and retry",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            setupViews(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * bFromRefresh is true only from OnRefresh, where it keeps typed date text and the validity
     * flags for the YOB-only and empty cases. The photo is drawn only when a local copy exists.
     * With QR data the read-only name and address summary replaces the inputs; without it the
     * inputs are filled from stored values.
     */
    private void setupViews(final boolean bFromRefresh)
    {
        // Setup user photo
        if(LoanApplication.existsLocally(mLoanApplication.getUserPhoto()))
        {
            Bitmap bitmap = StorageManager.getImageBitmap(mLoanApplication.getUserPhoto().getLocalUrl());
            mUserPhoto.setImageDrawable(Util.BitmapUtil.getRoundedCornerBitmap(bitmap, mContext.getResources()));
        }

        // With Aadhaar QR data, show the read-only summary instead of the input fields
        if(mLoanApplication.hasAadhaarQRData())
        {
            mNamePermAddTopContainer.setVisibility(View.VISIBLE);
            mPermAddressContainer.setVisibility(View.GONE);
            mNameETContainer.setVisibility(View.GONE);
            mGenderContainer.setVisibility(View.GONE);
            mAadhaarTIL.setVisibility(View.GONE);
            mAadhaarNoET.setText(null);
            mGenderGroup.clearCheck();
            mNameET.setText(null);
            // In the QR branch the date watchers and the month focus listener are removed before
            // the inputs are cleared, so clearing the text doesn't trigger focus jumps or flag
            // changes.
            mDOBDate.removeTextChangedListener(mDateWatcher);
            mDOBMonth.removeTextChangedListener(mMonthWatcher);
            mDOBYear.removeTextChangedListener(mYearWatcher);
            mDOBMonth.setOnFocusChangeListener(null);
            if (!bFromRefresh) {
                mDOBDate.setText(null);
                mDOBMonth.setText(null);
                mDOBYear.setText(null);
            }
            mName.setText(mLoanApplication.getName());
            if(mLoanApplication.getPermanentAddress() != null)
            {
                mPermanentAdd.setText(mLoanApplication.getPermanentAddress().getCompleteAddress());
            }
        }
        else
        {
            mNamePermAddTopContainer.setVisibility(View.GONE);
            mNameETContainer.setVisibility(View.VISIBLE);
            mPermAddressContainer.setVisibility(View.VISIBLE);
            mGenderContainer.setVisibility(View.VISIBLE);
            mAadhaarTIL.setVisibility(View.VISIBLE);

            // Only non-empty stored values are written, so an empty stored name or number leaves
            // whatever the field already contains.
            if(!TextUtils.isEmpty(mLoanApplication.getAadharNo()))
                mAadhaarNoET.setText(mLoanApplication.getAadharNo());

            if(TextUtils.equals(mLoanApplication.getGender(), "M"))
                mGenderMale.setChecked(true);
            else if(TextUtils.equals(mLoanApplication.getGender(), "F"))
                mGenderFemale.setChecked(true);

            if(!TextUtils.isEmpty(mLoanApplication.getName()))
                mNameET.setText(mLoanApplication.getName());

            // A stored permanent address shows as the tappable summary. Without one, the editor
            // stays open, which makes OnAction and the checkbox listener try to save it.
            if(mLoanApplication.getPermanentAddress() != null)
            {
                mPermanentAdd2.setText(mLoanApplication.getPermanentAddress().getCompleteAddress());
                mPermanentAdd2.setVisibility(View.VISIBLE);
                mPermAddressInnerContainer.setVisibility(View.GONE);
            }
            else
            {
                mPermanentAdd2.setVisibility(View.GONE);
                mPermAddressInnerContainer.setVisibility(View.VISIBLE);
            }
        }

        //enable and disable based on dob exists or not
        mDOBDate.removeTextChangedListener(mDateWatcher);
        mDOBMonth.removeTextChangedListener(mMonthWatcher);
        mDOBYear.removeTextChangedListener(mYearWatcher);
        mDOBBottomLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cyan));

        // There are four cases. In the first, a full stored date is shown, editable unless QR data
        // exists, and then the line turns black. In the second, a formatted date without hasDOB is
        // shown, with the year locked when a YOB exists. In the third, only a YOB exists: it fills
        // a locked year field. In the fourth, nothing is stored and every field is editable.
        if(mLoanApplication.getFormattedDOB() != null && mLoanApplication.hasDOB())
        {
            mDobContainerLL.setOnClickListener(null);

            validYear = true;
            validMonth = true;
            validDate = true;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mLoanApplication.getDOB());
            // %02d pads to two digits, so day 5 becomes "05". Calendar.MONTH is zero-based, so
            // January, index 0, becomes "01".
            mDOBDate.setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)));
            mDOBMonth.setText(String.format("%02d", calendar.get(Calendar.MONTH) + 1));
            mDOBYear.setText("" + calendar.get(Calendar.YEAR));

            if(mLoanApplication.hasAadhaarQRData()) {
                mDOBDate.setEnabled(false);
                mDOBMonth.setEnabled(false);
                mDOBYear.setEnabled(false);
                mDOBBottomLine.setBackgroundColor(ContextCompat.getColor(mContext, R.color.black));
            }
            else {
                mDOBDate.setEnabled(true);
                mDOBMonth.setEnabled(true);
                mDOBYear.setEnabled(true);
                mDOBDate.addTextChangedListener(mDateWatcher);
                mDOBDate.setOnKeyListener(dateEndKeyListener);
                mDOBMonth.setOnKeyListener(monthBackKeyListener);
                mDOBMonth.addTextChangedListener(mMonthWatcher);
                mDOBMonth.setOnFocusChangeListener(monthFocusChangeListener);
                mDOBYear.setOnKeyListener(yearBackKeyListener);
                mDOBYear.addTextChangedListener(mYearWatcher);
                mDOBYear.setOnFocusChangeListener(yearFocusChangeListener);
            }
        }
        else if(mLoanApplication.getFormattedDOB() != null && !mLoanApplication.hasDOB())
        {
            mDOBDate.setEnabled(true);
            mDOBMonth.setEnabled(true);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mLoanApplication.getDOB());

            validYear = true;
            validMonth = true;
            validDate = true;

            mDOBDate.setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)));
            mDOBMonth.setText(String.format("%02d", calendar.get(Calendar.MONTH) + 1));
            mDOBYear.setText("" + calendar.get(Calendar.YEAR));

            mDOBDate.addTextChangedListener(mDateWatcher);
            mDOBDate.setOnKeyListener(dateEndKeyListener);
            mDOBMonth.setOnKeyListener(monthBackKeyListener);
            mDOBMonth.addTextChangedListener(mMonthWatcher);
            mDOBMonth.setOnFocusChangeListener(monthFocusChangeListener);

            if(mLoanApplication.getYOB() != null)
            {
                mDOBYear.setEnabled(false);
            }
            else
            {
                mDOBYear.setEnabled(true);
                mDOBYear.setOnKeyListener(yearBackKeyListener);
                mDOBYear.addTextChangedListener(mYearWatcher);
                mDOBYear.setOnFocusChangeListener(yearFocusChangeListener);
            }
        }
        else if(mLoanApplication.getFormattedYOB() != null)
        {
            mDOBDate.setEnabled(true);
            mDOBMonth.setEnabled(true);
            mDOBYear.setEnabled(false);

            mDOBDate.addTextChangedListener(mDateWatcher);
            mDOBDate.setOnKeyListener(dateEndKeyListener);
            mDOBMonth.setOnKeyListener(monthBackKeyListener);
            mDOBMonth.addTextChangedListener(mMonthWatcher);
            mDOBMonth.setOnFocusChangeListener(monthFocusChangeListener);

            if(!bFromRefresh) {
                validYear = true;
                validMonth = true;
                validDate = true;

                mDOBDate.setText(null);
                mDOBMonth.setText(null);
            }
            mDOBYear.setText(String.valueOf(mLoanApplication.getYOB()));
        }
        else {
            if(!bFromRefresh) {
                validYear = true;
                validMonth = true;
                validDate = true;

                mDOBDate.setText(null);
                mDOBMonth.setText(null);
                mDOBYear.setText(null);
            }
            mDOBDate.setEnabled(true);
            mDOBMonth.setEnabled(true);
            mDOBYear.setEnabled(true);

            mDOBDate.addTextChangedListener(mDateWatcher);
            mDOBDate.setOnKeyListener(dateEndKeyListener);
            mDOBMonth.setOnKeyListener(monthBackKeyListener);
            mDOBMonth.addTextChangedListener(mMonthWatcher);
            mDOBMonth.setOnFocusChangeListener(monthFocusChangeListener);
            mDOBYear.setOnKeyListener(yearBackKeyListener);
            mDOBYear.addTextChangedListener(mYearWatcher);
            mDOBYear.setOnFocusChangeListener(yearFocusChangeListener);
        }

        // Runs when a current address exists and its editor isn't open. A NEED_TO_VERIFY address
        // is re-checked without auto-advance. A NOT_AVAILABLE one swaps the summary for an empty
        // editor. The checkbox then mirrors whether the two addresses match.
        if(mLoanApplication.getCurrentAddress() != null && mCurrentAddressContainer.getVisibility() != View.VISIBLE)
        {
            mCurrentAddSelected.setVisibility(View.VISIBLE);
            mCurrentAddressContainer.setVisibility(View.GONE);
            mCurrAddress.setText(mLoanApplication.getCurrentAddress().getCompleteAddress());

            if(mLoanApplication.getCurrentAddress().getICPincodeStatus() == LoanApplication.ICPINCODE_STATUS.NEED_TO_VERIFY)
            {
                verifyPinCode(mLoanApplication.getCurrentAddress(), false);
            }
            else if(mLoanApplication.getCurrentAddress().getICPincodeStatus() ==
                    LoanApplication.ICPINCODE_STATUS.NOT_AVAILABLE)
            {
                mCurrentAddSelected.setVisibility(View.GONE);
                mCurrentAddressContainer.setVisibility(View.VISIBLE);
                mCurrAddLine1.setText(null);
                mCurrAddLine2.setText(null);
                mCurrAddLine3.setText(null);
                mCurrAddCity.setText(null);
                mCurrAddPincode.setText(null);
            }

            // The listener is detached so that setting the box here doesn't rerun the copy or
            // clear logic in mSameAddCheckChangeListener.
            mSameAdd.setOnCheckedChangeListener(null);
            if(LoanApplication.isSameAddress(mLoanApplication.getPermanentAddress(), mLoanApplication.getCurrentAddress()))
            {
                mSameAdd.setChecked(true);
            }
            else
            {
                mSameAdd.setChecked(false);
            }
            mSameAdd.setOnCheckedChangeListener(mSameAddCheckChangeListener);
        }
        else
        {
            // A ticked box without an AVAILABLE current address disables the action only on the
            // first setup while the step is showing. With the box unticked, the empty editor is
            // shown.
            if(mSameAdd.isChecked())
            {
                if(mLoanApplication.getCurrentAddress() != null &&
                        mLoanApplication.getCurrentAddress().getICPincodeStatus() == LoanApplication.ICPINCODE_STATUS.AVAILABLE)
                {
                    // DO Nothing
                }
                else
                {
                    // Only for first call
                    if(!bFromRefresh && mIsShowing)
                            mParent.EnableActionText(false);
                }
            }
            else
            {
                mCurrentAddSelected.setVisibility(View.GONE);
                mCurrentAddressContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
