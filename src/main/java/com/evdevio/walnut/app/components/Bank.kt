/*
 * Groups a bank's contacts, names and account numbers with their balances, plus expanded and
 * progress flags, and turns the account numbers into display text. Both methods prefix each number
 * with xx; the second pairs each number with the balance at the same index.
 */
package com.evdevio.walnut.app.components

import com.evdevio.walnut.app.components.AccountMiscInfo.BalanceContactInfo
import java.text.NumberFormat

data class Bank(
    var primaryContact: BalanceContactInfo,
    var secondaryContact: BalanceContactInfo?,
    var bankName: String,
    var bankCompleteName:String,
    var accountNumbers: ArrayList<String>? = null,
    var accountBalances : ArrayList<Double>? = null,
    var expanded: Boolean = false,
    var progress: Boolean = false
) {
    // Identify account numbers with xx
    fun getAccountNumberList(): String? {
        var accNumberList: StringBuilder? = null

        if(accountNumbers != null) {
            for (accNumber in accountNumbers!!) {
                if (accNumberList == null) {
                    // The first number starts the text without a separator; e.g. ["1234", "5678"]
                    // gives "xx1234, xx5678".
                    accNumberList = StringBuilder("xx")
                    accNumberList.append(accNumber)
                } else {
                    accNumberList.append(", xx")
                    accNumberList.append(accNumber)
                }
            }
            return accNumberList.toString()
        }

        return null
    }

    fun getAccountNumbersWithXXAndBalance(nf: NumberFormat): ArrayList<String> {
        val accountNumbersAndBalanceList = ArrayList<String>()
        // Null account numbers yield an empty list.
        if(accountNumbers != null){
            var index = 0
            for (accNumber in accountNumbers!!) {
                // Relies on accountBalances being non-null with an entry at every index of
                // accountNumbers, else this throws.
                accountNumbersAndBalanceList.add("xx" + accNumber + " - Account Balance " + nf.format(accountBalances!![index].toDouble()))
                index++
            }
        }
        return accountNumbersAndBalanceList
    }
}
