/*
 * Orders accounts by numeric type, then by PAN string. Accounts equal in both compare as equal, so
 * a TreeMap keyed by this comparator treats them as one key.
 */
package com.evdevio.walnut.app.accounts;

import com.evdevio.walnut.app.components.Account;

import java.util.Comparator;

public class AccountTypeAndPanComparator implements Comparator<Account> {
    @Override
    public int compare(Account acc1, Account acc2) {

        int typeRes = acc1.getType() - acc2.getType();
        if (typeRes == 0)
            return acc1.getPan().compareTo(acc2.getPan());
        return typeRes;
    }
}
