package com.evdevio.walnut.app.apimodels.paylater

import com.evdevio.walnut.app.apimodels.paylater.database.PayLaterApp
import ym.b_2

/**
 * apps is non-nullable, so an empty list stands for no apps.
 */
data class PayLaterBalancesAndBillResponse(

    @b_2("apps")
    val apps: List<PayLaterApp>
)
