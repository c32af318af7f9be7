// Stand-in for Firebase Storage's StorageTask (com.google.firebase.storage): one transfer of the
// local stand-in store. The transfer runs when the task is made; its progress, then its success or
// failure, reach the listeners on the main thread (or the executor given), also those added after
// it ended.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Unlike the library's StorageTask, this is no Task, so there is no getResult, completion
 * listener, continuation, pause or cancel.
 */
public abstract class StorageTask<ResultT> {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Executor sMainExecutor = sMainHandler::post;

    private ResultT mResult;
    private Exception mException;

    /** Runs the transfer now; it returns the snapshot of the finished transfer or throws. */
    protected void run(Callable<ResultT> transfer) {
        try {
            mResult = transfer.call();
        } catch (Exception e) {
            // The raw exception, such as an IOException, is kept, whereas the library hands
            // failure listeners a StorageException.
            mException = e;
        }
    }

    public StorageTask<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        return addOnSuccessListener(sMainExecutor, listener);
    }

    public StorageTask<ResultT> addOnSuccessListener(Executor executor, final OnSuccessListener<? super ResultT> listener) {
        if (mException == null) {
            executor.execute(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public StorageTask<ResultT> addOnFailureListener(final OnFailureListener listener) {
        return addOnFailureListener(sMainExecutor, listener);
    }

    public StorageTask<ResultT> addOnFailureListener(Executor executor, final OnFailureListener listener) {
        if (mException != null) {
            executor.execute(() -> listener.onFailure(mException));
        }
        return this;
    }

    /** A finished transfer reports its whole size once; a failed one reports nothing. */
    public StorageTask<ResultT> addOnProgressListener(final OnProgressListener<? super ResultT> listener) {
        return addOnProgressListener(sMainExecutor, listener);
    }

    public StorageTask<ResultT> addOnProgressListener(Executor executor, final OnProgressListener<? super ResultT> listener) {
        if (mException == null) {
            executor.execute(() -> listener.onProgress(mResult));
        }
        return this;
    }

    /** Copies the stream into the file (making its folder) and returns the number of bytes. */
    static long copy(InputStream in, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        long count = 0;
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; count += n) {
                out.write(buffer, 0, n);
            }
        }
        return count;
    }
}
