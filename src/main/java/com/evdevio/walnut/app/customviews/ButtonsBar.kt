package com.evdevio.walnut.app.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A bar that holds a screen's action buttons in a row (the setup's retry bar); shown and hidden
 * as a whole.
 */
class ButtonsBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = HORIZONTAL
    }
}
