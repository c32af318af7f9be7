package com.evdevio.walnut.app.pfm;

import com.evdevio.walnut.app.components.ShortSms;

import java.util.ArrayList;

import io.reactivex.functions.Consumer;

/**
 * Puts a freshly read list into the screen's list, which the adapter holds, and redraws it.
 */
public final class RecurringSpendsConsumer implements Consumer<ArrayList<ShortSms>> {
    private final RecurringSpendsActivity activity;

    public RecurringSpendsConsumer(RecurringSpendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(ArrayList<ShortSms> recurringTxns) {
        activity.recurringTxns.clear();
        activity.recurringTxns.addAll(recurringTxns);
        activity.adapter.notifyDataSetChanged();
    }
}
