/*
 * Detects main-thread stalls from a background daemon thread: each tick it posts a runnable to the
 * main looper that stamps lastAckUptimeMs, then sleeps and measures how long ago the last stamp
 * ran. When that lag lies between THRESHOLD_MS and MAX_PLAUSIBLE_BLOCK_MS, maybeDump applies a
 * rate limit, checks the main stack with looksLikeMainBlocked, and writes every thread's stack to
 * the rolling log. start initialises QsRollingLog itself and must run before anything is sampled.
 * stop only sets flags that the loop reads between ticks. The volatile fields are the state shared
 * between the main thread and the watcher.
 */
package com.jalbebex.nativeerrorlog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;

/**
 * 侧车 ANR 看门狗（独立于系统 SIGQUIT / xCrash 的 *.anr.xcrash）。
 * <p>
 * 后台心跳线程每隔一段固定间隔向主线程 post 确认回执；若主线程在
 * {@link #THRESHOLD_MS} 内未执行回执，则认为出现阻塞，
 * 从<strong>非主线程</strong>采集各线程堆栈并写入滚动日志。
 */
public final class QsAnrWatchdog {

    private static final String TAG = "QsAnrWatchdog";
    /** 心跳周期。 */
    private static final long TICK_MS = 2000L;
    /** 主线程超过此时长未回执即视为阻塞。 */
    private static final long THRESHOLD_MS = 5000L;
    /** dump 最小间隔，避免磁盘风暴。 */
    private static final long MIN_DUMP_INTERVAL_MS = 25000L;
    /** 阻塞时长上限（毫秒），超过则不 dump。 */
    private static final long MAX_PLAUSIBLE_BLOCK_MS = 180000L;

    /**
     * Serialises start so two concurrent callers cannot both pass the started check.
     */
    private static final Object LOCK = new Object();
    private static Handler mainHandler;
    /**
     * Uptime of the latest main-thread ack; written on the main thread and read by the watcher,
     * hence volatile. Uptime is used instead of wall time, so clock changes cannot fake a lag.
     */
    private static volatile long lastAckUptimeMs;
    /**
     * Starts at 0, so the first dump is allowed only once uptime has reached MIN_DUMP_INTERVAL_MS.
     */
    private static volatile long lastDumpUptimeMs;
    /**
     * Stays false until the main looper runs its first ack; until then the loop never measures
     * lag, so a busy startup before the looper drains is not reported.
     */
    private static volatile boolean warmedUp;
    private static volatile boolean stopped;
    private static boolean started;
    private static volatile Thread watcher;

    private QsAnrWatchdog() {}

    /**
     * Only sets flags; the watcher sees stopped at the top of its next iteration, up to one
     * TICK_MS later, and is not interrupted.
     */
    public static void stop() {
        stopped = true;
        started = false;
    }

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            if (started) {
                return;
            }
            try {
                // Prefers the application context so the log does not keep a short-lived Activity.
                Context app = context.getApplicationContext() != null
                        ? context.getApplicationContext()
                        : context;
                QsRollingLog.init(app);
                mainHandler = new Handler(Looper.getMainLooper());
                // Seeds the ack time so the first lag is measured from now rather than from 0.
                lastAckUptimeMs = SystemClock.uptimeMillis();
                warmedUp = false;
                stopped = false;
                // First ack; warmedUp turns true only once the main looper is actually processing
                // messages.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lastAckUptimeMs = SystemClock.uptimeMillis();
                        warmedUp = true;
                    }
                });
                watcher = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        watchLoop();
                    }
                }, "qs-anr-watchdog");
                // Daemon, so the watcher never keeps the process alive on its own.
                watcher.setDaemon(true);
                watcher.start();
                // Set only after the thread has started; if anything above throws, started stays
                // false and a later start tries again.
                started = true;
                QsRollingLog.append("anr-watchdog", "started tickMs=" + TICK_MS
                        + " thresholdMs=" + THRESHOLD_MS);
                QsRollingLog.flush();
            } catch (Throwable t) {
                Log.w(TAG, "start failed", t);
            }
        }
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * Each iteration posts one ack and sleeps before checking, so lag is measured from the last
     * ack that ran, not from this ping. Example: the main thread acks at uptime 10000 and then
     * blocks; checks at 12000 and 14000 see lag 2000 and 4000, and the check at 16000 sees 6000 ≥
     * 5000 and tries a dump.
     */
    private static void watchLoop() {
        // A watcher replaced by a later start() ends even if stopped was cleared again meanwhile.
        while (!stopped && watcher == Thread.currentThread()) {
            try {
                final long pingAt = SystemClock.uptimeMillis();
                Handler h = mainHandler;
                if (h != null) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            lastAckUptimeMs = SystemClock.uptimeMillis();
                            warmedUp = true;
                        }
                    });
                }
                Thread.sleep(TICK_MS);
                if (!warmedUp) {
                    continue;
                }
                long now = SystemClock.uptimeMillis();
                long ack = lastAckUptimeMs;
                long lag = now - ack;
                // ack > 0 skips an unset stamp; a lag above MAX_PLAUSIBLE_BLOCK_MS (3 minutes) is
                // dropped without a dump.
                if (ack > 0 && lag >= THRESHOLD_MS && lag <= MAX_PLAUSIBLE_BLOCK_MS) {
                    maybeDump(lag, pingAt);
                }
            } catch (InterruptedException e) {
                // 被中断时继续运行，直到 stop()
            } catch (Throwable t) {
                // Other failures are logged and followed by an extra sleep, so a repeating error
                // cannot spin the loop.
                Log.w(TAG, "watchLoop", t);
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e2) {
                    // 同上，继续运行
                }
            }
        }
    }

    /**
     * Two gates before any work: at most one dump per MIN_DUMP_INTERVAL_MS (25 s), and the main
     * stack must not look idle. The time is recorded before the dump is built, so a failed write
     * still counts against the interval.
     */
    private static void maybeDump(long blockedMs, long pingAt) {
        long nowUptime = SystemClock.uptimeMillis();
        if (nowUptime - lastDumpUptimeMs < MIN_DUMP_INTERVAL_MS) {
            return;
        }
        if (!looksLikeMainBlocked()) {
            return;
        }
        lastDumpUptimeMs = nowUptime;
        try {
            StringBuilder sb = new StringBuilder(16 * 1024);
            sb.append("### jalbebex ANR watchdog dump ###\n");
            sb.append("time=").append(QsRollingLog.nowString()).append('\n');
            sb.append("blockedMs≈").append(blockedMs).append('\n');
            sb.append("pingAtUptime=").append(pingAt).append('\n');
            // Re-read here, so it can be later than the ack that produced blockedMs if the main
            // thread recovered meanwhile.
            sb.append("lastAckUptime=").append(lastAckUptimeMs).append('\n');
            sb.append("thresholdMs=").append(THRESHOLD_MS).append('\n');
            sb.append("note=independent of system SIGQUIT / xCrash *.anr.xcrash\n");
            String u = QsRollingLog.getUserHeader();
            sb.append("user=").append(u.length() == 0 ? "(none)" : u).append('\n');
            sb.append('\n');
            // Snapshot of all live threads, the main thread included; iteration order is not
            // defined.
            Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
            for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
                Thread t = e.getKey();
                sb.append('#').append(t.getName()).append(" id=").append(t.getId())
                        .append(" state=").append(t.getState()).append('\n');
                StackTraceElement[] st = e.getValue();
                if (st != null) {
                    for (int i = 0; i < st.length; i++) {
                        sb.append("    at ").append(st[i].toString()).append('\n');
                    }
                }
                sb.append('\n');
            }
            QsRollingLog.writeWatchdogAnrDump(blockedMs, sb.toString());
        } catch (Throwable t) {
            Log.w(TAG, "maybeDump", t);
        }
    }

    /**
     * 启发式：主线程是否像是被阻塞；栈顶在消息队列轮询时视为空闲，避免明显误报。
     */
    private static boolean looksLikeMainBlocked() {
        try {
            Thread main = Looper.getMainLooper().getThread();
            StackTraceElement[] st = main.getStackTrace();
            // An empty or missing stack counts as blocked so the dump is not suppressed.
            if (st == null || st.length == 0) {
                return true;
            }
            // Only the top eight frames are checked; a main thread inside MessageQueue polling is
            // idle between messages, so the lag is not treated as a block.
            for (int i = 0; i < st.length && i < 8; i++) {
                String s = st[i].toString();
                if (s.contains("MessageQueue.nativePollOnce")
                        || s.contains("MessageQueue.next")) {
                    return false;
                }
            }
            // These four states are every state except NEW and TERMINATED, so a live main thread
            // whose top frames are not idle yields true.
            Thread.State state = main.getState();
            return state == Thread.State.TIMED_WAITING
                    || state == Thread.State.WAITING
                    || state == Thread.State.BLOCKED
                    || state == Thread.State.RUNNABLE;
        } catch (Throwable t) {
            // Any failure while inspecting the thread leans toward dumping.
            return true;
        }
    }
}
