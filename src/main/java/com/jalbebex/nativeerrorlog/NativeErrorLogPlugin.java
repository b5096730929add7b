/*
 * Exposes the native error-log components to JavaScript as a Cordova plugin: execute dispatches on
 * the action string and answers through the CallbackContext, mostly with a JSON object that starts
 * as {ok:true}. Until QsNativeErrorLogBootstrap reports started, every action outside the
 * lifecycle set is answered with a skipped result instead of running. Capture start, share
 * packaging and share-completion marking run on the Cordova thread pool, and the system share
 * chooser is launched on the UI thread. A WeChat share reply can be parked in two fields while a
 * storage permission request is pending, and onRequestPermissionResult delivers it later.
 */
package com.jalbebex.nativeerrorlog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeErrorLogPlugin extends CordovaPlugin {
    private static final String TAG = "NativeErrorLogPlugin";
    private static final String PROVIDER_SUFFIX = ".jalbebex.nativeerrorlog.provider";
    /**
     * Request code that ties a permission result back to the WeChat share path;
     * onRequestPermissionResult ignores results carrying any other code.
     */
    private static final int REQ_STORAGE_FOR_WECHAT_SHARE = 19692;
    /**
     * Set only by deliverShareResultAfterStorageReady just before a permission request, and read
     * and cleared by onRequestPermissionResult together with pendingShareResult.
     */
    private CallbackContext pendingShareCallback;
    private JSONObject pendingShareResult;

    @Override
    protected void pluginInitialize() {
        // Initialises the bootstrap as soon as the plugin loads, preferring the application
        // context and falling back to the activity; any failure is only logged so plugin loading
        // continues.
        try {
            Context ctx = cordova.getActivity();
            Context app = ctx != null ? ctx.getApplicationContext() : null;
            QsNativeErrorLogBootstrap.init(app != null ? app : ctx);
        } catch (Throwable e) {
            Log.w(TAG, "pluginInitialize", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            Activity a = cordova == null ? null : cordova.getActivity();
            // isFinishing limits the clean-exit mark to a real finish of the activity, so
            // QsSessionTracker can tell a normal exit from a crash or kill on the next launch.
            if (a != null && a.isFinishing()) {
                QsSessionTracker.markCleanExit();
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    private static boolean isLifecycleAction(String action) {
        // These actions must work before capture starts (including startCapture itself); execute
        // answers all other actions with a skipped result until then.
        return "startCapture".equals(action)
                || "stopCapture".equals(action)
                || "isStarted".equals(action)
                || "getStatus".equals(action)
                || "getCapabilities".equals(action)
                || "heartbeat".equals(action);
    }

    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext cb) throws JSONException {
        // The skip is sent through success, not error, e.g. appendConsole before startCapture
        // yields {ok:true, skipped:true, reason:"not_started"}, so JS callers see no failure.
        if (!isLifecycleAction(action) && !QsNativeErrorLogBootstrap.isStarted()) {
            JSONObject skip = okJson();
            skip.put("skipped", true);
            skip.put("reason", "not_started");
            cb.success(skip);
            return true;
        }

        if ("startCapture".equals(action)) {
            if (preferences != null) {
                // QS_CRASH_CAPTURE defaults to true, so only an explicit false disables capture;
                // when preferences is null the check is skipped entirely.
                boolean off = !preferences.getBoolean("QS_CRASH_CAPTURE", true);
                if (off) {
                    cb.error("disabled_by_preference");
                    return true;
                }
            }
            // Resolved on the calling thread; ctx is null when there is no activity, and
            // startCapture then receives null.
            final Context ctx = cordova.getActivity() != null
                    ? (cordova.getActivity().getApplicationContext() != null
                            ? cordova.getActivity().getApplicationContext() : cordova.getActivity())
                    : null;
            final JSONObject opts = args.optJSONObject(0);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    boolean alreadyStarted = false;
                    boolean ok = false;
                    try {
                        // Read before startCapture so the result can report whether an earlier
                        // call had already started capture.
                        alreadyStarted = QsNativeErrorLogBootstrap.isStarted();
                        ok = QsNativeErrorLogBootstrap.startCapture(ctx);
                    } catch (Throwable e) {
                        Log.w(TAG, "startCapture", e);
                    }
                    // On failure the user context, render watcher and result building are all
                    // skipped.
                    if (!ok) {
                        cb.error("startCapture failed");
                        return;
                    }
                    try {
                        if (opts != null) {
                            String cid = opts.optString("cid", "");
                            String uid = opts.optString("userId", "");
                            // User context is set here only when both cid and userId are
                            // non-empty; version defaults to "" and extra is passed as null.
                            if (cid.length() > 0 && uid.length() > 0) {
                                QsRollingLog.setUserContext(cid, uid, opts.optString("version", ""), null);
                            }
                        }
                    } catch (Throwable ignored) {}
                    boolean webcontent = false;
                    try {
                        // webcontent stays false when the watcher install throws, and the start
                        // still succeeds.
                        webcontent = QsRenderProcessGoneWatcher.install(
                                NativeErrorLogPlugin.this.cordova,
                                NativeErrorLogPlugin.this.webView
                        );
                    } catch (Throwable e) {
                        Log.w(TAG, "render process watcher", e);
                    }
                    try {
                        JSONObject res = okJson();
                        res.put("started", QsNativeErrorLogBootstrap.isStarted());
                        res.put("alreadyStarted", alreadyStarted);
                        res.put("webcontent", webcontent);
                        res.put("launchId", QsSessionTracker.launchId());
                        res.put("previousAbnormal", QsSessionTracker.previousAbnormal());
                        // An empty string is reported when the log root directory is not
                        // available.
                        res.put("dir", QsRollingLog.getRootLogDir() != null
                                ? QsRollingLog.getRootLogDir().getAbsolutePath() : "");
                        // The note about an unclean previous launch is flushed at once so it is on
                        // disk even if this launch also ends abruptly.
                        if (QsSessionTracker.previousAbnormal()) {
                            try {
                                QsRollingLog.append("session", "previous launch did not exit cleanly (crash or killed)");
                                QsRollingLog.flush();
                            } catch (Throwable ignored) {}
                        }
                        cb.success(res);
                    } catch (Throwable e) {
                        Log.w(TAG, "startCapture result", e);
                        cb.error("startCapture result failed");
                    }
                }
            });
            return true;
        }

        if ("stopCapture".equals(action)) {
            // Runs on the calling thread; a flush failure is ignored and success is still
            // returned.
            QsNativeErrorLogBootstrap.stopCapture();
            try { QsRollingLog.flush(); } catch (Throwable ignored) {}
            cb.success(okJson());
            return true;
        }

        if ("isStarted".equals(action)) {
            JSONObject res = okJson();
            res.put("started", QsNativeErrorLogBootstrap.isStarted());
            cb.success(res);
            return true;
        }

        if ("getStatus".equals(action)) {
            JSONObject st = okJson();
            st.put("started", QsNativeErrorLogBootstrap.isStarted());
            st.put("ready", QsRollingLog.isReady());
            st.put("dir", QsRollingLog.getRootLogDir() != null
                    ? QsRollingLog.getRootLogDir().getAbsolutePath() : "");
            // True only for a non-null, non-empty user header.
            st.put("hasUserContext", (QsRollingLog.getUserHeader() != null && QsRollingLog.getUserHeader().length() > 0)
                    || false);
            st.put("launchId", QsSessionTracker.launchId());
            st.put("previousAbnormal", QsSessionTracker.previousAbnormal());
            cb.success(st);
            return true;
        }

        if ("getCapabilities".equals(action)) {
            JSONObject cap = okJson();
            cap.put("started", QsNativeErrorLogBootstrap.isStarted());
            // crash, batchConsole and both share channels are fixed true and metrickit fixed
            // false; only started, watchdog and webcontent reflect runtime state.
            cap.put("crash", true);
            cap.put("watchdog", QsAnrWatchdog.isStarted());
            cap.put("metrickit", false);
            cap.put("webcontent", QsRenderProcessGoneWatcher.isInstalled());
            cap.put("batchConsole", true);
            JSONObject share = new JSONObject();
            share.put("wechat", true);
            share.put("system", true);
            cap.put("share", share);
            cb.success(cap);
            return true;
        }

        if ("heartbeat".equals(action)) {
            QsSessionTracker.markHeartbeat();
            JSONObject res = okJson();
            res.put("started", QsNativeErrorLogBootstrap.isStarted());
            cb.success(res);
            return true;
        }

        if ("appendConsoleBatch".equals(action)) {
            // Each entry is an array [level, msg]; null or empty rows are skipped, level defaults
            // to "log" and msg to "". For example [["warn","x"],[],["error"]] buffers ("warn","x")
            // and ("error",""), giving count 2.
            JSONArray entries = args.optJSONArray(0);
            List<String[]> buffer = new ArrayList<>();
            int added = 0;
            if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONArray row = entries.optJSONArray(i);
                    if (row == null || row.length() < 1) {
                        continue;
                    }
                    String level = row.optString(0, "log");
                    String msg = row.optString(1, "");
                    buffer.add(new String[] { level, msg });
                    added++;
                }
            }
            // The batch is handed over even when empty, in one call rather than one append per
            // row.
            QsRollingLog.appendConsoleBatch(buffer);
            JSONObject res = okJson();
            res.put("count", added);
            cb.success(res);
            return true;
        }

        if ("setUserContext".equals(action)) {
            JSONObject ctx = args.optJSONObject(0);
            // A missing or non-object argument becomes an empty object, so all four context fields
            // are passed as empty strings.
            if (ctx == null) {
                ctx = new JSONObject();
            }
            QsRollingLog.setUserContext(
                    ctx.optString("cid", ""),
                    ctx.optString("userId", ""),
                    ctx.optString("version", ""),
                    ctx.optString("extra", "")
            );
            cb.success(okJson());
            return true;
        }

        if ("appendBreadcrumb".equals(action)) {
            // Missing arguments reach the log as empty strings, following CordovaArgs.optString.
            QsRollingLog.append(args.optString(0), args.optString(1));
            cb.success(okJson());
            return true;
        }

        if ("appendConsole".equals(action)) {
            QsRollingLog.appendConsole(args.optString(0), args.optString(1));
            cb.success(okJson());
            return true;
        }

        if ("appendKeyPoint".equals(action)) {
            QsRollingLog.appendKeyPoint(args.optString(0), args.optString(1));
            cb.success(okJson());
            return true;
        }

        if ("markShareCompleted".equals(action)) {
            // An empty or missing share id is passed on as "".
            final String shareId = optStringArg(args, 0, "");
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Re-runs bootstrap init before the log is used from this worker thread.
                        ensureLogReady();
                        if (QsRollingLog.markShareCompleted(shareId)) {
                            cb.success(okJson());
                        } else {
                            cb.error("markShareCompleted failed");
                        }
                    } catch (Throwable e) {
                        cb.error("markShareCompleted failed: " + e.getMessage());
                    }
                }
            });
            return true;
        }

        if ("flush".equals(action)) {
            // Flush and heartbeat persistence run synchronously on the calling thread.
            QsRollingLog.flush();
            QsSessionTracker.persistHeartbeat();
            cb.success(okJson());
            return true;
        }

        if ("listLogs".equals(action)) {
            // File listing runs on the calling thread.
            JSONArray arr = listLogsJson();
            cb.success(arr);
            return true;
        }

        if ("prepareSharePackage".equals(action)) {
            // maxFiles falls back to 20 when missing, null or not readable as an int.
            final int maxFiles = optIntArg(args, 0, 20);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ensureLogReady();
                        QsRollingLog.PrepareResult out = QsRollingLog.prepareShareZipResult(maxFiles);
                        // The package counts only if the zip exists on disk; the PrepareResult's
                        // own error text is preferred over the generic message.
                        if (out == null || out.zipFile == null || !out.zipFile.exists()) {
                            cb.error(out != null && out.error != null ? out.error : "prepareSharePackage failed");
                            return;
                        }
                        JSONObject res = packageJson(out);
                        cb.success(res);
                    } catch (Throwable e) {
                        Log.e(TAG, "prepareSharePackage failed", e);
                        cb.error("prepareSharePackage failed: " + e.getMessage());
                    }
                }
            });
            return true;
        }

        if ("shareFeedback".equals(action)) {
            // Channel defaults to "system"; unlike prepareSharePackage, maxFiles is the second
            // argument here.
            final String channel = optStringArg(args, 0, "system");
            final int maxFiles = optIntArg(args, 1, 20);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ensureLogReady();
                        QsRollingLog.PrepareResult prepared = QsRollingLog.prepareShareZipResult(maxFiles);
                        File zip = prepared == null ? null : prepared.zipFile;
                        if (zip == null || !zip.exists()) {
                            cb.error(prepared != null && prepared.error != null ? prepared.error : "no log package");
                            return;
                        }
                        final JSONObject res = packageJson(prepared);
                        res.put("channel", channel);

                        // "prepare" and "wechat" return package details without launching any
                        // intent; any other channel, including unknown ones, falls through to the
                        // system chooser.
                        if ("prepare".equalsIgnoreCase(channel) || "wechat".equalsIgnoreCase(channel)) {
                            final boolean wechatMarkDone = "wechat".equalsIgnoreCase(channel);
                            deliverShareResultAfterStorageReady(cb, res, wechatMarkDone);
                            // For WeChat, completion is marked right away on the pool, without
                            // waiting for the storage permission answer; "prepare" never marks
                            // completion.
                            if (wechatMarkDone) {
                                final String sharedId = res.optString("shareId", "");
                                cordova.getThreadPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        QsRollingLog.markShareCompleted(sharedId);
                                    }
                                });
                            }
                            return;
                        }

                        // getUriForFile throws when the zip lies outside the provider's configured
                        // paths; the outer catch turns that into an error callback.
                        final Uri uri = FileProvider.getUriForFile(
                                cordova.getActivity(),
                                cordova.getActivity().getPackageName() + PROVIDER_SUFFIX,
                                zip
                        );
                        final String shareId = prepared.shareId;
                        // startActivity must run on the UI thread; success is reported once the
                        // chooser is launched, not after the user picks a target.
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent send = new Intent(Intent.ACTION_SEND);
                                    send.setType("application/zip");
                                    send.putExtra(Intent.EXTRA_STREAM, uri);
                                    send.putExtra(Intent.EXTRA_SUBJECT, "北辰体验反馈日志");
                                    send.putExtra(Intent.EXTRA_TEXT, "北辰体验反馈日志（仅本机文件分享，不自动上传）");
                                    // The read grant lets the receiving app open the content URI.
                                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    Intent chooser = Intent.createChooser(send, "体验反馈：选择分享方式");
                                    cordova.getActivity().startActivity(chooser);
                                    cb.success(res);
                                    cordova.getThreadPool().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Completion is marked after the chooser launches, on
                                            // the pool to keep file work off the UI thread.
                                            QsRollingLog.markShareCompleted(shareId);
                                        }
                                    });
                                } catch (Throwable e) {
                                    Log.e(TAG, "shareFeedback system failed", e);
                                    cb.error("shareFeedback failed: " + e.getMessage());
                                }
                            }
                        });
                    } catch (Throwable e) {
                        Log.e(TAG, "shareFeedback failed", e);
                        cb.error("shareFeedback failed: " + e.getMessage());
                    }
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Builds the package reply: path, name, size in bytes, optional shareId and included file
     * names; without a zip file only {ok:true} is returned.
     */
    private static JSONObject packageJson(QsRollingLog.PrepareResult prepared) throws JSONException {
        JSONObject res = okJson();
        if (prepared != null && prepared.zipFile != null) {
            res.put("zipPath", prepared.zipFile.getAbsolutePath());
            res.put("zipName", prepared.zipFile.getName());
            res.put("size", prepared.zipFile.length());
            if (prepared.shareId != null) {
                res.put("shareId", prepared.shareId);
            }
            if (prepared.includedNames != null) {
                JSONArray names = new JSONArray();
                for (String name : prepared.includedNames) {
                    names.put(name);
                }
                res.put("files", names);
            }
            res.put("userContextOptional", true);
            // Same rule as getStatus: a non-null, non-empty user header.
            res.put("hasUserContext", QsRollingLog.getUserHeader() != null && QsRollingLog.getUserHeader().length() > 0);
        }
        return res;
    }

    private void ensureLogReady() {
        // Calls bootstrap init with the application context, or the activity when that is null;
        // does nothing without an activity, and errors are only logged.
        try {
            Context ctx = cordova.getActivity();
            if (ctx != null) {
                QsNativeErrorLogBootstrap.init(ctx.getApplicationContext() != null
                        ? ctx.getApplicationContext() : ctx);
            }
        } catch (Throwable e) {
            Log.w(TAG, "ensureLogReady", e);
        }
    }

    private void deliverShareResultAfterStorageReady(
            final CallbackContext cb,
            final JSONObject res,
            final boolean wechatNeedsReadableFile
    ) {
        // Only the WeChat path with the permission missing defers the reply; the callback and
        // result are parked and answered in onRequestPermissionResult.
        try {
            if (wechatNeedsReadableFile && needsLegacyWriteStoragePermission()) {
                pendingShareCallback = cb;
                pendingShareResult = res;
                PermissionHelper.requestPermission(this, REQ_STORAGE_FOR_WECHAT_SHARE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        } catch (Throwable e) {
            // If the request itself throws, the code falls through to an immediate success, so the
            // caller still gets a reply.
            Log.w(TAG, "request storage for wechat share", e);
        }
        cb.success(res);
    }

    /** Android 6～12：是否尚未获得 WRITE_EXTERNAL_STORAGE */
    private boolean needsLegacyWriteStoragePermission() {
        try {
            // Below Marshmallow the permission is granted at install time, so there is nothing to
            // request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }
            // From Tiramisu on the request is skipped entirely; any exception in this check also
            // counts as not needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return false;
            }
            return !PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) throws JSONException {
        // The superclass runs first; results with any other request code are left to it.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_STORAGE_FOR_WECHAT_SHARE) {
            return;
        }
        CallbackContext cb = pendingShareCallback;
        JSONObject res = pendingShareResult;
        // Both fields are cleared before replying, so a repeated result for the same code finds
        // nothing and returns.
        pendingShareCallback = null;
        pendingShareResult = null;
        if (cb == null || res == null) {
            return;
        }
        // Granted only when the first result is PERMISSION_GRANTED; a denial still answers
        // success, with storagePermissionGranted false.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        try {
            res.put("storagePermissionGranted", granted);
        } catch (Throwable ignored) {}
        cb.success(res);
    }

    private static int optIntArg(CordovaArgs args, int index, int fallback) {
        try {
            // A null args, a JSON null, an out-of-range index or a value getInt cannot read as an
            // int all yield the fallback.
            if (args == null || args.isNull(index)) {
                return fallback;
            }
            return args.getInt(index);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static String optStringArg(CordovaArgs args, int index, String fallback) {
        try {
            if (args == null || args.isNull(index)) {
                return fallback;
            }
            String v = args.getString(index);
            // Empty strings also yield the fallback, e.g. an empty channel becomes "system".
            return v == null || v.length() == 0 ? fallback : v;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Every success payload built here starts from {ok:true}.
     */
    private static JSONObject okJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("ok", true);
        return o;
    }

    private static JSONArray listLogsJson() throws JSONException {
        JSONArray arr = new JSONArray();
        // One entry per file, in the order listLogFiles returns; mtime is milliseconds since the
        // epoch and size is in bytes.
        for (File f : QsRollingLog.listLogFiles()) {
            JSONObject item = new JSONObject();
            item.put("name", f.getName());
            item.put("path", f.getAbsolutePath());
            item.put("size", f.length());
            item.put("mtime", f.lastModified());
            arr.put(item);
        }
        return arr;
    }

}
