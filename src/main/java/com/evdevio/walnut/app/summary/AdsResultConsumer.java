/*
 * Receives the ad list on success and only logs its size. A null list would fail on the size()
 * call.
 */
package com.evdevio.walnut.app.summary;

import com.evdevio.walnut.app.utility.AppLogger;

import java.util.List;

import io.reactivex.functions.Consumer;

// Logs how many ads the summary's ad lookup returned.
public final class AdsResultConsumer implements Consumer<List<Object>> {
    @Override
    public void accept(List<Object> ads) {
        AppLogger.d("SummaryActivity", "ads : " + ads.size());
    }
}
