/*
 * Takes the error from the summary's ad lookup and logs it under the summary's tag, so the failure
 * ends that stream and nothing more happens.
 */
package com.evdevio.walnut.app.summary;

import com.evdevio.walnut.app.utility.AppLogger;

import io.reactivex.functions.Consumer;

// Logs a failed ad lookup; the summary shows no ads then.
public final class AdsErrorConsumer implements Consumer<Throwable> {
    @Override
    public void accept(Throwable throwable) {
        AppLogger.logException("SummaryActivity", "Ads failed", throwable);
    }
}
