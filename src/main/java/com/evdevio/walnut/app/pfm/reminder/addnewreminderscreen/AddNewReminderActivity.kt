/*
 * Runs the add-reminder screen by turning each user event into an AddNewReminderAction for the
 * view model and redrawing the widgets from the state and one-shot effects it sends back. Click,
 * spinner and date-picker listeners read the trimmed name and amount fields at the moment of the
 * event and pass them with the action, so the view model gets the latest typed values.
 * handleViewState writes the state into the spinners, text fields and switches, and
 * handleViewEffect carries out navigation, dialogs, the date picker, results and bill-type list
 * refreshes. Init is sent last in onCreate, after every adapter and listener is set up. The
 * companion and RecurringTxnIntentBuilder build the intents that open the screen.
 */
package com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.evdevio.walnut.app.base.BaseActivity
import com.evdevio.walnut.app.adapters.BillTypeImageAdapter
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.utility.DatePickerHelper
import com.evdevio.walnut.app.utility.TextUtils2
import com.evdevio.walnut.app.databinding.AddNewReminderBinding
import com.evdevio.walnut.app.utility.AppLogger
import java.util.ArrayList
import java.util.Calendar

class AddNewReminderActivity : BaseActivity<AddNewReminderViewState, AddNewReminderViewEffect>() {
    companion object {
        const val DEFAULT_REQUEST_CODE = 0

        /** The reminder of the account (a recurring spend's), opened from the screen named by origin. */
        @JvmStatic
        fun newIntent(context: Context, account: Account?, txn: Transaction?, origin: String?): Intent =
            Intent(context, AddNewReminderActivity::class.java)
                .putExtra("AccountId", account?._id ?: -1)
                .putExtra("Origin", origin)
                .apply { if (txn != null) putExtra("StaTxnId", txn.get_id()) }
    }

    /**
     * Assigned in onCreate, so any ShowBillTypes effect must arrive after onCreate or the access
     * throws.
     */
    private lateinit var billTypeImageArrayAdapter: BillTypeImageAdapter

    /**
     * Filled by ShowBillTypes, index by index with billTypeImageResIds, so position i of each list
     * describes the same spinner entry.
     */
    private val billTypeNames: ArrayList<String> = arrayListOf()
    private val billTypeImageResIds: ArrayList<Int> = arrayListOf()
    /**
     * Gives the property's generated getter a different JVM name, because its default name,
     * getViewModel, would clash with the overridden getViewModel() below.
     */
    @get:JvmName("viewModelDelegate")
    private val viewModel: AddNewReminderViewModel by viewModels()
    override fun getViewModel() = viewModel
    /**
     * Inflated on first access, which is the setContentView call in onCreate; every listener reads
     * the views through this one instance.
     */
    val binding: AddNewReminderBinding by lazy { AddNewReminderBinding.inflate(layoutInflater) }

    /**
     * Sends the trimmed amount and name as typed; validation and saving are left to the view
     * model.
     */
    private val saveClickListener = View.OnClickListener {
        val amount = binding.etAmount.text.toString().trim()
        val reminderName = binding.etReminderName.text.toString().trim()
        viewModel.onAction(AddNewReminderAction.SaveClicked(amount, reminderName))
    }

    private val datePickerListener = object : DatePickerHelper.Listener {
        override fun onScheduledDateSelected(latestDate: Calendar?) {
            viewModel.onAction(AddNewReminderAction.DateSelected(latestDate))
        }
    }

    private val billTypeSelectedListener: ItemSelectedListener = object : ItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val name = binding.etReminderName.text.toString().trim()
            val amount = binding.etAmount.text.toString().trim()
            viewModel.onAction(AddNewReminderAction.BillTypeSelected(position, name, amount))
        }
    }

    private val cancelClickListener = View.OnClickListener {
        // Calls the superclass back handling directly, so Cancel closes the screen without the
        // BackPressed action that the override below sends.
        super.onBackPressed()
    }

    private val repeatCycleSelectedListener = object : ItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val name = binding.etReminderName.text.toString().trim()
            val amount = binding.etAmount.text.toString().trim()
            viewModel.onAction(AddNewReminderAction.RepeatCycleSelected(position, name, amount))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppLogger.log("AddNewReminderActivity", "------- onCreate------- ")
        val view = binding.root
        setContentView(view)

        ViewCompat.setBackground(binding.toolbar, ContextCompat.getDrawable(this, R.drawable.home_bg))
        // Android applies statusBarColor only once the translucent status flag is cleared, so the
        // flag is removed before the color is set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.home_layout_top)

        billTypeImageArrayAdapter = BillTypeImageAdapter(
            applicationContext,
            billTypeNames,
            billTypeImageResIds,
            ContextCompat.getColor(this, R.color.secondary_text_color)
        )
        // Colors are set on the adapter again after construction through its textColor and
        // iconTint properties.
        billTypeImageArrayAdapter.textColor = ContextCompat.getColor(this, R.color.secondary_text_color)
        billTypeImageArrayAdapter.iconTint = ContextCompat.getColor(this, R.color.icon_tint)
        binding.spinnerBillType.adapter = billTypeImageArrayAdapter
        binding.spinnerBillType.onItemSelectedListener = billTypeSelectedListener

        binding.llCreditReminderSwitch.setOnClickListener {
            viewModel.onAction(AddNewReminderAction.CreditSwitchClicked)
        }

        binding.ivBackArrowAddNewReminderAct.setOnClickListener {
            onBackPressed()
        }
        // etAmount's hint color is set here in code.
        binding.etAmount.setHintTextColor(resources.getColor(R.color.hint_text_color))

        binding.llDateContainer.setOnClickListener {
            viewModel.onAction(AddNewReminderAction.DateContainerClicked)
        }

        val array = ArrayAdapter.createFromResource(
            this,
            R.array.repeat_alarm_array,
            R.layout.spinner_item_basic
        )
        binding.spinnerRepeatCycle.adapter = array
        binding.spinnerRepeatCycle.onItemSelectedListener = repeatCycleSelectedListener

        binding.flCancelButton.setOnClickListener(cancelClickListener)

        binding.flDoneButton.setOnClickListener(saveClickListener)

        binding.llDebitReminderSwitch.setOnClickListener {
            viewModel.onAction(AddNewReminderAction.DebitSwitchClicked)
        }

        // Sent last so that any state or effects Init produces find the adapters and listeners
        // already installed; the intent action is "recurringTxn" when the screen is opened from
        // RecurringTxnIntentBuilder.
        viewModel.onAction(AddNewReminderAction.Init(intent.action))
    }

    override fun handleViewState(viewState: AddNewReminderViewState) {
        val amount = viewState.amount
        val isCredit = viewState.isCredit
        val billTypeId = viewState.billTypeId
        val repeatCycle = viewState.repeatCycle
        val dateText = viewState.dateText
        val reminderNameError = viewState.reminderNameError
        val reminderName = viewState.reminderName
        val reminderNameHint = viewState.reminderNameHint
        // Bill type ids map to spinner positions by whether the reminder is credit. Credit ids 1
        // to 6 go to positions 0, 2, 1, 3, 4, 5, so id 2 selects position 2 and id 3 selects
        // position 1. Debit ids 10 to 12 go to positions 0 to 2. Any other id leaves the current
        // selection unchanged.
        if (isCredit) {
            when (billTypeId) {
                1 -> binding.spinnerBillType.setSelection(0)
                2 -> binding.spinnerBillType.setSelection(2)
                3 -> binding.spinnerBillType.setSelection(1)
                4 -> binding.spinnerBillType.setSelection(3)
                5 -> binding.spinnerBillType.setSelection(4)
                6 -> binding.spinnerBillType.setSelection(5)
                else -> Unit
            }
        } else {
            when (billTypeId) {
                10 -> binding.spinnerBillType.setSelection(0)
                11 -> binding.spinnerBillType.setSelection(1)
                12 -> binding.spinnerBillType.setSelection(2)
                else -> Unit
            }
        }
        binding.spinnerRepeatCycle.setSelection(repeatCycle)
        binding.etReminderName.setText(reminderName)
        binding.etAmount.setText(amount)
        // Focus moves to the name field only when there is an error to show, and the error is then
        // set or cleared from the same value.
        if (reminderNameError != null) {
            binding.etReminderName.requestFocus()
        }
        binding.etReminderName.error = reminderNameError
        binding.tvDate.text = dateText

        // With isCredit true, the debit switch stays fully opaque and the credit switch is dimmed
        // to half. With isCredit false, the two are swapped.
        val amountTxt: View = binding.llDebitReminderSwitch
        val creditTxt: View = binding.llCreditReminderSwitch
        if (isCredit) {
            amountTxt.alpha = 1.0f
            creditTxt.alpha = 0.5f
        } else {
            amountTxt.alpha = 0.5f
            creditTxt.alpha = 1.0f
        }

        binding.etReminderName.hint = reminderNameHint
    }

    override fun handleViewEffect(viewEffect: AddNewReminderViewEffect) {
        when (viewEffect) {
            is AddNewReminderViewEffect.ShowDatePicker -> {
                val latestDate = viewEffect.calendar
                DatePickerHelper.showDatePicker(
                    this,
                    viewEffect.minDate,
                    viewEffect.maxDate,
                    latestDate,
                    datePickerListener
                )
            }

            is AddNewReminderViewEffect.NavigateBack -> {
                // Uses the superclass back handling because the overridden onBackPressed only
                // forwards to the view model and would loop back here.
                super.onBackPressed()
            }

            is AddNewReminderViewEffect.ShowDialog -> {
                val dialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle_AndroidX)
                dialog.setMessage(viewEffect.message)
                dialog.setPositiveButton(viewEffect.positiveText) { _, _ ->
                    viewModel.onAction(AddNewReminderAction.OkPageExit)
                }
                // An empty handler, so the negative button only closes the dialog and the user
                // stays on the screen.
                dialog.setNegativeButton(viewEffect.negativeText) { _, _ -> }
                val alertDialog = dialog.create()
                alertDialog.show()
            }

            is AddNewReminderViewEffect.Finish -> {
                finish()
            }

            is AddNewReminderViewEffect.SetResult -> {
                // Sets the result without closing the screen. The view model sends Finish as a
                // separate effect, so it controls the order of the two.
                setResult(viewEffect.resultCode, viewEffect.intent)
            }

            is AddNewReminderViewEffect.StartActivity -> {
                startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            }

            is AddNewReminderViewEffect.ShowToast -> {
                TextUtils2.showToast(this, viewEffect.message)
            }

            is AddNewReminderViewEffect.ShowBillTypes -> {
                // The lists are refilled in place, so the same list objects handed to the adapter
                // in onCreate are the ones updated, and then notifyDataSetChanged asks it to
                // redraw.
                billTypeNames.clear()
                billTypeNames.addAll(viewEffect.names)
                billTypeImageResIds.clear()
                billTypeImageResIds.addAll(viewEffect.resIds)
                billTypeImageArrayAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result, whatever its request code, is forwarded to the view model, which pairs it
        // with the StartActivity effect that asked for it.
        viewModel.onAction(AddNewReminderAction.ActivityResult(requestCode, resultCode, data))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        AppLogger.log("AddNewReminderActivity", "------- onSaveInstanceState------- ")
        // Sent before super.onSaveInstanceState, so the view model can store its state while the
        // activity is still saving.
        viewModel.onAction(AddNewReminderAction.SaveInstanceState)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // Does not close the screen itself. The view model checks the typed name and amount and
        // answers with NavigateBack, a ShowDialog confirmation or another effect.
        val reminderName = binding.etReminderName.text.toString().trim()
        val amount = binding.etAmount.text.toString().trim()
        viewModel.onAction(AddNewReminderAction.BackPressed(reminderName, amount))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up button goes through the same view-model check as the system
                // back button.
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    object RecurringTxnIntentBuilder {
        fun createRecurringTxnIntent(
            context: Context?,
            account: Account?,
            mTxn: Transaction,
            origin: String?
        ): Intent {

            val intent = Intent(context, AddNewReminderActivity::class.java)
            // Unlike newIntent, a null account leaves "AccountId" without the -1 default, and the
            // transaction is required.
            intent.putExtra("AccountId", account?.get_id())
            intent.putExtra("StaTxnId", mTxn.get_id())
            intent.putExtra("Origin", origin)
            intent.apply {
                putExtra("dayCycle", account?.clusterCycle)
                putExtra(
                    "recurringTxnAccountID",
                    mTxn.accountId
                )
                // This action is what onCreate passes on in the Init action, so it marks the
                // launch as coming from a recurring transaction.
                action = "recurringTxn"
            }.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            return intent
        }
    }
}
