/*
 * Holds a transaction's merchant details: a point-of-sale string, a transaction type code and a
 * UPI flag. The setters do no checks.
 */
package com.evdevio.walnut.app.components;

public class TxnMerchantInfo {
    String pos;
    int txnType;
    boolean isUPIMerchant;

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public int getTxnType() {
        return txnType;
    }

    public void setTxnType(int txnType) {
        this.txnType = txnType;
    }

    public boolean isUPIMerchant() {
        return isUPIMerchant;
    }

    public void setUPIMerchant(boolean UPIMerchant) {
        isUPIMerchant = UPIMerchant;
    }
}
