package com.landeren.sbridge;

/**
 * One tag of a TLV list: its tag, length in bytes and value, in hex.
 */
public class TLV {

    private final String tag;
    private final int length;
    private final String value;

    public TLV(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return tag + "(" + length + ")=" + value;
    }
}
