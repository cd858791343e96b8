package standin;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN support: the 3DES the stand-ins share (ECB without an IV, CBC with one; a single
 * length key K is used as KKK, a double-length key K1K2 as K1K2K1).
 */
public class Des3 {

    public static byte[] crypt(int mode, byte[] key, byte[] data, byte[] iv) throws Exception {
        byte[] k = Arrays.copyOf(key, 24);
        if (key.length < 24) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        if (key.length == 8) {
            System.arraycopy(key, 0, k, 8, 8);
        }
        Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
        } else {
            cipher.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }
}
