/*
 * Shows the user's linked UPI bank accounts, one card per account, with PIN, balance,
 * default-selection and delete controls. The add* methods store the click listeners, and each
 * UPIBankHolder's constructor attaches them. They must therefore be set before the RecyclerView
 * creates holders, because a holder keeps whatever listener was stored when it was built.
 * onBindViewHolder tags each clickable child with its holder, and the holder carries the bound
 * UPIAccount, so one listener can serve every row. A default account is highlighted and has no
 * delete button, and the balance area appears only for accounts with a UPI PIN set.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.upi.Components.UPIAccount;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.UPISettingsActivity;

import java.text.NumberFormat;
import java.util.ArrayList;

public class UPIBankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<UPIAccount> mUPIAccounts = new ArrayList<>();
    private NumberFormat nf;

    private View.OnClickListener mChangePinClickListener, mResetPinClickListener, mSetDefaultClickListener, mRequestBalanceClickListener;
    private View.OnClickListener mDeleteBankClickListener;

    public UPIBankAdapter(Context context, ArrayList<UPIAccount> banks) {
        mUPIAccounts = banks;
        mContext = context;
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
    }

    /**
     * Note the parameter order: change, reset, then balance. The balance listener handles both the
     * refresh icon and taps on the whole balance container.
     */
    public void addPinListeners(View.OnClickListener changePinClickListener, View.OnClickListener resetPinClickListener, View.OnClickListener balanceClickListener) {
        mChangePinClickListener = changePinClickListener;
        mRequestBalanceClickListener  = balanceClickListener;
        mResetPinClickListener = resetPinClickListener;
    }

    public void addDeleteClickListener(View.OnClickListener listener) {
        mDeleteBankClickListener = listener;
    }

    public void addSetDefaultClickListener(View.OnClickListener listener) {
        mSetDefaultClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UPIBankHolder(LayoutInflater.from(mContext).inflate(R.layout.upi_bank_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UPIBankHolder) {
            UPIBankHolder bankHolder = (UPIBankHolder) holder;

            UPIAccount account = mUPIAccounts.get(position);
            // The row view is tagged with the account itself, while the child controls below are
            // tagged with the holder, so a listener must expect the tag type of the view it is
            // attached to.
            bankHolder.itemView.setTag(account);
            bankHolder.upiAccount = account;

            bankHolder.changePin.setTag(bankHolder);
            bankHolder.resetPin.setTag(bankHolder);
            bankHolder.deleteBank.setTag(bankHolder);
            bankHolder.bankSelectionFL.setTag(bankHolder);
            bankHolder.mBalanceContainerLL.setTag(bankHolder);
            bankHolder.refreshBalance.setTag(bankHolder);

            Integer imgResId = UPIUtil.getUPIBankIconFromName(account.getAccountProvider());
            // The generic fallback icon is replaced by a coloured puck
            if (imgResId == R.drawable.ic_no_image_icon)
                imgResId = null;

            // Null here means there is no bank-specific icon, so a generic puck is tinted with a
            // colour chosen from the provider name's length.
            if (imgResId == null) {
                int color = WalnutResourceFactory.getAccountColor(mContext, account.getAccountProvider().length());
                Drawable drawable = WalnutResourceFactory.getFilledDrawablePuck(mContext, R.drawable.account_puck_generic, color);
                bankHolder.bank.setImageDrawable(drawable);
            } else {
                bankHolder.bank.setImageResource(imgResId);
            }

            bankHolder.bankName.setText(account.getAccountProvider());

            String accRefNumber = account.getAccRefNumber();
            // The account reference is masked: only its last four characters are kept when it is
            // longer than four, so "1234567890" becomes "XX 7890". An empty, null or at most
            // four-character value shows "XX XXXX".
            String last4digits = "XX XXXX";
            if(!TextUtils.isEmpty(accRefNumber) && accRefNumber.length() > 4)
                last4digits = "XX " + accRefNumber.substring(accRefNumber.length()-4, accRefNumber.length());
            bankHolder.bankAccNumber.setText(last4digits);

            if (account.isDefaultAccount()) {
                bankHolder.bankSelection.setBackgroundResource(R.drawable.radio_selected);
                bankHolder.itemView.setBackgroundResource(R.drawable.upi_row_selected_bg);
            } else {
                bankHolder.bankSelection.setBackgroundResource(R.drawable.radio_unselected);
                bankHolder.itemView.setBackgroundResource(R.drawable.upi_row_bg);
            }

            bankHolder.accountType.setText("Type: " + account.getType());
            bankHolder.bankIFSC.setText("IFSC: " + account.getIfsc());

            // With a PIN set, the row offers change and forgot-PIN actions, and it shows the
            // balance area when the static flag on UPISettingsActivity or the balance setting read
            // through UPIUtil is on. Without a PIN, only the set-PIN action remains and the
            // balance area is hidden.
            if (account.isMPINSet()) {
                // Resetting the balance text on every bind keeps a recycled row from showing a
                // balance fetched for a different account.
                bankHolder.bankBalance.setText("NA");
                bankHolder.resetPin.setText("FORGOT UPI PIN");
                bankHolder.changePin.setVisibility(View.VISIBLE);
                if (UPISettingsActivity.FIXME_FLAG_SHOW_REFRESH_BALANCE || UPIUtil.getUPIUpiEnableBalance(mContext)) {
                    bankHolder.itemView.findViewById(R.id.balance_container).setVisibility(View.VISIBLE);
                } else {
                    bankHolder.itemView.findViewById(R.id.balance_container).setVisibility(View.GONE);
                }
            } else {
                bankHolder.itemView.findViewById(R.id.balance_container).setVisibility(View.GONE);
                bankHolder.resetPin.setText("SET UPI PIN");
                bankHolder.changePin.setVisibility(View.GONE);
            }

            // The default account's delete icon is hidden, so it cannot be removed from its own
            // row.
            if (account.isDefaultAccount()) {
                bankHolder.deleteBank.setVisibility(View.GONE);
            } else {
                bankHolder.deleteBank.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mUPIAccounts.size();
    }

    public class UPIBankHolder extends RecyclerView.ViewHolder {
        private ImageView bank;
        private FrameLayout bankSelectionFL;
        private ImageView bankSelection;
        private TextView bankName, bankAccNumber, bankIFSC, changePin, resetPin, accountType;
        public TextView bankBalance;
        public ImageView deleteBank, refreshBalance;
        public ProgressBar mProgressBar, mBalanceProgress;
        private LinearLayout mBalanceContainerLL;

        public UPIAccount upiAccount;

        public UPIBankHolder(View v) {
            super(v);
            bank = (ImageView) v.findViewById(R.id.bank_logo);
            bankName = (TextView) v.findViewById(R.id.bank_name);
            bankAccNumber = (TextView) v.findViewById(R.id.bank_acc_number);
            bankSelectionFL = (FrameLayout) v.findViewById(R.id.bank_selection_FL);
            bankSelection = (ImageView) v.findViewById(R.id.bank_selection);
            accountType = (TextView) v.findViewById(R.id.accountType);
            bankIFSC= (TextView) v.findViewById(R.id.ifsc);
            changePin = (TextView) v.findViewById(R.id.change_pin);
            resetPin = (TextView) v.findViewById(R.id.reset_pin);
            deleteBank = (ImageView) v.findViewById(R.id.delete_bank);
            bankBalance = (TextView) v.findViewById(R.id.balance);
            refreshBalance = (ImageView) v.findViewById(R.id.refresh);
            mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
            mBalanceProgress = (ProgressBar) v.findViewById(R.id.balance_pb);
            mBalanceContainerLL = (LinearLayout) v.findViewById(R.id.balance_container);

            // The listener fields are read here, at holder creation, not at bind time, so any
            // listener added later does not reach existing holders.
            deleteBank.setOnClickListener(mDeleteBankClickListener);
            bankSelectionFL.setOnClickListener(mSetDefaultClickListener);
            changePin.setOnClickListener(mChangePinClickListener);
            resetPin.setOnClickListener(mResetPinClickListener);
            refreshBalance.setOnClickListener(mRequestBalanceClickListener);
            mBalanceContainerLL.setOnClickListener(mRequestBalanceClickListener);
        }
    }
}
