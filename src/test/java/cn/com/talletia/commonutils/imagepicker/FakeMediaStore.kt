/*
 * An in-memory SQLite table stands in for MediaStore, registered under the "media" authority.
 * install() fills it with the images and video the picker tests expect. query() narrows rows to
 * images or video from the uri path and ANDs that with the caller's selection. insert() stamps the
 * media type the same way and returns the uri with the new row id appended. delete and update
 * change nothing.
 */
package cn.com.talletia.commonutils.imagepicker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * Test double of the device's media provider (authority "media"): one table of files, seen
 * whole through the files URI and by media type through the images and video URIs.
 */
class FakeMediaStore : ContentProvider() {
    /**
     * Set in onCreate, which setupContentProvider calls before any query or insert.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, which lasts as long as this provider.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, date_added INTEGER, media_type INTEGER)")
        return true
    }

    private fun typeOf(uri: Uri): Int? = when {
        uri.pathSegments.contains("images") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        uri.pathSegments.contains("video") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        else -> null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // A selection of "_size>0" on the images uri becomes "(_size>0) AND media_type=1". The
        // parentheses keep an OR in the caller's selection from escaping the type filter. With
        // neither part present, the where is null and every row is returned.
        val where = listOfNotNull(selection?.let { "($it)" }, typeOf(uri)?.let { "media_type=$it" }).joinToString(" AND ").ifEmpty { null }
        return db.query("files", projection, where, args, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The row is a copy, so the media_type put below does not change the caller's
        // ContentValues.
        val row = ContentValues(values)
        typeOf(uri)?.let { row.put("media_type", it) }
        // The result is the given uri plus the row id; for example, the third insert on the images
        // uri ends in /3.
        return Uri.withAppendedPath(uri, db.insert("files", null, row).toString())
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0

    companion object {
        /** Three images in two folders (newest first: c, b, a) and one video. */
        fun install(): FakeMediaStore {
            val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
            val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // date_added runs 1 to 4, so sorting by it newest first gives c, b, a, with the video
            // last.
            add(store, images, "/sdcard/DCIM/Camera/a.jpg", 1000, 1)
            add(store, images, "/sdcard/DCIM/Camera/b.png", 2000, 2)
            add(store, images, "/sdcard/Pictures/Screenshots/c.jpg", 3000, 3)
            add(store, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/Camera/d.mp4", 5000, 4)
            return store
        }

        fun add(store: FakeMediaStore, uri: Uri, path: String, size: Long, time: Long) {
            store.insert(uri, ContentValues().apply {
                // The display name is the part after the last slash; for example
                // "/sdcard/Pictures/Screenshots/c.jpg" gives "c.jpg".
                put("_data", path); put("_display_name", path.substringAfterLast('/')); put("_size", size); put("date_added", time)
            })
        }
    }
}
