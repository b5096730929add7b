package com.jalbebex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.lang.reflect.Modifier;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.shadows.ShadowActivity;

/** Calls a plug-in as the PluginManager does, by service and action name with JSON arguments. */
public final class PluginCalls {

    private PluginCalls() {}

    /** The first result the action sends, waiting up to 20 s while the main looper runs. */
    public static PluginResult exec(CordovaWebView view, String service, String action, String rawArgs)
            throws Exception {
        return await(start(view, service, action, rawArgs), action);
    }

    /** Runs the action and hands back the queue its results arrive in. */
    public static BlockingQueue<PluginResult> start(CordovaWebView view, String service, String action,
            String rawArgs) throws Exception {
        CordovaPlugin plugin = view.getPluginManager().getPlugin(service);
        assertNotNull(service, plugin);
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext cb = new CallbackContext(service + "." + action, view) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        assertTrue(action + " not handled", plugin.execute(action, rawArgs, cb));
        return results;
    }

    /** The next result in the queue, waiting up to 20 s while the main looper runs and its clock moves. */
    public static PluginResult await(BlockingQueue<PluginResult> results, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        PluginResult result;
        while ((result = results.poll(20, TimeUnit.MILLISECONDS)) == null) {
            assertTrue(what + " gave no result", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * The system's permission screen answers the request that the activity started (waiting up to
     * 20 s for it), with grant for each permission asked, and keeps a grant as the system does;
     * returns the permissions asked.
     */
    public static String[] answerPermissions(Activity activity, int grant) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult screen = permissionScreen(shadow);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, grant);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        }
        shadow.receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return asked;
    }

    /** The user dismisses the system's permission screen: the answer has no permissions and no results. */
    public static void dismissPermissions(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(permissionScreen(shadow).intent, Activity.RESULT_CANCELED, null);
    }

    private static ShadowActivity.IntentForResult permissionScreen(ShadowActivity shadow) throws Exception {
        ShadowActivity.IntentForResult screen;
        long end = System.currentTimeMillis() + 20000;
        while ((screen = shadow.getNextStartedActivityForResult()) == null) {
            assertTrue("no permission request", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /**
     * Robolectric keeps static fields from one test to the next while each test gets a new app
     * folder; this puts the given classes' non-final static fields back to their defaults.
     */
    public static void resetStatics(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
                    continue;
                }
                f.setAccessible(true);
                Class<?> t = f.getType();
                Object value = null;
                if (t == String.class) {
                    value = "";
                } else if (t == boolean.class) {
                    value = Boolean.FALSE;
                } else if (t == long.class) {
                    value = 0L;
                } else if (t == int.class) {
                    value = 0;
                }
                f.set(null, value);
            }
        }
    }
}
