/*
 * Gives Gson the full generic type of a string-to-string HashMap for parsing.
 */
package com.evdevio.walnut.app.utility

import com.google.gson.reflect.TypeToken

class FaqsHashMapTypeToken : TypeToken<HashMap<String, String>>()
