/*
 * Lets outside code drive auto focus on the camera the scanner already runs. setFocusCallback
 * takes the raw Camera from the manager and then either starts an auto focus that reports to the
 * callback or cancels one. A RuntimeException from the camera is logged and dropped, so the caller
 * never sees it.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.hardware.Camera;

import com.evdevio.walnut.app.components.Log;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

/**
 * The scanner's camera instance, opened up so the document capture can take its own picture from
 * the camera the scanner runs.
 */
public class LOCCameraInstance extends CameraInstance {

    private static final String TAG = LOCCameraInstance.class.getSimpleName();

    public LOCCameraInstance(Context context) {
        super(context);
    }

    @Override
    public CameraManager getCameraManager() {
        // Returns the base manager unchanged; LOCBarcodeView reads the preview size through it and
        // this class reads the raw camera.
        return super.getCameraManager();
    }

    /**
     * Hands the camera's auto focus to the callback; null cancels a focus still running, so its
     * callback is not called any more.
     */
    public void setFocusCallback(Camera.AutoFocusCallback callback) {
        Camera camera = getCameraManager().getCamera();
        // With no camera from the manager the call does nothing, neither focusing nor cancelling.
        if (camera == null) {
            return;
        }
        try {
            if (callback == null) {
                camera.cancelAutoFocus();
            } else {
                camera.autoFocus(callback);
            }
        } catch (RuntimeException e) {
            // The camera was released in the meantime.
            Log.i(TAG, "Focus callback not set " + e.getMessage());
        }
    }
}
