/*
 * Bridges JavaScript to the scan panel. Opening a panel raises a session number, stores the
 * callback under it and starts ScanWithPanelActivity with each option copied into an intent extra,
 * answering with a kept NO_RESULT so the panel can send many events on that callback. Panel code
 * looks the callback up by session number, so a panel of an older session gets null. Closing runs
 * the panel's cancel on its UI thread and answers the close call at once.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "JalbebexQrcodeScan" plugin: "scanWithPanel" opens ScanWithPanelActivity with the caller's
 * options and keeps the callback for the panel's events, or answers PANEL_ALREADY_OPEN while a panel
 * is open; "closePanel" closes an open panel.
 */
public class JalbebexQrcodeScan extends CordovaPlugin {

    /**
     * Raised once per opened panel; zero means no panel has been opened yet.
     */
    private static volatile long panelSessionId = 0L;
    /**
     * Callback of the newest session, read together with panelSessionId.
     */
    private static volatile CallbackContext panelCallbackContext = null;

    /** The callback of the given panel session, or null once a later panel has started. */
    public static CallbackContext resolvePanelCallbackContext(long sessionId) {
        // E.g. after sessions 1 and 2 have opened, asking for 1 gives null and asking for 2 gives
        // session 2's callback.
        return sessionId == panelSessionId ? panelCallbackContext : null;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("scanWithPanel".equals(action)) {
            // One panel at a time: the second caller gets an error and the open panel keeps its
            // callback.
            if (ScanWithPanelActivity.getCurrentInstance() != null) {
                sendError(callbackContext, PermissionErrorCode.PANEL_ALREADY_OPEN);
                return true;
            }
            // A missing or non-object first argument means every option takes its default.
            JSONObject options = args.optJSONObject(0);
            openPanel(options != null ? options : new JSONObject(), callbackContext);
            return true;
        }
        if ("closePanel".equals(action)) {
            final ScanWithPanelActivity panel = ScanWithPanelActivity.getCurrentInstance();
            if (panel == null) {
                sendError(callbackContext, PermissionErrorCode.PANEL_NOT_OPEN);
                return true;
            }
            // The closePanel caller gets success at once, without waiting for the panel to finish.
            panel.runOnUiThread(panel::sendCancelledAndFinish);
            callbackContext.success();
            return true;
        }
        // False tells Cordova the action is unknown.
        return false;
    }

    private static void sendError(CallbackContext callbackContext, String code) throws JSONException {
        // The error is a JSON object holding the code and its message.
        callbackContext.error(new JSONObject().put("code", code).put("message", PanelErrorMessages.messageForCode(code)));
    }

    private void openPanel(JSONObject options, CallbackContext callbackContext) {
        // Session and callback are stored before the activity starts, so the panel can find its
        // callback from the start.
        long sessionId = ++panelSessionId;
        panelCallbackContext = callbackContext;
        ScanWithPanelActivity.setCallbackContext(callbackContext, sessionId);
        // Read as a nested object and passed on as its JSON text, since an intent extra cannot
        // hold a JSONObject.
        JSONObject modeHints = options.optJSONObject(ScanWithPanelActivity.EXTRA_MODE_HINTS);
        // Defaults when an option is missing: quality 90, page size 100, album, camera and auto
        // close on, base64, pro and portrait lock off, scan formats and max file size 0; columns
        // falls back to the grid-columns option, then to 0.
        Intent intent = new Intent(cordova.getActivity(), ScanWithPanelActivity.class)
                .putExtra(ScanWithPanelActivity.EXTRA_CALLBACK_SESSION_ID, sessionId)
                .putExtra(ScanWithPanelActivity.EXTRA_RETURN_BASE64, options.optBoolean(ScanWithPanelActivity.EXTRA_RETURN_BASE64, false))
                .putExtra(ScanWithPanelActivity.EXTRA_COMPRESS_QUALITY, options.optInt(ScanWithPanelActivity.EXTRA_COMPRESS_QUALITY, 90))
                .putExtra(ScanWithPanelActivity.EXTRA_FILE_PROVIDER_AUTHORITY, options.optString(ScanWithPanelActivity.EXTRA_FILE_PROVIDER_AUTHORITY, null))
                .putExtra(ScanWithPanelActivity.EXTRA_ALLOW_ALBUM, options.optBoolean(ScanWithPanelActivity.EXTRA_ALLOW_ALBUM, true))
                .putExtra(ScanWithPanelActivity.EXTRA_ALLOW_CAMERA, options.optBoolean(ScanWithPanelActivity.EXTRA_ALLOW_CAMERA, true))
                .putExtra(ScanWithPanelActivity.EXTRA_IS_PRO, options.optBoolean(ScanWithPanelActivity.EXTRA_IS_PRO, false))
                .putExtra(ScanWithPanelActivity.EXTRA_PRO_VERSION_TOAST, options.optString(ScanWithPanelActivity.EXTRA_PRO_VERSION_TOAST, null))
                .putExtra(ScanWithPanelActivity.EXTRA_PAGE_SIZE, options.optInt(ScanWithPanelActivity.EXTRA_PAGE_SIZE, 100))
                .putExtra(ScanWithPanelActivity.EXTRA_SORT_BY, options.optString(ScanWithPanelActivity.EXTRA_SORT_BY, null))
                .putExtra(ScanWithPanelActivity.EXTRA_COLUMNS, options.optInt(ScanWithPanelActivity.EXTRA_COLUMNS,
                        options.optInt(ScanWithPanelActivity.EXTRA_GRID_COLUMNS, 0)))
                .putExtra(ScanWithPanelActivity.EXTRA_INITIAL_TAB_TYPE, options.optString(ScanWithPanelActivity.EXTRA_INITIAL_TAB_TYPE, null))
                .putExtra(ScanWithPanelActivity.EXTRA_SCAN_FORMATS, options.optInt(ScanWithPanelActivity.EXTRA_SCAN_FORMATS, 0))
                .putExtra(ScanWithPanelActivity.EXTRA_AUTO_CLOSE_PANEL, options.optBoolean(ScanWithPanelActivity.EXTRA_AUTO_CLOSE_PANEL, true))
                .putExtra(ScanWithPanelActivity.EXTRA_LOCK_PORTRAIT, options.optBoolean(ScanWithPanelActivity.EXTRA_LOCK_PORTRAIT, false))
                .putExtra(ScanWithPanelActivity.EXTRA_MODE_HINTS, modeHints != null ? modeHints.toString() : null)
                .putExtra(ScanWithPanelActivity.EXTRA_MAX_FILE_SIZE, options.optLong(ScanWithPanelActivity.EXTRA_MAX_FILE_SIZE, 0L));
        // NO_RESULT with keepCallback leaves the JavaScript callback open so later results on it
        // still arrive; it goes out before the activity starts.
        PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
        pending.setKeepCallback(true);
        callbackContext.sendPluginResult(pending);
        cordova.getActivity().startActivity(intent);
    }
}
