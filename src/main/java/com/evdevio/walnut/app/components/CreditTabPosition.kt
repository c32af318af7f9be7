/*
 * Assigns a fixed numeric position to each credit tab.
 */
package com.evdevio.walnut.app.components

enum class CreditTabPosition(val position: Int) {
    AXIO_PAY_LATER_TAB_POSITION(0),
    PERSONAL_LOAN_TAB_POSITION(1),
    AMAZON_PAY_LATER_TAB_POSITION(2)
}
