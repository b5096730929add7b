/*
 * Stand-in for the iboxpay cashbox mini SDK, a payment service that is not served: only the
 * members PosPayment calls. It never takes a payment: sign-in and every trade fail.
 */
package com.iboxpay.cashbox.minisdk.model;

public class ErrorMsg {
    private final String errorCode;
    private final String errorMsg;

    public ErrorMsg(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
