/*
 * Shows a dialog whose three texts come from the view model's state, and turns the view model's
 * queued effects into actions: a permission request through the host activity, or a dismissal.
 * Button taps become view events. On first creation the sheet also sends Initial and, when
 * newInstance was given a mode, DayZeroPermissionMode. Because the request goes through the
 * activity, this fragment never receives the result itself.
 */
package com.evdevio.walnut.app.personalloan.dayzeropermission

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.components.FirebaseRemoteConfigManager
import com.evdevio.walnut.app.repository.PersonalLoanRepository
import com.evdevio.walnut.app.utility.TextUtils2

/**
 * The day-zero permission sheet: tells why SMS, location and device permissions are needed and,
 * on Continue, asks for the missing ones through the activity behind it (which gets the result
 * under the request code of the mode: 4808 for the pay-later check, 4817 for a product's own check).
 */
class DayZeroPermissionFragment : DialogFragment() {

    enum class DayZeroPermissionMode { UpswingFd }

    /**
     * viewModels scopes the view model to this fragment, so it survives configuration changes; the
     * factory builds it from the application, not the activity.
     */
    private val viewModel: DayZeroPermFragVM by viewModels {
        viewModelFactory {
            initializer {
                val app = requireActivity().application
                DayZeroPermFragVM(app, TextUtils2.getPrefs(app), PersonalLoanRepository.getInstance(app), FirebaseRemoteConfigManager())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_day_zero_permission, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.viewStates().observe(viewLifecycleOwner) { state ->
            show(view.findViewById(R.id.tvSmsPermMessage), state.smsMessage)
            show(view.findViewById(R.id.tvLocationPermMessage), state.locationMessage)
            show(view.findViewById(R.id.tvDevicePermMessage), state.deviceMessage)
        }
        viewModel.effectSignal().observe(viewLifecycleOwner) {
            // The signal only wakes this loop. Effects are then taken until pollEffect returns
            // null, when the elvis breaks out, so several queued effects are handled in one pass.
            while (true) {
                when (val event = viewModel.pollEffect() ?: break) {
                    is PfmEvent.RequestPermissions -> {
                        // Asked on the activity, so the activity's onRequestPermissionsResult gets
                        // the answer; the sheet is dismissed right after and would not be there to
                        // receive it.
                        requireActivity().requestPermissions(event.permissions, event.requestCode)
                        dismiss()
                    }
                    PfmEvent.Finish, is PfmEvent.Navigate -> dismiss()
                }
            }
        }
        view.findViewById<View>(R.id.btnDayZeroContinue).setOnClickListener { viewModel.onViewEvent(DayZeroPermViewEvent.Continue) }
        view.findViewById<View>(R.id.ivDayZeroClose).setOnClickListener { viewModel.onViewEvent(DayZeroPermViewEvent.Close) }
        // After a recreation savedInstanceState is non-null, so the requests are not sent again.
        if (savedInstanceState == null) {
            viewModel.onViewEvent(DayZeroPermViewEvent.Request(requireActivity(), DayZeroPermContract.DayZeroPermissionArgs.Initial))
            // newInstance always puts MODE but stores null when no mode is given. getString then
            // returns null, and only Initial is sent.
            if (arguments?.getString(MODE) != null) {
                viewModel.onViewEvent(DayZeroPermViewEvent.Request(requireActivity(), DayZeroPermContract.DayZeroPermissionArgs.DayZeroPermissionMode))
            }
        }
    }

    /**
     * Taps outside do not close the dialog; only setCanceledOnTouchOutside is changed, so back can
     * still cancel it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = super.onCreateDialog(savedInstanceState).apply {
        setCanceledOnTouchOutside(false)
    }

    private fun show(text: TextView, message: String) {
        text.text = message
        // An empty message hides its text instead of leaving a blank row.
        text.isVisible = message.isNotEmpty()
    }

    companion object {
        private const val MODE = "DayZeroPermissionMode"

        /** The sheet for a product's own check (mode), or for the pay-later check (no mode). */
        fun newInstance(mode: DayZeroPermissionMode? = null) = DayZeroPermissionFragment().apply {
            // Stores the enum's name, e.g. UpswingFd; a null mode stores null under MODE.
            arguments = Bundle().apply { putString(MODE, mode?.name) }
        }
    }
}
