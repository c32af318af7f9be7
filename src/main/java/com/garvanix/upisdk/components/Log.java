/*
 * Sends every log call to a single static ParentLogger supplied from outside, and produces no
 * output of its own.
 */
package com.garvanix.upisdk.components;

public class Log {
    public static ParentLogger mParentLogger;

    public interface ParentLogger{
        void p(String TAG, String message);
        void p(String TAG, String message, Throwable throwable);
        void logException(Throwable throwable);
    }

    /**
     * Call this before any p or logException call, because those methods use mParentLogger
     * directly and a null logger throws.
     */
    public static void setParentLogger(ParentLogger parentLogger) {
        Log.mParentLogger = parentLogger;
    }

    public static void p(String TAG, String message){
        mParentLogger.p(TAG, message);
    }

    public static void p(String TAG, String message, Throwable throwable){
        mParentLogger.p(TAG, message, throwable);
    }

    public static void logException(Throwable throwable) {
        mParentLogger.logException(throwable);
    }
}
