package com.evdevio.walnut.app.pfm.showcredittxnscreen

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import androidx.core.content.FileProvider
import com.evdevio.walnut.app.api.MerchantSearch
import com.evdevio.walnut.app.components.CreditCategoryInfo
import com.evdevio.walnut.app.components.DebitCategoryInfo
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.repository.CreditCategoryRepository
import com.evdevio.walnut.app.repository.DebitCategoryRepository
import com.evdevio.walnut.app.utility.NumberFormatUtils
import analytics.AnalyticsTracker
import events.AnalyticsEvent
import permissions.PermissionHelper
import tasks.PhotoUploadTask
import txndetails.PFMTransactionDetailsState
import txndetails.PhotoUploadCallback
import utils.TextUtils2
import viewmodel.BaseViewModel
import java.io.File
import java.util.Random

class PFMTransactionDetailsVM(
  val app: Application,
  val database: WalnutDatabase
) : BaseViewModel<PFMTransactionDetailsState, PFMTransactionDetailsEvent, PFMTransactionDetailsAction>() {

  val TAG: String = javaClass.simpleName

  val mRandom = Random()

  var mPhotoFile: File? = null

  var photoUploadStarted = false

  var txnDataModified = false

  var linkedDebitTxn: Transaction? = null

  // Cleared once a merchant lookup has been started
  var canFetchMerchantInfo = true

  val apiCallback = MerchantSearchCallback()

  fun isPlaceNameSameAsAlternate(): Boolean {
    // Names are trimmed and compared ignoring case; isPosSameAsPlaceName compares without
    // trimming. Both throw if txn is null.
    return TextUtils2.hasText(currentState.txn!!.placeName) &&
      TextUtils2.hasText(currentState.txn!!.placeAlternateName) &&
      (currentState.txn!!.placeName.trim().equals(currentState.txn!!.placeAlternateName.trim(), ignoreCase = true))
  }

  fun isPosSameAsPlaceName(): Boolean {
    return TextUtils2.hasText(currentState.txn!!.pos) &&
      TextUtils2.hasText(currentState.txn!!.placeName) &&
      currentState.txn!!.pos.equals(currentState.txn!!.placeName, ignoreCase = true)
  }

  fun formatAmount(txn: Transaction): String {
    var amount: Double

    if (txn.isCredit) {
      amount = txn.amount
    } else {
      // Debits whose refundLinkedBy is 0, 5 or 6 show the full amount; any other value shows
      // amountAfterRefund. Credits always show the full amount.
      amount =
        if (txn.refundLinkedBy == 0
          || txn.refundLinkedBy == 5
          || txn.refundLinkedBy == 6
        ) {
          txn.amount
        } else {
          txn.amountAfterRefund
        }
    }

    val nf = NumberFormatUtils.getCurrencyFormat(app)

    return TextUtils2.cleanAmount(nf.format(amount))
  }

  fun launchCamera() {
    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

    val mPhotoFilePair = TextUtils2.photoFileFor(app, TAG, null)
    mPhotoFile = if (mPhotoFilePair != null) mPhotoFilePair.second else null
    // Without a photo file the camera gets no EXTRA_OUTPUT target.
    if (mPhotoFile != null) {
      val photoUri = FileProvider.b(app, mPhotoFile!!, app.packageName + ".fileprovider")
      cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
    }
    val events: PFMTransactionDetailsEvent

    var hasCameraIntent = false
    val cameraIntentList = app.packageManager
      .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
    if (cameraIntentList.size > 0) {
      hasCameraIntent = true
    }
    if (hasCameraIntent) {
      var permissionGranted = false
      if (PermissionHelper.checkSelfPermission(app, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED
      ) {
        permissionGranted = true
      }
      // Without the camera permission an OpenCamera event is sent in place of starting the
      // activity.
      if (!permissionGranted) {
        events = PFMTransactionDetailsEvent.OpenCamera(cameraIntent)
      } else {
        // Uses the same request code 4508 as launchGallery.
        events = PFMTransactionDetailsEvent.StartActivityEffect(cameraIntent, 4508)
      }
    } else {
      events = PFMTransactionDetailsEvent.ShowError("No Activity found")
    }
    sendEffect(events)
  }


  fun launchGallery() {
    val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
    galleryIntent.type = "image/*"

    val galleryIntentList = app.packageManager
      .queryIntentActivities(galleryIntent, PackageManager.MATCH_DEFAULT_ONLY)
    val events = if (galleryIntentList.size > 0) {
        PFMTransactionDetailsEvent.StartActivityEffect(galleryIntent, 4508)
      } else {
        PFMTransactionDetailsEvent.ShowError("No Activity found")
      }
    sendEffect(events)
  }

  fun applyCreditCategory(categoryInfo: CreditCategoryInfo) {
    val state = currentState
    // VISIBLE only for refund, reimbursement or rewards credits that have no linked debit
    // transaction; otherwise GONE.
    val skipRemove = if (linkedDebitTxn == null &&
      (categoryInfo.category == "walnut_refund" ||
        categoryInfo.category == "walnut_reimbursement" ||
        categoryInfo.category == "walnut_rewards")) View.VISIBLE else View.GONE

    val actions = buildActions(this, state.txn, skipRemove, 12)

    updateState(currentState.copy(
      creditCategory = categoryInfo,
      categoryBanner = CreditCategoryInfo.getCategoryBanner(categoryInfo),
      isIncome = categoryInfo.isIncome,
      skipBlockIgnore = skipRemove,
      actions = actions
    ))

    if (currentState.txn != null) {
      if (categoryInfo.category != currentState.txn!!.txnCategories) {
        updateState(currentState.copy(
          actionButtonIcon = R.drawable.ic_accept
        ))
        txnDataModified = true
      }

      // With no pos, the category name becomes the pos, so the transaction is changed in place and
      // the place label is rebuilt; a null place shows as an empty string.
      if (!currentState.txn!!.hasPos()) {
        currentState.txn!!.pos = categoryInfo.categoryName
        val placeState = currentState
        val place = formatPlaceName(currentState.txn!!)
        updateState(placeState.copy(
          txnPlace = place ?: ""
        ))
      }
    }

  }

  fun saveCreditCategory(categoryInfo: CreditCategoryInfo) {
    // If the category being saved is the one on screen, the screen falls back to walnut_credit,
    // matching the database rows reassigned just below.
    if (categoryInfo.category == currentState.creditCategory?.category) {
      val creditInfo = CreditCategoryRepository.getCategoryInfo(app, "walnut_credit")
      updateState(currentState.copy(
        creditCategory = creditInfo,
        categoryBanner = CreditCategoryInfo.getCategoryBanner(creditInfo)
      ))
    }

    database.replaceCreditCategory(categoryInfo.category, "walnut_credit")
    CreditCategoryRepository.saveCategoryInfo(app, categoryInfo)

    txnDataModified = true
  }

  fun applyDebitCategory(categoryInfo: DebitCategoryInfo) {
    updateState(currentState.copy(
      categoryBanner = DebitCategoryInfo.getCategoryBanner(categoryInfo),
      debitCategory = categoryInfo
    ))

    if (currentState.txn != null) {
      if (categoryInfo.category != currentState.txn!!.txnCategories) {
        updateState(currentState.copy(
          actionButtonIcon = R.drawable.ic_accept
        ))
        txnDataModified = true
      }
    }

  }

  fun removeDebitCategory(categoryInfo: DebitCategoryInfo) {
    if (categoryInfo.category == currentState.debitCategory?.category) {
      // Must be set before the lookup, which reads txnCategories.
      currentState.txn!!.txnCategories = "other"
      val debitInfo: DebitCategoryInfo = DebitCategoryRepository.getCategoryInfo(app, currentState.txn!!.txnCategories)
      updateState(currentState.copy(
        categoryBanner = DebitCategoryInfo.getCategoryBanner(debitInfo),
        debitCategory = debitInfo
      ))
    }
    // Things to remove the category and change it to other
    val categoryMap = DebitCategoryRepository.getInstance().getCategoryMap(app)

    categoryMap.remove(categoryInfo.category)
    DebitCategoryRepository.getInstance().saveCategoryMap(app, categoryMap)
    AnalyticsTracker.getInstance(app).track(
      AnalyticsEvent.CategoryRemoved(true)
    )

    // Transactions still tagged with the removed category are moved to "other" so none point at a
    // missing entry.
    database.replaceDebitCategory(categoryInfo.category, "other")
    DebitCategoryRepository.removeCategory(app, categoryInfo.category)

    txnDataModified = true
  }

  fun fetchTransactionInfo(txn: Transaction, forceRefresh: Boolean) {
    // The shared MerchantSearch lock serialises the check and the clearing of
    // canFetchMerchantInfo, so at most one lookup starts per view model; every later call only
    // hides the progress indicator.
    synchronized(MerchantSearch.lock) {
      // A forced refresh is skipped when pos is all digits; without forceRefresh any non-empty pos
      // qualifies.
      if (txn.hasPos() &&
        (!TextUtils.isDigitsOnly(txn.pos) || !forceRefresh) &&
        canFetchMerchantInfo
      ) {
        val key = app.getString(R.string.http_api_key)
        updateState(currentState.copy(
          progressVisibility = View.VISIBLE
        ))
        val mMerchantSearch = MerchantSearch(txn, apiCallback)
        mMerchantSearch.apiKey = key
        mMerchantSearch.forceRefresh = forceRefresh
        mMerchantSearch.execute(app)
        canFetchMerchantInfo = false
      } else {
        updateState(currentState.copy(
          progressVisibility = View.GONE
        ))
      }
    }
  }

  fun uploadPhoto() {
    // The flag is set before the task starts and is not reset here, so repeat calls start no
    // second upload.
    if (!photoUploadStarted) {
      photoUploadStarted = true
      updateState(currentState.copy(
        photoProgressVisibility = View.VISIBLE
      ))

      val serverPath = currentState.txn!!.txnPhotoServerPath
      val uuid = currentState.txn!!.uuid
      val photoFilePair = TextUtils2.photoFileFor(app, TAG, currentState.txn!!.txnPhotoServerPath)
      // Throws if photoFileFor returns null.
      val photoFile = photoFilePair!!.second
      val callback = PhotoUploadCallback(this)
      val task = PhotoUploadTask(
        app, serverPath,
        uuid, photoFile.path, callback
      )
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOfNulls<Void>(3))
    }
  }

}
