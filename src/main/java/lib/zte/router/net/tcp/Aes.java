package lib.zte.router.net.tcp;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 for the router's encrypted TCP link. The key and IV are this build's own,
 * made for it (the router stand-in uses the same ones).
 */
public class Aes {

    public static final byte[] KEY = {
            (byte) 0x5a, (byte) 0x91, (byte) 0x2e, (byte) 0xc7, (byte) 0x08, (byte) 0x6b, (byte) 0xf3, (byte) 0x14,
            (byte) 0xad, (byte) 0x3f, (byte) 0x72, (byte) 0xe9, (byte) 0x41, (byte) 0xb6, (byte) 0x0d, (byte) 0x98};
    public static final byte[] IV = {
            (byte) 0x13, (byte) 0x57, (byte) 0x9b, (byte) 0xdf, (byte) 0x24, (byte) 0x68, (byte) 0xac, (byte) 0xe0,
            (byte) 0x31, (byte) 0x75, (byte) 0xb9, (byte) 0xfd, (byte) 0x42, (byte) 0x86, (byte) 0xca, (byte) 0x0e};

    public static byte[] encrypt(byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
    }

    /** Throws unless data is a whole message. */
    public static byte[] decrypt(byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    public static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
