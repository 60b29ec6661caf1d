/*
 * Answers capability checks from other apps through a content provider. The caller puts a check
 * name in the first projection column and gets back a cursor with one column and one row, holding
 * a BaseResponse serialized to JSON. query picks the branch from that column. The calendar branch
 * builds a fixed success response. The product and default branches go through
 * buildResponseCursor, whose outcome depends on whether this app holds READ_PHONE_STATE. The JSON
 * goes through encrypt in every branch except the default one, where businessName is empty.
 * Insert, update and delete accept calls but store nothing.
 */
package cn.com.talletia.app.base.provider

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import cn.com.talletia.android.util.encrypt
import cn.com.talletia.framework.base.response.BaseResponse
import cn.com.talletia.framework.data.logger.ZLogger
import com.google.gson.Gson

class CheckContentProvider : ContentProvider() {
    companion object {
        const val TAG = "CheckContentProvider"
        const val AUTHORITY_NAME = ".CheckContentProvider"
        const val CALENDAR_SEPARATOR = "checkCalSupport"
        const val PRODUCT_SEPARATOR = "checkProSupport"
        const val CAL_CHECK_VERSION_CODE = 10001
        const val PRODUCT_CHECK_VERSION_CODE = 10002
        const val SUCCESS_CODE = "0000"
        const val FAILED_CODE = "0001"
        const val SUCCESS_MESSAGE = "Success"
        const val FAILED_MESSAGE = "Failed"
        const val OTHER_MESSAGE = "应用未打开过"

        const val CalendarVersion = 100
        const val ProductVersion = 1000
        const val CalendarBusinessName = "Calendar"
        const val ProductBusinessName = "Product"
        const val RN_MODULE_SEPARATOR = "/RNModule/"

        const val RN_MODULE_CODE = 0
        const val RN_MODULE_KEY = TAG
        const val Key = "_id"
        const val Value = "_value"
        const val FirstColumn = "0"
        const val permissionString = Manifest.permission.READ_PHONE_STATE
    }


    /**
     * Checks the permission against the provider's own context. context!! throws if the provider
     * has no context yet.
     */
    fun hasPermission(permissionString: String): Boolean {
        return ContextCompat.checkSelfPermission(context!!, permissionString) == PackageManager.PERMISSION_GRANTED
    }


    //返回UriMatcher
    fun createUriMatcher(appContext: Context): UriMatcher {
        // Builds the authority from the package name plus AUTHORITY_NAME. The empty path maps to
        // 0, and the two check names map to the same numbers as CAL_CHECK_VERSION_CODE and
        // PRODUCT_CHECK_VERSION_CODE. Any other URI gives NO_MATCH (-1).
        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        uriMatcher.addURI("${appContext.packageName}${AUTHORITY_NAME}", "", 0)
        uriMatcher.addURI("${appContext.packageName}${AUTHORITY_NAME}", CALENDAR_SEPARATOR, 10001)
        uriMatcher.addURI("${appContext.packageName}${AUTHORITY_NAME}", PRODUCT_SEPARATOR, 10002)
        return uriMatcher
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        Log.d(TAG, "ContentProvider：$selection")
        ZLogger.d(TAG, "ContentProvider：$selection")
        ZLogger.d(TAG, "ContentProvider：$selection, projection: ${projection?.contentToString()}")
        Log.d(TAG, "ContentProvider：$selection, selectionArgs: ${selectionArgs?.contentToString()}")

        //查询RN获取产品版本
        val firstColumn = if (projection == null || projection.isEmpty()) "" else projection[0]
        // A null or empty projection yields the empty string, which falls to the else branch. For
        // example, a projection of [checkProSupport] takes the product branch. selection and
        // selectionArgs are only logged.
        when (firstColumn) {
            CALENDAR_SEPARATOR -> {
                ZLogger.d(TAG, "ContentProvider：zmail打开icenter日程，版本校验,$CAL_CHECK_VERSION_CODE")
                // Has a single column named TAG; its one row carries the whole result string.
                val matrixCursor = MatrixCursor(arrayOf(TAG))
                val code = BaseResponse.Code()
                code.code = SUCCESS_CODE
                code.msg = SUCCESS_MESSAGE

                val other = BaseResponse.Other()
                other.message = ""

                // The calendar check reports enabled with version 100 and does not test any
                // permission.
                val providerResult = ProviderResult(true, "", CalendarVersion, CalendarBusinessName)
                val response = BaseResponse(code, providerResult, other)

                val result = Gson().toJson(response)
                // Here the JSON is always encrypted, whatever the permission state.
                matrixCursor.addRow(arrayOf(encrypt(content = result)))
                return matrixCursor
            }
            PRODUCT_SEPARATOR -> {
                return buildResponseCursor(ProductVersion, ProductBusinessName)
            }
            else -> {
                // The defaults give version 0 and an empty businessName, so this cursor carries
                // plain, unencrypted JSON.
                return buildResponseCursor()
            }
        }
    }

    /**
     * 返回版本信息
     */
    fun buildResponseCursor(versionNum: Int = 0, businessName: String = ""): MatrixCursor {
        // If the permission is granted, the result is code 0000, Success, enable true and an empty
        // message. Otherwise it is 0001, Failed, enable false, with OTHER_MESSAGE in
        // other.message.
        val resolved = hasPermission(permissionString)
        val code: String
        val msg: String
        val message: String
        var enabled = false
        if (resolved) {
            code = SUCCESS_CODE
            msg = SUCCESS_MESSAGE
            message = ""
            enabled = true
        } else {
            code = FAILED_CODE
            msg = FAILED_MESSAGE
            message = OTHER_MESSAGE
            enabled = false
        }

        val matrixCursor = MatrixCursor(arrayOf(TAG))

        val responseCode = BaseResponse.Code()
        responseCode.code = code
        responseCode.msg = msg

        val other = BaseResponse.Other()
        other.message = message

        // Every ProviderResult built in this class passes an empty pckName.
        val providerResult = ProviderResult(enabled, "", versionNum, businessName)
        val response = BaseResponse(responseCode, providerResult, other)

        var result = Gson().toJson(response)
        ZLogger.d(TAG, "CheckContentProvider return result ：$result")
        Log.d(TAG, "CheckContentProvider return result ：$result")
        // Only an empty businessName skips encryption. For example, the product check (name
        // Product) is encrypted, but the default call is not.
        if (businessName.isNotEmpty()) {
            result = encrypt(content = result)
        }
        matrixCursor.addRow(arrayOf(result))
        return matrixCursor
    }

    /**
     * Hands back the given uri without storing anything. update and delete likewise report zero
     * changed rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return uri
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * Returns an empty string rather than null for every uri.
     */
    override fun getType(uri: Uri): String? {
        return ""
    }

    @Keep
    class ProviderResult(val enable: Boolean = true, val pckName: String = "", val version: Int = 0, val busiName: String = "")
}
