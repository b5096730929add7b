/*
 * Drives the device-id plug-in through a running app against a local HTTP server that hands out
 * certificate files. It checks the answer for a good cert, the error texts for a missing or
 * unparseable one, and that a cert once loaded still serves after the server stops. Each call
 * sends one options object holding a cert name and download URL. The helper then waits for both
 * the plug-in's open keep-callback result and its final answer, which may come in either order.
 */
package com.jalbebex.plugins.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.jalbebex.app.PluginCalls;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JalbebexOaidTest {

    /**
     * Created fresh for each test and bound to port 0, so the system picks a free port that is
     * read back when URLs are built.
     */
    private HttpServer server;

    @Before
    public void certServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only these two paths have contexts; any other path, such as /missing.pem, gets the
        // server's default 404.
        serve("/good.pem", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----");
        serve("/bad.pem", "not a certificate");
        server.start();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The fixed content length equals the body size, so the client reads exactly these
            // bytes.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The answer after the open NO_RESULT, which may come before or after it. */
    private PluginResult call(CordovaWebView view, String certName, String path) throws Exception {
        JSONObject params = new JSONObject().put("certName", certName)
                .put("certDownloadPath", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        BlockingQueue<PluginResult> queue = PluginCalls.start(view, "JalbebexOaid", "getDeviceIds",
                "[" + params + "]");
        boolean open = false;
        PluginResult answer = null;
        // Loops until both kinds of result are seen: a NO_RESULT must keep the callback open, and
        // anything else is taken as the answer.
        while (!open || answer == null) {
            PluginResult result = PluginCalls.await(queue, certName);
            if (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                assertTrue(result.getKeepCallback());
                open = true;
            } else {
                answer = result;
            }
        }
        return answer;
    }

    @Test
    public void downloadedCertGivesTheDeviceAnswer() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            PluginResult result = call(view, "msa", "/good.pem");
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            JSONObject ids = new JSONObject(result.getMessage());
            // Success here carries an unsupported flag and an empty id string rather than an
            // error.
            assertFalse(ids.getBoolean("isSupported"));
            assertEquals("", ids.getString("oaid"));
        }
    }

    @Test
    public void missingOrRefusedCertIsReportedAndTriedAgain() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            assertEquals("no cert error", call(view, "none", "/missing.pem").getStrMessage());
            assertEquals("getDeviceIds: cert init failed",
                    call(view, "bad", "/bad.pem").getStrMessage());
            // A refused cert leaves the SDK uninitialised, so the next call tries its own cert.
            PluginResult result = call(view, "good", "/good.pem");
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            // The cert is kept: with the server gone the cached copy still serves.
            server.stop(0);
            result = call(view, "good", "/good.pem");
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            // Options given as a bare string instead of an object fail inside the start call
            // itself, with a JSONException.
            try {
                PluginCalls.start(view, "JalbebexOaid", "getDeviceIds", "[\"msa\"]");
                fail("options must be an object");
            } catch (JSONException expected) {
            }
        }
    }
}
