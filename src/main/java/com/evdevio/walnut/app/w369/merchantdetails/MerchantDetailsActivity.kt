package com.evdevio.walnut.app.w369.merchantdetails

import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.isVisible
import b8.m_2
import com.evdevio.walnut.app.components.w369.W369MerchantItem
import com.evdevio.walnut.app.utility.isDarkMode
import com.evdevio.walnut.app.w369.R
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.utility.GlideHelper
import me.ImageRequestManager
import me.inflateLayout
import me.setClickableText
import me.showToast
import ue.MerchantDetailsBinding
import com.evdevio.walnut.app.base.BaseActivity
import we.MerchantDetailsViewState
import com.evdevio.walnut.app.analytics.EventsManager

class MerchantDetailsActivity :
    BaseActivity<MerchantDetailsViewState, MerchantDetailsViewEffect, MerchantDetailsActVM>() {

    lateinit var binding: MerchantDetailsBinding

    companion object {
        const val INITIAL_VALUE = 0
        fun createIntent(context: ContextWrapper, merchantItem: W369MerchantItem): Intent {
            return Intent(context, MerchantDetailsActivity::class.java).apply {
                // Whatever reads this extra must use the same key string.
                putExtra("w369MerchantItem", merchantItem)
            }
        }
    }

    private val viewModel: MerchantDetailsActVM by viewModels()
    lateinit var appHelper: EventsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MerchantDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        appHelper = AnalyticsTracker.getInstance(applicationContext)

        binding.flClose.setOnClickListener { finish() }
        binding.btnBottomAction.setOnClickListener {
            viewModel.handleBottomActionClick()
        }
        binding.tvOfferCopyCode.setOnClickListener {
            viewModel.copyToClipboard()
        }
        binding.flShare.setOnClickListener {
            viewModel.shareContent()
        }

        // This runs on every onCreate, including recreation, and only after the click listeners
        // are attached.
        viewModel.onViewEvent(MerchantDetailsEvent.InitEvent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The view model is notified before super writes the bundle.
        viewModel.onViewEvent(MerchantDetailsEvent.SaveStateEvent)
        super.onSaveInstanceState(outState)
    }

    override fun renderViewState(viewState: MerchantDetailsViewState) {
        with(binding) {
            with(viewState) {
                groupContentView.isVisible = isContentVisible
                tvNoCost.apply {
                    text = titleText
                    isVisible = isTitleVisible
                }
                tvOfferTitle.text = offerTitle
                tvOfferCode.text = offerCode
                flShare.isVisible = isShareVisible
                tvOfferMessage.apply {
                    offerMessage.let {
                        // A null message clears the text as well as hiding the view, so no earlier
                        // message stays behind.
                        if (it != null) {
                            setClickableText(
                                it,
                                c3.a_2.b(this@MerchantDetailsActivity, R.color.axio_button_color),
                                OfferMessageLinkAction(this@MerchantDetailsActivity)
                            )
                            isVisible = true
                        } else {
                            text = null
                            isVisible = false
                        }
                    }
                }
                llCouponCodeContainer.isVisible = isCouponVisible
                btnBottomAction.text = buttonText
                shimmerProgress.root.isVisible = isShimmerVisible
                val requestManager = GlideHelper.with(this@MerchantDetailsActivity)
                with(requestManager) {
                    // In dark mode the dark image URL is used. The step icons below choose between
                    // their dark and light logos the same way.
                    val isThemeDark = isDarkMode()
                    if (isThemeDark)
                        loadImage(ivMerchantImage, merchantImageUrlDark)
                    else
                        loadImage(ivMerchantImage, merchantImageUrl)
                }

                if (shouldAnimateCard) {
                    // Reveal the offer card shortly after the state is shown
                    cardOfferDetails.postDelayed({
                        cardOfferDetails.isVisible = true
                    }, 300)
                } else {
                    cardOfferDetails.isVisible = false
                }

                errorStateView.apply {
                    // INITIAL_VALUE (0) means no error resource is set. Any other value is passed
                    // as the error to show.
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

                llStepContainer.apply {
                    // The container is rebuilt on every render, so the old steps and arrows are
                    // cleared first to avoid duplicating them.
                    removeAllViews()
                    // Each step view below gets weight 1, so the weight sum equals the step count.
                    // For example, 3 steps give a weight sum of 3, and each step takes one third
                    // of the space the arrows leave free.
                    weightSum = checkoutSteps.size.toFloat()
                    for (index in checkoutSteps.indices) {
                        val checkoutFlowStep = inflateLayout(
                            R.layout.template_checkout_flow_step_view, null, false
                        )
                        // The step is inflated without a parent, so its layout params are set
                        // here. A width of 0 with weight 1 makes every step share the width
                        // equally.
                        checkoutFlowStep.layoutParams =
                            LinearLayout.LayoutParams(
                                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                            )
                        checkoutFlowStep.findViewById<TextView>(R.id.tvStepCheckoutFlow).text =
                            checkoutSteps[index].stepName
                        with(requestManager) {
                            val imageView =
                                checkoutFlowStep.findViewById<ImageView>(R.id.ivIconCheckoutFlow)
                            val isThemeDark = isDarkMode()
                            if (isThemeDark)
                                loadImage(imageView, checkoutSteps[index].logoDark)
                            else
                                loadImage(imageView, checkoutSteps[index].logoLight)
                        }
                        addView(checkoutFlowStep)
                        // Arrows go only between steps, so n steps get n-1 arrows, and a single
                        // step gets none.
                        if (index < checkoutSteps.size - 1)
                            addView(
                                inflateLayout(
                                    R.layout.template_checkout_flow_arrow_view,
                                    binding.llStepContainer, false
                                )
                            )
                    }
                }
            }
        }
    }

    private fun ImageRequestManager.loadImage(imageView: ImageView, url: String) {
        load(url)
            .p(R.drawable.ic_empty)
            .e(m_2.a)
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
                showToast(viewEffect.message)
            }
        }
    }

    override fun getViewModel(): MerchantDetailsActVM = viewModel
}
