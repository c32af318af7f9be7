// Stand-in for the Play services AppIndexApi (com.google.android.gms.appindexing): nothing is
// indexed; the calls are logged.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {

    private static final String TAG = "AppIndexApi";

    AppIndexApi() {
    }

    /**
     * Returns nothing, where the library returns a PendingResult<Status>; the client is ignored.
     */
    public void start(GoogleApiClient client, Action action) {
        Log.d(TAG, "start " + action);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.d(TAG, "end " + action);
    }
}
