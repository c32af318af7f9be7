/*
 * Adds nothing to AppCompatSpinner; the three constructors pass straight to it so the view can be
 * made in code or inflated from XML, with or without a default style attribute.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * The UPI account picker on the payment screen: a plain spinner that layouts name by this class.
 */
public class CustomSpinner extends AppCompatSpinner {

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
