/*
 * Test stand-in for the device's MediaStore, which Robolectric does not have: one SQLite "files"
 * table for images and videos with one id space, as on a device. Rows get _data under the
 * external storage folder from relative_path and _display_name, and bucket_id and
 * bucket_display_name from that folder; openFile opens the row's _data file.
 */
package com.jalbebex.plugins.mediagallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * query, update and delete all pass through where, so each is confined to its URI's media type
 * and, for an item URI, to that item. Of all the methods, only insert derives columns.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * An in-memory database from SQLiteDatabase.create(null), made in onCreate. Its rows last only
     * as long as this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the stand-in under the media authority. */
    public static void install() {
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Rows that set only a name and dates, as the tests insert them, read back 0 for
        // is_pending, _size, width, height and duration, and null for mime_type and datetaken.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER,"
                + " _data TEXT, _display_name TEXT, mime_type TEXT, date_added INTEGER,"
                + " date_modified INTEGER, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " _size INTEGER DEFAULT 0, width INTEGER DEFAULT 0, height INTEGER DEFAULT 0,"
                + " duration INTEGER DEFAULT 0, datetaken INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
        return true;
    }

    private static String mediaType(Uri uri) {
        return uri.getPathSegments().get(1).equals("video")
                ? String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                : String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
    }

    /** The caller's selection, limited to the URI's media type and, for an item URI, its id. */
    private static String where(Uri uri, String selection, String[] args, List<String> outArgs) {
        StringBuilder sb = new StringBuilder("media_type = ?");
        outArgs.add(mediaType(uri));
        // An item URI adds a fourth segment, the id: external/images/media/5 adds _id = 5.
        if (uri.getPathSegments().size() > 3) {
            sb.append(" AND _id = ?");
            outArgs.add(uri.getLastPathSegment());
        }
        if (selection != null) {
            // The parentheses stop an OR in the caller's selection from escaping the type and id
            // limits. The caller's args follow the type and id, matching the order of the
            // placeholders.
            sb.append(" AND (").append(selection).append(')');
            if (args != null) {
                outArgs.addAll(Arrays.asList(args));
            }
        }
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> all = new ArrayList<>();
        String w = where(uri, selection, args, all);
        // groupBy and having are null; the projection and sortOrder go to SQLite as given.
        return db.query("files", projection, w, all.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The insert works on a copy, so the caller's values stay unchanged. media_type always
        // comes from the URI and overrides any value given.
        ContentValues row = new ContentValues(values);
        row.put("media_type", mediaType(uri));
        // Without a relative_path the row is filed under Pictures.
        String folder = row.containsKey("relative_path") ? row.getAsString("relative_path")
                : Environment.DIRECTORY_PICTURES;
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        if (!row.containsKey("_data")) {
            row.put("_data", new File(dir, row.getAsString("_display_name")).getAbsolutePath());
        }
        // Rows in the same folder share a bucket_id (the hash of the lowercased folder path) and
        // take the folder's last name as bucket_display_name, so three saves into Trip form one
        // bucket.
        row.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase().hashCode()));
        row.put("bucket_display_name", dir.getName());
        long id = db.insert("files", null, row);
        // The result is the insert URI with the new id appended: an images insert yields
        // .../images/media/<id>, which the item-URI branch of where then matches.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> all = new ArrayList<>();
        String w = where(uri, selection, args, all);
        // The values are written as given; changing relative_path or _display_name here does not
        // recompute _data or the bucket columns.
        return db.update("files", values, w, all.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> all = new ArrayList<>();
        String w = where(uri, selection, args, all);
        return db.delete("files", w, all.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // _data is looked up through query, so a URI of the wrong media type or an unknown id
        // finds no row and throws FileNotFoundException.
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(c.getString(0));
            // Parent folders are created first so that a new row's file can be opened for writing.
            // Mode strings such as "w" are converted by parseMode.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
