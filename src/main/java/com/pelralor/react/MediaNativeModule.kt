/*
 * Exposes device media to React Native JavaScript: albums, photo lists, metadata, thumbnails,
 * originals, deletion, change listeners and local folder listings. Each promise-based method runs
 * on a shared IO coroutine scope. It copies the ReadableMap into a HashMap, removes the routing
 * keys such as mediaType and uri, and passes the rest to MediaManager or FileManager. The result
 * is resolved as a native array or map. Methods wrapped in runCatching log failures and resolve an
 * empty array, an empty map or 0 instead of rejecting.
 */
package com.pelralor.react

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.talletia.smarthome.nas.media.FileManager
import com.talletia.smarthome.nas.media.IMediaStore
import com.talletia.smarthome.nas.media.MediaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MediaNativeModule(reactContext: ReactApplicationContext?) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * SupervisorJob keeps one failed launch from cancelling the scope and the calls running beside
   * it; lazy defers creating the scope until the first bridge call.
   */
  private val _mediaScope by lazy {
    CoroutineScope(Dispatchers.IO + SupervisorJob())
  }

  init {
    // Runs in the constructor, so MediaManager is set up before any bridge method below can reach
    // it.
    MediaManager.init(reactApplicationContext)
  }

  override fun getName(): String {
    return "MediaNativeModule"
  }

  /**
   * All values are strings, including the thumbnail kinds, so JavaScript must pass them back as
   * strings.
   */
  override fun getConstants(): MutableMap<String, Any> {
    return mutableMapOf(
      "MEDIA_TYPE_ALL" to "ALL",
      "MEDIA_TYPE_IMAGE" to "IMAGE",
      "MEDIA_TYPE_VIDEO" to "VIDEO",
      "MINI_KIND" to "1",
      "FULL_SCREEN_KIND" to "2",
      "MICRO_KIND" to "3",
      "METADATA_KEY_DIMENSION" to "DIMENSION",
      "METADATA_KEY_LOCATION" to "LOCATION"
    )
  }

  @ReactMethod
  fun getAlbums(params: ReadableMap, promise: Promise) {
    _mediaScope.launch {
      // On success the promise is resolved inside the block; only an exception reaches the
      // fallback below, which resolves an empty array.
      runCatching {
        promise.resolve(Arguments.makeNativeArray(MediaManager.getAlbums(params.getString("mediaType"))))
      }.let { result ->
        if (result.isFailure) {
          Log.w(name, "getAlbums exception, $result")
          promise.resolve(WritableNativeArray())
        }
      }
    }
  }

  @ReactMethod
  fun getPhotos(params: ReadableMap, promise: Promise) {
    _mediaScope.launch {
      runCatching {
        val mapParams = params.toHashMap()
        // remove keeps mediaType out of the options map; a missing key becomes the text "null"
        // through the template, not a Kotlin null.
        val mediaType = "${mapParams.remove("mediaType")}"
        promise.resolve(Arguments.makeNativeArray(MediaManager.getPhotos(mediaType, mapParams)))
      }.let { result ->
        if (result.isFailure) {
          Log.w(name, "getPhotos exception, $result")
          promise.resolve(WritableNativeArray())
        }
      }
    }
  }

  @ReactMethod
  fun getPhotoMeta(params: ReadableMap, promise: Promise) {
    _mediaScope.launch {
      runCatching {
        val mapParams = params.toHashMap()
        val mediaType = "${mapParams.remove("mediaType")}"
        val uri = "${mapParams.remove("uri")}"
        // If query is absent or not an array, this cast throws, and the caller receives an empty
        // map.
        val query = mapParams["query"] as List<*>
        Log.w("getPhotoMeta", "$mapParams,$query")
        promise.resolve(
          Arguments.makeNativeMap(
            MediaManager.getMetadata(
              mediaType,
              uri,
              query.map { it.toString() }
            )
          )
        )
      }.let { result ->
        if (result.isFailure) {
          Log.w(name, "getPhotoMeta exception, $result")
          promise.resolve(WritableNativeMap())
        }
      }
    }
  }

  @ReactMethod
  fun getPhotoThumbnail(params: ReadableMap, promise: Promise) {
    _mediaScope.launch {
      runCatching {
        val mapParams = params.toHashMap()
        val mediaType = "${mapParams.remove("mediaType")}"
        // Whatever keys remain after removing mediaType and uri are passed through as thumbnail
        // options.
        val uri = "${mapParams.remove("uri")}"
        promise.resolve(
          Arguments.makeNativeMap(
            MediaManager.getThumbnail(
              mediaType,
              uri, mapParams
            )
          )
        )
      }.let { result ->
        if (result.isFailure) {
          Log.w(name, "getPhotoThumbnail exception, $result")
          promise.resolve(WritableNativeMap())
        }
      }
    }
  }

  @ReactMethod
  fun getPhotoOriginal(params: ReadableMap, promise: Promise) {
    _mediaScope.launch {
      runCatching {
        val mapParams = params.toHashMap()
        val mediaType = "${mapParams.remove("mediaType")}"
        val uri = "${mapParams.remove("uri")}"
        promise.resolve(Arguments.makeNativeMap(MediaManager.getOriginal(mediaType, uri, mapParams)))
      }.let { result ->
        if (result.isFailure) {
          Log.w(name, "getPhotoOriginal exception, $result")
          promise.resolve(WritableNativeMap())
        }
      }
    }
  }

  @ReactMethod
  fun deletePhotos(params: ReadableArray, promise: Promise) {
    _mediaScope.launch {
      runCatching {
        // React Native returns JavaScript numbers as Double, so an id of 5 becomes "5.0" here;
        // string ids pass unchanged.
        promise.resolve(MediaManager.deletePhotos(params.toArrayList().map { it.toString() }))
      }.let { result ->
        if (result.isFailure) {
          Log.w(name, "deletePhotos exception, $result")
          // 0 is resolved on failure, in the same slot where a successful call resolves
          // deletePhotos' return value.
          promise.resolve(0)
        }
      }
    }
  }

  @ReactMethod
  fun addPhotoListener(key: String) {
    // Each change is emitted as a device event named by key, so JavaScript must subscribe to that
    // same name.
    MediaManager.addPhotoListener(key, object : IMediaStore.PhotoListener {
      override fun onChange(change: Map<String, Map<String, Any?>>) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(key, Arguments.makeNativeMap(change))
      }
    })
  }

  @ReactMethod
  fun removePhotoListener(key: String) {
    // Uses the same key that addPhotoListener registered.
    MediaManager.removePhotoListener(key)
  }

  @ReactMethod
  fun getLocalFolders(params: ReadableMap, promise: Promise) {
    _mediaScope.launch {
      val mapParams = params.toHashMap()
      // A missing path becomes the text "null", which is what listFilesAndFolders then receives.
      val path = "${mapParams.remove("path")}"
      promise.resolve(
        Arguments.makeNativeArray(
          FileManager.getInstance().listFilesAndFolders(path)
        )
      )
    }
  }
}
