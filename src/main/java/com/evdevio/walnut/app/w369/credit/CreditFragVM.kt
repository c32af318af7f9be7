/*
 * View model for the credit screen that starts in ScreenState(false). It turns each ShopFragAction
 * from the view into one analytics event and changes no state.
 */
package com.evdevio.walnut.app.w369.credit

import com.evdevio.walnut.app.analytics.AnalyticsEvent
import android.app.Application
import com.evdevio.walnut.app.base.BaseViewModel
import app.base.AbstractBase
import com.evdevio.walnut.app.analytics.EventsManager

class CreditFragVM(application: Application, private val eventsManager: EventsManager):
    BaseViewModel<ScreenState, AbstractBase, ShopFragAction>(application) {

    init {
        // The initial state is set at construction, before any view event can arrive.
        setState(ScreenState(false))
    }

    fun onViewEvent(viewEvent: ShopFragAction) {
        // Each case only records its analytics event.
        when(viewEvent) {
            ShopFragAction.Back -> {
                eventsManager.trackEvent(AnalyticsEvent.CreditBack)
            }
            ShopFragAction.NavigateToActivity -> {
                eventsManager.trackEvent(AnalyticsEvent.Navigate)
            }
            ShopFragAction.Close -> {
                eventsManager.trackEvent(AnalyticsEvent.CloseClick)
            }
        }
    }

}
