/*
 * One static entry point to Glide's request manager for the given context, so the loads it starts
 * follow that context's lifecycle.
 */
package com.evdevio.walnut.app.utility

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Where the other versions get their image loader. The build has Glide 3.8.0, which the main
 * program uses; the calls the other versions make on the loader (load, into, placeholder, error)
 * are Glide 3's too, so this hands out Glide 3's request manager.
 */
object GlideHelper {
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
