/*
 * A process-wide front for the media library: init builds one MediaStoreRetriever on the
 * application context, and every other function passes its arguments straight to it. Calling any
 * of them before init throws IllegalStateException.
 */
package com.talletia.smarthome.nas.media

import android.content.Context

/**
 * Entry to the media library: init once with a context, then every call goes to the MediaStore
 * retriever.
 */
object MediaManager {
    private var store: IMediaStore? = null

    /**
     * This is synchronized so that two threads calling init at once cannot build two stores; later
     * calls keep the first store.
     */
    @Synchronized
    fun init(context: Context) {
        if (store == null) {
            // The application context is kept so that the object holds no activity.
            store = MediaStoreRetriever(context.applicationContext)
        }
    }

    private fun store(): IMediaStore = store ?: throw IllegalStateException("MediaManager.init was not called")

    fun getAlbums(mediaType: String?): List<Map<String, Any>> = store().getAlbums(mediaType)

    fun getPhotos(mediaType: String?, option: Map<String, Any>?): List<Map<String, Any>> =
        store().getPhotos(mediaType, option)

    fun getMetadata(mediaType: String, uri: String, query: List<String>): Map<String, Any> =
        store().getMetadata(mediaType, uri, query)

    fun getThumbnail(mediaType: String?, uri: String, option: Map<String, Any>?): Map<String, Any> =
        store().getThumbnail(mediaType, uri, option)

    fun getOriginal(mediaType: String, uri: String, option: Map<String, Any>?): Map<String, Any> =
        store().getOriginal(mediaType, uri, option)

    fun deletePhotos(uriList: List<String>): Int = store().deletePhotos(uriList)

    fun addPhotoListener(key: String, listener: IMediaStore.PhotoListener) = store().addPhotoListener(key, listener)

    fun removePhotoListener(key: String) = store().removePhotoListener(key)
}
