package cn.com.talletia.framework.data.extension

/**
 * The result of a condition that may carry data ([Success]).
 */
sealed class BooleanExt<out T>
