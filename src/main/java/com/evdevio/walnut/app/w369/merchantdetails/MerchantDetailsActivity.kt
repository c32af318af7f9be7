/*
 * Shows one merchant offer: the view model is built with a saved-state handle and analytics
 * objects, click handlers and lifecycle hooks send it events, and the activity redraws the whole
 * screen from each view state it renders and acts on one-off effects. Those effects are either
 * starting an activity for a result or showing a toast. The saved-state handle is created from
 * this activity's intent extras, so the merchant item put in by the companion's intent factory is
 * available to the view model.
 */
package com.evdevio.walnut.app.w369.merchantdetails

import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.utility.isDarkMode
import com.evdevio.walnut.app.w369.R
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.utility.GlideHelper
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.databinding.MerchantDetailsBinding
import com.evdevio.walnut.app.base.BaseActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evdevio.walnut.app.analytics.EventsManager

class MerchantDetailsActivity :
    BaseActivity<MerchantDetailsViewState, MerchantDetailsViewEffect>() {

    lateinit var binding: MerchantDetailsBinding

    /**
     * Launch intents should come from here so the item is always stored under the
     * "w369MerchantItem" extra key.
     */
    companion object IntentFactory {
        /**
         * Used in renderViewState as the "no error" value of errorStateRes, so a zero resource id
         * hides the error view.
         */
        const val INITIAL_VALUE = 0
        fun createIntent(context: ContextWrapper, merchantItem: W369MerchantItem): Intent {
            return Intent(context, MerchantDetailsActivity::class.java).apply {
                putExtra("w369MerchantItem", merchantItem)
            }
        }
    }

    /**
     * Without the renamed getter, the property's JVM getter would be getViewModel() and clash with
     * the override of that name at the end of the class.
     */
    @get:JvmName("merchantDetailsViewModel")
    private val viewModel: MerchantDetailsActVM by viewModels {
        // The factory runs only when no view model exists yet in this activity's store, so across
        // configuration changes the same instance and its state are kept.
        viewModelFactory {
            initializer {
                MerchantDetailsActVM(
                    application,
                    createSavedStateHandle(),
                    FirebaseAnalytics.getInstance(application),
                    AnalyticsTracker.getEventsManager(application)
                )
            }
        }
    }
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var appHelper: EventsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must exist before the listeners below are attached and before any state is
        // rendered.
        binding = MerchantDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        appHelper = AnalyticsTracker.getInstance(applicationContext)

        binding.flClose.setOnClickListener { finish() }
        binding.btnBottomAction.setOnClickListener {
            // The activity itself travels with the event, so the view model gets a context for
            // building the redirect.
            viewModel.onViewEvent(MerchantDetailsEvent.RedirectClicked(this))
        }
        binding.tvOfferCopyCode.setOnClickListener {
            viewModel.onViewEvent(MerchantDetailsEvent.CopyCouponClicked)
        }
        binding.flShare.setOnClickListener {
            viewModel.onViewEvent(MerchantDetailsEvent.ShareClicked)
        }

        // Sent after the listeners are attached and on every onCreate, including after recreation.
        viewModel.onViewEvent(MerchantDetailsEvent.InitEvent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Sent before super so the view model can update its handle before the saved state is
        // written out.
        viewModel.onViewEvent(MerchantDetailsEvent.SaveStateEvent)
        super.onSaveInstanceState(outState)
    }

    override fun renderViewState(viewState: MerchantDetailsViewState) {
        with(binding) {
            with(viewState) {
                groupContentView.isVisible = contentAvailable
                tvNoCost.apply {
                    text = title
                    isVisible = noCostEmi
                }
                tvOfferTitle.text = offerTitle
                tvOfferCode.text = offerCode
                flShare.isVisible = shareMsgAvailable
                tvOfferMessage.apply {
                    // A null message clears the old text as well as hiding the view, so stale text
                    // from an earlier state never remains.
                    offerMsg.let {
                        if (it != null) {
                            setClickableText(
                                it,
                                ContextCompat.getColor(this@MerchantDetailsActivity, R.color.axio_button_color),
                                OfferMessageLinkAction(this@MerchantDetailsActivity)
                            )
                            isVisible = true
                        } else {
                            text = null
                            isVisible = false
                        }
                    }
                }
                llCouponCodeContainer.isVisible = showCopyOffer
                btnBottomAction.text = redirectCTAText
                shimmerProgress.root.isVisible = showLoading
                val requestManager = GlideHelper.with(this@MerchantDetailsActivity)
                with(requestManager) {
                    // Dark theme shows featureBadge and light theme shows heroImage in the same
                    // image view.
                    val isThemeDark = isDarkMode()
                    if (isThemeDark)
                        loadImage(ivMerchantImage, featureBadge)
                    else
                        loadImage(ivMerchantImage, heroImage)
                }

                // The card appears 300 ms after a state with outerOfferView set; otherwise it is
                // hidden at once.
                if (outerOfferView) {
                    // Reveal the offer card shortly after the state is shown
                    cardOfferDetails.postDelayed({
                        cardOfferDetails.isVisible = true
                    }, 300)
                } else {
                    cardOfferDetails.isVisible = false
                }

                errorStateView.apply {
                    // Any nonzero resource id shows that error with a retry action.
                    if (errorStateRes != INITIAL_VALUE) {
                        isVisible = true
                        showErrorWithAction(
                            errorStateRes, true,
                            ErrorRetryAction(this@MerchantDetailsActivity)
                        )
                    } else {
                        isVisible = false
                    }
                }

                // The row is rebuilt on every render, so removeAllViews keeps steps from piling
                // up. With weightSum equal to the step count and each step at width 0 and weight
                // 1, steps split the space equally: three steps give three equal steps and two
                // arrows between them.
                llStepContainer.apply {
                    removeAllViews()
                    weightSum = checkOutSteps.size.toFloat()
                    for (index in checkOutSteps.indices) {
                        // Inflated without a parent, the template's root layout params are
                        // dropped, which is why they are set explicitly next.
                        val checkoutFlowStep = layoutInflater.inflate(
                            R.layout.template_checkout_flow_step_view, null, false
                        )
                        checkoutFlowStep.layoutParams =
                            LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                            )
                        checkoutFlowStep.findViewById<TextView>(R.id.tvStepCheckoutFlow).text =
                            checkOutSteps[index].stepName
                        with(requestManager) {
                            val imageView =
                                checkoutFlowStep.findViewById<ImageView>(R.id.ivIconCheckoutFlow)
                            val isThemeDark = isDarkMode()
                            if (isThemeDark)
                                loadImage(imageView, checkOutSteps[index].logoDark)
                            else
                                loadImage(imageView, checkOutSteps[index].logoLight)
                        }
                        addView(checkoutFlowStep)
                        // Arrows go only between steps: for three steps, after indices 0 and 1 but
                        // not 2.
                        if (index < checkOutSteps.size - 1)
                            addView(
                                layoutInflater.inflate(
                                    R.layout.template_checkout_flow_arrow_view,
                                    binding.llStepContainer, false
                                )
                            )
                    }
                }
            }
        }
    }

    /**
     * Shows ic_empty until the download finishes, and DiskCacheStrategy.ALL keeps both the
     * original and the resized image on disk.
     */
    private fun RequestManager.loadImage(imageView: ImageView, url: String) {
        load(url)
            .placeholder(R.drawable.ic_empty)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imageView)
    }

    override fun handleViewEffect(viewEffect: MerchantDetailsViewEffect) {
        when (viewEffect) {
            is MerchantDetailsViewEffect.StartActivityEffect -> {
                startActivityForResult(
                    viewEffect.intent,
                    viewEffect.requestCode,
                )
            }
            is MerchantDetailsViewEffect.ShowMessageEffect -> {
                TextUtils2.showToast(this, viewEffect.message)
            }
        }
    }

    /**
     * Hands the same lazily created view model to the base class.
     */
    override fun getViewModel(): MerchantDetailsActVM = viewModel
}
