/*
 * Queries the check provider the way another app would, through the content resolver and the
 * manifest's authority, and reads its single row. The answer is decrypted with the AES-GCM key
 * derived from PROVIDER_KEY when encrypted, parsed as JSON and reduced to a comparable list. The
 * answer depends on the projection's first column and on whether READ_PHONE_STATE has been
 * granted.
 */
package cn.com.talletia.app.base.provider

import android.Manifest
import android.net.Uri
import cn.com.talletia.android.util.AESGCMUtils
import cn.com.talletia.android.util.PROVIDER_KEY
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckContentProviderTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The one-row answer as another app reads it through the manifest's authority. */
    private fun ask(column: String?, encrypted: Boolean): JsonObject {
        val uri = Uri.parse("content://com.welvitor.zlife.fttr.CheckContentProvider/checkProSupport")
        // The projection is one column or null, and "version" goes in as the selection.
        val cursor = app.contentResolver.query(uri, column?.let { arrayOf(it) }, "version", null, null)!!
        cursor.use {
            assertEquals(1, it.count)
            assertEquals(CheckContentProvider.TAG, it.getColumnName(0))
            it.moveToFirst()
            val text = it.getString(0)
            // Encrypted answers are decrypted with PROVIDER_KEY padded by aes256Key; plain answers
            // are already JSON.
            val json = if (encrypted) AESGCMUtils.aesGcmDecrypt(text, AESGCMUtils.aes256Key(PROVIDER_KEY)) else text
            return JsonParser.parseString(json).asJsonObject
        }
    }

    /**
     * Reduces an answer to code, enable flag, version, business name and message, in that order.
     */
    private fun JsonObject.summary() = listOf(
        getAsJsonObject("code")["code"].asString, getAsJsonObject("bo")["enable"].asBoolean,
        getAsJsonObject("bo")["version"].asInt, getAsJsonObject("bo")["busiName"].asString,
        getAsJsonObject("other")["message"].asString)

    @Test
    fun answersByTheFirstColumnAndThePhoneStatePermission() {
        assertEquals(listOf("0000", true, 100, "Calendar", ""), ask("checkCalSupport", true).summary())
        assertEquals(listOf("0001", false, 1000, "Product", "应用未打开过"), ask("checkProSupport", true).summary())
        // With no projection the answer comes back unencrypted, with version 0 and no business
        // name.
        assertEquals(listOf("0001", false, 0, "", "应用未打开过"), ask(null, false).summary())

        // Granting READ_PHONE_STATE turns code "0001" into "0000", sets enable to true and clears
        // the message.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        assertEquals(listOf("0000", true, 1000, "Product", ""), ask("checkProSupport", true).summary())
        assertEquals(listOf("0000", true, 0, "", ""), ask("other", false).summary())
    }
}
