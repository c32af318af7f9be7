package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryRepository
import com.evdevio.walnut.app.utility.NumberFormatUtils
import java.util.Calendar

// The transaction details screen's dialogs. What each shows comes with it when it is made; the
// buttons run the listeners the screen sets, after the dialog closes.

/** Deleting a spend split with a group: delete it here, from the group too ("both"), or cancel. */
class DeleteDebitTxnConfirmationBSD : DialogFragment() {
    private var onCancel: () -> Unit = {}
    private var onDelete: () -> Unit = {}
    private var onDeleteBoth: () -> Unit = {}

    fun setCancelButtonClickListener(listener: () -> Unit) {
        onCancel = listener
    }

    fun setDeleteButtonClickListener(listener: () -> Unit) {
        onDelete = listener
    }

    fun setDeleteBothButtonClickListener(listener: () -> Unit) {
        onDeleteBoth = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_transaction_confirmation)
            .setMessage(args.getString("message"))
            .setPositiveButton(R.string.manual_txn_delete_pfm_details) { _, _ -> onDelete() }
            .setNeutralButton(getString(R.string.delete_both_pfm_details, args.getString("group_name"))) { _, _ -> onDeleteBoth() }
            .setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
            .create()
    }
}

/** The refunds linked to a spend: a tap opens one; the negative button links another. */
class DebitRefundTxnsBSD : DialogFragment() {
    var onTxnClick: (Transaction) -> Unit = {}
    var onLinkAnotherClick: () -> Unit = {}
    private var txnList: List<Transaction> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val format = NumberFormatUtils.getAmountFormat(requireContext())
        val rows = txnList.map { (it.placeNameOrPos ?: "") + "  " + format.format(it.amount) }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("message"))
            .setItems(rows) { _, which -> onTxnClick(txnList[which]) }
            .setNegativeButton(args.getString("negative_button_text")) { _, _ -> onLinkAnotherClick() }
            .setPositiveButton(args.getString("positive_button_text"), null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(message: String, txnList: List<Transaction>, negativeText: String, positiveText: String) =
            DebitRefundTxnsBSD().apply {
                this.txnList = txnList
                arguments = bundleOf("message" to message, "negative_button_text" to negativeText,
                    "positive_button_text" to positiveText)
            }
    }
}

/**
 * Edits the place, the amount (with its conversion rate for a foreign currency) and the date.
 * Save hands the edit to the screen's view model.
 */
class EditTransactionBSD : DialogFragment() {
    private val isDebit get() = requireArguments().getBoolean("isDebit")
    private val formattedDate get() = requireArguments().getString("formattedDate")
    private val txnCal get() = requireArguments().getSerializable("txnCal") as Calendar
    private val placeName get() = requireArguments().getString("placeName")
    private val amountS get() = requireArguments().getString("amountS")
    private val amountHint get() = requireArguments().getString("amountHint")
    private val amountConversionRate get() = requireArguments().getString("amountConversionRate")
    private val totalAmount get() = requireArguments().getString("totalAmount")
    private val onEdited get() = (requireActivity() as PFMTransactionDetailsActivity).viewModel::process

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val place = EditText(context).apply { setText(placeName); hint = getString(R.string.manual_txn_spent_at_pfm_details) }
        val amount = EditText(context).apply {
            setText(amountS)
            hint = getString(R.string.manual_txn_amount_pfm_details) + amountHint
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val rate = EditText(context).apply {
            setText(amountConversionRate)
            hint = getString(R.string.conversion_rate_pfm_details)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val date = txnCal.clone() as Calendar
        val dateText = TextView(context).apply {
            text = formattedDate
            setOnClickListener {
                DatePickerDialog(context, { _, year, month, day ->
                    date.set(year, month, day)
                    text = String.format("%02d/%02d/%d", day, month + 1, year)
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show()
            }
        }
        val total = TextView(context).apply { text = totalAmount }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(place)
            addView(amount)
            addView(rate)
            addView(total)
            addView(dateText)
        }
        return AlertDialog.Builder(context)
            .setTitle(if (isDebit) R.string.edit_spend_pfm_details else R.string.edit_income_pfm_details)
            .setView(layout)
            .setPositiveButton(R.string.manual_txn_save_pfm_details) { _, _ ->
                val newAmount = amount.text.toString().replace(",", "").toDoubleOrNull() ?: return@setPositiveButton
                val newRate = rate.text.toString().toDoubleOrNull() ?: 1.0
                onEdited(ActionSource.PlaceAndAmountEdited(
                    amount.text.toString() != amountS || rate.text.toString() != amountConversionRate,
                    place.text.toString().trim(), newAmount, date, if (newRate > 0) newRate else 1.0))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(isDebit: Boolean, formattedDate: String, txnCal: Calendar, placeName: String, amountS: String,
                        amountHint: String, amountConversionRate: String, totalAmount: String) =
            EditTransactionBSD().apply {
                arguments = bundleOf("isDebit" to isDebit, "formattedDate" to formattedDate, "txnCal" to txnCal,
                    "placeName" to placeName, "amountS" to amountS, "amountHint" to amountHint,
                    "amountConversionRate" to amountConversionRate, "totalAmount" to totalAmount)
            }
    }
}

/**
 * The other transactions of the same place, offered to take the same change: the ones ticked (all
 * at first) go to the selection callback; no leaves them as they are.
 */
class SimilarTxnsBSD : DialogFragment() {
    private var txnList: List<Transaction> = emptyList()
    private var onSelected: (List<Transaction>) -> Unit = {}
    private var onDismissed: () -> Unit = {}

    fun setOnTxnsSelectedCallback(callback: () -> Unit) {
        onSelected = { callback() }
    }

    fun setOnTxnsSelectedCallback(callback: (List<Transaction>) -> Unit) {
        onSelected = callback
    }

    fun setOnDismissCallback(callback: () -> Unit) {
        onDismissed = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val format = NumberFormatUtils.getAmountFormat(requireContext())
        val rows = txnList.map { (it.placeNameOrPos ?: "") + "  " + format.format(it.amount) }.toTypedArray()
        val checked = BooleanArray(rows.size) { true }
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString("message"))
            .setMultiChoiceItems(rows, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.yes) { _, _ -> onSelected(txnList.filterIndexed { i, _ -> checked[i] }) }
            .setNegativeButton(R.string.no) { _, _ -> onDismissed() }
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(txnList: List<Transaction>, message: String) = SimilarTxnsBSD().apply {
            this.txnList = txnList
            arguments = bundleOf("message" to message)
        }
    }
}

/**
 * The categories of money in (credit) or of spends: a tap picks one for the transaction; the last
 * row names a new one (in the colour given), which goes to onCategoryChosen to be added first.
 */
class CategoryChooserBSD : DialogFragment() {
    var onCategoryPicked: (CategoryInfoBase) -> Unit = {}
    var onCategoryChosen: (CategoryInfoBase) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val isCredit = requireArguments().getBoolean("isCredit")
        // The spends' categories are the program's own (R.array.category) and those the user added.
        val categories: List<CategoryInfoBase> = if (isCredit) {
            ArrayList(CreditCategoryRepository.loadAllCreditCategories(context).values)
        } else {
            val stored = DebitCategoryRepository.getCategoryMap(context)
            context.resources.getStringArray(com.evdevio.walnut.app.R.array.category).filter { it !in stored }
                .map { DebitCategoryRepository.getCategoryInfo(context, it) } + stored.values
        }
        val rows = (categories.map { it.categoryName } + getString(R.string.new_category)).toTypedArray()
        return AlertDialog.Builder(context)
            .setTitle(R.string.manual_txn_category_pfm_details)
            .setItems(rows) { _, which ->
                if (which < categories.size) onCategoryPicked(categories[which]) else askName(isCredit)
            }
            .create()
    }

    private fun askName(isCredit: Boolean) {
        val activity = requireActivity()
        val name = EditText(activity)
        AlertDialog.Builder(activity)
            .setTitle(R.string.new_category)
            .setView(name)
            .setPositiveButton(R.string.manual_txn_save_pfm_details) { _, _ ->
                val text = name.text.toString().trim()
                if (text.isEmpty()) return@setPositiveButton
                val info: CategoryInfoBase = if (isCredit) {
                    com.evdevio.walnut.app.components.CreditCategoryInfo.newInstanceNewCategory(activity)
                } else {
                    com.evdevio.walnut.app.components.DebitCategoryInfo.newInstanceNewCategory(activity)
                }
                info.category = text
                info.categoryName = text
                info.color = requireArguments().getInt("color")
                onCategoryChosen(info)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        @JvmStatic
        fun newInstance(isCredit: Boolean, color: Int) =
            CategoryChooserBSD().apply { arguments = bundleOf("isCredit" to isCredit, "color" to color) }
    }
}
