/*
 * Checks that lines sent from JS land in the native log files. logToNative writes into files named
 * after the given id, and writeAtPath prints under the given tag to the Android log and also
 * reaches a log file. getLogDocument calls back with the path of that id's JSON document, which
 * must already exist as a file.
 */
package cn.com.talletia.rn.bridge.rnmodel

import cn.com.talletia.app.base.logger.model.LogFile
import cn.com.talletia.app.base.ui.BaseApp
import com.facebook.react.bridge.CallbackImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RNLogManagerTest {

    /**
     * Collects the files the log helper recognises in the app's log directory, so the assertions
     * search their text rather than a fixed file name.
     */
    private fun logs() = File(LogFile.getZteLogDirPath(BaseApp.instance)).listFiles { f -> LogFile.isLogFile(f) }!!.toList()

    @Test
    fun jsLogsReachTheNativeLogFilesAndGetsItsLogDocument() {
        val log: RNLogManager = RnTestHost().module("RNLogManager")

        log.logToNative("opened the meeting list", "A05062")
        assertTrue(logs().filter { it.name.startsWith("A05062_") }.any { it.readText().contains("opened the meeting list") })

        // the app's log (its printer also writes to the console)
        log.writeAtPath("RNMeeting", "joined a meeting")
        assertEquals("joined a meeting", ShadowLog.getLogsForTag("RNMeeting").single().msg)
        assertTrue(logs().any { it.readText().contains("joined a meeting") })

        val callback = CallbackImpl().also { log.getLogDocument(it) }
        val document = File(callback.args!![0] as String)
        assertEquals(File(BaseApp.instance.getExternalFilesDir(null), "apps/Log-A05062/A05062.json"), document)
        assertTrue(document.isFile)
    }
}
