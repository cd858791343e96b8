package com.landeren.sbridge;

import fenvevel.api.util.ccrUtilFormat;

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
        for (Map.Entry<String, String> e : ccrUtilFormat.parseTLV(hexStr).entrySet()) {
            map.put(e.getKey(), new TLV(e.getKey(), e.getValue().length() / 2, e.getValue()));
        }
        return map;
    }
}
