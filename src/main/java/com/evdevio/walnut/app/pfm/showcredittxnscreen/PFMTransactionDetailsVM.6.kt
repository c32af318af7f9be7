package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evdevio.walnut.app.components.Tag
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.ShareVisitCallback
import com.evdevio.walnut.app.resourcefactory.NthVisitImage
import com.evdevio.walnut.app.resourcefactory.R as ResourceR
import com.evdevio.walnut.app.utility.R as UtilityR
import com.google.android.gms.internal.clearcut.z_2
import ed.PFMTransactionDetailsState
import ne.BaseViewModel
import h.AnalyticsTracker
import me.TextUtils2
import y9.SplitEvent
import java.io.File
import java.util.Locale

/**
 * Backs the transaction details screen: tag selection, the nth-visit share image and photo state.
 * isDirty is set whenever tags or the photo path change.
 */
class PFMTransactionDetailsVM(
    val application: Application,
    val prefs: SharedPreferences,
    val database: WalnutDatabase,
    val LOG_TAG: String
) : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource>() {

    var visitCount = 0
    var isDirty = false

    /**
     * availableTags keeps every tag. selectedTags keeps only tags that are in selectedList. With
     * tags A, B, C and selectedList [B], selectedTags is [B].
     */
    fun filterTags(selectedList: List<Tag>) {
        val unselectedList = database.getAllTags()
        // A second database read, so removing from selectedTags leaves unselectedList whole.
        val selectedTags = z_2.q(database.getAllTags())
        val iterator = unselectedList.iterator()
        while (iterator.hasNext()) {
            val tag = iterator.next()
            if (!selectedList.contains(tag)) {
                selectedTags.remove(tag)
            }
        }
        updateState(
            mCurrentState.copy(
                availableTags = unselectedList,
                selectedTags = selectedTags
            )
        )
        isDirty = true
    }

    fun addTag() {
        val analytics = AnalyticsTracker.getInstance(application)
        analytics.track(SplitEvent.TagAdded)
        var tag = database.createTag(null)
        val selectedTags = mCurrentState.availableTags.toMutableList()
        mCurrentState.selectedTags.add(index = 0, element = tag)
        selectedTags.add(index = 0, element = tag)
        updateState(
            mCurrentState.copy(
                availableTags = selectedTags,
                selectedTags = mCurrentState.selectedTags,
                tagsActionIcon = R.drawable.ic_accept,
                tagsActionVisibility = if (selectedTags.size > 7) View.VISIBLE else View.INVISIBLE
            )
        )
        // Fails unconditionally once the state has been updated
        throw NullPointerException()
    }

    /**
     * The tag is deleted from the database before the state lists are updated.
     */
    fun removeTag(tag: Tag) {
        isDirty = true
        database.deleteTag(tag.tag)
        // Matched on the tag field, not equality, so a different instance with the same tag is
        // still found.
        var latesttag = mCurrentState.selectedTags.find { it.tag == tag.tag }
        if (latesttag != null)
            mCurrentState.selectedTags.remove(latesttag)
        val selectedTags = mCurrentState.availableTags.toMutableList()
        selectedTags.remove(tag)
        updateState(
            mCurrentState.copy(
                availableTags = selectedTags,
                selectedTags = mCurrentState.selectedTags,
                tagsActionIcon = R.drawable.ic_accept,
                tagsActionVisibility = if (selectedTags.size > 7) View.VISIBLE else View.INVISIBLE
            )
        )
        val recurringIntent = Intent("ReloadData")
    }

    fun shareVisitImage() {
        // Falls back to pos when placeName is null. The later name!! throws if both are null.
        val name = if (mCurrentState.transaction!!.placeName != null) {
            mCurrentState.transaction!!.placeName
        } else
            mCurrentState.transaction!!.pos

        val visits = visitCount

        val maxVisits = 5
        val averageVisits = 10

        // Text by count: 1 gives "1st visit", 2–5 give "N visits" with the top-five message, 6–10
        // the average message, 11 and up the many message. A count of 0 or less also takes the
        // top-five branch.
        val shareText = if (visits <= maxVisits) {
            if (visits == 1)
                application.resources.getString(
                    UtilityR.string.top_five_visits_message,
                    "1st visit",
                    name!!.uppercase(Locale.getDefault())
                )
            else
                application.resources.getString(
                    UtilityR.string.top_five_visits_message,
                    "$visits visits",
                    name!!.uppercase(Locale.getDefault())
                )
        } else if (visits <= averageVisits) {
            application.resources.getString(
                UtilityR.string.average_visits_message,
                visits,
                name!!.uppercase(Locale.getDefault())
            )
        } else {
            application.resources.getString(
                UtilityR.string.many_visits_message,
                visits,
                name!!.uppercase(Locale.getDefault())
            )
        }

        val dialogTitle = application.getString(R.string.checking_title)
        val tweetText = shareText

        val layout =
            LayoutInflater.from(application).inflate(ResourceR.layout.nth_visit_share_image_layout, null, false)

        // Builds an exception that names the missing view's resource.
        fun missingView(id: Int) =
            NullPointerException("Missing required view with ID: " + layout.resources.getResourceName(id))

        val visitCountText = layout.findViewById<TextView>(ResourceR.id.NVSILVisitCount)
            ?: throw missingView(ResourceR.id.NVSILVisitCount)
        val crown = layout.findViewById<ImageView>(ResourceR.id.NVSILVisitCrown)
            ?: throw missingView(ResourceR.id.NVSILVisitCrown)
        // Looked up only to fail early if the layout lacks this view.
        layout.findViewById<TextView>(ResourceR.id.NVSILVisitDate)
            ?: throw missingView(ResourceR.id.NVSILVisitDate)
        val placeText = layout.findViewById<TextView>(ResourceR.id.NVSILVisitPlace)
            ?: throw missingView(ResourceR.id.NVSILVisitPlace)
        val visitsText = layout.findViewById<TextView>(ResourceR.id.NVSILVisits)
            ?: throw missingView(ResourceR.id.NVSILVisits)
        // Throws ClassCastException unless the inflated root is a FrameLayout.
        val rootLayout = layout as FrameLayout

        visitsText.text = application.resources.getQuantityString(
            ResourceR.plurals.visits,
            visits, visits
        )

        // Icon by count: 1 medal, 2–5 star, 6–10 heart, 11 and up crown.
        if (visits == 1) {
            crown.setImageResource(ResourceR.drawable.medal)
        } else if (visits <= maxVisits) {
            crown.setImageResource(ResourceR.drawable.star)
        } else if (visits <= averageVisits) {
            crown.setImageResource(ResourceR.drawable.heart)
        } else {
            crown.setImageResource(ResourceR.drawable.crown)
        }
        visitCountText.text = visits.toString() + ""
        placeText.text = "at " + name!!.uppercase(Locale.getDefault())

        // Create a bitmap and share
        val bitmap: Bitmap = NthVisitImage.createBitmap(application, rootLayout)
        val visitShareCallback = ShareVisitCallback(this)
        // The same share text goes into all three text slots.
        emitEvent(PFMTransactionDetailsEvent.ShareVisitImage(
            dialogTitle,
            bitmap,
            tweetText,
            tweetText,
            tweetText,
            visitShareCallback))
    }

    fun updateTxnPhoto() {
        val cachedPhotoPath = mCurrentState.transaction!!.txnPhoto
        if (cachedPhotoPath != null && File(cachedPhotoPath).exists()) {
            val externalDir = application.getExternalFilesDir(null)
            // Case-sensitive prefix check. Only a photo outside the app's external files directory
            // is copied in; one already inside is used as is.
            if (cachedPhotoPath.startsWith(
                    externalDir!!.absolutePath,
                    false
                ).not()
            ) {
                val photoPath = TextUtils2.copyImageFromUri(
                    LOG_TAG,
                    application,
                    Uri.fromFile(File(cachedPhotoPath))
                )
                // The copy gave no path. If a server copy exists and the backup pref is on (a
                // missing pref counts as on), the local path is kept and the hidden-photo notice
                // is shown. Otherwise the path is cleared and the record marked dirty.
                if (!TextUtils2.isNotEmpty(photoPath)) {
                    if (mCurrentState.transaction!!.txnPhotoServerPath != null) {
                        if (prefs.getBoolean("Pref-Backup-Restore", true)) {
                            updateState(
                                mCurrentState.copy(
                                    photoAvailable = false,
                                    photoHiddenVisibility = View.VISIBLE
                                )
                            )
                            return
                        }
                    }
                    mCurrentState.transaction!!.txnPhoto = null
                    updateState(
                        mCurrentState.copy(
                            photoAvailable = false,
                            photoHiddenVisibility = View.GONE
                        )
                    )
                    isDirty = true
                    return
                }
                updateState(
                    mCurrentState.copy(
                        transaction = mCurrentState.transaction!!.apply {
                            txnPhoto = photoPath
                        },
                        photoAvailable = true
                    )
                )
                isDirty = true
            }
            // Also reached after a successful copy, so photoHiddenVisibility always ends as GONE
            // when a local file exists.
            updateState(
                mCurrentState.copy(
                    photoAvailable = true,
                    photoHiddenVisibility = View.GONE
                )
            )
        } else {
            // Same fallback as a failed copy: no local file either shows the hidden notice or
            // clears the path.
            if (mCurrentState.transaction!!.txnPhotoServerPath != null) {
                if (prefs.getBoolean("Pref-Backup-Restore", true)) {
                    updateState(
                        mCurrentState.copy(
                            photoAvailable = false,
                            photoHiddenVisibility = View.VISIBLE
                        )
                    )
                    return
                }
            }
            mCurrentState.transaction!!.txnPhoto = null
            updateState(
                mCurrentState.copy(
                    photoAvailable = false,
                    photoHiddenVisibility = View.GONE
                )
            )
            isDirty = true
        }
    }
}
