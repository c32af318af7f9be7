// Stand-in for Firebase Storage's StorageReference (com.google.firebase.storage): the address
// gs://<bucket>/<path> of an object in the local stand-in store.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mBucket;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String bucket, String path) {
        mStorage = storage;
        mBucket = bucket;
        mPath = trimSlashes(path);
    }

    private static String trimSlashes(String path) {
        String trimmed = path == null ? "" : path.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    FirebaseStorage getStorage() {
        return mStorage;
    }

    /** Where the object's bytes are kept. */
    File getLocalFile() {
        return new File(mStorage.getRoot(), mBucket + "/" + mPath);
    }

    public StorageReference child(String pathString) {
        String child = trimSlashes(pathString);
        return new StorageReference(mStorage, mBucket, mPath.isEmpty() ? child : mPath + "/" + child);
    }

    public UploadTask putFile(Uri uri) {
        // The upload is done inside this call, on the calling thread; the library uploads in the
        // background.
        return new UploadTask(this, uri);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(this, destinationFile);
    }

    @Override
    public String toString() {
        return "gs://" + mBucket + "/" + mPath;
    }
}
