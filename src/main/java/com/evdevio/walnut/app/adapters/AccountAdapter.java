/*
 * Binds a list of Account objects into list rows, one row per account, and reuses inflated rows
 * through a TxnHolder kept in each row's tag. getView fills in the name, pan, icon, the month's
 * spend total, a balance or refresh prompt, and a counter that depends on the account type, using
 * the month given to the constructor or to updateMonth. Whether balance text is masked depends on
 * mHideBalance, which updateHideBalance derives from the lock type in the default shared
 * preferences, together with mForceHideBalance and the Lock verification state. The
 * balance-container click listener must be set before rows are inflated, because it is attached
 * only when a row is first created. Each bound row's refresh button is recorded in views at that
 * row's position.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import java.util.Locale;

public class AccountAdapter extends ArrayAdapter<Account> {
    /**
     * Refresh buttons indexed by list position and filled by getView. An entry stays null until
     * its position is bound, and it is also null when the row layout has no refresh button.
     */
    public ArrayList<View> views= new ArrayList<>();

    private static final String TAG = AccountAdapter.class.getSimpleName();
    public static int FILTER_SPENDS = 1;
    public static int FILTER_BALANCE = 2;

    private int filter = FILTER_SPENDS;
    private boolean mHideBalance = false;
    private boolean mForceHideBalance = false;

    private View.OnClickListener mBalanceContainerClickListener = null;

    Context context;
    int layoutResourceId;
    ArrayList<Account> data = null;
    /**
     * Start time of the month passed to Account.getTotal, getTxnCount and getCycleMonth. Changing
     * it through updateMonth does not redraw rows, so callers must also call notifyDataSetChanged.
     */
    long month;
    private SharedPreferences sp;
    private View.OnClickListener refreshBalanceClickListener;
    NumberFormat nf;
    NumberFormat nf2;
    /**
     * Used as scratch space by getView for the name, pan and spend colors, so it holds the color
     * of the last row bound, not a value for each row.
     */
    private int textColor;

    /**
     * The list is held by reference and is not copied, so changes to it show after
     * notifyDataSetChanged. The first updateHideBalance(false) only sets the flag, because no rows
     * exist yet to redraw.
     */
    public AccountAdapter(Context context, int layoutResourceId,
                          ArrayList<Account> data, long month, View.OnClickListener refreshBalanceClickListener) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        this.month = month;
        this.refreshBalanceClickListener = refreshBalanceClickListener;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        // nf2 is an en-IN currency format with an empty currency symbol and at most zero fraction
        // digits.
        nf2 = NumberFormat.getCurrencyInstance(new Locale("en", "in"));
        DecimalFormatSymbols s = ((DecimalFormat) nf2).getDecimalFormatSymbols();
        s.setCurrencySymbol("");
        ((DecimalFormat) nf2).setDecimalFormatSymbols(s);
        nf2.setMaximumFractionDigits(0);

        textColor = context.getResources().getColor(R.color.walnutGrey);
        updateHideBalance(false);
        Log.d(TAG, "Initialised of length: " + data.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TxnHolder holder;
        // A row is inflated only when no recycled view is offered. Its child lookups are cached in
        // a TxnHolder in the row tag, so later binds skip findViewById.
        if (row == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity
            // context or this line throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new TxnHolder();
            holder.textName = (TextView) row.findViewById(R.id.textname);
            holder.textPan = (TextView) row.findViewById(R.id.textpan);
            holder.textSpendTotal = (TextView) row.findViewById(R.id.textspendtotal);
            holder.textDesc1 = (TextView) row.findViewById(R.id.textdesc1);
            holder.lockBtn = (ImageView) row.findViewById(R.id.lockbtn);
            holder.textAtmCount = (TextView) row.findViewById(R.id.textatmcount);
            holder.textSubText = (TextView) row.findViewById(R.id.textsubtext);
            holder.icon = (ImageView) row.findViewById(R.id.accindicon);
            holder.detailContainer = row.findViewById(R.id.balance_container);
            holder.textHeader1 = (TextView) row.findViewById(R.id.textheader1);
            holder.notExpenseIcon =(ImageView)row.findViewById(R.id.invisible);
            holder.refreshButton = (ImageView) row.findViewById(R.id.refresh_button);
            // The container listener is attached only here, so calling
            // setBalanceContainerClickListener after rows exist leaves those rows without it.
            if (mBalanceContainerClickListener != null)
                holder.detailContainer.setOnClickListener(mBalanceContainerClickListener);

            row.setTag(holder);
        } else {
            holder = (TxnHolder) row.getTag();
        }

        Account a = data.get(position);
        // The account is stored on every bind, so holder.account always matches the row's current
        // position after recycling.
        holder.account = a;
        holder.textName.setText(a.getDisplayName());

        // The ATM count and subtext are hidden first and shown again only for types 1, 2 and 3
        // below, so a recycled row never keeps the previous account's values. These views may be
        // absent from the layout, which is why they are null-checked.
        if (holder.textAtmCount != null)
            holder.textAtmCount.setVisibility(View.GONE);
        if (holder.textSubText != null)
            holder.textSubText.setVisibility(View.GONE);

        // A bank icon found from the trimmed, upper-cased name is used when one exists; otherwise
        // a drawable is built from the account's color.
        Integer iconRef = Util.getBankIconFromName(a.getName().trim().toUpperCase(), a.getType());
        if (iconRef == null) {
            int accColor = WalnutResourceFactory.getAccountColor(context, a);
            holder.icon.setImageDrawable(Account.getDrawable(context, a, accColor));
        } else {
            holder.icon.setImageResource(iconRef);
        }

        // A pan equal to "unknown", in any letter case, hides the pan view.
        if ("unknown".equalsIgnoreCase(a.getDisplayPan())) {
            holder.textPan.setVisibility(View.GONE);
        } else {
            holder.textPan.setText(a.getDisplayPan());
            holder.textPan.setVisibility(View.VISIBLE);
        }

        // Missing balance info is treated as a zero balance, which sends the row into the
        // refresh-prompt branch.
        double balance = 0;
        if(a.getBalanceInfo()!=null)
            balance= a.getBalanceInfo().getBalance();

        if (holder.textSpendTotal != null) {
            holder.textSpendTotal.setText(nf.format(a.getTotal(month)));
        }

        if (holder.textDesc1 != null && holder.textHeader1 != null) {
            if(a.getType()!=3){
                holder.textDesc1.setTextColor(ContextCompat.getColor(context,R.color.grey_75));
            }
            // For a zero balance, a refresh prompt appears only when a refresh listener exists and
            // miscInfo has balance-fetch info for this type; otherwise the balance area is hidden.
            // Example: balance 0, listener set and info present gives the Balance header with the
            // refresh text, or with the hidden text and lock icon when masked.
            if (balance == 0) {
                AccountMiscInfo miscInfo = a.getMiscInfo();
                if (holder.refreshButton != null && refreshBalanceClickListener != null && miscInfo != null && miscInfo.getGetBalanceInfo(a.getType()) != null) {
                    holder.detailContainer.setVisibility(View.VISIBLE);
                    holder.refreshButton.setVisibility(View.VISIBLE);
                    holder.refreshButton.setTag(a);
                    holder.refreshButton.setOnClickListener(refreshBalanceClickListener);
                    // The balance is masked when hiding is on and Lock's verified state is not 2,
                    // or always when hiding is forced. Because of the lockBtn null check, a layout
                    // without a lock icon never masks.
                    if (holder.lockBtn != null && ((mHideBalance && Lock.getInstance(context).getLockVerified() != 2) || mForceHideBalance)) {
                        holder.textDesc1.setText(context.getResources().getString(R.string.hidden_balance_thread));
                        holder.lockBtn.setVisibility(View.VISIBLE);
                    } else {
                        holder.textDesc1.setText(context.getString(R.string.refresh_balance_header));
                        if (holder.lockBtn != null) {
                            holder.lockBtn.setVisibility(View.GONE);
                        }
                    }
                    holder.textDesc1.setVisibility(View.VISIBLE);
                    holder.textHeader1.setText(context.getString(R.string.balance));
                    holder.textHeader1.setVisibility(View.VISIBLE);
                } else {
                    holder.detailContainer.setVisibility(View.GONE);
                    holder.textDesc1.setVisibility(View.GONE);
                }
            } else {
                // This uses the same masking test as the zero-balance branch; an unmasked row
                // shows nf.format(balance).
                if (holder.lockBtn != null && ((mHideBalance && Lock.getInstance(context).getLockVerified() != 2) || mForceHideBalance)) {
                    holder.textDesc1.setText(context.getResources().getString(R.string.hidden_balance_thread));
                    holder.lockBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.textDesc1.setText(nf.format(balance));
                    if (holder.lockBtn != null) {
                        holder.lockBtn.setVisibility(View.GONE);
                    }
                }
                holder.textDesc1.setVisibility(View.VISIBLE);
                if (holder.refreshButton != null) {
                    holder.refreshButton.setVisibility(View.GONE);
                }
                // The header names the sync date: "Today" when the sync time falls on the current
                // day, otherwise AccountBalance's formatted date, inserted into balance_header.
                // Without a sync date the header is hidden.
                if (a.getBalanceInfo() != null && a.getBalanceInfo().getBalSyncDate() != null) {
                    String date = "Today";
                    if (!DateUtils.isToday(a.getBalanceInfo().getBalSyncDate().getTime())) {
                        date = AccountBalance.getBalanceDateFormat(a.getBalanceInfo().getBalSyncDate());
                    }
                    holder.textHeader1.setText(context.getResources().getString(R.string.balance_header, date));
                    holder.textHeader1.setVisibility(View.VISIBLE);
                    // With a nonzero balance, the refresh button comes back only when
                    // balance-fetch info exists; otherwise it stays hidden from the step above.
                    if (holder.refreshButton != null && refreshBalanceClickListener != null) {
                        AccountMiscInfo miscInfo =   a.getMiscInfo();
                        if(miscInfo!=null&&miscInfo.getGetBalanceInfo(a.getType())!=null) {
                            holder.refreshButton.setVisibility(View.VISIBLE);
                            holder.refreshButton.setTag(a);
                            holder.refreshButton.setOnClickListener(refreshBalanceClickListener);
                        }
                    }
                } else {
                    holder.textHeader1.setVisibility(View.GONE);
                }

            }
        }
        // Types 1 and 2 show the month's txn count labelled ATM when getTxnCount is not null. Type
        // 3 shows getCycleMonth with a "Bill cycle" label. Any other type keeps both views hidden.
        switch (a.getType()) {
            case 1:
            case 2:
                if (a.getTxnCount(month) != null) {

                    if (holder.textAtmCount != null) {
                        holder.textAtmCount.setText(String.format("%d", a.getTxnCount(month)));
                        holder.textAtmCount.setVisibility(View.VISIBLE);
                    }
                    if (holder.textSubText != null) {
                        holder.textSubText.setText("ATM");
                        holder.textSubText.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 3:
                if (holder.textSubText != null) {
                    holder.textSubText.setVisibility(View.VISIBLE);
                    holder.textSubText.setText("Bill cycle");
                }
                if (holder.textAtmCount != null) {
                    holder.textAtmCount.setText(a.getCycleMonth(month));
                    holder.textAtmCount.setVisibility(View.VISIBLE);
                }
                break;
            default:
        }

        // Container visibility follows textDesc1 and is decided last, overriding the earlier
        // settings, so the container shows only when some balance text is visible.
        if (holder.detailContainer != null && holder.textDesc1.getVisibility() == View.VISIBLE) {
            holder.detailContainer.setVisibility(View.VISIBLE);
        } else if(holder.detailContainer != null)  {
            holder.detailContainer.setVisibility(View.GONE);
        }
        if(holder.notExpenseIcon !=null){
            // flag 0x10 marks accounts not counted as expense
            if((a.getFlags()& 0x10)!=0){
                textColor = context.getResources().getColor(R.color.walnutGrey7);
            }else{
                textColor = context.getResources().getColor(R.color.walnutGrey);
            }
            holder.textName.setTextColor(textColor);
            holder.textPan.setTextColor(textColor);
            holder.textSpendTotal.setTextColor(textColor);
            }

        // Pads views with nulls so that set(position) stays in range. Example: binding position 3
        // first, on an empty list, adds four nulls and then stores the button at index 3.
        while (views.size() <= position) {
            views.add(null);
        }
        views.set(position, holder.refreshButton);

        return row;
    }


    public void setBalanceContainerClickListener(View.OnClickListener listener) {
        this.mBalanceContainerClickListener = listener;
    }

    /**
     * Totals, counts and cycles are then read for the month starting at this time.
     */
    public void updateMonth(long month) {
        this.month = month;
    }

    /**
     * Forced hiding masks balances whatever the lock verification state is; rows change only on
     * their next bind.
     */
    public void forceHideBalance(boolean hideBalance) {
        this.mForceHideBalance = hideBalance;
    }

    public boolean getForceHideBalance() {
        return mForceHideBalance;
    }

    /**
     * Balances are hidden when Lock reports lock type 1 from the stored preferences, and shown
     * otherwise. notifyDataSetChanged runs only when notify is true and the flag actually changes,
     * so repeated calls do not redraw.
     */
    public void updateHideBalance(boolean notify) {
        if (Lock.getLockType(context, this.sp) == 1) {
            if (!this.mHideBalance) {
                this.mHideBalance = true;
                if (notify) {
                    notifyDataSetChanged();
                }
            }
        } else {
            if (this.mHideBalance) {
                this.mHideBalance = false;
                if (notify) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Per-row cache of the views found in the row layout. The optional views are null-checked in
     * getView because a given layout may lack their ids.
     */
    public static class TxnHolder {
        TextView textName;
        TextView textPan;
        TextView textSpendTotal;
        ImageView icon;
        TextView textDesc1;
        ImageView lockBtn;
        TextView textAtmCount;
        TextView textSubText;
        TextView textHeader1;
        View detailContainer;
        public Account account;
        ImageView notExpenseIcon;
        ImageView refreshButton;
    }
}
