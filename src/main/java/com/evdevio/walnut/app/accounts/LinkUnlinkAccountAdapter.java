/*
 * Binds the candidate accounts as checkbox rows and keeps each row's checked state in a map keyed
 * by type and PAN. A row's state is seeded from its initial link status the first time it is
 * bound. Each click toggles that state, keeps at most one checked row of the exclusive type,
 * redraws the list and passes the whole map to the listener. The caller then reads which rows
 * changed through shouldChangeLink and shouldLink.
 */
package com.evdevio.walnut.app.accounts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Account;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class LinkUnlinkAccountAdapter extends ArrayAdapter<Account> {

    private Context context;
    private int layoutResourceId;
    private int mutuallyExclusiveAccountType;
    private ArrayList<Account> accounts;
    private AccountSelectedListener accountSelectedListener;

    /**
     * The tracked checked row of the exclusive type, or null; clicking another row of that type
     * unchecks this one.
     */
    private Account mutuallyExclusiveCheckedAccount = null;
    /**
     * Because of the type-then-PAN comparator, two accounts with equal type and PAN share one
     * state. Only rows bound at least once have an entry.
     */
    private TreeMap<Account, Boolean> accountStates = new TreeMap<>(new AccountTypeAndPanComparator());
    private AccountsHelper accountsHelper = new AccountsHelper();

    public LinkUnlinkAccountAdapter(Context context, int layoutResourceId, ArrayList<Account> accountList, int mutuallyExclusiveAccountType, AccountSelectedListener listener) {
        super(context, layoutResourceId, accountList);

        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.accounts = accountList;
        this.mutuallyExclusiveAccountType = mutuallyExclusiveAccountType;
        this.accountSelectedListener = listener;
    }

    @Override
    public Account getItem(int position) {
        return accounts.get(position);
    }

    /**
     * The account comes from the row's holder, which getView updates on each bind, so recycled
     * rows act on the right account. Example with exclusive type 2: card A is tracked and checked;
     * clicking card B checks B, unchecks A and tracks B; clicking B again unchecks it and clears
     * the tracking.
     */
    private View.OnClickListener onClickListener = view -> {
        Account account = ((AccountHolder) view.getTag()).account;
        boolean isChecked = accountStates.get(account);
        accountStates.put(account, !isChecked);
        if (account.getType() == mutuallyExclusiveAccountType) {
            if (account.equals(mutuallyExclusiveCheckedAccount)) {
                if (!accountStates.get(account))
                    mutuallyExclusiveCheckedAccount = null;
            } else {
                if (mutuallyExclusiveCheckedAccount != null)
                    accountStates.put(mutuallyExclusiveCheckedAccount, false);
                mutuallyExclusiveCheckedAccount = account;
            }
        }
        notifyDataSetChanged();
        if (accountSelectedListener != null)
            accountSelectedListener.onCheckChanged(account, accountStates);
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AccountHolder holder;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new AccountHolder();
            holder.textName = (TextView) row.findViewById(R.id.name);
            holder.textPan = (TextView) row.findViewById(R.id.pan);
            holder.icon = (ImageView) row.findViewById(R.id.account_icon);
            holder.bottomLine = row.findViewById(R.id.bottom_line);
            holder.linkCheckBox = (CheckBox) row.findViewById(R.id.checkbox_link);
            row.setTag(holder);
        } else {
            holder = (AccountHolder) row.getTag();
        }
        row.setOnClickListener(onClickListener);
        // The divider is hidden only under the last row and is shown again on other rows, because
        // row views are recycled.
        if(position == accounts.size() - 1) {
            holder.bottomLine.setVisibility(View.GONE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

        Account account = accounts.get(position);
        holder.account = account;

        // The first bind seeds the state from the initial link status; later binds keep the user's
        // toggles. An initially linked exclusive-type row becomes the tracked one, unless another is
        // already tracked, in which case it starts unchecked.
        if(accountStates.get(account) == null) {
            boolean isLinked = initiallyLinked(account);
            if(isLinked && mutuallyExclusiveAccountType == account.getType()) {
                if (mutuallyExclusiveCheckedAccount == null)
                    mutuallyExclusiveCheckedAccount = account;
                else
                    isLinked = false;
            }
            accountStates.put(account, isLinked);
        }

        holder.linkCheckBox.setChecked(accountStates.get(account));
        holder.textName.setText(account.getDisplayName());
        accountsHelper.setAccountIcon(account, holder.icon, context);

        // A display PAN of "unknown", in any letter case, hides the PAN line.
        if ("unknown".equalsIgnoreCase(account.getDisplayPan())) {
            holder.textPan.setVisibility(View.GONE);
        } else {
            holder.textPan.setText(account.getDisplayPan());
            holder.textPan.setVisibility(View.VISIBLE);
        }
        return row;
    }

    /**
     * Unboxes the stored state, so the account must already have an entry; linkUnlinkAccounts
     * checks shouldChangeLink first.
     */
    public boolean shouldLink(Account account) {
        return accountStates.get(account);
    }

    /**
     * True only for bound rows whose state differs from their initial link status; rows never
     * bound stay unchanged.
     */
    public boolean shouldChangeLink(Account account) {
        return accountStates.containsKey(account) && accountStates.get(account) != initiallyLinked(account);
    }

    /**
     * An account counts as initially linked when its MUUID is non-empty.
     */
    private boolean initiallyLinked(Account account) {
        return !TextUtils.isEmpty(account.getMUUID());
    }

    private static class AccountHolder {
        TextView textName;
        TextView textPan;
        ImageView icon;
        CheckBox linkCheckBox;
        View bottomLine;
        Account account;
    }

    /**
     * Receives the toggled account and the adapter's live state map itself.
     */
    public interface AccountSelectedListener {
        void onCheckChanged(Account account, Map<Account, Boolean> stateMap);
    }
}
