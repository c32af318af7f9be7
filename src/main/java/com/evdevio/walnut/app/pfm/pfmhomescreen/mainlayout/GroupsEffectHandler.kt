/*
 * Maps groups-section effects onto PfmEffect values and emits each through the shared PfmFragVM.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.groups.home.HomeLayoutGroupsEffect

internal class GroupsEffectHandler(private val viewModel: PfmFragVM) : (HomeLayoutGroupsEffect) -> Unit {

    override fun invoke(viewEffect: HomeLayoutGroupsEffect) {
        // GroupsNoopEffect is not dropped. It becomes a ShowDialogEffect with 0 and two nulls,
        // which still goes out through sendEffect.
        val effect = when (viewEffect) {
            is HomeLayoutGroupsEffect.GroupsStartActivityEffect ->
                PfmEffect.StartActivityEffect(viewEffect.intent,viewEffect.requestCode)
            is HomeLayoutGroupsEffect.GroupsNoopEffect -> PfmEffect.ShowDialogEffect(0,null,null)
        }

        viewModel.sendEffect(effect)
    }
}
