/*
 * Reacts to a budget saved in BudgetDialog by setting an OK result with a "ReloadData" intent on
 * the activity, then forcing the header creator to redraw at once.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;

import com.evdevio.walnut.app.views.BudgetDialog;

/**
 * A simple implementation of {@link BudgetDialog.BudgetSetListener}
 */
class BudgetSetListenerImpl implements BudgetDialog.BudgetSetListener {
    final BudgetHeaderViewCreator creator;

    BudgetSetListenerImpl(BudgetHeaderViewCreator creator) {
        this.creator = creator;
    }

    @Override
    public void onBudgetSet(int budget) {
        Intent i = new Intent("ReloadData");
        creator.activity.setResultInfo(i, Activity.RESULT_OK);
        creator.setForceRefresh();
        creator.refreshView();
    }
}
