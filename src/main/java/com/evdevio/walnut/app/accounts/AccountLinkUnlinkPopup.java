/*
 * Shows a dialog where the user picks accounts to link to, or unlink from, a chosen account, then
 * writes the changes and reports back. show() filters all app accounts through AccountsHelper,
 * adds the accounts already linked in the database, and hands the sorted list to
 * LinkUnlinkAccountAdapter. Each checkbox toggle calls accountSelectedListener, which recomputes
 * resultAccount and the result message. On OK, linkUnlinkAccounts reads the adapter's states and
 * merges or unmerges accounts, so the fields set during show and its callbacks are all read at
 * that point.
 */
package com.evdevio.walnut.app.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class AccountLinkUnlinkPopup  {

    private Context context;
    /**
     * The account the popup was opened for, and the merge target when resultAccount is null.
     */
    private Account selectedAccount;
    private AccountLinkUnlinkListener linkUnlinkListener;
    private TextView conditionMessage;
    /**
     * Account the checked rows should merge into instead of selectedAccount, as picked by
     * getResultAccount; null when none applies.
     */
    private Account resultAccount;
    /**
     * Set on OK so the dismiss listener, which runs however the dialog closes, can tell an OK
     * close from any other.
     */
    private boolean isOkClicked;

    public AccountLinkUnlinkPopup(Context context, AccountLinkUnlinkListener linkUnlinkListener) {
        this.context = context;
        this.linkUnlinkListener = linkUnlinkListener;
    }

    /**
     * With showOnlyRelated set, nothing is shown when the filter finds no candidates; without it,
     * the dialog opens even if only already-linked accounts, or none, are listed.
     */
    public void show(Account mainAccount, boolean showOnlyRelated) {
        selectedAccount = mainAccount;
        ArrayList<Account> allAccounts = WalnutApp.getInstance().getAccounts();
        AccountsHelper accountsHelper = new AccountsHelper();
        ArrayList<Account> filteredAccounts = accountsHelper.getRefinedAccounts(allAccounts, mainAccount, showOnlyRelated);
        if(filteredAccounts.size() == 0 && showOnlyRelated)
            return;

        View rootView = LayoutInflater.from(context).inflate(R.layout.account_link_unlink_popup, null);
        // Must run before the list is bound, because it assigns conditionMessage, which the
        // selection listener writes to.
        displaySelectedAccountInformation(mainAccount, rootView);
        ArrayList<Account> linkedAccounts = WalnutApp.getInstance().getDbHelper().getLinkedAccounts(mainAccount.get_id());
        ArrayList<Account> relatedAccounts = getRelatedAccountsAndSetMessages(mainAccount, filteredAccounts, linkedAccounts, rootView);
        // Only a type 1 main account gets an exclusive type, so that at most one type 2 row can be
        // checked at once; otherwise -1 is passed for the adapter to compare with each row's type.
        int mutuallyExclusiveType = -1;
        if(mainAccount.getType() == 1)
            mutuallyExclusiveType = 2;

        LinkUnlinkAccountAdapter listAdapter = new LinkUnlinkAccountAdapter(context, R.layout.layout_dashboard_accounts, relatedAccounts, mutuallyExclusiveType, accountSelectedListener);
        ListView list = (ListView) rootView.findViewById(R.id.list);
        list.setAdapter(listAdapter);

        AlertDialog.Builder dialog = buildDialogue(mainAccount, listAdapter);
        dialog.setView(rootView);
        dialog.show();
    }

    /**
     * Every already-linked account is listed. For a type 1 main account with any type 2
     * candidates, only those candidates are added, with the credit-card message; otherwise all
     * candidates are added, with the general message. Example: candidates of types 1, 2 and 2 give
     * the two type 2 accounts plus the linked ones.
     */
    private ArrayList<Account> getRelatedAccountsAndSetMessages(Account mainAccount,
                                                                ArrayList<Account> filteredAccountList,
                                                                ArrayList<Account> linkedAccounts,
                                                                View rootView) {

        TextView displayMessage = (TextView) rootView.findViewById(R.id.list_description);
        ArrayList<Account> accountsToShow = new ArrayList<>(linkedAccounts);
        if (mainAccount.getType() == 1) {
            ArrayList<Account> creditCards = new ArrayList<Account>();
            for (Account account : filteredAccountList) {
                if (account.getType() == 2) {
                    creditCards.add(account);
                }
            }
            if(creditCards.size() != 0) {
                accountsToShow.addAll(creditCards);
                displayMessage.setText(context.getString(R.string.credit_card_link_description,
                        mainAccount.getDisplayFullName()));
            } else {
                accountsToShow.addAll(filteredAccountList);
                displayMessage.setText(context.getString(R.string.account_link_description,
                        mainAccount.getDisplayFullName()));
            }
        } else {
            accountsToShow.addAll(filteredAccountList);
            displayMessage.setText(context.getString(R.string.account_link_description,
                    mainAccount.getDisplayFullName()));
        }

        // Uses the same type-then-PAN order as the adapter's state map.
        Collections.sort(accountsToShow, new AccountTypeAndPanComparator());
        return accountsToShow;
    }

    private void displaySelectedAccountInformation(Account mainAccount, View rootView) {

        TextView name = (TextView) rootView.findViewById(R.id.selected_account_name);
        TextView pan = (TextView) rootView.findViewById(R.id.selected_account_pan);
        name.setText(mainAccount.getDisplayName());
        pan.setText(mainAccount.getDisplayPan());
        ImageView iconView = (ImageView) rootView.findViewById(R.id.selected_account_icon);
        AccountsHelper accountsHelper = new AccountsHelper();
        accountsHelper.setAccountIcon(mainAccount, iconView, context);
        conditionMessage = (TextView) rootView.findViewById(R.id.result_message);
    }

    /**
     * While any row is checked, the message names the account the checked rows will merge into:
     * resultAccount if found, else the selected account. With nothing checked, it is cleared.
     */
    private LinkUnlinkAccountAdapter.AccountSelectedListener accountSelectedListener =
            new LinkUnlinkAccountAdapter.AccountSelectedListener() {
                @Override
                public void onCheckChanged(Account account, Map<Account, Boolean> stateMap) {
                    if(stateMap.containsValue(true)) {
                        resultAccount = getResultAccount(stateMap, selectedAccount);
                        if((resultAccount == null))
                            conditionMessage.setText(context.getString(R.string.link_result_2, selectedAccount.getDisplayFullName()));
                        else
                            conditionMessage.setText(context.getString(R.string.link_result_2, resultAccount.getDisplayFullName()));
                    } else
                        conditionMessage.setText("");
                }
            };

    /**
     * OK applies the changes and stores 0 under a key built from the main account's name and PAN;
     * closing any other way stores 1 under a second key built from the same values. Cancel has no
     * handler of its own.
     */
    private AlertDialog.Builder buildDialogue(Account mainAccount, LinkUnlinkAccountAdapter adapter) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.LinkedDialog);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        dialog.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
            isOkClicked = true;
            linkUnlinkAccounts(adapter);
            String launchCountKey = "Pref_link-"+mainAccount.getName()+"-"+mainAccount.getPan();
            sharedPrefs.edit().putInt(launchCountKey, 0).apply();
        });
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.setOnDismissListener(dialogInterface -> {
            if(!isOkClicked) {
                String key = "Pref-Account-LaunchCount-"+mainAccount.getName()+"-"+mainAccount.getPan();
                sharedPrefs.edit().putInt(key, 1).apply();
            }
        });
        return dialog;
    }

    /**
     * Only rows whose state differs from their initial link state are touched: checked rows merge
     * into primaryAccount, unchecked rows are unmerged. A checked row that is primaryAccount
     * itself is swapped for selectedAccount. Example: with card C as resultAccount and checked,
     * selectedAccount merges into C rather than C into itself.
     */
    private void linkUnlinkAccounts(LinkUnlinkAccountAdapter listAdapter) {

        Account primaryAccount = selectedAccount;
        if(resultAccount != null)
            primaryAccount = resultAccount;
        for(int i=0; i<listAdapter.getCount(); i++) {
            Account account = listAdapter.getItem(i);
            if(listAdapter.shouldChangeLink(account)) {
                if(listAdapter.shouldLink(account)) {
                    if(primaryAccount.equals(account))
                        account = selectedAccount;
                    linkAccounts(primaryAccount, account);
                } else {
                    unlinkAccount(listAdapter.getItem(i));
                }
            }
        }
        if(linkUnlinkListener != null)
            linkUnlinkListener.onLinkUnlinkComplete(resultAccount);
    }

    private void unlinkAccount(Account account) {

        WalnutApp.getInstance().getDbHelper().unmergeAccounts(account);
        WalnutApp.getInstance().sendAppStatsHit("AccountLinkUnlink", "Unlinked", 1L);
    }

    private void linkAccounts(Account primary, Account secondary) {

        WalnutApp.getInstance().getDbHelper().mergeAccounts(secondary, primary);
        WalnutApp.getInstance().sendAppStatsHit("AccountMerged", secondary.getName()+" -> "+primary.getName(), 1L);
        WalnutApp.getInstance().sendAppStatsHit("AccountLinkUnlink", "Linked", 1L);
    }

    /**
     * Returns null unless the selected account is type 1 or has PAN "XXXX". Checked entries are
     * read in the map's type-then-PAN order. For type 1, the first checked type 2 entry returns at
     * once; for "XXXX", the last checked entry of the same type is kept. Example: type 1 with PAN
     * "XXXX" and checked accounts A of type 1 and B of type 2: A is stored first, then B is
     * returned.
     */
    private Account getResultAccount(Map<Account, Boolean> stateMap, Account account) {

        Account resultAccount = null;
        if(account.getType() == 1 || account.getPan().equals("XXXX")) {
            for (Map.Entry<Account, Boolean> entry : stateMap.entrySet()) {
                if (entry.getValue()) {
                    Account acc = entry.getKey();
                    if (account.getType() == 1 && acc.getType() == 2)
                        return acc;

                    if (account.getPan().equals("XXXX") && account.getType() == acc.getType())
                        resultAccount = acc;
                }
            }
        }
        return resultAccount;
    }

    /**
     * Receives resultAccount after OK, which may be null.
     */
    public interface AccountLinkUnlinkListener {
        void onLinkUnlinkComplete(Account account);
    }
}
