/*
 * Replaces the Cordova WebView client so that the death of a WebView renderer is logged as a key
 * point and answered by recreating the host Activity. Returning true from onRenderProcessGone
 * tells the WebView the app has handled the loss, so the process is not terminated.
 */
package com.jalbebex.nativeerrorlog;

import android.app.Activity;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * WebView 渲染进程异常退出时写 keypoint 并重建 Activity。
 * <p>
 * 返回 {@code true} 表示已处理该事件。
 */
final class QsRenderProcessGoneClient extends SystemWebViewClient {

    private final CordovaInterface cordova;

    private QsRenderProcessGoneClient(SystemWebViewEngine parentEngine, CordovaInterface cordova) {
        super(parentEngine);
        this.cordova = cordova;
    }

    /**
     * Returns null instead of throwing, so a caller can keep its default client when construction
     * fails.
     */
    static WebViewClient create(SystemWebViewEngine parentEngine, CordovaInterface cordova) {
        try {
            return new QsRenderProcessGoneClient(parentEngine, cordova);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Stays false when detail is null; didCrash separates a renderer crash from the system
        // killing the renderer.
        boolean crashed = false;
        try {
            if (detail != null) {
                crashed = detail.didCrash();
            }
        } catch (Throwable ignored) {
        }
        try {
            QsRollingLog.appendKeyPoint("webcontent", "render process gone didCrash=" + crashed
                    + " sdk=" + Build.VERSION.SDK_INT);
            QsRollingLog.flush();
        } catch (Throwable ignored) {
        }
        // 重建 Activity 以恢复 WebView
        try {
            final Activity act = cordova != null ? cordova.getActivity() : null;
            if (act != null && view != null) {
                // Recreation is posted to the view's queue, so it runs after this callback has
                // returned.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            act.recreate();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }
        // Returns true even when no Activity or view was available to recreate.
        return true;
    }
}
