package com.evdevio.walnut.app.api

/** Retrofit @Tag of a line-of-credit request: which screen asked, for the logs. */
data class RequestTag(val name: String)
