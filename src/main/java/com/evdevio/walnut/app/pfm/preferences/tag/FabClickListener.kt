package com.evdevio.walnut.app.pfm.preferences.tag

import android.app.Activity
import android.view.View

/**
 * The add button of the tags screen: asks for a new tag's name and adds it.
 */
class FabClickListener(private val activity: Activity, private val viewModel: TagViewModel) : View.OnClickListener {
    override fun onClick(v: View) {
        AddTagDialog(activity, "") { add, name ->
            if (add) viewModel.send(TagsEvent.AddTag(name))
        }.show()
    }
}
