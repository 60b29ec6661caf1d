/*
 * Runs the app's logging end to end. It writes log lines into size- and count-rotated files, and
 * checks that the folder observer deletes files older than their alive time. It also follows a
 * saved crash from the splash flow, through the crash API, to the upload service reached by its
 * router path. Activities are driven through Robolectric, and waitFor polls with the main looper
 * idled, because work finishes on background threads and posted callbacks. The tests share MMKV
 * keys, the BASE_URL variable, the log config and the log server instance, which is why the config
 * is restored in finally and crash counts are compared to earlier values.
 */
package cn.com.talletia.app.base.logger

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.crash.CrashHandler
import cn.com.talletia.app.base.logger.model.LogFile
import cn.com.talletia.app.base.sl.PrivacyUtils
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.app.ztelogupload.BASE_URL
import cn.com.talletia.framework.data.logger.ZLogger
import cn.com.talletia.router.logupload.ZTELogUploadInterface
import com.alibaba.android.arouter.launcher.ARouter
import com.talletia.smarthome.R
import com.talletia.smarthome.ui.SplashActivity
import com.talletia.smarthome.ui.fttrnode.SectionedListActivity
import com.talletia.smarthome.ui.home.HomeActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import lib.zte.homecare.server.CloudServer
import standin.LogServer

@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    /**
     * Polls the condition for up to 30 seconds, idling the main looper on each pass so posted
     * callbacks run, and sleeping 20 ms so background threads can progress; on timeout check
     * throws IllegalStateException naming what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun logLinesReachTheLogFileRotatedBySizeAndCount() {
        // The config is shared by all logging, so its size and count are saved here and restored
        // in finally.
        val config = MFLog.getConfig()
        val size = config.maxFileSize
        val count = config.maxFileCount
        try {
            // Large enough that the log folder observer's own lines (it logs on each new file) can't
            // push the last test line out of the kept files.
            config.maxFileSize = 4000
            config.maxFileCount = 3
            MFLog.createMFLogModule("rotation", true)
            repeat(300) { ZLogger.i("LoggingTest", "line %d of %s", arrayOf(it, "rotation")) }
        } finally {
            config.maxFileSize = size
            config.maxFileCount = count
        }
        val logs = File(LogFile.getZteLogDirPath(BaseApp.instance)).listFiles { f -> f.name.startsWith("rotation_") }!!
        // Rotation keeps exactly maxFileCount files, each no larger than maxFileSize.
        assertEquals(3, logs.size)
        assertTrue(logs.all { LogFile.isLogFile(it) && it.length() <= 4000 })
        assertTrue(logs.any { it.readText().contains("line 299 of rotation\n") })
        assertTrue(logs.none { it.readText().contains("line 0 of rotation\n") })
    }

    @Test
    fun theLogFolderObserverDeletesLogFilesPastTheirAliveTime() {
        val dir = File(LogFile.getZteLogDirPath(BaseApp.instance)).apply { mkdirs() }
        // The date in the file name is what the observer reads to judge a file's age.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val fresh = File(dir, "obs_${day.format(Date())}.xlog").apply { writeText("today\n") }
        // Watching starts after the fresh file exists, so only the old file's creation triggers a
        // cleanup.
        val observer = LogFileObserver(dir.path).apply { startWatching() }
        try {
            // A file dated eight days back is expected to be past its alive time, while today's
            // file must survive.
            val old = File(dir, "obs_${day.format(Date(System.currentTimeMillis() - 8 * 86_400_000L))}.xlog")
            old.writeText("last week\n")
            waitFor("the old log file to go") { !old.exists() }
            assertTrue(fresh.exists())
        } finally {
            // Watching is stopped even when the wait fails, so the observer does not outlive the
            // test.
            observer.stopWatching()
        }
    }

    /**
     * Builds the splash activity from the app's launch intent and runs it through create, start
     * and resume.
     */
    private fun start() = BaseApp.instance.let { app ->
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    }

    /** A first start on which the user chooses the cloud's one area and taps no privacy link; gives what the choice opens. */
    private fun chooseAreaOnFirstStart(cloud: CloudServer, beforeTheChoice: () -> Unit = {}): Intent {
        val app = BaseApp.instance
        // The cloud offers exactly one area, which is why the list is awaited until it holds one
        // row.
        cloud.addArea(cloud.url(), "08616", "上海", "0")
        // The platform address, privacy agreement and privacy link are preset so that this start
        // leads to the area picker.
        MmkvUtils.put("cloudPlatformAddress", cloud.url())
        MmkvUtils.put("privacyAgreement", true)
        PrivacyUtils.savePrivacyLink(app, app.getString(R.string.privacy_link))
        val splash = start()
        waitFor("the area picker") { shadowOf(splash).peekNextStartedActivity() != null }
        // The picker is built from the intent the splash started.
        val picker = Robolectric.buildActivity(SectionedListActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val list = picker.findViewById<ListView>(R.id.lv)
        waitFor("the area list") { list.adapter.count == 1 }
        // The hook runs after the list has loaded and before the tap, so a caller can, for
        // example, stop the cloud at exactly that moment.
        beforeTheChoice()
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        return shadowOf(picker).nextStartedActivity
    }

    @Test
    fun crashIsReportedToTheCrashApiAndUploadedByTheLogService() {
        val server = LogServer.get()
        // The key lets the server check the signed crash requests.
        server.setSignKey("YOUR_HMAC_SECRET")
        BASE_URL = server.url("frame-logs/crashLog/")
        val app = BaseApp.instance
        // The crash log is written now, before any start, so the next start finds it waiting.
        val crash = CrashHandler.getInstance().saveCrash(app, Thread.currentThread(), IllegalStateException("boom"))!!
        // the chosen cloud's server info, read when the area is chosen, names the crash API and its capability
        val cloud = CloudServer().start().apply { appNorthUrl = server.url(""); capabilities += "crashEventReport" }
        chooseAreaOnFirstStart(cloud)
        // The cloud is needed only until the server info holding the capability has been stored in
        // MMKV, so it is stopped right after.
        waitFor("the server info") { MmkvUtils.getString("capabilityList").contains("crashEventReport") }
        cloud.stop()

        // the next start reports the waiting crash on its way on
        start()
        // The stored crash path is cleared once the event has been reported.
        waitFor("the crash event") { MmkvUtils.getString("crashLogFilePath").isEmpty() }
        assertTrue(server.crashEvents.last().contains("boom"))

        // The upload service is looked up by its router path and used through its interface.
        val service = ARouter.getInstance().build("/com_talletia_log_ztelogupload/zteloguploadservice")
            .navigation() as ZTELogUploadInterface
        assertEquals(listOf(crash.name), service.checkCrashLog().map { it.name })
        // blockingGet waits for the upload to finish before the server's stored crash uploads are
        // read.
        assertTrue(service.upload("1.0", crash, MFLog.getConfig()).blockingGet())
        assertTrue(server.crashUploads[crash.name]!!.decodeToString().contains("boom"))
    }

    @Test
    fun aCrashLogThatIsGoneIsDroppedAndTheStartGoesOn() {
        val app = BaseApp.instance
        MmkvUtils.put("appNorthUrl", LogServer.get().url(""))
        // This path names a file that is never created.
        MmkvUtils.put("crashLogFilePath", File(app.cacheDir, "gone.log").path)
        PrivacyUtils.savePrivacyLink(app, app.getString(R.string.privacy_link))
        start()
        // The start clears the stale path instead of failing on the missing file.
        assertEquals("", MmkvUtils.getString("crashLogFilePath"))
    }

    @Test
    fun withTheChosenCloudUnreachableTheAppReachesHomeAndReportsNoCrash() {
        val server = LogServer.get()
        val reported = server.crashEvents.size
        val crash = CrashHandler.getInstance().saveCrash(BaseApp.instance, Thread.currentThread(), IllegalStateException("boom"))!!
        val cloud = CloudServer().start()
        // Stopping the cloud before the choice leaves the server info unfetched, yet the choice
        // must still open the home screen.
        assertEquals(HomeActivity::class.java.name, chooseAreaOnFirstStart(cloud) { cloud.stop() }.component!!.className)

        val next = start()
        waitFor("the home screen") { shadowOf(next).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        // Without the crash capability the crash stays unreported: its path is kept and no new
        // event reaches the server.
        assertEquals(crash.path, MmkvUtils.getString("crashLogFilePath"))
        assertEquals(reported, server.crashEvents.size)
    }
}
