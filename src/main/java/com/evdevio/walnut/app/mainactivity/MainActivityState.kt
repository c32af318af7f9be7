/*
 * Plain value types for the main screen: a loading flag, the events it sends the view model, and
 * an empty action hierarchy for the view model's replies.
 */
package com.evdevio.walnut.app.mainactivity

/** What the main screen shows while its start-up work runs. */
data class MainActivityState(val isLoading: Boolean = false)

/** What the main screen tells [MainActivityVM]: its start (MerchantClicked) and the taps it reports. */
sealed class PfmEffect {
    object MerchantClicked : PfmEffect()
    object RefreshClicked : PfmEffect()
    object SearchClicked : PfmEffect()
    object ShowShortSmsEffect : PfmEffect()
    object PromotionClicked : PfmEffect()
    /**
     * The only event that carries data; the item is untyped and may be null.
     */
    data class CategoryItemClicked(val item: Any?) : PfmEffect()
    object CategoryListClicked : PfmEffect()
}

/** What [MainActivityVM] asks of the main screen; it sends nothing yet. */
sealed class ShopFragAction
