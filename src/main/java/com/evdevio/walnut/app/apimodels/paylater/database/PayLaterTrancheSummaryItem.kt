package com.evdevio.walnut.app.apimodels.paylater.database

import com.google.gson.annotations.SerializedName

/**
 * appId is the only var and the only property without a SerializedName key, so it can be set after
 * construction. merchantLogo is the one nullable field.
 */
data class PayLaterTrancheSummaryItem(@field:SerializedName("tranche_id") val trancheId: String,
                                      var appId: String,
                                      @field:SerializedName("emi") val emi: Float,
                                      @field:SerializedName("merchant_logo") val merchantLogo: String?,
                                      @field:SerializedName("merchant_name") val merchantName: String,
                                      @field:SerializedName("offer_tags") val offerTags: List<String>,
                                      @field:SerializedName("paid_emis") val paidEMIs: Long,
                                      @field:SerializedName("status") val status: String,
                                      @field:SerializedName("total_emis") val totalEMIs: Long,
                                      @field:SerializedName("order") val order: Long)
