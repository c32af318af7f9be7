/*
 * Handles a budget saved in BudgetDialog: it sets a ReloadData intent as the activity's OK result,
 * then marks the header dirty and redraws it immediately.
 */
package com.evdevio.walnut.app;

import android.app.Activity;
import android.content.Intent;

import com.evdevio.walnut.app.views.BudgetDialog;

class BudgetSetCallback implements BudgetDialog.BudgetSetListener
{
    final BudgetHeaderViewCreator header;

    BudgetSetCallback(BudgetHeaderViewCreator header)
    {
        this.header = header;
    }
    @Override
    public void onBudgetSet(int newBudget)
    {
        Intent intent = new Intent("ReloadData");
        header.activity.setResultInfo(intent, Activity.RESULT_OK);
        header.setForceRefresh();
        header.refreshView();
    }
}
