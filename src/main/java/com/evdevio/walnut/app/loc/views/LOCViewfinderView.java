/*
 * Replaces the library viewfinder's drawing with a mask, a frame and optional overlays. Each draw
 * refreshes the framing rect and reads colours from the LOCBarcodeView preview and flags from its
 * LOCCameraSettings. It paints in this order: mask, frame outline, QR rect, scanner line. Only the
 * scanner line schedules another draw.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

/**
 * The document scanner's viewfinder: it darkens the screen outside the frame and draws the frame,
 * the small QR rect and the scanner line as the LOCBarcodeView and its LOCCameraSettings say.
 */
public class LOCViewfinderView extends ViewfinderView {

    public LOCViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        refreshSizes();
        // Before the framing rect is known, or when the preview is of another type, nothing at all
        // is drawn.
        if (framingRect == null || !(cameraPreview instanceof LOCBarcodeView)) {
            return;
        }
        LOCBarcodeView barcodeView = (LOCBarcodeView) cameraPreview;
        LOCCameraSettings settings = barcodeView.getCameraSettings();
        Rect frame = framingRect;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        // Four mask bands cover the areas above, left of, right of and below the frame; the +1
        // leaves the frame's last row and column unmasked.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, so the outline has the same visible width on every
        // screen.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(barcodeView.getFrameRectColor());
        canvas.drawRect(frame, paint);

        if (settings.isQRScanRectEnabled()) {
            // The QR code sits at the right of the card: a square half the frame's height.
            int side = frame.height() / 2;
            // Example: a 400 px high frame gives side 200 and margin 50, so the square spans
            // right-250 to right-50 and centerY-100 to centerY+100.
            int margin = frame.height() / 8;
            paint.setColor(barcodeView.getSmallFrameRectColor());
            canvas.drawRect(frame.right - margin - side, frame.centerY() - side / 2,
                    frame.right - margin, frame.centerY() + side / 2, paint);
        }
        // The scanner line is a filled bar, so the stroke style used for the outlines is reset
        // first.
        paint.setStyle(Paint.Style.FILL);

        if (settings.isScannerLineEnabled()) {
            paint.setColor(laserColor);
            paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
            // Steps through the alpha table and wraps around, so the line pulses over successive
            // draws.
            scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
            int middle = frame.height() / 2 + frame.top;
            // A three-pixel bar across the frame at its vertical middle.
            canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);
            // Only the frame area is invalidated, after ANIMATION_DELAY; with the line off, the
            // view does not redraw on its own.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
        }
    }
}
