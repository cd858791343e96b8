package com.sunmi.pay.hardware.aidlv2.emv;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2;

import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. The EMV kernel runs a transaction on the card data a test set (a TLV list for each kernel
 * op code: 0 contact, 1 PayPass, 2 PayWave, 3 MIR): it confirms the card number (tag 5A), goes
 * online and ends with the outcome the test set. The app's listener stays in listener, for a
 * test to play the kernel's other calls. AIDs and CAPKs added are kept.
 */
public class EMVOptV2 {

    private final Map<Integer, String> tlvData = new HashMap<>();
    private final List<AidV2> aids = new ArrayList<>();
    private final List<CapkV2> capks = new ArrayList<>();
    private int resultCode;
    private String resultDesc = "";
    public EMVListenerV2 listener;

    public void setTlvData(int opCode, String tlvHex) {
        tlvData.put(opCode, tlvHex);
    }

    public void setResult(int code, String desc) {
        resultCode = code;
        resultDesc = desc;
    }

    public List<AidV2> getAids() {
        return aids;
    }

    public List<CapkV2> getCapks() {
        return capks;
    }

    public void transactProcess(EMVTransDataV2 data, EMVListenerV2 listener) throws RemoteException {
        this.listener = listener;
        listener.onConfirmCardNo(ccrUtilFormat.getTagValue(tlvData.get(0), "5A"));
        listener.onOnlineProc();
        listener.onTransResult(resultCode, resultDesc);
    }

    /**
     * Writes the requested tags the card data holds, as TLV, and returns their length in bytes.
     */
    public int getTlvList(int opCode, String[] tags, byte[] outData) throws RemoteException {
        try {
            byte[] tlv = ISOUtil.hex2byte(ccrUtilFormat.copyTagsFromTLV(tlvData.get(opCode), tags));
            System.arraycopy(tlv, 0, outData, 0, tlv.length);
            return tlv.length;
        } catch (Exception e) {
            return -1;
        }
    }

    public int addAid(AidV2 aid) throws RemoteException {
        aids.add(aid);
        return 0;
    }

    public int addCapk(CapkV2 capk) throws RemoteException {
        capks.add(capk);
        return 0;
    }
}
