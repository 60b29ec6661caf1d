package cn.com.talletia.android.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES 加解密, Base64 text. encode/decode: AES/ECB with the key's UTF-8 bytes cut or zero-padded to
 * 16 bytes; decodeWithVector: AES/CBC with the key's bytes as they are and a 16-byte vector.
 */
object AESFactory {

    private fun key16(key: String) = SecretKeySpec(key.toByteArray(Charsets.UTF_8).copyOf(16), "AES")

    fun encode(text: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key16(key))
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decode(text: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key16(key))
        return String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    /** null when the text can't be decrypted with this key and vector. */
    @JvmStatic
    fun decodeWithVector(text: String, key: String, vector: String): String? = try {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(vector.toByteArray(Charsets.UTF_8)))
        String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }
}
