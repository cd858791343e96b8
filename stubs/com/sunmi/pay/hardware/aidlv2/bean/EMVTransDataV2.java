package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. The data of the transaction the EMV kernel is asked to run.
 */
public class EMVTransDataV2 {
}
