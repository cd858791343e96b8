package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. The PIN pad's settings: the card number that goes into the PIN block.
 */
public class PinPadConfigV2 {

    private byte[] pan;

    /** The 12 rightmost PAN digits without the check digit, as ASCII. */
    public void setPan(byte[] pan) {
        this.pan = pan;
    }

    public byte[] getPan() {
        return pan;
    }
}
