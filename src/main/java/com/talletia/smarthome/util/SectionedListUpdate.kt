package com.talletia.smarthome.util

import android.os.Handler
import android.os.Looper
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.framework.base.getString
import com.google.gson.Gson
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.fttrnode.DomainResponse
import com.talletia.smarthome.ui.fttrnode.SectionListData
import com.talletia.smarthome.ui.fttrnode.ServerInfoResponse
import com.talletia.smarthome.ui.fttrnode.serverInfo
import com.talletia.smarthome.utils.AppLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Area list and privacy links of the cloud. The list comes from the cloud platform address the
 * user set (AddressSettingActivity), the links from the cloud of the chosen area. Answers arrive
 * on the main thread.
 */
object SectionedListUpdate {
    private const val TAG = "SectionedListUpdate"
    const val DOMAIN_LIST_API = "/api/get-domain-list"
    const val SERVER_INFO_API = "/api/server-info"
    const val DEFAULT_ADDRESS = "https://smart-cloud.example:5443"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    @Volatile
    private var list: MutableList<SectionListData> = mutableListOf()

    /** The last list answer as it came, a DomainResponse in JSON; saved as "savedData". */
    @Volatile
    var listString: String = ""
        private set

    fun getList(): MutableList<SectionListData> = list

    /**
     * Fetches the area list; dateCallback when it came with rows, exceptionCallback otherwise.
     */
    fun dataUpdate(callback: UpdateCallback) {
        val address = MmkvUtils.getString("cloudPlatformAddress", DEFAULT_ADDRESS)
        get(address + DOMAIN_LIST_API, { body ->
            val rows = gson.fromJson(body, DomainResponse::class.java)?.getResult()?.domainInfo
            if (rows.isNullOrEmpty()) {
                false
            } else {
                // rebuilt through the constructor, which derives pinyin and header word
                list = rows.mapTo(mutableListOf()) { SectionListData(it.scpDomain, it.areaCode, it.areaName, it.certificateType ?: "0") }
                listString = body
                true
            }
        }, { ok -> if (ok) callback.dateCallback() else callback.exceptionCallback() })
    }

    /**
     * Brings the saved choice up to date with the last list: the row of the same area code
     * replaces it, so a moved cloud address reaches the app.
     */
    fun checkDate() {
        val saved = MmkvUtils.getString("choice", "", "stationChoice")
        val choice = runCatching { gson.fromJson(saved, SectionListData::class.java) }.getOrNull() ?: return
        val fresh = list.firstOrNull { it.areaCode == choice.areaCode } ?: return
        if (fresh.scpDomain != choice.scpDomain || fresh.areaName != choice.areaName
            || fresh.certificateType != choice.certificateType) {
            MmkvUtils.put("choice", gson.toJson(fresh), "stationChoice")
        }
    }

    /**
     * Looks up the user agreement (type 0) or the privacy policy (type 1) of the chosen cloud and
     * stores its address and title as "url" and "title" for PrivacyDetailActivity, and the
     * cloud's appNorthUrl and capabilityList.
     */
    fun privacyUpdate(type: Int, callback: ClickCallback) {
        serverInfoUpdate({ info ->
            val url = if (type == 0) info?.agreementurl else info?.privacyUrl
            if (url.isNullOrEmpty()) {
                false
            } else {
                MmkvUtils.put("url", url)
                MmkvUtils.put("title", getString(if (type == 0) R.string.user_agreement else R.string.privacy_policy))
                true
            }
        }, { ok -> if (ok) callback.privacyClickListener() else callback.linkException() })
    }

    /**
     * Stores the chosen cloud's appNorthUrl and capabilityList from its server info, which the
     * crash report (CrashAutoReport) reads; a failed lookup leaves them as they were.
     */
    fun serverInfoUpdate(accept: (serverInfo?) -> Boolean = { true }, done: (Boolean) -> Unit = {}) {
        val saved = MmkvUtils.getString("choice", "", "stationChoice")
        val choice = runCatching { gson.fromJson(saved, SectionListData::class.java) }.getOrNull()
        val address = choice?.scpDomain ?: MmkvUtils.getString("cloudPlatformAddress", DEFAULT_ADDRESS)
        get(address + SERVER_INFO_API, { body ->
            val info = gson.fromJson(body, ServerInfoResponse::class.java)?.result
            info?.appnorthurl?.let { MmkvUtils.put("appNorthUrl", it) }
            info?.capabilityList?.let { MmkvUtils.put("capabilityList", gson.toJson(it)) }
            accept(info)
        }, done)
    }

    /**
     * GETs url; accept reads the body off the main thread and tells whether it is usable, done
     * gets that answer on the main thread.
     */
    private fun get(url: String, accept: (String) -> Boolean, done: (Boolean) -> Unit) {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            AppLogger.w(TAG, "bad address $url")
            mainHandler.post { done(false) }
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                AppLogger.w(TAG, "$url failed: ${e.message}")
                mainHandler.post { done(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                val ok = response.use {
                    runCatching { it.isSuccessful && accept(it.body!!.string()) }.getOrDefault(false)
                }
                AppLogger.d(TAG, "$url answered ${response.code}, usable $ok")
                mainHandler.post { done(ok) }
            }
        })
    }

    interface UpdateCallback {
        fun dateCallback()
        fun exceptionCallback()
    }

    interface ClickCallback {
        fun linkException()
        fun privacyClickListener()
    }
}
