/*
 * Stand-in for the iboxpay cashbox mini SDK, a payment service that is not served: only the
 * members PosPayment calls. It never takes a payment: sign-in and every trade fail.
 */
package com.iboxpay.cashbox.minisdk;

import android.content.Context;

import com.iboxpay.cashbox.minisdk.callback.IAuthCallback;
import com.iboxpay.cashbox.minisdk.callback.ITradeCallback;
import com.iboxpay.cashbox.minisdk.exception.ConfigErrorException;
import com.iboxpay.cashbox.minisdk.model.Config;
import com.iboxpay.cashbox.minisdk.model.ErrorMsg;
import com.iboxpay.cashbox.minisdk.model.ParcelableMap;

public final class CashboxProxy {
    private static final CashboxProxy INSTANCE = new CashboxProxy();
    static final String NO_CASHBOX = "no cashbox app on this device";

    private CashboxProxy() {}

    public static CashboxProxy getInstance(Context context) {
        return INSTANCE;
    }

    private static void check(Config config) throws ConfigErrorException {
        if (config == null || config.getAppCode() == null || config.getAppCode().isEmpty()) {
            throw new ConfigErrorException("appCode missing");
        }
    }

    public void initAppInfo(Config config, IAuthCallback callback) throws ConfigErrorException {
        check(config);
        callback.onAuthFail(new ErrorMsg("-1", NO_CASHBOX));
    }

    public void startTrading(PayType payType, String amount, String orderNo, String transactionId,
            SignType signType, String sign, ParcelableMap extras, ITradeCallback callback)
            throws ConfigErrorException {
        check(Config.config);
        callback.onTradeFail(new ErrorMsg("-1", NO_CASHBOX));
    }
}
