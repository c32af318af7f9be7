/*
 * Extension forms of helpers: hasText forwards to TextUtils2, and each of the two writers opens an
 * editor, makes one change and applies it.
 */
package com.evdevio.walnut.app.utility

import android.content.SharedPreferences

/** The other versions' extension forms of the helpers they call on strings and preferences. */

fun CharSequence?.hasText() = TextUtils2.hasText(this)

/** The stored value of the key, or the default when none is stored; the default's type decides how it is read. */
@Suppress("UNCHECKED_CAST")
fun <T> SharedPreferences.get(key: String, default: T): T = when (default) {
    is String -> getString(key, default)
    is Int -> getInt(key, default)
    is Long -> getLong(key, default)
    is Boolean -> getBoolean(key, default)
    is Float -> getFloat(key, default)
    else -> throw IllegalArgumentException("no preference of type of $default")
} as T

/**
 * apply updates memory at once and writes to disk in the background, so a read right after already
 * sees the value.
 */
fun SharedPreferences.putInt(key: String, value: Int) = edit().putInt(key, value).apply()

fun SharedPreferences.saveString(key: String, value: String?) = edit().putString(key, value).apply()
