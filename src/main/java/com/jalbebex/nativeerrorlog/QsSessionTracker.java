/*
 * Keeps a small JSON session file that shows whether the previous launch ended cleanly. begin must
 * be called first: it points the tracker at the file in the given directory, makes an 8-character
 * launch id, reads the old file, and sets previousAbnormal when that file exists but lacks
 * cleanExit true. It then rewrites the file with cleanExit false. markHeartbeat updates only
 * memory, persistHeartbeat writes the file at most once per 10 seconds, and markCleanExit writes
 * cleanExit true once, after which heartbeat writes stop.
 */
package com.jalbebex.nativeerrorlog;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class QsSessionTracker {

    public static final String SESSION_NAME = "jalbebex_session.json";
    private static final String TAG = "QsSessionTracker";
    /**
     * Minimum gap between heartbeat writes, in milliseconds.
     */
    private static final long PERSIST_MIN_INTERVAL_MS = 10000L;

    private static volatile File sessionFile;
    /**
     * Stays empty until begin runs.
     */
    private static volatile String launchId = "";
    private static volatile boolean previousAbnormal;
    private static volatile boolean cleanExitWritten;
    private static volatile long lastHeartbeatMs;
    private static volatile long lastPersistMs;

    private QsSessionTracker() {}

    public static synchronized void begin(File dir) {
        // A null directory leaves every field as it was, so the other methods keep running against
        // any earlier file.
        if (dir == null) return;
        sessionFile = new File(dir, SESSION_NAME);
        launchId = UUID.randomUUID().toString().substring(0, 8);
        previousAbnormal = false;
        cleanExitWritten = false;
        lastHeartbeatMs = System.currentTimeMillis();
        lastPersistMs = 0L;
        try {
            // The old file has to be read before writeInternal(false) below, because that write
            // overwrites it. A missing or unreadable file gives null and leaves previousAbnormal
            // false.
            JSONObject previous = read();
            if (previous != null && !previous.optBoolean("cleanExit", false)) {
                previousAbnormal = true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "read previous session", t);
        }
        writeInternal(false);
    }

    public static void markHeartbeat() {
        lastHeartbeatMs = System.currentTimeMillis();
    }

    public static void persistHeartbeat() {
        long now = System.currentTimeMillis();
        // Cheap unlocked check. lastPersistMs is advanced before writing, so a failed write still
        // waits the full interval. Example: a write at 100000 skips calls at 105000 and writes
        // again at 110000.
        if (now - lastPersistMs < PERSIST_MIN_INTERVAL_MS || cleanExitWritten) return;
        lastPersistMs = now;
        synchronized (QsSessionTracker.class) {
            // Checked again under the lock, because markCleanExit may have run since the unlocked
            // check, and sessionFile is null before begin.
            if (sessionFile == null || cleanExitWritten) return;
            writeInternal(false);
        }
    }

    public static synchronized void markCleanExit() {
        if (sessionFile == null || cleanExitWritten) return;
        // The flag is set before the write, so even a failed clean-exit write blocks later
        // heartbeat writes.
        cleanExitWritten = true;
        writeInternal(true);
    }

    public static boolean previousAbnormal() {
        return previousAbnormal;
    }

    public static String launchId() {
        return launchId;
    }

    private static JSONObject read() {
        try {
            File f = sessionFile;
            if (f == null || !f.isFile()) return null;
            // Only the first 8192 bytes are read, in a single read call. A larger or partly read
            // file fails JSON parsing and is treated as having no previous session.
            byte[] buf = new byte[(int) Math.min(f.length(), 8192)];
            FileInputStream in = new FileInputStream(f);
            try {
                int n = in.read(buf);
                // An empty file gives null, so it is not counted as an abnormal exit.
                if (n <= 0) return null;
                return new JSONObject(new String(buf, 0, n, Charset.forName("UTF-8")));
            } finally {
                try {
                    in.close();
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            Log.w(TAG, "read session", t);
            return null;
        }
    }

    private static void writeInternal(boolean cleanExit) {
        try {
            JSONObject o = new JSONObject();
            o.put("launchId", launchId);
            o.put("cleanExit", cleanExit);
            o.put("lastHeartbeat", lastHeartbeatMs);
            o.put("lastHeartbeatAt", format(lastHeartbeatMs));
            o.put("writtenAt", format(System.currentTimeMillis()));
            // Opening with append false truncates the file, so it always holds a single JSON
            // object.
            FileOutputStream out = new FileOutputStream(sessionFile, false);
            try {
                out.write(o.toString().getBytes(Charset.forName("UTF-8")));
                out.flush();
            } finally {
                try {
                    out.close();
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            Log.w(TAG, "write session", t);
        }
    }

    private static String format(long millis) {
        // Non-positive times are written as an empty string.
        if (millis <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
