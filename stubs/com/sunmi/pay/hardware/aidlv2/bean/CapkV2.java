package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. A certification authority public key for the EMV kernel.
 */
public class CapkV2 {
    public byte[] rid;
    public byte index;
    public byte hashInd;
    public byte arithInd;
    public byte[] modul;
    public byte[] exponent;
    public byte[] expDate;
    public byte[] checkSum;
}
