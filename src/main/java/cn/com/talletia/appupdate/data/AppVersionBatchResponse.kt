/*
 * Gson model for the batch version check reply: a status code, a bo list with one entry per app,
 * and an untyped other field. It and its nested classes implement java.io.Serializable, so a
 * parsed reply can go through Java serialization as a whole. The toString overrides give compact
 * log output.
 */
package cn.com.talletia.appupdate.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * {
 *     "code":{
 *         "code":"0",
 *         "msg":"请求成功"
 *     },
 *     "bo":[
 *         {
 *             "id":1236923692,
 *             "app_id":"<app-id>",
 *             "app_name":"CloudHub",
 *             "app_name_en":"CloudHub_en",
 *             "package_name":"cn.com.talletia.cloudservices",
 *             "platform":1,
 *             "version_code":100,
 *             "version_name":"v1.0.0 Build.100",
 *             "force_upgrade":1,
 *             "summary":"版本描述",
 *             "summary_en":"Version Desc_en",
 *             "publish_time":1552321599031,
 *             "size":678354,
 *             "md5":"47162547136C0FD39212C1110271D33D",
 *             "url":"...",
 *             "is_patch":1,
 *             "app_schema_url":"status/list",
 *             "app_schema":"{
 *                   \"ios\":\"...\",
 *                   \"android\":
 *                    {
 *                      \"ota\": \"...\",
 *                       \"dc\": \"...\"
 *                    }
 *            }",
 *             "app_type":2
 *         }
 *     ],
 *     "other":null
 * }
 */
class AppVersionBatchResponse : Serializable {
    /**
     * Without SerializedName, Gson maps these by field name to the code, bo and other keys.
     */
    var code: CodeBean? = null
    var bo: ArrayList<BoBean>? = null
    /**
     * Java serialization of the reply fails unless the runtime value here is null or Serializable.
     */
    var other: Any? = null

    override fun toString(): String {
        return "AppVersionBatchResponse(code=$code, bo=$bo, other=$other)"
    }

    class CodeBean : Serializable {
        @SerializedName("code")
        var code: String? = null

        @SerializedName("msg")
        var msg: String? = null

        override fun toString(): String {
            return "CodeBean(code=$code, msg=$msg)"
        }
    }

    class BoBean : Serializable {
        /**
         * Gson accepts the numeric id from the server as text, for example 1236923692 is stored as
         * "1236923692".
         */
        @SerializedName("id")
        var id: String? = null

        @SerializedName("app_id")
        var appId: String? = null

        @SerializedName("app_name")
        var appName: String? = null

        @SerializedName("app_name_en")
        var appNameEn: String? = null

        @SerializedName("package_name")
        var packageName: String? = null

        @SerializedName("app_schema_url")
        var appSchemaUrl: String? = null

        /**
         * Holds JSON as an escaped string, as in the sample, so it needs a second parse to be
         * read.
         */
        @SerializedName("app_schema")
        var appSchema: String? = null

        @SerializedName("app_icon")
        var appIcon: String? = null

        /**
         * Primitive fields keep 0 when a key is missing, since Gson leaves the initialized default
         * in place.
         */
        @SerializedName("platform")
        var platform: Int = 0

        @SerializedName("version_code")
        var versionCode: Int = 0

        @SerializedName("version_name")
        var versionName: String? = null

        @SerializedName("force_upgrade")
        var forceUpgrade: Int = 0

        @SerializedName("summary")
        var summary: String? = null

        @SerializedName("summary_en")
        var summaryEn: String? = null

        /**
         * Long because values such as 1552321599031 exceed the Int maximum of 2147483647.
         */
        @SerializedName("publish_time")
        var publishTime: Long = 0

        @SerializedName("url")
        var url: String? = null

        @SerializedName("md5")
        var md5: String? = null

        @SerializedName("size")
        var size: Long = 0

        @SerializedName("app_type")
        var appType = 0

        @SerializedName("is_patch")
        var isPatch: Int = 0

        /**
         * Prints only id, appName, appId, versionCode and isPatch; url, md5 and the summaries are
         * left out.
         */
        override fun toString(): String {
            return "BoBean(id=$id, appName=$appName, appId=$appId, versionCode=$versionCode, isPatch=$isPatch)"
        }


    }
}
