/*
 * Runs as a view Animation. Each frame, applyTransformation receives the interpolated time and
 * sets the bar's progress; no transform is changed, so the animation only supplies timing.
 */
package com.evdevio.walnut.app.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar's progress from one value to another over the animation's duration.
 */
public class ProgressBarAnimation extends Animation {
    private ProgressBar mProgressBar;
    private float mFrom;
    private float mTo;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        mProgressBar = progressBar;
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        float value = mFrom + (mTo - mFrom) * interpolatedTime;
        // The cast truncates toward zero: going from 0 to 10, time 0.55 gives 5.
        mProgressBar.setProgress((int) value);
    }
}
