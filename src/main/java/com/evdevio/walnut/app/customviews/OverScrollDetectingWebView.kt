/*
 * Makes a WebView work inside a SwipeRefreshLayout parent. The parent's refresh is turned off at
 * the start of every touch and turned back on when the WebView reports an over-scroll. Touch
 * dispatch records each gesture's starting Y and flags a downward pull of more than 50 pixels.
 * Every event is still passed on to the normal WebView handling.
 */
package com.evdevio.walnut.app.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class OverScrollDetectingWebView(
    context: Context, attrs: AttributeSet?
) :
    WebView(context, attrs, 0) {

    private var isPullingDown = false
    private var touchStartY = 0f
    /**
     * Measured in the same pixel units as MotionEvent.y.
     */
    private val overScrollThreshold = 50f // Threshold for overscroll

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Because && binds tighter than ||, a horizontal clamp alone re-enables refresh, while a
        // vertical clamp also needs isPullingDown.
        if (clampedX || clampedY && isPullingDown) {
            // Allow the SwipeRefreshLayout to intercept again
            (parent as? SwipeRefreshLayout)?.isEnabled = true
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                isPullingDown = false
                touchStartY = ev.y
                (parent as? SwipeRefreshLayout)?.isEnabled = false
            }
            MotionEvent.ACTION_UP -> {
                // when touch is done, reset to detect next overscroll
                touchStartY = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val scrollY = ev.y

                // Pull-down past the threshold, only if not already flagged
                isPullingDown = scrollY > touchStartY + overScrollThreshold && !isPullingDown
            }
        }
        // The return value of the WebView's own dispatch is passed back unchanged, so the tracking
        // above never consumes events.
        return super.dispatchTouchEvent(ev)
    }

}
