package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Carries a single info text, which is never null.
 */
data class PlDlaAcceptanceConfig(
    @b_2("info_text")
    val infoText: String
)
