/*
 * Calls the payment plug-in from a running app with the device brand property set per test. It
 * checks the intents sent to terminal payment apps, the replies mapped back from their results,
 * and the refusals. Amounts are converted to zero-padded fen, type codes map to transaction names,
 * and the time stamp uses a 24-hour clock. A missing app, a cashbox trade, the wrong device and
 * malformed arguments each give a distinct reply.
 */
package com.jalbebex.pos;

import static com.jalbebex.app.PluginCalls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.jalbebex.app.PluginCalls;

import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PosPaymentTest {

    /**
     * Asserts the status, showing the raw message on failure, then parses the message as JSON.
     */
    private static JSONObject json(PluginResult result, PluginResult.Status status) throws Exception {
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void terminalAppsAnswerAndMissingOnesGetTheNotOnPosReply() throws Exception {
        // Set before the activity starts, so the plug-in sees this brand.
        ShadowSystemProperties.override("ro.product.brand", "LANDI");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            ShadowActivity activity = shadowOf(controller.get());

            // 盛付通: the amount goes over in fen; the app's answer comes back through the plug-in.
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "PosPayment", "payActionForShengPay",
                    "[{\"order_no\":\"A1\",\"amount\":\"12.34\"}]");
            // The payment goes out as a started-for-result intent to the terminal app's package,
            // and its reply is fed back below.
            Intent pay = activity.getNextStartedActivityForResult().intent;
            assertEquals("com.shengpay.smartpos.shengpaysdk", pay.getComponent().getPackageName());
            // 12.34 becomes 1234 fen, left-padded with zeros to 12 digits; transName 0 is the
            // payment.
            assertEquals("000000001234", pay.getStringExtra("amount"));
            assertEquals("0", pay.getStringExtra("transName"));
            activity.receiveResult(pay, Activity.RESULT_OK,
                    new Intent().putExtra("referenceNo", "R9").putExtra("traceNo", "T9"));
            // The reply extras referenceNo and traceNo come back as refernumber and tracenumber.
            JSONObject paid = json(PluginCalls.await(queue, "paid"), PluginResult.Status.OK);
            assertEquals("R9", paid.getString("refernumber"));
            assertEquals("T9", paid.getString("tracenumber"));

            queue = PluginCalls.start(view, "PosPayment", "payActionForShengPay", "[{\"amount\":\"0.5\"}]");
            pay = activity.getNextStartedActivityForResult().intent;
            // 0.5 becomes 50 fen.
            assertEquals("000000000050", pay.getStringExtra("amount"));
            activity.receiveResult(pay, Activity.RESULT_CANCELED, new Intent().putExtra("reason", "交易取消"));
            // A cancel comes back as an OK result with cancelled true, not as an error.
            assertTrue(json(PluginCalls.await(queue, "cancel"), PluginResult.Status.OK).getBoolean("cancelled"));
            PluginCalls.start(view, "PosPayment", "payActionForShengPay", "[{\"type_code\":\"银行卡结算\"}]");
            ShadowActivity.IntentForResult settle = activity.getNextStartedActivityForResult();
            // The settlement type code maps to transName 4, sent to the same package.
            assertEquals("4", settle.intent.getStringExtra("transName"));
            assertEquals("com.shengpay.smartpos.shengpaysdk", settle.intent.getComponent().getPackageName());

            // 拉卡拉's time stamp is on the 24-hour clock: here it is afternoon.
            TimeZone zone = TimeZone.getDefault();
            long utcHour = System.currentTimeMillis() / 3600000 % 24;
            // The offset brings local time to 15:xx whatever the UTC hour. For UTC 3 it is (15 - 3
            // + 36) % 24 - 12 = -12, giving 15 the previous day. For UTC 20 it is +7, giving 27,
            // that is 15. Offsets stay within -12 to +11.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (15 - utcHour + 36) % 24 - 12)));
            try {
                PluginCalls.start(view, "PosPayment", "payAction", "[{\"appid\":\"app\",\"type_code\":\"000000\"}]");
                ShadowActivity.IntentForResult lakala;
                // The launch happens off the calling thread, so this polls until the intent
                // appears.
                while ((lakala = activity.getNextStartedActivityForResult()) == null) {
                    Thread.sleep(20);
                }
                // Characters 8 and 9 are read as the hour, so 15 o'clock must appear as 15, not
                // 03.
                assertTrue(Integer.parseInt(lakala.intent.getStringExtra("time_stamp").substring(8, 10)) >= 13);
            } finally {
                // The default zone is JVM-wide, so it is restored even if the assert fails.
                TimeZone.setDefault(zone);
            }

            // 拉卡拉 and 富友 are not installed here.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            JSONObject reply = json(exec(view, "PosPayment", "payAction",
                    "[{\"appid\":\"app\",\"type_code\":\"000000\",\"amount\":\"100\"}]"), PluginResult.Status.ERROR);
            // -999 in msg_tp marks the not-on-terminal reply.
            assertEquals("-999", reply.getString("msg_tp"));
            reply = json(exec(view, "PosPayment", "payActionForFuyou", "[{\"type_code\":\"消费\",\"amount\":\"1\"}]"),
                    PluginResult.Status.ERROR);
            // The reason is a fixed text telling the user to operate on the POS cashier.
            assertEquals("请在Pos收银机上操作", reply.getString("reason"));
        }
    }

    @Test
    public void cashboxTradeIsNotPaid() throws Exception {
        ShadowSystemProperties.override("ro.product.brand", "SUNMI");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            JSONObject reply = json(exec(view, "PosPayment", "payActionForIBox",
                    "[{\"mAppCode\":\"M1\",\"pay_type\":\"scan\",\"amount\":\"1\",\"order_no\":\"A2\"}]"),
                    PluginResult.Status.OK);
            // The cashbox replies OK but marks the trade cancelled and gives no reference number.
            assertTrue(reply.getBoolean("cancelled"));
            assertFalse(reply.has("refernumber"));
            // Without an app code the cashbox refuses the configuration, and the payment fails.
            reply = json(exec(view, "PosPayment", "payActionForIBox", "[{\"pay_type\":\"card\",\"amount\":\"1\"}]"),
                    PluginResult.Status.ERROR);
            assertEquals("appCode missing", reply.getString("reason"));
        }
    }

    @Test
    public void wrongDeviceAndBadArgumentsAreRefused() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            // With the default brand, payAction refuses with -999 and starts nothing.
            JSONObject reply = json(exec(view, "PosPayment", "payAction", "[{\"appid\":\"a\",\"type_code\":\"000000\"}]"),
                    PluginResult.Status.ERROR);
            assertEquals("-999", reply.getString("msg_tp"));
            assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

            ShadowSystemProperties.override("ro.product.brand", "alps");
            // With this brand, an argument that is not an object gives the fixed format-error
            // text.
            assertEquals("参数格式错误", exec(view, "PosPayment", "payAction", "[\"appid\"]").getStrMessage());
            try {
                // A missing appid throws a JSONException out of the start call.
                PluginCalls.start(view, "PosPayment", "payAction", "[{\"type_code\":\"000000\"}]");
                fail("appid is required");
            } catch (JSONException expected) {
            }
        }
    }
}
