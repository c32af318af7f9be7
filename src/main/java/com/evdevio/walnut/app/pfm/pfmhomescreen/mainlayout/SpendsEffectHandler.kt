/*
 * Turns spends-section effects into PfmEffect values and sends each through the shared PfmFragVM.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.pfm.pfmhomescreen.spends.HomeLayoutSpendsEffect

internal class SpendsEffectHandler(private val viewModel : PfmFragVM) : (HomeLayoutSpendsEffect) -> Unit {

    override fun invoke(viewEffect: HomeLayoutSpendsEffect) {
        val effect = when (viewEffect) {
            is HomeLayoutSpendsEffect.SpendsStartActivityEffect -> {
                PfmEffect.StartActivityEffect(viewEffect.intent,viewEffect.requestCode)
            }
            is HomeLayoutSpendsEffect.SpendsMessageEffect ->
                PfmEffect.ShowMessageEffect(viewEffect.message)
            is HomeLayoutSpendsEffect.SpendsDialogEffect ->
                PfmEffect.ShowDialogEffect(viewEffect.messageRes,viewEffect.actionRes, viewEffect.onAction)
        }

        viewModel.sendEffect(effect)
    }
}
