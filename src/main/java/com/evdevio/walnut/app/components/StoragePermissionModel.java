/*
 * Asks the user for write access to external storage and reports the outcome to a
 * PermissionModel.PermissionsGrantedListener. checkStoragePermission stores the activity and
 * listener first, then reports a grant at once, shows an explanation dialog, or goes straight to
 * the system request. The caller keeps the returned listener and passes the activity's permission
 * results to onRequestPermissionsResult, which matches them by request code 10002, the code both
 * the dialog's Allow button and the direct path send.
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
 * Asks for WRITE_EXTERNAL_STORAGE, which transaction photos and backups need. Request code 10002
 * marks this model's requests.
 */
public class StoragePermissionModel implements RequestPermissionResultListener {
    private Activity mActivity;
    private PermissionModel.PermissionsGrantedListener mListener;

    /**
     * Returns a new model on every call, so no state is shared between callers.
     */
    public static StoragePermissionModel getInstance() {
        return new StoragePermissionModel();
    }

    public boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the permission is already held, the listener fires at once.
     */
    public RequestPermissionResultListener checkStoragePermission(Activity activity, String dialogMsg,
                                                                  PermissionModel.PermissionsGrantedListener listener) {
        // Stored before any branch, because onRequestPermissionsResult and the dialog's Deny
        // button run later and need this same activity and listener.
        mActivity = activity;
        mListener = listener;
        if (hasStoragePermission(activity)) {
            listener.OnPermissionsGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The platform asks for a rationale when the user has refused before without choosing
            // never to be asked again, so the explanation is shown before the system prompt.
            showStoragePermissionDialog(activity, dialogMsg);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10002);
        }
        // Returned so the caller can hold it as the listener for the activity's permission result.
        return this;
    }

    public void showStoragePermissionDialog(final Activity activity, String dialogMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle("Request for Storage Permission");
        builder.setMessage(dialogMsg);
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10002);
            }
        }).setNegativeButton(R.string.cd_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.OnPermissionsDenied();
                }
            }
        });
        builder.show();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code returns false, so the caller can offer that result to another
        // listener.
        if (requestCode != 10002) {
            return false;
        }
        // mListener is only set by checkStoragePermission, so a model that never made a request
        // still claims code 10002 but reports nothing.
        if (mListener != null) {
            // Only the first result is read, since only one permission is requested; an empty
            // array counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mListener.OnPermissionsGranted();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A refusal with no rationale due means the user chose not to be asked again, so
                // the listener hears that the permission is denied for good.
                mListener.OnPermissionsDeniedForever();
            } else {
                mListener.OnPermissionsDenied();
            }
        }
        return true;
    }
}
