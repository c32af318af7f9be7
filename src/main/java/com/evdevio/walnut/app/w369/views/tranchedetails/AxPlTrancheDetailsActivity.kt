package com.evdevio.walnut.app.w369.views.tranchedetails

import android.app.Activity
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.evdevio.walnut.app.base.BaseComposeActivity
import axpl.TrancheDetailsViewState
import c0.z1_2
import c1.f_2
import com.evdevio.walnut.app.customviews.ErrorImageView
import com.evdevio.walnut.app.w369.R
import fr.q_2
import layouts.TrancheLayoutBox
import loading.LoadingView
import com.evdevio.walnut.app.utility.TextUtils2

class AxPlTrancheDetailsActivity :
    BaseComposeActivity<TrancheDetailsViewState, TrancheEvent, TrancheViewEvent>() {

    override val viewModel: AxPlTrancheDetailsVM by viewModels()

    @Composable
    override fun ComposeViewState(viewState: TrancheDetailsViewState) {
        super.ComposeViewState(viewState)

        // One-off events are handled here rather than through viewState, so they are not replayed
        // on recomposition.
        HandleViewEffect { event: TrancheEvent ->
            when (event) {
                is TrancheEvent.OpenIntentEvent -> {
                    startActivity(event.intent)
                }

                is TrancheEvent.ShowDialogEvent -> {
                    TextUtils2.showDialog(this, event.dialogProps)
                }
            }
        }

        val view = LocalView.current
        // The constant key runs this once when the composable enters composition, not on every
        // recomposition. It assumes the view's context is an Activity.
        LaunchedEffect(true) {
            (view.context as Activity).window.statusBarColor =
                ContextCompat.getColor(view.context, R.color.app_bar_top_gradient)
        }

        Box(modifier = z1_2.d(Modifier)) {
            // Error takes priority over loading, and loading takes priority over the content.
            val errorMessage = viewState.errorImageRes

            // A zero resource id means there is no error to show
            errorMessage.takeIf { it != 0 }?.let {
                // The factory builds the view once. Update runs again on recomposition so the
                // shown error follows the current state.
                AndroidView(factory = { context ->
                    ErrorImageView(context, null, 0)
                }, modifier = z1_2.d(Modifier), update = { errorImageView ->
                    errorImageView.showErrorWithAction(
                        errorMessage,
                        true,
                        ShopFragAction(this@AxPlTrancheDetailsActivity)
                    )
                })
            } ?: if (viewState.isLoading) {
                LoadingView()
            } else {
                // The background gradients are drawn only when neither hide flag is set.
                if (!viewState.details.hideGradient && !viewState.details.hideBackground) {
                    Box(
                        modifier = z1_2.d(Modifier).background(
                            Brush.c(
                                q_2.h(
                                    colorResource(R.color.gradient_green),
                                    Color.f
                                ),
                                f_2.a(300.0F, 500.0F)
                            )
                        )
                    )
                    // Drawn after the green layer, so it paints over it inside the same Box.
                    Box(
                        modifier = z1_2.d(Modifier).background(
                            Brush.c(
                                q_2.h(
                                    colorResource(R.color.gradient_purple),
                                    Color.f
                                ),
                                f_2.a(700.0F, 700.0F)
                            )
                        )
                    )
                }

                // Drawn last so it sits above the gradients. Clicks are passed to the view model
                // as view events.
                TrancheLayoutBox(
                    viewState,
                    { documentId: String, documentName: String, documentUrl: String? ->
                        viewModel.onViewEvent(
                            TrancheViewEvent.DocumentClicked(documentId, documentName, documentUrl)
                        )
                    },
                    this@AxPlTrancheDetailsActivity::onBackPressed,
                    { viewModel.onViewEvent(TrancheViewEvent.ActionClicked) }
                )
            }

        }

    }

}
