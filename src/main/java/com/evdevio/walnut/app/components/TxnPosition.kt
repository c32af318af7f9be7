/*
 * A sealed set of three singleton markers: START, MIDDLE and END.
 */
package com.evdevio.walnut.app.components

sealed class TxnPosition {
    object START : TxnPosition()
    object MIDDLE : TxnPosition()
    object END : TxnPosition()
}
