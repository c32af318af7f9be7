/*
 * Describes an income-side category and builds instances of it from fixed string keys. The
 * companion pairs each key with a display name, and the factories differ only in the type and
 * colour they pass. getCategoryItem places a palette colour from the CreditCategoryIndex slot in
 * colorForLightTheme and leaves the base color at 0. getCategoryBanner and getCategoryDrawable map
 * the key to resources by exact, case-sensitive string match. Each of those lookups falls back to
 * a fixed resource for unknown keys.
 */
package com.evdevio.walnut.app.components

import android.content.Context
import android.content.res.Resources
import androidx.core.content.ContextCompat
import com.evdevio.walnut.R

/**
 * The colour is kept in two places. The base color holds what the factories pass in, and
 * colorForLightTheme, defaulting to 0, is filled only by getCategoryItem.
 */
class CreditCategoryInfo(
    category: String,
    categoryName: String,
    color: Int = 0,
    type: Int,
    var isIncome: Boolean,
    var colorForLightTheme: Int = 0,
) : CategoryInfoBase(
    category = category,
    categoryName = categoryName,
    color = color,
    type = type,
    drawable = null
) {
    /**
     * The cat* keys are what the when expressions below compare against, and the *Name values are
     * only display labels. A key that matches none of them takes each lookup's else branch.
     */
    companion object {
        const val catSalary = "walnut_salary"
        const val catSalaryName = "Salary"
        const val catCredit = "walnut_credit"
        const val catCreditName = "Credit"
        const val catBillPayment = "walnut_bill_payment"
        const val catBillPaymentName = "Bill Payment"
        const val catInterest = "walnut_interest"
        const val catInterestName = "Interest"
        const val catAccTransfer = "walnut_account_transfer"
        const val catAccTransferName = "A/C Transfer"
        const val catRecharge = "walnut_recharge"
        const val catRechargeName = "Recharge"
        const val catBusiness = "walnut_business"
        const val catBusinessName = "Business"
        const val catReimbursement = "walnut_reimbursement"
        const val catReimbursementName = "Reimbursement"
        const val catBankDeposit = "walnut_bank_deposit"
        const val catBankDepositName = "Bank Deposit"
        const val catRewards = "walnut_rewards"
        const val catRewardsName = "Rewards"
        const val catRefund = "walnut_refund"
        const val catRefundName = "Refund"
        const val catLoanDisbursal = "walnut_loan_disbursal"
        const val catLoanName = "Loan"
        const val catInvestmentReturns = "walnut_investment_returns"
        const val catInvestmentReturnsName = "Investment"

        /**
         * Maps a key to its palette colour through the CreditCategoryIndex slot. For example,
         * catSalary gives SALARY.index 14 and returns mediatorCategoryColors[14].
         */
        private fun getCategoryColorByCategory(category: String): Int {
            return when (category) {
                catCredit -> {
                    mediatorCategoryColors[CreditCategoryIndex.CREDIT.index]
                }
                catReimbursement -> {
                    mediatorCategoryColors[CreditCategoryIndex.REIMBURSEMENT.index]
                }
                catBusiness -> {
                    mediatorCategoryColors[CreditCategoryIndex.BUSINESS.index]
                }
                catAccTransfer -> {
                    mediatorCategoryColors[CreditCategoryIndex.ACCOUNT_TRANSFER.index]
                }
                catRefund -> {
                    mediatorCategoryColors[CreditCategoryIndex.REFUND.index]
                }
                catSalary -> {
                    mediatorCategoryColors[CreditCategoryIndex.SALARY.index]
                }
                catRecharge -> {
                    mediatorCategoryColors[CreditCategoryIndex.RECHARGE.index]
                }
                catBillPayment -> {
                    mediatorCategoryColors[CreditCategoryIndex.BILL_PAYMENT.index]
                }
                catBankDeposit -> {
                    mediatorCategoryColors[CreditCategoryIndex.BANK_DEPOSIT.index]
                }
                catInterest -> {
                    mediatorCategoryColors[CreditCategoryIndex.INTEREST.index]
                }
                catRewards -> {
                    mediatorCategoryColors[CreditCategoryIndex.REWARDS.index]
                }
                catInvestmentReturns -> {
                    mediatorCategoryColors[CreditCategoryIndex.INVESTMENT_RETURNS.index]
                }
                catLoanDisbursal -> {
                    mediatorCategoryColors[CreditCategoryIndex.LOAN_DISBURSAL.index]
                }
                else -> {
                    // Unknown keys borrow the refund slot, index 23, so they share the refund
                    // colour.
                    mediatorCategoryColors[CreditCategoryIndex.REFUND.index]
                }
            }
        }

        /**
         * Marks the result as a built-in category, and colorForLightTheme stays at its default of
         * 0.
         */
        @JvmStatic
        fun newInstanceWalnut(category: String, categoryName: String, color: Int, isIncome: Boolean): CreditCategoryInfo {
            return CreditCategoryInfo(category, categoryName, color, TYPE_WALNUT_CATEGORY, isIncome)
        }

        @JvmStatic
        fun newInstanceNewCategory(context: Context): CreditCategoryInfo {
            // The localized label serves as both key and name, so it matches no cat* constant. Its
            // drawable therefore falls back to the salary icon and its banner to the refund
            // banner.
            val newCategoryName = context.resources.getString(R.string.new_category)
            return CreditCategoryInfo(
                newCategoryName, newCategoryName,
                ContextCompat.getColor(context, R.color.a_red),
                TYPE_WALNUT_CATEGORY, true
            )
        }

        /**
         * TYPE_USER_CATEGORY makes isCustomCategory true, which gives the custom banner regardless
         * of the key.
         */
        @JvmStatic
        fun newInstanceCustom(category: String, categoryName: String, color: Int, isIncome: Boolean): CreditCategoryInfo {
            return CreditCategoryInfo(category, categoryName, color, TYPE_USER_CATEGORY, isIncome)
        }

        /**
         * The custom check runs before the key match, so a user category whose key equals a
         * built-in key still gets the custom banner.
         */
        fun getCategoryBanner(creditCategoryInfo: CreditCategoryInfo): Int {
            if (creditCategoryInfo.isCustomCategory()) return R.drawable.banner_custom_category

            // Any key not listed here, including the new-category label, gets the refund banner.
            return when (creditCategoryInfo.category) {
                catCredit -> R.drawable.banner_credit
                catReimbursement -> R.drawable.banner_reimbursement
                catBusiness -> R.drawable.banner_business
                catAccTransfer -> R.drawable.banner_ac_transfer
                catRefund -> R.drawable.banner_refund
                catSalary -> R.drawable.banner_salary
                catRecharge -> R.drawable.banner_recharge
                catBillPayment -> R.drawable.banner_bills
                catBankDeposit -> R.drawable.banner_bank_deposit
                catInterest -> R.drawable.banner_interest
                catRewards -> R.drawable.banner_reward
                catInvestmentReturns -> R.drawable.banner_investment_returns
                catLoanDisbursal -> R.drawable.banner_disbursal
                else -> R.drawable.banner_refund
            }
        }

        /**
         * For example, catRefund gives palette index 23. getMediatorCategoryColor returns that
         * same int, which lands in colorForLightTheme while the base color is set to 0.
         */
        fun getCategoryItem(category: String, categoryName: String, type: Int, isIncome: Boolean): CreditCategoryInfo {
            val colorForLightTheme = getCategoryColorByCategory(category)
            val catColor: Int = getMediatorCategoryColor(colorForLightTheme)
            return CreditCategoryInfo(category, categoryName, 0, type, isIncome, catColor)
        }
    }

    /**
     * Ignores type, so custom categories also resolve by key, and any unknown key gets the salary
     * icon.
     */
    override fun getCategoryDrawable(res: Resources): Int {
        return when (category) {
            catCredit -> CreditCategoryDrawable.CREDIT.drawableRes
            catReimbursement -> CreditCategoryDrawable.REIMBURSEMENT.drawableRes
            catBusiness -> CreditCategoryDrawable.BUSINESS.drawableRes
            catAccTransfer -> CreditCategoryDrawable.BANK_TRANSFER.drawableRes
            catRefund -> CreditCategoryDrawable.REFUND.drawableRes
            catSalary -> CreditCategoryDrawable.SALARY.drawableRes
            catRecharge -> CreditCategoryDrawable.RECHARGE.drawableRes
            catBillPayment -> CreditCategoryDrawable.BILL_PAYMENT.drawableRes
            catBankDeposit -> CreditCategoryDrawable.BANK_DEPOSIT.drawableRes
            catInterest -> CreditCategoryDrawable.INTEREST.drawableRes
            catRewards -> CreditCategoryDrawable.REWARDS.drawableRes
            catInvestmentReturns -> CreditCategoryDrawable.INVESTMENT_RETURNS.drawableRes
            catLoanDisbursal -> CreditCategoryDrawable.LOAN_DISBURSAL.drawableRes
            else -> {
                CreditCategoryDrawable.SALARY.drawableRes
            }
        }
    }

    /**
     * Shows colorForLightTheme but not the base color.
     */
    override fun toString(): String {
        return "CreditCategoryInfo = category: " +
                "$category, categoryName: $categoryName, " +
                "type: $type, isIncome: $isIncome, colorForLightTheme: $colorForLightTheme"
    }
}
