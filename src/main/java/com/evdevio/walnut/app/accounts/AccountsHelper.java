/*
 * Chooses which accounts may be offered for linking to a main account, and sets the icon shown for
 * an account.
 */
package com.evdevio.walnut.app.accounts;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

import java.util.ArrayList;

public class AccountsHelper {

    /**
     * Skips the main account, matched by id, and non-expense accounts. It keeps those whose name
     * starts with the main name's first space-separated word and whose type fits the main type's
     * rule. showOnlyRelated drops same-type matches for main types 1 and 2, and type 4 matches for
     * main type 2. Main types other than 1, 2, 3, 4 and 6 yield an empty list.
     */
    public ArrayList<Account> getRefinedAccounts(ArrayList<Account> accounts, Account mainAccount, boolean showOnlyRelated) {

        ArrayList<Account> filteredAccountList = new ArrayList<>();
        // Example: for a main name "Alpha Bank" the prefix is "Alpha", so both "Alpha Card" and
        // "Alphabet Bank" pass the name test.
        String[] strings = mainAccount.getName().split(" ");
        for(int i=0; i<accounts.size(); i++) {
            Account account = accounts.get(i);
            if(account.get_id() == mainAccount.get_id() || account.isNotAnExpenseAccount())
                continue;
            switch(mainAccount.getType()) {
                // Type 1 always keeps type 2 accounts, and keeps type 1 accounts only when
                // showOnlyRelated is false.
                case 1:
                    if(account.getName().startsWith(strings[0]) &&
                            ((account.getType() == mainAccount.getType() && !showOnlyRelated) ||
                                    account.getType() == 2))
                        filteredAccountList.add(account);
                    break;
                case 6:
                    if(account.getName().startsWith(strings[0]) && (
                            account.getType() == mainAccount.getType() ||
                                    account.getType() == 3))
                        filteredAccountList.add(account);
                    break;
                case 3:
                    if(account.getName().startsWith(strings[0]) && account.getType() == mainAccount.getType())
                        filteredAccountList.add(account);
                    break;
                case 4:
                    if(account.getName().startsWith(strings[0]) &&
                            (account.getType() == mainAccount.getType() ||
                                    account.getType() == 2 ||
                                    account.getType() == 1))
                        filteredAccountList.add(account);
                    break;
                case 2:
                    if(account.getName().startsWith(strings[0]) &&
                            ((account.getType() == mainAccount.getType() && !showOnlyRelated)||
                                    account.getType() == 1 ||
                                    (account.getType() == 4 && !showOnlyRelated)))
                        filteredAccountList.add(account);
                    break;
            }
        }
        return filteredAccountList;
    }

    public void setAccountIcon(Account account, ImageView icon, Context context) {
        // The icon lookup uses the trimmed, upper-cased name together with the type. A found
        // resource is shown on a transparent background; otherwise a drawable is built from the
        // account and its account color.
        Integer resId = Util.getBankIconFromName(account.getName().trim().toUpperCase(), account.getType());
        if (resId != null) {
            icon.setImageResource(resId);
            icon.setBackgroundColor(Color.TRANSPARENT);
        } else {
            icon.setImageDrawable(Account.getDrawable(context, account, WalnutResourceFactory.getAccountColor(context, account)));
        }
    }
}
