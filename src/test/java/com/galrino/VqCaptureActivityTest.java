/*
 * Tests VqCaptureActivity and VideoQualityHelper against camcorder profiles registered for camera
 * 0 through ShadowCamcorderProfile. offer() adds a quality with a frame size, and capture() builds
 * the launch intent with a level and a 15 s limit. The tests check how an asked level maps to a
 * profile or cancels the screen, and that a recording stopped by losing the preview surface leaves
 * the shutter ready again. They also pin the helper's fallback rules between level names and
 * offered qualities.
 */
package com.galrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class VqCaptureActivityTest {

    /**
     * Registers the profile for camera id 0 under the given quality. Only the quality and the
     * frame size vary between calls; every other profile value is the same each time.
     */
    private static void offer(int quality, int width, int height) {
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                60, quality, 2, 2, 8000000, 30, width, height, 3, 128000, 48000, 2));
    }

    private static Intent capture(String level) {
        return new Intent(RuntimeEnvironment.getApplication(), VqCaptureActivity.class)
                .putExtra(VqCaptureActivity.EXTRA_LEVEL, level)
                .putExtra(VqCaptureActivity.EXTRA_MAX_SECONDS, 15);
    }

    @Test
    public void startedWithALevelResolvesItsProfile() {
        offer(CamcorderProfile.QUALITY_1080P, 1920, 1080);
        try (ActivityController<VqCaptureActivity> controller =
                Robolectric.buildActivity(VqCaptureActivity.class, capture("hd"))) {
            // With 1080P offered, "hd" keeps the screen open, and the helper records QUALITY_1080P
            // as the profile it applied.
            assertFalse(controller.setup().get().isFinishing());
            assertEquals("QUALITY_1080P", VideoQualityHelper.getLastAppliedProfile());
        }
        // A level this camera can't record cancels before any camera is opened.
        try (ActivityController<VqCaptureActivity> controller =
                Robolectric.buildActivity(VqCaptureActivity.class, capture("uhd"))) {
            // Only 1080P is offered here, so "uhd" finishes the screen during setup with
            // RESULT_CANCELED.
            VqCaptureActivity activity = controller.setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void aRecordingCutOffByTheBackgroundLeavesTheScreenReadyToRecord() {
        offer(CamcorderProfile.QUALITY_1080P, 1920, 1080);
        try (ActivityController<VqCaptureActivity> controller =
                Robolectric.buildActivity(VqCaptureActivity.class, capture("hd"))) {
            VqCaptureActivity activity = controller.setup().get();
            // The layout is found by position: the content view's first child is the screen's
            // root, whose child 0 is the preview, child 2 the timer and last child the shutter.
            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder();
            View shutter = root.getChildAt(root.getChildCount() - 1);
            // The fake holder never calls its callbacks by itself, so the test hands each one a
            // created surface before the shutter is pressed.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            shutter.performClick();
            View timer = root.getChildAt(2);
            assertEquals(View.VISIBLE, timer.getVisibility());

            // sent to the background and brought back
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // Each callback sees the surface destroyed and then created again, as when the app
                // goes to the background and returns.
                callback.surfaceDestroyed(holder);
                callback.surfaceCreated(holder);
            }
            // The hidden timer shows the cut-off recording was stopped, and the next click must
            // start a new one without closing the screen.
            assertEquals(View.GONE, timer.getVisibility());
            shutter.performClick();
            assertFalse(activity.isFinishing());
            assertEquals(View.VISIBLE, timer.getVisibility());
        }
    }

    @Test
    public void levelsFallBackAsTheHelperRules() {
        // Only 720P and 2160P are offered, with no 1080P.
        offer(CamcorderProfile.QUALITY_720P, 1280, 720);
        offer(CamcorderProfile.QUALITY_2160P, 3840, 2160);
        assertEquals("hd", VideoQualityHelper.normalizeLevel("UHD"));
        // The levels come in this order: 720P counts as "sd" and 2160P as "uhd", and "hd" is
        // absent because 1080P is.
        assertEquals(Arrays.asList("sd", "uhd"), VideoQualityHelper.availableLevels(0));
        assertEquals("sd", VideoQualityHelper.resolveEffectiveLevel(0, "hd"));
        assertEquals("uhd", VideoQualityHelper.resolveEffectiveLevel(0, "uhd"));
        // resolveEffectiveLevel falls back from "hd" to "sd", but resolveProfile doesn't fall back
        // and gives null for the missing level.
        assertNull(VideoQualityHelper.resolveProfile(0, "hd"));
        assertEquals("QUALITY_2160P", VideoQualityHelper.resolveProfile(0, "uhd").name);
        // 1280 equals the long edge of the 1280x720 profile offered for "sd".
        assertEquals(1280, VideoQualityHelper.maxLongEdgeForLevel("sd"));
    }
}
