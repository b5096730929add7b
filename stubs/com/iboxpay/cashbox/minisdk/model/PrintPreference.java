/*
 * Stand-in for the iboxpay cashbox mini SDK, a payment service that is not served: only the
 * members PosPayment calls. It never takes a payment: sign-in and every trade fail.
 */
package com.iboxpay.cashbox.minisdk.model;

public class PrintPreference {
    private int displayIBoxPaySaleSlip;
    private String orderTitle;
    private String merchantName;
    private String operatorNo;

    public void setDisplayIBoxPaySaleSlip(int displayIBoxPaySaleSlip) {
        this.displayIBoxPaySaleSlip = displayIBoxPaySaleSlip;
    }

    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }
}
