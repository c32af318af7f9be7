/*
 * RecyclerView adapter that binds Account objects into cards with a single view type.
 * onCreateViewHolder inflates either the layout set by setCustomLayoutResId or the default account
 * layout, and hands the item click, refresh and unlock listeners to each AccountHolder.
 * onBindViewHolder then fills in the name, the pan or type label, the icon, a balance or refresh
 * prompt, the sync date and the month's spend. Balance masking combines mHideBalance from the lock
 * preference, mForceHideBalance and Lock's verified state. The custom layout and the unlock
 * listener are read only when holders are created, so their setters must be called before then.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AccountAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AccountAdapterRecycler.class.getSimpleName();
    private Context context;
    private ArrayList<Account> data = null;
    public ArrayList<View> views = new ArrayList<>();
    /**
     * Start time in milliseconds of the month used for spend totals and ATM counts. There is no
     * setter, so it stays at the month the adapter was built in.
     */
    private long month;
    private SharedPreferences sp;
    private View.OnClickListener refreshBalanceClickListener;
    private NumberFormat nf;
    private NumberFormat nf2;

    private boolean mHideBalance = false;
    private boolean mForceHideBalance = false;

    /**
     * -1 means no custom layout; onCreateViewHolder uses a custom id only when it is greater than
     * 0.
     */
    private int layoutResId = -1;

    private Calendar startOfMonth;

    private View.OnClickListener mUnlockBalanceClickListener = null;
    private View.OnClickListener clickListener;

    /**
     * Colors are resolved once in the constructor so binding does no resource lookups: greyeb
     * tints the icon background, grey75 colors the texts and cashAcc colors the cash icon.
     */
    private int grey75, greya9, white, cashAcc, greyeb;


    /**
     * Sets month from startOfMonth after Util.DateTimeUtil.setTimeToBeginningOfMonth adjusts it,
     * and reads the lock state once through updateHideBalance. The refresh and unlock listeners
     * start as null and are supplied later by setters.
     */
    public AccountAdapterRecycler(Context context,
                                  ArrayList<Account> data, View.OnClickListener clickListener) {
        this.context = context;
        this.data = data;
        startOfMonth = Calendar.getInstance();
        Util.DateTimeUtil.setTimeToBeginningOfMonth(startOfMonth);
        this.month = startOfMonth.getTimeInMillis();
        this.clickListener = clickListener;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        nf2 = NumberFormat.getCurrencyInstance(new Locale("en", "in"));
        DecimalFormatSymbols s = ((DecimalFormat) nf2).getDecimalFormatSymbols();
        s.setCurrencySymbol("");
        ((DecimalFormat) nf2).setDecimalFormatSymbols(s);
        nf2.setMaximumFractionDigits(0);

        greyeb = ContextCompat.getColor(context, R.color.grey_eb);
        grey75 = ContextCompat.getColor(context, R.color.grey_75);
        greya9 = ContextCompat.getColor(context, R.color.walnutGrey7);
        white = ContextCompat.getColor(context, R.color.white);
        cashAcc = ContextCompat.getColor(context, R.color.cash_acc);

        updateHideBalance();
        Log.d(TAG, "Initialised of length: " + data.size());
    }


    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType always returns 0, so the account branch is the one taken.
        switch (viewType) {
            case 0:
                if (layoutResId > 0) {
                    // Listeners are captured as they are at this moment. An unlock listener set
                    // later never reaches holders that already exist; the refresh listener is
                    // applied again on bind.
                    return new AccountHolder(LayoutInflater.from(context).inflate(layoutResId, parent, false), clickListener, refreshBalanceClickListener, mUnlockBalanceClickListener);
                }
                return new AccountHolder(LayoutInflater.from(context).inflate(R.layout.item_account_redesign, parent, false), clickListener, refreshBalanceClickListener, mUnlockBalanceClickListener);
        }
        return new AccountAdapterRecycler.VoidHolder(null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so each branch resets the visibility of every view it uses instead
        // of relying on the previous account's state.
        if (holder instanceof AccountHolder) {
            AccountHolder aholder = (AccountHolder) holder;
            Account account = data.get(position);
            aholder.account = account;
            holder.itemView.setContentDescription(account.getDisplayName().trim());
            aholder.textName.setText(account.getDisplayName().trim());
            aholder.atm.setVisibility(View.GONE);

            // The pan is shown only when it is known and the type is not 17; otherwise the pan
            // line carries the display name instead.
            if (!"unknown".equalsIgnoreCase(account.getDisplayPan()) && account.getType() != 17) {
                aholder.textPan.setText(account.getDisplayPan());
                aholder.textPan.setVisibility(View.VISIBLE);
            } else {
                aholder.textPan.setText(account.getDisplayName());
            }
            // Type 7 rows get the cash tint, icon and "Cash" label and show only the month's
            // spend. They hide every balance, refresh, ATM, calendar and divider view, and return
            // early, so the balance logic and the type switch below never run for them.
            if (account.getType() == 7) {
                ((aholder.leftContainer).getBackground()).setColorFilter(greyeb, PorterDuff.Mode.SRC_ATOP);
                aholder.icon.setPadding(0, 0, 0, 0);
                aholder.icon.setImageDrawable(Account.getDrawable(context, account, cashAcc));
                aholder.textPan.setTextColor(grey75);
                aholder.textPan.setText("Cash");
                aholder.spentContainer.setVisibility(View.VISIBLE);
                aholder.textSpendTotal.setText(nf.format(account.getTotal(month)) + " Spent");
                aholder.textSpendTotal.setVisibility(View.VISIBLE);
                aholder.balance.setVisibility(View.GONE);
                aholder.balanceDate.setVisibility(View.GONE);
                aholder.balanceContainer.setVisibility(View.GONE);
                aholder.refreshButton.setVisibility(View.GONE);
                aholder.atm.setVisibility(View.GONE);
                aholder.calendarIcon.setVisibility(View.GONE);
                aholder.divider.setVisibility(View.GONE);
                return;
            } else {
                // Makes visible again what an earlier type 7 bind may have hidden, since this
                // holder may last have shown a cash row.
                aholder.spentContainer.setVisibility(View.VISIBLE);
                aholder.divider.setVisibility(View.VISIBLE);
                aholder.textName.setTextColor(grey75);
                aholder.textPan.setTextColor(grey75);
                (aholder.leftContainer.getBackground()).setColorFilter(greyeb, PorterDuff.Mode.SRC_ATOP);
                aholder.calendarIcon.setVisibility(View.GONE);
                aholder.icon.setPadding(0, 0, 0, 0);
                Integer iconRef = Util.getBankIconFromName(account.getName().trim().toUpperCase(), account.getType());
                // Without a known bank icon, the account-color drawable is used and the pan line
                // is replaced by the full name with " debit" removed, so "Savings debit" becomes
                // "Savings".
                if (iconRef == null) {
                    int accColor = WalnutResourceFactory.getAccountColor(context, account);
                    aholder.icon.setImageDrawable(Account.getDrawable(context, account, accColor));
                    aholder.textPan.setText(account.getDisplayFullName().replace(" debit", ""));
                } else {
                    aholder.icon.setImageResource(iconRef);
                }
            }


            // Missing balance info counts as zero.
            double balance = 0;
            if (account.getBalanceInfo() != null)
                balance = account.getBalanceInfo().getBalance();

            // For a zero balance, if a refresh listener exists and miscInfo has balance-fetch info
            // for this type, the balance line becomes a refresh prompt, or the hidden text with
            // the lock icon when masked. Otherwise the container, divider, text and refresh button
            // are hidden. The sync date is never shown for zero.
            if (balance == 0) {
                AccountMiscInfo miscInfo = account.getMiscInfo();
                if (refreshBalanceClickListener != null && miscInfo != null && miscInfo.getGetBalanceInfo(account.getType()) != null) {
                    aholder.balanceContainer.setVisibility(View.VISIBLE);
                    aholder.refreshButton.setVisibility(View.VISIBLE);
                    aholder.refreshButton.setTag(account);
                    aholder.refreshButton.setOnClickListener(refreshBalanceClickListener);
                    aholder.balance.setVisibility(View.VISIBLE);
                    // The balance is masked when lock-based hiding is on and Lock's verified state
                    // is not 2, or whenever forceHideBalance(true) has been called.
                    if ((mHideBalance && Lock.getInstance(context).getLockVerified() != 2) || mForceHideBalance) {
                        aholder.balance.setText(context.getResources().getString(R.string.hidden_balance_thread));
                        aholder.lockBtn.setVisibility(View.VISIBLE);
                    } else {
                        aholder.balance.setText(context.getString(R.string.refresh_balance_header));
                        aholder.lockBtn.setVisibility(View.GONE);
                    }
                } else {
                    aholder.balanceContainer.setVisibility(View.GONE);
                    aholder.divider.setVisibility(View.GONE);
                    aholder.balance.setVisibility(View.GONE);
                    aholder.refreshButton.setVisibility(View.GONE);
                }
                aholder.balanceDate.setVisibility(View.GONE);
            } else {
                aholder.balanceContainer.setVisibility(View.VISIBLE);
                if ((mHideBalance && Lock.getInstance(context).getLockVerified() != 2) || mForceHideBalance) {
                    aholder.balance.setText(context.getResources().getString(R.string.hidden_balance_thread));
                    aholder.lockBtn.setVisibility(View.VISIBLE);
                } else {
                    aholder.balance.setText("Balance " + nf.format(balance));
                    aholder.lockBtn.setVisibility(View.GONE);
                }
                aholder.balance.setVisibility(View.VISIBLE);
                // The sync line reads "Updated Today" when the sync time falls on the current day;
                // otherwise it reads "Updated on" followed by AccountBalance's formatted date.
                if (account.getBalanceInfo() != null && account.getBalanceInfo().getBalSyncDate() != null) {
                    String date;
                    if (DateUtils.isToday(account.getBalanceInfo().getBalSyncDate().getTime())) {
                        date = "Updated " + "Today";
                    } else {
                        date = "Updated on " + AccountBalance.getBalanceDateFormat(account.getBalanceInfo().getBalSyncDate());
                    }
                    aholder.balanceDate.setText(date);
                    aholder.balanceDate.setVisibility(View.VISIBLE);
                } else {
                    aholder.balanceDate.setVisibility(View.GONE);
                }
                AccountMiscInfo miscInfo = account.getMiscInfo();
                // Refresh is offered only when a listener exists and the account has balance-fetch
                // info for its type. The button's tag carries the account so the listener can find
                // it.
                if (refreshBalanceClickListener == null || miscInfo == null || miscInfo.getGetBalanceInfo(account.getType()) == null) {
                    aholder.refreshButton.setVisibility(View.GONE);
                } else {
                    aholder.refreshButton.setVisibility(View.VISIBLE);
                    aholder.refreshButton.setTag(account);
                    aholder.refreshButton.setOnClickListener(refreshBalanceClickListener);
                }
            }
            switch (account.getType()) {
                case 1:
                case 2:
                    int count = 0;
                    Log.d("asd", "acc " + account + " atm " + account.getTxnCount(month) + " month " + month);
                    // getTxnCount returns an Integer that may be null; checking it before
                    // assigning to an int avoids a NullPointerException from unboxing.
                    if (account.getTxnCount(month) != null) {
                        count = account.getTxnCount(month);
                        if (count > 0) {
                            aholder.atm.setText("ATM : " + String.format("%d", account.getTxnCount(month)));
                        } else {
                            aholder.atm.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 3:
                    Log.d("asd", "acc.getBillCycleDay() " + account.getBillCycleDay());
                    break;
            }

            // The spend total is set last for every row that is not type 7, formatted by nf with a
            // " Spent" suffix.
            aholder.textSpendTotal.setVisibility(View.VISIBLE);
            aholder.textSpendTotal.setText(nf.format(account.getTotal(month)) + " Spent");
        }
    }


    //UpdateHideBalance based on preference of lock in settings.
    public void updateHideBalance() {
        // Lock type 1 turns hiding on and any other type turns it off. This method never notifies,
        // so callers must refresh the RecyclerView to see the change.
        if (Lock.getLockType(context, this.sp) == 1) {
            if (!this.mHideBalance) {
                this.mHideBalance = true;
            }
        } else {
            if (this.mHideBalance) {
                this.mHideBalance = false;
            }
        }
    }


    /**
     * Forced hiding masks balances whatever the lock verification state is; it takes effect on the
     * next bind.
     */
    public void forceHideBalance(boolean hideBalance) {
        this.mForceHideBalance = hideBalance;
    }

    //returns flag specifiying if force hide-balance is set or not
    public boolean getForceHideBalance() {
        return mForceHideBalance;
    }

    /**
     * Read only in onCreateViewHolder, so it must be set before the first holders are created.
     */
    public void setUnlockBalanceClickListener(View.OnClickListener listener) {
        this.mUnlockBalanceClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Applied to the refresh button on each bind where balance-fetch info exists, and also given
     * to holders created after this call.
     */
    public void setOnRefreshBalanceClickListener(View.OnClickListener refreshBalanceClickListener) {
        this.refreshBalanceClickListener = refreshBalanceClickListener;

    }

    /**
     * Must be set before holders are created; holders that already exist keep their current
     * layout.
     */
    public void setCustomLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }


    public static class VoidHolder extends RecyclerView.ViewHolder {
        public VoidHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
        }
    }

    /**
     * Looks up the card's views once and wires the listeners. The holder is stored as the tag of
     * the item view and, when an unlock listener is given, of the balance view too, so shared
     * listeners can get the holder and its account from the clicked view.
     */
    public static class AccountHolder extends RecyclerView.ViewHolder {
        public AccountHolder(View itemView, View.OnClickListener clickListener, View.OnClickListener refreshBalanceClickListener, View.OnClickListener unlockListener) {
            super(itemView);
            leftContainer = (LinearLayout) itemView.findViewById(R.id.left_container);
            textName = (TextView) itemView.findViewById(R.id.txt_account_name);
            textPan = (TextView) itemView.findViewById(R.id.txt_account_type);
            textSpendTotal = (TextView) itemView.findViewById(R.id.txt_spend);
            balance = (TextView) itemView.findViewById(R.id.balance);
            lockBtn = (ImageView) itemView.findViewById(R.id.acc_lock_btn);
            atm = (TextView) itemView.findViewById(R.id.atm);
            icon = (ImageView) itemView.findViewById(R.id.account_icon);
            calendarIcon = (ImageView) itemView.findViewById(R.id.icon_calender);
            balanceDate = (TextView) itemView.findViewById(R.id.balance_date);
            refreshButton = (ImageView) itemView.findViewById(R.id.acc_refresh_button);
            divider = itemView.findViewById(R.id.divider);
            balanceContainer = (LinearLayout) itemView.findViewById(R.id.acc_balance_container);
            spentContainer = (LinearLayout) itemView.findViewById(R.id.spend_container);


            if (unlockListener != null) {
                balance.setTag(this);
                balance.setOnClickListener(unlockListener);
            }

            if (refreshBalanceClickListener != null) {
                refreshButton.setOnClickListener(refreshBalanceClickListener);
            }
            itemView.setOnClickListener(clickListener);
            itemView.setTag(this);
        }

        /**
         * Set on every bind, so listeners that read the tag always see the account currently
         * shown.
         */
        public Account account;

        private TextView textName;
        private TextView textPan;
        private TextView textSpendTotal;
        private TextView balance;
        private ImageView lockBtn;
        private TextView atm;
        private ImageView icon;
        private ImageView calendarIcon;
        private TextView balanceDate;
        private ImageView refreshButton;
        private View divider;
        private LinearLayout balanceContainer;
        private LinearLayout spentContainer;
        private LinearLayout leftContainer;


    }

}
