/*
 * Runs a dialog that turns a payee into a stored payment instrument: a preset address is validated
 * straight away, a preset phone number is resolved to an address, and otherwise the user types an
 * address. Validation and resolution go through UPIApi; each success is written through DBHelper,
 * followed by an instrument sync service start, and a second tap on the action button confirms the
 * instrument and hands it to the callback. Callers construct the object, optionally chain
 * addInstrument, setAsQrPayment and addAction, and then call show(), which inflates every view the
 * other methods use. mInProgress allows one request at a time, and mIsInstrumentValid decides
 * whether the button validates or confirms. Every request subscription lives in mDisposable, which
 * is disposed on dismissal or destroy.
 */
package com.evdevio.walnut.app.upi.Components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.UPIApi;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import io.reactivex.disposables.CompositeDisposable;

import java.util.UUID;

public class VPAValidationDialog {

    private static final String TAG = "VPAValidationDialog";
    /**
     * True while a validate or resolve request is running; both request methods return at once
     * when it is set, so repeated taps or Done presses are ignored.
     */
    private boolean mInProgress = false;
    /**
     * Switches the action button between running a lookup (false) and confirming and saving the
     * instrument (true); it is cleared by every new request and by any non-empty edit.
     */
    private boolean mIsInstrumentValid = false;
    private boolean mRetryVPAValidation = false;
    private boolean mIsQrPayment = false;

    /**
     * Preset by addInstrument and afterwards replaced by the row that addOrUpdateInstrument
     * returns, so it tracks the stored copy.
     */
    private UPIInstrument mResolvedInstrument = null;
    /**
     * Only compared with "SendMoney"; any other value selects the request wording in the header.
     */
    private String mAction = "SendMoney";
    /**
     * Set only when number resolution fails with an error other than GoogleJsonResponseException;
     * the next button tap clears it and re-runs resolveVPA instead of validating typed text.
     */
    private boolean mShouldRetryContactResolution;

    /**
     * OnInstrumentAdd receives the saved, confirmed instrument; OnCancel fires when the dialog is
     * cancelled or the suspended-payments alert is acknowledged.
     */
    public interface VPAValidationCallback {
        public void OnInstrumentAdd(UPIInstrument instrument);
        public void OnCancel();
    }

    private DBHelper mDBHelper;

    private Context mContext;
    private AlertDialog mDialog;
    private View mRootView;
    private TextView mMessage;
    private ProgressBar mProgress;
    private TextView mNameTitle, mName;
    private TextView mNumberTitle, mNumber;
    private TextView mVPAETTitle;
    private EditText mVPAET;
    private TextView mVPAExample;
    private TextView mErrorTv;
    private TextView mResolvedVPATitle, mResolvedVPA;
    private TextView mBankNameTitle, mBankName;
    private TextView mValidateBtn;
    private TextView mAddBankBtn;

    private CompositeDisposable mDisposable;

    private VPAValidationCallback mCallback;

    /**
     * Only stores collaborators; no views exist until show() runs.
     */
    public VPAValidationDialog(Context context, VPAValidationCallback callback) {
        mCallback = callback;
        mDisposable = new CompositeDisposable();
        mContext = context;

        mDBHelper = WalnutApp.getInstance().getDbHelper();
    }

    /**
     * Must be called before show(), which picks its mode from this instrument: a non-empty address
     * wins over a non-empty number.
     */
    public VPAValidationDialog addInstrument(UPIInstrument instrument) {
        mResolvedInstrument = instrument;
        return this;
    }

    public VPAValidationDialog setAsQrPayment() {
        mIsQrPayment = true;
        return this;
    }

    public VPAValidationDialog addAction(String action) {
        mAction = action;
        return this;
    }

    /**
     * The message comes from UPIUtil and falls back to a string resource when empty. The alert is
     * not cancelable, so its button, which reports OnCancel, is the only way out.
     */
    private void showSuspendedAlertDialog() {

        final VPAValidationDialog vm = this;
        String msg = UPIUtil.getUPIPaymentSuspendedMsg(mContext);
        if (TextUtils.isEmpty(msg)) msg = mContext.getString(R.string.upi_payment_suspended_msg);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);

        builder.setTitle("Payment Unavailable")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.vpa_validation_unavailable_ok,
                        (dialog, which) -> {
                            vm.mCallback.OnCancel();
                        });
        builder.show();
    }

    /**
     * When payments are disabled this returns before inflating anything, so every view field stays
     * null; setVPAAndPerformVerification checks mVPAET for exactly that case.
     */
    public VPAValidationDialog show() {

        if (!UPIUtil.isUPIPaymentEnabled(mContext)) {
            showSuspendedAlertDialog();
            return this;
        }

        final VPAValidationDialog vm = this;

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        mRootView = inflater.inflate(R.layout.vpa_validation_dialog, null);
        builder.setView(mRootView);

        mMessage = mRootView.findViewById(R.id.message);
        mProgress = mRootView.findViewById(R.id.progress);
        mProgress.getIndeterminateDrawable()
                .setColorFilter(mContext.getResources().getColor(R.color.buzz_hive),
                        PorterDuff.Mode.SRC_ATOP);

        mNameTitle = mRootView.findViewById(R.id.beneficiary_name_title);
        mName = mRootView.findViewById(R.id.beneficiary_name);

        mNumberTitle = mRootView.findViewById(R.id.beneficiary_number_title);
        mNumber = mRootView.findViewById(R.id.beneficiary_number);

        mVPAETTitle = mRootView.findViewById(R.id.message_vpa_title);
        mVPAExample = mRootView.findViewById(R.id.message_vpa);
        mVPAET = mRootView.findViewById(R.id.vpa);
        mVPAET.addTextChangedListener(mVPAWatcher);
        mVPAET.setFilters(new InputFilter[] {
                new Util.AllSmall()
        });
        // The keyboard's Done action runs the same typed-address validation as the button does
        // when no valid result is held.
        mVPAET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                vm.validateVpa();
                return true;
            }
            return false;
        });

        mErrorTv = mRootView.findViewById(R.id.error);

        mResolvedVPATitle = mRootView.findViewById(R.id.resolved_vpa_title);
        mResolvedVPA = mRootView.findViewById(R.id.resolved_vpa);

        mBankNameTitle = mRootView.findViewById(R.id.bank_name_title);
        mBankName = mRootView.findViewById(R.id.bank_name);

        mValidateBtn = mRootView.findViewById(R.id.validate_vpa);
        mAddBankBtn = mRootView.findViewById(R.id.add_bank);

        mValidateBtn.setOnClickListener(mActionClickListener);

        // Once disposed, a CompositeDisposable disposes anything added later, so an instance
        // supports one show; results arriving after dismissal are dropped.
        builder.setOnDismissListener(dialog -> {
            if (!mDisposable.isDisposed()) mDisposable.dispose();
        });
        // Cancellation covers back presses and outside taps; the confirm path dismisses directly
        // and does not report OnCancel.
        builder.setOnCancelListener(dialog -> {
            if (vm.mCallback != null) vm.mCallback.OnCancel();
        });
        mDialog = builder.show();

        // Address mode hides input and contact rows, shows the preset address and validates it
        // immediately.
        if (mResolvedInstrument != null
            && !TextUtils.isEmpty(mResolvedInstrument.getVpa())) {
            if (TextUtils.equals(mAction, "SendMoney")) {
                if (mIsQrPayment)
                    mMessage.setText("Paying to QR code");
                else
                    mMessage.setText("Paying to BHIM UPI ID");
            } else
                mMessage.setText("Request to BHIM UPI ID");

            mVPAETTitle.setVisibility(View.GONE);
            mVPAET.setVisibility(View.GONE);
            mVPAExample.setVisibility(View.GONE);

            mNumberTitle.setVisibility(View.GONE);
            mNumber.setVisibility(View.GONE);

            mNameTitle.setVisibility(View.GONE);
            mName.setVisibility(View.GONE);

            mResolvedVPATitle.setVisibility(View.VISIBLE);
            mResolvedVPA.setVisibility(View.VISIBLE);
            mResolvedVPA.setText(mResolvedInstrument.getVpa());
            // Filling the hidden field fires mVPAWatcher, which resets the error, validity and
            // button label before validation starts.
            mVPAET.setText(mResolvedInstrument.getVpa());

            // Calls validateNewVPA directly, so no default suffix is appended to the preset
            // address.
            validateNewVPA(mResolvedInstrument.getVpa());
        } else if (mResolvedInstrument != null
            && !TextUtils.isEmpty(mResolvedInstrument.getNumber())) {
            if (TextUtils.equals(mAction, "SendMoney"))
                mMessage.setText("Paying to contact");
            else
                mMessage.setText("Request to contact");

            mVPAETTitle.setVisibility(View.GONE);
            mVPAET.setVisibility(View.GONE);
            mVPAExample.setVisibility(View.GONE);

            mNumberTitle.setVisibility(View.VISIBLE);
            mNumber.setVisibility(View.VISIBLE);
            mNumber.setText(mResolvedInstrument.getNumber());

            // The name row appears only when the name is present and differs from the number, so a
            // contact whose name is its own number shows just the number.
            if (!TextUtils.isEmpty(mResolvedInstrument.getName())
                    && !TextUtils.equals(mResolvedInstrument.getName(),
                    mResolvedInstrument.getNumber())) {
                mNameTitle.setVisibility(View.VISIBLE);
                mName.setVisibility(View.VISIBLE);
                mName.setText(Util.toCamelCaseName(mResolvedInstrument.getName()));
            }

            // Resolution fills in the address; on failure resolveVPA reveals the input field as a
            // fallback.
            resolveVPA(mResolvedInstrument.getNumber());
        }else {
            if (TextUtils.equals(mAction, "SendMoney"))
                mMessage.setText("Paying to BHIM UPI ID");
            else
                mMessage.setText("Request to BHIM UPI ID");

            // Manual mode: nothing is looked up until the user taps the button, presses Done or a
            // scanned address arrives.
            mVPAETTitle.setVisibility(View.VISIBLE);
            mVPAET.setVisibility(View.VISIBLE);
            mVPAExample.setVisibility(View.VISIBLE);
        }

        return this;
    }

    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setError(null);
            if (!mIsInstrumentValid) {
                if (mShouldRetryContactResolution) {
                    mShouldRetryContactResolution = false;
                    resolveVPA(mResolvedInstrument.getNumber());
                }
                else
                    validateVpa();
            } else if (mIsInstrumentValid && mDialog.isShowing()){
                mResolvedInstrument.setIsConfirmed(true);
                mResolvedInstrument.setModifiedCnt(1);
                mResolvedInstrument =
                        mDBHelper.addOrUpdateInstrument(mResolvedInstrument);

                mCallback.OnInstrumentAdd(mResolvedInstrument);
                mDialog.dismiss();
                mDialog = null;
            }
        }
    };

    /**
     * Any non-empty edit discards an earlier result: validity is cleared, the name row hidden and
     * the button relabelled to validate. Clearing the field entirely leaves the state untouched.
     */
    private TextWatcher mVPAWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(mVPAET.getText().toString())) {
                setError(null);
                mIsInstrumentValid = false;
                mBankNameTitle.setVisibility(View.GONE);
                mBankName.setVisibility(View.GONE);
                // The example hint follows the input field's visibility, so it stays hidden in
                // address mode.
                mVPAExample.setVisibility(mVPAET.getVisibility());
                mValidateBtn.setText(R.string.upi_generic_validate);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Returns without a request when the field is missing or empty. Otherwise it trims the text
     * and sends it on, for example "alice" with suffix "bank" becomes "alice@bank".
     */
    private void validateVpa() {
        Log.d(TAG, "validateVpa");
        if (mVPAET == null || TextUtils.isEmpty(mVPAET.getText().toString())) return;

        String vpa = mVPAET.getText().toString().trim();
        // If user only enters vpa name (without the @ handle) append the default vpa suffix
        if (!vpa.contains("@")) {
            String suffix = UPIUtil.getVPASuffix(mContext);
            vpa = vpa + "@" + suffix;
        }
        validateNewVPA(vpa);
    }

    /**
     * Yields a name only for a true success whose data starts with "SUCCESS". For example,
     * "SUCCESS,maskName=A K" yields "A K": the prefixes "Mask Name=" and "maskName=" are 10 and 9
     * characters long, matching the substring offsets. Any other shape returns null, which the
     * caller treats as not valid without showing an error.
     */
    private String getVpaName(UPIResponse response) {
        // Response data is comma separated; the second field carries the masked account name
        Log.p(TAG, "validateVPA >>>> Response >>>> " + response.toPrettyString());
        if (response.isTrueSuccess()) {
            Log.p(TAG, "response.getData() [" + response.getData() + "]");
            if (response.getData().startsWith("SUCCESS")) {
                String splitstring[] = response.getData().split(",");
                if (splitstring.length >= 2
                        && splitstring[1] != null && splitstring[1].startsWith("Mask Name=")) {
                    return splitstring[1].substring(10);
                } else if (splitstring.length >= 2
                        && splitstring[1] != null && splitstring[1].startsWith("maskName=")) {
                    return splitstring[1].substring(9);
                }
            }
        }
        return null;
    }

    /**
     * Skipped while a request runs. The own-account check happens before any network call.
     */
    private void validateNewVPA(String str) {

        Log.d(TAG, "validateVpa : " + str + " inProgress :" + mInProgress);
        if (mInProgress) {
            return;
        }

        setProgress(true);

        // Check if this vpa is added in own account
        if (UPIInstrument.isOwnVpa(mDBHelper, str)) {
            mIsInstrumentValid = false;
            mRetryVPAValidation = true;
            setProgress(false);
            setError(mContext.getString(R.string.upi_cannot_add_instrument));
            // In address mode the user cannot edit the rejected address, so the action button is
            // hidden.
            if (mVPAET.getVisibility() == View.GONE) mValidateBtn.setVisibility(View.GONE);
            return;
        }

        final VPAValidationDialog vm = this;
        // The field is locked for the duration of the request and unlocked in both outcomes.
        vm.mVPAET.setEnabled(false);
        vm.mIsInstrumentValid = false;

        mDisposable.add(UPIApi.validateVPA(mContext, str)
                .subscribe((response) -> {
                    vm.setProgress(false);
                    vm.mVPAET.setEnabled(true);
                    String name = vm.getVpaName(response);
                    // A null name ends the request silently: progress stops, validity stays false
                    // and the button label is left as it was.
                    if (name != null) {
                        vm.mIsInstrumentValid = true;
                        boolean isNew = false;
                        if (vm.mResolvedInstrument == null) {
                            vm.mResolvedInstrument = new UPIInstrument();
                            // Each successful validation assigns a fresh UUID, including for an
                            // instrument passed in by the caller, before the save.
                            vm.mResolvedInstrument.setUUID(UUID.randomUUID().toString());
                            isNew = false;
                        } else {
                            vm.mResolvedInstrument.setUUID(UUID.randomUUID().toString());
                            isNew = (!vm.mResolvedInstrument.isConfirmed());
                        }
                        vm.mResolvedInstrument.setVpaName(name);
                        vm.mResolvedInstrument.setVpa(str);
                        vm.mResolvedInstrument.setUpdatedTime(System.currentTimeMillis());
                        vm.mResolvedInstrument.setModifiedCnt(1);
                        vm.mResolvedInstrument =
                                vm.mDBHelper.addOrUpdateInstrument(vm.mResolvedInstrument);
                        UPIApiService.startServiceToSyncInstruments(vm.mContext, TAG);

                        if (isNew) {
                            vm.mValidateBtn.setText(vm.mContext.getString(R.string.upi_confirm_add_instrument));
                        }

                        // The resolved name is shown in the bank-name row and the button switches
                        // to the confirm label, so the next tap saves and returns the instrument.
                        vm.mBankNameTitle.setVisibility(View.VISIBLE);
                        vm.mBankName.setVisibility(View.VISIBLE);
                        vm.mVPAExample.setVisibility(mVPAET.getVisibility());
                        vm.mBankName.setText(name);
                        vm.mValidateBtn.setText(R.string.upi_confirm_add_instrument);
                    }
                }, (err) -> {
                    // Every failure falls back to manual entry: the input field is shown even in
                    // address mode and the resolved-address row is hidden.
                    vm.setProgress(false);
                    vm.mVPAET.setEnabled(true);
                    vm.mVPAET.setVisibility(View.VISIBLE);
                    vm.mVPAExample.setVisibility(View.VISIBLE);
                    vm.mVPAET.requestFocus();

                    vm.mResolvedVPATitle.setVisibility(View.GONE);
                    vm.mResolvedVPA.setVisibility(View.GONE);

                    vm.mIsInstrumentValid = false;
                    // API errors are split by pending state, by the response code, and then by the
                    // error code; each branch sets the label and shows the server's message.
                    // Errors of any other type only reset the label, with no message shown.
                    if (err instanceof ApiErrorException) {
                        ApiErrorException apiError = (ApiErrorException) err;
                        if (apiError.response.isPending()) {
                            vm.mRetryVPAValidation = true;
                            vm.setError(apiError.errorMsg);
                            vm.mValidateBtn.setText(R.string.upi_generic_validate);
                        } else if (TextUtils.equals(apiError.response.response, "ZH")
                                || TextUtils.equals(apiError.response.response, "XH")) {
                            // The stored instrument is deleted only when it already has a UUID,
                            // followed by a sync so the deletion propagates.
                            if (vm.mResolvedInstrument != null
                                    && !TextUtils.isEmpty(vm.mResolvedInstrument.getUUID())) {
                                vm.mResolvedInstrument.setDeleted(true);
                                vm.mDBHelper.deleteUPIInstrument(vm.mResolvedInstrument.getUUID());
                                UPIApiService
                                        .startServiceToSyncInstruments(vm.mContext, TAG);
                            }
                            vm.mValidateBtn.setText(R.string.upi_generic_validate);
                            vm.setError(apiError.errorMsg);
                        } else if (TextUtils.equals(apiError.errorCode, "W004")
                                || TextUtils.equals(apiError.errorCode, "W005")) {
                            vm.mRetryVPAValidation = true;
                            vm.mValidateBtn.setText(R.string.upi_retry);
                            vm.setError(apiError.errorMsg);
                        } else {
                            vm.mRetryVPAValidation = true;
                            vm.mValidateBtn.setText(R.string.upi_generic_validate);
                            vm.setError(apiError.errorMsg);
                        }
                    } else {
                        vm.mValidateBtn.setText(R.string.upi_generic_validate);
                        vm.mRetryVPAValidation = true;
                    }
                }));
    }

    /**
     * Assumes mResolvedInstrument is set, since the success path writes into it; only number mode
     * calls this.
     */
    private void resolveVPA(String str) {
        Log.p(TAG, "resolving vpa for " + str + " inProgress :" + mInProgress);
        if (mInProgress) {
            return;
        }

        setProgress(true);
        final VPAValidationDialog vm = this;
        vm.mIsInstrumentValid = false;
        mDisposable.add(UPIApi.resolveVPA(vm.mContext, str)
                .subscribe(vpaResolution -> {
                    vm.setProgress(false);
                    // A result counts only when it is non-null and at least one membership flag is
                    // true; otherwise the input field is revealed for manual entry.
                    if (vpaResolution != null
                        && (vpaResolution.isOnWalnut() || vpaResolution.isOnBhim())) {
                        vm.mResolvedInstrument.setVpa(vpaResolution.getVPA());
                        vm.mResolvedInstrument.setVpaName(vpaResolution.getVPANAme());
                        vm.mResolvedInstrument.setModifiedCnt(1);
                        vm.mResolvedInstrument =
                                vm.mDBHelper.addOrUpdateInstrument(vm.mResolvedInstrument);
                        // If the stored row comes back marked deleted, the flag is cleared and
                        // written back so the resolved instrument is usable again.
                        if (vm.mResolvedInstrument.isDeleted()) {
                            vm.mResolvedInstrument.setDeleted(false);
                            vm.mDBHelper.updateUPIInstrumentFlags(vm.mResolvedInstrument);
                        }
                        UPIApiService.startServiceToSyncInstruments(vm.mContext, TAG);
                        vm.mBankNameTitle.setVisibility(View.VISIBLE);
                        vm.mBankName.setVisibility(View.VISIBLE);
                        vm.mBankName.setText(vpaResolution.getVPANAme());
                        vm.mVPAExample.setVisibility(View.GONE);

                        vm.mResolvedVPATitle.setVisibility(View.VISIBLE);
                        vm.mResolvedVPA.setText(vpaResolution.getVPA());
                        vm.mResolvedVPA.setVisibility(View.VISIBLE);

                        vm.mIsInstrumentValid = true;
                        vm.mValidateBtn.setText(R.string.upi_confirm_add_instrument);

                        Log.d(TAG, "resolving vpa " + vpaResolution);
                    } else {
                        vm.mIsInstrumentValid = false;
                        vm.mValidateBtn.setText(R.string.upi_generic_validate);

                        vm.mVPAETTitle.setVisibility(View.VISIBLE);
                        vm.mVPAET.setVisibility(View.VISIBLE);
                        vm.mVPAExample.setVisibility(View.VISIBLE);
                    }
                }, err -> {
                    err.printStackTrace();
                    vm.setProgress(false);
                    vm.mIsInstrumentValid = false;
                    // A GoogleJsonResponseException means the server answered, so the user is
                    // moved to manual entry. Any other error is treated as a connectivity failure
                    // and arms the one-shot retry.
                    if (err instanceof GoogleJsonResponseException) {
                        vm.mValidateBtn.setText(R.string.upi_generic_validate);

                        vm.mVPAETTitle.setVisibility(View.VISIBLE);
                        vm.mVPAET.setVisibility(View.VISIBLE);
                        vm.mVPAExample.setVisibility(View.VISIBLE);
                    } else {
                        vm.mShouldRetryContactResolution = true;
                        vm.setError("Please check your network settings and retry");
                        vm.mValidateBtn.setText(R.string.upi_retry);
                    }
                }));
    }

    /**
     * Null or empty text hides the error view instead of showing a blank line.
     */
    private void setError(String error) {
        if (TextUtils.isEmpty(error)) {
            mErrorTv.setVisibility(View.GONE);
        } else {
            mErrorTv.setVisibility(View.VISIBLE);
            mErrorTv.setText(error);
        }
    }

    /**
     * Besides the flag, it drives the spinner and disables both buttons while busy. INVISIBLE
     * rather than GONE keeps the spinner's space in the layout.
     */
    private void setProgress(boolean val) {
        mInProgress = val;
        if (mInProgress) {
            mProgress.setVisibility(View.VISIBLE);
            mValidateBtn.setEnabled(false);
            mAddBankBtn.setEnabled(false);
            mValidateBtn.setTextColor(mContext.getResources().getColor(R.color.gray_3));
            mValidateBtn.setTextColor(mContext.getResources().getColor(R.color.gray_3));
        } else {
            mProgress.setVisibility(View.INVISIBLE);
            mValidateBtn.setEnabled(true);
            mAddBankBtn.setEnabled(true);
            mValidateBtn.setTextColor(mContext.getResources().getColor(R.color.upi_white_color_2));
            mValidateBtn.setTextColor(mContext.getResources().getColor(R.color.upi_white_color_2));
        }
    }

    public void setVPAAndPerformVerification(String scannedVPA) {
        if (mVPAET != null) {
            mVPAET.setText(scannedVPA);
            mVPAET.setSelection(scannedVPA.length());
            if (scannedVPA.contains("@")
                && !scannedVPA.endsWith("@")
                && !scannedVPA.startsWith("@")) {
                validateVpa();
            }
        }
    }

    /**
     * Dismissing already disposes through the dismiss listener; the direct dispose covers an
     * instance whose dialog never showed or is already closed.
     */
    public void destroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (!mDisposable.isDisposed()) mDisposable.dispose();
    }
}
