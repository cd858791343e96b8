package com.landeren.sbridge;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hex and BER-TLV helpers of the bridge.
 */
public class TLVUtil {

    public static byte[] hexStr2Bytes(String hexStr) {
        return SunmiPosDeviceController.hexStr2Bytes(hexStr);
    }

    /** The first byte of the hex text. */
    public static byte hexStr2Byte(String hexStr) {
        return hexStr2Bytes(hexStr)[0];
    }

    public static String bytes2HexStr(byte[] bytes) {
        return SunmiPosDeviceController.bytes2HexStr(bytes);
    }

    /**
     * Tag (uppercase hex) to TLV for each tag of a flat TLV list, in list order. A list that
     * breaks off keeps the tags read before the break.
     */
    public static Map<String, TLV> buildTLVMap(String hexStr) {
        Map<String, TLV> map = new LinkedHashMap<>();
        byte[] b = hexStr2Bytes(hexStr);
        int i = 0;
        while (i < b.length) {
            int tagStart = i;
            if ((b[i++] & 0x1F) == 0x1F) {
                while (i < b.length && (b[i++] & 0x80) != 0) {
                }
            }
            if (i >= b.length) {
                break;
            }
            String tag = bytes2HexStr(Arrays.copyOfRange(b, tagStart, i));
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len - 0x80;
                len = 0;
                for (int k = 0; k < n && i < b.length; k++) {
                    len = (len << 8) | (b[i++] & 0xFF);
                }
            }
            if (i + len > b.length) {
                break;
            }
            map.put(tag, new TLV(tag, len, bytes2HexStr(Arrays.copyOfRange(b, i, i + len))));
            i += len;
        }
        return map;
    }
}
