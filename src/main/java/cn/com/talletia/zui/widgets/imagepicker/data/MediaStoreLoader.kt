/*
 * Queries MediaStore through a CursorLoader with the selection that a subclass passes. When rows
 * arrive, each one becomes a Media that goes into the all-media folder and into a folder for its
 * parent directory. The list handed to the DataCallback is built anew from each finished cursor.
 */
package cn.com.talletia.zui.widgets.imagepicker.data

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import cn.com.talletia.zui.widgets.imagepicker.entity.Folder
import cn.com.talletia.zui.widgets.imagepicker.entity.Media
import java.io.File

/**
 * Loads media rows of MediaStore (newest first) and groups them into folders for the picker:
 * first a folder of everything, named allName, then one per directory.
 */
abstract class MediaStoreLoader(
    private val context: Context,
    private val callback: DataCallback,
    private val uri: Uri,
    private val selection: String?,
    private val allName: String
) : LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Sorting by DATE_ADDED descending puts every folder's media newest first, because rows are
     * appended in the cursor's order.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> =
        CursorLoader(context, uri, PROJECTION, selection, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        val all = Folder(allName)
        val folders = LinkedHashMap<String, Folder>()
        if (data != null) {
            // Rewinds the cursor first, because a cursor handed over again may already stand past
            // its last row, and the loop would then find nothing.
            data.moveToPosition(-1)
            while (data.moveToNext()) {
                // A row without a file path is skipped and goes into no folder.
                val path = data.getString(data.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) ?: continue
                val parent = File(path).parentFile
                val parentDir = parent?.name ?: ""
                val media = Media(
                    path,
                    data.getString(data.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)) ?: File(path).name,
                    data.getLong(data.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)),
                    data.getInt(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)),
                    data.getLong(data.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)),
                    data.getInt(data.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)),
                    parentDir
                )
                all.addMedias(media)
                // Keying by absolute path keeps /a/DCIM and /b/DCIM apart as two folders, though
                // both are named DCIM. A file with no parent goes under the empty key.
                folders.getOrPut(parent?.absolutePath ?: "") { Folder(parentDir) }.addMedias(media)
            }
        }
        val list = ArrayList<Folder>()
        // The all-media folder always comes first, even when the cursor is null or empty and the
        // folder holds nothing.
        list.add(all)
        list.addAll(folders.values)
        callback.onData(list)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    companion object {
        val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.SIZE
        )
        /**
         * Each selection is the media-type column, "=", and the constant's number; MediaLoader
         * joins the two with OR.
         */
        const val IMAGES = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        const val VIDEOS = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
    }
}
