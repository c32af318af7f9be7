package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.text.SpannableString
import android.text.style.UnderlineSpan
import androidx.lifecycle.SavedStateHandle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import base.BaseViewModel
import com.evdevio.walnut.app.api.MerchantSearch
import com.evdevio.walnut.app.apimodels.ApiPfmMMerchant
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CategoryInfoBase
import com.evdevio.walnut.app.components.LocalMerchant
import com.evdevio.walnut.app.components.Statement
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.repository.TransactionRepository
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.utility.AppUtils
import logging.AppLogger
import merchantlist.MerchantListHelper
import text.TextUtils2
import txndetails.MerchantActionHandler
import txndetails.PFMTransactionDetailsState
import java.io.File
import java.util.Locale
import java.util.Random

class PFMTransactionDetailsVM(
    val application: Application,
    val savedState: SavedStateHandle,
    val prefs: SharedPreferences,
    val database: WalnutDatabase,
    val upswingManager: UpswingClient
) : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, ActionSource>(application) {

  var isUpdated: Boolean = false
  var statement: Statement? = null
  var hasPendingChanges: Boolean = false
  var accountUuid: String? = null
  var account: Account? = null
  var startDay: Int = 0
  var endDay: Int = 0
  var startDate: Long = 0L
  var isMerchantListVisible: Boolean = false
  var isSearchingMerchants: Boolean = false
  var imageFile: File? = null
  var imagePath: String? = null
  var notes: String? = null
  var amountText: String? = null
  var isEditMode: Boolean = false
  var transaction: Transaction? = null
  var originalTransaction: Transaction? = null
  var parentTransaction: Transaction? = null
  var parentStatement: Statement? = null

  val logTag: String = "PFMTransactionDetailsVM"
  val analytics: LocalBroadcastManager = LocalBroadcastManager.getInstance(application)
  val random = Random()
  /**
   * One colour is picked at random from mediatorCategoryColors when the view model is created and
   * is kept for its whole life.
   */
  var mediatorColor: Int =
    CategoryInfoBase.mediatorCategoryColors[random.nextInt(CategoryInfoBase.mediatorCategoryColors.size)]
  var isFirstLoad: Boolean = true

  val uiEventHandler: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Either update broadcast reloads the shown transaction from its uuid. Broadcasts that
      // arrive before a transaction is in the view state are ignored.
      if ("walnut.app.WALNUT_UPDATE" == intent.action || intent.action == "walnut.app.WALNUT_UPDATE_SPLIT") {
        AppLogger.log(logTag, "mWalnutReceiver : walnut.app.WALNUT_UPDATE")
        if (viewState.txn != null) {
          loadTransaction(viewState.txn!!.uuid, null)
        }
      }
    }
  }

  var screenTag: String? = savedState.get<String>("TxnUUID")

  val merchantSearchListener: MerchantSearch.Listener = object : MerchantSearch.Listener {
    override fun onError(merchantSearch: MerchantSearch, txn: Transaction, errorMsg: String) {
      AppLogger.log(logTag, "onError")
      // 8 is View.GONE, so the progress indicator is hidden before the list is shown.
      updateState(viewState.copy(merchantProgressVisibility = 8))
      // The list starts empty, so the local entry, if one can be built, is the only merchant shown
      // next to the error.
      val merchants = ArrayList<LocalMerchant>()
      val hasLocalMerchant = addLocalMerchant(this@PFMTransactionDetailsVM, merchants)
      postEvent(
        PFMTransactionDetailsEvent.ShowMerchantsEvent(
          txn, merchantSearch.query, merchantListHelper, merchants, errorMsg, hasLocalMerchant,
          merchantActionHandler, merchantListVisibilityHandler
        )
      )
      if (txn.isNotCategorised()) {
        updateState(viewState.copy(categoryLoading = false))
      }
      isSearchingMerchants = false
    }

    override fun onResults(merchantSearch: MerchantSearch, txn: Transaction, merchants: ArrayList<LocalMerchant>?) {
      var merchantList = merchants
      AppLogger.log(logTag, "onResults")
      updateState(viewState.copy(merchantProgressVisibility = 8))
      if (merchants == null || merchants.size == 0) {
        TransactionRepository.getInstance()
      }
      val currentTxn = viewState.txn!!
      val tag = logTag
      // A merchant whose name matches the transaction's place name or alternate name means the place is already listed
      var hasPlace = false
      if (merchants != null) {
        for (merchant in merchants) {
          AppLogger.log(tag, " name : " + merchant.name + " > " + currentTxn.placeName + " " + currentTxn.placeAlternateName)
          if (TextUtils2.isNotEmpty(currentTxn.placeName)
            && currentTxn.placeName.lowercase(Locale.ROOT) == merchant.name?.lowercase(Locale.ROOT)
          ) {
            hasPlace = true
            break
          }
          if (!TextUtils2.isNotEmpty(currentTxn.placeAlternateName)) {
            continue
          }
          if (currentTxn.placeAlternateName.lowercase(Locale.getDefault()) == merchant.name?.lowercase(Locale.ROOT)) {
            hasPlace = true
            break
          }
        }
      }
      AppLogger.log(tag, " hasPlace : $hasPlace")
      AppLogger.log(tag, "above alt : " + txn.placeAlternateName + " place : " + txn.placeName + " pos : " + txn.pos)
      // The local entry is added only when the place is not already listed. For a non-null list it
      // is also skipped for payments. A null list with no matching place is replaced by a new list
      // holding just the local entry.
      val hasLocalMerchant: Boolean
      if (merchants != null) {
        hasLocalMerchant = if (hasPlace || txn.isTxnPayment()) {
          false
        } else {
          addLocalMerchant(this@PFMTransactionDetailsVM, merchants)
        }
      } else if (hasPlace) {
        hasLocalMerchant = false
      } else {
        merchantList = ArrayList()
        hasLocalMerchant = addLocalMerchant(this@PFMTransactionDetailsVM, merchantList)
      }
      if (merchantList != null) {
        AppLogger.log(tag, " merchants size : " + merchantList.size)
      }
      postEvent(
        PFMTransactionDetailsEvent.ShowMerchantsEvent(
          txn, merchantSearch.query, merchantListHelper, merchantList, "", hasLocalMerchant,
          merchantActionHandler, merchantListVisibilityHandler
        )
      )
      isSearchingMerchants = false
    }
  }

  init {
    // -1 means no id was passed. It is used only when no "TxnUUID" was saved, to look the uuid up
    // by id.
    val setStaFlag = savedState.get<Long>("StaTxnId") ?: -1L

    // An empty state is set first because loadTransaction and the code below read viewState.
    updateState(PFMTransactionDetailsState(0))

    val intentFilter = IntentFilter("walnut.app.WALNUT_UPDATE")
    intentFilter.addAction("walnut.app.WALNUT_UPDATE_SPLIT")
    analytics.registerReceiver(uiEventHandler, intentFilter)

    if (screenTag == null && setStaFlag != -1L) {
      screenTag = database.getTransaction(setStaFlag).uuid
    }
    screenTag?.let {
      loadTransaction(it, null)
      // Only debits without pending changes get the location action. placeLocation is preferred
      // over location. A point at exactly (90.0, 90.0) counts as no location, and either
      // coordinate differing makes it usable.
      viewState.txn?.let { txn ->
        if (!txn.isCredit() && !hasPendingChanges) {
          if (txn.placeLocation != null && (txn.placeLocation.latitude != 90.0 || txn.placeLocation.longitude != 90.0)) {
            updateState(viewState.copy(actionItemsList = buildActions(), txnLocation = txn.placeLocation, txnAddress = null))
          } else if (txn.location != null && (txn.location.latitude != 90.0 || txn.location.longitude != 90.0)) {
            updateState(viewState.copy(actionItemsList = buildActions(), txnLocation = txn.location, txnAddress = null))
          }
        }
      }
    }

    upswingManager.isLoading = false
    upswingManager.fetch(com.google.gson.internal.g_2.m(this), ApiSuccessCallback(this), ApiErrorCallback(this))
  }

  val merchantListHelper = MerchantListHelper(this)
  val merchantActionHandler = MerchantActionHandler(this)
  val merchantListVisibilityHandler: (Boolean) -> Unit = { isMerchantListVisible = it }

  companion object {

    @JvmStatic
    fun formatPlaceName(transaction: Transaction): CharSequence {
      // Falls back to pos when there is no place name. Either may still be null, and the !! below
      // then throws.
      val tnxPlace = transaction.placeName ?: transaction.pos

      // Credit names are never underlined.
      if (transaction.isCredit()) {
        return AppUtils.formatName(tnxPlace)
      }

      val fmtName: String
      // Only these transaction types with a pos get an underlined name. 18 is the type marked as
      // UPI in addLocalMerchant.
      if (transaction.txnType == 1 ||
        transaction.txnType == 2 ||
        transaction.txnType == 18 ||
        transaction.txnType == 16
      ) {
        if (transaction.hasPos()) {
          fmtName = AppUtils.formatName(tnxPlace!!)
          val str = SpannableString(fmtName)
          // The span end comes from the raw name, not the formatted one. If it runs past the
          // formatted text, the span is retried one character shorter.
          try {
            str.setSpan(UnderlineSpan(), 0, tnxPlace.length, 0)
          } catch (e: IndexOutOfBoundsException) {
            str.setSpan(UnderlineSpan(), 0, tnxPlace.length - 1, 0)
          }
          return str
        }
      }
      return AppUtils.formatName(tnxPlace!!)
    }

    @JvmStatic
    fun addLocalMerchant(vm: PFMTransactionDetailsVM, merchants: ArrayList<LocalMerchant>): Boolean {
      // Requires a loaded transaction in the view state.
      val currentTxn = vm.viewState.txn!!
      var hasLocalMerchant = false
      val customEntry = ApiPfmMMerchant()
      // Name priority: pos when it differs from the place name, then the alternate name when it
      // differs from the place name. When no branch matches, the name stays unset and nothing is
      // added.
      if (TextUtils2.isNotEmpty(currentTxn.placeName) && !vm.isPosSameAsPlaceName()) {
        customEntry.name = currentTxn.pos!!.uppercase(Locale.getDefault())
      } else if (TextUtils2.isNotEmpty(currentTxn.placeName)
        && TextUtils2.isNotEmpty(currentTxn.placeAlternateName)
        && !vm.isPlaceNameSameAsAlternate()
      ) {
        customEntry.name = currentTxn.placeAlternateName!!.uppercase(Locale.getDefault())
      } else if (vm.isPosSameAsPlaceName() && !vm.isPlaceNameSameAsAlternate()
        && (TextUtils2.isNotEmpty(currentTxn.placeAlternateName))
      ) {
        customEntry.name = currentTxn.placeAlternateName!!.uppercase(Locale.getDefault())
      }

      AppLogger.log(vm.logTag, " alt : " + currentTxn.placeAlternateName + " place : " + currentTxn.placeName + " pos : " + currentTxn.pos + " name : " + customEntry.name)
      if (TextUtils2.isNotEmpty(customEntry.name)) {
        customEntry.online = vm.hasPendingChanges
        customEntry.posname = currentTxn.pos
        customEntry.source = "walnutdb"
        customEntry.isUpiTxn = currentTxn.txnType == 18
        customEntry.categories = ArrayList()
        val customMerchant = LocalMerchant(customEntry)
        customMerchant.distance = 0.0F
        customMerchant.transaction = currentTxn

        // With a non-empty list the local entry goes second, so the first search result stays on
        // top. An empty list gets it as its only entry.
        if (merchants.size > 0) {
          merchants.add(1, customMerchant)
        } else {
          merchants.add(customMerchant)
        }
        hasLocalMerchant = true
      }
      // True only when an entry was inserted.
      return hasLocalMerchant
    }

    @JvmStatic
    fun viewStateOf(vm: PFMTransactionDetailsVM): PFMTransactionDetailsState {
      return vm.viewState
    }
  }
}
