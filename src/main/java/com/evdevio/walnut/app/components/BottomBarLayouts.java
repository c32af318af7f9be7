/*
 * Hooks a host calls on a bottom bar layout: user and group updates, incoming intents, permission
 * results and payment reloads.
 */
package com.evdevio.walnut.app.components;

import android.content.Intent;

import androidx.annotation.NonNull;

public interface BottomBarLayouts {
    public void afterUserUpdated();
    public void onNewGroupDataAvailable();
    public RequestPermissionResultListener getPermissionResultListener();
    public boolean handleIntent(@NonNull Intent intent);
    public void reloadPayments();
}
