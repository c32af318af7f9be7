/*
 * Both permission models implement this and return false for request codes other than their own,
 * so a result can be offered to each in turn.
 */
package com.evdevio.walnut.app.components;

/**
 * What a permission model hands back after asking for a permission. The activity forwards its
 * onRequestPermissionsResult to it; the return value tells whether the result was for this model.
 */
public interface RequestPermissionResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
