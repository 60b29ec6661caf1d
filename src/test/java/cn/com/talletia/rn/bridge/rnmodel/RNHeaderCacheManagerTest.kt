/*
 * Checks that the header cache module resolves a user id to the absolute path of portrait/<id>.jpg
 * under the app's files directory when that file exists. An empty id rejects with code 404 and the
 * emp_error text, and an id with no file rejects with the get_header_error text.
 */
package cn.com.talletia.rn.bridge.rnmodel

import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RNHeaderCacheManagerTest {

    @Test
    fun answersTheCachedPortraitAndRefusesAnEmptyOrUnknownId() {
        val headers: RNHeaderCacheManager = RnTestHost().module("RNHeaderCacheManager")
        val app = RuntimeEnvironment.getApplication()
        // The file's content is irrelevant; only its existence and its path matter to the lookup.
        val portrait = File(app.filesDir, "portrait/10086.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }

        assertEquals(portrait.absolutePath, PromiseImpl().also { headers.getUserHeaderLocalPath("10086", it) }.value)

        val empty = PromiseImpl().also { headers.getUserHeaderLocalPath("", it) }
        assertTrue(empty.isRejected)
        assertEquals("404", empty.code)
        assertEquals(app.getString(cn.com.talletia.rn.R.string.emp_error), empty.message)

        val unknown = PromiseImpl().also { headers.getUserHeaderLocalPath("10010", it) }
        assertEquals(app.getString(cn.com.talletia.rn.R.string.get_header_error), unknown.message)
    }
}
