/*
 * Queues the document with the system DownloadManager and returns at once; the download runs in
 * the background, and its progress and completion show only in the notification.
 */
package com.evdevio.walnut.app.utility

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

/**
 * Hands a document to the system's download manager, which saves it to Downloads as
 * "<documentId>.pdf" and shows its progress in a notification.
 */
fun Context.downloadDocument(url: String, documentId: String) {
    // The id that enqueue returns is dropped, so nothing here can track or cancel the download.
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle(documentId)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$documentId.pdf")
    (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
}
