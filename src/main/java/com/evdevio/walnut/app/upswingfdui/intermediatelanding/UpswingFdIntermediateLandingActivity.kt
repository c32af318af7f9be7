/*
 * Shows an intermediate landing screen for the fixed-deposit flow and turns each tap into a
 * delegate event for the view model. Content shows effects from the view model and wires three
 * callbacks into LandingContent. Each callback wraps its work in an
 * IntermediateLandingAction.Delegate sent through viewModel.onEvent, and only StartActivity
 * effects come back here to be launched. The showLoader field is the one piece of state shared
 * between composition and the framework callbacks. It is written while LandingContent renders and
 * read by onBackPressed, so back presses are refused while loading.
 */
package com.evdevio.walnut.app.upswingfdui.intermediatelanding

import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.base.UpswingFdBaseActivity
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.evdevio.walnut.app.standalone.registrationscreen.FetchAndLoadWebViewActivity
import com.evdevio.walnut.app.upswingfdui.InvestingEarningContent
import com.evdevio.walnut.app.upswingfdui.Button
import com.evdevio.walnut.app.upswingfdui.Image
import com.evdevio.walnut.app.upswingfdui.R
import com.evdevio.walnut.app.upswingfdui.Text
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.repository.UpswingRepository
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.utility.noRippleClickable

/**
 * The four type arguments tie the base activity to this screen's state, effect, action and view
 * model types.
 */
class UpswingFdIntermediateLandingActivity : UpswingFdBaseActivity<IntermediateLandingState, IntermediateLandingEffect, IntermediateLandingAction, UpswingFdIntermediateLandingVM>() {
    /**
     * Built lazily on first access through a factory, because the view model needs the application
     * and an UpswingClient wrapping the repository singleton.
     */
    private val vm by viewModels<UpswingFdIntermediateLandingVM> {
        viewModelFactory {
            initializer {
                UpswingFdIntermediateLandingVM(application, UpswingClient(application, UpswingRepository.getInstance(application)))
            }
        }
    }
    /**
     * Stays false until the first composition, so a back press before that closes the screen
     * normally.
     */
    private var showLoader = false

    @Composable
    override fun Content(viewState: IntermediateLandingState) {
        // Base content renders first, and this screen's effect handling and layout follow.
        super.Content(viewState = viewState)
        // Only StartActivity effects are acted on; every other effect falls into the empty branch
        // and is dropped.
        HandleActions(onMessage = { message ->
            when (message) {
                is IntermediateLandingEffect.StartActivity -> {
                    startActivity(message.intent)
                }
                else -> {}
            }
        })
        // Each entry callback builds a HandleUpswingFdEntryEvent with its own parentView value and
        // the progress bar turned off. The own button always passes a deeplink. The in-process
        // button passes one only when inProcessFdExists is true and null otherwise. The help link
        // builds a web-view intent titled with the app name and sends it as a StartIntent delegate
        // rather than starting it here.
        LandingContent(
            viewState = viewState,
            onOwnCtaClick = {
                val sendIntent = UpswingFdDelegateEvent.HandleUpswingFdEntryEvent(
                    activity = this@UpswingFdIntermediateLandingActivity,
                    fragmentManager = supportFragmentManager,
                    parentView = 6,
                    showProgressBar = false,
                    includeInitiatedFdsInNominee = true,
                    deeplinkUrl = "https://upswing.access.partner/AXCF?action=webview&redirect=app/home%23dashboard%3FactiveTab=BOOKED%26source=DEEPLINK"
                )
                viewModel.onEvent(IntermediateLandingAction.Delegate(sendIntent))
            },
            onInProcessCtaClick = { inProcessFdExists ->
                val sendIntent = UpswingFdDelegateEvent.HandleUpswingFdEntryEvent(
                    activity = this@UpswingFdIntermediateLandingActivity,
                    fragmentManager = supportFragmentManager,
                    parentView = 7,
                    showProgressBar = false,
                    includeInitiatedFdsInNominee = true,
                    deeplinkUrl = if (inProcessFdExists) "https://upswing.access.partner/AXCF?action=webview&redirect=app/home%23dashboard%3FactiveTab=PENDING%26source=DEEPLINK" else null
                )
                viewModel.onEvent(IntermediateLandingAction.Delegate(sendIntent))
            },
            onKnowMoreClick = {
                val url = "https://links.example/VL7p"
                val title = getString(R.string.app_name)
                val intent = FetchAndLoadWebViewActivity.IntentFactory.createWebIntent(
                    this@UpswingFdIntermediateLandingActivity,
                    url,
                    null,
                    title,
                    false,
                    false,
                    false,
                    true
                )
                viewModel.onEvent(
                    IntermediateLandingAction.Delegate(UpswingFdDelegateEvent.StartIntent(intent))
                )
            },
            onBackClick = { onBackPressed() }
        )
    }
    /**
     * Renders the screen from viewState alone and reports taps through the callbacks, so the
     * layout holds no navigation logic.
     */
    @Composable
    private fun LandingContent(
        viewState: IntermediateLandingState,
        onOwnCtaClick: () -> Unit,
        onInProcessCtaClick: (inProcessFdExists: Boolean) -> Unit,
        onKnowMoreClick: () -> Unit,
        onBackClick: () -> Unit
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(bottom = 24.dp)) {
            // The back arrow calls onBackClick, which calls onBackPressed. While the loader shows,
            // the arrow only brings up the same wait toast as the system back button.
            Image(
                modifier = Modifier.padding(bottom = 8.dp),
                id = R.drawable.ic_arrow_back_new,
                onClick = onBackClick,
                imageModifier = Modifier
                    .padding(horizontal = 12.dp)
                    .background(
                        color = colorResource(id = R.color.back_arrow_background),
                        shape = CircleShape
                    )
                    .size(32.dp)
                    .padding(4.dp),
                colorFilter = ColorFilter.tint(color = colorResource(id = R.color.back_arrow_color)),
                contentDescription = "",
            )
            InvestingEarningContent(viewState.upswingFdDelegateState, false) {}
            Row(
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp).fillMaxWidth()
            ) {
                // Always shown, with its label taken from state. With weight 1f it fills the row
                // alone, or shares it equally with the second button.
                Button(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .weight(1f),
                    text = viewState.leftActionText,
                    onClick = onOwnCtaClick,
                )
                // The second button appears only when every link from the delegate state down to
                // the in-process CTA text is non-null. The !! in its click handler relies on the
                // same viewState the let has already checked.
                viewState.upswingFdDelegateState?.details?.inProcessCta?.text?.let { text ->
                    Button(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .weight(1f),
                        text = text,
                        onClick = { onInProcessCtaClick(viewState.upswingFdDelegateState!!.details!!.inProcessFdExists) },
                    )
                }
            }
            // Takes up all leftover height, pushing the help text to the bottom above the 24dp
            // column padding.
            Spacer(modifier = Modifier.weight(1f))
            // Wraps to at most two lines, and tapping anywhere across the full width triggers
            // onKnowMoreClick.
            Text(
                text = viewState.helpAndFaqText,
                fontSize = 12,
                maxLines = 2,
                color = colorResource(id = R.color.axio_green),
                modifier = Modifier.noRippleClickable { onKnowMoreClick() }.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
        // Remembered so that back presses are ignored while the loader is shown
        showLoader = viewState.upswingFdDelegateState?.isLoading == true
        // showLoader is true only when isLoading is exactly true. A null delegate state or a null
        // flag counts as not loading.
        if (showLoader) {
            val composition by rememberLottieComposition(spec = LottieCompositionSpec.RawRes(R.raw.loader))
            // Fills the available size with a translucent background. Its empty click handler
            // makes taps on it do nothing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color = colorResource(id = R.color.transparency_forty_percent))
                    .noRippleClickable {}
            ) {
                // Loops until a recomposition sets showLoader to false and drops this branch.
                LottieAnimation(
                    modifier = Modifier.size(120.dp, 120.dp).align(Alignment.Center),
                    composition = composition,
                    iterations = LottieConstants.IterateForever,
                )
            }
        }
    }

    /**
     * Gives the base activity this screen's lazily created view model.
     */
    override val viewModel: UpswingFdIntermediateLandingVM
        get() = vm
    /**
     * While loading, the screen stays open and the user sees a wait toast. Otherwise the default
     * back handling runs.
     */
    override fun onBackPressed() {
        if (showLoader) {
            TextUtils2.showToast(this, getString(R.string.please_wait))
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every permission result starts another entry event with its own parentView value and the
     * result's request code. It carries no deeplink, and the permissions and grant results
     * themselves are not forwarded.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The base class handles the result first, and only then is the delegate event sent.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val sendIntent =
            UpswingFdDelegateEvent.HandleUpswingFdEntryEvent(
                activity = this,
                fragmentManager = supportFragmentManager,
                parentView = 8,
                showProgressBar = false,
                includeInitiatedFdsInNominee = true,
                requestCode = requestCode
            )
        viewModel.onEvent(IntermediateLandingAction.Delegate(sendIntent))
    }
}
