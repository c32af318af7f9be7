/*
 * Paints a text view's text with a linear gradient from startColor to endColor, running across the
 * width, or down the height when vertical is true. The colors and direction come from XML
 * attributes, and both colors default to the same green. The shader is created the first time
 * layout reports changed bounds and is then set on the text paint.
 */
package com.evdevio.walnut.app.customviews

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

class GradientTexView(
    context: Context,
    attrs: AttributeSet?
) : AppCompatTextView(context, attrs, 0) {

    var startColor: Int = ContextCompat.getColor(context, R.color.axio_green)
    var endColor: Int = ContextCompat.getColor(context, R.color.axio_green)
    /**
     * Because the shader is lazy, it is built only once. Later layouts reuse the gradient with the
     * size, colors and direction it had when it was created, so changes made after that point do
     * not reach it.
     */
    private val shaderLazy: Lazy<LinearGradient>
    var vertical: Boolean = false

    init {
        // Created on first use, after layout has given the view its size
        shaderLazy = lazy {
            if (vertical) {
                // With vertical true and a height of 40, the gradient runs from y 0 to y 40, and
                // CLAMP repeats the edge colors beyond those points.
                LinearGradient(0f, 0f, 0f, height.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
            } else {
                LinearGradient(0f, 0f, width.toFloat(), 0f, startColor, endColor, Shader.TileMode.CLAMP)
            }
        }

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.GradientTexView)
            startColor =
                typedArray.getColor(R.styleable.GradientTexView_startColor, ContextCompat.getColor(context, R.color.axio_green))
            endColor =
                typedArray.getColor(R.styleable.GradientTexView_endColor, ContextCompat.getColor(context, R.color.axio_green))
            vertical = typedArray.getBoolean(R.styleable.GradientTexView_vertical, false)
            typedArray.recycle()
        }
    }

    private fun getShader(): LinearGradient {
        return shaderLazy.value
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // When changed is false the bounds are the same, so the paint keeps the shader it already
        // has.
        if (changed) {
            val shader = getShader()
            paint.shader = shader
        }
    }

}
