package com.evdevio.walnut.app.pfm

import com.evdevio.walnut.app.WalnutApp
import com.evdevio.walnut.app.pfm.showcredittxnscreen.PFMTransactionDetailsVM
import com.evdevio.walnut.app.views.ShareHelper

/** Counts where the picture of the visits was shared to ("nothing" when it wasn't), as ShowTxnActivity does. */
class ShareVisitCallback(private val vm: PFMTransactionDetailsVM) : ShareHelper.ShareHelperCallbacks {
    override fun onItemSelected(packageName: String?) {
        WalnutApp.getInstance().sendAppStatsHit("TxnVisitsShareSelected", packageName ?: "nothing", vm.visitCount.toLong())
    }
}
