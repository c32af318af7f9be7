/*
 * Applies a picked photo path to the screen state. A non-null path is processed, stored in state,
 * logged as PhotoAdded and then loaded. A null path only resets the status message and the layout
 * visibility.
 */
package com.evdevio.walnut.app.pfm.manualtxnscreen

import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import kotlin.jvm.internal.Ref
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.analytics.AnalyticsEvent

internal fun ManualTxnVM.updatePhotoText(photoPath: Ref.ObjectRef<String?>) {
    val path = photoPath.element
    if (path != null) {
        // Writing the processed path back into the Ref lets the caller see it, and the state copy
        // below reads it from there.
        photoPath.element = TextUtils2.processImagePath(path)
        setState(
            getState().copy(
                photoPath = photoPath.element,
                photoStatusMsg = getContext().getString(R.string.add_txn_photo_msg),
                photoLayoutVisibility = 8
            )
        )
        AnalyticsTracker.getInstance(application)
            .logEvent(AnalyticsEvent.PhotoAdded)
        loadPhoto()
    } else {
        setState(
            getState().copy(
                photoStatusMsg = getContext().getString(R.string.add_txn_photo_msg),
                photoLayoutVisibility = 8
            )
        )
    }
}
