// Stand-in for Firebase Storage's FileDownloadTask (com.google.firebase.storage): copies an object
// of the local stand-in store into a file; a missing object fails with FileNotFoundException.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(final StorageReference reference, final File destination) {
        // The copy runs on the calling thread before getFile returns, unlike the library's
        // background download.
        run(() -> new TaskSnapshot(copy(new FileInputStream(reference.getLocalFile()), destination)));
    }

    public class TaskSnapshot {

        private final long mBytes;

        TaskSnapshot(long bytes) {
            mBytes = bytes;
        }

        public long getBytesTransferred() {
            return mBytes;
        }

        public long getTotalByteCount() {
            return mBytes;
        }
    }
}
