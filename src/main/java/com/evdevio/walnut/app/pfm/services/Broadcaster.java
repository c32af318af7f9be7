/*
 * A static helper with a private constructor: it wraps the action in a bare Intent with no extras
 * and sends it through the given LocalBroadcastManager.
 */
package com.evdevio.walnut.app.pfm.services;

import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends an in-app broadcast with just an action, such as "walnut.app.WALNUT_READY".
 */
public final class Broadcaster {
    private Broadcaster() {
    }

    public static void send(String action, LocalBroadcastManager broadcastManager) {
        broadcastManager.sendBroadcast(new Intent(action));
    }
}
