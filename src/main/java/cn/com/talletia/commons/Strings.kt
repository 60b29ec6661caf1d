package cn.com.talletia.commons

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HmacSHA1 of this text with [key], Base64 without line breaks.
 */
fun String.encryptHmacSha1(key: String): String {
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
    return Base64.encodeToString(mac.doFinal(toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
}

/**
 * The current time in [pattern].
 */
fun getCurrentTime(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
