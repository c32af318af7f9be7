/*
 * Requests the single READ_PHONE_STATE permission. checkPhoneStatePermission reports an existing
 * grant at once; otherwise it asks, through a dialog showing the caller's message when the
 * platform wants an explanation. The activity and listener it stores are read back by
 * onRequestPermissionsResult, which the host must forward, to report grant, denial or permanent
 * denial. Unlike PermissionModel, a denial never finishes the activity.
 */
package com.evdevio.walnut.app.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.evdevio.walnut.app.R;

/**
 * Asks for READ_PHONE_STATE, which choosing a SIM for UPI and for sending SMS needs. Request code
 * 10004 marks this model's requests.
 */
public class PhoneStatePermissionModel implements RequestPermissionResultListener {
    /**
     * Stored by checkPhoneStatePermission and read by the Deny button and by
     * onRequestPermissionsResult, so that call must come first on this instance.
     */
    private Activity mActivity;
    private PermissionsGrantedListener mListener;

    /**
     * Told how the request ended; callers implement all three.
     */
    public interface PermissionsGrantedListener {
        void OnPermissionsGranted();

        void OnPermissionsDenied();

        void OnPermissionsDeniedForever();
    }

    /**
     * Returns a new model on every call, so no state is shared between callers.
     */
    public static PhoneStatePermissionModel getInstance() {
        return new PhoneStatePermissionModel();
    }

    public boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the permission is already held, the listener fires at once. The explanation is shown
     * first when the platform says one is due.
     */
    public RequestPermissionResultListener checkPhoneStatePermission(final Activity activity, String dialogMsg,
                                                                     PermissionsGrantedListener listener) {
        mActivity = activity;
        mListener = listener;
        // Already granted: the given listener is told at once and nothing is requested.
        if (hasPhoneStatePermission(activity)) {
            listener.OnPermissionsGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle("Request for Phone State Permission");
            builder.setMessage(dialogMsg);
            builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 10004);
                }
            }).setNegativeButton(R.string.cd_deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deny skips the system request, so no result will come, and the activity is
                    // left open.
                    if (mListener != null) {
                        mListener.OnPermissionsDenied();
                    }
                }
            });
            builder.show();
        } else {
            // A first request, or one after a permanent denial, where the platform answers at once
            // without showing a prompt.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 10004);
        }
        return this;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 10004) {
            return false;
        }
        if (mListener != null) {
            // Only one permission is requested, so the first result decides. An empty array, as
            // after an interrupted request, falls through to the denial branches.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mListener.OnPermissionsGranted();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_PHONE_STATE)) {
                mListener.OnPermissionsDeniedForever();
            } else {
                mListener.OnPermissionsDenied();
            }
        }
        return true;
    }
}
