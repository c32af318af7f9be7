/*
 * Returns a new empty list on every call, so the ad result consumer always logs a count of 0 and
 * no ads are shown.
 */
package com.evdevio.walnut.app.summary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

// Stand-in for the summary's ad lookup (an ad service, not had here): no ads to show.
public final class GetAdsCallable implements Callable<List<Object>> {
    public final SummaryActivity activity;

    public GetAdsCallable(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public List<Object> call() {
        return new ArrayList<>();
    }
}
