package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Toggles whether the current account is enabled. The change applies to every account the
 * hierarchy query returns, and to their transactions.
 */
class TxnListActivity$32 implements DialogInterface.OnClickListener {
    final TxnListActivity activity;
    final ImageView hideAccountIV;

    TxnListActivity$32(TxnListActivity activity, ImageView hideAccountIV) {
        this.activity = activity;
        this.hideAccountIV = hideAccountIV;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Flipped first because both database updates and the icon below read the new value.
        activity.mAccount.setEnabled(!activity.mAccount.isEnabled());

        String subquery = activity.mDbHelper.getHierarchicalChildAccountIdQuery(new int[]{activity.mAccount.get_id()}, false);

        // Accounts and transactions use the same subquery so their enabled flags stay in step.
        activity.mDbHelper.updateAccountsEnableState(subquery, activity.mAccount.isEnabled());
        activity.mDbHelper.updateTransactionAccountEnabled(subquery, activity.mAccount.isEnabled());

        hideAccountIV.setImageResource(activity.mAccount.isEnabled() ?R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);
        Toast.makeText(activity,activity.getString(R.string.changes_saved),Toast.LENGTH_SHORT).show();
        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(activity));

        // Returns a ReloadData result with RESULT_OK so the calling screen can reload.
        Intent data = new Intent();
        data.setAction("ReloadData");
        activity.setResultInfo(data, Activity.RESULT_OK);
    }
}
