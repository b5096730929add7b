/*
 * Stand-in for the iboxpay cashbox mini SDK, a payment service that is not served: only the
 * members PosPayment calls. It never takes a payment: sign-in and every trade fail.
 */
package com.iboxpay.cashbox.minisdk.callback;

import com.iboxpay.cashbox.minisdk.model.ErrorMsg;
import com.iboxpay.cashbox.minisdk.model.ParcelableBitmap;
import com.iboxpay.cashbox.minisdk.model.ParcelableMap;

public interface ITradeCallback {
    void onTradeSuccess(ParcelableMap tradeResult);

    void onTradeSuccessWithSign(ParcelableMap tradeResult, ParcelableBitmap sign);

    void onTradeFail(ErrorMsg errorMsg);
}
