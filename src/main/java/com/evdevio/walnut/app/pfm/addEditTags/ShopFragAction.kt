/*
 * The view model's one-off replies to the tag picker sheet: a message to show, a tag that was
 * removed, an activity to start, or the final list of picked tags.
 */
package com.evdevio.walnut.app.pfm.addEditTags

import android.content.Intent
import com.evdevio.walnut.app.components.Tag

/** What the tag picker sheet's view model asks its view to do once. */
sealed class ShopFragAction {
    data class ShowMessage(val message: String) : ShopFragAction()

    data class TagRemoved(val tag: Tag) : ShopFragAction()

    data class NavigateToActivity(val intent: Intent) : ShopFragAction()

    data class TagsSelected(val tags: List<Tag>) : ShopFragAction()
}
