/*
 * Checks the ZTEScanView barcode scanner and its permission dialog under Robolectric, with the
 * camera fed a drawn scene. scene() renders a ZXing code onto a white bitmap. scanning() grants
 * CAMERA, attaches a RecordingScanView and resumes it so the camera starts, and showScene hands it
 * the bitmap. runFrames then advances the main looper in 33 ms steps until a condition holds,
 * while reads collects every decode. The tests cover a QR read that stops further reads, 1D codes
 * that keep being read, a scan area limited to the mask hole, no camera without permission, and
 * the dialog's buttons.
 */
package org.reactnative.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.reactnative.camera.utils.IPermissionDialog
import org.reactnative.camera.utils.PermissionDialogUtil
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Records each decoded result before passing it on, so the view's own handling after a read still
 * runs.
 */
class RecordingScanView(activity: Activity) : ZTEScanView(activity, null) {
    val reads = mutableListOf<Result>()
    override fun onBarCodeRead(barCode: Result, width: Int, height: Int) {
        reads += barCode
        super.onBarCodeRead(barCode, width, height)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ZTEScanViewTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A code drawn black on a white scene of the given size, its top-left corner at (x, y). */
    private fun scene(text: String, format: BarcodeFormat, w: Int, h: Int, codeW: Int, codeH: Int, x: Int, y: Int): Bitmap {
        // The BitMatrix holds true for dark modules. x plus codeW and y plus codeH must stay
        // inside the scene or setPixel goes out of range; for example, a 200 px code at 50 fills
        // 50 to 249 of a 300 px scene.
        val matrix = MultiFormatWriter().encode(text, format, codeW, codeH)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (i in 0 until matrix.width) for (j in 0 until matrix.height) {
            if (matrix.get(i, j)) bitmap.setPixel(x + i, y + j, Color.BLACK)
        }
        return bitmap
    }

    private fun scanning(types: ZTEScanView.BarcodeType = ZTEScanView.BarcodeType.ALL): RecordingScanView {
        // Without this grant the view does not open the camera, as noCameraWithoutPermission
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val view = RecordingScanView(activity)
        activity.setContentView(view)
        view.setBarCodeTypes(types)
        view.setShouldScanBarCodes(true)
        view.onHostResume()
        return view
    }

    /**
     * Each step checks the condition first, then advances 33 ms of looper time and sleeps 5 ms of
     * real time for work on other threads; 6000 steps is about 198 s of looper time.
     */
    private fun runFrames(frames: Int = 6000, until: () -> Boolean) {
        repeat(frames) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
            Thread.sleep(5)
        }
    }

    @Test
    fun qrCodeIsReadAndPausesThePreview() {
        val view = scanning()
        view.showScene(scene("https://example.test/device/42", BarcodeFormat.QR_CODE, 300, 300, 200, 200, 50, 50))
        runFrames { view.reads.isNotEmpty() }
        assertEquals("https://example.test/device/42", view.reads.single().text)
        // Runs 200 more steps, about 6.6 s, with no condition: the count staying at one shows the
        // read paused scanning.
        runFrames(200) { false }
        assertEquals(1, view.reads.size)

        val dots = mutableListOf<FloatArray>()
        // Maps the read's points from the 300 px preview to the 600 px view. The code's centre at
        // 150,150 in the scene, doubled, gives the 300,300 that the circle is expected near.
        val points = PointView(activity).apply {
            setPoints(view.reads.single().resultPoints); setPreviewWidth(300); setPreviewHeight(300)
            setOrientation(android.content.res.Configuration.ORIENTATION_PORTRAIT); layout(0, 0, 600, 600)
        }
        // A canvas that only records circle centres, so the drawn point can be checked.
        points.draw(object : Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)) {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { dots += floatArrayOf(cx, cy) }
        })
        assertEquals(300f, dots.single()[0], 40f)
        assertEquals(300f, dots.single()[1], 40f)
    }

    @Test
    fun oneDimensionalCodesKeepScanning() {
        val view = scanning(ZTEScanView.BarcodeType.ONE_D)
        view.showScene(scene("ROUTER-0042", BarcodeFormat.CODE_128, 400, 400, 360, 120, 20, 140))
        // Unlike the QR case, a one-dimensional type keeps scanning, so the same code is read
        // twice.
        runFrames { view.reads.size >= 2 }
        assertEquals(listOf("ROUTER-0042", "ROUTER-0042"), view.reads.take(2).map { it.text })
    }

    @Test
    fun limitedScanAreaIgnoresCodesOutsideTheMaskHole() {
        val view = scanning()
        view.setScanAreaLimit(true)
        view.setQrCodeMode(true)
        view.layout(0, 0, 600, 600)
        // Lays out and draws the last child, the mask, at 600 px before scanning, so the hole the
        // limit refers to has its size; the code then sits at 0 to 119 in the corner.
        view.getChildAt(view.childCount - 1).draw(Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)))
        view.showScene(scene("corner", BarcodeFormat.QR_CODE, 600, 600, 120, 120, 0, 0))
        runFrames(200) { false }
        assertTrue(view.reads.isEmpty())
        // the scan loop asks for its next frame itself; one more request here could start a second decode beside it
        view.setScanAreaLimit(false)
        runFrames { view.reads.isNotEmpty() }
        assertEquals("corner", view.reads.single().text)
        view.setQrCodeMode(false)
    }

    @Test
    fun noCameraWithoutPermission() {
        val view = RecordingScanView(activity)
        view.onHostResume()
        // No CAMERA grant in this test, so resuming leaves the camera closed.
        assertFalse(view.isCameraOpened)
    }

    @Test
    fun permissionDialogReportsTheButtonAndCloses() {
        var answer = ""
        val listener = object : IPermissionDialog {
            override fun sureOnClick() { answer = "sure" }
            override fun cancelOnClick() { answer = "cancel" }
        }
        val util = PermissionDialogUtil()
        util.showPermissionInfo(activity, "Camera is needed to scan", listener)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.permission_title), dialog.findViewById<TextView>(R.id.dialog_tv_title).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<Button>(R.id.dialog_btn_cancel).visibility)
        // Clicking sure calls sureOnClick and dismisses the dialog.
        dialog.findViewById<Button>(R.id.dialog_btn_sure).performClick()
        assertEquals("sure", answer)
        assertFalse(dialog.isShowing)

        util.showPermissionDialog(activity, "Allow the camera", listener)
        // showPermissionDialog hides the cancel button that showPermissionInfo shows.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_btn_cancel).visibility)
        activity.finish()
        // Once the activity is finishing, showDialog returns null instead of a dialog.
        assertNull(util.showDialog(activity, 2, "OK", "No", "T", "M", listener))
    }
}
