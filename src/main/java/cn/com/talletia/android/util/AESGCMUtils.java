/*
 * Encrypts and decrypts UTF-8 text with AES in GCM mode, packing the result as one Base64 string.
 * aesGcmEncrypt draws a fresh random IV from generateIV, encrypts, and prepends that 12-byte IV to
 * the ciphertext. aesGcmDecrypt reverses this by splitting the first 12 decoded bytes back off as
 * the IV. Both methods must therefore use the same IV length, the same 128-bit tag length and the
 * same key string.
 */
package cn.com.talletia.android.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESGCMUtils {

    public static final String TAG = "AESGCMUtils";
    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";

    // 一般使用12字节的IV，也可使用更长的IV
    public static final int IV_LENGTH = 12;

    // 解密
    public static String aesGcmDecrypt(String encryptedContent, String pkey) throws Exception {
        // AES accepts only 16, 24 or 32 key bytes, so any other length makes cipher.init throw
        // InvalidKeyException.
        SecretKeySpec secretKey = new SecretKeySpec(pkey.getBytes(), ALGORITHM);
        byte[] decode = Base64.decode(encryptedContent, Base64.DEFAULT);

        // 提取IV和加密数据
        byte[] iv = new byte[IV_LENGTH];
        // The decoded layout is IV then ciphertext with the 16-byte GCM tag at its end. Input
        // shorter than 12 decoded bytes gives a negative size here and throws.
        byte[] cipherText = new byte[decode.length - IV_LENGTH];

        System.arraycopy(decode, 0, iv, 0, IV_LENGTH);
        System.arraycopy(decode, IV_LENGTH, cipherText, 0, cipherText.length);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        GCMParameterSpec gmcSpec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gmcSpec);

        // 解密数据
        byte[] plainBytes = cipher.doFinal(cipherText);

        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    // 加密
    public static String aesGcmEncrypt(String content, String pkey) throws Exception {
        Log.d(TAG, "aesGcmEncrypt");
        SecretKeySpec secretKey = new SecretKeySpec(pkey.getBytes(), ALGORITHM);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);

        // A new IV per call keeps two encryptions of the same text with one key from repeating the
        // same IV.
        byte[] iv = generateIV();
        GCMParameterSpec gmcSpec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gmcSpec);

        byte[] encryptedBytes = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));

        // The output is 12 IV bytes, then the encrypted bytes, which include the tag. For a 5-byte
        // plaintext that is 12 + 5 + 16 = 33 bytes before Base64.
        byte[] encrypt = new byte[IV_LENGTH + encryptedBytes.length];
        // 将IV和加密内容合并
        System.arraycopy(iv, 0, encrypt, 0, IV_LENGTH);
        System.arraycopy(encryptedBytes, 0, encrypt, (iv.length), encryptedBytes.length);

        return Base64.encodeToString(encrypt, Base64.DEFAULT);
    }

    public static byte[] generateIV() {
        byte[] iv = new byte[IV_LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return iv;
    }

    /**
     * 格式化字符串为AES-256需要的长度
     * @param initKey 初始秘钥
     * @return 格式化后的秘钥
     */
    public static String aes256Key(String initKey){
        // Left-pads to 32 characters with spaces, then turns every space into '0', including
        // spaces inside the key. For example "abc" becomes 29 zeros followed by "abc". Keys of 32
        // or more characters pass through unchanged.
        return String.format("%32s", initKey).replace(" ", "0");
    }
}
