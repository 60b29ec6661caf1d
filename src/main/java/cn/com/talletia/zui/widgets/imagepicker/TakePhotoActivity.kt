/*
 * Launches the camera app to write one photo into a file this activity creates, then turns the
 * outcome into a single-item picker result. The file's path is saved across recreation, so a
 * restored activity waits for the camera result instead of launching the camera again.
 */
package cn.com.talletia.zui.widgets.imagepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import cn.com.talletia.zui.widgets.imagepicker.entity.Media
import java.io.File

/**
 * Has the camera app take one photo into a new file, then answers RESULT_OK with that photo as
 * select_result, or RESULT_CANCELED.
 */
class TakePhotoActivity : AppCompatActivity() {

    private var photo: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photo = savedInstanceState?.getString(KEY_PHOTO)?.let { File(it) }
        if (photo == null) {
            // getExternalFilesDir returns null when external storage is unavailable, so the app's
            // internal files directory is used in that case.
            val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir
            dir.mkdirs()
            val file = File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
            photo = file
            val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
            startActivityForResult(capture, REQUEST_TAKE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PHOTO, photo?.absolutePath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = photo
        // The photo counts only when the camera reported success and the file exists; anything
        // else answers RESULT_CANCELED.
        if (requestCode == REQUEST_TAKE && resultCode == Activity.RESULT_OK && file != null && file.exists()) {
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
            // The time is in seconds (millis / 1000), and the folder name is the parent
            // directory's name.
            val media = Media(file.absolutePath, file.name, System.currentTimeMillis() / 1000, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                file.length(), 0, file.parentFile?.name ?: "")
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(PickerConfig.EXTRA_RESULT, arrayListOf(media)))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        const val REQUEST_TAKE = 1
        const val KEY_PHOTO = "photo"
    }
}
