package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Action text is always present, while the info text may be null.
 */
data class PlPostOfferGenerationConfig(
    @b_2("action_text")
    val actionText: String,

    @b_2("info_text")
    val infoText: String?

)
