/*
 * Drives the MediaGallery plugin through Cordova exec on a started MainActivity, with
 * TestMediaStore installed before each test as the media provider. The first test saves two images
 * and a video into one album, then counts, lists, groups, copies and exports them. The second
 * checks paging and sort order over rows inserted straight into the store. The third answers the
 * plugin's read-permission requests and checks each outcome. Helpers build PNG files, parse ids
 * out of saved results and collect dateModified values from a page.
 */
package com.jalbebex.plugins.mediagallery;

import static com.jalbebex.app.PluginCalls.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.jalbebex.app.PluginCalls;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MediaGalleryTest {

    private static final String SERVICE = "MediaGallery";

    @Before
    public void mediaStore() {
        // install registers a new provider instance, and Robolectric calls onCreate on it, so each
        // test starts with an empty media table.
        TestMediaStore.install();
    }

    /** As on Android 13 and later, where the legacy storage permission is never granted. */
    private static void grantRead() {
        // The permissions are granted on the application shadow before the activity starts, so the
        // plugin calls in these tests find read access already in place. The permission test skips
        // this helper so that it sees the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    /**
     * Asserts OK, with the message as the failure text, then parses the message as a JSON object.
     */
    private static JSONObject ok(PluginResult result) throws Exception {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /**
     * Writes a 40×30 bitmap of one colour as a PNG at quality 100 into the app's files dir. The
     * returned file's bytes are later compared with the original export.
     */
    private static File image(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The saved result's id is a string ending in the numeric row id, and the part after the last
     * '/' is parsed. An id ending in "/7" gives 7; one with no '/' is parsed whole.
     */
    private static long idOf(JSONObject saved) {
        String uri = saved.optString("id");
        return Long.parseLong(uri.substring(uri.lastIndexOf('/') + 1));
    }

    @Test
    public void savesListsExportsAndDescribesTheAlbum() throws Exception {
        grantRead();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            File red = image("red.png", Color.RED);
            File video = new File(red.getParentFile(), "clip.mp4");
            // The video file is just these eleven bytes, and exportVideo must hand back the same
            // eleven bytes.
            Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3});

            long imageId = idOf(ok(exec(view, SERVICE, "saveImage", "[\"file://" + red + "\",\"Trip\"]")));
            ok(exec(view, SERVICE, "saveImage", "[\"" + image("blue.png", Color.BLUE) + "\",\"Trip\"]"));
            long videoId = idOf(ok(exec(view, SERVICE, "saveVideo", "[\"" + video + "\",\"Trip\"]")));

            // getMediaCount returns the number as its plain message rather than as JSON: 3 in all
            // (two images and one video), and 1 video.
            assertEquals("3", exec(view, SERVICE, "getMediaCount", "[\"all\"]").getMessage());
            assertEquals("1", exec(view, SERVICE, "getMediaCount", "[\"video\"]").getMessage());
            // With pageSize 2 over 3 items, the first page holds 2 and hasMore is true. Because
            // thumbnail is set to 16, the first item's thumbnailPath must be a non-empty file.
            JSONObject list = ok(exec(view, SERVICE, "getMediaList", "[{\"pageSize\":2,\"thumbnail\":16}]"));
            assertEquals(3, list.getInt("total"));
            assertEquals(2, list.getJSONArray("items").length());
            assertTrue(list.getBoolean("hasMore"));
            assertTrue(new File(list.getJSONArray("items").getJSONObject(0).getString("thumbnailPath")).length() > 0);

            // categories[0] counts all 3 items, and categories[3] is expected to be the Trip album
            // with all 3. Its albumId, combined with mediaType video, narrows the listing to the
            // one video, which is matched by id.
            JSONArray categories = ok(exec(view, SERVICE, "getAlbums", "[]")).getJSONArray("categories");
            assertEquals(3, categories.getJSONObject(0).getInt("count"));
            JSONObject trip = categories.getJSONObject(3);
            assertEquals("Trip", trip.getString("name"));
            assertEquals(3, trip.getInt("count"));
            JSONObject inTrip = ok(exec(view, SERVICE, "getMediaListByAlbum",
                    "[{\"albumId\":\"" + trip.getString("albumId") + "\",\"mediaType\":\"video\"}]"));
            assertEquals(1, inTrip.getInt("total"));
            assertEquals(videoId, inTrip.getJSONArray("items").getJSONObject(0).getLong("id"));

            // copyToAlbum replies with the target album Copy. The copy is a new image row, so the
            // image count goes from 2 to 3.
            assertEquals("Copy", ok(exec(view, SERVICE, "copyToAlbum", "[" + imageId + ",\"Copy\"]")).getString("album"));
            assertEquals("3", exec(view, SERVICE, "getMediaCount", "[\"image\"]").getMessage());

            // Quality 0.5 gives a JPEG. The id is passed here as a string and in the next call as
            // a number; the call with 1 and true must return the red PNG unchanged, byte for byte.
            JSONObject jpeg = ok(exec(view, SERVICE, "exportImage", "[\"" + imageId + "\",0.5]"));
            assertEquals("image/jpeg", jpeg.getString("mimeType"));
            assertTrue(new File(jpeg.getString("filePath")).length() > 0);
            JSONObject original = ok(exec(view, SERVICE, "exportImage", "[" + imageId + ",1,true]"));
            assertArrayEquals(Files.readAllBytes(red.toPath()),
                    Files.readAllBytes(new File(original.getString("filePath")).toPath()));
            // exportVideo must return the eleven bytes written above, with mime type video/mp4.
            JSONObject mp4 = ok(exec(view, SERVICE, "exportVideo", "[" + videoId + "]"));
            assertEquals("video/mp4", mp4.getString("mimeType"));
            assertArrayEquals(Files.readAllBytes(video.toPath()),
                    Files.readAllBytes(new File(mp4.getString("filePath")).toPath()));

            // The device decodes the video's frame; here Robolectric's retriever is handed one.
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, frame);
            JSONObject thumb = ok(exec(view, SERVICE, "getVideoThumbnail",
                    "[\"" + video + "\",{\"width\":32,\"height\":24}]"));
            // A 32×24 thumbnail is requested from the 64×48 frame (half size, same shape), and the
            // reported width must be 32.
            assertEquals(32, thumb.getInt("width"));
            assertTrue(new File(thumb.getString("filePath")).length() > 0);

            assertEquals("Jalbebex", exec(view, SERVICE, "getAppName", "[]").getStrMessage());

            // Without an id, exportImage fails with the plugin's fixed message. The path with
            // ".gone" appended does not exist, so saveImage fails with a message starting with the
            // fixed not-found prefix.
            PluginResult noId = exec(view, SERVICE, "exportImage", "[]");
            assertEquals(PluginResult.Status.ERROR.ordinal(), noId.getStatus());
            assertEquals("资源ID不能为空", noId.getStrMessage());
            PluginResult missing = exec(view, SERVICE, "saveImage", "[\"" + red + ".gone\"]");
            assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
            assertTrue(missing.getStrMessage().startsWith("文件不存在"));
        }
    }

    /**
     * Inserts an image row directly through the resolver with no file on disk; the store derives
     * _data from the display name under Pictures. Both dates get the same seconds value, which the
     * plugin is expected to report in milliseconds: 100 becomes 100000.
     */
    private static void insertImage(android.content.ContentResolver resolver, long dateModified) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "img" + dateModified + ".jpg");
        row.put(MediaStore.MediaColumns.DATE_ADDED, dateModified);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /**
     * Collects each item's dateModified in page order, so sort order can be compared as one array.
     */
    private static long[] dates(JSONObject page) throws Exception {
        JSONArray items = page.getJSONArray("items");
        long[] out = new long[items.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = items.getJSONObject(i).getLong("dateModified");
        }
        return out;
    }

    @Test
    public void pagesSortAndSeeNewMediaPastTheAlbumCache() throws Exception {
        grantRead();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            // The rows are inserted out of order (100, 300, 200), so the pages reflect sorting,
            // not insertion order.
            for (long date : new long[] {100, 300, 200}) {
                insertImage(controller.get().getContentResolver(), date);
            }
            // Pages count from 1. Ascending with pageSize 2, page 1 holds 100 and 200, so page 2
            // holds only 300, giving [300000] with hasMore false.
            JSONObject last = ok(exec(view, SERVICE, "getMediaList", "[{\"sortOrder\":\"ASC\",\"page\":2,\"pageSize\":2}]"));
            assertArrayEquals(new long[] {300000}, dates(last));
            assertFalse(last.getBoolean("hasMore"));
            // Page 0 is reported back as page 1. The default order is newest first, giving
            // [300000, 200000] with hasMore true.
            JSONObject first = ok(exec(view, SERVICE, "getMediaList", "[{\"page\":0,\"pageSize\":2}]"));
            assertEquals(1, first.getInt("page"));
            assertArrayEquals(new long[] {300000, 200000}, dates(first));
            assertTrue(first.getBoolean("hasMore"));

            // The images album first reports 3 items. The row dated 400, inserted afterwards, must
            // show up in the next call: the total becomes 4, and page 2 of the newest-first order
            // (400, 300 | 200, 100) is [200000, 100000].
            assertEquals(3, ok(exec(view, SERVICE, "getMediaListByAlbum", "[{\"albumId\":\"images\",\"pageSize\":2}]")).getInt("total"));
            insertImage(controller.get().getContentResolver(), 400);
            JSONObject next = ok(exec(view, SERVICE, "getMediaListByAlbum", "[{\"albumId\":\"images\",\"page\":2,\"pageSize\":2}]"));
            assertEquals(4, next.getInt("total"));
            assertArrayEquals(new long[] {200000, 100000}, dates(next));
        }
    }

    /**
     * Answers the pending request with the given grant for each permission asked for. It checks
     * that the request asked for exactly READ_MEDIA_IMAGES and then READ_MEDIA_VIDEO, and returns
     * the call's result from its queue.
     */
    private static PluginResult answer(ActivityController<MainActivity> controller, BlockingQueue<PluginResult> queue,
            int grant) throws Exception {
        String[] asked = PluginCalls.answerPermissions(controller.get(), grant);
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, asked);
        return PluginCalls.await(queue, "permission answer");
    }

    @Test
    public void readPermissionIsAskedForAndItsAnswerDecides() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
                ServerSocket debugIngest = new ServerSocket(7352, 50, InetAddress.getByName("127.0.0.1"))) {
            CordovaWebView view = MainActivityTest.start(controller);
            // No grant was made and no rationale flag is set, so a denial yields ERROR with code
            // PERMISSION_DENIED_FOREVER.
            PluginResult forever = answer(controller,
                    PluginCalls.start(view, SERVICE, "getMediaCount", "[\"all\"]"), PackageManager.PERMISSION_DENIED);
            assertEquals(PluginResult.Status.ERROR.ordinal(), forever.getStatus());
            assertEquals("PERMISSION_DENIED_FOREVER", new JSONObject(forever.getMessage()).getString("code"));

            // Dismissing the request without an answer yields PERMISSION_DENIED.
            BlockingQueue<PluginResult> dismissed = PluginCalls.start(view, SERVICE, "getAlbums", "[]");
            PluginCalls.dismissPermissions(controller.get());
            assertEquals("PERMISSION_DENIED", new JSONObject(PluginCalls.await(dismissed, "dismissed").getMessage()).getString("code"));

            // With the rationale flag set for READ_MEDIA_IMAGES, the same denial yields
            // PERMISSION_DENIED instead of the forever code.
            shadowOf(controller.get().getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
            PluginResult denied = answer(controller,
                    PluginCalls.start(view, SERVICE, "getAlbums", "[]"), PackageManager.PERMISSION_DENIED);
            assertEquals("PERMISSION_DENIED", new JSONObject(denied.getMessage()).getString("code"));

            // Two calls wait on permission at once. One answer granting both permissions must
            // resolve both, and each counts 0 because the store is empty.
            BlockingQueue<PluginResult> first = PluginCalls.start(view, SERVICE, "getMediaCount", "[\"video\"]");
            BlockingQueue<PluginResult> second = PluginCalls.start(view, SERVICE, "getMediaCount", "[\"image\"]");
            PluginResult granted = answer(controller, first, PackageManager.PERMISSION_GRANTED);
            assertEquals("0", granted.getMessage());
            assertEquals("0", PluginCalls.await(second, "second call").getMessage());

            // a release build sends nothing to the debug log
            debugIngest.setSoTimeout(1000);
            // accept waits up to the 1000 ms timeout. Any connection fails the test; the timeout
            // is the passing outcome.
            try {
                debugIngest.accept().close();
                fail("debug log sent");
            } catch (SocketTimeoutException expected) {
            }
        }
    }
}
