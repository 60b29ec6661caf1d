package cn.com.talletia.android.glide

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * 图片加载 (Glide)
 */
object GlideUtils {

    fun loadImage(context: Context, url: String?, imageView: ImageView, options: GlideOptions) {
        var request = RequestOptions()
        if (options.placeHolderResId != 0) request = request.placeholder(options.placeHolderResId)
        if (options.errorResId != 0) request = request.error(options.errorResId)
        if (options.centerCrop) request = request.centerCrop()
        if (options.circleCrop) request = request.circleCrop()
        if (options.noDiskCache) request = request.diskCacheStrategy(DiskCacheStrategy.NONE)
        if (options.noAnimate) request = request.dontAnimate()
        Glide.with(context).load(url).apply(request).into(imageView)
    }

    fun loadImage(context: Context, resId: Int, imageView: ImageView) {
        Glide.with(context).load(resId).into(imageView)
    }

    fun clearMemoryCache(context: Context) {
        Glide.get(context).clearMemory()
    }
}
