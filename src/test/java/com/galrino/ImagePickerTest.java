/*
 * Robolectric tests that drive the ImagePicker plug-in through a started MainActivity. Each test
 * calls an action with PluginCalls.start and then plays every screen the plug-in launches: the
 * picture selector, the system picker or camera the selector opens, and the crop screen. It
 * answers their started intents as the system would, then awaits the plug-in's result from the
 * queue. The helpers write real PNG files into the app's files folder, give empty files a video
 * duration through ShadowMediaMetadataRetriever, and read decoded image sizes back. That way the
 * assertions check returned paths and pixel sizes.
 */
package com.galrino;

import static com.jalbebex.app.PluginCalls.await;
import static com.jalbebex.app.PluginCalls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.jalbebex.app.PluginCalls;
import com.luck.picture.lib.PictureSelectorActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /**
     * Grants storage to the whole application, so getPictures, openVideo and cropImage go straight
     * to their work. The denial test leaves this out and shows that getPictures then waits on a
     * permission screen first.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Fills a bitmap of the asked size with one colour and writes it as PNG into the app's files
     * folder, returning the absolute path. PNG keeps the exact dimensions, so size() later reads
     * back the same numbers, for example 80 and 60 for a.png.
     */
    private static String image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * With inJustDecodeBounds only the header is read, so decodeFile returns no bitmap and just
     * fills outWidth and outHeight. The result is {width, height}, and both are -1 when the file
     * can't be decoded.
     */
    private static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[] {options.outWidth, options.outHeight};
    }

    /** Runs the crop screen that the app started, and hands its answer back to the app. */
    private static void crop(ActivityController<MainActivity> controller) {
        ShadowActivity main = shadowOf(controller.get());
        // Taking the entry removes it from the shadow's list, so a later crop() call finds the
        // next crop screen the app starts, which the sequential-crop test relies on.
        ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
        try (ActivityController<UCropActivity> screen = Robolectric.buildActivity(UCropActivity.class, started.intent)) {
            UCropActivity activity = screen.setup().get();
            // The result code and intent the crop screen set on itself during setup() are
            // delivered to the main activity as the answer to that exact request, the way the
            // system would on finish.
            main.receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
    }

    /** Runs the selector screen that the app started, answering its system picker. */
    private static void pick(ActivityController<MainActivity> controller, int resultCode, Intent chosen) {
        // The selector is started with a plain startActivity, while the selector starts its own
        // system picker for a result. The test builds the selector from the app's intent, checks
        // that the picker is an ACTION_GET_CONTENT request, and answers it with resultCode and
        // chosen, which is null for a cancel.
        Intent selector = shadowOf(controller.get()).getNextStartedActivity();
        try (ActivityController<PictureSelectorActivity> screen =
                Robolectric.buildActivity(PictureSelectorActivity.class, selector)) {
            ShadowActivity picker = shadowOf(screen.setup().get());
            Intent pick = picker.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            picker.receiveResult(pick, resultCode, chosen);
        }
    }

    /** The picker's answer with the files at these paths. */
    private static Intent picked(String... paths) {
        // File URIs keep the paths in the given order as the clip's items, with an empty label.
        // FileHelper.getRealPath turns a file: URI back into its plain path. At least one path is
        // needed, since paths[0] is read first.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(paths[0])));
        for (int i = 1; i < paths.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(new File(paths[i]))));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        return picked;
    }

    /** An empty file that Robolectric's metadata retriever gives the duration in milliseconds. */
    private static File video(String name, String duration) throws Exception {
        // The file stays empty. createNewFile must return true, so a leftover file with the same
        // name fails the test. The metadata is registered under the absolute path, so a retriever
        // given that path reports the duration string, for example "12500" milliseconds.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        assertTrue(video.createNewFile());
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        return video;
    }

    private static JSONArray paths(PluginResult result) throws Exception {
        // The plug-in's message is the assertion text, so a failed call shows its error. The
        // status is compared by ordinal because PluginResult keeps it as an int.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONArray(result.getMessage());
    }

    @Test
    public void getPicturesReturnsTheChosenPaths() throws Exception {
        grant();
        String a = image("a.png", 80, 60);
        String b = image("b.png", 30, 50);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "ImagePicker", "getPictures", "[{}]");
            pick(controller, Activity.RESULT_OK, picked(a, b));
            // Both picked images come back as plain paths, in the order the clip listed them.
            JSONArray chosen = paths(await(queue, "getPictures"));
            assertEquals(2, chosen.length());
            assertEquals(a, chosen.getString(0));
            assertEquals(b, chosen.getString(1));

            // GIFs are left out unless isGif is set.
            String gif = image("moving.gif", 20, 20);
            // moving.gif holds the same PNG data as the other images; only its name differs.
            queue = PluginCalls.start(view, "ImagePicker", "getPictures", "[{}]");
            pick(controller, Activity.RESULT_OK, picked(gif, a));
            chosen = paths(await(queue, "gif"));
            assertEquals(1, chosen.length());
            assertEquals(a, chosen.getString(0));

            // Backing out of the system picker.
            queue = PluginCalls.start(view, "ImagePicker", "getPictures", "[{\"maximumImagesCount\":1}]");
            // A cancelled picker with no intent ends the call with an error message instead of an
            // empty array.
            pick(controller, Activity.RESULT_CANCELED, null);
            assertEquals("No images selected", await(queue, "cancel").getStrMessage());
        }
    }

    @Test
    public void openCameraReturnsTheFullSizePhotoTheCameraWrote() throws Exception {
        // Only the camera permission is granted here, not storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "ImagePicker", "openCamera", "[{}]");
            Intent selector = shadowOf(controller.get()).getNextStartedActivity();
            try (ActivityController<PictureSelectorActivity> screen =
                    Robolectric.buildActivity(PictureSelectorActivity.class, selector)) {
                ShadowActivity camera = shadowOf(screen.setup().get());
                Intent capture = camera.getNextStartedActivityForResult().intent;
                // The selector asks for a full-size capture with ACTION_IMAGE_CAPTURE and an
                // EXTRA_OUTPUT URI. The test plays the camera by writing a 1200x900 JPEG into that
                // URI through the content resolver.
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
                Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
                try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                // The camera answers with RESULT_OK and no intent, as a camera does when it has
                // written to EXTRA_OUTPUT.
                camera.receiveResult(capture, Activity.RESULT_OK, null);
            }
            // The first returned path must decode to the full 1200x900 picture, so a thumbnail or
            // resized copy would fail.
            int[] wh = size(paths(await(queue, "openCamera")).getString(0));
            assertEquals(1200, wh[0]);
            assertEquals(900, wh[1]);
        }
    }

    @Test
    public void openVideoKeepsToTheAskedSeconds() throws Exception {
        grant();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            // 12500 ms is 12.5 s, which is over the MaxSecond of 10, so the plug-in drops the pick
            // and answers "No videos selected".
            File tooLong = video("long.mp4", "12500");
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "ImagePicker", "openVideo", "[{\"MaxSecond\":10}]");
            pick(controller, Activity.RESULT_OK, picked(tooLong.getAbsolutePath()));
            assertEquals("No videos selected", await(queue, "too long").getStrMessage());

            File within = video("short.mp4", "8000");
            queue = PluginCalls.start(view, "ImagePicker", "openVideo", "[{\"MaxSecond\":10,\"returnType\":1}]");
            pick(controller, Activity.RESULT_OK, picked(within.getAbsolutePath()));
            JSONObject chosen = paths(await(queue, "within")).getJSONObject(0);
            assertEquals("file://" + within.getAbsolutePath(), chosen.getString("uri"));
            assertEquals(8.0, chosen.getDouble("duration"), 0);
        }
    }

    @Test
    public void cropImageCutsEachSourceToTheAskedSize() throws Exception {
        grant();
        String a = image("a.png", 200, 100);
        String b = image("b.png", 90, 160);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "ImagePicker", "cropImage",
                    "[{\"isCropImage\":true,\"cropW\":60,\"cropH\":40,\"sourcePath\":[\"" + a + "\",\"file://" + b + "\"]}]");
            // A single crop() answers both sources, so without sequential crop several sources
            // share one crop screen.
            crop(controller);
            JSONArray cropped = paths(await(queue, "cropImage"));
            assertEquals(2, cropped.length());
            for (int i = 0; i < 2; i++) {
                // Each output must be a new file rather than one of the sources, and it must be
                // exactly 60x40 whatever the source's aspect.
                assertFalse(cropped.getString(i), cropped.getString(i).equals(a) || cropped.getString(i).equals(b));
                int[] wh = size(cropped.getString(i));
                assertEquals(60, wh[0]);
                assertEquals(40, wh[1]);
            }
        }
    }

    @Test
    public void sequentialCropRunsOneScreenPerSourceInTurn() throws Exception {
        grant();
        String a = image("a.png", 120, 120);
        String b = image("b.png", 100, 50);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            String args = "[{\"isCropImage\":true,\"useSequentialCrop\":\"TRUE\",\"cropW\":30,\"cropH\":20,"
                    + "\"sourcePath\":[\"" + a + "\",\"" + b + "\"]}]";
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "ImagePicker", "cropImage", args);
            // This answers the first crop screen of the batch, the one for a.
            crop(controller);
            // One session at a time; the refused call's callback is the one the batch answers.
            queue = PluginCalls.start(view, "ImagePicker", "cropImage", args);
            assertEquals("Crop already in progress", await(queue, "busy").getStrMessage());
            // Moves the main looper's clock on by 300 ms so the second source's crop screen has
            // been started before crop() looks for it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            crop(controller);
            // The busy error was this queue's first result; the batch's answer for both sources
            // arrives next on the same queue.
            JSONArray cropped = paths(await(queue, "sequential"));
            assertEquals(2, cropped.length());
            assertEquals(30, size(cropped.getString(1))[0]);

            // A cancelled step ends the batch with the crop's cancel answer.
            queue = PluginCalls.start(view, "ImagePicker", "cropImage", args);
            ShadowActivity main = shadowOf(controller.get());
            // The first step's crop screen is cancelled by delivering RESULT_CANCELED straight to
            // the main activity, without building the screen.
            main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertEquals("Crop cancelled", await(queue, "cancel").getStrMessage());

            // A single crop whose screen gives no output is a count mismatch.
            queue = PluginCalls.start(view, "ImagePicker", "cropImage", "[{\"sourcePath\":[\"" + a + "\"]}]");
            // RESULT_OK with an intent that carries no output means one source was expected and
            // zero outputs came back.
            main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
            assertEquals("Crop result count mismatch: expected=1 got=0", await(queue, "empty").getStrMessage());

            // The crop screen's error is passed on.
            queue = PluginCalls.start(view, "ImagePicker", "cropImage", "[{\"sourcePath\":[\"" + a + "\"]}]");
            // The throwable in UCrop.EXTRA_ERROR supplies the text after "uCrop error: ", here "no
            // room".
            main.receiveResult(main.getNextStartedActivityForResult().intent, UCrop.RESULT_ERROR,
                    new Intent().putExtra(UCrop.EXTRA_ERROR, new IllegalStateException("no room")));
            assertEquals("Crop failed: uCrop error: no room", await(queue, "error").getStrMessage());
        }
    }

    @Test
    public void badArgumentsAndDeniedStorageGetThePluginsErrors() throws Exception {
        String a = image("a.png", 10, 10);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "ImagePicker", "getPictures", "[{}]");
            // Denies the permission screen that getPictures opened because storage was not yet
            // granted; the answer is the plug-in's denial message.
            PluginCalls.answerPermissions(controller.get(), PackageManager.PERMISSION_DENIED);
            assertEquals("授权失败，请重新授权！", await(queue, "denied").getStrMessage());

            // With storage granted, the cropImage calls below are answered by their argument
            // checks.
            grant();
            assertEquals("sourcePath must be a non-empty array",
                    exec(view, "ImagePicker", "cropImage", "[{\"sourcePath\":[]}]").getStrMessage());
            // The same path given twice still counts as two images against maximumImagesCount 1.
            assertEquals("Too many images", exec(view, "ImagePicker", "cropImage",
                    "[{\"maximumImagesCount\":1,\"sourcePath\":[\"" + a + "\",\"" + a + "\"]}]").getStrMessage());
            // One missing source fails the whole call, even though the first path exists.
            assertEquals("Invalid sourcePath", exec(view, "ImagePicker", "cropImage",
                    "[{\"sourcePath\":[\"" + a + "\",\"/no/such.png\"]}]").getStrMessage());
        }
    }

    @Test
    public void deleteCacheEmptiesTheTemporaryFolder() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            // This is the external cache folder, the one FileHelper.getTempDirectoryPath picks
            // whenever external storage exists.
            File cache = controller.get().getExternalCacheDir();
            File nested = new File(cache, "PictureSelector/old.jpg");
            nested.getParentFile().mkdirs();
            assertTrue(nested.createNewFile());
            assertTrue(new File(cache, "crop_multi_in_0.jpg").createNewFile());
            PluginCalls.start(view, "ImagePicker", "deleteCache", "[{}]");
            // The nested folder must be gone as well as the loose file, so the deletion removes
            // subfolders too. The check follows start with no await, so the folder must be empty
            // by the time execute returns.
            assertEquals(0, cache.listFiles().length);
        }
    }
}
