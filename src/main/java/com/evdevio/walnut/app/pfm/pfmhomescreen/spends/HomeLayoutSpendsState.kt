package com.evdevio.walnut.app.pfm.pfmhomescreen.spends

/**
 * The spends section of the home screens: this month's spends in three lines of text, with an
 * animation and its caption when there is nothing to show yet.
 */
data class HomeLayoutSpendsState(
    val showSpends: Boolean = false,
    val showPrimaryText: String? = null,
    val showSecondaryText: String? = null,
    val showTertiaryText: String? = null,
    val showLottie: String? = null,
    val showLottieText: String? = null
)
