/*
 * Runs on the AsyncTask's background thread. It hands job.context to a WalnutCategorise and starts
 * it with true. The three callbacks carry the outcome: results and errors each call
 * job.callback.onTaskFinished once, true or false. Progress goes out as local WALNUT_BUSY
 * broadcasts for any receiver in the app.
 */
package com.evdevio.walnut.app.pfm.services;

import android.os.AsyncTask;

import android.support.v4.content.LocalBroadcastManager;

import com.evdevio.walnut.app.network.WalnutCategorise;

import android.content.Intent;

/**
 * Categorizes the spends not categorized yet by their merchants, as the main program's
 * {@link WalnutCategorise} does (the backend's merchant search, in batches, from the last spend
 * categorized on), reporting its progress as WALNUT_BUSY and its end to the job's callback.
 */
public final class CategorizationTask extends AsyncTask<Void, Float, String> {
    private final PfmEffect job;

    public CategorizationTask(PfmEffect job) {
        this.job = job;
    }

    @Override
    protected String doInBackground(Void... voids) {
        new WalnutCategorise(job.context, new WalnutCategorise.WalnutCategoriseCallbacks() {
            @Override
            public void onResults(WalnutCategorise categorise, boolean updated) {
                // The updated flag is ignored: a run that changed nothing still reports true.
                job.callback.onTaskFinished(true);
            }

            @Override
            public void onError(WalnutCategorise categorise, boolean updated, String error) {
                job.callback.onTaskFinished(false);
            }

            @Override
            public void onProgress(float lastCategorisedId, float count, float total, long uncategorisedCount) {
                // Receivers must read current and total as float extras and the uncategorised
                // count as a long, matching the types put here.
                Intent intent = new Intent("walnut.app.WALNUT_BUSY");
                intent.putExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_CURRENT", count);
                intent.putExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_TOTAL", total);
                intent.putExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_TOTAL_UNCATEGORIZED", uncategorisedCount);
                LocalBroadcastManager.getInstance(job.context).sendBroadcast(intent);
            }
        }).start(true);
        return "";
    }
}
