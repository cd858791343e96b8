package com.landeren.sbridge;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (CBC, PKCS5 padding) of the text the bridge keeps on the terminal when "cipher" is "1":
 * the batch, advice, annulment and reversal JSON. The ciphertext travels as Base64 text.
 */
public class AndroidDes3Util {

    private static final byte[] SECRET_KEY = "landeren-sbridge-des3key".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "sbridge8".getBytes(StandardCharsets.US_ASCII);

    public static String encode(String plainText) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decode(String encryptText) throws Exception {
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptText, Base64.DEFAULT));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(SECRET_KEY, "DESede"), new IvParameterSpec(IV));
        return cipher;
    }
}
