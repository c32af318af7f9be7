/*
 * Wraps the library scanner so callers get its inner camera view already typed as LOCBarcodeView.
 */
package com.evdevio.walnut.app.loc.views;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The document scanner: a DecoratedBarcodeView whose layout (zxing_scanner_layout) holds a
 * LOCBarcodeView and a LOCViewfinderView.
 */
public class LOCBarcodeScannerView extends DecoratedBarcodeView {

    public LOCBarcodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LOCBarcodeView getBarcodeView() {
        // The cast holds only when the inflated layout supplies a LOCBarcodeView; any other view
        // throws ClassCastException here.
        return (LOCBarcodeView) super.getBarcodeView();
    }
}
