// Stand-in for Firebase app indexing's FirebaseAppIndex (com.google.firebase.appindexing): there is
// no on-device index; an update is logged and completes.
package com.google.firebase.appindexing;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class FirebaseAppIndex {

    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public Task<Void> update(Indexable... indexables) {
        Log.d("FirebaseAppIndex", "update " + Arrays.toString(indexables));
        // The task is already complete when returned, unlike the library's, which completes after
        // the update.
        return Tasks.forResult(null);
    }
}
