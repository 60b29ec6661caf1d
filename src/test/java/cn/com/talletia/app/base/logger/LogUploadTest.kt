/*
 * Drives the log upload manager against a local log server over real HTTP. Checking tasks zips the
 * matching day's log files, uploads them and reports feedback. A failed report is saved and sent
 * on the next check, upload progress arrives as completed/total pairs, and salvage uploads only
 * while the server marks a task running. Before each test the app's default OkHttp client is
 * swapped for the server's client, and the Rx io scheduler for the trampoline, so each call has
 * finished when it returns; After restores both. The server is one shared instance, so tests use
 * their own app ids and compare counts taken beforehand.
 */
package cn.com.talletia.app.base.logger

import android.os.Looper
import cn.com.talletia.android.util.MmkvUtils
import cn.com.talletia.app.base.logger.http.LogHttpManager
import cn.com.talletia.app.base.logger.model.LOG_TASK_PROCESSED
import cn.com.talletia.app.base.logger.model.LOG_TASK_RUNNING
import cn.com.talletia.app.base.logger.model.LogFile
import cn.com.talletia.app.base.logger.model.LogTask
import cn.com.talletia.app.base.ui.BaseApp
import cn.com.talletia.app.ztelogupload.BASE_URL
import cn.com.talletia.framework.data.utils.DefaultOkHttpClient
import cn.com.talletia.framework.data.utils.getDefaultRetrofit
import com.google.gson.Gson
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.random.Random
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LogServer

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {

    /**
     * One server instance is shared by every test, so its tasks, uploads and feedback lists keep
     * growing across tests.
     */
    private val server = LogServer.get()
    /**
     * The original lazy client is kept so restore can put it back.
     */
    private val appClient = DefaultOkHttpClient.httpClient
    /**
     * The yyyy-MM-dd stamp that log file names carry; files named with it fall inside a task that
     * spans today.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun pointTheAppAtTheLogServer() {
        // the app's own client, with every request sent to the log server stand-in
        DefaultOkHttpClient.httpClient = lazy { server.client() }
        // the work of the io threads runs in the calling thread, so a call has finished when it returns
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun restore() {
        DefaultOkHttpClient.httpClient = appClient
        RxJavaPlugins.reset()
    }

    /**
     * The directory is created if missing because tests write log files into it before the app has
     * necessarily done so.
     */
    private fun logDir() = File(LogFile.getZteLogDirPath(BaseApp.instance)).apply { mkdirs() }

    /**
     * Each entry is read to its own end, so readBytes returns exactly that entry; the sequence
     * stops when nextEntry returns null.
     */
    private fun zipEntries(bytes: ByteArray): Map<String, ByteArray> = ZipInputStream(bytes.inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
    }

    @Test
    fun queuedTasksAreZippedUploadedAndReportedAndADayWithoutLogsUploadsNothing() {
        val appId = "A09001"
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // A one-hour window on a 2001 day, for which no log file exists, so handling this task has
        // nothing to zip.
        server.addTask(appId, "empty-day", day.parse("2001-01-01")!!.time, day.parse("2001-01-01")!!.time + 3_600_000)
        // This window runs from today's midnight to now, so it covers the salvage file written
        // below.
        server.addTask(appId, "today", day.parse(today)!!.time, System.currentTimeMillis())
        val log = File(logDir(), "salvage_$today.xlog").apply { writeText("a line to salvage\n") }
        val uploadsBefore = server.uploads.size

        // The first check is expected to handle only the empty-day task: nothing is uploaded and
        // no feedback is sent for it.
        LogHttpManager.getInstance(MFLog.getConfig()).checkLogTasks(appId)
        // Idling the main looper runs whatever the manager posted back to the main thread before
        // the assertions read the server.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(uploadsBefore, server.uploads.size)
        assertFalse(server.feedbackTaskIds.contains("empty-day"))

        LogHttpManager.getInstance(MFLog.getConfig()).checkLogTasks(appId)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.feedbackTaskIds.contains("today"))
        // The newest upload is the one from this check.
        val (name, zip) = server.uploads.entries.last()
        assertTrue(name, name.startsWith("iPartner_") && name.endsWith(".zip"))
        assertEquals("a line to salvage\n", zipEntries(zip)[log.name]!!.decodeToString())
        // reported: the salvaged log and the zip are gone
        assertFalse(log.exists())
        assertTrue(logDir().listFiles { f -> f.extension == "zip" }!!.isEmpty())
    }

    @Test
    fun aTaskWhoseFeedbackFailedIsSavedAndTheNextCheckReportsItWithoutUploadingAgain() {
        val appId = "A09002"
        val start = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(today)!!.time
        // The same task is queued twice, so the second check still receives "retry" and must
        // answer it from the saved feedback rather than upload again.
        repeat(2) { server.addTask(appId, "retry", start, System.currentTimeMillis()) }
        File(logDir(), "retry_$today.xlog").writeText("a line to report\n")
        // Feedback is reset in finally because the shared server would otherwise keep refusing it
        // in later tests.
        server.feedbackDown = true
        try {
            LogHttpManager.getInstance(MFLog.getConfig()).checkLogTasks(appId)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            server.feedbackDown = false
        }
        // The task whose feedback failed is stored as Gson JSON under the MMKV key "logTask",
        // together with the feedback that holds the uploaded file's URL.
        val saved = Gson().fromJson(MmkvUtils.getString("logTask"), LogTask::class.java)
        assertEquals("retry", saved.taskId)
        // The last path segment of logUrl is the name under which the server stored the upload.
        val zip = server.uploads[saved.feedback!!.logUrl.substringAfterLast('/')]!!
        val uploads = server.uploads.size

        LogHttpManager.getInstance(MFLog.getConfig()).checkLogTasks(appId)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.feedbackTaskIds.contains("retry"))
        assertEquals(uploads, server.uploads.size)
        // assertSame checks the very same byte array, so the stored upload was not replaced by a
        // second one.
        assertSame(zip, server.uploads[saved.feedback!!.logUrl.substringAfterLast('/')])
        // Once reported, the saved task is cleared to an empty string.
        assertEquals("", MmkvUtils.getString("logTask"))
    }

    @Test
    fun uploadReportsProgressAsCompletedOfTotal() {
        // 64 KiB of random bytes with a fixed seed compress poorly and produce the same file on
        // every run, large enough for the upload to report progress more than once.
        File(logDir(), "bulk_$today.xlog").writeBytes(Random(7).nextBytes(64 * 1024))
        val progress = mutableListOf<Pair<Long, Long>>()
        var done = false
        // The callback is synchronized on the list in case progress is reported from a thread
        // other than the test's; any error fails the test.
        LogHttpManager.getInstance(MFLog.getConfig()).uploadLog { completed, total -> synchronized(progress) { progress += completed to total } }
            .subscribe({ done = true }, { throw AssertionError(it) })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done)

        assertTrue(zipEntries(server.uploads.entries.last().value).containsKey("bulk_$today.xlog"))
        assertTrue(progress.size > 1)
        assertTrue(progress.toString(), progress.all { (completed, total) -> completed <= total })
        // The first report is partial and the last equals the total, so progress climbs from below
        // total up to total.
        assertTrue(progress.first().first < progress.first().second)
        assertEquals(progress.last().first, progress.last().second)
    }

    @Test
    fun salvageUploadsTheLastDaysOnlyWhileTheServerHasATaskRunning() {
        // BASE_URL is a top-level variable, pointed here at the server's crash log path.
        BASE_URL = server.url("frame-logs/crashLog/")
        File(logDir(), "salvage_$today.xlog").writeText("a line for the firefighter\n")
        // With status 0 the task is not running, so salvage must upload nothing and leave the
        // status at 0.
        server.setSalvageStatus("E1001", 0)
        val uploadsBefore = server.crashUploads.size
        LogHttpManager.getSharedInstance().salvageTask("E1001", "1.0")
        assertEquals(uploadsBefore, server.crashUploads.size)
        assertEquals(0, server.salvageStatus("E1001"))

        // Once the status is LOG_TASK_RUNNING, salvage uploads today's log and moves the status to
        // LOG_TASK_PROCESSED.
        server.setSalvageStatus("E1001", LOG_TASK_RUNNING)
        LogHttpManager.getSharedInstance().salvageTask("E1001", "1.0")
        val zip = server.crashUploads.entries.last().value
        assertEquals("a line for the firefighter\n", zipEntries(zip)["salvage_$today.xlog"]!!.decodeToString())
        assertEquals(LOG_TASK_PROCESSED, server.salvageStatus("E1001"))
    }

    @Test
    fun retrofitsForOneBaseUrlKeepTheirOwnClients() {
        val crashClient = OkHttpClient()
        val uploadClient = OkHttpClient()
        // Two retrofits built for one base URL each keep the client they were given, so the second
        // call does not return a retrofit built with the first client.
        assertSame(crashClient, getDefaultRetrofit(BASE_URL, httpClient = crashClient).callFactory())
        assertSame(uploadClient, getDefaultRetrofit(BASE_URL, httpClient = uploadClient).callFactory())
    }
}
