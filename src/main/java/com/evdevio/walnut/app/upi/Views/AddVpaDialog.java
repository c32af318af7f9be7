/*
 * Shows a dialog where the user types a payment-address handle, validates it, appends the app's
 * VPA suffix and asks the UPI API to register it under the default UPI account. On success the new
 * Vpa is stored as primary and selected, the listener's onVpaAdded fires and the dialog closes. On
 * failure it shows a toast or an inline error and re-enables input. Call order matters: the
 * constructor inflates the views, show() builds the dialog and looks up its buttons, and only
 * after that can the OK handler and showProgress work. The pending request lives in mDisposable
 * and is disposed when the dialog is dismissed.
 */
package com.evdevio.walnut.app.upi.Views;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.upi.UPIApi;

import io.reactivex.disposables.CompositeDisposable;

import java.util.UUID;

public class AddVpaDialog {
    private static final String TAG = AddVpaDialog.class.getSimpleName();
    private Context mContext;
    private View mView;
    private TextView mErrorTv;
    private ProgressBar mProgress;
    private AlertDialog mDialog;
    /**
     * May be null; every callback site checks before calling it.
     */
    private AddVpaDialogActionListener mAddVpaDialogActionListener;
    private EditText mVpaEt;
    private Button mBtnOk;
    private Button mBtnCancel;
    /**
     * Holds the in-flight add request so it can be cancelled when the dialog is dismissed.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    public AddVpaDialog(Context context, AddVpaDialogActionListener addVpaDialogActionListener) {
        mContext = context;
        mAddVpaDialogActionListener = addVpaDialogActionListener;
        mView = LayoutInflater.from(mContext).inflate(R.layout.add_upi_vpa_dialog, null);
        mVpaEt = mView.findViewById(R.id.vpa_edit_text);
        mErrorTv = mView.findViewById(R.id.edit_text_error);
        mProgress = mView.findViewById(R.id.progress_loading);
    }

    public void show() {
        final AddVpaDialog dialog = this;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
        alertDialogBuilder.setView(mView);
        // The positive button gets no listener here because AlertDialog would dismiss on click;
        // the real handler is attached to the button after show(), so validation errors leave the
        // dialog open.
        alertDialogBuilder.setPositiveButton(R.string.ok, null);
        // Calls onCancel itself because dismiss() does not trigger the cancel listener below, so
        // onCancel runs only once per close.
        alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog1, which) -> {
            if (dialog.mAddVpaDialogActionListener != null) {
                dialog.mAddVpaDialogActionListener.onCancel();
            }
            dialog1.dismiss();
        });

        mDialog = alertDialogBuilder.create();
        if (mDialog.getWindow() != null) {
            // Keeps the soft keyboard open so the user can type straight away.
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // Covers cancelling by back press or an outside touch, which does not go through the
        // negative button.
        mDialog.setOnCancelListener(dialog12 -> {
            if (dialog.mAddVpaDialogActionListener != null) {
                dialog.mAddVpaDialogActionListener.onCancel();
            }
        });

        // Disposing on any dismiss stops a late response from updating views or the database for a
        // closed dialog.
        mDialog.setOnDismissListener(dialog13 -> {
            if (!dialog.mDisposable.isDisposed()) {
                dialog.mDisposable.dispose();
            }
        });

        mDialog.show();

        // getButton only returns the buttons once the dialog has been shown, so these lookups must
        // follow mDialog.show().
        mBtnOk = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mBtnCancel = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        mBtnOk.setOnClickListener(view -> {
            dialog.createNewVpa();
        });

        mBtnOk.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        mBtnCancel.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
    }

    private void createNewVpa() {
        // Empty input is rejected before the API is called.
        if (TextUtils.isEmpty(mVpaEt.getText())) {
            setError(mContext.getString(R.string.invalid_vpa));
            return;
        }

        // String.matches needs the whole text to match the exclude pattern, and it checks the text
        // exactly as typed, before trimming or lowercasing.
        if (mVpaEt.getText().toString().matches(UPIUtil.getVPAExcludeRegex(mContext))) {
            setError(mContext.getString(R.string.vpa_contains_wallet_keyword));
            return;
        }

        setError(null);
        showProgress(true);
        // Input such as " Abc " becomes "abc@" plus the configured suffix; the user types only the
        // handle part.
        String vpa = mVpaEt.getText().toString().trim().toLowerCase() + "@" + UPIUtil.getVPASuffix(mContext);
        addVPA(vpa);
    }

    private void addVPA(String vpa) {
        final AddVpaDialog dialog = this;
        final DBHelper dbHelper = DBHelper.getInstance(mContext);
        UPIAccount defaultUPIAccount = dbHelper.getDefaultUPIAccount();
        final Vpa addVpa = new Vpa(vpa);
        // A random UUID is assigned locally before the request and is kept as the record's key
        // when it is saved.
        addVpa.setUUID(UUID.randomUUID().toString());
        mDisposable.add(UPIApi.addVpaRx(mContext, defaultUPIAccount.getName(), addVpa.getVirtualAddress(), false).subscribe(response -> {
            // A null response or success set to false both fall into the failure branch below.
            if (response != null && response.success) {
                Log.p(TAG, ":: addVPA  success : " + response.message);
                dialog.mVpaEt.setText(null);
                addVpa.setUpiResponseCode(response.response);
                addVpa.setUpiResponseMsg(response.message);
                addVpa.setUpiResponse(response.toPrettyString());
                // A newly added address is always made primary and selected; it is written to the
                // database before being passed to updatePrimaryVpa.
                addVpa.setPrimary(1);
                addVpa.setSelected(true);
                dbHelper.createOrUpdateVpa(addVpa);
                dbHelper.updatePrimaryVpa(addVpa);
                WalnutApp.getInstance().sendAppStatsHit("UPIVpaAdded", "Added", 1L);
                if (dialog.mAddVpaDialogActionListener != null) {
                    dialog.mAddVpaDialogActionListener.onVpaAdded(addVpa);
                }
                Toast.makeText(dialog.mContext, R.string.vpa_add_success, Toast.LENGTH_SHORT).show();
                // Progress is not hidden on success because the dialog closes, and dismissing also
                // disposes the request.
                dialog.mDialog.dismiss();
            } else {
                Log.p(TAG, ":: addVPA  fail  ");
                // Failure turns the buttons and field back on so the user can retry.
                dialog.showProgress(false);
                Toast.makeText(dialog.mContext, R.string.vpa_add_failure, Toast.LENGTH_SHORT).show();
            }
        }, throwable -> {
            Log.p(TAG, ":: addVPA  error  ");
            dialog.showProgress(false);
            Log.p(TAG, "throwable " + throwable.getMessage());
            // The throwable's own message is used by default; only error codes W004 and W005
            // replace it with the server's errorMsg. A null or empty message hides the error view
            // instead of showing it.
            String errorMsg = throwable.getMessage();
            if (throwable instanceof ApiErrorException) {
                ApiErrorException errorException = (ApiErrorException) throwable;
                if (TextUtils.equals(errorException.errorCode, "W004") || TextUtils.equals(errorException.errorCode, "W005")) {
                    errorMsg = errorException.errorMsg;
                }
            }
            dialog.setError(errorMsg);
        }));
    }

    /**
     * Null or empty text hides the error line. Otherwise it shows the error, moves focus back to
     * the input and asks for the keyboard.
     */
    private void setError(String error) {
        if (TextUtils.isEmpty(error)) {
            mErrorTv.setVisibility(View.GONE);
        } else {
            mErrorTv.setVisibility(View.VISIBLE);
            mErrorTv.setText(error);
            mVpaEt.requestFocus();
            InputMethodManager im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null)
                im.showSoftInput(mVpaEt, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Uses mBtnOk and mBtnCancel, so it must run after show() has assigned them. Buttons are made
     * unclickable and greyed while a request is pending, then restored to the accent colour.
     */
    private void showProgress(boolean flag) {
        if (flag) {
            mProgress.setVisibility(View.VISIBLE);
            mBtnOk.setClickable(false);
            mBtnCancel.setClickable(false);
            mVpaEt.setEnabled(false);
            mBtnOk.setTextColor(mContext.getResources().getColor(R.color.grey));
            mBtnCancel.setTextColor(mContext.getResources().getColor(R.color.grey));
        } else {
            mProgress.setVisibility(View.GONE);
            mBtnOk.setClickable(true);
            mBtnCancel.setClickable(true);
            mVpaEt.setEnabled(true);
            mBtnOk.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            mBtnCancel.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * onVpaAdded receives the saved Vpa after the database writes. onCancel fires from the cancel
     * button or from cancelling the dialog.
     */
    public interface AddVpaDialogActionListener {
        void onVpaAdded(Vpa vpa);

        void onCancel();
    }
}
