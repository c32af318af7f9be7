/*
 * Every state change goes through updateState, which keeps the new value and passes it to the
 * onState callback that bind installed, so the screen that called bind last gets all updates. Both
 * the deposit load and the entry path run on the bound coroutine scope, so bind has to come first;
 * before it they do nothing. An entry checks READ_SMS first: without it the client only sends a
 * permission effect and waits for the screen to call again with the permission request's code.
 * After that it initiates the customer, builds the SDK intent and starts it for a result.
 * Repository failures become null and end the step quietly.
 */
package com.evdevio.walnut.app.upswingfdui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.evdevio.walnut.app.repository.UpswingRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import one.upswing.sdk.ui.UpswingActivity

/**
 * The fixed-deposit journey with the partner (Upswing), shared by the screens that offer it: it
 * loads the user's deposits (get_fd_config), and on an entry event checks the day-zero
 * permissions, makes the user the partner's customer (initiate_fd_customer) and opens the
 * partner SDK's screen (UpswingActivity) at the journey's page. The screen's view model binds its
 * state and effect handlers.
 */
class UpswingClient(private val application: Application, private val repository: UpswingRepository) {

    var isOnHomeScreen = false
    var checkActiveFdAccount = false
    var isLoading = false
    var isLaunched = false
    /** Set when the SDK's screen was opened; the screen that opened it refreshes once it is back. */
    var isSdkInitiated = false
    /** The partner's customer id, once initiated. */
    var subscriptionId: String? = null
        /**
         * Written only by enter, and only after initiation returned a non-null customer id; a
         * failed initiation keeps the earlier id.
         */
        private set

    /**
     * Null until bind; the `scope?.launch` calls are skipped while it is null, so refreshes and
     * entries before bind are dropped.
     */
    private var scope: CoroutineScope? = null
    /**
     * The defaults do nothing, so states and effects produced before bind are lost rather than
     * queued.
     */
    private var onState: (UpswingFdDelegateState) -> Unit = {}
    private var onEffect: (UpswingFdDelegateEffect) -> Unit = {}
    /**
     * The last state sent; every update copies from it, so fields a step does not name keep their
     * values.
     */
    private var state = UpswingFdDelegateState()

    /**
     * A second bind replaces the scope and both callbacks; the earlier screen then gets nothing.
     */
    fun bind(scope: CoroutineScope, onState: (UpswingFdDelegateState) -> Unit, onEffect: (UpswingFdDelegateEffect) -> Unit) {
        this.scope = scope
        this.onState = onState
        this.onEffect = onEffect
        // Not forced, so the first load shows the spinner.
        refreshState(false)
    }

    /**
     * Returns the cached state and starts no load.
     */
    fun getCurrentState() = state

    /**
     * Stores first, then notifies, so a callback that reads getCurrentState sees the new value.
     */
    fun updateState(newState: UpswingFdDelegateState) {
        state = newState
        onState(newState)
    }

    /** Loads the user's deposits and the journey's status. */
    fun refreshState(force: Boolean) {
        scope?.launch {
            // A forced reload skips this step, so what is on screen stays up while the new data
            // loads.
            if (!force) updateState(state.copy(isLoading = true))
            // Any exception from the repository becomes null here.
            val details = runCatching { repository.getUpswingFdConfig() }.getOrNull()
            // The copy is taken after the load returns, so changes made meanwhile are kept. On
            // failure the old details stay but sdkStatus becomes null: a first load with status
            // "PENDING" followed by a failed reload leaves the deposits on screen and no status.
            updateState(state.copy(isLoading = false, details = details ?: state.details, sdkStatus = details?.let { UpswingSdkStatus(it.status) }))
        }
    }

    /**
     * The when covers every subclass of the sealed event type, so a new event type will not
     * compile until it is handled here.
     */
    fun handleEvent(event: UpswingFdDelegateEvent) {
        when (event) {
            is UpswingFdDelegateEvent.HandleUpswingFdEntryEvent -> enter(event)
            is UpswingFdDelegateEvent.StartIntent -> application.startActivity(event.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            UpswingFdDelegateEvent.Reload -> refreshState(true)
        }
    }

    /** The journey's dashboard. */
    fun handleLeftActionClick(context: Context) {
        // Opens the SDK screen directly, without the permission check, customer initiation or
        // deep-link extras that enter adds.
        context.startActivity(Intent(context, UpswingActivity::class.java))
    }

    /**
     * Runs twice when permission is missing: first with requestCode null, then again with the
     * day-zero code after the request.
     */
    private fun enter(event: UpswingFdDelegateEvent.HandleUpswingFdEntryEvent) {
        // A screen hands on every permission result; only the day-zero request's continues the entry.
        if (event.requestCode != null && event.requestCode != DAY_ZERO_REQUEST_CODE) return
        val smsAllowed = ContextCompat.checkSelfPermission(event.activity, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
        // Only the first call asks. After the request returns, the entry continues even if the
        // user denied: an event with requestCode 4817 and no READ_SMS passes this check because
        // requestCode is not null.
        if (!smsAllowed && event.requestCode == null) {
            onEffect(UpswingFdDelegateEffect.ShowDayZeroPermissionEffect(event.fragmentManager))
            return
        }
        // The loading flag is set before the call and cleared after it whatever the result, so the
        // spinner never stays on.
        scope?.launch {
            updateState(state.copy(isLoading = true))
            val customer = runCatching { repository.initiateFdCustomer() }.getOrNull()
            updateState(state.copy(isLoading = false))
            // A null customer or id ends the entry with no effect sent, so the screen gets no
            // error signal.
            if (customer?.customerId == null) return@launch
            subscriptionId = customer.customerId
            val intent = Intent(event.activity, UpswingActivity::class.java)
            // Without a deep link the intent carries no extras. A link without an "action" or
            // "redirect" query parameter puts a null extra.
            event.deeplinkUrl?.let { url ->
                val link = Uri.parse(url)
                intent.putExtra("start_upswing_act_via_deep_link", true)
                    .putExtra("deep_link_action", link.getQueryParameter("action"))
                    .putExtra("deep_link_web_route", link.getQueryParameter("redirect"))
            }
            // Both flags are set before the start and nothing here clears them.
            isLaunched = true
            isSdkInitiated = true
            (event.activity as? FragmentActivity)?.lifecycle?.addObserver(InitiatedUpswingFdSdkObserver(this@UpswingClient, event.activity))
            // The result comes back to this activity's onActivityResult under REQUEST_CODE.
            event.activity.startActivityForResult(intent, REQUEST_CODE)
            // Sent after the start, carrying the request code and the screen id from the event.
            onEffect(UpswingFdDelegateEffect.NoOp(REQUEST_CODE, event.parentView))
        }
    }

    /**
     * The entry event's requestCode must equal DAY_ZERO_REQUEST_CODE for the call made after the
     * permission request to go on. Any other non-null code ends enter at once.
     */
    private companion object {
        const val REQUEST_CODE = 4818
        const val DAY_ZERO_REQUEST_CODE = 4817
    }
}
