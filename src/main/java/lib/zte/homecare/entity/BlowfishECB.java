package lib.zte.homecare.entity;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode with PKCS5 padding, keyed with the server key. encryptWithServer hides a
 * user name on the way to the cloud, as Base64 without line breaks.
 */
public class BlowfishECB {
    public final byte[] key;

    public BlowfishECB(String key) {
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    public String encryptWithServer(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "Blowfish"));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
