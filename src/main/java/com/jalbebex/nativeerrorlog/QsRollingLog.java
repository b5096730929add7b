/*
 * Local rolling log behind the native error-log plugin. Lines are buffered in memory and written
 * by flush to files/jalbebex_native_logs/logs/jalbebex_rolling.log; when that file would pass
 * MAX_FILE_BYTES it is renamed to jalbebex_rolling.1.log (older ones shift up) and at most
 * MAX_ROLLED old files are kept. Crash lines and key points are written at once. The logs folder
 * also holds xCrash files, watchdog ANR dumps and the device snapshot, and prepareShareZipResult
 * packs the newest of them into a zip under the cache folder for the FileProvider to share.
 */
package com.jalbebex.nativeerrorlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All state is static, so one log serves the whole process; methods that touch the buffer, the
 * files or the share ids hold LOCK, while ready and userHeader are volatile so isReady and
 * getUserHeader read them without it.
 */
public final class QsRollingLog {

    private static final String TAG = "QsRollingLog";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String ROOT_NAME = "jalbebex_native_logs";
    private static final String ROLLING_BASE = "jalbebex_rolling";
    private static final String ANR_PREFIX = "jalbebex_watchdog_anr_";
    private static final String SHARE_PREFIX = "jalbebex_feedback_";
    /**
     * 256 KiB, compared with the current file's length plus the pending bytes, so a rolled file
     * stays under it unless a single flush alone is larger.
     */
    static final long MAX_FILE_BYTES = 256 * 1024L;
    /**
     * With 5, at most jalbebex_rolling.1.log to jalbebex_rolling.5.log exist besides the current
     * file.
     */
    static final int MAX_ROLLED = 5;
    static final int MAX_ANR_DUMPS = 5;
    /** Pending text above this size is flushed by the append that passes it. */
    private static final int AUTO_FLUSH_CHARS = 16 * 1024;

    /**
     * Monitor for every synchronized block here; Java monitors are reentrant, so add calling
     * flush, or appendConsoleBatch calling add, takes it again without blocking.
     */
    private static final Object LOCK = new Object();
    /**
     * The application context from init, used for the device snapshot, so the static field holds
     * no activity.
     */
    private static Context appContext;
    private static File rootDir;
    private static File logDir;
    private static File shareDir;
    /**
     * Set only at the end of a successful init; while it is false, flush and writeWatchdogAnrDump
     * return at once and prepareShareZipResult reports an error.
     */
    private static volatile boolean ready;
    private static volatile String userHeader = "";
    /**
     * Lines wait here until a flush writes them; appends made before init stay buffered and reach
     * the file with the first flush after it.
     */
    private static final StringBuilder pending = new StringBuilder();
    /**
     * Every id handed out by prepareShareZipResult; ids are never removed, so markShareCompleted
     * accepts the same id again.
     */
    private static final List<String> preparedShareIds = new ArrayList<>();

    private QsRollingLog() {}

    /**
     * Repeated calls after success return at once; a failed folder creation leaves ready false, so
     * a later call tries again.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            if (ready) {
                return;
            }
            // Falls back to the given context when it has no application context.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            File root = new File(app.getFilesDir(), ROOT_NAME);
            File logs = new File(root, "logs");
            // An existing folder is used as is; otherwise mkdirs must succeed or no field is set.
            if (!logs.isDirectory() && !logs.mkdirs()) {
                Log.w(TAG, "cannot create " + logs);
                return;
            }
            appContext = app;
            rootDir = root;
            logDir = logs;
            // Only the path is set here; prepareShareZipResult creates the folder when it first
            // needs it.
            shareDir = new File(app.getCacheDir(), "jalbebex_share");
            ready = true;
        }
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Null until init succeeds; the same holds for getLogDir.
     */
    public static File getRootLogDir() {
        return rootDir;
    }

    /** Folder of the log files, also handed to xCrash. */
    public static File getLogDir() {
        return logDir;
    }

    public static void append(String tag, String msg) {
        add("I", tag, msg, false);
    }

    public static void appendConsole(String level, String msg) {
        add("C", "console." + level, msg, false);
    }

    /**
     * Holding LOCK across the loop keeps a batch's lines together, with no other thread's lines
     * between them; each entry is level then message, and a one-element entry logs an empty
     * message.
     */
    public static void appendConsoleBatch(List<String[]> entries) {
        if (entries == null) {
            return;
        }
        synchronized (LOCK) {
            for (String[] e : entries) {
                add("C", "console." + e[0], e.length > 1 ? e[1] : "", false);
            }
        }
    }

    /** Key points reach the disk at once. */
    public static void appendKeyPoint(String tag, String msg) {
        add("K", tag, msg, true);
    }

    /** Called from crash callbacks: the line and everything pending are written before return. */
    public static void appendCrashFast(String kind, String msg) {
        add("E", "crash." + kind, msg, true);
    }

    /**
     * A line reads as time, kind, tag and message, e.g. "<yyyy-MM-dd HH:mm:ss.SSS> K share:
     * completed shareId=ab12cd34".
     */
    private static void add(String kind, String tag, String msg, boolean flushNow) {
        synchronized (LOCK) {
            pending.append(nowString()).append(' ').append(kind).append(' ')
                    .append(tag).append(": ").append(msg).append('\n');
            // With flushNow false the buffer is written only once it holds AUTO_FLUSH_CHARS
            // characters, counted in chars rather than bytes, or on a later flush.
            if (flushNow || pending.length() >= AUTO_FLUSH_CHARS) {
                flush();
            }
        }
    }

    public static void flush() {
        synchronized (LOCK) {
            if (!ready || pending.length() == 0) {
                return;
            }
            // The roll check uses the UTF-8 byte count, which multi-byte characters make larger
            // than the char count.
            byte[] bytes = pending.toString().getBytes(UTF8);
            File current = new File(logDir, ROLLING_BASE + ".log");
            // Example: a 250 KiB current file and 10 KiB of pending bytes give 260 KiB, over 256
            // KiB, so the file rolls and the batch starts a new one; an empty current file never
            // rolls, even for a batch over the limit.
            if (current.length() > 0 && current.length() + bytes.length > MAX_FILE_BYTES) {
                roll();
            }
            try (FileOutputStream out = new FileOutputStream(current, true)) {
                out.write(bytes);
                // Cleared only after the write succeeds, so on an error the text stays pending for
                // the next flush.
                pending.setLength(0);
            } catch (Throwable t) {
                Log.w(TAG, "flush", t);
            }
        }
    }

    /** jalbebex_rolling.N.log becomes N+1, the oldest past MAX_ROLLED is dropped. */
    private static void roll() {
        // Deleting the highest slot first frees its name for the rename of the one below.
        new File(logDir, ROLLING_BASE + "." + MAX_ROLLED + ".log").delete();
        // Runs from the highest index down so each rename targets a name already freed; i == 0 is
        // the current file, which becomes .1.log. Rename results are not checked.
        for (int i = MAX_ROLLED - 1; i >= 0; i--) {
            File from = new File(logDir, i == 0 ? ROLLING_BASE + ".log" : ROLLING_BASE + "." + i + ".log");
            if (from.exists()) {
                from.renameTo(new File(logDir, ROLLING_BASE + "." + (i + 1) + ".log"));
            }
        }
    }

    /** Empty until a user context is set. */
    public static String getUserHeader() {
        return userHeader;
    }

    /**
     * Null or empty values are left out, e.g. cid "a" and version "2" give "cid=a version=2"; all
     * empty gives an empty header and logs "(cleared)".
     */
    public static void setUserContext(String cid, String userId, String version, String extra) {
        StringBuilder sb = new StringBuilder();
        addField(sb, "cid", cid);
        addField(sb, "userId", userId);
        addField(sb, "version", version);
        addField(sb, "extra", extra);
        userHeader = sb.toString();
        append("user", userHeader.length() == 0 ? "(cleared)" : userHeader);
    }

    /**
     * A space goes before every field but the first.
     */
    private static void addField(StringBuilder sb, String key, String value) {
        if (value != null && value.length() > 0) {
            sb.append(sb.length() == 0 ? "" : " ").append(key).append('=').append(value);
        }
    }

    /** Files of the logs folder, newest first. */
    public static List<File> listLogFiles() {
        synchronized (LOCK) {
            // Before init logDir is null and the list comes back empty; listFiles returning null
            // gives the same.
            File[] files = logDir == null ? null : logDir.listFiles();
            List<File> out = new ArrayList<>();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        out.add(f);
                    }
                }
            }
            // Equal modification times fall back to ascending name, so the order is fixed even for
            // ties.
            Collections.sort(out, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Comparing b to a puts the larger time, the newer file, first.
                    int byTime = Long.compare(b.lastModified(), a.lastModified());
                    return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
                }
            });
            return out;
        }
    }

    /** True for a share id that prepareShareZipResult gave out; the completion is logged. */
    public static boolean markShareCompleted(String shareId) {
        synchronized (LOCK) {
            // A null id, or one not handed out in this process, returns false without logging.
            if (shareId == null || !preparedShareIds.contains(shareId)) {
                return false;
            }
            appendKeyPoint("share", "completed shareId=" + shareId);
            return true;
        }
    }

    public static String nowString() {
        // A new SimpleDateFormat per call, since one instance cannot be shared across threads; it
        // uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * Overwrites the file and takes no lock; errors are logged and swallowed, so the caller cannot
     * tell whether it failed.
     */
    public static void writeText(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(text.getBytes(UTF8));
        } catch (Throwable t) {
            Log.w(TAG, "write " + file, t);
        }
    }

    /** One file per dump; only the newest MAX_ANR_DUMPS are kept. */
    public static void writeWatchdogAnrDump(long blockedMs, String text) {
        synchronized (LOCK) {
            if (!ready) {
                return;
            }
            // The millisecond stamp keeps two dumps in the same second apart.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File out = new File(logDir, ANR_PREFIX + stamp + ".log");
            writeText(out, text);
            List<File> dumps = new ArrayList<>();
            for (File f : listLogFiles()) {
                if (f.getName().startsWith(ANR_PREFIX)) {
                    dumps.add(f);
                }
            }
            // listLogFiles is newest first, so indices from MAX_ANR_DUMPS on are the older dumps:
            // seven dumps lose the last two.
            for (int i = MAX_ANR_DUMPS; i < dumps.size(); i++) {
                dumps.get(i).delete();
            }
            // A key point, so the record of the dump reaches the disk at once.
            appendKeyPoint("anr-watchdog", "dump blockedMs=" + blockedMs + " file=" + out.getName());
        }
    }

    /**
     * On failure only error is set; on success zipFile, shareId and includedNames are set and
     * error stays null.
     */
    public static final class PrepareResult {
        public File zipFile;
        public String error;
        public String shareId;
        public List<String> includedNames;
    }

    /** Flushes, writes the device snapshot, and zips the newest maxFiles log files. */
    public static PrepareResult prepareShareZipResult(int maxFiles) {
        PrepareResult result = new PrepareResult();
        synchronized (LOCK) {
            if (!ready) {
                result.error = "log not ready";
                return result;
            }
            // Buffered lines go into the rolling log first, so they are in the zip.
            flush();
            // Written before listing, so any file it writes into logDir is fresh and ranks among
            // the newest.
            QsDeviceSnapshot.write(appContext, logDir);
            List<File> files = listLogFiles();
            if (files.isEmpty()) {
                result.error = "no log files";
                return result;
            }
            // A maxFiles of 0 or less still takes one file; e.g. eight files and maxFiles 3 keep
            // the newest three.
            files = files.subList(0, Math.min(files.size(), Math.max(1, maxFiles)));
            if (!shareDir.isDirectory() && !shareDir.mkdirs()) {
                result.error = "cannot create " + shareDir;
                return result;
            }
            // The first eight characters of a random UUID, the hex digits before its first dash;
            // they name the zip and identify the share later.
            String shareId = UUID.randomUUID().toString().substring(0, 8);
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File zip = new File(shareDir, SHARE_PREFIX + stamp + "_" + shareId + ".zip");
            List<String> names = new ArrayList<>();
            byte[] buf = new byte[8192];
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (File f : files) {
                    // Each entry is named by the file name alone, so the archive is flat.
                    out.putNextEntry(new ZipEntry(f.getName()));
                    try (FileInputStream in = new FileInputStream(f)) {
                        // read returns -1 at the end, which ends the copy.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    }
                    out.closeEntry();
                    names.add(f.getName());
                }
            } catch (Throwable t) {
                Log.w(TAG, "zip", t);
                // A partly written zip is removed so no broken archive stays in the share folder.
                zip.delete();
                result.error = "zip failed: " + t.getMessage();
                return result;
            }
            // Registered only after the zip is complete, so markShareCompleted accepts ids of
            // finished zips only.
            preparedShareIds.add(shareId);
            result.zipFile = zip;
            result.shareId = shareId;
            result.includedNames = names;
            // Not a key point, so this line waits in the buffer and is not inside the zip just
            // made.
            append("share", "prepared " + zip.getName() + " files=" + Arrays.toString(names.toArray()));
            return result;
        }
    }
}
