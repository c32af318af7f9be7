/*
 * Draws progress as a 270 degree ring with its gap at the bottom: a faint full track, then a solid
 * arc swept by progress over max, with a text centred inside. Setters clamp their input and
 * invalidate, and animateProgress drives setProgress frame by frame.
 */
package com.evdevio.walnut.app.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An open ring (a 270 degree arc) filled in proportion to progress / max, with a text in its
 * middle.
 */
public class ArcProgressBar extends View {
    private static final float ARC_ANGLE = 270f;

    private Paint mArcPaint;
    private Paint mTextPaint;
    private RectF mRect = new RectF();

    /**
     * setMax turns 0 or less into 100, so max stays above zero and the sweep division in onDraw
     * never divides by zero.
     */
    private int mMax = 100;
    private int mProgress = 0;
    private String mProgressText = "";
    private int mFinishedStrokeColor = Color.WHITE;
    private int mUnfinishedStrokeColor = 0x33FFFFFF;
    private float mStrokeWidth;

    public ArcProgressBar(Context context) {
        this(context, null);
    }

    public ArcProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStrokeWidth(mStrokeWidth);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        setTextSize(16f);
    }

    public void setMax(int max) {
        mMax = max > 0 ? max : 100;
        invalidate();
    }

    /**
     * Negative values are stored as 0. The clamp uses the max in force at the time, so set the max
     * before the progress.
     */
    public void setProgress(int progress) {
        // Progress beyond max shows a full arc.
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    public void setProgressText(String text) {
        mProgressText = text == null ? "" : text;
        invalidate();
    }

    /**
     * The size is in sp.
     */
    public void setTextSize(float size) {
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        invalidate();
    }

    /**
     * Also recolours the text, so call setTextColor after this if the text needs another colour.
     */
    public void setFinishedStrokeColor(int color) {
        mFinishedStrokeColor = color;
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * Sweeps the arc from 0 to progress.
     */
    public void animateProgress(int progress) {
        // Each frame goes through setProgress, so values are clamped and the arc redrawn. The
        // sweep always starts from 0, not from the progress already shown, and runs 800 ms.
        ValueAnimator animator = ValueAnimator.ofInt(0, progress);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mStrokeWidth / 2f;
        // The ring fits the largest centred square inside the padding: a 200 by 100 view with no
        // padding gets size 100 at left 50, top 0. The rect is inset half a stroke so the stroke
        // stays inside.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mRect.set(left + half, top + half, left + size - half, top + size - half);

        // The gap of the ring is at the bottom.
        float startAngle = 90f + (360f - ARC_ANGLE) / 2f;
        mArcPaint.setColor(mUnfinishedStrokeColor);
        canvas.drawArc(mRect, startAngle, ARC_ANGLE, false, mArcPaint);
        mArcPaint.setColor(mFinishedStrokeColor);
        // The sweep is 270 × progress / max in floating point: progress 50 of 100 draws 135
        // degrees.
        canvas.drawArc(mRect, startAngle, ARC_ANGLE * mProgress / mMax, false, mArcPaint);

        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyphs on the ring's centre.
        float textY = mRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mProgressText, mRect.centerX(), textY, mTextPaint);
    }
}
