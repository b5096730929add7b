/*
 * Provides start(), which the plug-in tests use to bring up MainActivity and reach its Cordova web
 * view, and a test that the launch page loads and that each app plug-in in config.xml is
 * registered. start runs the activity lifecycle and drains the main looper so startup work posted
 * there has run. It then searches the window's view tree depth-first for Cordova's engine view and
 * returns that view's CordovaWebView.
 */
package com.jalbebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the host does and returns its Cordova web view. */
    public static CordovaWebView start(ActivityController<MainActivity> controller) {
        // setup() takes the activity through create, start, resume and visible.
        controller.setup();
        // Drains the main looper so anything MainActivity posted during startup has run before the
        // view tree is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View engineView = find(controller.get().getWindow().getDecorView());
        assertNotNull("no Cordova web view on screen", engineView);
        return ((CordovaWebViewEngine.EngineView) engineView).getCordovaWebView();
    }

    /**
     * Depth-first in child order, returning the first EngineView found, or null when the tree has
     * none.
     */
    private static View find(View view) {
        if (view instanceof CordovaWebViewEngine.EngineView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startsLoadsLaunchPageAndRegistersEveryPlugin() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView appView = start(controller);

            String loaded = shadowOf((WebView) appView.getView()).getLastLoadedUrl();
            assertTrue(loaded, loaded.endsWith("/index.html"));
            // The web view's last loaded URL ends with /index.html, and Cordova's own record of
            // the URL must agree with it.
            assertEquals(loaded, appView.getUrl());
            // Opening the asset throws if www/index.html isn't packaged, so this proves the launch
            // page ships with the app.
            controller.get().getAssets().open("www/index.html").close();

            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(controller.get());
            int features = 0;
            for (PluginEntry entry : parser.getPluginEntries()) {
                // Plug-ins from Cordova's own package are skipped; only the app's plug-ins are
                // counted and checked.
                if (entry.pluginClass.startsWith("org.apache.cordova.")) {
                    continue;
                }
                features++;
                // Each app service name must give a plug-in instance from the plug-in manager, and
                // the service name is the failure message.
                assertNotNull(entry.service, appView.getPluginManager().getPlugin(entry.service));
            }
            // At least two app plug-ins must be configured, so the loop can't pass by checking
            // nothing.
            assertTrue(features >= 2);
        }
    }
}
