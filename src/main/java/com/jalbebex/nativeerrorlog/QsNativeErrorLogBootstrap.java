/*
 * Wires up crash capture: init stores an application context once, and startCapture, under one
 * lock, initialises the rolling log, then xCrash with local-only Java, native and ANR callbacks
 * plus the ANR watchdog, then a session record. Each step keeps its own readiness flag, so a
 * repeated startCapture retries only the parts that have not succeeded and returns true at once
 * when all are ready. startCapture returns true whenever a context is known, even if a step
 * failed. stopCapture marks a clean session exit and stops the watchdog; it leaves xCrash and the
 * rolling log installed.
 */
package com.jalbebex.nativeerrorlog;

import android.content.Context;
import android.util.Log;

import java.io.File;

import xcrash.ICrashCallback;
import xcrash.XCrash;

/**
 * 原生报错采集总入口。
 * <p>
 * 启动后依次安装 {@link QsRollingLog} 滚动文件与 {@link XCrash}。
 * 与 U-APM 等同时接管 native handler 时，崩溃回调以本插件为准。
 */
public final class QsNativeErrorLogBootstrap {

    private static final String TAG = "QsNativeErrorLog";
    private static final Object LOCK = new Object();

    private static Context appContext;
    /**
     * volatile so isStarted can read it without taking LOCK.
     */
    private static volatile boolean started;
    private static boolean rollingInited;
    private static boolean xcrashInited;

    private QsNativeErrorLogBootstrap() {}

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            // The first non-null context wins; later calls never replace it.
            if (appContext == null) {
                appContext = resolveAppContext(context);
            }
        }
    }

    /** 幂等：已全部就绪时直接返回 true。 */
    public static boolean startCapture(Context context) {
        init(context);
        synchronized (LOCK) {
            if (appContext == null) {
                return false;
            }
            if (started && rollingInited && xcrashInited) {
                return true;
            }
            initRollingLocked();
            initXCrashLocked();
            // After a stopCapture the xCrash step is skipped, so the watchdog is started here too.
            QsAnrWatchdog.start(appContext);
            // Set even if a step failed; partial failure is visible only through isRollingReady or
            // the log line below.
            started = true;
            try {
                // Session tracking gets the root log directory; its failure does not change the
                // result.
                QsSessionTracker.begin(QsRollingLog.getRootLogDir());
            } catch (Throwable ignored) {
            }
            try {
                QsRollingLog.append("capture", "startCapture rolling=" + rollingInited + " xcrash=" + xcrashInited);
                QsRollingLog.flush();
            } catch (Throwable ignored) {
            }
            return true;
        }
    }

    /** 标记正常退出并停止 ANR 看门狗。 */
    public static void stopCapture() {
        synchronized (LOCK) {
            started = false;
        }
        try {
            QsSessionTracker.markCleanExit();
        } catch (Throwable ignored) {
        }
        try {
            QsAnrWatchdog.stop();
        } catch (Throwable ignored) {
        }
    }

    public static boolean isStarted() {
        return started;
    }

    public static Context getAppContext() {
        synchronized (LOCK) {
            return appContext;
        }
    }

    public static boolean isRollingReady() {
        return rollingInited && QsRollingLog.isReady();
    }

    private static void initRollingLocked() {
        // Runs init again if the log no longer reports ready, even when it was initialised before.
        if (rollingInited && QsRollingLog.isReady()) {
            return;
        }
        try {
            QsRollingLog.init(appContext);
            rollingInited = QsRollingLog.isReady();
        } catch (Throwable t) {
            Log.w(TAG, "rolling log init failed", t);
        }
    }

    private static void initXCrashLocked() {
        if (xcrashInited) {
            return;
        }
        try {
            // xCrash setup needs the rolling log for its directory and messages, so it is
            // initialised here as well if the previous step left it unready.
            if (!QsRollingLog.isReady()) {
                QsRollingLog.init(appContext);
            }
            File logRoot = QsRollingLog.getLogDir();
            // Without a rolling-log directory, xCrash writes under files/jalbebex_native_logs.
            if (logRoot == null) {
                logRoot = new File(appContext.getFilesDir(), "jalbebex_native_logs");
                if (!logRoot.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    logRoot.mkdirs();
                }
            }
            // Another crash SDK's class being present is only logged as a warning; setup
            // continues.
            if (hasUmengApm()) {
                QsRollingLog.append("xcrash",
                        "WARN 检测到友盟 U-APM：与 xCrash 可能同时安装 signal handler，崩溃时以本插件回调为准（本地优先）");
            }

            XCrash.InitParameters params = new XCrash.InitParameters();
            params.setAppVersion(safeAppVersion(appContext));
            params.setLogDir(logRoot.getAbsolutePath());

            // Rethrow passes each crash on to the previously installed handlers after xCrash
            // writes its file; each kind keeps at most 10 log files.
            params.setJavaRethrow(true);
            params.setJavaLogCountMax(10);
            params.setJavaCallback(localOnlyCallback("java"));

            params.setNativeRethrow(true);
            params.setNativeLogCountMax(10);
            params.setNativeCallback(localOnlyCallback("native"));

            params.enableAnrCrashHandler();
            params.setAnrRethrow(true);
            params.setAnrLogCountMax(10);
            // 关闭 xCrash 的 ANR 进程状态检查；卡顿另由 QsAnrWatchdog 采样。
            params.setAnrCheckProcessState(false);
            params.setAnrCallback(localOnlyCallback("anr"));

            params.setLogFileMaintainDelayMs(1000);

            // The return code is only logged; xcrashInited turns true whatever it is, so this step
            // is not retried later.
            int code = XCrash.init(appContext, params);
            xcrashInited = true;
            QsRollingLog.append("xcrash", "XCrash.init code=" + code + " dir=" + logRoot.getAbsolutePath()
                    + " anrCheckProcessState=false");
            QsRollingLog.flush();
            // The watchdog is started on both the success and the failure path.
            QsAnrWatchdog.start(appContext);
        } catch (Throwable t) {
            Log.e(TAG, "XCrash.init failed", t);
            try {
                QsRollingLog.append("xcrash", "XCrash.init failed: " + t.getMessage());
                QsRollingLog.flush();
            } catch (Throwable ignored) {
            }
            try {
                QsAnrWatchdog.start(appContext);
            } catch (Throwable ignored) {
            }
        }
    }

    private static Context resolveAppContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static boolean hasUmengApm() {
        try {
            Class.forName("com.umeng.umcrash.UMCrash");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The callback records only the log path and the emergency text's length into the rolling log,
     * never the text itself.
     */
    private static ICrashCallback localOnlyCallback(final String kind) {
        return new ICrashCallback() {
            @Override
            public void onCrash(String logPath, String emergency) throws Exception {
                QsRollingLog.appendCrashFast(kind, "logPath=" + logPath + " emergencyLen="
                        + (emergency == null ? 0 : emergency.length()));
            }
        };
    }

    private static String safeAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "unknown";
        }
    }
}
