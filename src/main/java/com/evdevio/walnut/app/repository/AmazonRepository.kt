/*
 * A lazily created singleton that holds one API client and the default preferences for the
 * application context. fetchConfig suspends while it sends the app version as a Long, then writes
 * all seven fields through one editor. apply makes the values visible in memory at once and writes
 * to disk afterwards.
 */
package com.evdevio.walnut.app.repository

import android.content.Context
import android.preference.PreferenceManager
import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.network.AxioApiFactory

/**
 * The Amazon pay-later card's config: fetched from the Axio API (w369_amazon_card_config) into the
 * app's preferences, where the pay-later tab reads the card's images and redirect page.
 */
class AmazonRepository private constructor(private val context: Context) {

    private val api = AxioApiFactory.create(context)
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /** Fetches the card's config and keeps it; an image the server leaves out is no longer kept. */
    suspend fun fetchConfig() {
        // A failed request throws out of fetchConfig before the editor is opened, so the stored
        // config stays as it was.
        val config = api.w369AmazonCardConfig(WalnutApp.getAppVersion(context).toLong())
        // putString with a null value removes the key. That is how an image the server leaves out
        // stops being kept.
        prefs.edit()
            .putString("Prefs-AmazonPayLater-unlock-card-image", config.amazonHomeCardUrl)
            .putString("Prefs-AmazonPayLater-unlock-card-image-light", config.amazonHomeCardUrlLight)
            .putString("Prefs-AmazonPayLater-unlock-details-top-image", config.amazonDetailsTopCardUrl)
            .putString("Prefs-AmazonPayLater-unlock-details-top-image-light", config.amazonDetailsTopCardUrlLight)
            .putString("Prefs-AmazonPayLater-unlock-details-bottom-image", config.amazonDetailsBottomCardUrl)
            .putString("Prefs-AmazonPayLater-unlock-details-bottom-image-light", config.amazonDetailsBottomCardUrlLight)
            .putString("Prefs-AmazonPayLater-redirect-url", config.amazonCardRedirectUrl)
            .apply()
    }

    companion object {
        @Volatile
        private var instance: AmazonRepository? = null

        @JvmStatic
        fun getInstance(context: Context): AmazonRepository =
            instance ?: synchronized(this) {
                // The volatile read skips the lock once the instance exists, and the second check
                // inside the lock stops two threads from creating two instances. The application
                // context is stored, so the caller's context is not held for the life of the
                // process.
                instance ?: AmazonRepository(context.applicationContext).also { instance = it }
            }
    }
}
