package com.evdevio.walnut.app.pfm.preferences.tag

import com.evdevio.walnut.app.components.Tag

sealed class TagsEvent {
    object Load : TagsEvent()

    data class AddTag(val name: String) : TagsEvent()

    data class RenameTag(val tag: Tag, val newName: String) : TagsEvent()

    data class DeleteTag(val tag: Tag) : TagsEvent()
}
