/*
 * Built per batch with the remitter names and the batch's highest deposit id in posNamesAndMaxId,
 * plus the service's start id. RemitterCategorizer calls onResult once per launch, with the
 * server's answer or null. With an answer, it writes categories through
 * db.transactionDao.database, stores the max id in preferences, sends WALNUT_UPDATE through the
 * service's dataManager, then stops the service.
 */
package com.evdevio.walnut.app.pfm.services;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evdevio.walnut.app.apimodels.ApiPfmMRemitter;
import com.evdevio.walnut.app.apimodels.ApiPfmMRemitters;
import com.evdevio.walnut.app.database.WalnutDatabase;

import java.util.ArrayList;

import kotlin.Pair;

/**
 * Takes the backend's categories for the remitters of the money received: each remitter's
 * deposits up to the highest one asked about get its category, that id is kept as the last
 * categorised deposit, and the job's start stops the service. A failed call (null) changes
 * nothing and leaves the deposits for the next run.
 */
public final class CategorizationResultCallback {
    private final CategorizationService.CategorizationHandler handler;
    private final WalnutDatabase db;
    private final SharedPreferences preferences;
    private final Pair<ArrayList<String>, Integer> posNamesAndMaxId;
    private final int startId;

    public CategorizationResultCallback(CategorizationService.CategorizationHandler handler, WalnutDatabase db,
                                        SharedPreferences preferences, Pair<ArrayList<String>, Integer> posNamesAndMaxId,
                                        int startId) {
        this.handler = handler;
        this.db = db;
        this.preferences = preferences;
        this.posNamesAndMaxId = posNamesAndMaxId;
        this.startId = startId;
    }

    public void onResult(ApiPfmMRemitters result) {
        // A null answer or a null remitter list skips every write and goes straight to stopSelf.
        if (result != null && result.getRemitters() != null) {
            int maxId = posNamesAndMaxId.getSecond();
            for (ApiPfmMRemitter remitter : result.getRemitters()) {
                // Remitters with no category or no name are skipped, but the max id below is still
                // saved for the batch.
                if (TextUtils.isEmpty(remitter.getCategory()) || TextUtils.isEmpty(remitter.getPosname())) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("categories", remitter.getCategory());
                // The match ignores case because both sides are lowered, and it stops at maxId.
                // With maxId 120, a remitter named ABC Store with category rent sets rent on every
                // type 17 row whose lowered pos is abc store and whose _id is at most 120.
                db.transactionDao.database.update("walnutTransactions", values,
                        "type = 17 AND lower(pos) = ? AND _id <= ?",
                        new String[]{remitter.getPosname().toLowerCase(), String.valueOf(maxId)});
            }
            preferences.edit().putInt("Pref-LastCategorisedDepositTxnId", maxId).apply();
            Broadcaster.send("walnut.app.WALNUT_UPDATE", handler.getService().dataManager);
        }
        // This runs on both paths; stopSelf(int) stops the service only if startId is its latest
        // start.
        handler.getService().stopSelf(startId);
    }
}
