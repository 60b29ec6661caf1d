/*
 * Checks the update service against a local UpdateServer, for both native apps and RN packages.
 * Each test registers versions on the server, calls the service fetched by service(), and watches
 * the AppUpdateStatus values, the update dialog or the files left on disk. Downloads run off the
 * main thread, so waitFor keeps idling the main looper until the expected state appears. The init
 * block must run before any check: downloads need the provider's context and free space on the
 * shadowed storage. The server is shared through UpdateServer.get(), and each test registers its
 * own app ids on it.
 */
package cn.com.talletia.appupdate

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LiveData
import cn.com.talletia.appupdate.ui.AppUpdateDialog
import cn.com.talletia.framework.base.templates.BaseActivity
import cn.com.talletia.framework.data.utils.getRNPackageFolder
import cn.com.talletia.framework.data.utils.getRNPackageVersion
import cn.com.talletia.framework.data.utils.unZipFile
import cn.com.talletia.router.appupdate.AppUpdateConfig
import cn.com.talletia.router.appupdate.AppUpdateInterface
import cn.com.talletia.router.appupdate.AppUpdateStatus
import cn.com.talletia.router.appupdate.RnUpdateInfoListener
import com.alibaba.android.arouter.launcher.ARouter
import com.liulishuo.okdownload.OkDownloadProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.UpdateServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {

    /**
     * Source of every version the checks see; service() points the service at its url, and
     * addVersion registers versions before a check is made.
     */
    private val server = UpdateServer.get()

    init {
        // the host installs the manifest's providers: okdownload takes its context from its provider
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "com.welvitor.zlife.fttr.com.liulishuo.okdownload")
        // and a storage with room for the downloads
        val app = RuntimeEnvironment.getApplication()
        // Both folders are given 4096 blocks, all free and available; a download into a folder
        // with no registered stats would find no room.
        listOf(app.getExternalFilesDir(null)!!, app.externalCacheDir!!).forEach { ShadowStatFs.registerStats(it, 4096, 4096, 4096) }
    }

    /**
     * The service is looked up by its route path on each call, and both setters run again each
     * time, so every check in these tests goes to the local server.
     */
    private fun service() = (ARouter.getInstance().build("/cn_com_talletia_app_update/appUpdateService")
        .navigation() as AppUpdateInterface).apply { setRNServerProdUrl(server.url("")); setRNServer(true) }

    /**
     * Records every value the LiveData emits, in order, for as long as it lives; the observer is
     * never removed, so the list keeps growing.
     */
    private fun <T> LiveData<T>.collect(): MutableList<T> = mutableListOf<T>().also { list -> observeForever { list += it } }

    /**
     * Polls every 20 ms for up to 30 seconds and idles the main looper on each round, so callbacks
     * posted by background work run before the condition is checked again.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            // On timeout this throws IllegalStateException naming what was awaited, rather than
            // hanging the test.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle runs anything queued by the same step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds an RN package in memory: app.json with the version code and index.bundle with the
     * given text. For example, rnZip(2, "v2 bundle") holds versionCode 2 and a bundle that reads
     * "v2 bundle". The bytes are taken only after use closes the zip, which writes the central
     * directory.
     */
    private fun rnZip(version: Int, bundle: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("app.json")); zip.write("{\"versionCode\":$version,\"capsuleType\":1}".toByteArray())
            zip.putNextEntry(ZipEntry("index.bundle")); zip.write(bundle.toByteArray())
        }
    }.toByteArray()

    @Test
    fun nativeCheckTellsCurrentAppsApartAndOffersANewVersionThatDownloadsAndInstalls() {
        // The dialog is shown on this activity's supportFragmentManager, so the native checks need
        // a live host.
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        // Version code 0 yields OnServerResponse(false) here, and no dialog is shown.
        server.addVersion("app.current", 0, "1.0", "first", byteArrayOf(1))
        val current = service().checkNewVersion(activity, "app.current", AppUpdateConfig(), false).collect()
        waitFor("the answer") { current.any { it is AppUpdateStatus.OnServerResponse } }
        assertEquals(AppUpdateStatus.OnServerResponse(false), current.last())

        // A 4096-byte payload whose bytes count 0 to 255 over and over; its length is checked on
        // the saved apk below.
        server.addVersion("app.newer", 3, "3.0", "faster", ByteArray(4096) { it.toByte() })
        val newer = service().checkNewVersion(activity, "app.newer", AppUpdateConfig(), false).collect()
        waitFor("the dialog") { activity.supportFragmentManager.findFragmentByTag("AppUpdateDialog") != null }
        assertTrue(newer.contains(AppUpdateStatus.OnServerResponse(true)))
        val dialog = activity.supportFragmentManager.findFragmentByTag("AppUpdateDialog") as AppUpdateDialog
        // The dialog message is the version name, a newline, then the text registered with that
        // version.
        assertEquals("3.0\nfaster", dialog.binding.updateMessage.text.toString())

        val button = dialog.requireView().findViewById<Button>(R.id.updateButton)
        assertEquals("Update now", button.text.toString())
        button.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The install is seen as an ACTION_VIEW intent started on the application, typed as an
        // Android package archive.
        waitFor("the installer") { app.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", app.nextStartedActivity.type)
        // The apk is saved in the external cache as "<app id>_<version code>.apk".
        assertEquals(4096L, File(activity.externalCacheDir, "app.newer_3.apk").length())
    }

    @Test
    fun aDownloadThatEndsAfterTheDialogIsClosedLeavesTheAppRunning() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        server.addVersion("app.closed", 3, "3.0", "faster", ByteArray(4096) { it.toByte() })
        service().checkNewVersion(activity, "app.closed", AppUpdateConfig(), false)
        waitFor("the dialog") { activity.supportFragmentManager.findFragmentByTag("AppUpdateDialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("AppUpdateDialog") as AppUpdateDialog
        val button = dialog.requireView().findViewById<Button>(R.id.updateButton)
        // the storage is full, so the download ends without the file
        ShadowStatFs.registerStats(activity.externalCacheDir, 4096, 0, 0)
        val texts = mutableListOf<String>()
        // Records each text the button is given while the download runs, so the final "Update now"
        // can be awaited.
        button.doAfterTextChanged { texts += it.toString() }
        button.performClick()
        // The dialog is closed while the download is still running; executePendingTransactions
        // removes the fragment at once, before the download ends.
        dialog.requireView().findViewById<View>(R.id.closeDialogButton).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        // the button shows the progress, then offers the update again
        waitFor("the end of the download") { texts.lastOrNull() == "Update now" }
        // Once the download has failed, the button is enabled again.
        assertTrue(button.isEnabled)
    }

    @Test
    fun rnPackageIsPatchedAndUnpackedAndABrokenPatchIsReported() {
        // Version 1 is both registered on the server and installed locally: the zip is saved in
        // the package folder and unpacked there, giving the base the update starts from.
        val v1 = rnZip(1, "v1 bundle")
        server.addVersion("A05001", 1, "1.0", "first", v1)
        server.addVersion("A05001", 2, "2.0", "second", rnZip(2, "v2 bundle"))
        val folder = getRNPackageFolder("A05001").apply { mkdirs() }
        File(folder, "A05001_V1.zip").writeBytes(v1)
        unZipFile(File(folder, "A05001_V1.zip"), folder)
        val rn = AppUpdateConfig(isNativeApplication = false)

        // With a null activity and isNativeApplication = false, no dialog is involved; the state
        // list alone shows the outcome.
        val states = service().checkNewVersion(null, "A05001", rn, false).collect()
        // The wait also stops on OnError, so a failed patch shows up in the assertion message (the
        // whole state list) instead of as a timeout.
        waitFor("the patch") { states.any { it is AppUpdateStatus.OnDownloadComplete || it is AppUpdateStatus.OnError } }
        assertTrue(states.toString(), states.last() is AppUpdateStatus.OnDownloadComplete)
        assertEquals("v2 bundle", File(folder, "index.bundle").readText())
        // After the update, getRNPackageVersion reports 2 and the unpacked bundle is the version 2
        // text.
        assertEquals(2, getRNPackageVersion("A05001"))

        // The flag is reset in finally because the server is shared, and a failure here would
        // otherwise break the patches of later tests.
        server.breakPatches = true
        try {
            server.addVersion("A05001", 3, "3.0", "third", rnZip(3, "v3 bundle"))
            val broken = service().checkNewVersion(null, "A05001", rn, false).collect()
            waitFor("the error") { broken.any { it is AppUpdateStatus.OnError } }
        } finally {
            server.breakPatches = false
        }
        // After the broken patch the unpacked files and the version stay at 2.
        assertEquals("v2 bundle", File(folder, "index.bundle").readText())
        assertEquals(2, getRNPackageVersion("A05001"))
    }

    @Test
    fun rnVersionInfoListsTheVersionAndItsHistory() {
        server.addVersion("A05002", 1, "1.0", "first", byteArrayOf(1))
        server.addVersion("A05002", 2, "2.0", "second", byteArrayOf(2))
        // For version 1, the entry holds that version's name and text, summary holds the text
        // registered with version 2, and versionHistory lists both versions in order.
        val info = service().getRNVersionInfo("A05002", 1).collect()
        waitFor("the info") { info.isNotEmpty() }
        assertEquals("1.0", info[0].versionName)
        assertEquals("first", info[0].versionInfo)
        assertEquals("second", info[0].summary)
        assertEquals(listOf("1.0", "2.0"), info[0].versionHistory.map { it.versionName })
    }

    @Test
    fun batchCheckAnswersTheAppsWithANewerVersion() {
        server.addVersion("A05003", 2, "2.0", "second", byteArrayOf(2))
        server.addVersion("A05004", 1, "1.0", "first", byteArrayOf(1))
        // A05003 is already at version 2 locally, the same as on the server, while A05004 has no
        // local package; only A05004 shows up in the answer.
        File(getRNPackageFolder("A05003").apply { mkdirs() }, "app.json").writeText("{\"versionCode\":2}")
        val answers = mutableListOf<Triple<String?, Boolean, Boolean>>()
        service().batchCheckAppsVersion(arrayListOf("A05003", "A05004"), RuntimeEnvironment.getApplication(), true,
            RnUpdateInfoListener { json, checked, force -> answers += Triple(json, checked, force) })
        waitFor("the answer") { answers.isNotEmpty() }
        // single() also checks that the listener was called exactly once for the whole batch.
        val (json, checked, force) = answers.single()
        assertTrue(checked && force)
        assertTrue(json!!, json.contains("A05004") && !json.contains("A05003"))
    }
}
