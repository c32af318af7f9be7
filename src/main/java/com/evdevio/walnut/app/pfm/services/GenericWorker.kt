/*
 * Classifies how the user seems to earn, using the local transaction database, and records the
 * result as a Firebase Analytics user property. doWork takes a cutoff six months back and first
 * counts qualifying credits in the "walnut_salary" category since then; any match gives
 * "Salaried". Otherwise it groups large credits by account and calendar month, keeps months with
 * at least five, and counts those months per account. If the top account reaches three months the
 * result is "SelfEmployed", otherwise "Unknown". Exceptions are not caught, so success is returned
 * only after a property is set.
 */
package com.evdevio.walnut.app.pfm.services

import com.google.firebase.analytics.FirebaseAnalytics
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evdevio.walnut.app.database.QueryBuilders
import com.evdevio.walnut.app.database.TransactionDao
import com.evdevio.walnut.app.database.WalnutDatabase
import java.util.Calendar
import java.util.HashMap
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.utility.TextUtils2

class GenericWorker(val context: Context, parameterns: WorkerParameters): Worker(context, parameterns) {
    val tag = "GenericWorker"
    override fun doWork(): Result {
        AppLogger.debug(tag, "doWork Called")
        val walnutDatabase = WalnutDatabase.getInstance(context)
        val beforePreviousMonthCal = Calendar.getInstance()
        // The cutoff is computed once and concatenated as an epoch-millisecond number into both
        // selections below, so both queries look at the same window.
        beforePreviousMonthCal.add(Calendar.MONTH, -6)
        TextUtils2.clearTime(beforePreviousMonthCal)
        val aLimit = beforePreviousMonthCal.timeInMillis
        // Becomes true only when the salary count below is greater than zero, and it chooses
        // between the two classification branches.
        var b = false
        val transactionDao: TransactionDao = walnutDatabase.transactionDao
        // Counts salary-tagged credits since the limit, skipping flagged transactions
        val salarySelection = "walnutTransactions.type = 17 AND walnutTransactions.categories = ?  AND walnutTransactions.flags & 16 = 0  AND walnutTransactions.flags & 8 = 0  AND walnutTransactions.flags & 128 = 0  AND walnutTransactions.txnDate >= " +
                aLimit
        // Returns a single COUNT(*) row; the category value is bound through the selection
        // argument, while the cutoff is part of the SQL text.
        val cursor: Cursor? = transactionDao.database.query(
            "walnutTransactions",
            arrayOf("COUNT(*)"),
            salarySelection,
            arrayOf("walnut_salary"),
            null,
            null,
            null
        )
        if (cursor != null) {
            cursor.moveToFirst()
            // The isAfterLast check stops column 0 from being read when the cursor has no row.
            if (!cursor.isAfterLast && cursor.getInt(0) > 0) {
                b = true
            }
            cursor.close()
        }
        val tracker = FirebaseAnalytics.getInstance(context)

        if (b) {
            tracker.setUserProperty("CreditEmploymentDetected", "Salaried")
        } else {
            // Maps accountId to the number of calendar months in which that account had at least
            // five qualifying credits.
            var monthlyEntryTransactionCount = HashMap<Int, Int>()
            // Months per account with at least 5 credits of 5000 or more
            val monthlySelection = "walnutTransactions.type = 17 AND walnutTransactions.flags & 16 = 0  AND walnutTransactions.flags & 8 = 0  AND walnutTransactions.flags & 128 = 0  AND walnutTransactions.txnDate >= " +
                    aLimit +
                    " AND walnutTransactions.amount >= 5000 AND walnutAccounts.enabled = 1  AND walnutAccounts.type IN ( 1,2)"
            // The join lets the selection filter on the account's enabled flag and its type (1 or
            // 2) as well as on transaction fields.
            val builder: SQLiteQueryBuilder = QueryBuilders.forTables(
                "walnutTransactions JOIN walnutAccounts ON walnutTransactions.accountId = walnutAccounts._id"
            )
            // txnDate is stored in milliseconds, so it is divided by 1000 before the unixepoch
            // conversion, and it is formatted in local time as "YYYY-MM" to give one bucket per
            // month.
            val columns = arrayOf(
                "count(*) as count",
                "strftime('%Y-%m', datetime(txnDate/1000, 'unixepoch', 'localtime')) as ymonth",
                "accountId"
            )
            // Groups by account and month, and HAVING drops any bucket with fewer than five
            // credits, so each returned row stands for one busy month of one account.
            val query: Cursor? = builder.query(
                transactionDao.database,
                columns,
                monthlySelection,
                null,
                "accountId, ymonth",
                "count >= 5",
                null
            )
            query?.let {
                it.moveToFirst()
                while (!it.isAfterLast) {
                    val count = it.getInt(
                        query.getColumnIndexOrThrow("count")
                    )
                    val ymonth = it.getString(
                        query.getColumnIndexOrThrow("ymonth")
                    )
                    val accountId = it.getInt(
                        query.getColumnIndexOrThrow("accountId")
                    )
                    if (monthlyEntryTransactionCount.containsKey(accountId)) {
                        monthlyEntryTransactionCount[accountId] =
                            monthlyEntryTransactionCount[accountId]!! + 1
                    } else {
                        monthlyEntryTransactionCount[accountId] = 1
                    }
                    it.moveToNext()
                }
                it.close()
            }
            // Picks the account with the most busy months; on a tie the strict greater-than keeps
            // whichever entry the HashMap yields first.
            var maxEntry: Map.Entry<Int, Int>? = null
            for (entry in monthlyEntryTransactionCount.entries) {
                if (maxEntry == null || entry.value > maxEntry!!.value) {
                    maxEntry = entry
                }
            }
            // Three busy months in the six-month window are needed: an account with rows for three
            // months gives "SelfEmployed", and one with two gives "Unknown".
            if (maxEntry != null && maxEntry!!.value >= 3) {
                tracker.setUserProperty("CreditEmploymentDetected", "SelfEmployed")
            } else {
                tracker.setUserProperty("CreditEmploymentDetected", "Unknown")
            }
        }
        return Result.success()
    }

}
