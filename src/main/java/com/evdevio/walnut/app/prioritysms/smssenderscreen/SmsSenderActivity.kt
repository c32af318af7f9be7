/*
 * Shows one account's SMS messages as a list with an in-list text search. onCreate resolves the
 * account from a "uuid" value, derives an accent color and icon, and wires up the adapter and
 * search controls. It then subscribes to the view model's publisher before calling getSms, so the
 * Clear, Sms and Done models it streams fill the shared smsList. The search text watcher scans
 * that same list for matching non-header bodies, keeps their indices in searchResultPositions and
 * hands the query to the adapter. onSaveInstanceState writes the uuid back so a recreated screen
 * reloads the same account.
 */
package com.evdevio.walnut.app.prioritysms.smssenderscreen

import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager

import logging.AppLogger

import com.evdevio.walnut.app.adapters.SmsAdapter
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.LCE
import com.evdevio.walnut.app.components.ShortSms
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.prioritysms.R
import com.evdevio.walnut.app.resources.ResourceHelper
import com.evdevio.walnut.app.utility.AppUtils
import com.google.android.material.snackbar.Snackbar

import analytics.AnalyticsTracker

import databinding.ActivitySmsSenderBinding

import extensions.gone
import extensions.visible

import events.EventsManager

import smsparser.SmsTransactionFinder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.Locale

class SmsSenderActivity : AppCompatActivity(),
    View.OnCreateContextMenuListener {

    private val TAG: String = "SmsSenderActivity"

    private val databaseLazy = lazy { WalnutDatabase.getInstance(this) }
    private val inputMethodManagerLazy =
        lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }
    /**
     * Created only on first use; onDestroy checks isInitialized, so a screen that finished early
     * never builds one just to dispose it.
     */
    private val disposablesLazy = lazy { CompositeDisposable() }

    private lateinit var account: Account
    /**
     * The adapter is built over this same list instance, so changes made by the subscriber reach
     * the adapter only when it is notified.
     */
    private val smsListLazy = lazy { arrayListOf<ShortSms>() }

    private lateinit var smsAdapter: SmsAdapter

    private var bankIconResId: Int? = null
    private var accentColor: Int = 0
    private var searchQuery: String? = null
    /**
     * -1 means no current result; any other value indexes searchResultPositions, not smsList.
     */
    private var searchIndex = -1
    private var placeholderDrawable: LayerDrawable? = null

    private lateinit var thankYouSnackbar: Snackbar

    private val searchResultPositions = ArrayList<Int>()

    /**
     * -1 is the sentinel for no message to bring into view; it is read from the "Id" extra.
     */
    private var targetSmsId = -1L

    private val viewModelProvider: ViewModelLazy<SmsSenderViewModel> =
        ViewModelLazy(SmsSenderViewModel::class, { viewModelStore },
            { defaultViewModelProviderFactory },
            { defaultViewModelCreationExtras })

    /**
     * Inflated with no parent and then passed to setContentView; it is read only from activity
     * callbacks and the main-thread subscriber, so no locking mode is used.
     */
    private val bindingLazy = lazy(LazyThreadSafetyMode.NONE) {
        ActivitySmsSenderBinding.bind(
            layoutInflater.inflate(
                R.layout.activity_sms_sender,
                null,
                false
            )
        )
    }
    private val binding: ActivitySmsSenderBinding by bindingLazy

    private lateinit var appSettings: EventsManager

    private val smsList: ArrayList<ShortSms> get() = smsListLazy.value

    private fun closeSearch() {
        // The watcher is detached first so that setText(null) in resetSearch does not fire
        // onTextChanged, which would rerun the scan and the button animation; it is attached again
        // at the end.
        binding.ASSSearchET.removeTextChangedListener(searchTextWatcher)
        binding.ASSSearchET.clearFocus()
        inputMethodManagerLazy.value.hideSoftInputFromWindow(binding.ASSSearchET.windowToken, 0)
        binding.ASSSearchContainer.gone()
        binding.ASSHeadingContainer.visible()
        resetSearch()
        binding.ASSSearchET.addTextChangedListener(searchTextWatcher)
        binding.ASSSearchResultLL.gone()
    }

    private fun resetSearch() {
        // Clears the query, the match list and the counter together, leaving searchIndex at -1
        // until the next non-empty query.
        searchQuery = null
        binding.ASSSearchET.setText(null)
        searchResultPositions.clear()
        searchIndex = -1
        smsAdapter.query = searchQuery
        smsAdapter.notifyDataSetChanged()
        binding.ASSSearchResultTV.text = null
    }

    private val searchBackListener: View.OnClickListener =
        SearchBackListener(this)

    private val searchClearListener: View.OnClickListener =
        SearchClearListener(this)

    private val searchNavigationListener: View.OnClickListener =
        SearchNavigationListener(this)

    private val searchTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // Trimming every character up to space removes whitespace and control characters, so
            // input of only spaces counts as empty.
            val text = charSequence.toString().trim { it <= ' ' }
            if (text.isNotEmpty()) {
                // Checking visibility means the button animates only when the text switches
                // between empty and non-empty, not on every keystroke.
                if (binding.ASSCancelSearch.visibility == View.INVISIBLE) {
                    animateSearchButton(true)
                }
            } else {
                if (binding.ASSCancelSearch.visibility == View.VISIBLE) {
                    animateSearchButton(false)
                }
            }
            // Empty text sets the query back to null, so the scan below is skipped and the adapter
            // receives null.
            if (text.isNotEmpty()) {
                searchQuery = text
            } else if (TextUtils.isEmpty(searchQuery) == false) {
                searchQuery = null
            }
            searchResultPositions.clear()
            if (TextUtils.isEmpty(searchQuery?.trim { it <= ' ' }) == false) {
                // Comparison lowercases both sides in the default locale and skips header rows.
                // Example: rows [header, "Hi", "hello"] with query "HI" give searchResultPositions
                // = [1].
                for (i in 0..<smsList.size) {
                    val tempSms = smsList[i]
                    if (!tempSms.isHeader && tempSms.body.lowercase(Locale.getDefault()).contains(
                            searchQuery!!.lowercase(Locale.getDefault())
                        )
                    ) {
                        searchResultPositions.add(i)
                    }
                }
            }
            if (searchResultPositions.isNotEmpty()) {
                binding.ASSSearchResultLL.visible()
                // Selection starts at the last match. With three matches searchIndex becomes 2,
                // the label reads "3/3 result count", and the list scrolls to
                // searchResultPositions[2].
                searchIndex = searchResultPositions.size - 1
                binding.ASSSearchResultTV.text =
                    "${searchIndex.plus(1)}/${searchResultPositions.size} result count"
                binding.ASSList.scrollToPosition(searchResultPositions[searchIndex])
            } else {
                binding.ASSSearchResultLL.gone()
                binding.ASSSearchResultTV.text = null
            }
            smsAdapter.query = searchQuery
            smsAdapter.notifyDataSetChanged()
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    private val itemListener: ItemListener<ShortSms> =
        ItemListener { view: View?, pos: Int, item: ShortSms ->

        }

    private val selectionListener: SelectionListener = SelectionListener(this)

    private fun animateSearchButton(open: Boolean) {
        // Opening scales the cancel button up and closing scales it down; SearchAnimationListener
        // receives the same open flag.
        val animResId = if (open) R.anim.fab_scale_up else R.anim.fab_scale_down
        val animation: Animation = AnimationUtils.loadAnimation(this, animResId)
        animation.setAnimationListener(SearchAnimationListener(this, open))
        animation.duration = 250L
        // Nothing starts once the activity is finishing.
        if (!isFinishing) {
            binding.ASSCancelSearch.startAnimation(animation)
        }
    }

    override fun onBackPressed() {
        AppLogger.log(TAG, "onBackPressed")
        // Back closes an open search first; the activity finishes only when no search is showing.
        if (binding.ASSSearchContainer.visibility == View.VISIBLE) {
            closeSearch()
        } else if (!isFinishing) {
            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        var uuid: String?
        uuid = if (savedInstanceState == null) {
            intent.getStringExtra("uuid")
        } else {
            savedInstanceState.getString("uuid")
        }
        targetSmsId = intent.getLongExtra("Id", -1L)

        val nullableAccount = databaseLazy.value.getAccountByUuid(uuid, false)
        // No account means the screen closes at once, before the subscription, adapter or binding
        // listeners are set up.
        if (nullableAccount == null) {
            finish()
            return
        }

        account = nullableAccount

        // The color comes from the first code point of the name, or 0 when the name is empty; for
        // example "HDFC" gives 72 ('H').
        val accountInitialCode: Int =
            if (account.name.isNotEmpty()) account.name.codePointAt(ZERO) else ZERO
        accentColor = ResourceHelper.getAccountColor(accountInitialCode, this)

        val accountNameUpperCase = account.name.trim { it <= ' ' }.uppercase(Locale.getDefault())
        bankIconResId = Account.getBankIconFromName(accountNameUpperCase, account.type)

        if (bankIconResId == null) {
            val accountNameTrimmed = if (account.name.isNotEmpty()) account.name else " "
            ResourceHelper.createTextDrawable(
                this, accentColor,
                accountNameTrimmed, 14F
            )
        }

        appSettings = AnalyticsTracker.getEventsManager(applicationContext)

        val toolbarBackgroundColor =
            ContextCompat.getColor(this, R.color.background_color_level0)
        // accentColor is replaced by its blend with the toolbar background, and that blended value
        // feeds the status bar, the toolbar, the placeholder tint and the adapter.
        accentColor = AppUtils.blendColors(this, toolbarBackgroundColor, accentColor)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = accentColor

        binding.ASSToolbarLL.setBackgroundColor(accentColor)
        binding.ASSTitle.text = account.displayName

        binding.ASSSearch.setOnClickListener(SearchClickListener(this))

        binding.ASSNumber.gone()

        if (bankIconResId != null) {
            // Once a bank icon is found, the title displayName is replaced by the trimmed account
            // name.
            binding.ASSIcon.setImageResource(bankIconResId!!)
            val accountNameTrimmed = account.name.trim { it <= ' ' }
            binding.ASSTitle.text = accountNameTrimmed
        } else {
            // Names longer than 9 characters get the user icon unless the type is 9. Names of 9 or
            // fewer characters always get the business icon; for example a 10-character name with
            // type 1 gets the user icon.
            if (account.name.length > 9) {
                if (account.type != 9) {
                    placeholderDrawable = ResourceHelper.getTintedDrawable(
                        R.drawable.ic_action_user_dark, this,
                        accentColor
                    )
                    binding.ASSIcon.setImageDrawable(placeholderDrawable)
                } else {
                    placeholderDrawable = ResourceHelper.getTintedDrawable(
                        R.drawable.ic_action_business_dark, this,
                        accentColor
                    )
                    binding.ASSIcon.setImageDrawable(placeholderDrawable)
                }
            } else {
                placeholderDrawable = ResourceHelper.getTintedDrawable(
                    R.drawable.ic_action_business_dark, this,
                    accentColor
                )
                binding.ASSIcon.setImageDrawable(placeholderDrawable)
            }
        }

        thankYouSnackbar = Snackbar.make(binding.ASSList, R.string.report_thank_you, Snackbar.LENGTH_LONG)

        val roundedCornersColor = ContextCompat.getColor(this, R.color.white)

        // The adapter receives the blended accent color and the shared smsList.
        smsAdapter = SmsAdapter(accentColor, roundedCornersColor, this, itemListener, smsList)

        binding.ASSList.adapter = smsAdapter
        val linearLayout = LinearLayoutManager(LinearLayoutManager.VERTICAL)
        // Stacking from the end fills the list from the bottom.
        linearLayout.setStackFromEnd(true)
        linearLayout.h = true
        binding.ASSList.layoutManager = linearLayout

        smsAdapter.selectionListener = selectionListener
        smsAdapter.navigationListener = searchNavigationListener

        binding.ASSSearchBackIV.setOnClickListener(SearchBackClickListener(this))
        binding.ASSSearchForwardIV.setOnClickListener(SearchForwardListener(this))
        binding.ASSCloseSearch.setOnClickListener(searchClearListener)
        binding.ASSCancelSearch.setOnClickListener(searchBackListener)

        // The subscription is kept in disposablesLazy and disposed in onDestroy; results are
        // delivered on the main thread.
        disposablesLazy.value.add(
            viewModelProvider.value.publisher
                .subscribeOn(zq.a_2.d)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LceConsumer {
                    // Clear and Sms only change smsList. The adapter refresh
                    // notifyDataSetChanged() and the scroll to the end run once, on Done.
                    if (it is LCE.Content) {
                        // Only Content states are handled; other LCE states are ignored.
                        val smsSenderActivityModel = it.data as SmsSenderActivityModel
                        if (smsSenderActivityModel is SmsSenderActivityModel.Clear) {
                            val list = smsList
                            list.clear()
                        } else if (smsSenderActivityModel is SmsSenderActivityModel.Sms) {
                            smsList.add(smsSenderActivityModel.sms)
                        } else if (smsSenderActivityModel is SmsSenderActivityModel.Done) {
                            smsAdapter.notifyDataSetChanged()
                            binding.ASSList.scrollToPosition(smsList.size - 1)
                            // At least two rows are needed because the second-to-last row is read
                            // below.
                            if (smsList.size > 1) {
                                // Bring the message the screen was opened for into view
                                if (targetSmsId != -1L) {
                                    var targetIndex = -1
                                    // Linear search by _id in which the first matching row wins;
                                    // when no row matches, targetIndex stays -1 and no extra
                                    // scroll happens.
                                    for (i in 0..<smsList.size) {
                                        val tmp = smsList[i]
                                        if (targetSmsId == tmp._id) {
                                            targetIndex = i
                                            break
                                        }
                                    }
                                    if (targetIndex != -1) {
                                        (binding.ASSList.layoutManager as LinearLayoutManager?)!!.i1(
                                            targetIndex,
                                            0
                                        )
                                        // A ScrollRunnable with the same index is posted 300 ms
                                        // later, after the immediate positioning call above.
                                        binding.ASSList.postDelayed(
                                            ScrollRunnable(
                                                this@SmsSenderActivity,
                                                targetIndex
                                            ), 300
                                        )
                                    }
                                }
                                // The title comes from the sender of the second-to-last row. An
                                // empty sender id or a missing sender map leaves the existing
                                // title unchanged.
                                val lastShortSms = smsList[smsList.size - 2]
                                val senderId = SmsTransactionFinder.getSenderId(
                                    this@SmsSenderActivity,
                                    lastShortSms.number
                                )
                                if (senderId.isNotEmpty()) {
                                    val senderMap = databaseLazy.value.getSenderMap(
                                        senderId.lowercase(Locale.getDefault())
                                    )
                                    if (senderMap != null) {
                                        binding.ASSTitle.text = senderMap.senderName
                                    }
                                }
                            }
                        }
                    }
                })
        )

        // Called only after subscribe above, so the subscriber is attached before loading is
        // requested.
        viewModelProvider.value.getSms(account)

        AppLogger.log(TAG, "Cancelling notification" + intent)
        if (intent != null) {
            // -1 means no notification to cancel. NotificationManager.cancel takes an Int, so
            // toInt keeps only the low 32 bits of the long.
            val notificationId = intent.getLongExtra("NotificationId", -1)
            AppLogger.log(TAG, "id $notificationId")
            if (notificationId != -1L) {
                val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(notificationId.toInt())
            }
        }
        binding.ASSClose.setOnClickListener(ItemCallback(this))
        // Reached only after the account lookup succeeds; the early finish path above returns
        // before this.
        setResult(RESULT_OK)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        AppLogger.logVerbose(TAG, "------- onCreateOptionsMenu------- ")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Avoids creating a CompositeDisposable only to dispose it, as when onCreate finished
        // early.
        if (disposablesLazy.isInitialized()) {
            disposablesLazy.value.dispose()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is the value onCreate reads back from savedInstanceState under the "uuid" key.
        outState.putString("uuid", account.uuid)
    }

    companion object {
        const val ZERO = 0
    }
}
