/*
 * Each object or data class here is one user action on the tag picker sheet. The view model
 * answers through ShopFragAction for one-off work and through AddEditTagsViewState for what stays
 * on screen. Only the data classes carry anything: the tag acted on, whether it was picked, or the
 * name and follow-up for a new tag.
 */
package com.evdevio.walnut.app.pfm.addEditTags

import com.evdevio.walnut.app.components.Tag

/** What the tag picker sheet's view tells its view model. */
sealed class PfmEffect {
    /** Back from the tags screen: the tags are read again. */
    object StartActivityEffect : PfmEffect()

    /** The transaction was tagged (or the message dismissed). */
    object PromotionClicked : PfmEffect()

    /** A tag named [merchant] is to be created; [onTagCreated] runs once it is. */
    data class MerchantClicked(val merchant: String, val onTagCreated: () -> Unit) : PfmEffect()

    object CategoryListClicked : PfmEffect()

    /** [tag] was picked ([selected]) or unpicked. */
    data class ShowTransactionEffect(val tag: Tag, val selected: Boolean) : PfmEffect()

    object ShowProgress : PfmEffect()

    /** [tag] is to be deleted. */
    data class ShowShortSmsEffect(val tag: Tag) : PfmEffect()

    object RefreshClicked : PfmEffect()

    /** Opens the tags screen. */
    object SearchClicked : PfmEffect()

    /** The picking is done. */
    object CategoryItemClicked : PfmEffect()
}
