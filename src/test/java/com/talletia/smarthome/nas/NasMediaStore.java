/*
 * Serves a MediaStore-like content provider from an in-memory SQLite table named files that uses
 * MediaStore column names. Tests call add, which inserts a file's metadata through a
 * ContentResolver at the external files uri and puts the resulting id on the images or videos uri.
 * Query, delete, update, getType and openFile all work on that one table and pass through byId.
 * byId narrows the selection to the number at the end of the uri, so a collection uri reaches
 * every matching row and an item uri only its own. getType answers with the row's stored
 * mime_type, and openFile opens the row's _data path read-only.
 */
package com.talletia.smarthome.nas;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's media library for the NAS tests: MediaStore's files table in memory, queried with
 * the app's own SQL; an item's uri opens its file and has its file's MIME type.
 */
public class NasMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens a database that lives only in memory, so each provider instance
        // starts with an empty table.
        db = SQLiteDatabase.create(null);
        // The column names match MediaStore's, so projections, selections and sort orders written
        // for MediaStore run here unchanged.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, media_type INTEGER,"
                + " mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, width INTEGER, height INTEGER, _size INTEGER, _data TEXT, duration INTEGER)");
        return true;
    }

    /** Adds a picture (media_type 1) or video (3) for a file on the phone; gives its content uri. */
    public static Uri add(ContentResolver resolver, File file, String mimeType, String album) {
        // Only a mime type beginning with "video" counts as a video; anything else, such as
        // "image/png" or "audio/mpeg", is stored as a picture.
        boolean video = mimeType.startsWith("video");
        ContentValues v = new ContentValues();
        v.put("_display_name", file.getName());
        v.put("media_type", video ? 3 : 1);
        v.put("mime_type", mimeType);
        // The album name's hashCode is used as the bucket id, so files added under the same album
        // name share one bucket.
        v.put("bucket_id", album.hashCode());
        v.put("bucket_display_name", album);
        // datetaken keeps milliseconds, while date_added and date_modified take seconds; for
        // example, 12_345 ms is stored as 12.
        v.put("datetaken", file.lastModified());
        v.put("date_added", file.lastModified() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("_size", file.length());
        v.put("_data", file.getAbsolutePath());
        // Videos get a fixed duration of 2000; pictures store null there.
        v.put("duration", video ? 2000 : null);
        // The row id is parsed from the uri that the resolver's insert returns. It is then put on
        // the images or videos collection uri, and byId maps that uri back to the same row.
        long id = ContentUris.parseId(resolver.insert(MediaStore.Files.getContentUri("external"), v));
        return ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Adds an _id test when the uri's last segment is all digits. For a uri ending in /7,
     * selection "a = 1" gives "(a = 1) AND _id = 7" and a null selection gives "_id = 7". A uri
     * ending in "media" leaves the selection unchanged.
     */
    private static String byId(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id == null || !id.matches("\\d+")) {
            return selection;
        }
        // The parentheses stop an OR inside the caller's selection from escaping the added AND.
        return selection == null ? "_id = " + id : "(" + selection + ") AND _id = " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        // A missing bundle or a zero limit means no LIMIT clause; only a positive QUERY_ARG_LIMIT,
        // such as 5, becomes the limit string "5".
        int limit = args == null ? 0 : args.getInt(ContentResolver.QUERY_ARG_LIMIT, 0);
        return db.query("files", projection, byId(uri, args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)),
                null, null, null, args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                limit > 0 ? String.valueOf(limit) : null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, byId(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns the new row id, and add parses it back out of this uri.
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", byId(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, byId(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // Answers with the mime_type of the first matching row, or null when no row matches.
        try (Cursor c = db.query("files", new String[]{"mime_type"}, byId(uri, null), null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query("files", new String[]{"_data"}, byId(uri, null), null, null, null, null)) {
            // When no row matches, the caller gets FileNotFoundException naming the uri.
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is always opened read-only, whatever mode the caller passes.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
