/*
 * Resolves the photo URI held in the reference into a file path through TextUtils2, using the view
 * model's log tag and context.
 */
package com.evdevio.walnut.app.pfm.manualtxnscreen

import android.net.Uri
import kotlin.jvm.internal.Ref
import com.evdevio.walnut.app.utility.TextUtils2

internal fun ManualTxnVM.imageFilePath(photoUri: Ref.ObjectRef<Uri?>) =
    TextUtils2.getImageFilePath(logTag, getContext(), photoUri.element)
