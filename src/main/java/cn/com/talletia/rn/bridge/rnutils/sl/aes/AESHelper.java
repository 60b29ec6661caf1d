/*
 * Wraps the shared AES factory with the key from getBlowfishKey, returning an empty string instead
 * of throwing when either direction fails.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.aes;

import cn.com.talletia.android.util.AESFactory;

import lib.zte.homecare.znative.ZTELib;

/**
 * 描述：AES加解密算法工具类
 **/
public class AESHelper {
    /**
     * Both methods are synchronized on the class, so decode and encode never run at once; any
     * exception, including from fetching the key, is logged and yields an empty string.
     */
    public synchronized static String decode(String ciphertext) {
        String decodeResult = "";
        try {
            decodeResult = AESFactory.INSTANCE.decode(ciphertext, ZTELib.getInstence().getBlowfishKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodeResult;
    }

    public synchronized static String encode(String cleartext) {
        String encodeResult = "";
        try {
            encodeResult = AESFactory.INSTANCE.encode(cleartext, ZTELib.getInstence().getBlowfishKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodeResult;
    }
}
