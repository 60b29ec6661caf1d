package cn.com.talletia.zui.widgets.imagepicker.data

import android.content.Context
import android.provider.MediaStore
import cn.com.talletia.zui.R

/** Images only. */
class ImageLoader(context: Context, callback: DataCallback) : MediaStoreLoader(
    context, callback, MediaStore.Files.getContentUri("external"), IMAGES, context.getString(R.string.all_image)
)
