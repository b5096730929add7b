/*
 * Stand-in for the iboxpay cashbox mini SDK, a payment service that is not served: only the
 * members PosPayment calls. It never takes a payment: sign-in and every trade fail.
 */
package com.iboxpay.cashbox.minisdk;

public enum SignType {
    TYPE_MD5
}
