/*
 * Serves as the onError of the summary's refresh subscription. Without it, RxJava would route the
 * error to its global error handler.
 */
package com.evdevio.walnut.app.summary;

import com.evdevio.walnut.app.utility.AppLogger;

import io.reactivex.functions.Consumer;

// Logs a failed background read of the summary.
public final class ErrorHandler implements Consumer<Throwable> {
    @Override
    public void accept(Throwable throwable) {
        AppLogger.logException("SummaryActivity", "Summary refresh failed", throwable);
    }
}
