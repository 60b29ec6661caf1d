/*
 * MD5 of a string's UTF-8 bytes, written as two lower-case hex digits per byte; digest is another
 * name for md5Hex.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex text.
 */
public class DigestUtils {
    public static String md5Hex(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String digest(String text) {
        return md5Hex(text);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // b & 0xff turns the signed byte into 0..255, so byte -1 prints as ff and byte 10 as 0a.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
