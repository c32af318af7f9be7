package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.personalloan.dayzeropermission.DayZeroPermissionFragment
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEffect

internal class UpswingFdEffectHandler(private val viewModel: PfmFragVM) : (UpswingFdDelegateEffect) -> Unit {

    override fun invoke(viewEffect: UpswingFdDelegateEffect) {
        when (viewEffect) {
            is UpswingFdDelegateEffect.ShowDayZeroPermissionEffect -> {
                // This prompt is shown directly on the effect's fragment manager in FD mode, not
                // sent through the view model's effect stream.
                val dayZeroPermissionFactory = DayZeroPermissionFragment
                // shows the permission fragment under the given tag
                dayZeroPermissionFactory
                    .newInstance(DayZeroPermissionFragment.DayZeroPermissionMode.UpswingFd)
                    .show(viewEffect.fragmentManager, "DayZeroPermFrag")
            }
            // The client opened the journey's screen itself; the screen has nothing to start.
            is UpswingFdDelegateEffect.NoOp -> {}
        }
    }
}
