/*
 * Shows a settings screen listing the user's accounts, where each row can be hidden or shown,
 * marked as an expense account or not, opened, and, for user-created types, edited or deleted.
 * onResume rebuilds the shared mAccounts list from WalnutApp.readAllAccounts, and the inner
 * AccountAdapter renders that same list object. Row buttons find their account through a
 * view-holder tag that every bind updates. Any edit, delete, hide or expense click sets
 * saveAccounts, and onBackPressed sends the app update broadcast only when that flag is set. The
 * host must be an AppExpenseSettingsActivity, because onCreateView, onResume and the listeners
 * cast getActivity() to it.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.Info;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AccountsPreferenceFragment extends Fragment implements AppExpenseSettingsActivity.OnBackPressedListener {

    private static final String TAG = "AccountsPreferenceFragment";
    /**
     * Set to true by the hide, delete, edit and expense listeners and never reset here;
     * onBackPressed reads it to decide whether to broadcast.
     */
    private boolean saveAccounts = false;

    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced, and the adapter's delete removes entries from it directly.
     */
    private ArrayList<Account> mAccounts;
    private ListView mAccountsList;
    private AccountAdapter mAccountsAdapter;
    private Info mNoAccountInfo;

    /**
     * No arguments bundle is set; all state is built in onCreateView and onResume.
     */
    public static AccountsPreferenceFragment newInstance() {

        AccountsPreferenceFragment fragment = new AccountsPreferenceFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "---------- OnAttach -----------");
    }

    /**
     * This only sends the update broadcast when something changed; it does not consume or
     * otherwise handle the back press.
     */
    @Override
    public void onBackPressed() {
        if(saveAccounts) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            WalnutApp.broadcastUpdate(localBroadcastManager);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "---------- OnCreateView -----------");
        View rootView = inflater.inflate(R.layout.fragment_accounts, null);

        mAccountsList = (ListView) rootView.findViewById(R.id.accounts_list);
        // Starts empty; onResume, which runs after onCreateView, fills it.
        mAccounts = new ArrayList<>();
        mAccountsAdapter = new AccountAdapter(getActivity(), mAccounts);
        mAccountsList.setAdapter(mAccountsAdapter);

        mNoAccountInfo = (Info) rootView.findViewById(R.id.no_account_info);

        ((AppExpenseSettingsActivity)getActivity()).setOnBackPressedListener(this);
        // A screen-view hit is sent each time the view is created, not on every resume.
        Tracker t = ((WalnutApp) getActivity().getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps repeated resumes, such as returning from the edit or list
        // activities, from duplicating rows.
        mAccounts.clear();

        // User-created account types are listed before the others
        for(Account account : WalnutApp.getInstance().readAllAccounts()) {
            // Within each group the order follows readAllAccounts. For example, types read as [1,
            // 11, 3] are listed as [11, 1, 3].
            if(account.getType() == 11 || account.getType() == 12
                    || account.getType() == 13)
                mAccounts.add(account);
        }

        // readAllAccounts is called again for the second pass. An account whose type is in neither
        // set, for example 6, is never listed.
        for(Account account : WalnutApp.getInstance().readAllAccounts()) {
            if(account.getType() == 3 || account.getType() == 1 ||
                    account.getType() == 2 ||  account.getType() == 4 ||
                    account.getType() == 5 || account.getType() == 17 ||
                    account.getType() == 18 || account.getType() == 19 ||
                    account.getType() == 20 || account.getType() == 21 ||
                    account.getType() == 22)
                mAccounts.add(account);
        }

        // The empty-state view depends on the filtered list, so it also appears when every stored
        // account has an unlisted type.
        if(mAccounts.isEmpty()) {
            mNoAccountInfo.setVisibility(View.VISIBLE);
        } else {
            mNoAccountInfo.setVisibility(View.GONE);
        }

        // Required because the adapter's backing list was changed in place.
        mAccountsAdapter.notifyDataSetChanged();
        ((AppExpenseSettingsActivity)getActivity()).onSectionAttached("Accounts");
    }

    /**
     * Each row shows the account's name, optional PAN and icon, plus hide, expense, edit and
     * delete buttons. Deletes act on data, which is the fragment's mAccounts.
     */
    public class AccountAdapter extends ArrayAdapter<Account> {
        Context context;
        ArrayList<Account> data;
        DBHelper dbHelper;

        public AccountAdapter(Context context, ArrayList<Account> data) {
            super(context, R.layout.list_item_account, data);
            this.context = context;
            this.data = data;
            // The database helper is fetched once here and used by every listener below.
            dbHelper = WalnutApp.getInstance().getDbHelper();
            Log.d(TAG, "Initialised of length: " + data.size());
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final AccountHolder holder;
            View view = convertView;

            if(view == null) {
                // The cast works because the fragment builds the adapter with getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(R.layout.list_item_account, parent, false);
                holder = new AccountHolder();

                holder.name = (TextView) view.findViewById(R.id.account_name);
                holder.pan = (TextView) view.findViewById(R.id.account_pan);
                holder.icon = (ImageView) view.findViewById(R.id.account_icon);
                holder.hide = (ImageView) view.findViewById(R.id.account_hide);
                holder.edit = (ImageView) view.findViewById(R.id.account_edit);
                holder.expense = (ImageView) view.findViewById(R.id.account_not_expense);
                holder.delete = (ImageView) view.findViewById(R.id.account_delete);

                holder.hide.setOnClickListener(mHideClickListener);
                holder.edit.setOnClickListener(mEditClickListener);
                holder.delete.setOnClickListener(mDeleteClickListener);
                holder.expense.setOnClickListener(mExpenseClickListener);
                view.setOnClickListener(mAccountClickListener);

                holder.hide.setTag(holder);
                holder.edit.setTag(holder);
                holder.delete.setTag(holder);
                holder.expense.setTag(holder);
                view.setTag(holder);
            } else {
                holder = (AccountHolder) view.getTag();
            }

            Account account = data.get(position);
            holder.account = account;
            holder.name.setText(account.getDisplayName());

            // A PAN of "unknown", in any case, hides the PAN line. The expense listener applies
            // the same test when it builds its message.
            if("unknown".equalsIgnoreCase(account.getDisplayPan())) {
                holder.pan.setVisibility(View.GONE);
            } else {
                holder.pan.setText(account.getDisplayPan());
                holder.pan.setVisibility(View.VISIBLE);
            }

            // Reset first, since a recycled row may still carry visibility from another account.
            // The hide button is made visible again below. Every account can be marked as an
            // expense or not; only the user-created ones can be edited or deleted.
            holder.hide.setVisibility(View.GONE);
            holder.edit.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
            holder.expense.setVisibility(View.VISIBLE);
            // The only types with edit and delete buttons are 11, 12 and 13, the same set placed
            // first in onResume.
            if(account.getType() == 11 || account.getType() == 12 || account.getType() == 13) {
                holder.edit.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
            }

            // The eye icon shows the current state: ic_visible when the account is enabled,
            // ic_hide when it is not.
            if(account.isEnabled()) {
                holder.hide.setImageResource(R.drawable.ic_visible);
            } else {
                holder.hide.setImageResource(R.drawable.ic_hide);
            }

            if(account.isNotAnExpenseAccount()) {
                holder.expense.setImageResource(R.drawable.ic_expense_off);
            } else {
                holder.expense.setImageResource(R.drawable.ic_expense_on);
            }

            // The logo lookup uses the trimmed, upper-cased name plus the type; null means there
            // is no logo. Every type that onResume adds has a case below, and each case shows the
            // hide button. So on both branches every listed row ends with a visible hide button.
            Integer bankLogoId = Util.getBankIconFromName(account.getName().trim().toUpperCase(), account.getType());
            if(bankLogoId == null) {
                switch (account.getType()) {
                    case 1:
                        holder.icon.setImageResource(R.drawable.ic_card_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.account_puck_generic);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.ic_card_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        holder.icon.setImageResource(R.drawable.ic_theaters_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        holder.icon.setImageResource(R.drawable.ic_loan_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 11:
                        holder.icon.setImageResource(R.drawable.ic_transaction_kirana_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 12:
                        holder.icon.setImageResource(R.drawable.ic_person_business_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 13:
                        holder.icon.setImageResource(R.drawable.ic_theaters_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 17:
                        holder.icon.setImageResource(R.drawable.ic_cash_wallet_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 18:
                        holder.icon.setImageResource(R.drawable.ic_debit_card_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 19:
                        holder.icon.setImageResource(R.drawable.ic_dth_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 20:
                        holder.icon.setImageResource(R.drawable.ic_gas_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 21:
                        holder.icon.setImageResource(R.drawable.ic_insurance_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                    case 22:
                        holder.icon.setImageResource(R.drawable.ic_electricity_white);
                        holder.hide.setVisibility(View.VISIBLE);
                        break;
                }
                // Generic type icons get an account-specific background color, while bank logos at
                // 266 use a transparent one.
                holder.icon.setBackgroundColor(WalnutResourceFactory.getAccountColor(context, account));
            } else {
                holder.icon.setImageResource(bankLogoId);
                holder.icon.setBackgroundColor(Color.TRANSPARENT);
                holder.hide.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Hiding an enabled account asks for confirmation; showing a hidden one applies at once.
         * Either way the new state is written to the account and its hierarchical child accounts,
         * and to their transactions, and then the host reloads its data. The broadcast at the end
         * runs as soon as the click is handled, so on the hiding path it goes out while the dialog
         * is still open.
         */
        public View.OnClickListener mHideClickListener = v -> {
            AccountHolder holder = (AccountHolder) v.getTag();
            final Account account = holder.account;

            if(account != null) {
                saveAccounts = true;
                if(account.isEnabled()) {
                    new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                            .setMessage(getString(R.string.hiding_account) + " " + account.getDisplayName() + " " +
                                    getString(R.string.hide_account_confirm))
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The account was enabled to reach this path, so the
                                            // toggle makes it disabled. The DB calls below read
                                            // isEnabled() back, so they receive the new value.
                                            account.setEnabled(!account.isEnabled());
                                            String tmpQuery = dbHelper.getHierarchicalChildAccountIdQuery(new int[]{account.get_id()},
                                                    false);
                                            dbHelper.updateAccountsEnableState(tmpQuery, account.isEnabled());
                                            dbHelper.updateTransactionAccountEnabled(tmpQuery, account.isEnabled());
                                            ((AppExpenseSettingsActivity) getActivity()).reloadData();
                                            Toast.makeText(context, getString(R.string.account_hidden_text), Toast.LENGTH_SHORT).show();
                                            notifyDataSetChanged();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.no), (dialog, which) -> notifyDataSetChanged())
                            .show();
                } else {
                    // The account is disabled here, so the toggle re-enables it without a dialog.
                    account.setEnabled(!account.isEnabled());
                    String tmpQuery = dbHelper.getHierarchicalChildAccountIdQuery(new int[]{account.get_id()},
                            false);
                    dbHelper.updateAccountsEnableState(tmpQuery, account.isEnabled());
                    dbHelper.updateTransactionAccountEnabled(tmpQuery, account.isEnabled());
                    ((AppExpenseSettingsActivity)getActivity()).reloadData();
                    Toast.makeText(context, getString(R.string.account_shown_text), Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged();
                }
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                WalnutApp.broadcastUpdate(localBroadcastManager);
            }
        };

        /**
         * Types 13, 5, 19, 20, 21 and 22 open the bill review screen with request code 4455. Every
         * other type opens its transaction list with request code 4448. Both are started on the
         * host activity, so results go to the host.
         */
        public View.OnClickListener mAccountClickListener = view -> {
            AccountHolder holder = (AccountHolder) view.getTag();
            Account account = holder.account;

            if(account.getType() == 13 || account.getType() == 5 ||
                    account.getType() == 19 || account.getType() == 20 ||
                    account.getType() == 21 || account.getType() == 22) {
                Intent intent = new Intent(getActivity(), BillReviewActivity.class);
                intent.setAction("LaunchSettings");
                intent.putExtra("accountID", account.get_id());
                getActivity().startActivityForResult(intent, 4455);
            } else {
                Calendar tmpCal = Calendar.getInstance();
                // The calendar's millis after this call become the start argument. -1L is passed
                // as the following argument, and the month's short English name is passed as the
                // last one.
                com.evdevio.walnut.app.components.Util.DateTimeUtil.setTimeToBeginningOfMonth(tmpCal);
                Intent intent = TxnListActivity.launchIntent(getActivity(), account.get_id(), tmpCal.getTimeInMillis(), -1L,
                        account.getDisplayName(), tmpCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH));

                intent.setAction("LaunchSettings");
                getActivity().startActivityForResult(intent, 4448);
            }
        };

        /**
         * Deletion always asks for confirmation. On yes, the row is removed from the database and
         * from the adapter's list, so the row disappears without waiting for onResume.
         */
        public View.OnClickListener mDeleteClickListener = v -> {
            AccountHolder holder = (AccountHolder) v.getTag();
            final Account account = holder.account;

            if(account != null) {
                saveAccounts = true;
                new AlertDialog.Builder(context, R.style.AlertDialogTheme).
                        setMessage(getString(R.string.delete) + " " + account.getDisplayName() + " " + getString(R.string.account_remove_suffix)).
                        setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dbHelper.deleteAccount(account.get_id());
                                        // List.remove drops the first element equal to this
                                        // account. That is the same object the row was bound to,
                                        // so the fragment's mAccounts loses it too.
                                        data.remove(account);
                                        // Only types 11 to 13 show the delete button. Types 11 and
                                        // 12 get one stats label, and type 13 gets the other.
                                        if(account.getType() == 11 || account.getType() == 12)
                                            WalnutApp.getInstance().sendAppStatsHit("KiranaAccountAdded", account.getName(), -1L);
                                        else
                                            WalnutApp.getInstance().sendAppStatsHit("UserCreatedBillAdded", account.getName(), -1L);
                                        notifyDataSetChanged();
                                    }
                                }).
                        setNegativeButton(getString(R.string.no), (dialog, which) -> notifyDataSetChanged()).
                        show();
            }
        };

        /**
         * Types 11 and 12 open KiranaAccountActivity. Any other type, and only type 13 shows this
         * button, opens NewReminderActivity. The id is passed as a long under "AccountId". Nothing
         * waits for a result; the list refreshes in onResume when the user comes back.
         */
        public View.OnClickListener mEditClickListener = v -> {
            AccountHolder holder = (AccountHolder) v.getTag();
            Account account = holder.account;
            if(account != null) {
                saveAccounts = true;
                if(account.getType() == 11 || account.getType() == 12) {
                    Intent intent = new Intent(getActivity(), KiranaAccountActivity.class);
                    intent.putExtra("AccountId", (long) account.get_id());
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), NewReminderActivity.class);
                    intent.putExtra("AccountId", (long) account.get_id());
                    getActivity().startActivity(intent);
                }
            }
        };

        /**
         * Marking an account as not an expense needs confirmation, shown with a styled message.
         * Marking it back as an expense applies at once. Unlike the hide listener, this listener
         * writes only the accounts' expense state and does not reload the host or broadcast; the
         * broadcast waits for the back press.
         */
        public View.OnClickListener mExpenseClickListener = v -> {
            AccountHolder holder = (AccountHolder) v.getTag();
            final Account account = holder.account;

            if(account != null) {
                saveAccounts = true;
                if(!account.isNotAnExpenseAccount()) {
                    // For example, display name " Savings " with PAN "1234" gives "Savings-1234";
                    // with PAN "unknown" it gives just "Savings".
                    String displayAccount = account.getDisplayName().trim();
                    if(!"unknown".equalsIgnoreCase(account.getDisplayPan())) {
                        displayAccount += ("-" + account.getDisplayPan());
                    }
                    SpannableStringBuilder snackbarText = new SpannableStringBuilder();
                    snackbarText.append(getString(R.string.not_expense_account_prefix)).append(" ");
                    // The start offset is recorded so the color and bold spans cover only the
                    // account text appended next.
                    int start = snackbarText.length();
                    snackbarText.append(displayAccount);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the text appended after the name at 400 from
                    // inheriting the color and bold.
                    snackbarText.setSpan(new ForegroundColorSpan(context.
                                    getResources().getColor(R.color.txn_text_dark)),
                            start, snackbarText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    snackbarText.setSpan(new StyleSpan(Typeface.BOLD), start, snackbarText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    snackbarText.append(" ").append(getString(R.string.not_expense_account_action)).append("\n");
                    // A fresh offset is taken so the italic span covers only the undo text after
                    // the newline.
                    start = snackbarText.length();
                    snackbarText.append(getString(R.string.not_expense_account_undo));
                    snackbarText.setSpan(new StyleSpan(Typeface.ITALIC), start, snackbarText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    new AlertDialog.Builder(context, R.style.AlertDialogTheme).
                            setMessage(snackbarText).
                            setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            account.setAsNotAnExpenseAccount();
                                            String tmpQuery = dbHelper.getHierarchicalChildAccountIdQuery(new int[]{account.get_id()},
                                                    false);
                                            // false here and true at 426 set the expense state of
                                            // the account and of every child account returned by
                                            // the hierarchy query.
                                            dbHelper.updateAccountsExpenseState(tmpQuery, false);

                                            Toast.makeText(context, getString(R.string.account_not_expense_text), Toast.LENGTH_SHORT).show();
                                            notifyDataSetChanged();
                                        }
                                    }).
                            setNegativeButton(getString(R.string.no), (dialog, which) -> notifyDataSetChanged()).
                            show();
                } else {
                    account.setAsExpenseAccount();
                    String tmpQuery = dbHelper.getHierarchicalChildAccountIdQuery(new int[]{account.get_id()},
                            false);
                    dbHelper.updateAccountsExpenseState(tmpQuery, true);
                    Toast.makeText(context, getString(R.string.account_expense_text), Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * The views are fixed for each inflated row, while account is rebound on every getView
         * call and read by all the click listeners.
         */
        class AccountHolder {
            Account account;
            TextView name;
            TextView pan;
            ImageView icon;
            ImageView hide;
            ImageView edit;
            ImageView expense;
            ImageView delete;
        }

    }
}
