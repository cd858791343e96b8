package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. An application (AID) for the EMV kernel.
 */
public class AidV2 {
    public byte[] aid;
    public byte[] floorLimit;
    public byte[] termOfflineFloorLmt;
    public byte selFlag;
    public byte[] TACDefault;
    public byte[] TACOnline;
    public byte[] TACDenial;
    public byte[] dDOL;
    public byte[] threshold;
    public byte maxTargetPer;
    public byte targetPer;
    public byte[] termClssOfflineFloorLmt;
    public byte[] termClssLmt;
    public byte[] cvmLmt;
    public byte[] riskManData;
    public byte rMDLen;
    public byte[] version;
    public byte[] AcquierId;
    public byte[] tDOL;
    public byte[] merchCateCode;
    public byte[] merchId;
    public byte[] referCurrCode;
    public byte referCurrExp;
    public byte[] merchName;
    public byte[] termId;
}
