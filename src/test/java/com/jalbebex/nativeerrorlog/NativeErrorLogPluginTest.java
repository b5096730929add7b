/*
 * Exercises the native error-log plugin end to end through Cordova exec calls on a started
 * MainActivity, and also its helpers directly: the rolling log, its share zip, the session tracker
 * and the ANR watchdog. Every test begins from freshState, so capture state left by one test does
 * not carry into the next. Plugin replies are JSON, and ok asserts the OK status before parsing
 * them. Within the main test the calls run in a fixed order: logging before startCapture is
 * skipped, files are read only after flush, and stopCapture comes last.
 */
package com.jalbebex.nativeerrorlog;

import static com.jalbebex.app.PluginCalls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.jalbebex.app.PluginCalls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NativeErrorLogPluginTest {

    private static final String SERVICE = "NativeErrorLogPlugin";

    @Before
    public void freshState() throws Exception {
        // The watchdog is stopped before the statics are reset. Resetting QsRollingLog returns it
        // to an uninitialized state, which the 'log not ready' check in the refusal test depends
        // on.
        QsAnrWatchdog.stop();
        PluginCalls.resetStatics(QsNativeErrorLogBootstrap.class, QsRollingLog.class);
    }

    private static JSONObject ok(PluginResult result) throws Exception {
        // The plugin's message is the assertion text, so a failed call shows its own error. A
        // message that is not a JSON object makes the parse throw.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // On a ZipInputStream a read returns -1 at the end of the current entry, so this collects
        // exactly one entry. Decoding happens only once every byte is gathered, so a UTF-8
        // character split across two 8192-byte reads still decodes whole.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void capturesListsPackagesSharesAndStops() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);

            // This call comes before startCapture. The reply is still OK but carries skipped=true
            // with reason not_started, and the later contains check confirms the text never
            // reached a log file.
            JSONObject early = ok(exec(view, SERVICE, "appendConsole", "[\"log\",\"too early\"]"));
            assertTrue(early.getBoolean("skipped"));
            assertEquals("not_started", early.getString("reason"));

            // On the first start, started is true and alreadyStarted is false. The cid and userId
            // given here are replaced by setUserContext below.
            JSONObject started = ok(exec(view, SERVICE, "startCapture",
                    "[{\"cid\":\"c1\",\"userId\":\"u1\",\"version\":\"2.0\"}]"));
            assertTrue(started.getBoolean("started"));
            assertFalse(started.getBoolean("alreadyStarted"));

            ok(exec(view, SERVICE, "appendConsole", "[\"warn\",\"console line\"]"));
            // Three entries go in, one of them an empty array, and the reply must count 2 written.
            assertEquals(2, ok(exec(view, SERVICE, "appendConsoleBatch",
                    "[[[\"info\",\"batch line\"],[],[\"error\"]]]")).getInt("count"));
            ok(exec(view, SERVICE, "appendBreadcrumb", "[\"nav\",\"breadcrumb line\"]"));
            ok(exec(view, SERVICE, "appendKeyPoint", "[\"pay\",\"key line\"]"));
            // The logs are later expected to show cid=c2 userId=u2, proving that this context
            // replaced c1/u1 from startCapture.
            ok(exec(view, SERVICE, "setUserContext", "[{\"cid\":\"c2\",\"userId\":\"u2\"}]"));
            ok(exec(view, SERVICE, "heartbeat", "[]"));
            // Flushing before listing puts buffered lines on disk before the files are read.
            ok(exec(view, SERVICE, "flush", "[]"));

            // listLogs returns objects that each carry a path. Every listed file is concatenated,
            // so a line is found whether it landed in the current file or a rolled one.
            JSONArray logs = new JSONArray(exec(view, SERVICE, "listLogs", "[]").getMessage());
            StringBuilder written = new StringBuilder();
            for (int i = 0; i < logs.length(); i++) {
                written.append(text(new File(logs.getJSONObject(i).getString("path"))));
            }
            // No append above writes "xcrash: XCrash.init"; it must come from the plugin's own
            // start-up.
            for (String line : new String[] {"console line", "batch line", "breadcrumb line", "key line",
                    "cid=c2 userId=u2", "xcrash: XCrash.init"}) {
                assertTrue(line, written.toString().contains(line));
            }
            assertFalse(written.toString().contains("too early"));

            JSONObject status = ok(exec(view, SERVICE, "getStatus", "[]"));
            assertTrue(status.getBoolean("started") && status.getBoolean("ready") && status.getBoolean("hasUserContext"));
            JSONObject caps = ok(exec(view, SERVICE, "getCapabilities", "[]"));
            assertTrue(caps.getBoolean("watchdog") && caps.getBoolean("webcontent"));

            // The zip at zipPath is opened and each entry's name and text collected. The reply's
            // files array must list one item per entry, and the zipped text must hold both a
            // logged line and the user context as user=cid=c2 userId=u2.
            JSONObject pkg = ok(exec(view, SERVICE, "prepareSharePackage", "[10]"));
            String zipped = "";
            List<String> entries = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pkg.getString("zipPath")))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    entries.add(e.getName());
                    zipped += read(zip);
                }
            }
            assertTrue(entries.toString(), entries.contains("jalbebex_rolling.log"));
            assertTrue(entries.contains("jalbebex_feedback_device.log"));
            assertEquals(entries.size(), pkg.getJSONArray("files").length());
            assertTrue(zipped.contains("key line") && zipped.contains("user=cid=c2 userId=u2"));
            // The shareId returned by prepareSharePackage is accepted here; an id that was never
            // issued is refused in the next test.
            ok(exec(view, SERVICE, "markShareCompleted", "[\"" + pkg.getString("shareId") + "\"]"));

            // shareFeedback starts an ACTION_CHOOSER. Its wrapped intent carries the zip as
            // EXTRA_STREAM: a content URI under the plugin's provider authority whose path ends in
            // the returned zipName.
            JSONObject shared = ok(exec(view, SERVICE, "shareFeedback", "[\"system\",5]"));
            Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.jalbebex.app.jalbebex.nativeerrorlog.provider", stream.getAuthority());
            assertTrue(stream.getPath(), stream.getPath().endsWith("/" + shared.getString("zipName")));

            // xCrash's native library can't load here (init code -2); its Java handler still writes.
            Thread crashing = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("boom");
                }
            });
            // join returns only after the thread has died, and an uncaught exception's handler
            // runs on that thread before it dies, so the Java crash record is already in the log
            // when it is read.
            crashing.start();
            crashing.join();
            String crashLog = text(new File(QsRollingLog.getLogDir(), "jalbebex_rolling.log"));
            assertTrue(crashLog, crashLog.contains("crash.java: logPath=") && crashLog.contains(".java.xcrash"));

            // After stopCapture the plugin reports not started, and flush is skipped again just as
            // appends were before startCapture.
            ok(exec(view, SERVICE, "stopCapture", "[]"));
            assertFalse(ok(exec(view, SERVICE, "isStarted", "[]")).getBoolean("started"));
            assertTrue(ok(exec(view, SERVICE, "flush", "[]")).getBoolean("skipped"));
        }
    }

    @Test
    public void unknownShareIdAndUnstartedLogAreRefused() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            CordovaWebView view = MainActivityTest.start(controller);
            // startCapture with no arguments succeeds but leaves hasUserContext false.
            // markShareCompleted with an id that was never issued returns ERROR.
            ok(exec(view, SERVICE, "startCapture", "[]"));
            PluginResult refused = exec(view, SERVICE, "markShareCompleted", "[\"unknown\"]");
            assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
            assertFalse(ok(exec(view, SERVICE, "getStatus", "[]")).getBoolean("hasUserContext"));
            ok(exec(view, SERVICE, "stopCapture", "[]"));
        }
        // After the activity closes, only the rolling log is reset. Without init,
        // prepareShareZipResult reports the error 'log not ready' instead of building a zip.
        PluginCalls.resetStatics(QsRollingLog.class);
        assertEquals("log not ready", QsRollingLog.prepareShareZipResult(5).error);
    }

    @Test
    public void rollingKeepsFiveOldFilesUnderTheSizeLimit() throws Exception {
        // The rolling log is initialized directly, with no plugin or activity involved.
        QsRollingLog.init(RuntimeEnvironment.getApplication());
        char[] chunk = new char[2000];
        java.util.Arrays.fill(chunk, 'x');
        for (int i = 0; i < 1200; i++) {
            QsRollingLog.append("bulk", i + " " + new String(chunk));
        }
        QsRollingLog.append("bulk", "last line");
        QsRollingLog.flush();
        File dir = QsRollingLog.getLogDir();
        // Every slot from 1 to MAX_ROLLED must exist within MAX_FILE_BYTES, and slot MAX_ROLLED+1
        // must not exist, so the oldest output is dropped rather than kept.
        for (int i = 1; i <= QsRollingLog.MAX_ROLLED; i++) {
            File rolled = new File(dir, "jalbebex_rolling." + i + ".log");
            assertTrue(rolled.getName(), rolled.isFile() && rolled.length() <= QsRollingLog.MAX_FILE_BYTES);
        }
        assertFalse(new File(dir, "jalbebex_rolling." + (QsRollingLog.MAX_ROLLED + 1) + ".log").exists());
        String current = text(new File(dir, "jalbebex_rolling.log"));
        assertTrue(current.endsWith("bulk: last line\n"));
        assertFalse(current.contains(" 0 xx"));
    }

    @Test
    public void sessionWithoutCleanExitIsReportedOnTheNextLaunch() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // begin on a files dir with no earlier session reports no abnormal previous session. Each
        // begin issues a new launchId.
        QsSessionTracker.begin(dir);
        assertFalse("no earlier session", QsSessionTracker.previousAbnormal());
        String first = QsSessionTracker.launchId();
        // A second begin with no markCleanExit in between must count the first session as
        // abnormal.
        QsSessionTracker.begin(dir);
        assertTrue("killed without clean exit", QsSessionTracker.previousAbnormal());
        assertFalse(first.equals(QsSessionTracker.launchId()));
        // A heartbeat written after the clean exit must not clear the clean-exit mark, so the next
        // begin reports a normal previous session.
        QsSessionTracker.markCleanExit();
        QsSessionTracker.persistHeartbeat();
        QsSessionTracker.begin(dir);
        assertFalse("clean exit kept after a heartbeat", QsSessionTracker.previousAbnormal());
    }

    @Test
    public void blockedMainThreadIsDumpedWithEveryStack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QsAnrWatchdog.start(app);
        // Idling runs the messages queued on the main looper so far. Advancing the shadow clock by
        // 30 s then makes the main thread look blocked to the watchdog.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // The loop sleeps 100 ms at a time and checks for a file named jalbebex_watchdog_anr_*
        // until one appears or the 15000 ms window passes; if several match, it keeps the last
        // one.
        long end = System.currentTimeMillis() + 15000;
        File dump = null;
        while (dump == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            for (File f : QsRollingLog.listLogFiles()) {
                if (f.getName().startsWith("jalbebex_watchdog_anr_")) {
                    dump = f;
                }
            }
        }
        // The watchdog is stopped before the assert, so its thread does not outlive the test even
        // when no dump appeared.
        QsAnrWatchdog.stop();
        assertTrue("no dump after a 30 s block at " + SystemClock.uptimeMillis(), dump != null);
        String text = text(dump);
        // The dump must open with its header and contain the watchdog thread's marker. The rolling
        // log must record the dump with blockedMs and the dump file's name.
        assertTrue(text, text.startsWith("### jalbebex ANR watchdog dump ###") && text.contains("#qs-anr-watchdog"));
        String log = text(new File(QsRollingLog.getLogDir(), "jalbebex_rolling.log"));
        assertTrue(log, log.contains("anr-watchdog: dump blockedMs=") && log.contains(dump.getName()));
    }
}
