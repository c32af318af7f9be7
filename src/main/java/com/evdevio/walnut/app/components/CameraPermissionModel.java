/*
 * Runs the camera runtime-permission flow for one activity. checkCameraPermission saves the
 * activity and listener, then calls the listener at once if the permission is held; otherwise it
 * shows a rationale dialog or requests the permission directly with code 10005. The host must pass
 * its permission result to onRequestPermissionsResult. That method then notifies the listener or,
 * unless exitOnDeny(false) was called, finishes the activity.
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

public class CameraPermissionModel implements RequestPermissionResultListener {
	private Activity mActivity;
	private PermissionModel.PermissionsGrantedListener mListener;
	/**
	 * True by default, so any denial closes the activity.
	 */
	private boolean mExitOnDeny = true;

	public static CameraPermissionModel getInstance() {
		return new CameraPermissionModel();
	}

	public CameraPermissionModel exitOnDeny(boolean flag) {
		mExitOnDeny = flag;
		return this;
	}

	public RequestPermissionResultListener checkCameraPermission(Activity act, final String dialogMsg, PermissionModel.PermissionsGrantedListener listener) {
		// Saved before branching because the deny button and the result callback read these later.
		mActivity = act;
		mListener = listener;
		int result = ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(act,
					Manifest.permission.CAMERA)) {
				showCameraPermissionDialog(act, dialogMsg);
			} else {
				ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA},
						10005);
			}
		}
		else {
			listener.OnPermissionsGranted();
		}
		return this;
	}

	public void showCameraPermissionDialog(final Activity act, String dialogMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyAlertDialogStyle);
		builder.setTitle("Request for Camera Permission");
		builder.setMessage(dialogMsg);
		builder.setCancelable(false);
		builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the same request code as the direct request, so both paths end in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA},
						10005);
			}
		}).setNegativeButton(R.string.cd_deny, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mExitOnDeny) {
					mActivity.finish();
				}
			}
		});
		builder.show();
	}

	public boolean hasCameraPermission(Context ctx) {
		int result = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA);
		return (result == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 10005:
				// An empty grantResults array counts as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mListener.OnPermissionsGranted();
				} else {
					if (mExitOnDeny) {
						mActivity.finish();
					}
				}
		}
		// Reports the result as handled for any request code, not only 10005.
		return true;
	}
}
