package com.evdevio.walnut.app;

import android.view.Gravity;

class TxnListActivity$4 implements Runnable {
    final TxnListActivity activity;

    TxnListActivity$4(TxnListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Opens the drawer on the right edge whenever this task runs.
        activity.mDrawerLayout.openDrawer(Gravity.RIGHT);
    }
}
