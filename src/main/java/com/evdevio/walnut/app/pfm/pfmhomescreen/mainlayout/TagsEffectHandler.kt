/*
 * Forwards tags-section effects to the shared PfmFragVM as PfmEffect values.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.pfm.pfmhomescreen.tags.HomeLayoutTagsEffect

internal class TagsEffectHandler(private val viewModel: PfmFragVM) : (HomeLayoutTagsEffect) -> Unit {

    override fun invoke(viewEffect: HomeLayoutTagsEffect) {
        // This when is a statement with a single branch, so only TagsStartActivityEffect leads to
        // a sendEffect call.
        when (viewEffect) {
            is HomeLayoutTagsEffect.TagsStartActivityEffect -> viewModel.sendEffect(
                PfmEffect.StartActivityEffect(viewEffect.intent,viewEffect.requestCode))
        }
    }
}
