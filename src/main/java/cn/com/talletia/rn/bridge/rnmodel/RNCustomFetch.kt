/*
 * Exposes a fetch call to React Native JavaScript that builds an OkHttp request from a URL and an
 * options map, then settles the given promise asynchronously. The options map supplies the method,
 * headers, a string body and optional multipart data. When "formdata" is present, a multipart body
 * replaces the JSON string body. The request is enqueued, so the promise is settled on OkHttp's
 * callback thread. It resolves with the response re-serialized as JSON, or rejects with the HTTP
 * status or an error code.
 */
package cn.com.talletia.rn.bridge.rnmodel

import android.net.Uri
import cn.com.talletia.scan.cn.com.zte.rn.bridge.rnmodel.CustomOkHttpClient
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.MalformedJsonException
import com.tencent.mars.xlog.Log
import java.io.File
import java.io.IOException
import lib.zte.base.utils.UnsafeOkHttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class RNCustomFetch(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The returned name is the key that JavaScript uses to find this module in NativeModules.
     */
    override fun getName(): String {
        return "RNCustomFetch"
    }

    /**
     * 根据url和请求方式调用不同的请求方法封装请求体
     * @param url 入参为请求连接
     * @param readableMap 入参为请求体的method和请求方法请求数据内容
     * */
    @ReactMethod
    fun fetch(url: String, readableMap: ReadableMap, promise: Promise) {
        // An empty URL is rejected before any client is built, so no request is attempted.
        if (url.isEmpty()) {
            promise.reject("1002", "Invalid parameter", Exception("Invalid parameter"))
            return
        }

        val readableMapZte = ReadableMapZte(readableMap)

        // A failure to get a client, whether thrown here or returned as null below, rejects with
        // "1003" and stops.
        val okHttpClient = try {
            if ("pelralor" == "fttrelife") {
                Log.v(name, "fttrelife run with unSafe client")
                UnsafeOkHttpClient.getUnsafeOkHttpClient()
            } else {
                Log.v(name, "fttrelife run with safe client")
                CustomOkHttpClient.getCustomOkHttp()
            }
        } catch (e: Exception) {
            promise.reject("1003", e.message, e)
            return
        }

        if (okHttpClient == null) {
            promise.reject("1003", "get client error", Exception("get client error"))
            return
        }

        // 获取请求方法，默认为 "GET"
        val method = readableMapZte.getString("method", "GET")
        // 获取请求头
        val headers = readableMapZte.getMap("headers")
        // 获取请求体，默认为 "{default:"default"}"
        val requestBodyString = readableMapZte.getString("body", "{default:\"default\"}")

        Log.d(name, "fetch:url $url")
        Log.d("fetch", "fetch:body ${requestBodyString}")

        //文件表单数据
        var formDataMap = readableMapZte.getMap("formdata")
        //非文件表单数据
        val formdataKvMap = readableMapZte.getMap("formdataKv")

        // Only "formdata" switches to multipart, and then the "body" string is unused.
        // "formdataKv" is ignored without "formdata". Without "formdata", the body string is sent
        // as JSON, so a map with no "body" key sends the default text shown above.
        val requestBody = if (formDataMap != null) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

            if (formdataKvMap != null) {
                val keySet = formdataKvMap.keySet
                while (keySet.hasNextKey()) {
                    val key = keySet.nextKey()
                    Log.d("fetch", "formdataKv ${formdataKvMap.getString(key, "")}")
                    // Each key-value pair becomes a plain text part, and a missing value becomes
                    // an empty string.
                    builder.addFormDataPart(key, formdataKvMap.getString(key, ""))
                }
            }

            // At most one file part is added, and it is named "file", so each request carries a
            // single upload.
            val uri = formDataMap.getString("uri", "") ?: ""

            if (uri.isEmpty()) {
                Log.w("FileUpload", "URI is empty, file  ignored")
                // 添加一个空的file字段，让服务器知道这是文件上传
                builder.addFormDataPart("file", "")
            } else {

                // The defaults apply when the keys are absent; for example, a missing name becomes
                // file_ followed by the current milliseconds.
                val fileName = formDataMap.getString("name", "file_${System.currentTimeMillis()}") ?: ""
                val fileType = formDataMap.getString("type", "application/octet-stream") ?: ""

                try {
                    // 解析 URI 获取实际文件路径
                    val filePath = Uri.parse(uri).path
                    val file = File(filePath)

                    if (!file.exists()) {

                        Log.w("FileUpload", "File not exist: $uri")
                        builder.addFormDataPart("file", "")
                    } else {
                        // 设置正确的 MediaType
                        val mediaType = fileType.toMediaTypeOrNull()
                            ?: "application/octet-stream".toMediaType()

                        // 将文件添加到 MultipartBody 请求体中
                        builder.addFormDataPart("file", fileName, file.asRequestBody(mediaType))

                    }
                } catch (e: Exception) {
                    // Any error while resolving the file still adds an empty "file" field, so the
                    // request is sent anyway.
                    Log.e("FileUpload", "File error: ${e.message} (URI: $uri)", e)
                    builder.addFormDataPart("file", "")
                }
            }

            builder.build()
        } else {
            requestBodyString.toRequestBody("application/json; charset=utf-8".toMediaType())
        }

        try {
            val requestBuilder =
                Request.Builder().url(url)
            // Any other method, including lowercase "post" or "PATCH", leaves the builder at its
            // default GET, and the built body is dropped.
            when (method) {
                "POST" -> requestBuilder.post(requestBody)
                "DELETE" -> requestBuilder.delete(requestBody)
                "PUT" -> requestBuilder.put(requestBody)
            }


            // addHeader appends, so an Accept header from the caller is sent alongside this one
            // instead of replacing it.
            requestBuilder.addHeader("Accept", "application/json")
            if (headers != null) {
                val keySet = headers.keySet
                while (keySet.hasNextKey()) {
                    val key = keySet.nextKey()
                    requestBuilder.addHeader(key, headers.getString(key, ""))
                }
            }

            val request: Request =
                requestBuilder.build()
            // newCall does no I/O. The catch blocks below cover builder errors such as an invalid
            // URL, which OkHttp reports as IllegalArgumentException and which is rejected as
            // "1002".
            val call = okHttpClient.newCall(request)

            call.enqueue(object : Callback {
                // Connection, timeout and cancellation failures arrive here and reject with
                // "1002".
                override fun onFailure(call: Call, e: IOException) {
                    promise.reject("1002", e.message, e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val gson = Gson()
                    try {
                        // The body can be read only once, so it is read before branching. It is
                        // reused as the rejection message for error statuses, so a 404 rejects
                        // with code "404" and the server's text.
                        val responseBodyString = response.body?.string()

                        if (!response.isSuccessful) {
                            promise.reject(response.code.toString(), responseBodyString) // HTTP 错误状态，以状态码拒绝
                        } else if (responseBodyString.isNullOrEmpty()) {
                            promise.resolve("") // 空响应返回空字符串
                        } else {
                            // Parsing into Any and serializing again turns the text into Gson's
                            // JSON form. Gson reads numbers here as doubles, so {"n":1} resolves
                            // as {"n":1.0}.
                            val jsonObject = gson.fromJson(responseBodyString, Any::class.java)
                            promise.resolve(gson.toJson(jsonObject)) // 确保返回的是 JSON 格式的字符串
                        }
                    } catch (e: JsonSyntaxException) {
                        promise.reject("1003", e.message, e) // 处理 JSON 解析异常
                    } catch (e: MalformedJsonException) {
                        promise.reject("1003", e.message, e) // 处理格式错误的 JSON
                    } catch (e: IOException) {
                        promise.reject("1002", e.message, e)
                    }
                }
            })

        } catch (e: IOException) {
            promise.reject("1003", e.message, e)
        } catch (e: IllegalArgumentException) {
            promise.reject("1002", "Invalid parameter", Exception("Invalid parameter"))
            return
        }

    }

    /**
     * This only logs teardown. Calls already enqueued are not cancelled and may still settle their
     * promises.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        android.util.Log.d("RNCustomFetch", "onCatalystInstanceDestroy")
    }

}
