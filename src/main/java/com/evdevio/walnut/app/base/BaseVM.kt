package com.evdevio.walnut.app.base

/** The name two screens give [BaseViewModel]. */
typealias BaseVM<S, E, A> = BaseViewModel<S, E, A>
