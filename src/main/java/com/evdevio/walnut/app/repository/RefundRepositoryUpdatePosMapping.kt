/*
 * Fetches refund position mappings from the server and merges them into a JSON list kept in shared
 * preferences. Inside the lock of RefundPosMappingCache, it takes the stored list, or
 * RefundPosMappingCache.defaultList when nothing is stored. It updates that list by mapping id,
 * appends new ids, then writes the list back along with a sync timestamp. Any throwable is caught
 * and printed, so callers never receive an exception.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import android.content.SharedPreferences
import com.evdevio.walnut.app.apimodels.ApiPfmMRefundPosMapping
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evdevio.walnut.app.network.AxioApiFactory
import com.evdevio.walnut.app.utility.AppLogger

suspend fun updateRefundPosMapping(context: Context, preferences: SharedPreferences) {
    try {
        val api = AxioApiFactory.create(context.applicationContext)
        val apiPosMappings = api.posMapping()
        AppLogger.log("RefundRepository", "apiPosMappings returned ${apiPosMappings}")
        // Both preference keys are only written when the server returns at least one entry; a null
        // or empty response leaves them as they were.
        if (apiPosMappings.refundPosMappings!=null && apiPosMappings.refundPosMappings.size > 0) {
            val cachedpm = apiPosMappings.refundPosMappings as ArrayList<ApiPfmMRefundPosMapping>
            synchronized(RefundPosMappingCache.lock) {
                if (cachedpm.size > 0) {
                    var posMappingListStr: String? = preferences.getString("Pref-RefundPosMappingJson", null)
                    // Used when no JSON has been stored yet, so merged entries are added to
                    // whatever list this returns.
                    var posMappingList: ArrayList<RefundPosMapping> = RefundPosMappingCache.defaultList
                    if (posMappingListStr != null) {
                        val type = object : TypeToken<ArrayList<RefundPosMapping>>() {}.type
                        posMappingList =
                            Gson().fromJson<ArrayList<RefundPosMapping>>(posMappingListStr, type)
                    }

                    // Update stored entries with the same mapping id, add the rest
                    for (apiPosMapping in cachedpm) {
                        var found = false;
                        for (posMapping in posMappingList) {
                            // Example: stored ids [1, 2] and server ids [2, 3] give 2 overwritten,
                            // 3 appended, result [1, 2, 3]; stored entries absent from the server
                            // are kept.
                            if (apiPosMapping.mappingId == posMapping.mappingId) {
                                posMapping.refundTxnPos = apiPosMapping.refundTxnPos
                                posMapping.debitTxnPos = apiPosMapping.debitTxnPos
                                posMapping.days = apiPosMapping.days.toLong()
                                posMapping.restrictAccounts = apiPosMapping.restrictAccounts
                                found = true;
                                break
                            }
                        }
                        if (!found) {
                            posMappingList.add(RefundPosMapping(apiPosMapping))
                        }
                    }
                    preferences.edit()
                        .putString(
                            "Pref-RefundPosMappingJson",
                            Gson().toJson(posMappingList)
                        ).apply()
                }
                // Recorded after every non-empty response, inside the same lock as the mapping
                // write.
                preferences.edit()
                    .putLong(
                        "Pref-RefundPosMappingSyncTime",
                        System.currentTimeMillis()
                    ).apply()
            }
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
