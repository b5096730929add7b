/*
 * Replaces the client on the Cordova system WebView with one built by a factory loaded by
 * reflection, so that render-process-gone events can be handled on Android 8.0 and later. The
 * install method checks the API level, the engine type and the view type, calls the static create
 * method with the engine and the Cordova interface, and then posts setWebViewClient to the UI
 * thread. The installed flag is set only after that posted step succeeds, so isInstalled can still
 * read false just after install has returned true.
 */
package com.jalbebex.nativeerrorlog;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Installs the render-process-gone client (loaded by reflection) on the system WebView on Android 8.0+.
 */
public final class QsRenderProcessGoneWatcher {

    /**
     * Volatile because it is written inside the UI-thread runnable and read from whatever thread
     * calls install or isInstalled.
     */
    private static volatile boolean installed;

    private QsRenderProcessGoneWatcher() {}

    /**
     * Idempotent.
     */
    public static boolean install(final CordovaInterface cordova, final CordovaWebView webView) {
        if (webView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        // The flag is set only once the posted runnable has run, so a second call made before then
        // passes this check and repeats the whole path.
        if (installed) {
            return true;
        }
        try {
            if (!(webView.getEngine() instanceof SystemWebViewEngine)) {
                return false;
            }
            final SystemWebViewEngine engine = (SystemWebViewEngine) webView.getEngine();
            final View systemView = engine.getView();
            if (!(systemView instanceof SystemWebView)) {
                return false;
            }
            // The factory must declare a static create method with exactly these two parameter
            // types; setAccessible allows it to be non-public.
            Method create = Class.forName("com.jalbebex.nativeerrorlog.QsRenderProcessGoneClient")
                    .getDeclaredMethod("create", SystemWebViewEngine.class, CordovaInterface.class);
            create.setAccessible(true);
            // A null return or any non-WebViewClient result fails the instanceof check below and
            // leaves the WebView unchanged.
            Object proxyObj = create.invoke(null, engine, cordova);
            if (!(proxyObj instanceof WebViewClient)) {
                return false;
            }
            final WebViewClient proxy = (WebViewClient) proxyObj;
            final SystemWebView target = (SystemWebView) systemView;
            Activity activity = cordova.getActivity();
            if (activity == null) {
                return false;
            }
            // WebView methods must be called on the UI thread, so the client swap is posted there;
            // the true returned below only means the swap was queued.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        target.setWebViewClient(proxy);
                        installed = true;
                    } catch (Throwable ignored) {
                        // Failure leaves the watcher uninstalled.
                    }
                }
            });
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isInstalled() {
        return installed;
    }
}
