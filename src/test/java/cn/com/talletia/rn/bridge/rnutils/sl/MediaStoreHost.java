/*
 * A media provider for tests, registered under the media authority, backed by one in-memory SQLite
 * files table. Each uri narrows the rows by media type (from an "images" or "video" path segment)
 * and by a trailing numeric id, before the caller's selection is applied. Insert fills in the
 * path, type, size and modified time, and registers streams that read and write the row's file.
 * Delete removes the files before their rows. The nested scanner shadow finds or inserts a path's
 * row through the content resolver, so it lands in this provider.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The device's media store for the tests: a "media" provider over one files table, as MediaProvider keeps it
 * (the path of a new row is made from its relative path and display name; deleting a row deletes its file),
 * and a media scanner that finds or adds the row of a scanned path and calls back with its uri.
 */
public class MediaStoreHost extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreHost install() {
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each installed provider starts with an empty
        // table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " relative_path TEXT, mime_type TEXT, media_type INTEGER, is_pending INTEGER DEFAULT 0,"
                + " duration INTEGER, _size INTEGER, date_modified INTEGER)");
        return true;
    }

    /**
     * For example, external/images/media/5 has the segment "images", so it maps to
     * MEDIA_TYPE_IMAGE. The files uri external/file has neither segment, gives 0 and adds no type
     * filter.
     */
    private static int typeOf(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.contains("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : path.contains("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0;
    }

    /**
     * Only an all-digit last segment counts as an id: ".../media/12" gives 12, while ".../media"
     * gives -1 and matches the whole collection.
     */
    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    /**
     * The clause starts from "1" so each filter can be added with AND. The caller's selection goes
     * in parentheses so its ORs stay inside the filters, e.g. "1 AND media_type = <image> AND _id
     * = 3 AND (a OR b)".
     */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder("1");
        if (typeOf(uri) != 0) {
            where.append(" AND media_type = ").append(typeOf(uri));
        }
        if (idOf(uri) >= 0) {
            where.append(" AND _id = ").append(idOf(uri));
        }
        return selection == null ? where.toString() : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy, so the caller's values are left unchanged.
        ContentValues row = new ContentValues(values);
        // The path is BASE_PATH, relative_path, "/" and the display name, joined as they stand,
        // with no separator added after BASE_PATH.
        if (!row.containsKey("_data")) {
            row.put("_data", FileUtil.BASE_PATH + values.getAsString("relative_path") + "/"
                    + values.getAsString("_display_name"));
        }
        if (!row.containsKey("media_type")) {
            String data = row.getAsString("_data");
            // A type named by the uri wins; otherwise ".jpg" means image and any other name means
            // video, as for rows inserted through the files uri.
            row.put("media_type", typeOf(uri) != 0 ? typeOf(uri) : data.endsWith(".jpg")
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }
        File file = new File(row.getAsString("_data"));
        // A file not written yet has length 0; update measures it again later.
        row.put("_size", file.length());
        if (!row.containsKey("date_modified")) {
            // Seconds: the file's own time when it exists, otherwise now.
            row.put("date_modified", file.exists() ? file.lastModified() / 1000 : System.currentTimeMillis() / 1000);
        }
        Uri inserted = ContentUris.withAppendedId(uri, db.insert("files", null, row));
        // streams of the row's file (Robolectric opens no file descriptors of a provider)
        ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
        // The streams open the file only when asked. Writing replaces its content, and reading a
        // missing file ends in IllegalStateException.
        resolver.registerOutputStreamSupplier(inserted, () -> (OutputStream) open(file, true));
        resolver.registerInputStreamSupplier(inserted, () -> (InputStream) open(file, false));
        return inserted;
    }

    private static Object open(File file, boolean write) {
        try {
            // Makes the parent folders, so the first write under a new relative_path succeeds.
            file.getParentFile().mkdirs();
            return write ? new FileOutputStream(file) : new FileInputStream(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update("files", values, where(uri, selection), args);
        // Sizes are measured again after each update, since content written through a row's stream
        // changes its file after insert.
        try (Cursor c = query(uri, new String[]{"_id", "_data"}, selection, args, null)) {
            while (c.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put("_size", new File(c.getString(1)).length());
                db.update("files", size, "_id = " + c.getLong(0), null);
            }
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The paths are read before the rows go, because deleting the rows loses them.
        try (Cursor c = query(uri, new String[]{"_data"}, selection, args, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete("files", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Adds the row of a file already on disk, as the scanner would. */
    public Uri add(File file, long durationMs) {
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("duration", durationMs);
        boolean image = file.getName().endsWith(".jpg");
        // The name's suffix picks the images or video collection, and _data is set, so insert
        // keeps the file's own path.
        return insert(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** The media scanner: calls back with the uri of the path's row, added when the file is new. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path is matched by exact _data. A row is inserted only when the file exists, so
            // the callback may get a null uri.
            for (String path : paths) {
                Uri uri = null;
                Uri files = MediaStore.Files.getContentUri("external");
                try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(files, new String[]{"_id"}, "_data = ?", new String[]{path}, null)) {
                    if (c != null && c.moveToFirst()) {
                        uri = ContentUris.withAppendedId(files, c.getLong(0));
                    }
                }
                if (uri == null && new File(path).exists()) {
                    ContentValues row = new ContentValues();
                    row.put("_data", path);
                    uri = RuntimeEnvironment.getApplication().getContentResolver().insert(files, row);
                }
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }
    }
}
