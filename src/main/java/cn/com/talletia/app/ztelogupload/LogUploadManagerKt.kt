@file:JvmName("LogUploadManagerKt")

package cn.com.talletia.app.ztelogupload

/**
 * 上传日志超时
 */
const val uploadTimeout = 75L
