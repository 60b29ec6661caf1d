/*
 * Tests the camera base fragment through ScanFragment, which records each callback it receives.
 * Each test hosts the fragment in a FragmentActivity and sets the scene CameraX will show. It then
 * waits, with the main looper advanced in steps, for preview frames, the ready call or the picture
 * result. The camera starts only once CAMERA is granted: either before the fragment is shown, or
 * through the activity's permission result.
 */
package cn.com.talletia.app.base.ui.camera

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.TextureView
import androidx.camera.core.CameraX
import androidx.fragment.app.FragmentActivity
import cn.com.talletia.app.base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records what the fragment reports; frames go into a CopyOnWriteArrayList so the test can read
 * the list while frames are being appended.
 */
class ScanFragment : BaseCameraFragment() {
    var ready = false
    val frames = CopyOnWriteArrayList<ByteArray>()
    var picture: File? = null
    var error: Throwable? = null

    override fun onCameraReady() { ready = true }

    override fun onTakePictureResult(file: File, throwable: Throwable?) { picture = file; error = throwable }

    override fun onPreviewFrame(data: ByteArray, width: Int, height: Int, rotationDegrees: Int) { frames += data }
}

/**
 * A plain Application replaces the app's own, so the app's startup code does not run in these
 * tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseCameraFragmentTest {

    /**
     * Up to 3000 rounds, each advancing the main looper clock by 20 ms and sleeping 10 ms for
     * background threads, then failing with an AssertionError.
     */
    private fun waitFor(until: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (until()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun show(fragment: ScanFragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, and idling then runs whatever its start-up
        // posted.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun previewAnalysisAndPictureOnTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // An 8×4 scene filled with grey 100 gives a known size and value for the frames and the
        // picture.
        CameraX.setScene(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(100, 100, 100)) })
        val fragment = ScanFragment()
        show(fragment)
        assertTrue(fragment.ready)
        assertNotNull(fragment.requireView().findViewById<TextureView>(R.id.textureView).surfaceTexture)
        waitFor { fragment.frames.isNotEmpty() }
        // 32 bytes is one byte per pixel of the 8×4 scene, and grey 100 comes back as the first
        // byte, read unsigned.
        assertEquals(32, fragment.frames[0].size)
        assertEquals(100, fragment.frames[0][0].toInt() and 0xFF)

        val file = File(RuntimeEnvironment.getApplication().cacheDir, "shot/photo.jpg")
        fragment.takePicture(file)
        waitFor { fragment.picture != null }
        assertNull(fragment.error)
        // The saved picture decodes to the scene's width of 8.
        assertEquals(8, BitmapFactory.decodeFile(file.path).width)
    }

    @Test
    fun cameraWaitsForThePermission() {
        // With no scene set, a capture is expected to end in an error.
        CameraX.setScene(null)
        val fragment = ScanFragment()
        val activity = show(fragment)
        assertFalse(fragment.ready)
        // Without the permission the fragment is not ready, and the only permission it requested
        // is CAMERA.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The grant reaches the fragment through the activity's result, after which the camera
        // becomes ready.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(fragment.ready)
        fragment.takePicture(File(RuntimeEnvironment.getApplication().cacheDir, "none.jpg"))
        waitFor { fragment.picture != null }
        assertNotNull(fragment.error)
    }
}
