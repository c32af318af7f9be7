/*
 * Adds two overlay switches to the library's camera settings; LOCBarcodeView installs one instance
 * and LOCViewfinderView reads both flags on every draw.
 */
package com.evdevio.walnut.app.loc.views;

import com.journeyapps.barcodescanner.camera.CameraSettings;

/**
 * Camera settings of the document scanner, with the two overlays LOCViewfinderView draws: the
 * scanner line shown while a QR code is looked for, and the small QR rect inside the frame.
 */
public class LOCCameraSettings extends CameraSettings {

    /**
     * On by default, so a new scanner animates the line.
     */
    private boolean mScannerLineEnabled = true;
    /**
     * Off by default; the small rect shows only once this is turned on.
     */
    private boolean mQRScanRectEnabled = false;

    public boolean isScannerLineEnabled() {
        return mScannerLineEnabled;
    }

    public void setScannerLineEnabled(boolean scannerLineEnabled) {
        mScannerLineEnabled = scannerLineEnabled;
    }

    public boolean isQRScanRectEnabled() {
        return mQRScanRectEnabled;
    }

    public void setQRScanRectEnabled(boolean qrScanRectEnabled) {
        mQRScanRectEnabled = qrScanRectEnabled;
    }
}
