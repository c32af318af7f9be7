package com.evdevio.walnut.app.pfm.preferences.tag

import io.reactivex.functions.Consumer

/** Hands each tags state to the screen's renderer. */
class RenderConsumer(private val renderer: (TagsState) -> Unit) : Consumer<TagsState> {
    override fun accept(state: TagsState) = renderer(state)
}
