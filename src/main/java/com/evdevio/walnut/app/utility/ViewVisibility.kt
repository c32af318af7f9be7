package com.evdevio.walnut.app.utility

import android.view.View

/** Hides the views, leaving no space (GONE). */
fun gone(vararg views: View) = views.forEach { it.visibility = View.GONE }

/** Hides the views, keeping their space (INVISIBLE). */
fun invisible(vararg views: View) = views.forEach { it.visibility = View.INVISIBLE }

/** Shows the views. */
fun visible(vararg views: View) = views.forEach { it.visibility = View.VISIBLE }
