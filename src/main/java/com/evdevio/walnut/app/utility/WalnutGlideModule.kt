/*
 * Registers the app's Glide module with default settings and no overrides.
 */
package com.evdevio.walnut.app.utility

import com.bumptech.glide.module.AppGlideModule

class WalnutGlideModule : AppGlideModule()
