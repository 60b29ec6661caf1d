package cn.com.talletia.android.glide

/**
 * 图片加载选项
 */
class GlideOptions private constructor(builder: Builder) {
    val placeHolderResId = builder.placeHolderResId
    val errorResId = builder.errorResId
    val centerCrop = builder.centerCrop
    val circleCrop = builder.circleCrop
    val noDiskCache = builder.noDiskCache
    val noAnimate = builder.noAnimate

    class Builder {
        internal var placeHolderResId = 0
        internal var errorResId = 0
        internal var centerCrop = false
        internal var circleCrop = false
        internal var noDiskCache = false
        internal var noAnimate = false

        fun placeHolderResId(resId: Int) = apply { placeHolderResId = resId }
        fun errorResId(resId: Int) = apply { errorResId = resId }
        fun centerCrop() = apply { centerCrop = true }
        fun circleCrop() = apply { circleCrop = true }
        fun noDiskCacheEnable() = apply { noDiskCache = true }
        fun dontAnimate() = apply { noAnimate = true }
        fun build() = GlideOptions(this)
    }
}
