package com.evdevio.walnut.app.pfm.preferences.tag

import com.evdevio.walnut.app.components.Tag

/** The tags the preferences screen lists. */
data class TagsState(val tags: List<Tag> = emptyList())
