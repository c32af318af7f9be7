package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.personalloan.dayzeropermission.DayZeroPermissionFragment
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEffect

internal class UpswingFdEffectHandler(private val viewModel: PfmFragVM) : (UpswingFdDelegateEffect) -> Unit {

    override fun invoke(viewEffect: UpswingFdDelegateEffect) {
        when (viewEffect) {
            is UpswingFdDelegateEffect.ShowDayZeroPermissionEffect -> {
                // This prompt is shown directly on the effect's fragment manager in FD mode. It is
                // not routed through the view model's effect stream like the other branch.
                val dayZeroPermissionFactory = DayZeroPermissionFragment
                // shows the permission fragment under the given tag
                dayZeroPermissionFactory
                    .newInstance(DayZeroPermissionFragment.DayZeroPermissionMode.FD)
                    .t0(viewEffect.fragmentManager, "DayZeroPermFrag")
            }
            is UpswingFdDelegateEffect.UpswingFdEffectNoOp -> viewModel.sendEffect(
                PfmEffect.StartActivityEffect(viewEffect.intent,viewEffect.requestCode))
        }
    }
}
