package com.sunmi.pay.hardware.aidlv2.bean;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. An application the card offers, handed to the app when it must choose one.
 */
public class EMVCandidateV2 {
}
