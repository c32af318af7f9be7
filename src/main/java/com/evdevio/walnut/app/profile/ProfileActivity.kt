/*
 * Shows the user's profile screen and passes every tap, lifecycle step and activity result to the
 * view model as a ProfileEvent. The view model answers with view states, which renderViewState
 * draws, and one-off effects, which handleViewEffect carries out. The activity keeps one piece of
 * its own state, the action string. A FinishEffect sets it, onSaveInstanceState saves it, onCreate
 * restores it, and finish turns it into the result returned to the caller. Effects start other
 * activities, show toasts, run callbacks or open the sign-out and theme dialogs, and each dialog
 * is guarded against being shown twice.
 */
package com.evdevio.walnut.app.profile

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import cn.AppLogger
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.repository.ProfileRepository
import com.evdevio.walnut.app.theme.ThemeDialogFragment
import ia.ProfileBinding
import javax.inject.Inject
import kd.BaseActivity
import kd.ProfileViewState
import kd.SignOutClickListener
import me.TextUtils2
import v9.ClevertapEvents
import x9.EventsManager

class ProfileActivity : BaseActivity<ProfileBinding, ProfileViewState, ProfileActVM, ProfileEvent, ProfileViewEffect>() {

    companion object {
        /**
         * Has the same value as Activity.RESULT_CANCELED, so a caller sees "no action chosen" as a
         * cancelled result.
         */
        const val RESULT_NONE = 0
    }

    @Inject
    lateinit var repository: ProfileRepository

    @Inject
    lateinit var preferences: EventsManager

    @Inject
    lateinit var analyticsTracker: ClevertapEvents

    /**
     * Null makes finish report RESULT_NONE with no data; a non-null value becomes the action of
     * the result intent. It survives recreation under the "Action" key.
     */
    private var action: String? = null
    /**
     * Kept so that repeated SignOutConfirmEffects reuse the open dialog instead of stacking new
     * ones.
     */
    private var signOutDialog: AlertDialog? = null

    override val viewModel: ProfileActVM by viewModels()

    /**
     * Inflated on first use, which is setContentView in onCreate; renderViewState then writes into
     * this same instance.
     */
    val binding: ProfileBinding by lazy { ProfileBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Only a recreated activity has a saved action; a fresh launch leaves it null.
        savedInstanceState?.let {
            action = it.getString("Action")
        }

        // Sent once per creation, recreation included, while onResume sends ScreenResumedEvent on
        // every resume.
        viewModel.handleViewEvent(ProfileEvent.ScreenOpenedEvent)

        // Each listener maps one view to one event; the view model decides what a click does.
        // tvEmail only fires while enabled, and renderViewState disables it once an email exists.
        binding.tvEmail.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.EmailClickedEvent) }
        binding.tvEditEmail.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.EditEmailClickedEvent) }
        binding.flBack.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.BackClickedEvent) }
        binding.ivW369Dashboard.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.W369CtaClickedEvent) }
        binding.llChatWithUs.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.ChatWithUsClickedEvent) }
        binding.llAboutWalnut.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.AboutClickedEvent) }
        binding.llAppPreferences.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.AppPreferencesClickedEvent) }
        binding.llSupport.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.SupportClickedEvent) }
        binding.llBlog.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.BlogClickedEvent) }
        binding.llDepositHelp.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.DepositClickedEvent) }
        binding.llExportData.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.ExportDataClickedEvent) }
        binding.llFAQ.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.FaqClickedEvent) }
        binding.llPrimeHelpFaq.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.PrimeFaqClickedEvent) }
        binding.llPrimeTransactions.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.PrimeTransactionsClickedEvent) }
        binding.llProfileAppearance.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.ThemesClickedEvent) }
        binding.llProfileLogout.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.LogoutClickedEvent) }
        binding.llRateUs.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.RateUsClickedEvent) }
        binding.llReportUndetectedSMS.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.ReportUndetectedSmsClickedEvent) }
        binding.llShare.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.ShareClickedEvent) }
        binding.llW369Bills.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.W369BillsClickedEvent) }
        binding.llW369HelpFaq.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.W369FaqClickedEvent) }
        binding.llNotifications.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.NotificationsClickedEvent) }
        binding.llWeeklySummary.setOnClickListener { viewModel.handleViewEvent(ProfileEvent.WeeklySummaryClickedEvent) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Raw codes and data are forwarded, including results of requests started by
        // ActivityResultEffect with a request code.
        viewModel.handleViewEvent(ProfileEvent.ActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // While not finishing it returns true without inflating any items; only while finishing
        // does it defer to the superclass.
        return if (isFinishing) {
            super.onCreateOptionsMenu(menu)
        } else true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun renderViewState(viewState: ProfileViewState) {
        binding.tvName.text = viewState.name
        // Only a null phone hides the view; an empty string still leaves it VISIBLE with blank
        // text.
        binding.tvPhoneNo.visibility = viewState.phone?.let { View.VISIBLE } ?: View.GONE
        binding.tvPhoneNo.text = viewState.phone

        // With an email, tvEmail shows it in normal style and is disabled, so only tvEditEmail
        // reacts to taps. With no email, it shows a bold prompt and stays clickable to send
        // EmailClickedEvent.
        if (TextUtils2.isNotEmpty(viewState.email)) {
            binding.tvEmail.text = viewState.email
            binding.tvEmail.setTypeface(binding.tvEmail.typeface, Typeface.NORMAL)
            binding.tvEmail.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color))
            binding.tvEditEmail.visibility = View.VISIBLE
            binding.tvEmail.isEnabled = false
        } else {
            binding.tvEmail.text = getString(R.string.add_email_id)
            binding.tvEmail.setTypeface(binding.tvEmail.typeface, Typeface.BOLD)
            binding.tvEmail.setTextColor(ContextCompat.getColor(this, R.color.available_credit_text_color))
            binding.tvEditEmail.visibility = View.GONE
            binding.tvEmail.isEnabled = true
        }

        binding.llWalnutPrime.visibility = if (viewState.showWalnutPrime) View.VISIBLE else View.GONE
        binding.llExpenseTracking.visibility = if (viewState.showExpenseTracking) View.VISIBLE else View.GONE

        // An empty or missing name hides the view even though its text was already set above.
        binding.tvName.visibility = if (TextUtils2.isNotEmpty(viewState.name)) View.VISIBLE else View.GONE
        binding.ivUserVerifiedIcon.visibility = if (viewState.isVerified) View.VISIBLE else View.GONE

        binding.tvVersion.text = viewState.version

        binding.llChatWithUs.visibility = if (viewState.showChatWithUs) View.VISIBLE else View.GONE
        binding.llSupport.visibility = if (viewState.showSupport) View.VISIBLE else View.GONE
        binding.llNotifications.visibility = if (viewState.showNotifications) View.VISIBLE else View.GONE
        binding.llDeposite.visibility = if (viewState.showDeposit) View.VISIBLE else View.GONE
    }

    override fun handleViewEffect(viewEffect: ProfileViewEffect) {
        when (viewEffect) {
            is ProfileViewEffect.ActivityResultEffect -> {
                val intent = viewEffect.intent
                // A non-null request code starts for a result, so the outcome comes back through
                // onActivityResult; null starts the activity plainly.
                viewEffect.requestCode?.let { startActivityForResult(intent, it) } ?: startActivity(intent)
            }
            is ProfileViewEffect.CallbackEffect -> {
                viewEffect.callback.run()
            }
            is ProfileViewEffect.OpenAppEffect -> {
                // If starting the target app throws anything, the fallback opens the store listing
                // for this app's own packageName.
                runCatching {
                    startActivity(viewEffect.intent)
                }.onFailure {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
                }
            }
            is ProfileViewEffect.ToastEffect -> {
                Toast.makeText(this, viewEffect.message, viewEffect.duration).show()
            }
            is ProfileViewEffect.OpenMailEffect -> {
                // A failure is only logged; the user sees no message.
                runCatching { startActivity(viewEffect.intent) }
                    .onFailure {
                        AppLogger.info("ProfileActivity", "No activity found to resolve ACTION_SENDTO action")
                    }
            }
            is ProfileViewEffect.FinishEffect -> {
                // The action is stored before finish so that finish can read it. When shouldFinish
                // is false, the action is kept for a later finish.
                action = viewEffect.action
                if (viewEffect.shouldFinish) finish()
            }
            is ProfileViewEffect.SignOutConfirmEffect -> {
                // Only build a new dialog when none is currently showing
                signOutDialog?.takeIf { it.isShowing } ?: {
                    // A dismissed dialog is replaced by a new one. Confirm hands this activity to
                    // SignOutClickListener, and Cancel has no listener, so it only dismisses.
                    signOutDialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setMessage(getString(R.string.msg_do_you_wish_to_sign_out))
                        .setTitle(getString(R.string.sign_out))
                        .setCancelable(true)
                        .setPositiveButton(R.string.confirm, SignOutClickListener(this))
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }.invoke()
            }
            is ProfileViewEffect.ThemeDialogEffect -> {
                // The tag lookup prevents a second dialog, including after recreation, when the
                // fragment manager restores the existing fragment.
                if (supportFragmentManager.findFragmentByTag("ThemeDialog") == null) {
                    // The flag passed in the arguments marks that the dialog was opened from this
                    // screen.
                    val bundle = Bundle().apply { putBoolean("is_from_profile", true) }
                    val fragment = ThemeDialogFragment().apply { arguments = bundle }
                    fragment.isCancelable = true
                    fragment.show(supportFragmentManager, "ThemeDialog")
                }
            }
        }
    }

    override fun finish() {
        // Every call to finish passes through here. For example, action "x" gives RESULT_OK with
        // an Intent whose action is "x", while a null action gives RESULT_NONE with no data.
        action?.let { setResult(RESULT_OK, Intent(it)) } ?: setResult(RESULT_NONE)
        super.finish()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate on first start and again each time the screen returns to the
        // foreground.
        viewModel.handleViewEvent(ProfileEvent.ScreenResumedEvent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so that onCreate can read it back when the activity is recreated.
        outState.putString("Action", action)
    }

}
