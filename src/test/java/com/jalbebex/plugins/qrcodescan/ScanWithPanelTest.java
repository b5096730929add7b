/*
 * Runs the scan panel end to end: a plug-in call from the running app starts the panel activity,
 * and the test taps album cells, buttons and dialogs. It then reads the JSON events the panel
 * sends back on the same callback. Album images are inserted into a test media store as PNGs drawn
 * from encoded QR codes, Code 128 barcodes or plain gray. The tests cover decoding and format
 * limits, the pro-only image pick, camera and album permission outcomes, and closing, refusing a
 * second panel, and the stored list of partial-access picks. open must run before event, tapCell
 * or any panel lookup, since they use the session's queue and activity.
 */
package com.jalbebex.plugins.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.app.MainActivity;
import com.jalbebex.app.MainActivityTest;
import com.jalbebex.app.PluginCalls;
import com.jalbebex.app.R;
import com.jalbebex.plugins.mediagallery.TestMediaStore;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanWithPanelTest {

    private static final String SERVICE = "JalbebexQrcodeScan";
    /**
     * Granting only this permission puts the album in the user-selected mode; the test using it
     * expects stored picks in the grid.
     */
    private static final String PARTIAL_ACCESS = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";

    private ActivityController<MainActivity> main;
    private CordovaWebView view;
    private BlockingQueue<PluginResult> results;
    private ActivityController<ScanWithPanelActivity> screen;
    private ScanWithPanelActivity panel;
    /**
     * Static, so DATE_ADDED keeps rising across tests and each inserted image is newer than the
     * one before.
     */
    private static long added;

    @Before
    public void app() throws Exception {
        // Static state in both classes is reset so each test starts with no panel session open.
        PluginCalls.resetStatics(ScanWithPanelActivity.class, JalbebexQrcodeScan.class);
        TestMediaStore.install();
        main = Robolectric.buildActivity(MainActivity.class);
        view = MainActivityTest.start(main);
    }

    @After
    public void close() {
        main.close();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static Uri albumImage(String name, Bitmap bitmap) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The rising DATE_ADDED fixes grid order: a later insert appears at position 0.
        values.put(MediaStore.Images.Media.DATE_ADDED, ++added);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Lossless PNG at full quality, so codes drawn pixel by pixel decode back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    private static Bitmap qrCode(String text) throws Exception {
        // The QR code is 240 by 240 pixels; the Code 128 image below is 300 wide and 120 tall.
        return draw(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240));
    }

    private static Bitmap barcode(String text) throws Exception {
        return draw(new Code128Writer().encode(text, BarcodeFormat.CODE_128, 300, 120));
    }

    private static Bitmap draw(BitMatrix matrix) {
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set bits become black modules on a white background.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private static Bitmap plain() {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // A uniform gray image carries no code, for the decode-failure and search cases.
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }

    /** Opens the panel through the plug-in with the caller's options, as the web app does. */
    private void open(String options) throws Exception {
        // The previous panel is paused, stopped and destroyed first, so only one panel activity is
        // live when the next session starts.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        results = PluginCalls.start(view, SERVICE, "scanWithPanel", "[" + options + "]");
        // The first result of a session is a NO_RESULT that keeps the callback open for the events
        // that follow.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.take().getStatus());
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // The panel is built from the exact intent the plug-in started from the main activity, so
        // it receives the caller's options.
        screen = Robolectric.buildActivity(ScanWithPanelActivity.class, started).setup();
        panel = screen.get();
        // Idling the main looper runs work the panel posted while starting, such as its permission
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The panel's next event of the given action, passing over the others it sends first. */
    private JSONObject event(String action) throws Exception {
        while (true) {
            // Each event arrives as a JSON message; events with another action are read and
            // dropped.
            JSONObject event = new JSONObject(PluginCalls.await(results, action).getMessage());
            if (action.equals(event.getString("action"))) {
                return event;
            }
        }
    }

    /** Taps the grid cell at the position once the album has loaded. */
    private void tapCell(int position) throws Exception {
        RecyclerView grid = panel.findViewById(R.id.rv_image_grid);
        // The album loads in the background, so this polls every 20 ms for up to 20 seconds,
        // idling the looper so loaded results reach the adapter.
        long end = System.currentTimeMillis() + 20000;
        while (grid.getAdapter().getItemCount() <= position) {
            assertTrue("album not loaded", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The holder is created and bound straight from the adapter with view type 0, so the click
        // reaches the cell's handler without waiting for layout.
        RecyclerView.ViewHolder cell = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(cell, position);
        cell.itemView.performClick();
    }

    private static void answerDialog(int button) {
        // The latest dialog is the one the panel just showed; after the click, the looper is idled
        // to run its handler.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumQrCodeDecodesToItsTextAndClosesThePanel() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        albumImage("code.png", qrCode("https://jalbebex.example/item/42"));
        open("{}");
        tapCell(0);
        JSONObject scan = event("scan");
        assertEquals("https://jalbebex.example/item/42", scan.getString("text"));
        // A QR decode is reported under tabType barcode and followed by a successful close event.
        assertEquals("barcode", scan.getString("tabType"));
        assertTrue(event("close").getBoolean("success"));
        assertTrue(panel.isFinishing());
    }

    @Test
    public void albumDecodeKeepsToTheAskedFormats() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        albumImage("barcode.png", barcode("6901234567892"));
        // scan_formats takes the scan library's numeric type, here Code 128 only.
        open("{\"scan_formats\":" + HmsScan.CODE128_SCAN_TYPE + "}");
        tapCell(0);
        JSONObject scan = event("scan");
        assertEquals("6901234567892", scan.getString("text"));
        assertEquals(HmsScan.CODE128_SCAN_TYPE, scan.getInt("format"));

        // This image is newer, so it sits at position 0 ahead of the barcode; as a QR code it is
        // outside the asked format and does not decode.
        albumImage("code.png", qrCode("not a barcode type asked for"));
        open("{\"scan_formats\":" + HmsScan.CODE128_SCAN_TYPE + "}");
        tapCell(0);
        event("decode_failed");
    }

    @Test
    public void searchModeReturnsThePickedImageOnlyForPro() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        Uri picked = albumImage("goods.png", plain());
        open("{\"initial_tab_type\":\"goods\"}");
        tapCell(0);
        // Without is_pro, the goods tab refuses a pick with PRO_REQUIRED but leaves the panel
        // open, so back is needed to end the session.
        assertEquals(PermissionErrorCode.PRO_REQUIRED, event("error").getString("code"));
        assertFalse(panel.isFinishing());
        panel.onBackPressed();
        event("cancelled");

        // With is_pro and return_base64, the pick returns the store's content URI plus a non-empty
        // base64 copy.
        open("{\"initial_tab_type\":\"goods\",\"is_pro\":true,\"return_base64\":true}");
        tapCell(0);
        JSONObject image = event("pick_image");
        assertEquals(picked.toString(), image.getString("uri"));
        assertEquals("goods", image.getString("tabType"));
        assertTrue(image.getString("base64").length() > 0);
        assertTrue(event("close").getBoolean("success"));
    }

    @Test
    public void imageWithoutCodeGivesTheNoCodeAnswer() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        albumImage("plain.png", plain());
        open("{}");
        tapCell(0);
        assertEquals(PermissionErrorCode.BARCODE_DECODE_FAILED, event("decode_failed").getString("code"));
        // The close after a failed decode reports success false, and the panel's result is
        // RESULT_CANCELED.
        assertFalse(event("close").getBoolean("success"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(panel).getResultCode());
    }

    @Test
    public void deniedCameraGivesItsCode() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        // With the rationale flag set, the shutter shows an explanation dialog; agreeing leads to
        // the system request, whose denial gives CAMERA_DENIED.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        open("{\"initial_tab_type\":\"goods\",\"is_pro\":true}");
        panel.findViewById(R.id.btn_capture_shutter).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        PluginCalls.answerPermissions(panel, PackageManager.PERMISSION_DENIED);
        assertEquals(PermissionErrorCode.CAMERA_DENIED, event("permission_denied").getString("code"));
    }

    @Test
    public void cameraRequestCancelledThenPermanentlyDenied() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        open("{\"initial_tab_type\":\"goods\",\"is_pro\":true}");
        panel.findViewById(R.id.btn_capture_shutter).performClick();
        // Declining the explanation dialog gives PERMISSION_REQUEST_CANCELLED.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(PermissionErrorCode.PERMISSION_REQUEST_CANCELLED,
                event("permission_denied").getString("code"));

        panel.findViewById(R.id.btn_capture_shutter).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // With no rationale flag, a denial after the dialog is reported as permanent.
        PluginCalls.answerPermissions(panel, PackageManager.PERMISSION_DENIED);
        assertEquals(PermissionErrorCode.CAMERA_PERMANENTLY_DENIED,
                event("permission_denied").getString("code"));
        // Asked before and no rationale: no dialog again, the permanent code at once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        panel.findViewById(R.id.btn_capture_shutter).performClick();
        assertEquals(PermissionErrorCode.CAMERA_PERMANENTLY_DENIED,
                event("permission_denied").getString("code"));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backAndClosePanelEndTheSessionWithCancel() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        // closePanel with no session open errors at once, with PANEL_NOT_OPEN in a JSON message.
        PluginResult notOpen = PluginCalls.exec(view, SERVICE, "closePanel", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), notOpen.getStatus());
        assertEquals(PermissionErrorCode.PANEL_NOT_OPEN, new JSONObject(notOpen.getMessage()).getString("code"));

        open("{}");
        panel.findViewById(R.id.btn_panel_back).performClick();
        event("cancelled");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(panel).getResultCode());
        assertTrue(panel.isFinishing());

        open("{}");
        // closePanel itself succeeds, and the session's own callback then gets the cancelled
        // event.
        assertEquals(PluginResult.Status.OK.ordinal(), PluginCalls.exec(view, SERVICE, "closePanel", "[]").getStatus());
        event("cancelled");
        assertTrue(panel.isFinishing());
    }

    @Test
    public void secondPanelIsRefusedWhileOneIsOpen() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        albumImage("code.png", qrCode("first caller"));
        open("{}");
        // exec returns the second call's result directly: an error, with no activity started.
        PluginResult second = PluginCalls.exec(view, SERVICE, "scanWithPanel", "[{}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), second.getStatus());
        assertEquals(PermissionErrorCode.PANEL_ALREADY_OPEN, new JSONObject(second.getMessage()).getString("code"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        tapCell(0);
        assertEquals("first caller", event("scan").getString("text"));
        event("close");
        // Once the first session has closed, a new one opens normally.
        open("{}");
    }

    @Test
    public void deniedAlbumShowsTheHintAndSettingsThenLoadsOnceGranted() throws Exception {
        // No album permission is granted here, so opening shows the panel's dialog before the
        // system request.
        albumImage("photo.png", plain());
        open("{}");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        PluginCalls.answerPermissions(panel, PackageManager.PERMISSION_DENIED);
        // A denial with no rationale flag is reported as permanent, and the hint shows the text
        // PanelErrorMessages gives for that code.
        assertEquals(PermissionErrorCode.ALBUM_PERMANENTLY_DENIED, event("permission_denied").getString("code"));
        TextView hint = panel.findViewById(R.id.tv_permission_hint);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.ll_permission_hint).getVisibility());
        assertEquals(PanelErrorMessages.messageForCode(PermissionErrorCode.ALBUM_PERMANENTLY_DENIED), hint.getText().toString());

        panel.findViewById(R.id.tv_go_settings).performClick();
        // The settings link opens the app details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(panel).getNextStartedActivity().getAction());
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        // After the grant, pausing and resuming the panel hides the hint and loads the album.
        screen.pause().resume();
        assertEquals(View.GONE, panel.findViewById(R.id.ll_permission_hint).getVisibility());
        tapCell(0);
        // A tap now starts a decode, shown by the decode_start event.
        event("decode_start");
    }

    @Test
    public void partialAccessShowsPersistedPicksAndAddsNewOnes() throws Exception {
        grant(PARTIAL_ACCESS);
        Uri first = albumImage("first.png", plain());
        Uri second = albumImage("second.png", plain());
        // One of the two images is stored as a past pick before opening.
        new UriPersistenceManager(RuntimeEnvironment.getApplication()).persistUri(first);
        open("{}");
        RecyclerView grid = panel.findViewById(R.id.rv_image_grid);
        // The count is one more than the stored picks: 2 for 1 here, and 3 for 2 after the pick
        // below.
        assertEquals(2, grid.getAdapter().getItemCount());

        tapCell(0);
        // In this mode, tapping cell 0 starts the system picker for a result rather than a decode.
        ShadowActivity.IntentForResult picker = shadowOf(panel).getNextStartedActivityForResult();
        Intent chosen = new Intent();
        // The clip lists second, first and second again; the store ends with each URI once.
        ClipData clip = ClipData.newRawUri("", second);
        clip.addItem(new ClipData.Item(first));
        clip.addItem(new ClipData.Item(second));
        chosen.setClipData(clip);
        shadowOf(panel).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(Arrays.asList(first, second),
                new UriPersistenceManager(RuntimeEnvironment.getApplication()).getPersistedUris());
    }

    @Test
    public void persistedUrisSkipUnreadableOnesAndKeepTheNewest500() throws Exception {
        UriPersistenceManager store = new UriPersistenceManager(RuntimeEnvironment.getApplication());
        Uri kept = albumImage("kept.png", plain());
        store.persistUri(kept);
        store.persistUri(Uri.parse("file:///gone/0.png"));
        store.persistUri(kept);
        assertEquals(Arrays.asList(kept), store.getPersistedUris());
        // kept, gone/0 and gone/1 to gone/498 make 500 entries, so kept is still returned.
        for (int i = 1; i < 499; i++) {
            store.persistUri(Uri.parse("file:///gone/" + i + ".png"));
        }
        assertEquals(Arrays.asList(kept), store.getPersistedUris());
        // The 501st entry drops the oldest, which is kept, so its repeat did not make it newer. No
        // readable URI is left, though the store still holds entries.
        store.persistUri(Uri.parse("file:///gone/499.png"));
        assertTrue(store.getPersistedUris().isEmpty());
        assertTrue(store.hasPersistedUris());
    }
}
