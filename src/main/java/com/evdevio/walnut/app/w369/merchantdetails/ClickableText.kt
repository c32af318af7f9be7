/*
 * Marks every web-address match in the text with a click span and a colour span over the same
 * range. It then installs LinkMovementMethod, without which the click spans would receive no taps.
 */
package com.evdevio.walnut.app.w369.merchantdetails

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView

/** Shows text whose web links are drawn in linkColor and hand their URL to onLinkClick when tapped. */
fun TextView.setClickableText(text: String, linkColor: Int, onLinkClick: (String) -> Unit) {
    val spannable = SpannableString(text)
    val links = Patterns.WEB_URL.matcher(text)
    while (links.find()) {
        // Captured per match, so each span reports its own URL exactly as matched, with no scheme
        // added.
        val url = links.group()
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onLinkClick(url)
        }, links.start(), links.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(linkColor), links.start(), links.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    setText(spannable)
    movementMethod = LinkMovementMethod.getInstance()
}
