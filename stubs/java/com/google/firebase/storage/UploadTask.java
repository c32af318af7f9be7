// Stand-in for Firebase Storage's UploadTask (com.google.firebase.storage): copies a file into the
// local stand-in store.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(final StorageReference reference, final Uri source) {
        run(() -> {
            InputStream in = reference.getStorage().getContext().getContentResolver().openInputStream(source);
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(source));
            }
            long bytes = copy(in, reference.getLocalFile());
            return new TaskSnapshot(reference, bytes);
        });
    }

    public class TaskSnapshot {

        private final StorageReference mReference;
        private final long mBytes;

        TaskSnapshot(StorageReference reference, long bytes) {
            mReference = reference;
            mBytes = bytes;
        }

        /** The gs:// address of the stored object. */
        public Uri getDownloadUrl() {
            return Uri.parse(mReference.toString());
        }

        public long getBytesTransferred() {
            return mBytes;
        }

        public long getTotalByteCount() {
            return mBytes;
        }
    }
}
