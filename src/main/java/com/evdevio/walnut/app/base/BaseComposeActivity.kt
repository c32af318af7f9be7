/*
 * Runs a Compose screen over a BaseViewModel. In onCreate, states are copied from LiveData into a
 * Compose state holder, so each new state recomposes the content, and the effect signal triggers a
 * drain of the queued effects. Effects leave the queue only when something can take them: a
 * composed CollectEffects collector or a subclass override of handleViewEffect. Otherwise they
 * stay queued until a collector registers. The view model must be obtainable by onCreate.
 */
package com.evdevio.walnut.app.base

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

/**
 * The screen base for the Compose MVI screens: it composes [ComposeViewState] with each state of
 * [viewModel], and hands each effect, once, to the collector the screen composes
 * ([CollectEffects] under any of its names) or to [handleViewEffect].
 *
 * A screen gives its view model through [viewModel], [provideViewModel] or [viewModelInstance],
 * and draws in [ComposeViewState], [RenderContent] or [Content]; each of these, unless
 * overridden, passes on to the next.
 */
abstract class BaseComposeActivity<S, E, A, VM : BaseViewModel<*, *, *>> : AppCompatActivity() {

    /**
     * Re-evaluated on every access. The default chain ends in viewModelInstance, which throws, so
     * a screen must override one of the three.
     */
    open val viewModel: VM
        get() = provideViewModel()

    open fun provideViewModel(): VM = viewModelInstance

    open val viewModelInstance: VM
        get() = throw IllegalStateException("${javaClass.simpleName} gives no view model")

    /**
     * Backed by Compose state, so assigning it from the LiveData observer recomposes the
     * setContent lambda.
     */
    private var viewState by mutableStateOf<S?>(null)
    /**
     * Set while a CollectEffects call is in composition and cleared when it leaves; null means no
     * composable is listening.
     */
    private var effectCollector: ((E) -> Unit)? = null
    /**
     * Finds the public handleViewEffect whose parameter erases to Object. Its declaring class is
     * this base unless a subclass redefines it, in which case effects can be handled with no
     * collector. The lazy delegate runs the reflection once, on the first delivery.
     */
    private val overridesEffectHandler: Boolean by lazy {
        javaClass.getMethod("handleViewEffect", Any::class.java).declaringClass != BaseComposeActivity::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once so both observers use the same instance, even if the getter returns a new one
        // each time.
        val viewModel = viewModel
        @Suppress("UNCHECKED_CAST")
        viewModel.viewStates().observe(this) { state -> viewState = state as S? }
        viewModel.effectSignal().observe(this) { deliverEffects() }
        setContent {
            // Nothing is composed before the first non-null state, so ComposeViewState never
            // receives null.
            viewState?.let { ComposeViewState(it) }
        }
    }

    private fun deliverEffects() {
        // Returning without polling keeps the effects queued. CollectEffects calls this again when
        // it registers, so the effects are delivered then.
        if (effectCollector == null && !overridesEffectHandler) return
        // Drains every queued effect, because one signal may cover several of them.
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val effect = (viewModel.pollEffect() ?: break) as E
            handleViewEffect(effect)
        }
    }

    /**
     * By default forwards to the registered collector. When there is no collector and no override,
     * deliverEffects never reaches this method.
     */
    open fun handleViewEffect(viewEffect: E) {
        effectCollector?.invoke(viewEffect)
    }

    @Composable
    open fun ComposeViewState(viewState: S) = RenderContent(viewState)

    @Composable
    open fun RenderContent(viewState: S) = Content(viewState)

    @Composable
    open fun Content(viewState: S) {}

    /**
     * Takes the view model's effects while this is composed; effects sent before wait for it.
     */
    @Composable
    fun CollectEffects(onEffect: (E) -> Unit) {
        // rememberUpdatedState lets the registered lambda always call the newest onEffect without
        // restarting the DisposableEffect on each recomposition.
        val current by rememberUpdatedState(onEffect)
        // Keyed on Unit, so registration happens once each time this enters composition; the last
        // CollectEffects to register is the one that receives effects.
        DisposableEffect(Unit) {
            effectCollector = { current(it) }
            // Delivers effects queued before this collector existed, such as one sent while
            // onCreate ran, before the first composition.
            deliverEffects()
            onDispose { effectCollector = null }
        }
    }

    /**
     * This alias and the ones below all register the same single collector.
     */
    @Composable
    fun CollectViewEffects(onEffect: (E) -> Unit) = CollectEffects(onEffect)

    @Composable
    fun HandleEffects(onEffect: (E) -> Unit) = CollectEffects(onEffect)

    @Composable
    fun HandleViewEffect(onEffect: (E) -> Unit) = CollectEffects(onEffect)

    @Composable
    fun HandleActions(onMessage: (E) -> Unit) = CollectEffects(onMessage)

    @Composable
    fun ObserveActions(onAction: (E) -> Unit) = CollectEffects(onAction)

    @Composable
    fun observeEffects(onEffect: (E) -> Unit) = CollectEffects(onEffect)

    @Composable
    fun handleSideEffect(onEffect: (E) -> Unit) = CollectEffects(onEffect)
}

/** The names the screens give this base. */
typealias ComposeBaseActivity<S, E> = BaseComposeActivity<S, E, Any, BaseViewModel<*, *, *>>
typealias ModernBaseActivity<S, E, A, VM> = BaseComposeActivity<S, E, A, VM>
typealias BaseMviActivity<S, E, A, VM> = BaseComposeActivity<S, E, A, VM>
typealias UpswingFdBaseActivity<S, E, A, VM> = BaseComposeActivity<S, E, A, VM>
