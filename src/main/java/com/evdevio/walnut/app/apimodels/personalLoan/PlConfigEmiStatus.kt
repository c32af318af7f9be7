package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Each status carries two colour strings, one dark and one light.
 */
data class PlConfigEmiStatus(
    @field:b_2("emi_status") val emiStatus: String,
    @field:b_2("emi_status_color_dark") val emiStatusColorDark: String,
    @field:b_2("emi_status_color_light") val emiStatusColorLight: String
)
