/*
 * A camera preview that carries its own LOCCameraSettings and builds a LOCCameraInstance, so other
 * code gets both already typed. The two colour fields are plain state that the viewfinder reads on
 * each draw, so a new colour shows at its next redraw. getPreviewSize reaches through the camera
 * instance to its manager's preview size.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraInstance;

/**
 * The document scanner's camera view: it keeps the colours LOCViewfinderView draws the frame and
 * the small QR rect in, and gives its camera instance and preview size to the capture code.
 */
public class LOCBarcodeView extends BarcodeView {

    private int mFrameRectColor = Color.WHITE;
    private int mSmallFrameRectColor = Color.WHITE;

    public LOCBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor so the cast in getCameraSettings holds from the start, before any
        // camera instance exists.
        setCameraSettings(new LOCCameraSettings());
    }

    @Override
    public LOCCameraSettings getCameraSettings() {
        return (LOCCameraSettings) super.getCameraSettings();
    }

    @Override
    protected CameraInstance createCameraInstance() {
        LOCCameraInstance cameraInstance = new LOCCameraInstance(getContext());
        // The instance shares this view's settings object, so the flags the viewfinder reads are
        // the ones the camera holds.
        cameraInstance.setCameraSettings(getCameraSettings());
        return cameraInstance;
    }

    @Override
    public LOCCameraInstance getCameraInstance() {
        return (LOCCameraInstance) super.getCameraInstance();
    }

    /**
     * @return the camera preview size, or null before the camera is open
     */
    public Size getPreviewSize() {
        LOCCameraInstance cameraInstance = getCameraInstance();
        // No camera instance has been created yet; callers must handle the null result.
        if (cameraInstance == null) {
            return null;
        }
        return cameraInstance.getCameraManager().getPreviewSize();
    }

    public int getFrameRectColor() {
        return mFrameRectColor;
    }

    public void setFrameRectColor(int frameRectColor) {
        mFrameRectColor = frameRectColor;
    }

    public int getSmallFrameRectColor() {
        return mSmallFrameRectColor;
    }

    public void setSmallFrameRectColor(int smallFrameRectColor) {
        mSmallFrameRectColor = smallFrameRectColor;
    }
}
