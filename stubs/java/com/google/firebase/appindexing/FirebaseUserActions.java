// Stand-in for Firebase app indexing's FirebaseUserActions (com.google.firebase.appindexing):
// nothing is recorded; the calls are logged.
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {

    private static final String TAG = "FirebaseUserActions";
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    /** For the action builders. */
    public static Action newAction(String type, String name, String url) {
        return new Action(type, name, url);
    }

    /**
     * Returns nothing, where the library's start and end return a Task<Void>.
     */
    public void start(Action action) {
        Log.d(TAG, "start " + action);
    }

    public void end(Action action) {
        Log.d(TAG, "end " + action);
    }
}
