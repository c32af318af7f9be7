/*
 * QR code scanner screen built on the ZXing embedded scanning library. Callers start it with
 * getLaunchIntent, which limits scanning to QR codes. onCreate keeps the screen on, sends a screen
 * view to the app tracker and asks for camera permission. Only after permission is granted does
 * openBackCamera create the CaptureManager and start a single decode on the back camera. The first
 * scan beeps, returns the result intent with RESULT_OK and finishes the activity, and the
 * lifecycle methods forward to the CaptureManager once it exists.
 */
package com.evdevio.walnut.app.upi.Components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.CameraPermissionModel;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.PermissionModel;
import com.evdevio.walnut.app.components.RequestPermissionResultListener;
import com.evdevio.walnut.app.components.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.List;

public class QrCodeScanActivity extends Activity {
    private static final String TAG = QrCodeScanActivity.class.getSimpleName();

    private RequestPermissionResultListener mPermissionResultListener;
    /**
     * Kept from onCreate because openBackCamera can run later, from the permission callback, and
     * still needs it to initialise the CaptureManager.
     */
    private Bundle savedInstanceState;
    /**
     * Null until camera permission is granted, which is why each lifecycle method checks it.
     */
    private CaptureManager captureManager;
    private DecoratedBarcodeView decoratedBarcodeView;

    /**
     * The returned intent opens this activity instead of the library's default capture screen;
     * start it for a result to receive the scan.
     */
    public static Intent getLaunchIntent(Activity activity)
    {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(QrCodeScanActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        return integrator.createScanIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_barcode_scanner);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        decoratedBarcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        this.savedInstanceState = savedInstanceState;

        // Obtain the shared Tracker instance.
        WalnutApp application = (WalnutApp) getApplication();
        Tracker tracker = application.getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());

        checkCameraPermission();
    }

    private BarcodeCallback mBarcodeResult = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // decodeSingle delivers only one result, so the activity finishes right after
            // returning it.
            BeepManager bm = new BeepManager(QrCodeScanActivity.this);
            bm.playBeepSoundAndVibrate();
            decoratedBarcodeView.getViewFinder().invalidate();

            // Builds the same result extras that the library's own capture activity returns, so
            // the caller can read them with IntentIntegrator.
            Intent intent = CaptureManager.resultIntent(result, null);
            setResult(RESULT_OK, intent);
            QrCodeScanActivity.this.finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    private void openBackCamera()
    {
        captureManager = new CaptureManager(this, decoratedBarcodeView);
        // Reads scan options from the launch intent, such as the QR-only format set by
        // getLaunchIntent.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();

        // Set the camera to the back camera ( ie not the selfie cam )
        CameraSettings settings = decoratedBarcodeView.getBarcodeView().getCameraSettings();
        settings.setAutoFocusEnabled(false);
        settings.setFocusMode(CameraSettings.FocusMode.CONTINUOUS);
        settings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);

        // The view is paused before the framing size and callback change and resumed afterwards,
        // so the preview restarts with the new settings.
        decoratedBarcodeView.pause();
        decoratedBarcodeView.getBarcodeView().setFramingRectSize(getSize());
        decoratedBarcodeView.getViewFinder().setVisibility(View.VISIBLE);
        decoratedBarcodeView.decodeSingle(mBarcodeResult);
        decoratedBarcodeView.resume();

    }

    /**
     * Returns a square framing box whose side is one screen dimension minus a 40dp margin. Example
     * with width 1080, height 1920 and a 120 px margin: ratio comes out as 1, so the width branch
     * gives a 960 by 960 box.
     */
    private Size getSize()
    {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

        int width=displaymetrics.widthPixels;
        int height=displaymetrics.heightPixels;
        float ratio = height/width;

        int margin = (int)Util.dpToPx(this, 40);

        int size;
        if(ratio < 1)
        {
            size = height - margin;
        }
        else
        {
            size = width - margin;
        }

        return new Size(size, size);
    }

    private void checkCameraPermission()
    {
        // The returned listener is kept so that onRequestPermissionsResult can pass the system's
        // answer back to it.
        mPermissionResultListener = CameraPermissionModel.getInstance().checkCameraPermission(this, getString(R.string.upi_camera_access_desc),
                new PermissionModel.PermissionsGrantedListenerHelper() {
                    @Override
                    public void OnPermissionsGranted() {
                        Log.d(TAG, "openBackCamera");
                        openBackCamera();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results that arrive before checkCameraPermission has stored a listener are dropped.
        if(mPermissionResultListener != null)
        {
            Log.d(TAG, "Got camera permission");
            mPermissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(captureManager != null)
        {
            captureManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(captureManager != null)
        {
            captureManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(captureManager != null)
        {
            captureManager.onDestroy();
        }
    }
}
