/*
 * Supplies the home-cards section. Every bind and every event fetches the cards from the server
 * again through HomeScreenNetworkRepository, which turns any failure into a null value for the
 * cards.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import com.evdevio.walnut.app.apimodels.ApiHomeScreenCardsResponse

/** The cards the server puts on the home screen; null while the server can't be reached. */
data class HomeCardState(val cards: ApiHomeScreenCardsResponse?)

sealed class HomeCardEvent {
    object UpdateHomeCards : HomeCardEvent()
    object Reload : HomeCardEvent()
}

class HomeCardRepository(context: Context) : HomeSectionRepository<HomeCardState, HomeCardEvent>(context) {
    override suspend fun loadState() = HomeCardState(HomeScreenNetworkRepository.fetchHomeScreenCards())
}
