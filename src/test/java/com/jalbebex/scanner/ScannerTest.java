/*
 * Robolectric tests drive the Scanner plugin through a started MainActivity's Cordova web view.
 * Each test calls singleShoot through PluginCalls.exec and checks that the call answers "success".
 * It then reads the last URL the web view loaded to see which scan, if any, reached the page. A
 * delivered code appears as a javascript: URL that fires the 'scanner.scanCode' document event
 * with the value. Two tests override the ro.build.product property before the activity is built,
 * so the plugin sees a different product; the test without an override hands its code over through
 * DecoderManager.
 */
package com.jalbebex.scanner;

import static com.jalbebex.app.PluginCalls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.zltd.decoder.DecoderManager;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Runs what is queued on the main looper before reading, so an event loaded from a posted task
     * is seen; without the idle an older URL could come back.
     */
    private static String lastUrl(CordovaWebView view) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) view.getView()).getLastLoadedUrl();
    }

    @Test
    public void singleShootFiresTheDecodedCodeAsADocumentEvent() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);

            DecoderManager.getInstance().offerCode("6901234567892");
            assertEquals("success", exec(view, "Scanner", "singleShoot", "[]").getStrMessage());
            assertEquals("javascript:cordova.fireDocumentEvent('scanner.scanCode',{'value':\"6901234567892\"});",
                    lastUrl(view));

            // Nothing read: the interrupted decode fires no event.
            assertEquals("success", exec(view, "Scanner", "singleShoot", "[]").getStrMessage());
            // Still the first event's URL: a new event would have replaced it.
            assertEquals("javascript:cordova.fireDocumentEvent('scanner.scanCode',{'value':\"6901234567892\"});",
                    lastUrl(view));
        }
    }

    @Test
    public void broadcastScannersAnswerThroughTheirOwnExtra() throws Exception {
        ShadowSystemProperties.override("ro.build.product", "T2");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);

            assertEquals("success", exec(view, "Scanner", "singleShoot", "[]").getStrMessage());
            controller.get().sendBroadcast(new Intent(Scanner.KEY_BARCODE_SUNMI_ACTION).putExtra("data", "A-1\"2"));
            // The extra A-1"2 comes out as A-1\"2 inside the double quotes, so a quote in the
            // scanned value is escaped instead of ending the string.
            assertEquals("javascript:cordova.fireDocumentEvent('scanner.scanCode',{'value':\"A-1\\\"2\"});",
                    lastUrl(view));
            // The receiver goes with the plugin when the app is destroyed.
            controller.pause().stop().destroy();
            assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                    .getReceiversForIntent(new Intent(Scanner.KEY_BARCODE_SUNMI_ACTION)).isEmpty());
        }
    }

    @Test
    public void singleShootAnswersOnTheProductThatTriggersNoScan() throws Exception {
        ShadowSystemProperties.override("ro.build.product", "NLS-NFT10");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            // Only the reply is checked: no code is offered and no broadcast is sent.
            assertEquals("success", exec(MainActivityTest.start(controller), "Scanner", "singleShoot", "[]").getStrMessage());
        }
    }
}
