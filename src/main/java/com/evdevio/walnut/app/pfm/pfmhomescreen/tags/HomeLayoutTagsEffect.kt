package com.evdevio.walnut.app.pfm.pfmhomescreen.tags

import android.content.Intent

sealed class HomeLayoutTagsEffect {
    data class TagsStartActivityEffect(val intent: Intent, val requestCode: Int) : HomeLayoutTagsEffect()
}
