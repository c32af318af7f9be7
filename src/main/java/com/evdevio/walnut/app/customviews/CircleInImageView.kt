/*
 * Builds a FrameLayout that inflates a layout holding one icon ImageView, exposes that view as
 * imageView, and applies an optional image and tint from XML attributes. The two drawable setters
 * only forward to the inner ImageView, so callers can swap the icon after inflation.
 */
package com.evdevio.walnut.app.customviews

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.evdevio.walnut.app.databinding.CircleImageViewBinding
import androidx.core.widget.ImageViewCompat

class CircleInImageView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    val imageView: ImageView

    init {
        val inflater = LayoutInflater.from(context)
        // The layout is inflated with attachToRoot false so its root can be bound first and then
        // added by hand.
        val binding_ = inflater.inflate(R.layout.circle_image_view, this, false)
        val binding = CircleImageViewBinding.bind(binding_)
        this.addView(binding_)
        imageView = binding.ivIcon

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.CircleInImageView)
            if (typedArray.hasValue(R.styleable.CircleInImageView_image)) {
                binding.ivIcon.setImageDrawable(typedArray.getDrawable(R.styleable.CircleInImageView_image))
                // The tint is read only when an image attribute is present. A color of 0 means no
                // tint and clears any tint list, so a fully transparent tint cannot be set this
                // way.
                typedArray.getColor(R.styleable.CircleInImageView_image_tint, 0).let { imageTint ->
                    if (imageTint != 0) {
                        ImageViewCompat.setImageTintList(binding.ivIcon, ColorStateList.valueOf(imageTint))
                    } else {
                        ImageViewCompat.setImageTintList(binding.ivIcon, null)
                    }
                }
            }
            // Recycling must come after every read from the TypedArray.
            typedArray.recycle()
        }
    }

    fun setImageDrawable(drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
    }

    fun setImageResource(@DrawableRes drawableRes: Int) {
        imageView.setImageResource(drawableRes)
    }
}
