/*
 * Search bar view with a text field between a left and a right icon. It reports typed text through
 * a StateFlow, and taps and focus through settable callbacks. Style attributes set the hint and
 * both icons, falling back to a search drawable and a close drawable. The right icon starts hidden
 * and is shown when the field gains focus; nothing here hides it again. Tapping the right icon
 * clears focus and then runs its callback.
 */
package com.evdevio.walnut.app.w369

import android.content.Context
import android.content.res.TypedArray
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import kotlinx.coroutines.flow.MutableStateFlow
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.databinding.CustomSearchViewBinding

class CustomSearchView(context: Context, attrs: AttributeSet?) : RelativeLayout(context,attrs, DEFAULT_VALUE, DEFAULT_VALUE) {

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Inflating with this as the root attaches the layout to this view, and the binding is bound
     * to the root view that inflate returns.
     */
    private val binding  = CustomSearchViewBinding.bind(View.inflate(context, R.layout.custom_search_view, this))

    private var onFocusGainedCallback: (() -> Unit)? = null
    private var onLeftButtonClicked: (() -> Unit)? = null
    private var onRightDrawableClicked: (() -> Unit)? = null
    /**
     * Holds null until text is typed and whenever the text is blank. setSearchTerm also updates
     * it, through the text watcher.
     */
    val searchTermFlow: MutableStateFlow<String?> = MutableStateFlow(null)

    init {

        // Without attrs no styling is read, so the layout's own icons and hint stay in place.
        attrs?.let {
            val typedArray: TypedArray = context.obtainStyledAttributes(it, R.styleable.CustomSearchView)
            val searchHint = typedArray.getString(R.styleable.CustomSearchView_search_hint)
            val startDrawable = typedArray.getResourceId(R.styleable.CustomSearchView_drawableStart, R.drawable.ic_search_white_24dp)
            val endDrawable = typedArray.getResourceId(R.styleable.CustomSearchView_drawableEnd, R.drawable.ic_close_24dp)

            // A blank or missing hint attribute leaves the layout's hint unchanged.
            if (!searchHint.isNullOrBlank()) this.setHint(searchHint)

            binding.ivLeft.setImageResource(startDrawable)
            binding.ivRight.setImageResource(endDrawable)

            // The typed array is recycled once all values are read and must not be used after
            // this.
            typedArray.recycle()
        }

        binding.ivRight.visibility = View.GONE

        //On right drawable clicked
        binding.ivRight.setOnClickListener {
            // Clearing focus first lets the next tap on the field gain focus again, which fires
            // the focus callback again.
            binding.etSearch.clearFocus()
            onRightDrawableClicked?.invoke()
        }

        //On left drawable clicked
        binding.ivLeft.setOnClickListener {
            onLeftButtonClicked?.invoke()
        }

        //Show the right drawable once focus is gained
        binding.etSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus){
                binding.ivRight.visibility = View.VISIBLE
                onFocusGainedCallback?.invoke()
            }
        }

        //Change searchTerm on text changed
        binding.etSearch.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString()
                // Blank input such as "  " is emitted as null, so collectors see the same empty
                // value for cleared text and for whitespace.
                searchTermFlow.value = if (text.isNullOrBlank()) null else text
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setSearchTerm(searchTerm: String) {
        binding.etSearch.setText(searchTerm)
        // Places the cursor after the last character of the new text.
        binding.etSearch.setSelection(binding.etSearch.length())
    }

    /**
     * Returns the raw text, unlike searchTermFlow, so blank text comes back as-is and never as
     * null.
     */
    fun getCurrentSearchTerm(): String {
        return binding.etSearch.text.toString()
    }

    fun setHint(hintTerm: String) {
        binding.etSearch.hint = hintTerm
    }

    fun setOnFocusedGainedCallback(onFocusGained: () -> Unit) {
        this.onFocusGainedCallback = onFocusGained
    }

    fun setOnLeftButtonCallback(onLeftClicked: () -> Unit) {
        this.onLeftButtonClicked = onLeftClicked
    }

    fun setOnRightDrawableCallback(onRightClicked: () -> Unit) {
        this.onRightDrawableClicked = onRightClicked
    }

    fun showKeyboard() {
        // Focus is requested before the keyboard is shown so that the keyboard opens for this
        // field. It also triggers the focus listener, which shows the right icon.
        binding.etSearch.requestFocus()
        TextUtils2.showSoftKeyboard(binding.etSearch)
    }

    fun hideKeyboard() {
        TextUtils2.hideSoftKeyboard(binding.etSearch)
    }

}
