package com.evdevio.walnut.app.pfm.preferences.tag

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.evdevio.walnut.app.WalnutApp
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The tags of the preferences: each event changes them in the database and publishes them again
 * through [state].
 */
class TagViewModel(application: Application) : AndroidViewModel(application) {

    private val states = BehaviorSubject.create<TagsState>()
    private val dbHelper = WalnutApp.getInstance().dbHelper

    val state: Observable<TagsState> = states

    fun send(event: TagsEvent) {
        when (event) {
            TagsEvent.Load -> {}
            is TagsEvent.AddTag -> if (event.name.isNotBlank()) dbHelper.addTag(event.name.trim())
            is TagsEvent.RenameTag -> {
                val newName = event.newName.trim()
                if (newName.isNotEmpty() && newName != event.tag.tag) dbHelper.renameTag(event.tag.tag, newName)
            }
            is TagsEvent.DeleteTag -> dbHelper.deleteTag(event.tag.tag)
        }
        states.onNext(TagsState(dbHelper.allTags))
    }
}
