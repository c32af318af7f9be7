/*
 * Converts accounts-section effects into PfmEffect values and forwards each one to the shared
 * PfmFragVM via sendEffect.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.evdevio.walnut.app.pfm.pfmhomescreen.accounts.HomeLayoutAccountsEffect

internal class AccountsEffectHandler(private val viewModel: PfmFragVM) : (HomeLayoutAccountsEffect) -> Unit {

    override fun invoke(viewEffect: HomeLayoutAccountsEffect) {
        // The when is used as an expression, so each branch must produce a PfmEffect. The
        // selection's account, account list and callback, or the intent and request code, are
        // carried over unchanged.
        val effect = when (viewEffect) {
            is HomeLayoutAccountsEffect.AccountsSelectEffect ->
                PfmEffect.AccountsEffect(viewEffect.account,viewEffect.accounts,viewEffect.callback)
            is HomeLayoutAccountsEffect.AccountsStartActivityEffect ->
                PfmEffect.StartActivityEffect(viewEffect.intent, viewEffect.requestCode)
        }

        viewModel.sendEffect(effect)
    }
}
