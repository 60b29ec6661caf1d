/*
 * Answers IMediaStore calls from the Android MediaStore and the file system: it lists albums and
 * media rows as string maps, loads originals, thumbnails and metadata, deletes items, and tells
 * listeners about changes. Album and photo queries build SQL selection text from the media type
 * and options, then query the external Files content uri sorted newest first by
 * COALESCE(datetaken, date_added * 1000). Each cursor row goes through accumulateAlbum or
 * readMediaRow, and a row that throws is dropped. Uri strings are routed by prefix: "content" goes
 * through the ContentResolver, while "file" and "/" go to java.io.File. While any listener is
 * registered, one content observer watches images and video on a private HandlerThread, batches
 * changes for a second, and pushes re-queried rows to every listener.
 */
package com.talletia.smarthome.nas.media

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import com.talletia.smarthome.nas.media.IMediaStore.PhotoListener
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil

class MediaStoreRetriever(private val context: Context) : IMediaStore {
    companion object {
        const val TAG = "MediaStoreRetriever"
    }

    /**
     * Registered photo listeners, keyed by the caller's key.
     */
    private val photoListeners = ConcurrentHashMap<String, PhotoListener>()
    /**
     * Backed by the looper of the HandlerThread started in init. The content observer is built
     * with this handler and posts its delayed flush to it, so onChange and the flush both run on
     * that one thread and never on the caller's.
     */
    private val handler: Handler

    init {
        // start() has to run before looper is read, because a HandlerThread that has not started
        // has no looper to hand to the Handler.
        val handlerThread = HandlerThread("MediaStoreThread")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    /**
     * Registration depends on the map being empty before the key is added, so the observers are
     * registered only when the listener count goes from zero to one. A duplicate key keeps the
     * first listener and only logs a warning.
     */
    override fun addPhotoListener(key: String, listener: PhotoListener) {
        if (photoListeners.isEmpty()) {
            registerObservers()
        }
        if (photoListeners.keys.contains(key)) {
            Log.w(TAG, "photo listener has key")
        } else {
            photoListeners[key] = listener
        }
    }

    override fun removePhotoListener(key: String) {
        photoListeners.remove(key)
        // A single unregister call is enough, because the same contentObserver instance was
        // registered for both the images and the video uri.
        if (photoListeners.isEmpty()) {
            unregisterObservers()
        }
    }

    /**
     * Returns one map per bucket with the keys firstType, firstUri, name, id, count, imageCount
     * and videoCount. Any mediaType other than IMAGE, VIDEO or ALL, including null, returns an
     * empty list before any query is made.
     */
    override fun getAlbums(mediaType: String?): List<Map<String, String>> {
        // The always-true "1" lets every filter below be appended as " AND ..." with no special
        // case for the first one.
        val selection = StringBuilder("1")
        when {
            mediaType.equals("IMAGE") -> {
                selection.append(" AND media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}")
            }
            mediaType.equals("VIDEO") -> {
                selection.append(" AND media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}")
            }
            mediaType.equals("ALL") -> {
                selection.append(" AND media_type IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO},${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE})")
            }
            else -> return listOf()
        }
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE
        )
        // Keyed by bucket id. mutableMapOf keeps insertion order, so albums come back in the order
        // their newest item appears in the sorted cursor.
        val albums = mutableMapOf<Long, MutableMap<String, String>>()
        // The sort compares date taken in milliseconds, or date_added in seconds scaled to
        // milliseconds, so both are on one scale. For example, a row with no datetaken and
        // date_added 5 sorts as 5000.
        val cursor = context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            projection,
            selection.toString(),
            null,
            "COALESCE(datetaken, date_added * 1000) DESC"
        )
        // A null cursor gives an empty list. A row that throws, for example when a required column
        // is missing, is skipped without logging.
        cursor?.use {
            while (it.moveToNext()) {
                try {
                    accumulateAlbum(it, albums)
                } catch (e: Throwable) {
                }
            }
        }
        return albums.values.toList()
    }


    /**
     * All option filters are ANDed together. Recognised keys are fromTime, toTime, names, ids,
     * uris, albumIds, albumNames, limit and include. Any mediaType other than IMAGE, VIDEO or ALL
     * returns an empty list.
     */
    override fun getPhotos(mediaType: String?, option: Map<String, Any>?): List<Map<String, Any>> {
        val selection = StringBuilder("1")
        when {
            mediaType.equals("IMAGE") -> {
                selection.append(" AND media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}")
            }
            mediaType.equals("VIDEO") -> {
                selection.append(" AND media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}")
            }
            mediaType.equals("ALL") -> {
                selection.append(" AND (media_type IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO},${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}))")
            }
            else -> return listOf()
        }
        // fromTime is in milliseconds. DATE_TAKEN is compared in milliseconds, and only rows with
        // no DATE_TAKEN fall back to DATE_ADDED in seconds. Example: 1500.0 gives imgV 1500 and
        // fileV ceil(1.5) = 2, so an item added at second 2 passes and one added at second 1 does
        // not. A zero, negative or non-numeric value adds no filter.
        option?.get("fromTime")?.toString()?.toDoubleOrNull()?.let {
            if (it > 0) {
                val fileV = ceil(it / 1000).toLong()
                val imgV = it.toLong()
                selection.append(" AND (${MediaStore.Images.Media.DATE_TAKEN} >= $imgV OR ( ${MediaStore.Images.Media.DATE_TAKEN} IS NULL AND ${MediaStore.Files.FileColumns.DATE_ADDED}>= $fileV ))")
            }
        }
        // Same conversion as fromTime, but as an exclusive upper bound. Example: 1500 gives fileV
        // 2, so an item added at second 1 (1000 ms) is kept and one added at second 2 (2000 ms) is
        // excluded.
        option?.get("toTime")?.toString()?.toDoubleOrNull()?.let {
            if (it > 0) {
                val fileV = ceil(it / 1000).toLong()
                val imgV = it.toLong()
                selection.append(" AND (${MediaStore.Images.Media.DATE_TAKEN} < $imgV OR ( ${MediaStore.Images.Media.DATE_TAKEN} IS NULL AND ${MediaStore.Files.FileColumns.DATE_ADDED} < $fileV ))")
            }
        }
        option?.get("names")?.let {
            if (it is List<*>) {
                // Each value is written as an SQL string literal, with any single quote doubled so
                // it stays inside the literal.
                selection.append(" AND (${MediaStore.Files.FileColumns.DISPLAY_NAME} IN (${it.joinToString { value -> "'${value.toString().replace("'", "''")}'" }}))")
            }
        }
        // Ids come both from "ids" and from content uris in "uris". They are merged into the
        // single _ID filter below, so a row matching any of them passes that filter.
        val ids = mutableListOf<String>()
        option?.get("ids")?.let {
            if (it is List<*>) {
                ids.addAll(it.map { value -> value.toString() })
            }
        }
        option?.get("uris")?.let {
            if (it is List<*>) {
                val paths = mutableListOf<String>()
                it.map { uriStr -> uriStr.toString() }.forEach { uri ->
                    when {
                        uri.startsWith("content") -> {
                            val id = uri.split("/").last()
                            ids.add(id)
                        }
                        uri.startsWith("file") -> {
                            val path = uri.split("//").last()
                            paths.add(path)
                        }
                        uri.startsWith("/") -> {
                            paths.add(uri)
                        }
                    }
                }
                if (paths.isNotEmpty()) {
                    // The DATA filter and the _ID filter are ANDed. When "uris" mixes content and
                    // file entries, a row has to match both.
                    selection.append(" AND (${MediaStore.Files.FileColumns.DATA} IN (${paths.joinToString { "'${it.replace("'", "''")}'" }}))")
                }
            }
        }
        if (ids.isNotEmpty()) {
            selection.append(" AND (${MediaStore.Files.FileColumns._ID} IN (${ids.joinToString { "'${it.replace("'", "''")}'" }}))")
        }
        option?.get("albumIds")?.let {
            if (it is List<*>) {
                selection.append(" AND (${MediaStore.Images.ImageColumns.BUCKET_ID} IN (${it.joinToString { value -> "'${value.toString().replace("'", "''")}'" }}))")
            }
        }
        option?.get("albumNames")?.let {
            if (it is List<*>) {
                selection.append(" AND (${MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME} IN (${it.joinToString { value -> "'${value.toString().replace("'", "''")}'" }}))")
            }
        }
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Video.VideoColumns.DURATION
        )
        // Parsed through Double, so 20, "20" and "20.0" all become 20. The value is null when the
        // key is absent or not numeric, and then no limit is applied.
        val limitStr = option?.get("limit")?.toString()?.toDoubleOrNull()?.toInt()
        val mediaList = mutableListOf<Map<String, String>>()
        // From Android R on, the selection, sort and limit go in a query-args Bundle. Older
        // releases pass the limit as a "limit" query parameter on the content uri and use the
        // classic query overload instead.
        val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val queryArgs = Bundle()
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection.toString())
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "COALESCE(datetaken, date_added * 1000) DESC")
            limitStr?.let {
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, it)
            }
            Log.d(
                TAG,
                "getPhotos query1:SELECTION=>$selection,SORT_ORDER=>COALESCE(datetaken, date_added * 1000) DESC,LIMIT=>$limitStr"
            )
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                queryArgs,
                null
            )
        } else {
            val uriB = MediaStore.Files.getContentUri("external").buildUpon()
            limitStr?.let {
                uriB.appendQueryParameter("limit", it.toString())
            }
            Log.d(
                TAG,
                "getPhotos query2:SELECTION=>$selection,SORT_ORDER=>COALESCE(datetaken, date_added * 1000) DESC,LIMIT=>$limitStr"
            )
            context.contentResolver.query(
                uriB.build(),
                projection,
                selection.toString(),
                null,
                "COALESCE(datetaken, date_added * 1000) DESC"
            )
        }

        cursor?.use {
            // An include that is not a list becomes an empty list. readMediaRow treats an empty
            // list the same as null, so every field is read.
            val include = option?.get("include")?.let {
                if (it is List<*>) it.map { i -> i.toString() } else listOf()
            }
            Log.d(TAG, "getPhotos include=>$include")
            while (it.moveToNext()) {
                try {
                    readMediaRow(it, include, mediaList)
                } catch (e: Throwable) {
                }
            }
        }
        return mediaList
    }

    /**
     * IMAGE decodes the full bitmap. VIDEO takes the COVER frame from putVideoMetadata. Only
     * "base64" is placed in the result, and the result stays empty if the type is unknown,
     * decoding fails or anything throws.
     */
    override fun getOriginal(
        mediaType: String,
        uri: String,
        option: Map<String, Any>?
    ): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        try {
            var bitmap: Bitmap? = null
            if (mediaType == "IMAGE") {
                bitmap = loadBitmap(uri)
            } else if (mediaType == "VIDEO") {
                putVideoMetadata(result, uri, listOf("COVER"))
                // The frame is removed so the Bitmap object is not returned alongside the encoded
                // string.
                bitmap = result.remove("cover") as Bitmap?
            }
            if (bitmap != null) {
                val maxWidth = option?.get("maxWidth").toString().toDoubleOrNull()?.toInt()
                val maxHeight = option?.get("maxHeight").toString().toDoubleOrNull()?.toInt()
                val quality = option?.get("quality").toString().toDoubleOrNull()?.toInt() ?: 100
                if (maxWidth != null && maxHeight != null) {
                    result["base64"] =
                        MediaUtil.compressImage(bitmap, Size(maxWidth, maxHeight), quality)
                } else {
                    result["base64"] = MediaUtil.bitmapToBase64(bitmap, quality)
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "$uri , get original exception ", e)
        }
        return result
    }

    /**
     * For images, query may hold LOCATION and DIMENSION. For video, it may hold DURATION,
     * DIMENSION, LOCATION and COVER. Any other mediaType returns an empty map.
     */
    override fun getMetadata(
        mediaType: String,
        uri: String,
        query: List<String>
    ): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        if (mediaType == "IMAGE") {
            putImageMetadata(result, uri, query)
        } else if (mediaType == "VIDEO") {
            putVideoMetadata(result, uri, query)
        }
        return result
    }

    /**
     * Returns how many items were removed. A content uri counts only when exactly one row is
     * deleted, and a file counts only when it exists and delete succeeds. Other prefixes are
     * ignored, and one failure is logged without stopping the rest of the list.
     */
    override fun deletePhotos(uriList: List<String>): Int {
        var count = 0
        val resolver = context.contentResolver
        uriList.forEach {
            try {
                when {
                    it.startsWith("content") -> {
                        count += if (resolver.delete(Uri.parse(it), null, null) == 1) 1 else 0
                    }
                    it.startsWith("file") -> {
                        // File(URI) requires an absolute hierarchical file uri. Any other form
                        // throws, and the catch below logs it.
                        val file = File(URI(it))
                        if (file.exists() && file.delete()) {
                            count++
                        }
                    }
                    it.startsWith("/") -> {
                        val file = File(it)
                        if (file.exists() && file.delete()) {
                            count++
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "$it , delete Photo exception ", e)
            }
        }
        return count
    }

    /**
     * The "kind" option picks the size: "2" is full screen, "3" is micro, and anything else,
     * including a missing key, is mini.
     */
    override fun getThumbnail(
        mediaType: String?,
        uri: String,
        option: Map<String, Any>?
    ): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        try {
            val kind = option?.get("kind")?.toString()
            if (mediaType.equals("IMAGE")) {
                putImageThumbnail(result, uri, kind)
            } else if (mediaType.equals("VIDEO")) {
                putVideoThumbnail(result, uri, kind)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "$uri , get thumbnail exception ", e)
        }
        return result
    }

    private fun registerObservers() {
        val resolver = context.contentResolver
        // notifyForDescendants is true, so changes to individual item uris under each collection
        // also reach the observer.
        resolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            contentObserver
        )
        resolver.registerContentObserver(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            true,
            contentObserver
        )
    }

    private fun unregisterObservers() {
        context.contentResolver.unregisterContentObserver(contentObserver)
    }

    /**
     * Created lazily on the first register or unregister call, by which time init has already set
     * the handler. changedUris is keyed by uri string, so repeat changes to the same item are
     * stored once.
     */
    private val contentObserver by lazy {
        object : ContentObserver(handler) {
            private var changedUris = mutableMapOf<String, Uri>()
            /**
             * Acts as a debounce: the first change posts one flush for 1000 ms later, and changes
             * that arrive before it runs only add uris to the map.
             */
            private var isScheduled = false
            override fun deliverSelfNotifications(): Boolean {
                return false
            }

            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Only uris under the MediaStore authority are collected. A null uri or another
                // authority can still schedule a flush, but the flush does nothing unless some uri
                // was collected.
                if (uri?.authority == MediaStore.AUTHORITY) {
                    changedUris[uri.toString()] = uri
                }
                if (!isScheduled) {
                    isScheduled = true
                    handler.postDelayed({
                        // The flag is reset first, so a change that arrives during the notify
                        // starts a new window. Uris collected while no listener is registered stay
                        // in the map until a later flush finds listeners.
                        isScheduled = false
                        if (photoListeners.isNotEmpty() && changedUris.isNotEmpty()) {
                            notifyPhotoListeners(changedUris)
                        }
                    }, 1000)
                }
            }
        }
    }

    /**
     * The shared map is copied and cleared before the query, so the next batch starts empty. Each
     * id is the uri's last segment, for example 42 for an item uri.
     */
    private fun notifyPhotoListeners(uriMap: MutableMap<String, Uri>) {
        try {
            val uriList = uriMap.values.toList()
            uriMap.clear()
            val ids = mutableListOf<String>()
            uriList.forEach {
                val id = it.lastPathSegment
                if (id != null) {
                    ids.add(id)
                }
            }
            Log.d(TAG, "Media files changed2:$ids")
            // The re-query uses no include, so every field is returned. Each row carries "id",
            // which the lookup below matches on.
            val photos = getPhotos("ALL", mutableMapOf("ids" to ids))
            val resultMap = mutableMapOf<String, Map<String, Any>?>()
            // An id with no matching row maps to null. That covers deleted items and uris whose
            // last segment is not an item id. Duplicate ids collapse to one entry.
            ids.forEach { id ->
                resultMap[id] = photos.find { id == it["id"] }
            }
            // Every listener receives the same map instance. Any exception here is swallowed, so
            // that batch is not delivered.
            photoListeners.values.forEach {
                it.onChange(resultMap)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * A null or empty include reads every field. _ID is always read with getColumnIndexOrThrow,
     * and the caller skips the row if it throws. A missing column leaves its key out, and a null
     * value keeps the key with null, which is why the map is typed String? and cast at the end.
     */
    @Suppress("UNCHECKED_CAST")
    private fun readMediaRow(
        row: Cursor,
        include: List<String>?,
        list: MutableList<Map<String, String>>
    ) {
        val result = mutableMapOf<String, String?>()
        val id = row.getString(row.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
        val all = include.isNullOrEmpty()
        if (all || include?.contains("id") == true) {
            result["id"] = id
        }
        if (all || include?.contains("mimeType") == true) {
            val col = row.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
            if (col != -1) result["mimeType"] =
                if (row.isNull(col)) null else row.getString(col)
        }
        // name
        if (all || include?.contains("name") == true) {
            val col = row.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
            if (col != -1) result["name"] = if (row.isNull(col)) null else row.getString(col)
        }
        // dateCreated in ms: date taken, else date added
        if (all || include?.contains("dateCreated") == true) {
            val colDateTaken = row.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
            val colDate = row.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)
            var dateTaken: Long = colDateTaken.takeIf { it != -1 }?.let {
                (if (row.isNull(it)) null else row.getLong(it)) ?: 0
            } ?: 0
            val date: Long = colDate.takeIf { it != -1 }?.let {
                (if (row.isNull(it)) null else row.getLong(it)) ?: 0
            } ?: 0
            // Worked case: DATE_TAKEN is null and DATE_ADDED is 5, so dateTaken is 0 and becomes 5
            // * 1000 = 5000. If both are missing, the value is "0".
            if (dateTaken == 0L) dateTaken = date * 1000
            result["dateCreated"] =
                dateTaken.toString()
        }
        // dateModified in ms
        if (all || include?.contains("dateModified") == true) {
            val col = row.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)
            // DATE_MODIFIED is in seconds and is scaled to milliseconds. A null value gives "0".
            if (col != -1) result["dateModified"] =
                ((if (row.isNull(col)) null else row.getLong(col)) ?: 0).times(1000).toString()
        }
        // width
        if (all || include?.contains("width") == true) {
            val col = row.getColumnIndex(MediaStore.Files.FileColumns.WIDTH)
            if (col != -1) result["width"] = if (row.isNull(col)) null else row.getString(col)
        }
        // height
        if (all || include?.contains("height") == true) {
            val col = row.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT)
            if (col != -1) result["height"] = if (row.isNull(col)) null else row.getString(col)
        }
        // size
        if (all || include?.contains("size") == true) {
            val col = row.getColumnIndex(MediaStore.Files.FileColumns.SIZE)
            if (col != -1) result["size"] = row.getString(col)
        }
        // uri
        if (all || include?.contains("uri") == true) {
            // The uri is built on the generic Files collection plus the id, not on an image or
            // video collection. "data", the stored file path, is written under the same "uri"
            // include.
            val contentUri = ContentUris.withAppendedId(
                MediaStore.Files.getContentUri("external"),
                id.toLong()
            )

            result["uri"] = contentUri.toString()

            val colData = row.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            if (colData != -1) result["data"] =
                (if (row.isNull(colData)) null else row.getString(colData))
        }
        // playableDuration, videos only
        if (all || include?.contains("playableDuration") == true) {
            // Only video rows get this key. Image rows never have playableDuration, even when
            // every field is requested.
            val mediaTypeColumn = row.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)
            if (-1 != mediaTypeColumn) {
                val mediaType =
                    if (row.isNull(mediaTypeColumn)) null else row.getInt(mediaTypeColumn)
                if (null != mediaType && MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == mediaType) {
                    val durations =
                        row.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
                    if (-1 != durations) {
                        result["playableDuration"] =
                            if (row.isNull(durations)) null else row.getString(durations)
                    }
                }

            }
        }
        list.add(result as Map<String, String>)
    }

    /**
     * The first row seen for a bucket creates its entry and fixes firstType and firstUri from that
     * row. With the newest-first sort, this is the bucket's newest item. Later rows only add to
     * the counters, which are kept as strings. For example, the rows image, video, image give
     * count "3", imageCount "2" and videoCount "1".
     */
    private fun accumulateAlbum(row: Cursor, albums: MutableMap<Long, MutableMap<String, String>>) {
        val idColumn = row.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
        val bucketIdColumn = row.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID)
        val bucketNameColumn =
            row.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
        val mediaTypeColumn = row.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
        val bucketId = row.getLong(bucketIdColumn)
        val bucketName = row.getString(bucketNameColumn)
        val mediaType = row.getInt(mediaTypeColumn)
        val album = albums[bucketId]
        if (album == null) {
            val data = mutableMapOf<String, String>()
            // Any type that is not an image is counted as video. The album query's selection only
            // admits image and video rows.
            val isImage = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            data["firstType"] =
                (if (isImage) "IMAGE" else "VIDEO")
            data["firstUri"] =
                ContentUris.withAppendedId(
                    MediaStore.Files.getContentUri("external"),
                    row.getLong(idColumn)
                ).toString()
            data["name"] = bucketName
            data["id"] = bucketId.toString()
            data["count"] = "1"
            if (isImage) {
                data["imageCount"] = "1"
                data["videoCount"] = "0"
            } else {
                data["imageCount"] = "0"
                data["videoCount"] = "1"
            }
            albums[bucketId] = data
        } else {
            album["count"] = (album["count"]?.toInt()?.plus(1) ?: 1).toString()
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                album["imageCount"] = (album["imageCount"]?.toInt()?.plus(1) ?: 1).toString()
            } else {
                album["videoCount"] = (album["videoCount"]?.toInt()?.plus(1) ?: 1).toString()
            }
        }
    }

    /**
     * Returns null for an unknown prefix, a missing file, or any error while decoding.
     */
    private fun loadBitmap(uri: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            when {
                uri.startsWith("content") -> {
                    bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.parse(uri))
                }
                uri.startsWith("file") -> {
                    val file = File(URI(uri))
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    }
                }
                uri.startsWith("/") -> {
                    val file = File(uri)
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    }
                }
            }
        } catch (e: Throwable) {
        }
        return bitmap
    }

    private fun putImageThumbnail(
        result: MutableMap<String, Any>,
        uri: String,
        thumbnailKind: String?
    ) {
        if (uri.startsWith("content")) {
            // Before R, the legacy thumbnail API needs a numeric id from the uri's last segment,
            // and the method returns with no result if there is none. From R on, loadThumbnail
            // uses the pixel size that getKindSize gives for the same kind.
            val kind = when (thumbnailKind) {
                "2" -> MediaStore.Images.Thumbnails.FULL_SCREEN_KIND
                "3" -> MediaStore.Images.Thumbnails.MICRO_KIND
                else -> MediaStore.Images.Thumbnails.MINI_KIND
            }
            val thumb = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val id = Uri.parse(uri).lastPathSegment?.toLongOrNull() ?: return
                MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, id, kind, null)
            } else {
                context.contentResolver.loadThumbnail(Uri.parse(uri), MediaStore.Images.Thumbnails.getKindSize(kind), null)
            }
            if (thumb != null) {
                result["base64"] = MediaUtil.bitmapToBase64(thumb)
            }
        } else if (uri.startsWith("file") || uri.startsWith("/")) {
            val file = if (uri.startsWith("file")) {
                File(URI(uri))
            } else {
                File(uri)
            }
            if (file.exists()) {
                // Files have no MediaStore thumbnail, so the image is compressed to a fixed size
                // picked by the same kind codes.
                val size: Size = when (thumbnailKind) {
                    "3" -> Size(96, 96)
                    "2" -> Size(1024, 786)
                    else -> Size(512, 384)
                }
                val compress = MediaUtil.compressImage(file.absolutePath, size)
                if (compress != null) {
                    result["base64"] = compress
                }
            }
        }
    }

    private fun putVideoThumbnail(
        result: MutableMap<String, Any>,
        uri: String,
        thumbnailKind: String?
    ) {
        if (uri.startsWith("content")) {
            val kind = when (thumbnailKind) {
                "2" -> MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
                "3" -> MediaStore.Video.Thumbnails.MICRO_KIND
                else -> MediaStore.Video.Thumbnails.MINI_KIND
            }
            val thumb = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val id = Uri.parse(uri).lastPathSegment?.toLongOrNull() ?: return
                MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, id, kind, null)
            } else {
                context.contentResolver.loadThumbnail(Uri.parse(uri), MediaStore.Video.Thumbnails.getKindSize(kind), null)
            }
            if (thumb != null) {
                result["base64"] = MediaUtil.bitmapToBase64(thumb)
            }
        } else if (uri.startsWith("file") || uri.startsWith("/")) {
            // The same kind-to-size mapping as image files, applied to the video's cover frame.
            val size: Size = when (thumbnailKind) {
                "3" -> Size(96, 96)
                "2" -> Size(1024, 786)
                else -> Size(512, 384)
            }
            // Borrows the COVER frame from putVideoMetadata and removes it again, so only the
            // encoded string is left in result.
            putVideoMetadata(result, uri, listOf("COVER"))
            val bmp = result.remove("cover") as Bitmap?
            if (bmp != null) {
                result["base64"] = MediaUtil.compressImage(bmp, size)
            }
        }
    }

    /**
     * Each requested key is filled independently, and unknown keys are ignored.
     */
    private fun putImageMetadata(result: MutableMap<String, Any>, uri: String, query: List<String>) {
        if (query.contains("LOCATION")) {
            putImageLocation(result, uri)
        }
        if (query.contains("DIMENSION")) {
            putImageDimensions(result, uri)
        }
    }

    /**
     * Fills result only with entries the retriever returns as non-null. An unknown uri prefix
     * returns at once, and finally still releases the retriever. Errors are logged and leave
     * whatever was already added.
     */
    private fun putVideoMetadata(
        result: MutableMap<String, Any>,
        uri: String,
        query: List<String>
    ) {
        val retriever = MediaMetadataRetriever()
        var afd: AssetFileDescriptor? = null
        try {
            when {
                uri.startsWith("file") || uri.startsWith("/") -> {
                    retriever.setDataSource(uri)
                }
                uri.startsWith("content") -> {
                    // The descriptor is held in afd so finally can close it after the retriever
                    // has read from it.
                    afd = context.contentResolver.openAssetFileDescriptor(Uri.parse(uri), "r")
                    retriever.setDataSource(afd?.fileDescriptor)
                }
                else -> {
                    return
                }
            }
            if (query.contains("DURATION")) {
                val duration =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                if (duration != null) {
                    result["playableDuration"] = duration
                }
            }
            if (query.contains("DIMENSION")) {
                val width =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                if (width != null && height != null) {
                    result["width"] = width
                    result["height"] = height
                }
            }
            if (query.contains("LOCATION")) {
                /**
                 * Video location comes as signed latitude and longitude, e.g. +DD.DDDD+DDD.DDDD/
                 */
                val location =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                if (location != null) {
                    // Worked example: "+12.5-045.25/" becomes "+12.5-045.25", and splitting before
                    // each sign gives "", "+12.5" and "-045.25". After removing "+", index 1 is
                    // the latitude 12.5 and index 2 is the longitude -045.25.
                    val values = location.replace("/", "").split(Regex("(?=[+-])")).map { it.removePrefix("+") }
                    if (values.size > 2) {
                        result["location"] = mapOf(
                            "latitude" to values[1],
                            "longitude" to values[2]
                        )
                    }
                }
            }
            if (query.contains("COVER")) {
                // A negative time asks the retriever to choose a representative frame itself
                // rather than one at a fixed position.
                val frameAtTime: Bitmap? = retriever.getFrameAtTime(-1)
                if (frameAtTime != null) {
                    result["cover"] = frameAtTime
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "$uri , get video metadata exception ", e)
        } finally {
            // release and close are in separate try blocks, so a failure in one does not skip the
            // other.
            try {
                retriever.release()
            } catch (e: Throwable) {
            }
            try {
                afd?.close()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * A content uri is first resolved to a file path through its DATA column, because
     * ExifInterface is given a path. getLatLong fills the array with latitude then longitude and
     * returns false when the image has no GPS tags, in which case no location is added.
     */
    private fun putImageLocation(result: MutableMap<String, Any>, uri: String) {
        try {
            var path: String? = null
            when {
                uri.startsWith("content") -> {
                    val cursor = context.contentResolver.query(
                        Uri.parse(uri),
                        arrayOf(MediaStore.Files.FileColumns.DATA),
                        null,
                        null,
                        null
                    )
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                val index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                                if (-1 != index) {
                                    path = cursor.getString(index)
                                }
                            }
                        } finally {
                            cursor.close()
                        }
                    }
                }
                uri.startsWith("file") || uri.startsWith("/") -> {
                    val file = if (uri.startsWith("file")) File(URI(uri)) else File(uri)
                    if (file.exists()) {
                        path = file.absolutePath
                    }
                }
            }
            if (path != null) {
                val exif = ExifInterface(path)
                val latlong = FloatArray(2)
                val ret = exif.getLatLong(latlong)
                if (ret) {
                    result["location"] = mapOf(
                        "latitude" to latlong[0].toString(),
                        "longitude" to latlong[1].toString()
                    )
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "$uri , get image location exception ", e)
        }
    }

    /**
     * Content uris decode only the bounds, so no pixel memory is allocated. Width and height are
     * -1 if the stream cannot be decoded. Here size is the descriptor's Long length, while the
     * file branch stores the length as a string.
     */
    private fun putImageDimensions(result: MutableMap<String, Any>, uri: String) {
        var afd: AssetFileDescriptor? = null
        try {
            when {
                uri.startsWith("content") -> {
                    afd = context.contentResolver.openAssetFileDescriptor(Uri.parse(uri), "r")
                    afd?.let {
                        // decoding failures are ignored
                        runCatching {
                            val options = BitmapFactory.Options()
                            options.inJustDecodeBounds = true
                            BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
                            result["width"] = options.outWidth.toString()
                            result["height"] = options.outHeight.toString()
                            result["size"] = it.length
                        }
                    }
                }
                uri.startsWith("file") || uri.startsWith("/") -> {
                    val file = if (uri.startsWith("file")) File(URI(uri)) else File(uri)
                    if (file.exists()) {
                        val dimension = MediaUtil.getImageDimensions(file.absolutePath)
                        result["width"] = dimension.width.toString()
                        result["height"] = dimension.height.toString()
                        result["size"] = file.length().toString()
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "$uri , get image size exception ", e)
        } finally {
            // Closing is done here so the descriptor is released on both the success and the
            // exception path.
            try {
                afd?.close()
            } catch (e: IOException) {
            }
        }

    }

}
