/*
 * Tests the JalbebexVideo plug-in's openServiceVideo action through a started MainActivity. Its
 * arguments are a JSON array of app key, token, stream URL and a fourth item holding JSON object
 * text, built from ARGS. The tests check which player screen opens for the object's type and the
 * extras its intent carries, and how each player behaves with and without a URL. They also check
 * the plug-in's answers to a malformed object, too few arguments, and denied or granted
 * permissions.
 */
package com.jalbebex.Video;

import static com.jalbebex.app.PluginCalls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.jalbebex.app.PluginCalls;
import com.jalbebex.lib.video.PlayActivity;
import com.jalbebex.lib.video.PlayBackActivity;

import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JalbebexVideoTest {

    /**
     * The %s is the fourth item. Callers wrap it in single quotes, so it reaches the plug-in as a
     * JSON string holding object text, for example '{}'.
     */
    private static final String ARGS = "[\"key\",\"token\",\"https://video.example/live/1.m3u8\",%s]";

    /**
     * Holding both permissions lets openServiceVideo open its screen without a permission request.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void recOpensPlayBackAndAnyOtherTypeOpensPlay() throws Exception {
        grant();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);

            // A type of "rec" opens PlayBackActivity, and the call is answered "OK".
            PluginResult result = exec(view, "JalbebexVideo", "openServiceVideo",
                    String.format(ARGS, "'{\"type\":\"rec\",\"title\":\"Gate\"}'"));
            assertEquals("OK", result.getStrMessage());
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(PlayBackActivity.class.getName(), started.getComponent().getClassName());
            // The first three arguments become the intent's extras under the names the plug-in
            // uses.
            assertEquals("key", started.getStringExtra("AppKey"));
            assertEquals("token", started.getStringExtra("AccessToekn"));
            assertEquals("https://video.example/live/1.m3u8", started.getStringExtra("play_url"));

            // An object with no type opens PlayActivity.
            exec(view, "JalbebexVideo", "openServiceVideo", String.format(ARGS, "'{}'"));
            started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());

            // The screen plays what it is given, and closes when it is given no URL.
            try (ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, started)) {
                // PlayActivity, built from the plug-in's intent with its play_url, stays open
                // after setup.
                assertFalse(play.setup().get().isFinishing());
            }
            // Built with no intent, the player has no URL and finishes during setup.
            try (ActivityController<PlayBackActivity> play = Robolectric.buildActivity(PlayBackActivity.class)) {
                assertTrue(play.setup().get().isFinishing());
            }
        }
    }

    @Test
    public void badArgumentsAndPermissionAnswers() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);

            // 'title' is a string that isn't object text, so the plug-in answers with its JSON
            // argument error.
            PluginResult result = exec(view, "JalbebexVideo", "openServiceVideo", String.format(ARGS, "'title'"));
            assertEquals("JSON对象参数有误", result.getStrMessage());
            try {
                // With only two items, the call throws JSONException out of execute instead of
                // sending an error result.
                PluginCalls.start(view, "JalbebexVideo", "openServiceVideo", "[\"key\",\"token\"]");
                fail("fewer than four arguments");
            } catch (JSONException expected) {
            }

            // Neither permission held: both are asked for; a denial gets the plug-in's error.
            BlockingQueue<PluginResult> queue = PluginCalls.start(view, "JalbebexVideo", "openServiceVideo",
                    String.format(ARGS, "'{}'"));
            // With neither permission held, both are asked for in one request, so
            // answerPermissions reports two names.
            assertEquals(2, PluginCalls.answerPermissions(controller.get(), PackageManager.PERMISSION_DENIED).length);
            assertEquals("授权失败，请重新授权", PluginCalls.await(queue, "denied").getStrMessage());

            // Granted: the stored request runs again and the screen opens.
            queue = PluginCalls.start(view, "JalbebexVideo", "openServiceVideo", String.format(ARGS, "'{}'"));
            grant();
            // answerPermissions also records the grant on the application, as the system would.
            assertEquals(2, PluginCalls.answerPermissions(controller.get(), PackageManager.PERMISSION_GRANTED).length);
            // The call's own queue gets "OK" once the grant arrives, so the request made before
            // the prompt is carried out afterwards.
            assertEquals("OK", PluginCalls.await(queue, "granted").getStrMessage());
            assertEquals(PlayActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
