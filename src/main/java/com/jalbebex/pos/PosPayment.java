/*
 * Cordova plugin that hands payment requests from JavaScript to one of several payment terminal
 * apps, or to the CashboxProxy SDK, and sends the outcome back. execute first rejects any device
 * whose build brand is not one of three listed values, then reads a JSON object from the first
 * argument and dispatches by action name. The Intent-based flows launch another app with
 * startActivityForResult under one of three request codes, and onActivityResult turns the returned
 * extras into a JSON result. The CashboxProxy flow instead needs initIboxData to run first and
 * reports through trade callbacks. Every flow replies through the callbackContext field, which
 * each execute call replaces.
 */
package com.jalbebex.pos;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import com.iboxpay.cashbox.minisdk.CashboxProxy;
import com.iboxpay.cashbox.minisdk.PayType;
import com.iboxpay.cashbox.minisdk.SignType;
import com.iboxpay.cashbox.minisdk.callback.IAuthCallback;
import com.iboxpay.cashbox.minisdk.callback.ITradeCallback;
import com.iboxpay.cashbox.minisdk.exception.ConfigErrorException;
import com.iboxpay.cashbox.minisdk.model.Config;
import com.iboxpay.cashbox.minisdk.model.ErrorMsg;
import com.iboxpay.cashbox.minisdk.model.ParcelableBitmap;
import com.iboxpay.cashbox.minisdk.model.ParcelableMap;
import com.iboxpay.cashbox.minisdk.model.PrintPreference;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CordovaPlugin so Cordova routes JavaScript calls to execute and results of activities
 * this plugin starts to onActivityResult.
 */
public class PosPayment extends CordovaPlugin{
    protected static final String LOG_TAG = "PosPayment";
    /**
     * Created anew by initIboxData. execute then adds the merchant name and operator number to
     * this same object, so it only holds request data on the payActionForIBox path.
     */
    private PrintPreference printPreference; // 打印对象
    /**
     * Overwritten on every execute call. The thread-pool runnables, the trade callbacks and
     * onActivityResult all reply to whatever context is stored here when they run.
     */
    private CallbackContext callbackContext;
    private JSONArray requestArgs;
    /**
     * onActivityResult tells the three launched apps apart only by these request codes, so the
     * three values must stay distinct.
     */
    public static final int REQUEST_CODE = 195543261;               // 拉卡拉
    public static final int REQUEST_CODE_FUYOU = 195543260;         // 富友
    public static final int REQUEST_CODE_SHENGPAY = 195543262;      // 盛付通

    /**
     * 初始化数据
     */
    public void initIboxData(String mAppCode, String mMerchantNo,String comName){
        // 打印设置,不打印，同时记录一个orderTitle
        printPreference = new PrintPreference();
        printPreference.setDisplayIBoxPaySaleSlip(0);
        printPreference.setOrderTitle(comName);
        // Config.config is a static field, so each initialization replaces the configuration seen
        // by any later CashboxProxy call in the process.
        Config.config = new Config(mAppCode, printPreference);
        Config.config.setIboxMchtNo(mMerchantNo);
        try{
            // Both sign-in outcomes are only logged. The JavaScript caller learns nothing of a
            // failed sign-in here, and execute does not wait on either callback before calling
            // payActionForIBox.
            CashboxProxy.getInstance(cordova.getActivity()).initAppInfo(Config.config, new IAuthCallback() {
                @Override
                public void onAuthSuccess() {//签到成功
                    Log.d(LOG_TAG, "authSuccess");
                }
                @Override
                public void onAuthFail(final ErrorMsg errorMsg) {//签到失败
                    Log.d(LOG_TAG, "签到失败:" + errorMsg.getErrorCode() + " ," + errorMsg.getErrorMsg());
                }
            });
        } catch (ConfigErrorException e) {
            // The configuration error is printed and swallowed. execute still goes on to
            // payActionForIBox, which catches the same exception type from startTrading and
            // reports it.
            e.printStackTrace();
        }
    }

    /**
     * 插件执行入口
     * @param action
     * @param args
     * @param callbackContext
     * @return
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Saved before any check, so every early error below and every later asynchronous result
        // goes to this call's context.
        this.callbackContext = callbackContext;
        this.requestArgs = args;

        //判断设备品牌是否为 Pos 收银机
        String brand = SystemProperties.get("ro.product.brand");
        // The brand must match one of three strings exactly, with case. Any other device gets an
        // error object with msg_tp -999, even for an unknown action. true is returned so Cordova
        // treats the call as handled.
        if(!(brand.equals("LANDI") || brand.equals("alps")||brand.equals("SUNMI"))){
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("msg_tp", "-999");
                returnObj.put("reason", "请在Pos收银机上操作");
            } catch (JSONException e) {
                Log.d(LOG_TAG, e.getMessage());
            }
            callbackContext.error(returnObj);
            return true;
        }

        // 参数判断
        JSONObject paramsObj;
        try{
            // The first argument must be a JSON object. A missing or non-object argument gets a
            // plain string error instead of the JSON error object used elsewhere.
            paramsObj = args.getJSONObject(0);
        }catch (JSONException e){
            callbackContext.error("参数格式错误");
            return true;
        }

        // 支付
        if(action.equals("payAction")){
            // appid and type_code are read with getString and no has check, so a missing key
            // throws JSONException out of execute. The remaining fields default to an empty
            // string, or "0" for amount.
            String appid = paramsObj.getString("appid");                    // 应用编号
            String type_code = paramsObj.getString("type_code");            // 交易类型
            String order_no = paramsObj.has("order_no") ? paramsObj.getString("order_no") : "";             // 订单编号
            String amount = paramsObj.has("amount") ? paramsObj.getString("amount") : "0";                  // 交易金额  type_code=000000，交易类型为消费，消费撤销等需要
            String print_info = paramsObj.has("print_info") ? paramsObj.getString("print_info") : "";       // 打印信息 非必填
            String remark = paramsObj.has("remark") ? paramsObj.getString("remark") : "";                   // 备注 非必填
            // payAction returns as soon as its work is queued, so the result arrives later through
            // onActivityResult.
            payAction(appid, type_code, order_no, amount, print_info, remark);
        }

        // 刷卡－富友
        else if(action.equals("payActionForFuyou")){
            // type_code is required here as well, and it alone decides which extras
            // payActionForFuyou sends.
            String type_code = paramsObj.getString("type_code");            // 交易类型
            String order_no = paramsObj.has("order_no") ? paramsObj.getString("order_no") : "";             // 订单编号
            String traceNo = paramsObj.has("traceNo") ? paramsObj.getString("traceNo") : "";                // 原凭证号 非必填
            String amount = paramsObj.has("amount") ? paramsObj.getString("amount") : "0";                  // 交易金额  type_code=消费，消费撤销等需要
            String print_info = paramsObj.has("print_info") ? paramsObj.getString("print_info") : "";       // 打印信息 非必填
            String remark = paramsObj.has("remark") ? paramsObj.getString("remark") : "";                   // 备注 非必填
            payActionForFuyou(type_code, order_no, traceNo, amount, print_info, remark);
        }

        // 微收银
        else if(action.equals("payActionForIBox")){
            // Every field in this branch is optional, so an absent mAppCode or mMerchantNo reaches
            // initIboxData as an empty string.
            String order_no = paramsObj.has("order_no") ? paramsObj.getString("order_no") : "";             // 订单编号
            String pay_type = paramsObj.has("pay_type") ? paramsObj.getString("pay_type") : "";             // 交易类型
            String comName = paramsObj.has("comName") ? paramsObj.getString("comName") : "";                // 商户名称
            String userName = paramsObj.has("userName") ? paramsObj.getString("userName") : "";             // 操作员编号
            String amount = paramsObj.has("amount") ? paramsObj.getString("amount") : "0";                  // 交易金额
            String mAppCode = paramsObj.has("mAppCode") ? paramsObj.getString("mAppCode") : "";             // 微收银APP
            String mMerchantNo = paramsObj.has("mMerchantNo") ? paramsObj.getString("mMerchantNo") : "";    // 微收银指定商户号
            String sign = paramsObj.has("sign") ? paramsObj.getString("sign") : "";                         // 签名
            String transactionId = paramsObj.has("transactionId") ? paramsObj.getString("transactionId") : ""; // 交易单号
            String orderTime = paramsObj.has("orderTime") ? paramsObj.getString("orderTime") : "";          // 交易时间
            String callbackUrl = paramsObj.has("callbackUrl") ? paramsObj.getString("callbackUrl") : "";    // 回调地址

            // 交易前做初始化
            initIboxData(mAppCode, mMerchantNo,comName);
            // These setters must follow initIboxData, because it replaces printPreference with a
            // new object. Setting them earlier would change a discarded instance.
            printPreference.setMerchantName(comName);
            printPreference.setOperatorNo(userName);

            // Any pay_type other than "scan", including an empty or unknown one, keeps this card
            // default.
            PayType payType = PayType.TYPE_CARD;
            if(pay_type.equals("card")){
                payType = PayType.TYPE_CARD;//银联刷卡
            }
            else if(pay_type.equals("scan")){
                payType = PayType.TYPE_ALI_WEI_PAY_SCAN;//扫码
            }

            // Called directly on the thread that runs execute, unlike the two flows that use the
            // thread pool.
            payActionForIBox(order_no, payType, amount, sign, transactionId, orderTime, callbackUrl);
        }

        // 盛付通
        else if(action.equals("payActionForShengPay")){
            // This flow builds and launches the Intent straight from execute, with no thread pool
            // and outside the try blocks the other Intent flows use.
            Intent intent = new Intent();
            String order_no = paramsObj.has("order_no") ? paramsObj.getString("order_no") : "";             // 订单编号
            String amount = paramsObj.has("amount") ? paramsObj.getString("amount") : "0";                  // 交易金额
            String type_code = paramsObj.has("type_code") ? paramsObj.getString("type_code") : "";          // 交易类型
            // The settlement case sends only transName "4" and barcodeType "0". No order number,
            // appId or amount is sent.
            if(type_code.equals("银行卡结算")){
                intent.putExtra("transName", "4");       //银行卡结算单独处理
                intent.putExtra("barcodeType", "0");
            }
            else{
                intent.putExtra("orderNoSFT", order_no);
                // Without a transName key the trade defaults to "0" with barcodeType "0". A
                // supplied transName is passed through as is, and barcodeType is then left unset.
                if(!paramsObj.has("transName")){
                    intent.putExtra("transName", "0");        //默认是消费
                    intent.putExtra("barcodeType", "0");
                }
                else{
                    intent.putExtra("transName", paramsObj.getString("transName"));    //传入其它交易类型
                }
                intent.putExtra("appId", cordova.getActivity().getPackageName());
                // The amount string, "0" when absent, is converted by StringUtil.toFenByYuan and
                // then formatted by StringUtil.getAmount before it is sent.
                intent.putExtra("amount", StringUtil.getAmount(StringUtil.toFenByYuan(amount)));
            }
            intent.setComponent(new ComponentName("com.shengpay.smartpos.shengpaysdk","com.shengpay.smartpos.shengpaysdk.activity.MainActivity"));
            // The outcome comes back to onActivityResult under REQUEST_CODE_SHENGPAY.
            this.cordova.startActivityForResult(this, intent, REQUEST_CODE_SHENGPAY);
        }

        // Unknown actions are left to Cordova, which reports them as invalid.
        else {
            return false;
        }
        // true only tells Cordova that the action was accepted. The real outcome is delivered
        // later on the saved callbackContext.
        return true;
    }

    /**
     * 支付类交易拉卡拉
     * @param appid
     * @param type_code
     * @param order_no
     * @param amount
     * @param print_info
     * @param remark
     */
    private void payAction(final String appid, final String type_code, final String order_no, final String amount, final String print_info, final String remark){
        // Runs on Cordova's thread pool, so execute returns before the activity is launched. Any
        // failure inside is caught and sent back as the -999 error object.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try{
                    ComponentName componentName = new ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity");
                    Intent intent = new Intent();
                    intent.setComponent(componentName);
                    Bundle localBundle = new Bundle();
                    // These message fields are fixed for every request. Only proc_cd, amt and the
                    // caller's strings vary.
                    localBundle.putString("msg_tp", "0200");
                    localBundle.putString("pay_tp", "0");
                    localBundle.putString("proc_tp", "00");
                    localBundle.putString("adddataword", remark);   // 备注
                    localBundle.putString("return_type", "1");
                    localBundle.putString("proc_cd", type_code);
                    // amt is added only when type_code is "000000". For any other code, a given
                    // amount is not sent.
                    if (type_code.equals("000000")){                //支付类交易需要传入交易金额
                        localBundle.putString("amt", amount);
                    }
                    localBundle.putString("order_no", order_no);    // 订单号
                    localBundle.putString("print_info", print_info);// 打印信息
                    localBundle.putString("appid", appid);  // appid
                    // A 14-digit local timestamp, from year down to seconds, in the device's
                    // default time zone.
                    localBundle.putString("time_stamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

                    intent.putExtras(localBundle);
                    // Passing PosPayment.this makes Cordova deliver the result to this plugin's
                    // onActivityResult with REQUEST_CODE.
                    cordova.startActivityForResult(PosPayment.this, intent, REQUEST_CODE);
                }catch(ActivityNotFoundException x){
                    // A missing terminal app lands here and is reported the same way as a wrong
                    // device, with msg_tp -999.
                    Log.e(LOG_TAG, x.toString());

                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("msg_tp", "-999");
                        returnObj.put("reason", "请在Pos收银机上操作");
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, e.getMessage());
                    }
                    callbackContext.error(returnObj);
                }catch(Exception e){
                    //more exception
                    Log.e(LOG_TAG, e.toString());

                    // Every other failure gets the same -999 object, so JavaScript cannot tell the
                    // causes apart. Only the log holds the exception.
                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("msg_tp", "-999");
                        returnObj.put("reason", "请在Pos收银机上操作");
                    } catch (JSONException x) {
                        Log.d(LOG_TAG, x.getMessage());
                    }
                    callbackContext.error(returnObj);
                }
            }
        });
    }

    /**
     * 支付类交易富友
     * @param type_code
     * @param order_no
     * @param traceNo
     * @param amount
     * @param print_info
     * @param remark
     */
    private void payActionForFuyou(final String type_code, final String order_no, final String traceNo, final String amount, final String print_info, final String remark){
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    ComponentName cn = new ComponentName("com.fuyousf.android.fuious", "com.fuyousf.android.fuious.MainActivity");
                    Intent intent = new Intent();
                    intent.setComponent(cn);

                    // Only these five exact type_code strings add extras. Any other value launches
                    // the app with just the component set.
                    if (type_code.equals("消费")) {         // 消费
                        // Both cases that carry an amount pass the raw amount string through
                        // FieldTypeUtil.makeFieldAmount first.
                        intent.putExtra("amount", FieldTypeUtil.makeFieldAmount(amount));
                        intent.putExtra("transName", type_code);
                        intent.putExtra("orderNumber", order_no);
                    } else if (type_code.equals("消费撤销")) {  // 消费撤销
                        intent.putExtra("amount", FieldTypeUtil.makeFieldAmount(amount));
                        intent.putExtra("transName", type_code);
                        intent.putExtra("orderNumber", order_no);
                        // The reversal also sends the original trace number, and isManagePwd as
                        // the string "false" rather than a boolean extra.
                        intent.putExtra("oldTrace", traceNo);
                        intent.putExtra("isManagePwd", "false");
                    } else if (type_code.equals("打印任意一笔")) {   // 打印任意一笔
                        intent.putExtra("transName", type_code);
                        intent.putExtra("orderNumber", order_no);
                        intent.putExtra("oldTrace", traceNo);
                    } else if (type_code.equals("微信银行卡结算")) {  // 打印结算单
                        intent.putExtra("transName", type_code);
                        // isPrintSettleTicket is likewise sent as the string "true".
                        intent.putExtra("isPrintSettleTicket", "true");
                    } else if (type_code.equals("系统管理")) {       // 参数设置
                        intent.putExtra("transName", type_code);
                    }

                    // Launched from the thread pool. The result returns to onActivityResult under
                    // REQUEST_CODE_FUYOU.
                    cordova.startActivityForResult(PosPayment.this, intent, REQUEST_CODE_FUYOU);
                } catch (ActivityNotFoundException x) {
                    // Both catch blocks report the same -999 object as payAction does.
                    Log.e(LOG_TAG, x.toString());

                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("msg_tp", "-999");
                        returnObj.put("reason", "请在Pos收银机上操作");
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, e.getMessage());
                    }
                    callbackContext.error(returnObj);
                } catch (Exception e) {
                    //more exception
                    Log.e(LOG_TAG, e.toString());

                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("msg_tp", "-999");
                        returnObj.put("reason", "请在Pos收银机上操作");
                    } catch (JSONException x) {
                        Log.d(LOG_TAG, x.getMessage());
                    }
                    callbackContext.error(returnObj);
                }
            }
        });
    }

    /**
     * 支付类交易(微收银)
     * @param order_no
     * @param payType
     * @param amount
     * @param sign
     * @param transactionId
     * @param orderTime
     * @param callbackUrl
     */
    private void payActionForIBox(final String order_no, final PayType payType, final String amount, final String sign, final String transactionId, final String orderTime, final String callbackUrl){
        try{
            // transactionId, orderTime and callbackUrl travel in a ParcelableMap alongside the
            // positional arguments, so transactionId is sent twice.
            ParcelableMap extras = new ParcelableMap();
            extras.put("transactionId", transactionId);
            extras.put("orderTime", orderTime);
            extras.put("callbackUrl", callbackUrl);
            // The amount and order number go to startTrading as the caller's strings, unchanged,
            // with MD5 as the sign type and the caller's sign value. This flow's result comes only
            // through the callback below, never through onActivityResult.
            CashboxProxy.getInstance(cordova.getActivity())
                .startTrading(payType, amount, order_no, transactionId, SignType.TYPE_MD5, sign, extras, new ITradeCallback() {
                    /**
                     * 仅收款时的交易回调
                     * @param tradeResult
                     */
                    @Override
                    public void onTradeSuccess(ParcelableMap tradeResult) {
                        Log.d(LOG_TAG, "交易成功");
                        JSONObject returnObj = new JSONObject();
                        try {
                            // cbTradeNo from the trade result is returned to JavaScript as
                            // refernumber.
                            String refernumber = tradeResult.get("cbTradeNo");
                            // 交易成功返回
                            returnObj.put("cancelled", false);
                            returnObj.put("refernumber", refernumber);
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "This should never happen");
                        }
                        callbackContext.success(returnObj);
                    }

                    /**
                     * 带签名的交易成功回调
                     * @param tradeResult
                     * @param sign
                     */
                    @Override
                    public void onTradeSuccessWithSign(ParcelableMap tradeResult, ParcelableBitmap sign) {
                        // Handled the same way as onTradeSuccess. The signature bitmap is not
                        // passed on.
                        Log.d(LOG_TAG, "交易成功");
                        JSONObject returnObj = new JSONObject();
                        try {
                            String refernumber = tradeResult.get("cbTradeNo");
                            // 交易成功返回
                            returnObj.put("cancelled", false);
                            returnObj.put("refernumber", refernumber);
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "This should never happen");
                        }
                        callbackContext.success(returnObj);
                    }

                    /**
                     * 交易失败
                     */
                    @Override
                    public void onTradeFail(ErrorMsg errorMsg) {
                        Log.e(LOG_TAG, errorMsg.getErrorMsg() + "[" + errorMsg.getErrorCode() + "]");
                        JSONObject returnObj = new JSONObject();
                        try {
                            // A failed trade is reported through success with cancelled true, so
                            // JavaScript sees it like a cancel. The error code and message reach
                            // only the log.
                            returnObj.put("cancelled", true);
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, "This should never happen");
                        }
                        callbackContext.success(returnObj);
                    }
                });
        }catch (ConfigErrorException e) {
            // A config error fails the payment before any trade starts.
            e.printStackTrace();
            // Only the exception message is returned, under reason, through error.
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("reason", e.getMessage());
            } catch (JSONException x) {
                Log.d(LOG_TAG, "This should never happen");
            }
            callbackContext.error(returnObj);
        }
    }

    /**
     * 用户操作动作结果返回
     * @param requestCode     操作请求码
     * @param resultCode      结果码
     * @param intent          回传数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The base class runs first. Then requestCode picks the flow that started the activity.
        super.onActivityResult(requestCode, resultCode, intent);

        // A result is ignored when no callback is stored or the app returned no Intent.
        if(requestCode == REQUEST_CODE && callbackContext != null && intent != null) {          // 拉卡拉
            // The msg_tp sent back by the app is echoed to JavaScript in every branch of this
            // flow.
            String requestCode2 = intent.getExtras().getString("msg_tp");     // 交易类型
            String refernumber = intent.getExtras().getString("refernumber"); // 系统参考号
            String order_no = intent.getExtras().getString("order_no");       // 订单编号
            String batchbillno = intent.getExtras().getString("batchbillno"); // 批次票据号
            String reason = intent.getExtras().getString("reason");           // 原因
            String time_stamp = intent.getExtras().getString("time_stamp");   // 交易时间
            String adddataword = intent.getExtras().getString("adddataword"); // 附加数据

            // 交易成功返回
            if (resultCode == -1) // RESULT_OK = -1
            {
                // txndetail is read only on success.
                String txndetail = intent.getExtras().getString("txndetail"); // 交易信息,包括卡类型等,非必填

                JSONObject returnObj = new JSONObject();
                try {
                    returnObj.put("msg_tp", requestCode2);
                    returnObj.put("refernumber", refernumber);
                    returnObj.put("order_no", order_no);
                    returnObj.put("batchbillno", batchbillno);
                    // The returned time_stamp extra is renamed to time in the result object.
                    returnObj.put("time", time_stamp);
                    returnObj.put("txndetail", txndetail);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                // 处理完成，成功,返回数据
                callbackContext.success(returnObj);
            }
            else if (resultCode == 0) // RESULT_CANCELED = 0
            {
                // 交易取消操作，,返回数据
                JSONObject returnObj = new JSONObject();
                try {
                    returnObj.put("msg_tp", requestCode2);
                    // A cancel is delivered through success with cancelled true, not as an error.
                    returnObj.put("cancelled", true);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                // 处理完成，取消,返回数据
                callbackContext.success(returnObj);
            }
            else if(resultCode == -2)   //RESULT_OTHER
            {
                // 交易时遇到其他错误操作，,返回数据
                JSONObject returnObj = new JSONObject();
                try {
                    returnObj.put("msg_tp", requestCode2);
                    // Only result code -2 goes to error, and it carries the app's reason.
                    returnObj.put("reason", reason);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                // 处理完成，失败,返回数据
                callbackContext.error(returnObj);
            }
        }
        else if(requestCode == REQUEST_CODE_FUYOU && callbackContext != null && intent != null){          // 富友
            String reason = intent.getExtras().getString("reason");           // 原因
            // This app's keys referenceNo, batchNo and orderNumber are renamed to refernumber,
            // batchbillno and order_no, so both flows return the same field names.
            String refernumber = intent.getExtras().getString("referenceNo");         // 系统参考号
            String traceNo = intent.getExtras().getString("traceNo");                 // 凭证号
            String batchbillno = intent.getExtras().getString("batchNo");             // 批次号
            String order_no = intent.getExtras().getString("orderNumber");            // 订单号
            String time = intent.getExtras().getString("time");                       // 交易时间

            // 交易成功返回
            if (resultCode == -1) // RESULT_OK = -1
            {
                // Card number, card type and issuer are read and returned only on success.
                String cardNo = intent.getExtras().getString("cardNo"); // 卡号
                String type = intent.getExtras().getString("type");     // 卡类型
                String issue = intent.getExtras().getString("issue");   // 发卡行

                JSONObject returnObj = new JSONObject();
                try {
                    returnObj.put("refernumber", refernumber);
                    returnObj.put("traceNo", traceNo);
                    returnObj.put("batchbillno", batchbillno);
                    returnObj.put("order_no", order_no);
                    returnObj.put("cardNo", cardNo);
                    returnObj.put("type", type);
                    returnObj.put("issue", issue);
                    returnObj.put("time", time);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                // 处理完成，成功,返回数据
                callbackContext.success(returnObj);
            }
            else if (resultCode == 0) // RESULT_CANCELED = 0
            {
                // 交易取消操作，,返回数据
                JSONObject returnObj = new JSONObject();
                try {
                    // Unlike the first flow, a cancel here also carries the app's reason.
                    returnObj.put("cancelled", true);
                    returnObj.put("reason", reason);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                // 处理完成，取消,返回数据
                callbackContext.success(returnObj);
            }
            else if(resultCode == -2)   //RESULT_OTHER
            {
                // 交易时遇到其他错误操作，,返回数据
                JSONObject returnObj = new JSONObject();
                try {
                    returnObj.put("reason", reason);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                // 处理完成，失败,返回数据
                callbackContext.error(returnObj);
            }
        }
        else if(requestCode == REQUEST_CODE_SHENGPAY && callbackContext != null && intent != null){ //盛付通
            // 交易成功返回
            if (resultCode == -1) // RESULT_OK = -1
            {
                JSONObject returnObj = new JSONObject();
                // Only the reference and trace numbers are returned on success.
                String refernumber = intent.getExtras().getString("referenceNo"); // 系统参考号
                String tracenumber = intent.getExtras().getString("traceNo"); // 交易跟踪号

                try {
                    returnObj.put("refernumber", refernumber);
                    returnObj.put("tracenumber", tracenumber);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }

                // 处理完成，成功,返回数据
                callbackContext.success(returnObj);
            }
            // 交易失败返回
            else if (resultCode == 0) // RESULT_CANCELED = 0
            {
                String reason = intent.getExtras().getString("reason"); // 失败原因
                JSONObject returnObj = new JSONObject();
                try {
                    // Only a reason exactly equal to the cancel text marks the result as cancelled
                    // and goes to success. Any other reason, including a null one, goes to error
                    // without the cancelled flag.
                    if("交易取消".equals(reason)){
                        returnObj.put("cancelled", true);
                    }
                    returnObj.put("reason", reason);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                // 处理完成，成功 或者 失败，返回数据
                if("交易取消".equals(reason)){
                    callbackContext.success(returnObj);
                }
                else{
                    callbackContext.error(returnObj);
                }
            }
        }
    }
}
