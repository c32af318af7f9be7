/*
 * Shows one tranche's details in Compose, using a view model built with a shared currency
 * formatter and several mappers. Each rendered state is an error view when errorCode is non-zero,
 * a loading view while isLoading is set, or else the tranche layout over optional radial
 * gradients. One-off events from the view model open intents or show dialogs, and user actions in
 * the layout go back to the view model as TrancheAction values.
 */
package com.evdevio.walnut.app.w369.views.tranchedetails

import android.app.Activity
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.base.BaseComposeActivity
import com.evdevio.walnut.app.customviews.ErrorImageView
import com.evdevio.walnut.app.repository.PayLaterRepository
import com.evdevio.walnut.app.w369.R
import com.evdevio.walnut.app.utility.TextUtils2

class AxPlTrancheDetailsActivity :
    BaseComposeActivity<TrancheDetailsState, TrancheEvent, TrancheAction, AxPlTrancheDetailsVM>() {

    /**
     * The factory runs only on the first lookup; later lookups, including after a configuration
     * change, return the stored instance, so the repository, prefs and mappers are captured once.
     */
    override val viewModel: AxPlTrancheDetailsVM by viewModels {
        viewModelFactory {
            initializer {
                // One formatter instance goes to the view model and to both mappers that take one,
                // so amounts are formatted by the same object throughout.
                val currencyFormatter = CurrencyFormatter(application)
                AxPlTrancheDetailsVM(
                    application,
                    createSavedStateHandle(),
                    TextUtils2.getPrefs(application),
                    PayLaterRepository.getInstance(application),
                    AnalyticsTracker.getEventsManager(application),
                    TrancheDetailsMapper(currencyFormatter),
                    TrancheDataMapper(),
                    currencyFormatter,
                    RepaymentScheduleMapper(currencyFormatter)
                )
            }
        }
    }

    @Composable
    override fun ComposeViewState(viewState: TrancheDetailsState) {
        super.ComposeViewState(viewState)

        HandleViewEffect { event: TrancheEvent ->
            when (event) {
                is TrancheEvent.OpenIntentEvent -> {
                    startActivity(event.intent)
                }

                is TrancheEvent.ShowDialogEvent -> {
                    TextUtils2.showDialog(this, null, event.dialogProps, null, null, true, true, null)
                }
            }
        }

        val view = LocalView.current
        // A constant key makes this run once when the composable enters composition, not on every
        // recomposition. It writes straight to the window because the status bar lies outside
        // Compose.
        LaunchedEffect(true) {
            (view.context as Activity).window.statusBarColor =
                ContextCompat.getColor(view.context, R.color.app_bar_top_gradient)
        }

        Box(modifier = Modifier.fillMaxSize()) {
            val errorMessage = viewState.errorCode

            // A zero resource id means there is no error to show
            errorMessage.takeIf { it != 0 }?.let {
                // The factory creates the ErrorImageView once, and update reapplies the current
                // error code on later recompositions.
                AndroidView(factory = { context ->
                    ErrorImageView(context, null, 0)
                }, modifier = Modifier.fillMaxSize(), update = { errorImageView ->
                    errorImageView.showErrorWithAction(
                        errorMessage,
                        true,
                        ShopFragAction(this@AxPlTrancheDetailsActivity)
                    )
                })
            } ?: if (viewState.isLoading) {
                LoadingView()
            } else {
                // Both gradients are skipped if either hide flag is true. Otherwise a green
                // gradient centred at 300,500 px and a purple one at 700,700 px fade to
                // transparent and stack in Box order.
                if (!viewState.details.hideGradient && !viewState.details.hideBackground) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(
                            Brush.radialGradient(
                                listOf(
                                    colorResource(R.color.gradient_green),
                                    Color.Transparent
                                ),
                                Offset(300.0F, 500.0F)
                            )
                        )
                    )
                    Box(
                        modifier = Modifier.fillMaxSize().background(
                            Brush.radialGradient(
                                listOf(
                                    colorResource(R.color.gradient_purple),
                                    Color.Transparent
                                ),
                                Offset(700.0F, 700.0F)
                            )
                        )
                    )
                }

                // Drawn last, so it sits above the gradient boxes. Document clicks and retries go
                // to the view model as actions, while back is handled by the activity itself.
                TrancheLayoutBox(
                    viewState,
                    { documentId: String, documentName: String, documentUrl: String? ->
                        viewModel.onViewEvent(
                            TrancheAction.DocumentClickAction(documentId, documentName, documentUrl)
                        )
                    },
                    this@AxPlTrancheDetailsActivity::onBackPressed,
                    { viewModel.onViewEvent(TrancheAction.RetryAction) }
                )
            }

        }

    }

}
