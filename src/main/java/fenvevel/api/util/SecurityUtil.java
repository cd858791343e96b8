package fenvevel.api.util;

import java.util.Base64;

/**
 * Encoding helpers for the messages the terminal ciphers.
 */
public class SecurityUtil {

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Pads the message hex with "00" on the right to whole 8-byte blocks, as the device's 3DES
     * needs; msg_l keeps the length before padding.
     */
    public String rightPadMessage(String hex) {
        StringBuilder sb = new StringBuilder(hex);
        while (sb.length() % 16 != 0) {
            sb.append('0');
        }
        return sb.toString();
    }
}
