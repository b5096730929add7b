/*
 * Saves images downloaded from a local HTTP server into the media store and reads the stored rows
 * back to compare bytes. It covers a plain save, two saves running at once, and progress reporting
 * up to the full size. It also checks failures for missing images and a missing argument. Each
 * test starts the app, calls the plug-in with a URL on the server's actual port, then looks up the
 * album row by display-name prefix.
 */
package com.jalbebex.saveImage;

import static com.jalbebex.app.PluginCalls.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.provider.MediaStore;

import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.jalbebex.app.PluginCalls;
import com.jalbebex.plugins.mediagallery.TestMediaStore;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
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
public class SaveImageToAlbumTest {

    /**
     * The contents are a repeating byte pattern, filled before each test, so saved copies can be
     * compared byte for byte.
     */
    private static final byte[] PNG = new byte[20000];
    private HttpServer server;

    @Before
    public void imageServer() throws Exception {
        for (int i = 0; i < PNG.length; i++) {
            PNG[i] = (byte) i;
        }
        TestMediaStore.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handles every path under /img/, but only those ending in .png or /photo are found:
        // /img/left.png is, /img/gone.jpg and /img/noname are not.
        server.createContext("/img/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.endsWith(".png") || path.endsWith("/photo");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) {
                exchange.getResponseBody().write(PNG);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img/" + name;
    }

    private static byte[] albumCopy(MainActivity activity, String prefix) throws Exception {
        // Rows are scanned in store order and the first display name starting with the prefix is
        // used, so prefixes within a test must not overlap.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_display_name", "relative_path", "mime_type"}, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(1).startsWith(prefix)) {
                    // Saved copies are expected under DCIM/Camera with MIME type image/png.
                    assertEquals("DCIM/Camera", c.getString(2));
                    assertEquals("image/png", c.getString(3));
                    try (InputStream in = activity.getContentResolver().openInputStream(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(c.getString(0)).build())) {
                        return in.readAllBytes();
                    }
                }
            }
        }
        throw new AssertionError("no album row for " + prefix);
    }

    @Test
    public void savesTheDownloadedImageIntoTheAlbum() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            // The path /img/gate.png@!thumb ends in neither .png nor /photo, so this success with
            // the pattern bytes shows the @!thumb suffix is dropped before download; the stored
            // name still starts with gate.
            PluginResult result = exec(view, "SaveImageToAlbum", "save", "[\"" + url("gate.png@!thumb") + "\"]");
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            assertArrayEquals(PNG, albumCopy(controller.get(), "gate"));
        }
    }

    @Test
    public void savesCloseTogetherEachAnswerTheirOwnCaller() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            // Both saves start before either is awaited, so they overlap, and each queue must get
            // its own OK.
            BlockingQueue<PluginResult> first = PluginCalls.start(view, "SaveImageToAlbum", "save", "[\"" + url("left.png") + "\"]");
            BlockingQueue<PluginResult> second = PluginCalls.start(view, "SaveImageToAlbum", "save", "[\"" + url("right.png") + "\"]");
            assertEquals(PluginResult.Status.OK.ordinal(), PluginCalls.await(first, "first").getStatus());
            assertEquals(PluginResult.Status.OK.ordinal(), PluginCalls.await(second, "second").getStatus());
            assertArrayEquals(PNG, albumCopy(controller.get(), "left"));
            assertArrayEquals(PNG, albumCopy(controller.get(), "right"));
            // A last segment without a dot is saved under its own name.
            assertEquals(PluginResult.Status.OK.ordinal(),
                    exec(view, "SaveImageToAlbum", "save", "[\"" + url("photo") + "\"]").getStatus());
        }
    }

    @Test
    public void saveWithProgressReportsUpToTheWholeSize() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "SaveImageToAlbum", "saveWithProgress",
                    "[\"" + url("door.png?x-oss-process=image/resize,w_100") + "\"]");
            // The first message reports 0 percent and the total from the response length, 20000.
            JSONObject progress = new JSONObject(PluginCalls.await(queue, "start").getMessage());
            assertEquals(0, progress.getInt("percent"));
            assertEquals(PNG.length, progress.getLong("total"));
            PluginResult result;
            int last = 0;
            // Keep-callback results are progress and never fall; the first without keepCallback is
            // the final answer.
            while ((result = PluginCalls.await(queue, "progress")).getKeepCallback()) {
                int percent = new JSONObject(result.getMessage()).getInt("percent");
                assertTrue(percent >= last);
                last = percent;
            }
            // 100 percent arrives as progress before the final OK.
            assertEquals(100, last);
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            assertArrayEquals(PNG, albumCopy(controller.get(), "door"));
        }
    }

    @Test
    public void missingImageOrNameFailsAndNoArgumentIsRefused() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            // A 404 from the server gives the fixed save-failed text.
            assertEquals("保存失败", exec(view, "SaveImageToAlbum", "save", "[\"" + url("gone.jpg") + "\"]").getStrMessage());
            // noname also gets a 404, so this failure comes from the download, not from the name
            // lacking a dot.
            assertEquals("保存失败", exec(view, "SaveImageToAlbum", "save", "[\"" + url("noname") + "\"]").getStrMessage());
            try {
                // An empty argument array throws a JSONException out of the start call.
                PluginCalls.start(view, "SaveImageToAlbum", "save", "[]");
                fail("an image is required");
            } catch (JSONException expected) {
            }
        }
    }
}
