/*
 * Subclasses the embedded ZXing CaptureActivity, inheriting its scanning behaviour unchanged.
 */
package com.evdevio.walnut.app.upi;

import com.journeyapps.barcodescanner.CaptureActivity;

public class UPICaptureQR extends CaptureActivity {
}
