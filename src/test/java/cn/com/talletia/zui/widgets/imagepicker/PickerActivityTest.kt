/*
 * Drives the image picker under Robolectric against a fake media store. Each test builds the
 * picker from an intent carrying its options, waits until the grid holds items, taps cells and
 * reads the result the activity sets. The @Before step installs the fake store, empties
 * FileProvider's root cache and grants storage and camera permissions before any activity is
 * built. When the picker starts another activity, the test builds that activity from the started
 * intent and hands its result back with receiveResult.
 */
package cn.com.talletia.zui.widgets.imagepicker

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import cn.com.talletia.commonutils.imagepicker.FakeMediaStore
import cn.com.talletia.zui.R
import cn.com.talletia.zui.widgets.imagepicker.entity.Media
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PickerActivityTest {

    @Before
    fun media() {
        FakeMediaStore.install()
        // FileProvider keeps the roots it read for the life of the process, and each test has new folders.
        ReflectionHelpers.setStaticField(FileProvider::class.java, "sCache", HashMap<String, Any>())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /**
     * Polls up to 3000 times, and each round runs the main looper's queued tasks, checks the
     * condition and sleeps 10 ms. It gives up with an AssertionError after about 30 s of sleeping.
     * The sleep lets work on other threads post to the main looper before the next idle.
     */
    private fun waitFor(until: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then holds until the
     * adapter exists and reports at least one item, with a missing adapter counting as zero, so
     * item counts asserted later are of loaded data.
     */
    private fun start(intent: Intent): Pair<PickerActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(PickerActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { (grid.adapter?.itemCount ?: 0) > 0 }
        return activity to grid
    }

    private fun tap(grid: RecyclerView, position: Int) {
        // An exact 900 by 3000 measure and layout make the RecyclerView bind holders for the cells
        // it lays out; a position with no holder makes the !! below throw.
        grid.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 900, 3000)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun picksImagesAndVideosByFolderWithinTheLimit() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickerActivity::class.java)
            .putExtra(PickerConfig.SELECT_MODE, PickerConfig.PICKER_IMAGE_VIDEO).putExtra(PickerConfig.MAX_SELECT_COUNT, 2)
        val (activity, grid) = start(intent)
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.all_dir_name), activity.findViewById<Button>(R.id.category_btn).text.toString())
        tap(grid, 0)
        tap(grid, 1)
        // This third tap would exceed MAX_SELECT_COUNT of 2, so it is answered with the limit
        // toast and the upload button still counts 2.
        tap(grid, 2)
        assertEquals(activity.getString(R.string.msg_amount_limit, 2), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.document_upload_image, 2), activity.findViewById<Button>(R.id.upload).text.toString())
        activity.findViewById<Button>(R.id.upload).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The upload click returns the two selected paths, in this order, as a string list under
        // EXTRA_PATH_RESULT.
        assertEquals(listOf("/sdcard/DCIM/Camera/d.mp4", "/sdcard/Pictures/Screenshots/c.jpg"),
            shadowOf(activity).resultIntent.getStringArrayListExtra(PickerConfig.EXTRA_PATH_RESULT))
    }

    @Test
    fun folderMenuSwitchesTheGridAndPreviewGivesBackTheSelection() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickerActivity::class.java)
            .putExtra(PickerConfig.SELECT_MODE, PickerConfig.PICKER_IMAGE)
        val (activity, grid) = start(intent)
        val category = activity.findViewById<Button>(R.id.category_btn)
        category.performClick()
        assertTrue(activity.mFolderPopupWindow!!.isShowing)
        // Item 1 of the folder popup is Screenshots, which holds one image, so the grid shrinks to
        // a single cell and the button takes the folder's name.
        activity.mFolderPopupWindow!!.performItemClick(1)
        assertEquals("Screenshots", category.text.toString())
        assertEquals(1, grid.adapter!!.itemCount)
        tap(grid, 0)
        activity.findViewById<Button>(R.id.preview).performClick()
        // The preview is built from the intent the picker started for a result, and its title
        // shows image 1 of 1.
        val open = shadowOf(activity).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, open.intent).setup().get()
        assertEquals(preview.getString(R.string.preview_image_index, 1, 1), preview.findViewById<TextView>(R.id.tv_preview_title).text.toString())
        // Unchecking the only image empties the selection that the preview hands back.
        preview.findViewById<View>(R.id.cb_preview_check).performClick()
        preview.findViewById<View>(R.id.btn_preview_back).performClick()
        // After the preview's code and data reach the picker, the picker is still open and its
        // upload button has lost its count.
        shadowOf(activity).receiveResult(open.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        assertFalse(activity.isFinishing)
        assertEquals(activity.getString(R.string.document_upload_image_only), activity.findViewById<Button>(R.id.upload).text.toString())
    }

    @Test
    fun singleImageModeReturnsTheTappedImage() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickerActivity::class.java)
            .putExtra(PickerConfig.SELECT_MODE, PickerConfig.PICKER_IMAGE).putExtra(PickerConfig.SINGLE_MODE, true)
        val (activity, grid) = start(intent)
        // Image-only mode leaves the video out, giving three items instead of four, and single
        // mode hides the footer.
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.footer).visibility)
        // In single mode a tap returns at once, and position 2 comes back alone as a Media
        // parcelable under EXTRA_RESULT.
        tap(grid, 2)
        val result = shadowOf(activity).resultIntent.getParcelableArrayListExtra<Media>(PickerConfig.EXTRA_RESULT)!!
        assertEquals("/sdcard/DCIM/Camera/a.jpg", result.single().path)
    }

    @Test
    fun cameraTileTakesAPhotoThatBecomesTheResult() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickerActivity::class.java)
            .putExtra(PickerConfig.SELECT_MODE, PickerConfig.PICKER_IMAGE).putExtra(PickerConfig.SHOW_CAMERA, true)
        val (activity, grid) = start(intent)
        // SHOW_CAMERA adds a camera tile at position 0, raising three images to four items.
        assertEquals(4, grid.adapter!!.itemCount)
        tap(grid, 0)
        val take = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TakePhotoActivity::class.java.name, take.intent.component!!.className)
        val camera = Robolectric.buildActivity(TakePhotoActivity::class.java, take.intent).setup().get()
        // TakePhotoActivity starts a capture intent whose EXTRA_OUTPUT is a content uri. The test
        // plays the camera app by writing 10 bytes through that uri and returning RESULT_OK with
        // no data.
        val capture = shadowOf(camera).nextStartedActivityForResult
        val output = capture.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        camera.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(10)) }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        // The picker's result path names a file holding exactly the 10 bytes written through the
        // capture uri.
        shadowOf(activity).receiveResult(take.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        assertEquals(10L, File(shadowOf(activity).resultIntent.getStringArrayListExtra(PickerConfig.EXTRA_PATH_RESULT)!!.single()).length())
    }

    @Test
    fun cropScreenSavesTheFramedPart() {
        val source = File(RuntimeEnvironment.getApplication().cacheDir, "source.png")
        val picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 30)) }
        FileOutputStream(source).use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // outPutX and outPutY are static on PickerConfig, so this 120 by 120 size applies to the
        // crop activity built next, although the source is 400 by 300.
        PickerConfig.outPutX = 120
        PickerConfig.outPutY = 120
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ImageCropActivity::class.java).putExtra("ImagePath", source.path)).setup().get()
        assertEquals(crop.getString(R.string.photo_crop), crop.findViewById<TextView>(R.id.tv_title).text.toString())
        crop.findViewById<TextView>(R.id.tv_right).performClick()
        // The test polls until the crop activity finishes, then reads the saved path from
        // EXTRA_CROP_PATH_RESULT.
        waitFor { crop.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        val saved = shadowOf(crop).resultIntent.getStringExtra(PickerConfig.EXTRA_CROP_PATH_RESULT)!!
        val out = BitmapFactory.decodeFile(saved)
        assertEquals(120, out.width)
        assertEquals(120, out.height)
        // Puts the static output size back to 1000 by 1000 so later tests do not see 120.
        PickerConfig.outPutX = 1000
        PickerConfig.outPutY = 1000
    }
}
