/*
 * Tests the React Native media module against MediaRowsProvider, which is registered under the
 * MediaStore authority, so the module's queries, opens and deletes read rows this test inserts.
 * Each test gets the module from an RnTestHost, writes real files under DCIM in the app's files
 * dir and adds a row per file. It then calls module methods through a PromiseImpl that it waits
 * on. The listener test instead polls the host's recorded JS calls for the event.
 */
package com.pelralor.react

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.os.Looper
import android.provider.MediaStore
import cn.com.talletia.rn.bridge.rnmodel.RnTestHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaNativeModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.filesDir, "DCIM").apply { mkdirs() }

    /**
     * Registering in the constructor puts the provider in place before any test body, once per
     * test instance.
     */
    init {
        Robolectric.setupContentProvider(MediaRowsProvider::class.java, MediaStore.AUTHORITY)
    }

    private fun picture(name: String, width: Int, height: Int) = File(dir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Inserts one files row using MediaStore column names; date_added is in seconds, so a taken
     * value of 2_000 ms stores 2. Returns the new row id, read from the last segment of the uri
     * the provider returns.
     */
    private fun addRow(file: File, type: Int, bucket: Long, album: String, taken: Long): Long {
        val values = ContentValues().apply {
            put("_display_name", file.name); put("media_type", type); put("bucket_id", bucket)
            put("bucket_display_name", album); put("datetaken", taken); put("date_added", taken / 1000)
            put("_data", file.path); put("_size", file.length())
            put("mime_type", if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) "image/png" else "video/mp4")
        }
        return app.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)!!.lastPathSegment!!.toLong()
    }

    /**
     * Runs a module call with a fresh promise, fails unless the promise settles within the await
     * limit, and returns the value it settled with.
     */
    private fun call(body: (PromiseImpl) -> Unit): Any? = PromiseImpl().also { body(it); assertTrue(it.await(30_000)) }.value

    private fun params(vararg pairs: Pair<String, Any>) = Arguments.makeNativeMap(mapOf(*pairs))

    @Test
    fun readsAlbumsPhotosMetadataAndPicturesAndDeletes() {
        val media: MediaNativeModule = RnTestHost().module("MediaNativeModule")
        val cat = picture("cat.png", 640, 480)
        val catId = addRow(cat, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 1, "Camera", 2_000)
        addRow(picture("dog.png", 32, 32), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 1, "Camera", 1_000)
        addRow(File(dir, "trip.mp4").apply { writeBytes(ByteArray(16)) }, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 2, "Movies", 3_000)

        // Albums are grouped by bucket name and report their counts as strings: Camera has two
        // images and Movies has one video.
        val albums = call { media.getAlbums(params("mediaType" to "ALL"), it) } as ReadableArray
        val byName = (0 until albums.size()).associate { albums.getMap(it)!!.getString("name") to albums.getMap(it)!! }
        assertEquals("2", byName["Camera"]!!.getString("imageCount"))
        assertEquals("1", byName["Movies"]!!.getString("videoCount"))

        // newest first, one album, at most one
        val photos = call { media.getPhotos(params("mediaType" to "IMAGE", "albumNames" to listOf("Camera"), "limit" to 1), it) } as ReadableArray
        assertEquals(1, photos.size())
        // Both Camera images qualify, but cat.png, taken at 2_000, is newer than dog.png at 1_000.
        // The uri is the external files uri with cat's row id appended.
        assertEquals("cat.png", photos.getMap(0)!!.getString("name"))
        assertEquals("content://media/external/file/$catId", photos.getMap(0)!!.getString("uri"))

        val meta = call { media.getPhotoMeta(params("mediaType" to "IMAGE", "uri" to cat.path, "query" to listOf("DIMENSION")), it) } as ReadableMap
        assertEquals("640", meta.getString("width"))
        assertEquals("480", meta.getString("height"))
        val thumb = call { media.getPhotoThumbnail(params("mediaType" to "IMAGE", "uri" to cat.path, "kind" to "3"), it) } as ReadableMap
        assertTrue(thumb.getString("base64")!!.isNotEmpty())
        val original = call { media.getPhotoOriginal(params("mediaType" to "IMAGE", "uri" to "file://" + cat.path,
            "maxWidth" to 320, "maxHeight" to 320), it) } as ReadableMap
        val jpeg = Base64.decode(original.getString("base64"), Base64.DEFAULT)
        // The 640 by 480 picture, capped at 320 by 320, comes back 320 wide.
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)

        val folders = call { media.getLocalFolders(params("path" to dir.path), it) } as ReadableArray
        // The folder listing names all three files in the directory, the video included.
        assertEquals(setOf("cat.png", "dog.png", "trip.mp4"), (0 until folders.size()).map { folders.getMap(it)!!.getString("name") }.toSet())

        val deleted = call { media.deletePhotos(Arguments.makeNativeArray(listOf("content://media/external/file/$catId", dir.path + "/none.png")), it) }
        // Only the uri of an existing row counts; the path to a file that was never added deletes
        // nothing. So the count is 1, and one image row, dog.png, remains.
        assertEquals(1, deleted)
        assertEquals(1, (call { media.getPhotos(params("mediaType" to "IMAGE"), it) } as ReadableArray).size())
    }

    @Test
    fun anUnknownMediaTypeGivesNothing() {
        val media: MediaNativeModule = RnTestHost().module("MediaNativeModule")
        addRow(picture("a.png", 8, 8), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 1, "Camera", 1_000)
        // AUDIO matches neither images nor videos, so both calls resolve with empty arrays even
        // though an image row exists.
        assertEquals(0, (call { media.getPhotos(params("mediaType" to "AUDIO"), it) } as ReadableArray).size())
        assertEquals(0, (call { media.getAlbums(params("mediaType" to "AUDIO"), it) } as ReadableArray).size())
    }

    @Test
    fun aListenerHearsOfNewPhotos() {
        val host = RnTestHost()
        val media: MediaNativeModule = host.module("MediaNativeModule")
        media.addPhotoListener("galleryChanged")
        val id = addRow(picture("new.png", 8, 8), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 1, "Camera", 5_000)
        var event: Any? = null
        // Polls up to 600 times, each round advancing the main looper clock by 100 ms so delayed
        // posts run. It then looks for a JS call whose first argument is the listener's name; the
        // second argument is the event map.
        for (i in 0 until 600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            event = host.context.catalystInstance.jsCalls.firstOrNull { it.args[0] == "galleryChanged" }?.args?.get(1)
            if (event != null) break
            Thread.sleep(50)
        }
        // The event map is keyed by the new row's id as a string.
        assertEquals("new.png", ((event as ReadableMap).getMap("$id"))!!.getString("name"))
        media.removePhotoListener("galleryChanged")
    }
}
