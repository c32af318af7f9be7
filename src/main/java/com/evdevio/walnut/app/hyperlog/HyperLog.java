/*
 * Captures this process's logcat output into a timestamped text file. State is static: mContext,
 * set by initialize, is used only by deleteLogs. getDeviceLogsInFile takes its own context, and
 * mLogLevel sets the filter for every later capture. deleteLogs does nothing until initialize has
 * run.
 */
package com.evdevio.walnut.app.hyperlog;

import android.content.Context;

import com.evdevio.walnut.app.components.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the device logs of this app for a user to send. initialize is called once by the
 * Application; getDeviceLogsInFile copies this process's log entries at or above the set level
 * into a file under the cache directory (shareable through the app's FileProvider), and
 * deleteLogs removes the files written so far.
 */
public class HyperLog {

    private static final String TAG = HyperLog.class.getSimpleName();

    private static Context mContext;
    /**
     * WARN by default, so warnings, errors and asserts are captured until setLogLevel changes it.
     */
    private static int mLogLevel = android.util.Log.WARN;

    public static void initialize(Context context) {
        // Only the application context is kept, so the static field never holds an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Takes an android.util.Log priority, e.g. android.util.Log.VERBOSE for every entry.
     */
    public static void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    /**
     * Returns the new file, or null when the log buffer could not be read or the file not written.
     */
    public static File getDeviceLogsInFile(Context context) {
        File logsDir = getLogsDir(context);
        // A directory that neither exists nor can be created means no file.
        if (!logsDir.exists() && !logsDir.mkdirs()) {
            return null;
        }
        // The name is stamped to the second, so two captures in the same second write the same
        // file.
        String fileName = "device_logs_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date()) + ".txt";
        File logFile = new File(logsDir, fileName);

        // The level letters of logcat's filter spec, from VERBOSE (2) to ASSERT (7).
        int level = Math.max(android.util.Log.VERBOSE, Math.min(android.util.Log.ASSERT, mLogLevel));
        // For example, WARN (5) passes the clamp unchanged and gives index 3, 'W', so the filter
        // is *:W. A level of 9 is clamped to 7 and gives 'F'.
        char levelChar = "VDIWEF".charAt(level - android.util.Log.VERBOSE);

        InputStream in = null;
        OutputStream out = null;
        try {
            // -d dumps the buffer and exits, so the read loop ends, and --pid keeps only this
            // process's entries.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time",
                    "--pid=" + android.os.Process.myPid(), "*:" + levelChar});
            in = process.getInputStream();
            out = new FileOutputStream(logFile);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return logFile;
        } catch (IOException e) {
            Log.e(TAG, "Could not write device logs", e);
            // The partial file is removed, so a failed capture leaves nothing behind.
            logFile.delete();
            return null;
        } finally {
            try {
                // Both streams are closed here on every path; a failure while closing is ignored.
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void deleteLogs() {
        if (mContext == null) {
            return;
        }
        // listFiles returns null when the directory does not exist, and that case is skipped.
        File[] files = getLogsDir(mContext).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File getLogsDir(Context context) {
        return new File(context.getCacheDir(), "hyperlog");
    }
}
