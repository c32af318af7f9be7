/*
 * These are Compose click modifiers without a ripple; the two aliases and the dark-mode check only
 * forward.
 */
package com.evdevio.walnut.app.utility

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** Clickable without the ripple, as the Compose screens' plain tappable texts and icons are. */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    // composed gives each element its own remembered interaction source, and a null indication
    // draws no ripple or highlight.
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
}

fun Modifier.clickableWithoutRipple(onClick: () -> Unit) = noRippleClickable(onClick)

fun Modifier.appClickable(onClick: () -> Unit) = noRippleClickable(onClick)

/**
 * The same uiMode night check as AppUtils.isDarkTheme.
 */
fun Context.isDarkMode() = AppUtils.isDarkTheme(this)
