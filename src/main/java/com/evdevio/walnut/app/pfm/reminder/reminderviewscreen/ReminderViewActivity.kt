/*
 * Shows a list of reminders made of transactions, statements and events, and draws whatever
 * ReminderViewModel sends back. onCreate wires an adapter over the shared smsList and sends Init.
 * Each ReminderViewState is drawn by handleViewState, which refills that list and switches between
 * progress, empty and list views. One-off ReminderViewEffects go to handleViewEffect, which
 * scrolls, opens dialogs, starts activities or records a result. Clicks and dialog buttons become
 * ReminderViewEvents sent to the view model. The result stored from SetResult is handed back only
 * when finish runs.
 */
package com.evdevio.walnut.app.pfm.reminder.reminderviewscreen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import logging.AppLogger
import com.evdevio.walnut.app.adapters.RecurringTxnAdapter
import com.evdevio.walnut.app.components.Event
import com.evdevio.walnut.app.components.ShortSms
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.dialogs.DialogFactory
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen.AddNewReminderActivity
import com.evdevio.walnut.app.utility.DateHelper
import reminderui.ItemLongClickListener
import reminderui.ReminderViewState
import reminderui.AmountTextWatcher
import databinding.ActivityReminderViewBinding
import databinding.DialogBillAmountBinding
import ui.LinkDialogInterface
import ui.TextUtils2
import ui.TextUtils2.hide
import ui.TextUtils2.show
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import base.BaseActivity

class ReminderViewActivity: BaseActivity(false) {
    private val viewModel by viewModels<ReminderViewModel>()

    private val binding by lazy {
        ActivityReminderViewBinding.inflate(layoutInflater)
    }

    /**
     * The same list instance is given to the adapter, so it is changed in place and the adapter is
     * then notified. ScrollToUpcoming searches it too.
     */
    private val smsList = ArrayList<ShortSms>()
    private lateinit var reminderAdapter: RecurringTxnAdapter

    /**
     * Set only by the SetResult effect and passed to setResult in finish. If SetResult never
     * arrives, the caller gets code -100 with a null intent.
     */
    var resultIntent : Intent? = null
    var resultCode = -100

    /**
     * The open item dialog, or null. While it is non-null, further ShowItemDialog effects are
     * ignored, so at most one is shown at a time.
     */
    private var dialog: AlertDialog? = null
    //bill amount dialog
    private var amountEditText : EditText? = null
    /**
     * The bill amount dialog from ShowAmountDialog. The DismissDialog effect closes it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Assigned when the amount dialog is built. LinkTransaction does nothing until this and
     * amountEditText are set.
     */
    private var linkedToTextView: TextView? = null

    //region Listeners

    private val itemClickListener by lazy {
        // Each listener is lazy and only wraps the clicked View into an event for the view model.
        // All of the decisions are made there.
        View.OnClickListener {
            viewModel.onEvent(ReminderViewEvent.GoToItemView(it))
        }
    }
    private val itemLongClickListener by lazy {
        ItemLongClickListener(this)
    }
    private val dialogActionListener by lazy {
        View.OnClickListener {
            viewModel.onEvent(ReminderViewEvent.OnDialogAction(it))
        }
    }
    private val statementClickListener by lazy {
        View.OnClickListener {
            viewModel.onEvent(ReminderViewEvent.UpdateStatementAmount(it))
        }
    }
    // For recurring bills
    private val recurringClickListener by lazy {
        View.OnClickListener {
            viewModel.onEvent(ReminderViewEvent.GoToRecurringItemView(it))
        }
    }
    // For non recurring bills
    private val notRecurringClickListener by lazy {
        // Sends the same UpdateStatementAmount event as statementClickListener. The two differ
        // only in which adapter slot they fill.
        View.OnClickListener {
            viewModel.onEvent(ReminderViewEvent.UpdateStatementAmount(it))
        }
    }
    //endregion
    override fun handleViewEffect(viewEffect: Any) {
        // Any object that is not a ReminderViewEffect makes this cast throw ClassCastException.
        viewEffect as ReminderViewEffect
        when(viewEffect) {

            is ReminderViewEffect.ScrollToUpcoming -> {
                val now = Calendar.getInstance().also {
                    DateHelper.resetTime(it)
                }
                var scrollPosition = -1
                // Walks the list in order and stops at the first item whose date is on or before
                // today. Transactions use txnDate, while statements and events use dueDate. Other
                // ShortSms kinds are skipped. For example, with 5 items where only index 2 and
                // later are not after today, it scrolls to 2.
                for(sms in smsList) {
                    when (sms) {
                        is Transaction -> {
                            if(now.time >= sms.txnDate) {
                                scrollPosition = smsList.indexOf(sms)
                                break
                            }
                        }
                        is Statement -> {
                            if(now.time >= sms.dueDate) {
                                scrollPosition = smsList.indexOf(sms)
                                break
                            }
                        }
                        is Event -> {
                            if(now.time >= sms.dueDate) {
                                scrollPosition = smsList.indexOf(sms)
                                break
                            }
                        }
                    }
                }
                // When no item qualifies, it falls back to the last index. On an empty list that
                // gives -1.
                if (scrollPosition == -1) {
                    scrollPosition = smsList.size-1
                }
                // Skips the scroll when the target is the top row, already in view, or when the
                // list is empty, which filters out the -1 from above.
                if(scrollPosition != 0 && smsList.size > 0) {
                    binding.ARVReminderListView.scrollToPosition(scrollPosition)
                }
            }
            is ReminderViewEffect.SetResult -> {
                resultIntent = viewEffect.intent
                resultCode = viewEffect.code
            }
            is ReminderViewEffect.ShowErrorDialog -> {
                // A dialog is not shown while the activity is finishing, since its window is going
                // away.
                if (!isFinishing) {
                    val msg = getString(viewEffect.msgId)
                    val yes = getString(viewEffect.positiveButtonId)
                    val no = getString(viewEffect.negativeButtonId)
                    TextUtils2.showAlertDialog(this, null, msg, yes, no, false, object: TextUtils2.Result{
                        override fun onResult(which: Int) {
                            // Only a result value of 1 reaches the view model's listener. Any
                            // other value just closes the dialog.
                            if (which == 1) {
                                viewEffect.errorDialogListener.onResult(which)
                            }
                        }
                    })
                }
            }
            is ReminderViewEffect.ShowMessageDialog -> {
                if (!isFinishing) {
                    val title = getString(viewEffect.titleId)
                    val msg = getString(viewEffect.messageId)
                    val yes = getString(viewEffect.positiveButtonId)
                    TextUtils2.showAlertDialog(this, title, msg, yes, null, false, object: TextUtils2.Result{
                        override fun onResult(which: Int) {
                            if (which == 1) {
                                viewEffect.messageDialogListener.onResult(which)
                            }
                        }
                    })
                }
            }
            is ReminderViewEffect.ShowItemDialog -> {
                // DialogFactory builds the dialog from an id and a payload, and its buttons feed
                // dialogActionListener.
                if(dialog == null) {
                    dialog = DialogFactory.create(
                        this,
                        viewEffect.dialogId,
                        dialogActionListener,
                        viewEffect.obj
                    )
                    // Clearing the field on dismiss lets the next ShowItemDialog open a new
                    // dialog. The view model is told as well.
                    dialog?.setOnDismissListener {
                        dialog = null
                        viewModel.onEvent(ReminderViewEvent.DismissItemDialog)
                    }
                }
            }
            is ReminderViewEffect.LinkTransaction -> {
                // Acts only after the amount dialog has been built. Otherwise the effect is
                // dropped.
                if(amountEditText != null && linkedToTextView != null) {
                    amountEditText?.setText(viewEffect.transaction.amount.toString())
                    // The doubled quote is a literal apostrophe in SimpleDateFormat, so a date
                    // prints like 05'Mar.
                    val sdf = SimpleDateFormat("dd''MMM", Locale.US)
                    val calendar = viewEffect.transaction.txnDate
                    val placeTxnDateStr: String = sdf.format(calendar.getTime())
                    linkedToTextView?.text =
                        getString(
                            R.string.linked_to,
                            viewEffect.transaction.placeName,
                            placeTxnDateStr
                        )
                    linkedToTextView?.visibility = View.VISIBLE
                    // Once a transaction is linked, an AmountTextWatcher tied to this activity
                    // also watches the amount field.
                    amountEditText?.addTextChangedListener(AmountTextWatcher(this))
                }
            }
            is ReminderViewEffect.ShowConfirmDialog -> {
                if(!isFinishing) {
                    val msg = getString(viewEffect.msgId)
                    val yes = getString(viewEffect.positiveButtonId)
                    val no = getString(viewEffect.negativeButtonId)
                    TextUtils2.showAlertDialog(this, null, msg, yes, no, false, object: TextUtils2.Result{
                        override fun onResult(which: Int) {
                            if (which == 1) {
                                viewEffect.confirmDialogListener.onResult(which)
                            }
                        }
                    })
                }
            }
            is ReminderViewEffect.ShowAmountDialog -> {
                if(!isFinishing) {
                    // Builds the amount dialog by hand. The field references are kept so that
                    // later LinkTransaction and DismissDialog effects can reach it.
                    val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    val dialogView = DialogBillAmountBinding.inflate(LayoutInflater.from(this))
                    amountEditText = dialogView.BADAmount
                    amountEditText?.let {
                        it.addTextChangedListener(
                            viewEffect.amountWatcherProvider.getAmountWatcher(it, 7, 2)
                        )
                    }
                    val actionCancel = dialogView.BADCancel
                    val actionDone = dialogView.BADDone
                    val action_link = dialogView.BADLink
                    linkedToTextView = dialogView.BADLinkedTo
                    builder.setView(dialogView.root)

                    // Statement type 17 gets the amount-received hint and the link-a-txn label.
                    // Every other type gets the amount-paid hint and the plain link label.
                    if (viewEffect.statement.getStmtType() == 17) {
                        dialogView.BADAmountLayout.hint = getString(R.string.enter_amount_received)
                        action_link.setText(R.string.link_a_txn)
                    } else {
                        dialogView.BADAmountLayout.hint = getString(R.string.enter_amount_paid)
                        action_link.setText(R.string.link)
                    }
                    // the keyboard action submits the same way as the done button
                    amountEditText?.setOnEditorActionListener { _, _, _ ->
                        actionDone.performClick()
                    }
                    // Done does not close the dialog itself. It stays open until the view model
                    // sends DismissDialog.
                    actionDone.setOnClickListener {
                        viewModel.onEvent(ReminderViewEvent.PayAmountCallback(viewEffect.statement))
                    }
                    // The link button reuses the long-click event with this statement, so linking
                    // follows the same path as a long press on the item.
                    action_link.setOnClickListener {
                        viewModel.onEvent(ReminderViewEvent.ItemLongClickCallback(viewEffect.statement))
                    }
                    // Cancel does not dismiss directly either. The view model decides and answers
                    // with DismissDialog.
                    actionCancel.setOnClickListener {
                        viewModel.onEvent(ReminderViewEvent.DismissAmountDialog)
                    }
                    // show() returns the dialog, which is kept so DismissDialog can close it.
                    alertDialog = builder.show()
                }
            }
            is ReminderViewEffect.StartActivity -> {
                // The result comes back through onActivityResult and is forwarded to the view
                // model.
                startActivityForResult(viewEffect.intent, viewEffect.requestCode)
            }
            is ReminderViewEffect.ShowLinkDialog -> {
                if(!isFinishing) {
                    val msg = getString(R.string.do_you_wish_link_transaction)
                    val yes = getString(R.string.link)
                    val no = getString(R.string.no)
                    // Closing the dialog and pressing the negative button both send
                    // DismissLinkTxnDialog. Only the positive button carries the sms on to
                    // ShowLinkTxnDialog.
                    TextUtils2.showOptionsDialog(this, null, msg, yes, no, true, true,
                        object: LinkDialogInterface{
                            override fun dismiss() {
                                viewModel.onEvent(ReminderViewEvent.DismissLinkTxnDialog)
                            }

                            override fun onPositiveButtonClick() {
                                viewModel.onEvent(ReminderViewEvent.ShowLinkTxnDialog(viewEffect.sms))
                            }

                            override fun onNegativeButtonClick() {
                                viewModel.onEvent(ReminderViewEvent.DismissLinkTxnDialog)
                            }
                        }
                    )
                }
            }
            is ReminderViewEffect.DismissDialog -> {
                // Closes only the amount dialog. The item dialog in the dialog field is not
                // touched.
                alertDialog?.dismiss()
            }
            is ReminderViewEffect.ShowMessage -> {
                TextUtils2.showMessage(this, viewEffect.message)
            }
        }
    }

    override fun handleViewState(viewState: Any) {
        viewState as ReminderViewState
        // While loading, both the list and the empty state are hidden, so only the progress view
        // shows.
        if(viewState.isLoading) {
            binding.ARVProgress.show()
            binding.ARVNoReminderESLL.hide()
            binding.ARVReminderListView.hide()
        }
        else{
            // The whole list is replaced and fully redrawn with notifyDataSetChanged.
            if(viewState.reminderList.size > 0){
                smsList.clear()
                smsList.addAll(viewState.reminderList)
                reminderAdapter.notifyDataSetChanged()
                binding.ARVProgress.hide()
                binding.ARVNoReminderESLL.hide()
                binding.ARVReminderListView.show()
            }
            else{
                binding.ARVProgress.hide()
                binding.ARVNoReminderESLL.show()
                binding.ARVReminderListView.hide()
            }
        }
    }

    override fun finish() {
        // The result must be set before super.finish(), because it is only read when the activity
        // finishes.
        setResult(resultCode, resultIntent)
        super.finish()
    }

    override fun provideViewModel(): ReminderViewModel {
        return viewModel
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result, including from AddNewReminderActivity with request code 4446, goes to the
        // view model with its codes and data unchanged.
        viewModel.onEvent(ReminderViewEvent.ActivityResult(requestCode, resultCode, data))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Clearing the translucent flag lets the status bar take the solid colour set on the next
        // line.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.home_layout_top)
        val toolbar = binding.ARVToolbar.root
        toolbar.setPadding(0, 0, 0, 0)
        toolbar.setBackgroundDrawable(toolbar.resources.getDrawable(R.drawable.home_bg))
        setSupportActionBar(toolbar)
        binding.ARVToolbar.title.text = getString(R.string.reminder)
        binding.ARVToolbar.subTitle.hide()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //RecyclerView
        reminderAdapter = RecurringTxnAdapter(
            this, smsList, itemClickListener,
            itemLongClickListener, statementClickListener
        ).also {
            // Picks the full-screen item layouts for statements, events and recurring
            // transactions.
            it.setStyles(
                stmtStyle = R.layout.list_sms_stmt_view_fullscreen,
                eventStyle = R.layout.list_sms_event_view_fullscreen,
                recurringStyle = R.layout.list_recurring_txn_view_for_mix_fullscreen
            )
            it.setRecurringTxnListeners(
                recurringClickListener,
                notRecurringClickListener
            )
        }
        binding.ARVReminderListView.layoutManager = LinearLayoutManager(this,
            LinearLayoutManager.VERTICAL, false)
        binding.ARVReminderListView.adapter = reminderAdapter
        // Starts loading. Its states and effects come back through handleViewState and
        // handleViewEffect.
        viewModel.onEvent(ReminderViewEvent.Init)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        AppLogger.log(
            "ReminderViewActivity",
            "------- onCreateOptionsMenu------- "
        )
        menuInflater.inflate(R.menu.reminder_view, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when(item.itemId) {
            // The up arrow goes through finish, so the stored result is still delivered.
            android.R.id.home -> {
                finish()
                true
            }
            R.id.action_addBill -> {
                // The Origin extra is set to the string "ReminderViewActivity" for
                // AddNewReminderActivity.
                val intent = Intent(this, AddNewReminderActivity::class.java).also {
                    it.putExtra("Origin", "ReminderViewActivity")
                }
                // The new reminder's result returns through onActivityResult under request code
                // 4446. The return value is whatever the superclass reports.
                startActivityForResult(intent, 4446)
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
