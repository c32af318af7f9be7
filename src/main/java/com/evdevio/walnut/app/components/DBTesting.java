/*
 * Supplies time values and ID strings. The no-argument methods return the current wall-clock time
 * in milliseconds, the one-argument overloads return their argument unchanged, and UUID.randomUUID
 * returns a fresh random java.util.UUID string. Every method is static and synchronized on its own
 * class.
 */
package com.evdevio.walnut.app.components;

public class DBTesting {

    public static final boolean DEBUG = false;
    private static long balanceUpdateTime = 1;
    private static long dummyTxnTime = 1;
    private static long accountUpdateTime = 1;

    public static synchronized long accountUpdateTime() {
        return System.currentTimeMillis();
    }

    public static synchronized long balanceUpdateTime(long mBalanceUpdateTime) {
        return mBalanceUpdateTime;
    }

    public static synchronized long dummyTxnTime() {
        return System.currentTimeMillis();
    }

    public static synchronized long accountUpdateTime(long createTime) {
        return createTime;
    }

    public static class UUID {

        private static int counter = 0;

        public static synchronized String randomUUID() {
            return java.util.UUID.randomUUID().toString();
        }

    }
}
