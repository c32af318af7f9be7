// Stand-in for Firebase Storage (com.google.firebase.storage): there is no storage server, so
// objects are kept as files under the app's files dir (firebase-storage/<bucket>/<path>).
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    private final Context mContext;
    private final String mDefaultBucket;

    private FirebaseStorage(Context context, String defaultBucket) {
        mContext = context;
        // An app with no storage bucket gets a bucket named default here, where the library's
        // getReference throws IllegalStateException.
        mDefaultBucket = TextUtils.isEmpty(defaultBucket) ? "default" : defaultBucket;
    }

    /** Throws IllegalStateException, as FirebaseApp.getInstance does, when no default app is set up. */
    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null) {
            sInstance = new FirebaseStorage(app.getApplicationContext(), app.getOptions().getStorageBucket());
        }
        return sInstance;
    }

    Context getContext() {
        return mContext;
    }

    File getRoot() {
        return new File(mContext.getFilesDir(), "firebase-storage");
    }

    /** The root of the default bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, mDefaultBucket, "");
    }

    /** The object at a gs://<bucket>/<path> address; any other address is an IllegalArgumentException. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl == null ? "" : fullUrl.trim());
        if (!"gs".equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getAuthority())) {
            throw new IllegalArgumentException("Not a gs:// storage address: " + fullUrl);
        }
        return new StorageReference(this, uri.getAuthority(), uri.getPath());
    }
}
