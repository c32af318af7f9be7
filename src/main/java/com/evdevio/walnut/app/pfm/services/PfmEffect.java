/*
 * Carries the Context that CategorizationTask gives to WalnutCategorise and uses for its progress
 * broadcasts, and the callback it tells through onTaskFinished, true on results and false on
 * error.
 */
package com.evdevio.walnut.app.pfm.services;

import android.content.Context;

/**
 * One categorization job: where it runs and whom it tells when it ends.
 */
public final class PfmEffect {
    public final Context context;
    public final CategoryListClicked callback;

    public PfmEffect(Context context, CategoryListClicked callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Told once when the job ends, whether it categorized anything or failed. */
    public interface CategoryListClicked {
        void onTaskFinished(boolean success);
    }
}
