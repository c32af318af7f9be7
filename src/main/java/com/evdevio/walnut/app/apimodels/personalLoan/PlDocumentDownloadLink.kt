package com.evdevio.walnut.app.apimodels.personalLoan

import ym.b_2

/**
 * Wraps one document link string, which is never null.
 */
data class PlDocumentDownloadLink(
    @b_2("download_link")
    val documentLink: String
)
