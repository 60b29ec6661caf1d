package cn.com.talletia.zui.widgets.imagepicker.data

import android.content.Context
import android.provider.MediaStore
import cn.com.talletia.zui.R

/** Images and videos. */
class MediaLoader(context: Context, callback: DataCallback) : MediaStoreLoader(
    context, callback, MediaStore.Files.getContentUri("external"),
    "$IMAGES OR $VIDEOS", context.getString(R.string.all_dir_name)
)
