/*
 * Drives the SMS permission request. checkForPermissions finds which compulsory permissions are
 * missing and reports a grant at once if none are. Otherwise it asks for the missing ones, first
 * through an explanation dialog when one is needed. It stores the activity and the listener,
 * because the answer comes later through onRequestPermissionsResult, which the host activity must
 * forward. That method reads the same stored state to tell grant, denial and permanent denial
 * apart, and it finishes the activity on any denial unless exitOnDeny(false) was set. Each
 * getInstance call yields a fresh model, so the model that asked must be the one that receives the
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

import java.util.ArrayList;

/**
 * Asks for the permissions the app cannot work without: reading and receiving SMS. Results arrive
 * on the activity, so the host forwards onRequestPermissionsResult to the listener this returns.
 * Request code 10000 marks this model's requests.
 */
public class PermissionModel implements RequestPermissionResultListener {
    /**
     * Missing ones are requested together, in this order, and the result counts as granted only
     * when all of them are granted.
     */
    private static final String[] COMPULSORY_PERMISSIONS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS};

    /**
     * Set by checkForPermissions and read later by the dialog's Deny button and by
     * onRequestPermissionsResult, so checkForPermissions must run on this instance before results
     * are forwarded to it.
     */
    private Activity mActivity;
    private PermissionsGrantedListener mListener;
    /**
     * True by default, so any denial finishes the activity unless exitOnDeny(false) is called.
     */
    private boolean mExitOnDeny = true;

    /**
     * Told how a permission request ended.
     */
    public interface PermissionsGrantedListener {
        void OnPermissionsGranted();

        void OnPermissionsDenied();

        void OnPermissionsDeniedForever();
    }

    /**
     * A listener with empty callbacks, so callers override only the ones they need.
     */
    public static class PermissionsGrantedListenerHelper implements PermissionsGrantedListener {
        @Override
        public void OnPermissionsGranted() {
        }

        @Override
        public void OnPermissionsDenied() {
        }

        @Override
        public void OnPermissionsDeniedForever() {
        }
    }

    /**
     * Returns a new model on every call, so no state is shared between callers.
     */
    public static PermissionModel getInstance() {
        return new PermissionModel();
    }

    /**
     * When set, a denial finishes the activity that asked.
     */
    public PermissionModel exitOnDeny(boolean flag) {
        mExitOnDeny = flag;
        return this;
    }

    /**
     * Checks fine location only and requests nothing. Fine location is not one of the compulsory
     * permissions.
     */
    public static boolean isLocationPermissionRequired(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAnyCompulsoryPermissionRequired(Context context) {
        return !getMissingPermissions(context).isEmpty();
    }

    /**
     * Keeps the order of COMPULSORY_PERMISSIONS and holds only the permissions not yet granted, so
     * an empty list means all are held.
     */
    private static ArrayList<String> getMissingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : COMPULSORY_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * If every compulsory permission is held, the listener fires at once. Otherwise the missing
     * ones are requested, after an explanation when showExplanation is set or when the platform
     * says one is due.
     */
    public RequestPermissionResultListener checkForPermissions(final Activity activity, boolean showExplanation,
                                                               PermissionsGrantedListener listener) {
        mActivity = activity;
        mListener = listener;
        final ArrayList<String> missing = getMissingPermissions(activity);
        if (missing.isEmpty()) {
            if (mListener != null) {
                mListener.OnPermissionsGranted();
            }
            return this;
        }

        boolean rationale = false;
        // If any one missing permission needs an explanation, the dialog is shown for all of them.
        for (String permission : missing) {
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (showExplanation || rationale) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle("Request for SMS Permission");
            builder.setMessage("Walnut reads your bank SMS to track your spends, bills and balances. The messages stay on your phone.");
            // Not cancelable, so back or an outside tap cannot close the dialog; it ends only
            // through one of the two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The answer arrives later in onRequestPermissionsResult with request code
                    // 10000.
                    ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 10000);
                }
            }).setNegativeButton(R.string.cd_deny, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deny skips the system request, so no result will arrive, and the listener is
                    // told here instead.
                    if (mListener != null) {
                        mListener.OnPermissionsDenied();
                    }
                    if (mExitOnDeny) {
                        mActivity.finish();
                    }
                }
            });
            builder.show();
        } else {
            // No explanation is due, so the system prompt is shown directly.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 10000);
        }
        return this;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returning false tells the host that this result belongs to another model.
        if (requestCode != 10000) {
            return false;
        }
        // An empty result array, as after an interrupted request, counts as a denial; otherwise
        // every entry must be granted. For example, [GRANTED, DENIED] gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= (result == PackageManager.PERMISSION_GRANTED);
        }
        if (granted) {
            if (mListener != null) {
                mListener.OnPermissionsGranted();
            }
        } else {
            // The denial is permanent only if no requested permission would show an explanation
            // again, since the platform stops asking for one after "don't ask again". For example,
            // READ_SMS denied for good and RECEIVE_SMS denied once leaves a rationale for
            // RECEIVE_SMS, so OnPermissionsDenied fires.
            boolean forever = true;
            for (String permission : permissions) {
                forever &= !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission);
            }
            if (mListener != null) {
                if (forever) {
                    mListener.OnPermissionsDeniedForever();
                } else {
                    mListener.OnPermissionsDenied();
                }
            }
            // This applies to both kinds of denial.
            if (mExitOnDeny) {
                mActivity.finish();
            }
        }
        return true;
    }
}
