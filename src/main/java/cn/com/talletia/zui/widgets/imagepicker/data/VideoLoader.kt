package cn.com.talletia.zui.widgets.imagepicker.data

import android.content.Context
import android.provider.MediaStore
import cn.com.talletia.zui.R

/** Videos only. */
class VideoLoader(context: Context, callback: DataCallback) : MediaStoreLoader(
    context, callback, MediaStore.Files.getContentUri("external"), VIDEOS, context.getString(R.string.all_video)
)
