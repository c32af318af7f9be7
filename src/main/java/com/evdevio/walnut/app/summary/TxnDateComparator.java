/*
 * Compares t2's date with t1's, which reverses the natural order so later dates sort first. A null
 * date on either side throws.
 */
package com.evdevio.walnut.app.summary;

import com.evdevio.walnut.app.components.Transaction;

import java.util.Comparator;

// Orders transactions newest first.
public final class TxnDateComparator implements Comparator<Transaction> {
    @Override
    public int compare(Transaction t1, Transaction t2) {
        return t2.getTxnDate().compareTo(t1.getTxnDate());
    }
}
