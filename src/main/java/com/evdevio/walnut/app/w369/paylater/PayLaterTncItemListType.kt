/*
 * Captures the generic type List<PayLaterTncItem> so that Gson can deserialize such lists.
 */
package com.evdevio.walnut.app.w369.paylater

import com.evdevio.walnut.app.adapters.PayLaterTncItem
import com.google.gson.reflect.TypeToken

class PayLaterTncItemListType : TypeToken<List<PayLaterTncItem>>()
