package com.evdevio.walnut.app.pfm.pfmhomescreen.tags

import com.evdevio.walnut.app.components.Tag

/** The tags section of the PFM home: the tags it lists. */
data class HomeLayoutTagsState(
    val tags: List<Tag> = emptyList()
)
