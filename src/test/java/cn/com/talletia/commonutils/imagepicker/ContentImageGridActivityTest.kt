/*
 * Drives the image picker grid against FakeMediaStore, which holds three images in two folders
 * plus one video. start() polls the main looper until the grid has an adapter, then lays the grid
 * out at a fixed size so view holders exist for pick() and findViewHolderForAdapterPosition.
 * Selections are counted in ImagePicker.INSTANCE. Flows that go through a second screen (preview,
 * crop, camera) work in three steps: take the recorded start intent, build that activity from it,
 * then return its result to the grid with receiveResult. Results are read from the shadow's result
 * code and intent.
 */
package cn.com.talletia.commonutils.imagepicker

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import cn.com.talletia.app.base.R
import cn.com.talletia.commonutils.imagepicker.bean.ImageItem
import cn.com.talletia.commonutils.imagepicker.ui.ContentImageGridActivity
import cn.com.talletia.commonutils.imagepicker.ui.ImageCropActivity
import cn.com.talletia.commonutils.imagepicker.ui.ImagePreviewActivity
import cn.com.talletia.commonutils.imagepicker.view.SuperCheckBox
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentImageGridActivityTest {

    @Before
    fun media() {
        // Each test gets a newly filled media provider, so inserts and row ids do not carry over
        // between tests.
        FakeMediaStore.install()
        // FileProvider keeps the roots it read for the life of the process, and each test has new folders.
        ReflectionHelpers.setStaticField(FileProvider::class.java, "sCache", HashMap<String, Any>())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Up to 3000 rounds of 10 ms (about 30 seconds); the return inside repeat leaves start()
     * itself, because repeat is inline.
     */
    private fun start(intent: Intent): ContentImageGridActivity {
        val activity = Robolectric.buildActivity(ContentImageGridActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (grid.adapter != null) return activity.also { relayout(grid) }
            Thread.sleep(10)
        }
        throw AssertionError("images never loaded")
    }

    /**
     * Robolectric does not lay views out by itself, so the grid is measured and laid out by hand
     * at 1000 by 2000 pixels. Without this pass, no holders are bound and the !! in pick() fails.
     */
    private fun relayout(grid: RecyclerView) {
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1000, 2000)
    }

    private fun grid(activity: ContentImageGridActivity) = activity.findViewById<RecyclerView>(R.id.mRecyclerView)

    /**
     * Clicking the checkbox toggles that image in or out of the selection; the position must
     * belong to a holder that has been laid out.
     */
    private fun pick(activity: ContentImageGridActivity, position: Int) =
        grid(activity).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<SuperCheckBox>(R.id.cbCheck).performClick()

    @Test
    fun multiSelectByFolderWithOriginalSize() {
        val activity = start(Intent(RuntimeEnvironment.getApplication(), ContentImageGridActivity::class.java).putExtra("CAMERA", false))
        // Three items: the images query leaves out the video, and with CAMERA false there is no
        // camera tile.
        assertEquals(3, grid(activity).adapter!!.itemCount)
        assertEquals("All images", activity.findViewById<TextView>(R.id.mBtnDir).text.toString())

        activity.findViewById<TextView>(R.id.mBtnDir).performClick()
        val folders = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // Item 1 of the folder list is Screenshots, which holds only c.jpg, so the grid drops to
        // one item.
        shadowOf(folders).performItemClick(1)
        assertEquals("Screenshots", activity.findViewById<TextView>(R.id.mBtnDir).text.toString())
        assertEquals(1, grid(activity).adapter!!.itemCount)
        // The adapter content has just changed, so the grid is laid out again before the holder at
        // position 0 is used.
        relayout(grid(activity))
        pick(activity, 0)
        // The label shows the selected count (1) and the limit (9).
        assertEquals(activity.getString(R.string.select_complete, "1", "9"), activity.findViewById<TextView>(R.id.mBtnOk).text.toString())
        activity.findViewById<CompoundButton>(R.id.mBtnOrigin).isChecked = true
        // c.jpg was stored with size 3000, and the original-size label shows a figure containing
        // 3.0 once it is checked.
        assertTrue(activity.findViewById<CompoundButton>(R.id.mBtnOrigin).text.contains("3.0"))

        activity.findViewById<TextView>(R.id.mBtnOk).performClick()
        val result = shadowOf(activity).resultIntent
        assertEquals(ImagePicker.RESULT_CODE_ITEMS, shadowOf(activity).resultCode)
        val items = result.getParcelableArrayListExtra<ImageItem>(ImagePicker.EXTRA_RESULT_ITEMS)!!
        assertEquals(listOf("/sdcard/Pictures/Screenshots/c.jpg"), items.map { it.path })
        assertTrue(result.getBooleanExtra(ImagePicker.EXTRA_IS_ORIGIN, false))
    }

    @Test
    fun anImagePickedAndUnpickedLosesItsMask() {
        val activity = start(Intent(RuntimeEnvironment.getApplication(), ContentImageGridActivity::class.java).putExtra("CAMERA", false))
        pick(activity, 0)
        // A second click on the same image removes it, so the count returns to 0 and the selection
        // mask is hidden again.
        pick(activity, 0)
        assertEquals(0, ImagePicker.INSTANCE.selectImageCount)
        assertEquals(android.view.View.GONE, grid(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.mask).visibility)
    }

    @Test
    fun previewKeepsTheSelectionAndTheOriginalSizeChoice() {
        val activity = start(Intent(RuntimeEnvironment.getApplication(), ContentImageGridActivity::class.java))
        pick(activity, 1)
        activity.findViewById<TextView>(R.id.mBtnPre).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ImagePreviewActivity::class.java.name, request.intent.component!!.className)
        // The preview is built from the intent the grid recorded. Its title "1/1" and checked box
        // show that it received the one selected image.
        val preview = Robolectric.buildActivity(ImagePreviewActivity::class.java, request.intent).setup().get()
        assertEquals("1/1", preview.findViewById<TextView>(R.id.tv_preview_title).text.toString())
        assertTrue(preview.findViewById<CompoundButton>(R.id.cb_preview_check).isChecked)
        preview.findViewById<CompoundButton>(R.id.cb_preview_origin).isChecked = true
        // Going back sets the preview's result. Passing that result to the grid carries the
        // original-size choice back to mBtnOrigin.
        preview.onBackPressed()
        shadowOf(activity).receiveResult(request.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        assertTrue(activity.findViewById<CompoundButton>(R.id.mBtnOrigin).isChecked)
        assertEquals(1, ImagePicker.INSTANCE.selectImageCount)
    }

    @Test
    fun selectionPastTheLimitIsRefused() {
        // Nine preselected images passed as IMAGES already fill the limit of 9, so any further
        // pick is over it.
        val nine = ArrayList((1..9).map { n -> ImageItem().apply { path = "/sdcard/old/$n.jpg" } })
        val activity = start(Intent(RuntimeEnvironment.getApplication(), ContentImageGridActivity::class.java).putExtra("IMAGES", nine))
        pick(activity, 0)
        assertEquals(9, ImagePicker.INSTANCE.selectImageCount)
        // The refused pick leaves its checkbox unchecked, and a select_limit toast names the
        // limit.
        assertFalse(grid(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<SuperCheckBox>(R.id.cbCheck).isChecked)
        assertEquals(activity.getString(R.string.select_limit, "9"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun singleModeReturnsTheTappedImageBesideTheCameraTile() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ContentImageGridActivity::class.java)
            .putExtra("SINGLE_MODE", true).putExtra("CAMERA", true)
        val activity = start(intent)
        // With the camera tile at position 0 there are four items, so position 1 is the newest
        // image, c.jpg.
        assertEquals(4, grid(activity).adapter!!.itemCount)
        grid(activity).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.iv_thumb).performClick()
        val items = shadowOf(activity).resultIntent.getParcelableArrayListExtra<ImageItem>(ImagePicker.EXTRA_RESULT_ITEMS)!!
        assertEquals(listOf("/sdcard/Pictures/Screenshots/c.jpg"), items.map { it.path })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun takeModeReturnsThePhotoThatTheCameraWroteThroughItsContentUri() {
        // The TAKE extra starts the capture during setup, so the camera permission is granted
        // before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(ContentImageGridActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ContentImageGridActivity::class.java).putExtra("TAKE", true)).setup().get()
        val capture = shadowOf(activity).nextStartedActivityForResult
        val output = capture.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        // Writes 10 bytes through the content uri, as a camera app would. The returned item's path
        // then points at a file holding exactly those 10 bytes.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(10)) }
        shadowOf(activity).receiveResult(capture.intent, android.app.Activity.RESULT_OK, null)
        val items = shadowOf(activity).resultIntent.getParcelableArrayListExtra<ImageItem>(ImagePicker.EXTRA_RESULT_ITEMS)!!
        assertEquals(10L, java.io.File(items.single().path!!).length())
    }

    @Test
    fun singleModeWithCropGoesThroughTheCropStep() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ContentImageGridActivity::class.java)
            .putExtra("SINGLE_MODE", true).putExtra("CROP", true)
        val activity = start(intent)
        // Without a camera tile, position 2 is the oldest image, a.jpg.
        grid(activity).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.iv_thumb).performClick()
        val cropIntent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ImageCropActivity::class.java.name, cropIntent.intent.component!!.className)

        val crop = Robolectric.buildActivity(ImageCropActivity::class.java, cropIntent.intent).setup().get()
        // The crop screen starts a further activity with the image path and reads the cropped path
        // back from extra_crop_path_result; the reply given here stands for that activity.
        val zuiCrop = shadowOf(crop).nextStartedActivityForResult
        assertEquals("/sdcard/DCIM/Camera/a.jpg", zuiCrop.intent.getStringExtra("ImagePath"))
        shadowOf(crop).receiveResult(zuiCrop.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra("extra_crop_path_result", "/cache/ImagePicker/cropTemp/IMG_1.jpg"))
        assertEquals(ImagePicker.RESULT_CODE_ITEMS, shadowOf(crop).resultCode)
        val cropped = shadowOf(crop).resultIntent.getParcelableArrayListExtra<ImageItem>(ImagePicker.EXTRA_RESULT_ITEMS)!!
        assertEquals("/cache/ImagePicker/cropTemp/IMG_1.jpg", cropped.single().path)

        // The crop result is passed back to the grid, which finishes with the same result code.
        shadowOf(activity).receiveResult(cropIntent.intent, ImagePicker.RESULT_CODE_ITEMS, shadowOf(crop).resultIntent)
        assertEquals(ImagePicker.RESULT_CODE_ITEMS, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
