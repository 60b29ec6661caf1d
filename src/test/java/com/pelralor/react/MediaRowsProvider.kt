/*
 * Every uri maps to one files table, and a numeric last segment narrows the caller's selection to
 * that row. An insert, or a delete that removes rows, posts a change notice through the app's
 * resolver. The bundle query form also turns QUERY_ARG_LIMIT into a LIMIT clause.
 */
package com.pelralor.react

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * The phone's media library for the tests: MediaStore's files table in an in-memory database,
 * queried with the SQL the app sends, and change notices on the image and video uris as the
 * media provider sends them.
 */
class MediaRowsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, so rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, media_type INTEGER," +
                " mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, date_added INTEGER," +
                " date_modified INTEGER, width INTEGER, height INTEGER, _size INTEGER, _data TEXT, duration INTEGER)"
        )
        return true
    }

    private fun byId(uri: Uri, selection: String?): String? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection
        return if (selection == null) "_id = $id" else "($selection) AND _id = $id"
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        // A missing or zero limit adds no LIMIT clause.
        val limit = queryArgs?.getInt(ContentResolver.QUERY_ARG_LIMIT, 0) ?: 0
        return db.query("files", projection, byId(uri, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)), null,
            null, null, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), if (limit > 0) "$limit" else null)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        db.query("files", projection, byId(uri, selection), args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("files", null, values)
        notifyChanged(id, values?.getAsInteger("media_type"))
        // The returned uri is always under the external files uri, whatever uri the insert came
        // on.
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
    }

    /**
     * A delete has no media type at hand, so its notice goes to the images uri with the id from
     * the given uri.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        db.delete("files", byId(uri, selection), args).also { if (it > 0) notifyChanged(ContentUris.parseId(uri), null) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Opens the file named by the row's _data as read-only, whatever mode was asked for.
        db.query("files", arrayOf("_data"), byId(uri, null), null, null, null, null).use {
            it.moveToFirst()
            return ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    private fun notifyChanged(id: Long, mediaType: Int?) {
        // Only a video row notifies the video uri. An image, another type or a missing type
        // notifies the images uri, with the row id appended.
        val base = if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        context!!.contentResolver.notifyChange(ContentUris.withAppendedId(base, id), null)
    }
}
