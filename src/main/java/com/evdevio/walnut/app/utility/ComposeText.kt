/*
 * A Material text wrapper for these screens, and a keyboard state that a global layout listener
 * derives from how much of the window the keyboard covers.
 */
package com.evdevio.walnut.app.utility

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/** The other versions' text: size in sp, at most maxLines, bold on request. */
@Composable
fun AppText(
    text: CharSequence?,
    size: Int,
    maxLines: Int,
    color: Color,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    textAlign: TextAlign? = null
) {
    // Null text shows as empty. Text past maxLines ends with an ellipsis.
    Text(
        text = text?.toString() ?: "",
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        textAlign = textAlign
    )
}

enum class Keyboard { Opened, Closed }

/** Whether the soft keyboard covers part of the window, updated on each layout. */
@Composable
fun keyboardAsState(): State<Keyboard> {
    // Remembered, so the value survives recomposition; it reads Closed until the first layout.
    val keyboardState = remember { mutableStateOf(Keyboard.Closed) }
    val view = LocalView.current
    // Keyed on the view, so a different view registers a new listener after the old one is
    // removed.
    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.rootView.height
            // For example, a root height of 2000 and a visible bottom of 1200 give 800 > 300, so
            // the keyboard counts as Opened. A 100-pixel bar gives 100 < 300 and stays Closed.
            val keypadHeight = screenHeight - rect.bottom
            keyboardState.value = if (keypadHeight > screenHeight * 0.15) Keyboard.Opened else Keyboard.Closed
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The listener is removed when the composable leaves, so the view tree does not keep
        // calling it.
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    // It is returned as State, so composables that read it recompose on each change.
    return keyboardState
}
