package com.evdevio.walnut.app.theme

/**
 * What the theme dialog shows: the chosen theme ("dark", "light" ...), its title, whether the skip
 * button and the buttons show, and the negative button's label.
 */
data class ThemeDialogState(
    val theme: String,
    val dialogTitle: String,
    val shouldShowSkipBtn: Boolean,
    val shouldShowButtons: Boolean,
    val negativeButtonLabel: String
)

/** The theme dialog's effects; it sends none. */
sealed class PfmEffect

/** The theme dialog's events; it takes none. */
sealed class PfmEvent
