package com.evdevio.walnut.app.pfm.pfmhomescreen.spends

import android.content.Intent

sealed class HomeLayoutSpendsEffect {
    data class SpendsStartActivityEffect(val intent: Intent, val requestCode: Int) : HomeLayoutSpendsEffect()

    data class SpendsMessageEffect(val message: String) : HomeLayoutSpendsEffect()

    data class SpendsDialogEffect(
        val messageRes: Int,
        val actionRes: Int?,
        val onAction: (() -> Unit)?
    ) : HomeLayoutSpendsEffect()
}
