/*
 * Runs the READ_CONTACTS runtime-permission flow for one activity and reports the outcome to a
 * PermissionsGrantedListener. checkContactsPermission stores the activity and listener, then
 * either calls back at once, shows an explanatory dialog, or asks the system directly. The caller
 * must hand the system's result to the returned listener, so that onRequestPermissionsResult can
 * tell granted, denied and permanently denied apart. Request code 10001 ties each request to that
 * result.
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

public class ContactsPermissionModel implements RequestPermissionResultListener {
    private Activity mActivity;
    private PermissionModel.PermissionsGrantedListener mListener;
    /**
     * Never assigned in this class, so it stays false. When true, the rationale dialog cannot be
     * cancelled and any denial finishes mActivity.
     */
    private boolean finishActivity;


    /**
     * Set through showOurDialog, which returns this so the call can be chained after getInstance.
     */
    private boolean mShowOurDialog = true;

    public ContactsPermissionModel showOurDialog(boolean showOurDialog) {
        mShowOurDialog = showOurDialog;
        return this;
    }

    /**
     * Each call makes a fresh model, so the listener and activity are held per request rather than
     * shared.
     */
    public static ContactsPermissionModel getInstance() {
        return new ContactsPermissionModel();
    }

    public RequestPermissionResultListener checkContactsPermission(final Activity activity, String dialogMessage, final PermissionModel.PermissionsGrantedListener onPermissionsGrantedListener) {
        mListener = onPermissionsGrantedListener;
        mActivity = activity;

        int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // The system reports a rationale only after an earlier denial. Only then, and only
            // when mShowOurDialog is on, is the app's own dialog shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS) && mShowOurDialog) {
                showContactsPermissionDialog(activity, dialogMessage);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        10001);
            }

        } else {
            // With the permission already held, the callback runs synchronously and no system
            // result will follow.
            if (mListener != null) {
                mListener.OnPermissionsGranted();
            }
        }
        return this;

    }

    public void showContactsPermissionDialog(final Activity activity, String dialogMessage) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        dialogBuilder.setTitle("Request for Contacts Permission");
        dialogBuilder.setMessage(dialogMessage);
        // A back press or an outside tap cancels only when finishActivity is false, and it reports
        // a plain denial without finishing.
        dialogBuilder.setCancelable(!finishActivity);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.OnPermissionsDenied();
                }
            }
        });
        dialogBuilder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same 10001 code that onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        10001);
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.OnPermissionsDenied();
                        }
                        if (finishActivity) {
                            mActivity.finish();
                        }
                    }
                });
        dialogBuilder.show();

    }

    /**
     * Reads the current grant state on each call and uses no stored fields, so it works before
     * checkContactsPermission.
     */
    public boolean hasContactsPermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        if (requestCode == 10001) {
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mListener != null) {
                    mListener.OnPermissionsGranted();
                }
            } else {
                // No rationale to show means the user chose "don't ask again"
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.READ_CONTACTS)) {
                    if (mListener != null) {
                        mListener.OnPermissionsDeniedForever();
                    }
                } else {
                    if (mListener != null) {
                        mListener.OnPermissionsDenied();
                    }
                }
                if (finishActivity) {
                    mActivity.finish();
                }
            }
        }
        // Returns true for every request code, including codes this model did not send.
        return true;
    }

}
