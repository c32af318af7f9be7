package com.evdevio.walnut.app.pfm;

import com.evdevio.walnut.app.components.ShortSms;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Reads the latest unconfirmed recurring spends of the last three months, one per recurring
 * account, as the profile and drawer counts do.
 */
public final class RecurringSpendsLoader implements Callable<ArrayList<ShortSms>> {
    private final RecurringSpendsActivity activity;

    public RecurringSpendsLoader(RecurringSpendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public ArrayList<ShortSms> call() {
        return activity.database.getLatestRecurringUnconfirmedTxns(3);
    }
}
