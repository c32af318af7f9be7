package com.evdevio.walnut.app.apimodels.paylater.database

import ym.b_2

/**
 * appId is the only var and the only property without a b_2 key, so it can be set after
 * construction. merchantLogo is the one nullable field.
 */
data class PayLaterTrancheSummaryItem(@field:b_2("tranche_id") val trancheId: String,
                                      var appId: String,
                                      @field:b_2("emi") val emi: Float,
                                      @field:b_2("merchant_logo") val merchantLogo: String?,
                                      @field:b_2("merchant_name") val merchantName: String,
                                      @field:b_2("offer_tags") val offerTags: List<String>,
                                      @field:b_2("paid_emis") val paidEMIs: Long,
                                      @field:b_2("status") val status: String,
                                      @field:b_2("total_emis") val totalEMIs: Long,
                                      @field:b_2("order") val order: Long)
