/*
 * Shows a full error state with an image, a message, an optional sub-message and an optional
 * action button, in one of two variants: no internet or a generic error. The variant can come from
 * an XML type attribute at inflation time or from calls at runtime. isNoInternet records the
 * variant last shown, and every click callback receives it when the click happens.
 * showErrorWithAction sets the views and also installs a click listener. applyErrorState sets only
 * the views, so a listener installed earlier by setActionClickListener stays in place.
 */
package com.evdevio.walnut.app.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.evdevio.walnut.app.databinding.ViewErrorImageBinding

class ErrorImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = DEFAULT_TYPE
) : ConstraintLayout(context, attrs, 0) {

    private val binding: ViewErrorImageBinding
    /**
     * Lets one click handler tell a retry case (true) from a go-back case (false).
     */
    var isNoInternet: Boolean = false

    companion object {
        const val DEFAULT_TYPE: Int = 0
    }

    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.view_error_image, this, false)
        binding = ViewErrorImageBinding.bind(view)
        addView(view)
        attrs?.let {
            val arr = context.obtainStyledAttributes(it, R.styleable.ErrorImageView)

            if (arr.hasValue(R.styleable.ErrorImageView_type)) {
                // The default of 2 is never used, because hasValue has already been checked. For
                // example, an attribute value of 0 becomes type 1 (no internet), and a value of 3
                // becomes type 2.
                var type = arr.getInt(R.styleable.ErrorImageView_type, 2)
                // Attribute value 0 means no internet (type 1), anything else a generic error (type 2)
                type = if (type == 0) 1 else 2
                // No retry action is passed here, so the button does nothing until
                // setActionClickListener installs a handler.
                showErrorWithAction(type, arr.getBoolean(R.styleable.ErrorImageView_shouldShowButton, false))
            }

            arr.recycle()
        }
    }

    /**
     * This listener is replaced by a later showErrorWithAction call, so call this after it if both
     * are used.
     */
    fun setActionClickListener(actionClick: (Boolean) -> Unit) {
        binding.tvAction.setOnClickListener { actionClick(isNoInternet) }
    }

    // errorType 1 is no internet, any other value a generic error
    fun applyErrorState(errorType: Int, showButton: Boolean) {
        when(errorType) {
            1 -> {
                isNoInternet = true
                binding.ivErrorImage.setImageResource(R.drawable.ic_no_internet)
                val unable_to_connect = context.getString(R.string.unable_to_connect)
                binding.tvInfo.text = unable_to_connect
                // The sub-message is visible only in the no-internet variant and is hidden in the
                // generic one.
                binding.tvSubInfo.visibility = View.VISIBLE
                binding.tvSubInfo.text = context.getString(R.string.unable_to_connect_more_info)
                val try_again = context.getString(R.string.try_again)
                binding.tvAction.text = try_again
                binding.tvAction.visibility = if (showButton) View.VISIBLE else View.GONE
            }
            else -> {
                isNoInternet = false
                binding.ivErrorImage.setImageResource(R.drawable.ic_something_went_wrong)
                val something_went_wrong = context.getString(R.string.something_went_wrong)
                binding.tvInfo.text = something_went_wrong
                binding.tvSubInfo.visibility = View.GONE
                val go_back = context.getString(R.string.go_back)
                binding.tvAction.text = go_back
                binding.tvAction.visibility = if (showButton) View.VISIBLE else View.GONE
            }
        }
    }

    // errorType 1 is no internet, any other value a generic error
    fun showErrorWithAction(errorType: Int, showButton: Boolean, retryAction: ((Boolean) -> Unit)? = null) {
        when(errorType) {
            1 -> {
                isNoInternet = true
                binding.ivErrorImage.setImageResource(R.drawable.ic_no_internet)
                val unable_to_connect = context.getString(R.string.unable_to_connect)
                binding.tvInfo.text = unable_to_connect
                binding.tvSubInfo.visibility = View.VISIBLE
                binding.tvSubInfo.text = context.getString(R.string.unable_to_connect_more_info)
                val try_again = context.getString(R.string.try_again)
                binding.tvAction.text = try_again
                binding.tvAction.visibility = if (showButton) View.VISIBLE else View.GONE
                // A null retryAction leaves a listener that does nothing when clicked.
                binding.tvAction.setOnClickListener { retryAction?.invoke(isNoInternet) }
            }
            else -> {
                isNoInternet = false
                binding.ivErrorImage.setImageResource(R.drawable.ic_something_went_wrong)
                val something_went_wrong = context.getString(R.string.something_went_wrong)
                binding.tvInfo.text = something_went_wrong
                binding.tvSubInfo.visibility = View.GONE
                val go_back = context.getString(R.string.go_back)
                binding.tvAction.text = go_back
                binding.tvAction.visibility = if (showButton) View.VISIBLE else View.GONE
                binding.tvAction.setOnClickListener { retryAction?.invoke(isNoInternet) }
            }
        }
    }

}
