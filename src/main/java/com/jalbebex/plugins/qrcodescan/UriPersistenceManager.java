package com.jalbebex.plugins.qrcodescan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 面板 URI 持久化存储管理。
 * 存储位置: qrcodescan_panel_uris (SharedPreferences)
 * 存储内容: URI 列表 (JSON 字符串)
 */
public class UriPersistenceManager {

    private static final String TAG = "UriPersistenceManager";
    private static final String PREFS_NAME = "qrcodescan_panel_uris";
    private static final String KEY_PERSISTED_URIS = "persisted_uris";
    // 最大保存 URI 数量
    private static final int MAX_PERSISTED_URIS = 500;

    private Context context;
    private ContentResolver contentResolver;
    private SharedPreferences prefs;

    public UriPersistenceManager(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取所有持久化且仍可访问的 URI 列表
     */
    public List<Uri> getPersistedUris() {
        // Only stored URIs that still open are returned. The others are skipped but stay in the
        // stored list, so the result can be shorter than what is stored. If the JSON is malformed,
        // the entries parsed before the error are kept and the rest are dropped.
        List<Uri> uris = new ArrayList<>();
        for (String stored : readStoredUris()) {
            Uri uri = Uri.parse(stored);
            // This opens a stream for every entry, so the cost grows with the list, which holds at
            // most 500 entries.
            if (isUriAccessible(uri)) {
                uris.add(uri);
            }
        }
        return uris;
    }

    /** The stored URI strings, oldest first; of malformed JSON, those parsed before the error. */
    private List<String> readStoredUris() {
        List<String> stored = new ArrayList<>();
        String json = prefs.getString(KEY_PERSISTED_URIS, null);
        if (json == null || json.isEmpty()) return stored;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                stored.add(arr.getString(i));
            }
        } catch (JSONException e) {
            Log.e(TAG, "persisted URI list parse error", e);
        }
        return stored;
    }

    /**
     * 持久化一个 URI。
     * 对 content:// URI 调用 takePersistableUriPermission，使其跨应用生命周期有效。
     */
    public boolean persistUri(Uri uri) {
        if (uri == null) return false;

        // content:// URI: 请求持久化权限（使其在应用关闭后仍然可访问）
        try {
            // Only content URIs take a persistable read grant. URIs with other schemes are stored
            // as they are.
            if ("content".equals(uri.getScheme())) {
                contentResolver.takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (SecurityException e) {
            // The URI is still recorded when the grant fails, so a stored entry does not prove
            // access.
            Log.w(TAG, "takePersistableUriPermission failed for: " + uri, e);
            // 即使持久化权限失败，仍然保存 URI
        }

        // 更新 URI 列表
        // If the stored JSON cannot be parsed, the list starts empty here, and the save below
        // replaces the old data with this one URI.
        List<String> currentUris = readStoredUris();

        String uriStr = uri.toString();
        // Duplicates are matched by exact string. A repeated URI keeps its original place in the
        // eviction order.
        if (currentUris.contains(uriStr)) return true; // already persisted

        // At 500 entries the first (oldest added) is dropped before appending, so the list never
        // exceeds 500.
        if (currentUris.size() >= MAX_PERSISTED_URIS) {
            currentUris.remove(0); // 移除最旧的
        }
        currentUris.add(uriStr);

        try {
            JSONArray arr = new JSONArray();
            for (String s : currentUris) {
                arr.put(s);
            }
            // apply() writes asynchronously, so true means the edit was queued.
            prefs.edit().putString(KEY_PERSISTED_URIS, arr.toString()).apply();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "persistUri save error", e);
            return false;
        }
    }

    /**
     * 清空所有持久化 URI 及其持久化权限
     */
    public void clearAll() {
        // 释放所有持久化 URI permission, including those whose files are gone
        // A failed release is ignored. The stored list is removed in either case.
        for (String stored : readStoredUris()) {
            Uri uri = Uri.parse(stored);
            try {
                if ("content".equals(uri.getScheme())) {
                    contentResolver.releasePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (SecurityException e) {
                // ignore
            }
        }
        prefs.edit().remove(KEY_PERSISTED_URIS).apply();
    }

    /**
     * 检查是否有任何持久化 URI
     */
    public boolean hasPersistedUris() {
        String json = prefs.getString(KEY_PERSISTED_URIS, null);
        // This checks only the raw stored string and opens nothing. It can be true while
        // getPersistedUris returns an empty list.
        return json != null && !json.isEmpty() && !"[]".equals(json);
    }

    /**
     * 检查 URI 是否仍可访问
     */
    private boolean isUriAccessible(Uri uri) {
        // Any exception or a null stream counts as inaccessible.
        try {
            // 尝试打开输入流
            InputStream is = contentResolver.openInputStream(uri);
            if (is != null) {
                is.close();
                return true;
            }
        } catch (Exception e) {
            // URI 不可访问
        }
        return false;
    }
}
