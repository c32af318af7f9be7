/*
 * Final step of the UPI registration flow: it shows the registered account's bank label and icon,
 * whether a UPI PIN exists, and the active VPAs, and offers buttons to set or reset the PIN, add a
 * VPA and turn on app lock. The parent drives it through the view interface. The constructor
 * builds the hidden view, onShow reads RegistrationData and DBHelper to refresh every widget and
 * pushes the action label to the parent, and onAction hands control back through onActionDone.
 * DBHelper is the shared source for the VPA count, the VPA list and any stored account.
 */
package com.evdevio.walnut.app.upi.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.AppSettingsActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.CredsAllowed;
import com.evdevio.walnut.app.upi.Components.RegistrationData;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.Components.Vpa;
import com.evdevio.walnut.app.upi.SetUPIPinActivity;
import com.evdevio.walnut.app.upi.UPIRegistrationParentViewInterface;
import com.evdevio.walnut.app.upi.UPIRegistrationViewInterface;
import com.evdevio.walnut.app.upi.UPISettingsActivity;

import java.util.ArrayList;

public class UPIFinalView implements UPIRegistrationViewInterface {
    private final String TAG = UPIFinalView.class.getSimpleName();
    private Context mContext;
    private UPIRegistrationParentViewInterface mParent;
    private View mRootView;
    private TextView mSetPin, mAddVpa, mDefaultBank;
    private TextView mPinInfo;
    private ProgressBar mProgress;

    private LinearLayout mVpaListLayout;
    private ImageView mDefaultBankImage;
    private LinearLayout mEnableAppLockLL;

    private RegistrationData mRegistrationData;
    /**
     * Sent to the parent on every onShow; it stays at the literal "DONE" until setActionText
     * chooses a string resource.
     */
    private String mActionText = "DONE";

    private DBHelper mDBHelper;

    /**
     * Non-null only while a dialog is open, so repeated taps cannot stack a second dialog; both
     * callbacks clear it.
     */
    AddVpaDialog mAddVpaDialog;

    private View.OnClickListener mAddVpaClickListener = v -> {
        // The stored VPA count is checked against the configured limit before any dialog is built,
        // so at the limit only a toast appears.
        int vpaCount = mDBHelper.getVPACount();
        if (vpaCount < UPIUtil.getVPALimit(mContext)) {
            if (mAddVpaDialog == null) {
                mAddVpaDialog = new AddVpaDialog(mContext, new AddVpaDialog.AddVpaDialogActionListener() {
                    @Override
                    public void onVpaAdded(Vpa newlyCreatedVpa) {
                        // Re-running onShow rebuilds the VPA list so the new address appears, and
                        // it hides the add button if the limit is now reached.
                        onShow();
                        mAddVpaDialog = null;
                    }

                    @Override
                    public void onCancel() {
                        mAddVpaDialog = null;
                    }
                });

                mAddVpaDialog.show();
            }
        } else {
            Toast.makeText(mContext, "You cannot create more than " + vpaCount + " VPAs.", Toast.LENGTH_SHORT).show();
        }
    };

    private View.OnClickListener mSetPinClickListener = v -> {

        // prefer the UUID of an account already stored in the database
        UPIAccount existingAccount = mDBHelper.getExistingAccount(mRegistrationData.account);
        // Used only when the database has no matching account; otherwise the stored account's UUID
        // replaces it.
        String accountId = mRegistrationData.account.getUUID();
        if (existingAccount != null)
            accountId = existingAccount.getUUID();

        // The SET UPI PIN and FORGOT PIN? labels both lead to this same forget-PIN intent.
        mContext.startActivity(SetUPIPinActivity.launchForgetPinIntent(mContext, accountId));
    };

    private View.OnClickListener mEnableAppLockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, AppSettingsActivity.class);
            // The cast needs the context to be an Activity, and the result comes back to that
            // activity under request code 4498.
            intent.setAction("EnableAppLock");
            ((Activity) mContext).startActivityForResult(intent, 4498);
        }
    };

    /**
     * Maps the count to a label: 1 gives the start-transacting string, 2 the add-VPA string, and
     * anything else, including 0, the done string. It only takes effect on the next onShow, which
     * is when mActionText is passed to the parent.
     */
    public void setActionText(int accountCount) {
        if (accountCount == 1) {
            mActionText = mContext.getString(R.string.upi_action_start_transact);
        } else if (accountCount == 2) {
            mActionText = mContext.getString(R.string.upi_action_add_vpa);
        } else {
            mActionText = mContext.getString(R.string.done);
        }
    }

    public UPIFinalView(Context context, RegistrationData registrationData, UPIRegistrationParentViewInterface parent) {
        mContext = context;
        mParent = parent;
        mRegistrationData = registrationData;
        // Inflated with no parent and kept GONE so the parent decides when it appears; the tag
        // lets code holding only the root view reach this object.
        mRootView = LayoutInflater.from(context).inflate(R.layout.layout_upi_final_view, null);
        mRootView.setTag(this);
        mRootView.setVisibility(View.GONE);
        mPinInfo = mRootView.findViewById(R.id.pin_exists_tv);
        mSetPin = mRootView.findViewById(R.id.set_pin_tv);
        mSetPin.setOnClickListener(mSetPinClickListener);
        mVpaListLayout = mRootView.findViewById(R.id.vpaLinearLayout);
        mAddVpa = mRootView.findViewById(R.id.add_vpa);
        mAddVpa.setOnClickListener(mAddVpaClickListener);
        mDefaultBank = mRootView.findViewById(R.id.defaultBank);
        mDefaultBankImage = mRootView.findViewById(R.id.defaultBankImageView);
        mEnableAppLockLL = mRootView.findViewById(R.id.enableAppLockLL);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (sp.getInt(context.getResources().getString(R.string.appLockOption), 0) == 2 ||
                !UPIUtil.getUPIEnableAppLock(mContext)) {
            // app lock option 2 or a disabled UPI app lock hides the app lock prompt
            mEnableAppLockLL.setVisibility(View.GONE);
        } else {
            mEnableAppLockLL.setOnClickListener(mEnableAppLockClickListener);
        }

        mProgress = mRootView.findViewById(R.id.upi_uniqe_id_progress_bar);
        // Tints the spinner's indeterminate drawable with the primary colour.
        mProgress.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        // Set last, but the listeners read mDBHelper only when clicked, so it is ready before any
        // of them can run.
        mDBHelper = DBHelper.getInstance(mContext);
    }

    public View getView() {
        return mRootView;
    }

    @Override
    public void onShow() {
        Log.p(TAG, "----- onShow ------");
        mRootView.setVisibility(View.VISIBLE);
        showVpas();

        if (mRegistrationData.account != null) {
            // Hidden first so an earlier PIN message does not linger when the new creds carry no
            // length.
            mPinInfo.setVisibility(View.GONE);
            if (mRegistrationData.account.isMPINSet()) {
                CredsAllowed.Creds creds = mRegistrationData.account.getMPINCreds();
                if (creds != null) {
                    if (!TextUtils.isEmpty(creds.getdLength())) {
                        // For example, a length of "6" gives "6 digit UPI PIN exists.".
                        mPinInfo.setText(creds.getdLength() + " digit UPI PIN exists.");
                        mPinInfo.setVisibility(
                                View.VISIBLE);
                    }
                }
                mSetPin.setText("FORGOT PIN?");
            } else {
                mSetPin.setText("SET UPI PIN");
            }

            // Example: provider "Bank" with reference "12345678" gives " XX5678" and the label
            // "Bank XX5678". A reference of four characters or fewer goes to the else branch.
            String accountNumberString = " XX";
            String lastFourDigits = "";

            String accRefNo = mRegistrationData.account.getAccRefNumber();
            if (!TextUtils.isEmpty(accRefNo) && accRefNo.length() > 4) {
                lastFourDigits = accRefNo.substring(accRefNo.length() - 4);
                accountNumberString += lastFourDigits;
            } else {
                // account reference number is empty, fall back to the last digits of the account
                accountNumberString = mRegistrationData.account.getLastNDigitsOfAccount(4);
            }

            mDefaultBank.setText(mRegistrationData.account.getAccountProvider() + accountNumberString);
            Integer drawableId = UPIUtil.getUPIBankIconFromName(mRegistrationData.account.getAccountProvider());
            // The generic bank-bar icon is treated as no match, so the placeholder drawable is
            // shown instead.
            if (drawableId == R.drawable.ic_bank_bar)
                drawableId = null;
            if (drawableId != null) {
                mDefaultBankImage.setImageResource(drawableId);
            } else {
                mDefaultBankImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_placeholder));
            }

            mSetPin.setVisibility(View.VISIBLE);
            int vpaCount = mDBHelper.getVPACount();
            if (vpaCount >= UPIUtil.getVPALimit(mContext)) {
                mAddVpa.setVisibility(View.GONE);
            } else {
                mAddVpa.setVisibility(View.VISIBLE);
            }
            // This check runs after the count check, so with the flag false and the add-VPA
            // setting off the button stays hidden even below the limit.
            if (!UPISettingsActivity.FIXME_FLAG_SHOW_ADD_VPA && !UPIUtil.getUPIUpiEnableAddVpa(mContext)) {
                mAddVpa.setVisibility(View.GONE);
            }
        } else {
            mPinInfo.setVisibility(View.GONE);
            mSetPin.setVisibility(View.GONE);
            mAddVpa.setVisibility(View.GONE);
        }
        // Runs on both branches, so the parent's action is always enabled once this view shows.
        mParent.enableActionText(true);
        mParent.setActionText(mActionText);
    }

    /**
     * Rebuilds the list from scratch on each call. A primary VPA is inserted at index 0 so it sits
     * on top, and it uses the default-VPA format only when there is more than one VPA. The other
     * VPAs are appended in the order the database returns them.
     */
    private void showVpas() {
        mVpaListLayout.removeAllViews();
        ArrayList<Vpa> vpaList = mDBHelper.getActiveVPAs();
        for (Vpa vpaObj : vpaList) {
            TextView mVpaTextView = new TextView(mContext);
            if (vpaObj.isPrimary()) {
                mVpaTextView.setTextColor(mContext.getResources().getColor(R.color.walnutGrey));
                mVpaTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                if (vpaList.size() > 1)
                    mVpaTextView.setText(mContext.getResources().getString(R.string.default_vpa, vpaObj.getVirtualAddress()));
                else
                    mVpaTextView.setText(vpaObj.getVirtualAddress());
                mVpaListLayout.addView(mVpaTextView, 0);
            } else {
                mVpaTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                mVpaTextView.setText(vpaObj.getVirtualAddress());
                mVpaListLayout.addView(mVpaTextView);
            }
        }
    }

    @Override
    public void onHide() {
            Log.p(TAG, "----- onHide -----");
            mRootView.setVisibility(View.GONE);
        // Clears a spinner left over from onAction so it is not seen when the view is shown again.
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onAction() {
        Log.p(TAG, "----- OnAction -----");
        // The spinner appears only for a restored profile; the parent is told the step is done in
        // either case.
        if (mRegistrationData.profileRestored) {
            mProgress.setVisibility(View.VISIBLE);
        }

        mParent.onActionDone();
    }

    /**
     * Registers nothing and holds no listeners outside its own views, so there is nothing to
     * release.
     */
    public void onDestroy() {
    }
}
