package com.evdevio.walnut.app;

import android.content.DialogInterface;

class TxnListActivity$31 implements DialogInterface.OnClickListener {
    final TxnListActivity activity;

    TxnListActivity$31(TxnListActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing, so choosing this button leaves the account and the screen unchanged.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
