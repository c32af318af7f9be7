package com.evdevio.walnut.app.personalloan.smsbackupscreen

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Telephony
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.api.AxioApiInterface
import com.evdevio.walnut.app.apimodels.ApiW369MPayLaterDayZeroSMSBackupRequest
import com.evdevio.walnut.app.apimodels.ApiW369MPayLaterDayZeroSMSObject
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.components.Otp
import com.evdevio.walnut.app.utility.toErrorCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Backs up the phone's inbox for the day-zero credit check: reads the SMS inbox and sends it to
 * the server (pay_later_day_zero_sms_backup) in batches, reporting how many went in progressData.
 * The backup is done when every batch went; the analysis is complete when the server accepted the
 * last one.
 */
class DayZeroSmsBackupActVM(
    application: Application,
    private val api: AxioApiInterface
) : BaseViewModel<DayZeroSmsBackupState, ViewEffect, ViewEvent>(application) {

    /** Messages sent so far. */
    val progressData = MutableLiveData<Int>()
    private var started = false

    init {
        setState(DayZeroSmsBackupState())
    }

    fun onViewEvent(viewEvent: ViewEvent) {
        when (viewEvent) {
            is ViewEvent.ResumeAction -> if (!started) startBackup(viewEvent.activity)
            is ViewEvent.ActivityResultAction -> Unit
            is ViewEvent.PermissionResultAction ->
                if (viewEvent.isNoInternet) startBackup(null) else sendEffect(ViewEffect.FinishWithResultEffect(Activity.RESULT_CANCELED))
            ViewEvent.NextAction -> sendEffect(ViewEffect.FinishWithResultEffect(Activity.RESULT_OK))
        }
    }

    private fun startBackup(activity: Activity?) {
        val app = getApplication<Application>()
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (activity != null) sendEffect(ViewEffect.ShowInfoEffect)
            setState(DayZeroSmsBackupState(isError = true, errorRes = 2))
            return
        }
        started = true
        setState(DayZeroSmsBackupState())
        viewModelScope.launch {
            try {
                val inbox = withContext(Dispatchers.IO) { readInbox() }
                setState(currentState.copy(totalCount = inbox.size))
                val selfNumber = Otp.getSelf()?.number?.takeLast(10)
                val numberFound = selfNumber != null && inbox.any { it.body.contains(selfNumber) }
                val requestUUID = UUID.randomUUID().toString()
                var accepted = true
                var sent = 0
                for (batch in inbox.chunked(BATCH_SIZE).ifEmpty { listOf(emptyList()) }) {
                    val request = ApiW369MPayLaterDayZeroSMSBackupRequest()
                        .setAppVersion(app.packageManager.getPackageInfo(app.packageName, 0).versionName)
                        .setIsMobileNumberFoundInSms(numberFound)
                        .setRequestUUID(requestUUID)
                        .setSmsData(batch.map {
                            ApiW369MPayLaterDayZeroSMSObject().setSmsSender(it.sender).setSmsBody(it.body).setSmsDate(it.date)
                        })
                    accepted = withContext(Dispatchers.IO) { api.payLaterDayZeroSmsBackup(request) }.success == true
                    sent += batch.size
                    progressData.value = sent
                }
                setState(currentState.copy(isBackupDone = true, isAnalysisComplete = accepted))
            } catch (e: Exception) {
                started = false
                setState(currentState.copy(isError = true, errorRes = e.toErrorCode()))
            }
        }
    }

    private fun readInbox(): List<DayZeroSmsItem> {
        val items = ArrayList<DayZeroSmsItem>()
        getApplication<Application>().contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            null, null, Telephony.Sms.DATE + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                items.add(DayZeroSmsItem(cursor.getString(0) ?: "", cursor.getString(1) ?: "", cursor.getLong(2)))
            }
        }
        return items
    }

    private companion object {
        const val BATCH_SIZE = 100
    }
}
