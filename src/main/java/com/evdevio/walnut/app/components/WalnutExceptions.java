/*
 * Groups app exception types; BitmapSamplingException is a checked exception that carries only a
 * message.
 */
package com.evdevio.walnut.app.components;

public class WalnutExceptions {
    public static class BitmapSamplingException extends Exception {
        public BitmapSamplingException(String errMessage) {
            super(errMessage);
        }
    }
}
