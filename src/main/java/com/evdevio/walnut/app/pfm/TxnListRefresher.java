/*
 * Wraps a refresh of a TxnListActivity's transaction adapter in a Runnable, so it can be run
 * later.
 */
package com.evdevio.walnut.app.pfm;

public final class TxnListRefresher implements Runnable {
    private final TxnListActivity activity;

    public TxnListRefresher(final TxnListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.txnAdapter.refresh();
    }
}
