package cn.com.talletia.android.util

/**
 * Key of the answers that the app hands to other apps (CheckContentProvider). Made here: the
 * product's own key is not part of this tree.
 */
const val PROVIDER_KEY = "talletia-check-provider"

/**
 * AES-GCM encryption of [content] (see [AESGCMUtils.aesGcmEncrypt]): Base64 of IV, ciphertext and tag.
 */
fun encrypt(content: String, key: String = AESGCMUtils.aes256Key(PROVIDER_KEY)): String =
    AESGCMUtils.aesGcmEncrypt(content, key)
