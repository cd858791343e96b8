/*
 * Connects a host app to a payment terminal's card reader, EMV kernel, PIN pad, security module
 * and printer, and runs host messaging through LibOps. Device events arrive on SDK callback
 * objects held in fields, and each is forwarded to the SunmiPosUtilsCallback given to the
 * constructor. Most results, host replies included, go back through that listener rather than a
 * return value. The host operations read the shared libConf and secObj, which only SetsIsoBridge
 * sets, so it must run first. Each operation builds a message with a LibOps msj_* call, wraps it
 * in getMsg (encrypted and checksummed when config "cipher" is "1"), sends it with the matching
 * LibOps call and parses the JSON reply. A sale's result carries the reversal, void and advice
 * payloads that autoRevLib or revLib, rollbackLib and advLib later take as input.
 */
package com.landeren.sbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import androidx.annotation.RequiresApi;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2;
import com.sunmi.pay.hardware.aidlv2.bean.PinPadConfigV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadListenerV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallbcak;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import fenvevel.api.LibOps;
import fenvevel.api.util.SendSimpleMail;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep state between calls: libConf, secObj and libOps set by one call are read by later
 * ones, so a whole session should go through one instance.
 */
public class SunmiPosDeviceController {
    /**
     * Receives every forwarded device event and operation result. It is set once in the
     * constructor and dereferenced without null checks, so it must be non-null before any callback
     * fires.
     */
    private SunmiPosUtilsCallback listener;
    /**
     * Holds the entries last loaded by getsEFTSECInfo; each call replaces it.
     */
    private List<MapBean> list = null;
    /**
     * Built from libConf by confLibOps. Every host operation first rebuilds it if it is still
     * null, so a LibOps instance is created at most once per configuration unless SetsIsoBridge
     * runs again.
     */
    private LibOps libOps;
    /**
     * Created on the first getTms call only; host and key passed to later getTms calls are
     * ignored.
     */
    private SunmiTmsController tmsController;
    private SendSimpleMail sendMail;
    /**
     * JSON configuration text from SetsIsoBridge. The host operations parse it again on every call
     * and read the keys "cipher", "ivect", "index", "KIN" and "TPDU" with getString, so a missing
     * key throws JSONException.
     */
    private String libConf;
    /**
     * Security module used by getMsg, revLib and autoRevLib for message encryption and by
     * getKeyInfo for key check values; null until SetsIsoBridge supplies it.
     */
    private SecurityOptV2 secObj;
    /**
     * Card detection callback passed to checkCard; each detection kind is forwarded unchanged to
     * its own listener method.
     */
    private CheckCardCallbackV2 mCheckCardCallback = new CheckCardCallbackV2Wrapper() {

        @Override
        public void findMagCard(Bundle info) throws RemoteException {
            listener.onHFindMagCard(info);
        }

        @Override
        public void findICCard(String atr) throws RemoteException {
            listener.onHFindICCard(atr);
        }

        @Override
        public void findRFCard(String uuid) throws RemoteException {
            listener.onHFindRFCard(uuid);
        }

        @Override
        public void onError(int code, String message) throws RemoteException {
            // Errors are flattened into one string, e.g. message "timeout" with code -1 becomes
            // "onError:timeout -- -1".
            String rError = "onError:" + message + " -- " + code;
            listener.onHFindError(rError);
        }
    };

    /**
     * Kernel callback for transactProcess; every step of the EMV flow is passed straight to the
     * listener method of the same name with an "H" prefix, arguments untouched.
     */
    private EMVListenerV2 mEMVListener = new EMVListenerV2.Stub() {

        @Override
        public void onWaitAppSelect(List<EMVCandidateV2> appNameList, boolean isFirstSelect) throws RemoteException {
            listener.onHWaitAppSelect(appNameList, isFirstSelect);
        }

        @Override
        public void onAppFinalSelect(String tag9F06value) throws RemoteException {
            listener.onHAppFinalSelect(tag9F06value);
        }

        @Override
        public void onConfirmCardNo(String cardNo) throws RemoteException {
            listener.onHConfirmCardNo(cardNo);
        }

        @Override
        public void onRequestShowPinPad(int pinType, int remainTime) throws RemoteException {
            listener.onHRequestShowPinPad(pinType, remainTime);
        }

        @Override
        public void onRequestSignature() throws RemoteException {
            listener.onHRequestSignature();
        }

        @Override
        public void onCertVerify(int certType, String certInfo) throws RemoteException {
            listener.onHCertVerify(certType, certInfo);
        }

        @Override
        public void onOnlineProc() throws RemoteException {
            listener.onHOnlineProc();
        }

        @Override
        public void onCardDataExchangeComplete() throws RemoteException {
            listener.onHCardDataExchangeComplete();

        }

        @Override
        public void onTransResult(int code, String desc) throws RemoteException {

            listener.onHTransResult(code, desc);
        }

        @Override
        public void onConfirmationCodeVerified() throws RemoteException {
            listener.onHConfirmationCodeVerified();
        }

        @Override
        public void onRequestDataExchange(String cardNo) throws RemoteException {
            listener.onHRequestDataExchange(cardNo);
        }

        @Override
        public void onTermRiskManagement() throws RemoteException {
            listener.onHTermRiskManagement();
        }

        @Override
        public void onPreFirstGenAC() throws RemoteException {
            listener.onHPreFirstGenAC();
        }

        @Override
        public void onDataStorageProc(String[] containerID, String[] containerContent) throws RemoteException {
            listener.onHDataStorageProc(containerID, containerContent);
        }
    };
    /**
     * PIN pad callback registered by initPinPad; results reach the listener on the SDK's callback
     * thread.
     */
    private PinPadListenerV2 mPinPadListener = new PinPadListenerV2.Stub() {

        @Override
        public void onPinLength(int len) {
            listener.onHPinLength(len);
        }

        @Override
        public void onConfirm(int i, byte[] bytes) {
            // The PIN block bytes are turned into uppercase hex before forwarding, e.g. {0x12,
            // 0xAB} becomes "12AB".
            String pinBlock = TLVUtil.bytes2HexStr(bytes);
            listener.onHPinConfirm(i, pinBlock);
        }

        @Override
        public void onCancel() {
            listener.onHPinCancel();
        }

        @Override
        public void onError(int i) {
            listener.onHPinError(i);
        }
    };
    /**
     * One shared print-result callback. Every print call in this class passes it, and
     * getInnerResultCallbcak hands it out, so all those results arrive at the same four listener
     * methods and cannot be told apart by caller.
     */
    private InnerResultCallbcak innerResultCallbcak = new InnerResultCallbcak() {
        @Override
        public void onRunResult(boolean isSuccess) {
            listener.onHPrintRunResult(isSuccess);
        }

        @Override
        public void onReturnString(String result) {
            listener.onHPrintReturnString(result);
        }

        @Override
        public void onRaiseException(int code, String msg) {
            listener.onHPrintRaiseException(code, msg);
        }

        @Override
        public void onPrintResult(int code, String msg) {

            listener.onHPrintResultResponse(code, msg);
        }
    };

    /**
     * The listener is stored as given; it is used by every callback field above, so it must be set
     * before any SDK call uses them.
     */
    public SunmiPosDeviceController(SunmiPosUtilsCallback event) {
        listener = event;
    }

    /**
     * Starts card detection for the given card type mask on the supplied reader; detections and
     * errors arrive asynchronously through mCheckCardCallback.
     */
    public void checkCard(ReadCardOptV2 mReadCardOptV2, int cardType) {
        try {

            // 60 is passed as the reader's timeout argument.
            mReadCardOptV2.checkCard(cardType, mCheckCardCallback, 60);

        } catch (Exception e) {
            e.printStackTrace();
            // A synchronous failure is reported through the same listener method as callback
            // errors, with the same "onError:" prefix but without the " -- code" suffix.
            listener.onHFindError("onError:" + e.getMessage());

        }
    }

    /**
     * Hands the transaction data to the kernel with mEMVListener, so the whole EMV flow then
     * proceeds through that listener's callbacks.
     */
    public void transactProcess(EMVTransDataV2 emvTransData, EMVOptV2 mEMVOptV2) {
        try {
            mEMVOptV2.transactProcess(emvTransData, mEMVListener);
        } catch (Exception e) {
            e.printStackTrace();
            // A local exception is reported as transaction result code -1 with the exception
            // message, which lets the listener use one path for kernel and local failures.
            listener.onHTransResult(-1, e.getMessage());

        }
    }

    /**
     * Sets the PAN on the PIN pad config and opens the pad, with results arriving on
     * mPinPadListener. Failures are only printed, and the listener is not told about them.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void initPinPad(PinPadConfigV2 pinPadConfig, PinPadOptV2 mPinPadOptV2, String cardNo) {

        try {
            System.out.println("initPinPad Mc !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! LIB----> ");
            // Takes the 12 digits before the last character of the card number, e.g. a 16-digit
            // number yields the characters at positions 3 to 14. A number shorter than 13
            // characters makes substring throw, which ends in the catch below.
            byte[] panBytes = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1).getBytes(StandardCharsets.US_ASCII);
            System.out.println("initPinPad panBytes hash !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! LIB----> " + panBytes.hashCode());
            pinPadConfig.setPan(panBytes);
            System.out.println("initPinPad pinPadConfig !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! LIB----> " + pinPadConfig.toString());
            // Must run after setPan so that the pad receives the PAN just set.
            mPinPadOptV2.initPinPad(pinPadConfig, mPinPadListener);
        } catch (Exception e) {
            System.out.println("initPinPad Error !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! LIB----> " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads a fixed set of EMV tags from the kernel after a transaction and returns them to the
     * listener as one hex TLV string.
     */
    public void getTlvData(int cardType, int appSelection, EMVOptV2 mEMVOptV2) {
        try {
            System.out.println("INIT getTlvData V2 new Contactless LIB TEST EXAMPLEPAY----> " + cardType + " - " + appSelection);
            String[] tagList = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F34", "9F33", "9F03", "9F5B", "9F1E", "84", "9F21", "9F35", "4F", "50", "57", "5A", "8E", "99", "9B", "5F20", "5F24", "5F25", "5F30", "5F34", "9F01", "9F06", "9F07", "9F09", "9F0D", "9F0E", "9F0F", "9F16", "9F1C", "9F39", "9F40", "9F41", "9F45", "9F6E", "9F08", "9F53"};
            byte[] outData = new byte[2048];
            int flag = 0;
            // Chooses the kernel flag from card type and app selection. For NFC, appSelection 2
            // gives 1, 1 gives 2, 3 gives 3 and anything else gives 0. For other card types, only
            // appSelection 3 changes the flag, to 3.
            if (AidlConstants.CardType.NFC.getValue() == cardType) {
                System.out.println("TLV NFC LIB----> ");
                if (appSelection == 2) {
                    System.out.println("TLV NFC PAYPASS LIB----> ");
                    flag = 1;
                } else if (appSelection == 1) {
                    System.out.println("TLV NFC PAYWAVE LIB----> ");
                    flag = 2;
                } else if (appSelection == 3) {
                    System.out.println("TLV NFC MIR LIB----> ");
                    flag = 3;
                } else {
                    System.out.println("TLV NFC NORMAL LIB----> ");
                    flag = 0;
                }
            } else if (appSelection == 3) {

                System.out.println("TLV MIR LIB----> ");
                flag = 3;
            }
            StringBuilder responseTlv = new StringBuilder();
            // The kernel fills the 2048-byte buffer and returns the number of bytes written; only
            // that prefix is hex-encoded.
            int len = mEMVOptV2.getTlvList(flag, tagList, outData);
            // A zero or negative length leaves the builder empty, so the listener still gets a
            // call, but with an empty string.
            if (len > 0) {
                byte[] newData = Arrays.copyOf(outData, len);
                String res = TLVUtil.bytes2HexStr(newData);
                responseTlv.append(res);
            }
            System.out.println("ENDING getTlvData V2 LIB----> " + responseTlv.toString());
            listener.onGetTlvData(responseTlv);

        } catch (Exception e) {
            // On an exception the listener is not called at all, so callers waiting on
            // onGetTlvData get no reply.
            e.printStackTrace();

        }
    }

    /**
     * Same as getTlvData but with caller-chosen tags. The flag mapping has no appSelection 3 case,
     * so only NFC with 1 or 2 changes the flag.
     */
    public void getTlvDataList(int cardType, int appSelection, String[] tagList, EMVOptV2 mEMVOptV2) {
        try {

            byte[] outData = new byte[2048];
            Map<String, String> tlvList = new LinkedHashMap<>();
            int flag = 0;
            if (AidlConstants.CardType.NFC.getValue() == cardType) {
                if (appSelection == 2) {
                    flag = 1;
                } else if (appSelection == 1) {
                    flag = 2;
                } else {
                    flag = 0;
                }
            }
            StringBuilder responseTlv = new StringBuilder();
            // As in getTlvData, only the returned length of the 2048-byte buffer is used, and a
            // non-positive length yields an empty string.
            int len = mEMVOptV2.getTlvList(flag, tagList, outData);
            if (len > 0) {
                byte[] newData = Arrays.copyOf(outData, len);
                String res = TLVUtil.bytes2HexStr(newData);
                responseTlv.append(res);
            }
            listener.onGetTlvData(responseTlv);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void initKey(SecurityOptV2 mSecurityOptV2) {
        try {
            System.out.println("INIT KEY!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! LIB----> ");
        } catch (Exception e) {
            System.out.println("INIT KEY FAIL!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! LIB----> ");
            e.printStackTrace();
        }
    }

    /**
     * Advances the DUKPT KSN for a key slot and reports "Success", "Invalid Index" or "ERROR" to
     * the listener.
     */
    public void ksnIncreased(SecurityOptV2 securityOptV2, String keyIndexStr) {
        try {
            System.out.println("KSN INCREASE 0 LIB----> " + keyIndexStr);
            int keyIndex = 0;
            try {
                // A non-numeric or null string throws here and is reported as "ERROR" by the inner
                // catch.
                keyIndex = Integer.valueOf(keyIndexStr);

                // Only slots 0 to 9 are accepted, the same range getDukptInfo scans.
                if (keyIndex > 9 || keyIndex < 0) {
                    listener.onHKsnIncreased("Invalid Index");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onHKsnIncreased("ERROR");
                return;
            }
            // The security module signals success with 0; any other value is reported as "ERROR".
            if (securityOptV2.dukptIncreaseKSN(keyIndex) == 0) {
                listener.onHKsnIncreased("Success");
            } else {
                listener.onHKsnIncreased("ERROR");
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onHKsnIncreased("ERROR");
        }

    }

    /**
     * Reads the current DUKPT KSN of a slot and reports it to the listener as hex, or as "Invalid
     * Index", "Error" or "KSN Not Found".
     */
    public void getKsn(SecurityOptV2 securityOptV2, String keyIndexStr) {
        int keyIndex = 0;
        try {
            // Parsing and range checking mirror ksnIncreased: slots outside 0 to 9 are rejected
            // before the device is touched.
            keyIndex = Integer.valueOf(keyIndexStr);
            if (keyIndex > 9 || keyIndex < 0) {
                listener.onHGetKsn("Invalid Index");
                return;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                listener.onHGetKsn("Error");
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }
        try {

            // The KSN is read into 10 bytes, so a successful result is always 20 hex characters.
            byte[] ksnByteArr = new byte[10];
            int res = securityOptV2.dukptCurrentKSN(keyIndex, ksnByteArr);

            if (res == 0) {
                String ksnHexStr = TLVUtil.bytes2HexStr(ksnByteArr);
                listener.onHGetKsn(ksnHexStr);
            } else {
                listener.onHGetKsn("KSN Not Found");
            }

        } catch (Exception e1) {
            // A device exception is only printed, so the listener gets no reply in that case.
            e1.printStackTrace();
        }
    }

    /**
     * Parses a TLV hex string into an AID and adds it to the kernel; the listener is notified only
     * when both steps finish without throwing.
     */
    public void newAid(String aIdStr, EMVOptV2 mEMVOptV2) {
        try {
            AidV2 aid = hexStr2Aid(aIdStr);
            mEMVOptV2.addAid(aid);
            listener.onHAddAid();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses a TLV hex string into a CA public key entry and adds it to the kernel, notifying the
     * listener only when both steps finish without throwing.
     */
    public void newRid(String rid, EMVOptV2 mEMVOptV2) {
        try {
            CapkV2 capkV2 = hexStr2Rid(rid);
            mEMVOptV2.addCapk(capkV2);
            listener.onHAddRid();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an AidV2 from a TLV hex string, copying each tag that is present into its field. Tags
     * that are absent leave the field at the value a new AidV2 has, and unknown tags are ignored.
     */
    private static AidV2 hexStr2Aid(String hexStr) {
        AidV2 aidV2 = new AidV2();
        Map<String, TLV> map = TLVUtil.buildTLVMap(hexStr);

        TLV tlv9F06 = map.get("9F06");
        if (tlv9F06 != null) {
            aidV2.aid = TLVUtil.hexStr2Bytes(tlv9F06.getValue());
        }

        TLV tlv9F1B = map.get("9F1B");
        if (tlv9F1B != null) {
            aidV2.floorLimit = TLVUtil.hexStr2Bytes(tlv9F1B.getValue());
        }

        TLV tlv9F7B = map.get("9F7B");
        if (tlv9F7B != null) {
            aidV2.termOfflineFloorLmt = TLVUtil.hexStr2Bytes(tlv9F7B.getValue());
        }

        TLV tlvDF01 = map.get("DF01");
        if (tlvDF01 != null) {
            // Single-byte fields go through hexStr2Byte, while the others keep the full decoded
            // byte array.
            aidV2.selFlag = TLVUtil.hexStr2Byte(tlvDF01.getValue());
        }

        TLV tlvDF11 = map.get("DF11");
        if (tlvDF11 != null) {
            aidV2.TACDefault = TLVUtil.hexStr2Bytes(tlvDF11.getValue());
        }

        TLV tlvDF12 = map.get("DF12");
        if (tlvDF12 != null) {
            aidV2.TACOnline = TLVUtil.hexStr2Bytes(tlvDF12.getValue());
        }

        TLV tlvDF13 = map.get("DF13");
        if (tlvDF13 != null) {
            aidV2.TACDenial = TLVUtil.hexStr2Bytes(tlvDF13.getValue());
        }

        TLV tlvDF14 = map.get("DF14");
        if (tlvDF14 != null) {
            aidV2.dDOL = TLVUtil.hexStr2Bytes(tlvDF14.getValue());
        }

        TLV tlvDF15 = map.get("DF15");
        if (tlvDF15 != null) {
            aidV2.threshold = TLVUtil.hexStr2Bytes(tlvDF15.getValue());
        }

        TLV tlvDF16 = map.get("DF16");
        if (tlvDF16 != null) {
            aidV2.maxTargetPer = TLVUtil.hexStr2Byte(tlvDF16.getValue());
        }

        TLV tlvDF17 = map.get("DF17");
        if (tlvDF17 != null) {
            aidV2.targetPer = TLVUtil.hexStr2Byte(tlvDF17.getValue());
        }

        TLV tlvDF19 = map.get("DF19");
        if (tlvDF19 != null) {
            aidV2.termClssOfflineFloorLmt = TLVUtil.hexStr2Bytes(tlvDF19.getValue());
        }

        TLV tlvDF20 = map.get("DF20");
        if (tlvDF20 != null) {
            aidV2.termClssLmt = TLVUtil.hexStr2Bytes(tlvDF20.getValue());
        }

        TLV tlvDF21 = map.get("DF21");
        if (tlvDF21 != null) {
            aidV2.cvmLmt = TLVUtil.hexStr2Bytes(tlvDF21.getValue());
        }

        TLV tlv9F1D = map.get("9F1D");
        if (tlv9F1D != null) {
            aidV2.riskManData = TLVUtil.hexStr2Bytes(tlv9F1D.getValue());
            // The length is fixed at 4 regardless of how many bytes the 9F1D value decodes to.
            aidV2.rMDLen = 4;
        }

        TLV tlv9F08 = map.get("9F08");
        if (tlv9F08 != null) {
            aidV2.version = TLVUtil.hexStr2Bytes(tlv9F08.getValue());
        }

        TLV tlv9F01 = map.get("9F01");
        if (tlv9F01 != null) {
            aidV2.AcquierId = TLVUtil.hexStr2Bytes(tlv9F01.getValue());
        }

        TLV tlv97 = map.get("97");
        if (tlv97 != null) {
            aidV2.tDOL = TLVUtil.hexStr2Bytes(tlv97.getValue());
        }

        TLV tlv9F09 = map.get("9F09");
        if (tlv9F09 != null) {
            // Both 9F08 and 9F09 write version; when both tags are present, 9F09 wins because it
            // is assigned later.
            aidV2.version = TLVUtil.hexStr2Bytes(tlv9F09.getValue());
        }

        TLV tlv9F15 = map.get("9F15");
        if (tlv9F15 != null) {
            aidV2.merchCateCode = TLVUtil.hexStr2Bytes(tlv9F15.getValue());
        }

        TLV tlv9F16 = map.get("9F16");
        if (tlv9F16 != null) {
            aidV2.merchId = TLVUtil.hexStr2Bytes(tlv9F16.getValue());
        }

        TLV tlv9F3C = map.get("9F3C");
        if (tlv9F3C != null) {
            aidV2.referCurrCode = TLVUtil.hexStr2Bytes(tlv9F3C.getValue());
        }

        TLV tlv9F3D = map.get("9F3D");
        if (tlv9F3D != null) {
            aidV2.referCurrExp = TLVUtil.hexStr2Byte(tlv9F3D.getValue());
        }

        TLV tlv9F4E = map.get("9F4E");
        if (tlv9F4E != null) {
            aidV2.merchName = TLVUtil.hexStr2Bytes(tlv9F4E.getValue());
        }

        TLV tlv9F1C = map.get("9F1C");
        if (tlv9F1C != null) {
            aidV2.termId = TLVUtil.hexStr2Bytes(tlv9F1C.getValue());
        }

        return aidV2;
    }

    /**
     * Builds a CapkV2 from a TLV hex string in the same present-tag-only way as hexStr2Aid; the
     * RID comes from tag 9F06.
     */
    private static CapkV2 hexStr2Rid(String hexStr) {
        CapkV2 capkV2 = new CapkV2();
        Map<String, TLV> map = TLVUtil.buildTLVMap(hexStr);

        TLV tlv9F06 = map.get("9F06");
        if (tlv9F06 != null) {
            capkV2.rid = TLVUtil.hexStr2Bytes(tlv9F06.getValue());
        }

        TLV tlv9F22 = map.get("9F22");
        if (tlv9F22 != null) {
            capkV2.index = TLVUtil.hexStr2Byte(tlv9F22.getValue());
        }

        TLV tlvDF06 = map.get("DF06");
        if (tlvDF06 != null) {
            capkV2.hashInd = TLVUtil.hexStr2Byte(tlvDF06.getValue());
        }

        TLV tlvDF07 = map.get("DF07");
        if (tlvDF07 != null) {
            capkV2.arithInd = TLVUtil.hexStr2Byte(tlvDF07.getValue());
        }

        TLV tlvDF02 = map.get("DF02");
        if (tlvDF02 != null) {
            capkV2.modul = TLVUtil.hexStr2Bytes(tlvDF02.getValue());
        }

        TLV tlvDF04 = map.get("DF04");
        if (tlvDF04 != null) {
            capkV2.exponent = TLVUtil.hexStr2Bytes(tlvDF04.getValue());
        }

        TLV tlvDF05 = map.get("DF05");
        if (tlvDF05 != null) {
            capkV2.expDate = TLVUtil.hexStr2Bytes(tlvDF05.getValue());
        }

        TLV tlvDF03 = map.get("DF03");
        if (tlvDF03 != null) {
            capkV2.checkSum = TLVUtil.hexStr2Bytes(tlvDF03.getValue());
        }
        return capkV2;
    }

    /**
     * Binds the printer service; the connected service object is handed to the listener, which
     * must pass it back into the print methods below.
     */
    public void bindPrintService(Context mContext) {
        try {
            InnerPrinterManager.getInstance().bindService(mContext,
                    new InnerPrinterCallback() {
                        @Override
                        protected void onConnected(SunmiPrinterService service) {

                            listener.onHPrintServConnected(service);
                        }

                        @Override
                        protected void onDisconnected() {
                            listener.onHPrintServDisconnected();
                        }
                    });
        } catch (InnerPrinterException e) {
            // A binding failure is only printed, and no disconnect or error callback reaches the
            // listener.
            e.printStackTrace();
        }

    }

    /**
     * Gives the listener the shared print callback, so print calls it makes itself report through
     * the same listener methods.
     */
    public void getInnerResultCallbcak() {
        listener.onHIRCallbcak(innerResultCallbcak);
    }

    /**
     * Feeds the given number of blank lines, reporting through the shared print callback.
     */
    public void lineWrap(SunmiPrinterService sunmiPrinterService, int lines) throws RemoteException {

        sunmiPrinterService.lineWrap(lines, innerResultCallbcak);
    }

    /**
     * The empty typeface string is passed as the font name, and height is the font size argument.
     */
    public void printWithFont(SunmiPrinterService sunmiPrinterService, int height, String Text) throws RemoteException {

        sunmiPrinterService.printTextWithFont(Text, "", height, innerResultCallbcak);
    }

    /**
     * Sends the raw bytes 0x1B 0x33 and then height cut to its low 8 bits by the byte cast, so 300
     * (0x12C) is sent as 44 (0x2C). No result callback is passed.
     */
    public void setHeight(SunmiPrinterService sunmiPrinterService, int height) throws RemoteException {
        byte[] returnText = {0x1b, 0x33, (byte) height};
        sunmiPrinterService.sendRAWData(returnText, null);

    }

    /**
     * Prints a bitmap as one buffered job: the commands between enterPrinterBuffer and
     * exitPrinterBufferWithCallback are queued and committed together, and the final result
     * arrives on the shared callback.
     */
    public void callPrinter(SunmiPrinterService sunmiPrinterService, Bitmap bmap) {
        try {
            sunmiPrinterService.enterPrinterBuffer(true);

            // Alignment is set to 1 for the bitmap and back to 0 afterwards so that later print
            // calls do not inherit the bitmap's alignment.
            sunmiPrinterService.setAlignment(1, innerResultCallbcak);
            sunmiPrinterService.printBitmap(bmap, innerResultCallbcak);
            sunmiPrinterService.setAlignment(0, innerResultCallbcak);
            sunmiPrinterService.lineWrap(4, innerResultCallbcak);

            sunmiPrinterService.exitPrinterBufferWithCallback(true, innerResultCallbcak);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the configuration and security module that all host operations read, rebuilds LibOps
     * from the new configuration, then reports readiness. An exception from LibOps construction
     * would skip the readiness report.
     */
    public void SetsIsoBridge(String jConf, SecurityOptV2 secV2) throws JSONException {
        libConf = jConf;
        secObj = secV2;
        confLibOps();
        System.out.println("REQUEST SetsIsoBridge!!!!!!!!!!! **** LIB----> " + libConf);
        listener.setsIsoResponse(true);
    }

    /**
     * Always builds a new LibOps from the current libConf, discarding any previous one.
     */
    private void confLibOps() {
        System.out.println("REQUEST CONFING !!!!!!!!!!! **** LIB----> " + libConf);
        libOps = new LibOps(libConf);
    }

    /**
     * Additive checksum: it sums every byte as an unsigned value and keeps the total modulo 256 as
     * two uppercase hex digits. For bytes {0xFF, 0x02} the sum is 257, and 257 % 256 = 1 gives
     * "01"; an empty array gives "00".
     */
    private String ckCalculator(byte[] b) {
        int sz = b.length;
        int ch = 0;
        int i = 0;
        for (i = 0; i < sz; i++) {
            ch = ch + (b[i] & 0xFF);
        }
        ch = (ch % 256);
        // The format pattern adds a trailing space, which trim removes.
        String ck = String.format("%02X ", ch);
        return ck.trim();
    }

    /**
     * Decodes hex two characters at a time, e.g. "1A2B" becomes {0x1A, 0x2B}. An odd-length string
     * makes charAt(i + 1) throw on the last pair. A non-hex character gives a digit of -1, which
     * corrupts that byte without throwing.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * HEX To ByteArray
     *
     * @param hexStr hex data
     * @return byte
     */
    public static byte[] hexStr2Bytes(String hexStr) {
        // An odd length drops the last character, e.g. "ABC" decodes to {0xAB}, and a null or
        // empty string gives an empty array.
        byte[] b;
        if (TextUtils.isEmpty(hexStr))
            b = new byte[0];
        else {
            int len = hexStr.length();
            len = len / 2;
            char[] chars = hexStr.toCharArray();
            b = new byte[len];
            for (int i = 0; i < len; i++) {
                b[i] = (byte) (char2Byte(chars[i * 2]) << 4 | char2Byte(chars[i * 2 + 1]));
            }
        }
        return b;
    }


    /**
     * Bytes To HexStr
     *
     * @param src    data
     * @param offset offset
     * @param len    length
     * @return String
     */
    public static String bytes2HexStr(byte[] src, int offset, int len) {
        // Any null or empty source, negative offset or length, or a range past the end returns ""
        // rather than throwing.
        if (src == null || src.length == 0 || offset < 0 || len < 0 ||
                offset + len > src.length)
            return "";
        int end = offset + len;
        byte[] buffer = new byte[len * 2];
        int j = 0;
        for (int i = offset; i < end; i++) {
            // Each byte is split into high and low nibbles, and each nibble maps to '0'..'9' (48 +
            // n) or 'A'..'F' (65 + n - 10). For example 0x3C becomes "3C", and a negative byte
            // such as -1 becomes "FF" thanks to the 0xf masks.
            int h = (src[i] >> 4) & 0xf;
            int l = src[i] & 0xf;
            buffer[j++] = (byte) (h > 9 ? h - 10 + 65 : h + 48);
            buffer[j++] = (byte) (l > 9 ? l - 10 + 65 : l + 48);
        }
        return new String(buffer);
    }

    /**
     * Bytes To HexStr
     *
     * @param bytes data
     * @return String
     */
    public static String bytes2HexStr(byte... bytes) {
        // Covers the whole array; also used with single bytes through varargs.
        if (bytes == null || bytes.length == 0)
            return "";
        return bytes2HexStr(bytes, 0, bytes.length);
    }

    /**
     * Converts one hex character to 0..15 without validation. Lowercase and uppercase letters are
     * handled by the two range checks, and the 0x0f mask keeps any other input within 0..15.
     */
    private static int char2Byte(char c) {
        if (c >= 'a')
            return (c - 'a' + 10) & 0x0f;
        if (c >= 'A')
            return (c - 'A' + 10) & 0x0f;
        return (c - '0') & 0x0f;
    }


    // TEST
    public void testLib(String jTx) throws Exception {
        // Sends a host test message: LibOps builds it, getMsg wraps it, LibOps.test sends it, and
        // the parsed reply goes to the listener. Like every host operation here, it builds LibOps
        // on first use.
        if (libOps == null) {
            confLibOps();
        }
        JSONObject resp = new JSONObject();
        System.out.println("INIT REQUEST TEST_MSJ LIB----> " + jTx);
        String msj = libOps.msj_test(jTx);
        System.out.println("RESPONSE TEST_MSJ LIB----> " + msj);
        JSONObject rMsgObj = new JSONObject(msj);
        String respMsg = getMsg(rMsgObj.getString("msg"), rMsgObj.getString("msg_l"));
        System.out.println("REQUEST TEST LIB----> " + respMsg);
        System.out.println("REQUEST TEST LIB----> " + msj);
        String testResp = libOps.test(respMsg);
        System.out.println("RESPONSE TEST LIB----> " + testResp);
        resp = new JSONObject(testResp);
        listener.testResponse(resp);
    }

    // SALE
    public void saleLib(String jTx) throws Exception {
        // Runs a full sale against the host and turns the outcome into one JSON reply for the
        // listener. An approval keeps the follow-up payloads, while a communication failure
        // triggers an automatic reversal.
        if (libOps == null) {
            confLibOps();
        }
        JSONObject resp = new JSONObject();
        // The cipher flag decides below whether the follow-up payloads are DES3-encoded for
        // storage by the caller.
        JSONObject ops = new JSONObject(libConf);
        String DoEncrypt = ops.getString("cipher");

        // The sale carries the card number and PIN block, so its JSON is logged masked.
        System.out.println("INIT REQUEST SALES PROCESS----> " + LibOps.jsonForLog(jTx));
        JSONObject JTxObj = new JSONObject(jTx);

        // reverso_json is the reversal envelope produced earlier by getRevMsj; it is taken out
        // before building the sale message and kept for the approval result or for autoRevLib.
        String revJson = JTxObj.getString("reverso_json");
        System.out.println("ON SALES RevObj LIB----> " + revJson);
        JTxObj.remove("reverso_json");
        System.out.println("REQUEST SALES_MSJ LIB----> " + LibOps.jsonForLog(JTxObj.toString()));
        // The sale message is built from the transaction without the reversal payload.
        String msj = libOps.msj_compra(JTxObj.toString());

        System.out.println("RESPONSE SALES_MSJ LIB----> " + msj);
        JSONObject rMsgObj = new JSONObject(msj);
        // The reply's msg and msg_l are wrapped into the host envelope, which is encrypted when
        // cipher is "1".
        String respMsg = getMsg(rMsgObj.getString("msg"), rMsgObj.getString("msg_l"));
        System.out.println("SALES RESPONSE MsgSale LIB----> " + respMsg);
        JSONObject req = new JSONObject(respMsg);
        // The unwrapped message is kept alongside the envelope, and the card, terminal and
        // transaction fields are copied from the input. Any field missing from the input throws
        // JSONException before anything is sent.
        req.put("msg_original", rMsgObj.getString("msg"));
        req.put("tarjeta", JTxObj.getString("nuTarjeta"));
        req.put("fecha", "");
        req.put("hora", "");
        req.put("terminal", JTxObj.getString("numTerminal"));
        req.put("reference", JTxObj.getString("reference"));
        req.put("lote", JTxObj.getString("lote"));
        req.put("trace", JTxObj.getString("trace"));
        req.put("tipo_tarjeta", JTxObj.getString("tipo_tarjeta"));
        req.put("monto", JTxObj.getString("monto"));
        req.put("entry_mode", JTxObj.getString("entry_mode"));
        req.put("pb", JTxObj.getString("pb"));
        System.out.println("REQUEST SALES LIB----> " + LibOps.jsonForLog(req.toString()));
        // A reply without codigo_respuesta throws below, so the listener is only reached when the
        // host reply parses.
        String respSale = libOps.compra(req.toString());
        System.out.println("RESPONSE SALES LIB----> 2.0 " + respSale);
        JSONObject salesResp = new JSONObject(respSale);
        String respCode = salesResp.getString("codigo_respuesta");
        resp = new JSONObject();
        // Code "00" is the approval path: the reply is reshaped into three follow-up payloads for
        // later batch upload, void and advice.
        if (respCode.equals("00")) {
            salesResp.put("reverso_json", revJson);
            JSONObject batchJson = new JSONObject(salesResp.getString("batch_json"));
            salesResp.remove("batch_json");
            JSONObject anulJson = new JSONObject();
            // The void payload bundles an_json and batch_anulacion together, which is the shape
            // rollbackLib later reads back from its "rb" field.
            anulJson.put("an_json", salesResp.getString("anulacion_json"));
            salesResp.remove("anulacion_json");
            anulJson.put("batch_anulacion", salesResp.getString("batch_anulacion"));
            salesResp.remove("batch_anulacion");
            JSONObject advJson = new JSONObject(salesResp.getString("advice_json"));

            salesResp.remove("advice_json");
            // The advice payload is enriched with the sale's card, amount, authorization, batch,
            // terminal, time and trace values so advLib can send it later without the original
            // transaction.
            advJson.put("nuTarjeta", salesResp.getString("tarjeta"));
            advJson.put("tipo_tarjeta", salesResp.getString("tipo_tarjeta"));
            advJson.put("monto", JTxObj.getString("monto"));
            advJson.put("reference", salesResp.getString("ref"));
            advJson.put("codigo_autorizacion", salesResp.getString("codigo_autorizacion"));

            advJson.put("lote", salesResp.getString("lote"));
            advJson.put("numTerminal", salesResp.getString("terminal"));
            advJson.put("hora", salesResp.getString("hora"));
            advJson.put("fecha", salesResp.getString("fecha"));

            advJson.put("trace", salesResp.getString("trace"));
            // When cipher is "1", each payload is stored encoded, and advLib and rollbackLib
            // decode them again under the same flag.
            if (DoEncrypt != null && DoEncrypt.equals("1")) {
                System.out.println("ENCODE ENCRYPT TEXT !!!!!!!!!!!!!!!!  LIB----> batch_json " + batchJson.toString());
                salesResp.put("batch_json", AndroidDes3Util.encode(batchJson.toString()));
                System.out.println("ENCODE ENCRYPT TEXT !!!!!!!!!!!!!!!!  LIB----> anulacion_json " + anulJson.toString());
                salesResp.put("anulacion_json", AndroidDes3Util.encode(anulJson.toString()));
                System.out.println("ENCODE ENCRYPT TEXT !!!!!!!!!!!!!!!!  LIB----> advice_json " + advJson.toString());
                salesResp.put("advice_json", AndroidDes3Util.encode(advJson.toString()));
            } else {
                salesResp.put("batch_json", batchJson.toString());
                salesResp.put("anulacion_json", anulJson.toString());
                salesResp.put("advice_json", advJson.toString());
            }
            resp = salesResp;
        } else if (respCode.equals("08") || respCode.equals("TO")) {

            // Codes "08" and "TO" mean the sale outcome is unknown, so the stored reversal is sent
            // at once. The result reports "08" when that reversal succeeds.
            JSONObject aRev = autoRevLib(revJson);
            String aRevCode = aRev.getString("codigo_respuesta");
            System.out.println("SALES Finale FLOW 08 TO autoRev resp LIB----> " + aRevCode);
            resp.put("lote", salesResp.getString("lote"));
            resp.put("desc_respuesta", salesResp.getString("desc_respuesta"));
            resp.put("codigo_respuesta", "08");

            // Time and date are copied only when present, while the other fields use getString and
            // must exist in the host reply.
            if (salesResp.has("hora")) {
                resp.put("hora", salesResp.getString("hora"));
            }
            if (salesResp.has("fecha")) {
                resp.put("fecha", salesResp.getString("fecha"));
            }
            resp.put("terminal", salesResp.getString("terminal"));
            resp.put("monto", salesResp.getString("monto"));
            resp.put("trace", salesResp.getString("trace"));
            resp.put("ref", salesResp.getString("ref"));
            resp.put("tarjeta", salesResp.getString("tarjeta"));
            resp.put("tipo_tarjeta", salesResp.getString("tipo_tarjeta"));
            // A failed reversal is tried exactly once more. If that also fails, the code becomes
            // "TO" and reverso_json is returned so the caller can retry later with revLib, while
            // batch_json is set empty.
            if (!aRevCode.equals("00")) {
                System.out.println("SALES Finale FLOW 08 TO 1 LIB----> ");
                aRev = autoRevLib(revJson);
                aRevCode = aRev.getString("codigo_respuesta");
                if (!aRevCode.equals("00")) {
                    System.out.println("SALES Finale FLOW 08 TO 2 LIB----> ");
                    resp.remove("codigo_respuesta");
                    resp.put("codigo_respuesta", "TO");
                    resp.put("codigo_autorizacion", salesResp.getString("codigo_autorizacion"));
                    resp.put("reverso_json", revJson);
                    resp.put("batch_json", "");
                }
            }
        } else if (respCode.equals("NC")) {
            // For "NC" only the summary fields are returned, with no follow-up payloads.
            System.out.println("SALES Finale FLOW NC LIB----> ");
            resp.put("lote", salesResp.getString("lote"));
            resp.put("desc_respuesta", salesResp.getString("desc_respuesta"));
            resp.put("codigo_respuesta", "NC");
            resp.put("terminal", salesResp.getString("terminal"));
            resp.put("monto", salesResp.getString("monto"));
            resp.put("trace", salesResp.getString("trace"));
            resp.put("ref", salesResp.getString("ref"));
            resp.put("tarjeta", salesResp.getString("tarjeta"));
            resp.put("tipo_tarjeta", salesResp.getString("tipo_tarjeta"));
        } else {
            // Any other code is returned as the host sent it, with the same summary fields as the
            // NC case.
            resp.put("lote", salesResp.getString("lote"));
            resp.put("desc_respuesta", salesResp.getString("desc_respuesta"));
            resp.put("codigo_respuesta", salesResp.getString("codigo_respuesta"));
            resp.put("terminal", salesResp.getString("terminal"));
            resp.put("monto", salesResp.getString("monto"));
            resp.put("trace", salesResp.getString("trace"));
            resp.put("ref", salesResp.getString("ref"));
            resp.put("tarjeta", salesResp.getString("tarjeta"));
            resp.put("tipo_tarjeta", salesResp.getString("tipo_tarjeta"));
        }
        System.out.println("RESPONSE FINALE SALES LIB----> " + resp.toString());
        listener.cmpResponse(resp);
    }


    // ADVICE
    public void advLib(String jTx) throws Exception {
        // Sends a stored advice payload from a sale approval to the host and gives the listener
        // the parsed reply.
        if (libOps == null) {
            confLibOps();
        }
        JSONObject ops = new JSONObject(libConf);
        String DoEncrypt = ops.getString("cipher");
        JSONObject resp = new JSONObject();
        System.out.println("REQUEST ADVICE LIB----> " + jTx);
        // With cipher "1" the input is the encoded advice JSON from saleLib. It is decoded, and
        // its msg is replaced by a fresh encrypted envelope so that msg, tpdu, kin and chk are
        // regenerated with current keys. Without the cipher, the input is sent as given.
        if (DoEncrypt != null && DoEncrypt.equals("1")) {
            jTx = AndroidDes3Util.decode(jTx);
            System.out.println("REQUEST ADVICE DECRIPTED LIB----> " + jTx);
            JSONObject advJson = new JSONObject(jTx);
            JSONObject advJsonMsj = new JSONObject(getMsg(advJson.getString("msg"), advJson.getString("msg_l")));
            advJson.remove("msg");
            advJson.put("msg", advJsonMsj.get("msg"));
            advJson.put("tpdu", advJsonMsj.get("tpdu"));
            advJson.put("kin", advJsonMsj.get("kin"));
            advJson.put("chk", advJsonMsj.get("chk"));
            jTx = advJson.toString();
            System.out.println("NEW REQUEST ADVICE DECRIPTED LIB----> " + jTx);
        }
        // Field order matters here: msg must be replaced before other fields are added, because
        // getMsg reads the original msg and msg_l.
        String Response = libOps.advice(jTx);
        System.out.println("RESPONSE ADVICE LIB----> " + Response);
        resp = new JSONObject(Response);
        listener.advResponse(resp);
    }

    // ROLLBACK
    public void rollbackLib(String jTx) throws Exception {
        // Voids a sale using the payload saleLib produced: the request's "rb" field holds the
        // an_json and batch_anulacion bundle, encoded when cipher is "1".
        if (libOps == null) {
            confLibOps();
        }
        JSONObject resp = new JSONObject();
        String DoEncrypt = new JSONObject(libConf).getString("cipher");
        System.out.println("INT REQUEST ANULACION LIB----> " + jTx);
        JSONObject anJson = new JSONObject(jTx);
        System.out.println("--------- ANULACION V2 LIB----> ");
        JSONObject auxObj;
        if (DoEncrypt != null && DoEncrypt.equals("1")) {
            System.out.println("---ON DEC------ ANULACION LIB----> ");
            // In cipher mode rb is decoded, batch_anulacion is encoded again on its own for the
            // response, and an_json's msg is wrapped into a new encrypted envelope.
            String s = AndroidDes3Util.decode(anJson.getString("rb"));
            System.out.println("INT REQUEST ANULACION Decripted LIB----> " + s);
            auxObj = new JSONObject(s);
            anJson.remove("rb");
            System.out.println("ENCODE ENCRYPT TEXT !!!!!!!!!!!!!!!!  LIB----> batch_anulacion " + auxObj.getString("batch_anulacion"));
            anJson.put("batch_anulacion", AndroidDes3Util.encode(auxObj.getString("batch_anulacion")));
            JSONObject auxAnJObj = new JSONObject(auxObj.getString("an_json"));
            System.out.println("ENCODE ENCRYPT TEXT !!!!!!!!!!!!!!!!  LIB----> auxAnJObj " + auxAnJObj.toString());
            anJson.put("an_json", getMsg(auxAnJObj.getString("msg"), auxAnJObj.getString("msg_l")));
            System.out.println("INT REQUEST ANULACION Decripted 2 LIB----> " + anJson.toString());
        } else {
            System.out.println("----No DEC----- ANULACION LIB----> ");
            String s = anJson.getString("rb");
            System.out.println("INT REQUEST ANULACION No Decripted LIB----> " + s);
            auxObj = new JSONObject(s);
            anJson.remove("rb");
            // Without the cipher, both parts are copied through unchanged, with an_json still as a
            // JSON string.
            anJson.put("batch_anulacion", auxObj.getString("batch_anulacion"));
            anJson.put("an_json", auxObj.getString("an_json"));
            System.out.println("INT REQUEST ANULACION Non Decripted 2 LIB----> " + anJson.toString());
        }
        // limpia_json turns escaped quotes back into plain quotes before the void message reaches
        // LibOps.
        String anResp = libOps.anulacion(limpia_json(anJson.getString("an_json")));
        System.out.println("RESPONSE ANULACION LIB----> " + anResp);
        resp = new JSONObject(anResp);
        // The void's batch record is attached to the reply as batch_json so the caller can store
        // it like a sale's batch entry.
        resp.put("batch_json", anJson.getString("batch_anulacion"));
        System.out.println("RESPONSE ANULACION + batch_json LIB----> " + resp.toString());
        listener.rbResponse(resp);
    }

    // CLOSE
    public void closeLib(String jTx) throws JSONException {
        if (libOps == null) {
            confLibOps();
        }
        System.out.println("INIT REQUEST CLOSE LIB----> " + jTx);
        JSONObject resp = new JSONObject();
        // Builds the settlement message from the request, wraps it with getMsg and sends it with
        // cierre.
        String msjCierre = libOps.msj_cierre(jTx);
        System.out.println("RESPONSE CLOSE_MSJ LIB----> " + msjCierre);
        JSONObject rMsgObj = new JSONObject(msjCierre);
        String respMsg = getMsg(rMsgObj.getString("msg"), rMsgObj.getString("msg_l"));
        System.out.println("REQUEST CLOSE LIB----> " + respMsg);
        // The batch number comes from the request's "lote"; optString yields "" when it is absent
        // instead of throwing.
        String Response = libOps.cierre(new JSONObject(respMsg).put("lote", new JSONObject(jTx).optString("lote")).toString());
        System.out.println("RESPONSE CLOSE LIB----> " + Response);
        resp = new JSONObject(Response);
        listener.closeResponse(resp);
    }

    // REVERSE MESSAGE
    public void getRevMsj(String jTx) throws Exception {
        if (libOps == null) {
            confLibOps();
        }
        JSONObject resp = new JSONObject();
        System.out.println("INIT REQUEST REV_MSG LIB----> " + LibOps.jsonForLog(jTx));
        JSONObject ops = new JSONObject(libConf);
        System.out.println("INIT REQUEST REV_MSG 2 LIB----> ");
        String DoEncrypt = ops.getString("cipher");
        // Only the plain reversal message is stored at this point; encryption of msg happens
        // later, in revLib or autoRevLib.
        String msj = libOps.msj_reverso(jTx);
        System.out.println("RESPONSE REV_MSG_MSG LIB----> " + msj);
        JSONObject txObj = new JSONObject(jTx);
        JSONObject msgRev = new JSONObject();
        JSONObject rMsgObj = new JSONObject(msj);
        String msjOrg = rMsgObj.getString("msg");
        // In cipher mode the stored object includes a checksum of the plain message bytes, and the
        // whole object is DES3-encoded. The reversal functions therefore decode it before use.
        if (DoEncrypt != null && DoEncrypt.equals("1")) {
            String ivect = ops.getString("ivect");
            String index = ops.getString("index");
            String kin = ops.getString("KIN");

            // Example: msg "0102" gives bytes {0x01, 0x02} and chk "03".
            byte[] b = hexStringToByteArray(msjOrg);
            String chk = ckCalculator(b);
            msgRev.put("msg", msjOrg);
            msgRev.put("msg_l", rMsgObj.getString("msg_l"));
            msgRev.put("chk", chk);
            System.out.println("ENCODE ENCRYPT TEXT !!!!!!!!!!!!!!!!  LIB----> msgRev");
            String encriptado = AndroidDes3Util.encode(msgRev.toString());
            txObj.put("reverso_json", encriptado);
        } else {
            // Without the cipher, chk is empty and the object is stored as plain JSON.
            msgRev.put("msg", msjOrg);
            msgRev.put("msg_l", rMsgObj.getString("msg_l"));
            msgRev.put("chk", "");
            txObj.put("reverso_json", msgRev.toString());
        }
        System.out.println("FINAL RESPONSE REV_MSG LIB----> " + LibOps.jsonForLog(txObj.toString()));
        listener.revMsgResponse(txObj);
    }

    // REVERSE PROCESS
    public void revLib(String msj) throws Exception {
        if (libOps == null) {
            confLibOps();
        }
        JSONObject ops = new JSONObject(libConf);
        SecurityIso secI = new SecurityIso();
        JSONObject resp = new JSONObject();

        String DoEncrypt = ops.getString("cipher");
        String encripted = "";
        System.out.println("INIT REQUEST REVERSE LIB----> " + msj);
        String s = msj;
        // In cipher mode the input is the encoded payload from getRevMsj, so it is decoded before
        // parsing.
        if (DoEncrypt != null && DoEncrypt.equals("1")) {
            s = AndroidDes3Util.decode(msj);
        }
        System.out.println("INIT REQUEST REVERSE TO OBJECT LIB----> " + encripted);

        JSONObject rMsgObj = new JSONObject(s);

        if (DoEncrypt != null && DoEncrypt.equals("1")) {
            String k = ops.getString("KIN");
            String iV = ops.getString("ivect");
            String in = ops.getString("index");
            rMsgObj.put("tpdu", ops.getString("TPDU"));
            rMsgObj.put("kin", k);
            rMsgObj.put("auto", "0");
            // The stored plain msg is encrypted with the module key here; the chk computed earlier
            // in getRevMsj is kept as is.
            encripted = secI.dataEncrypt(secObj, iV, rMsgObj.getString("msg"), in);
            rMsgObj.remove("msg");
            rMsgObj.put("msg", encripted);
        } else {
            rMsgObj.put("tpdu", ops.getString("TPDU"));
            rMsgObj.put("kin", "");
            rMsgObj.put("auto", "0");
        }

        System.out.println("Finale REQUEST REVERSE LIB----> " + rMsgObj.toString());
        // The reply is parsed and passed on; a reply that is not a JSON object throws to the
        // caller.
        String Response = libOps.reverso(rMsgObj.toString());
        System.out.println("RESPONSE REVERSE LIB----> " + Response);
        resp = new JSONObject(Response);
        listener.revResponse(resp);
    }

    // TEST EMAIL
    public void sendEmailLib(String jTx) throws JSONException {
        if (libOps == null) {
            confLibOps();
        }
        System.out.println("INIT sendEmailLib LIB----> " + jTx);
        // Relaxing the thread policy lets the blocking network call in testSendMsg run on the
        // calling thread, even the main thread, without a StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject resp = new JSONObject();
        JSONObject req = new JSONObject(jTx);

        String target = req.getString("t");
        System.out.println("RESPONSE sendEmailLib T LIB----> " + target);
        String params = req.getString("p");
        // limpia_json2 removes every backslash, quote and slash sequence from the body before it
        // is parsed as JSON.
        params = limpia_json2(params);
        System.out.println("RESPONSE sendEmailLib new 4 P LIB----> " + params);
        String msjMailResp = testSendMsg(target, params);
        System.out.println("RESPONSE sendEmailLib new LIB----> " + msjMailResp);

        resp = new JSONObject();
        // isJSONValid also accepts a JSON array, which new JSONObject then rejects. That case is
        // only printed, and the listener receives the empty object made above.
        if (isJSONValid(msjMailResp)) {
            try {
                resp = new JSONObject(msjMailResp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            resp = new JSONObject("{\"code\":99,\"ok\":\"false\",\"msj\":\"Mail No Responde\"}");
        }
        listener.mailResponse(resp);
    }

    /**
     * Posts the JSON body over HTTPS with 15-second connect and read timeouts and returns the
     * response text. On any failure it returns the fixed code -99 "Conexion cerrada" JSON instead
     * of throwing.
     */
    public String testSendMsg(String targetURL, String urlParameters) {
        HttpsURLConnection connection = null;
        System.out.println("Request testSendMsg targetURL LIB----> " + targetURL);
        System.out.println("Request testSendMsg JSON NEW LAST LIB----> " + urlParameters);
        try {
            URL url = new URL(targetURL);
            // The cast requires an https URL; an http URL throws ClassCastException, which the
            // generic catch turns into the error JSON.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            JSONObject jObjectData = new JSONObject(urlParameters);
            // The body is parsed and serialized again, so invalid JSON fails here before anything
            // is sent.
            byte[] outputInBytes = jObjectData.toString().getBytes("UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(outputInBytes);

            os.close();

            // A non-2xx status makes getInputStream throw, so error bodies are never read and the
            // caller gets the fixed error JSON.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    // Lines are trimmed and joined without separators, which is fine for JSON but
                    // changes multi-line text.
                    response.append(responseLine.trim());
                }
                System.out.println("RESPONSE testSendMsg IN LIB----> " + response.toString());
                String r = response.toString();

                System.out.println("RESPONSE testSendMsg LIB----> " + r);
                return r;
            }
        } catch (SocketTimeoutException st) {
            System.out.println("STATUS TIMEOUT RETURN LIB----> ");
            return "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
        } catch (Exception e) {
            System.out.println("Exception excutePostSSLJSON LIB----> ");
            e.printStackTrace();
            return "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
        } finally {
            // The connection is released in every outcome, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // AUTOREVERSE PROCESS
    public JSONObject autoRevLib(String msj) throws Exception {
        // Sends a stored reversal automatically, marked auto "1", and returns the parsed reply to
        // saleLib instead of notifying the listener.
        if (libOps == null) {
            confLibOps();
        }
        JSONObject ops = new JSONObject(libConf);
        SecurityIso secI = new SecurityIso();
        JSONObject resp = new JSONObject();

        String DoEncrypt = ops.getString("cipher");
        // Expects the same payload format as revLib: encoded when cipher is "1", otherwise plain
        // JSON with msg and msg_l.
        if (DoEncrypt != null && DoEncrypt.equals("1")) {
            msj = AndroidDes3Util.decode(msj);
            System.out.println("REQUEST AutoRev Decript LIB----> " + msj);
        }
        System.out.println("INIT REQUEST Auto REVERSE LIB----> " + msj);
        JSONObject rMsgObj = new JSONObject(msj);
        if (DoEncrypt != null && DoEncrypt.equals("1")) {
            String k = ops.getString("KIN");
            rMsgObj.put("tpdu", ops.getString("TPDU"));
            rMsgObj.put("kin", k);
            rMsgObj.put("auto", "1");

            String iV = ops.getString("ivect");
            String in = ops.getString("index");
            // Only msg is encrypted; tpdu and kin come from the configuration so that the host
            // envelope matches what getMsg produces.
            String encripted = secI.dataEncrypt(secObj, iV, rMsgObj.getString("msg"), in);
            rMsgObj.remove("msg");
            rMsgObj.put("msg", encripted);
        } else {
            rMsgObj.put("tpdu", ops.getString("TPDU"));
            rMsgObj.put("kin", "");
            rMsgObj.put("auto", "1");
        }

        System.out.println("Finale REQUEST Auto REVERSE LIB----> " + rMsgObj.toString());
        String Response = libOps.reverso(rMsgObj.toString());
        System.out.println("RESPONSE Auto REVERSE LIB----> " + Response);
        resp = new JSONObject(Response);
        return resp;
    }

    // TECH MANAGEMENT
    public void techLib(String jTx) throws JSONException {
        if (libOps == null) {
            confLibOps();
        }
        JSONObject resp = new JSONObject();
        System.out.println("INIT REQUEST msj Tech Management LIB----> " + jTx);
        // Technical management follows the same build, wrap, send and parse steps as testLib and
        // closeLib.
        String msj = libOps.msj_gestion_tecnico(jTx);
        System.out.println("FINAL RESPONSE msj Tech Management LIB----> " + msj);
        JSONObject rMsgObj = new JSONObject(msj);
        String respMsg = getMsg(rMsgObj.getString("msg"), rMsgObj.getString("msg_l"));
        System.out.println("FINAL REQUEST Tech Management LIB---->" + respMsg);
        String gtResp = libOps.gestion_tecnico(respMsg);
        System.out.println("RESPONSE Tech Management LIB---->" + gtResp);
        resp = new JSONObject(gtResp);
        listener.techResponse(resp);
    }

    // BATCH COMPLETE
    public void batchCompleteLib(JSONObject jTx) throws Exception {
        // Uploads the stored batch at settlement. The caller's object is changed in place:
        // cierre_trailer becomes the wrapped trailer envelope, and batch_array becomes the decoded
        // batch entries.
        if (libOps == null) {
            confLibOps();
        }
        System.out.println("INIT REQUEST BATCH UPLOAD COMPLETE LIB----> " + jTx.toString());
        // cierre_trailer arrives as a JSON string, and trace_trailer from the request is merged
        // into it before building the trailer message.
        JSONObject ctObj = new JSONObject(jTx.getString("cierre_trailer"));
        ctObj.put("trace_trailer", jTx.getString("trace_trailer"));
        System.out.println("INIT REQUEST CTRAILER (bu) LIB----> " + ctObj.toString());
        String respCtrailer = libOps.msj_cierre_trailer(ctObj.toString());
        System.out.println("RESPONSE CTRAILER (bu) LIB----> " + respCtrailer);
        JSONObject ctObj1 = new JSONObject(respCtrailer);
        String msgCT = getMsg(ctObj1.getString("msg"), ctObj1.getString("msg_l"));
        jTx.remove("cierre_trailer");
        jTx.put("cierre_trailer", new JSONObject(msgCT));

        JSONObject ops = new JSONObject(libConf);
        String DoEncrypt = ops.getString("cipher");
        JSONArray batchObjs = new JSONArray();
        JSONArray auxBacthArray;
        if (DoEncrypt != null && DoEncrypt.equals("1")) {
            System.out.println("Batch Decrypt Init LIB----> ");
            // Each array element must hold its batch record as a string under "bo"; in cipher mode
            // that string is decoded and re-wrapped into a fresh encrypted envelope.
            auxBacthArray = jTx.getJSONArray("batch_array");
            jTx.remove("batch_array");
            int bObjSize = auxBacthArray.length();
            System.out.println("Batch DECRYP batch_array Init LIB----> " + auxBacthArray.toString());
            for (int i = 0; i < bObjSize; i++) {
                System.out.println("Batch DECRYP For Init LIB----> " + bObjSize);
                JSONObject batchObj = auxBacthArray.getJSONObject(i);
                String bObjStr = AndroidDes3Util.decode(batchObj.getString("bo"));
                JSONObject batchObj1 = new JSONObject(bObjStr);
                JSONObject batchObj2 = new JSONObject(getMsg(batchObj1.getString("msg"), batchObj1.getString("msg_l")));
                batchObjs.put(batchObj2);
            }
            System.out.println("Batch DECRYPed  batch_array Init LIB----> " + batchObjs.toString());

        } else {
            System.out.println("Batch NO crypt Init LIB----> ");
            auxBacthArray = jTx.getJSONArray("batch_array");
            jTx.remove("batch_array");
            int bObjSize = auxBacthArray.length();
            System.out.println("Batch NO DECRYP batch_array Init LIB----> " + auxBacthArray.toString());
            for (int i = 0; i < bObjSize; i++) {
                System.out.println("Batch NO DECRYP For Init LIB----> " + bObjSize);
                JSONObject batchObj = auxBacthArray.getJSONObject(i);
                // Without the cipher, each record is parsed as stored and sent without a new
                // envelope.
                JSONObject batchObj1 = new JSONObject(batchObj.getString("bo"));
                batchObjs.put(batchObj1);
            }
            System.out.println("Batch NO DECRYPed  batch_array Init LIB----> " + batchObjs.toString());
        }
        // The old array was already removed in both branches, so this remove has no effect and the
        // put installs the rebuilt array.
        jTx.remove("batch_array");
        jTx.put("batch_array", batchObjs);

        System.out.println("REQUEST BATCH UPLOAD COMPLETE LIB----> " + jTx.toString());
        // The whole request, trailer and entries together, goes in a single complete_batch call.
        String Response = libOps.complete_batch(jTx.toString());
        System.out.println("RESPONSE BATCH UPLOAD COMPLETE LIB----> " + Response);
        JSONObject resp = new JSONObject(Response);
        listener.buResponse(resp);
    }

    /**
     * Wraps a hex message into the host envelope {msg, msg_l, tpdu, kin, chk}. With cipher "1",
     * msg is encrypted by the security module and chk is the checksum of the plain bytes;
     * otherwise msg is left plain and kin and chk are empty.
     */
    private String getMsg(String msg, String msgl) throws JSONException {
        if (libOps == null) {
            confLibOps();
        }
        System.out.println("REQUEST getMsg LIB----> " + msg + " " + msgl);
        JSONObject ops = new JSONObject(libConf);

        SecurityIso secI = new SecurityIso();
        String DoEncrypt = ops.getString("cipher");
        JSONObject msgReq = new JSONObject();
        // This log line reads ivect, index and KIN with getString, so all three keys must exist in
        // the configuration even when the cipher is off.
        System.out.println("RESPONSE getMsg LIB----> " + ops.getString("ivect") + " - " + ops.getString("index") + " - " + ops.getString("KIN") + "-" + DoEncrypt);
        if (DoEncrypt != null && DoEncrypt.equals("1")) {

            String iV = ops.getString("ivect");
            String in = ops.getString("index");
            String k = ops.getString("KIN");

            //CHECKSUM
            byte[] b = hexStringToByteArray(msg);
            // The checksum is taken over the plain message bytes before encryption, e.g. bytes
            // {0x10, 0xF5} give 0x105 % 256 = 5, which is "05".
            String chk = ckCalculator(b);
            System.out.println("RESPONSE Tech Management CheckSum LIB----> " + chk);

            //ENCRIPTED
            String encrypted = secI.dataEncrypt(secObj, iV, msg, in);
            System.out.println("RESPONSE Tech Management ENCRIPTED LIB----> " + encrypted);

            // tpdu comes from the configuration in both branches, so TPDU is always required.
            msgReq.put("msg", encrypted);
            msgReq.put("msg_l", msgl);
            msgReq.put("tpdu", ops.getString("TPDU"));
            msgReq.put("kin", k);
            msgReq.put("chk", chk);
        } else {
            // The non-cipher envelope has the same five keys, so callers can read it the same way
            // in both modes.
            msgReq.put("msg", msg);
            msgReq.put("msg_l", msgl);
            msgReq.put("tpdu", ops.getString("TPDU"));
            msgReq.put("kin", "");
            msgReq.put("chk", "");
        }
        System.out.println("RESPONSE MESSAGE LIB----> " + msgReq.toString());
        return msgReq.toString();
    }

    /**
     * Returns a key slot's check value as hex, or "" when the security module is missing or
     * reports an error. tp "DUKPT" selects key type 1, and any other value selects type 0.
     */
    public String getKeyInfo (Integer index, String tp) throws RemoteException{
        int LOC_SEC_MKSK = 0;
        int LOC_SEC_DUKPT = 1;

        System.out.println("ON getKeyInfo INIT LIB----> " + index);
        System.out.println("ON getKeyInfo secType LIB----> AQUI VAMOS A VER SI ESTA MIERDA SIRVE!!!!!");
        System.out.println("ON getKeyInfo secType LIB----> EL OBJETO ---> " + secObj);
        Integer secType = -1;
        byte[] dataOut = new byte[4];
        Integer kcvResp;
        String resp = "";
        secType = LOC_SEC_DUKPT;
        System.out.println("ON getKeyInfo secType LIB----> " + secType + " TP--> " + tp);
        // Any string other than exactly "DUKPT", null included, selects type 0.
        if (!"DUKPT".equals(tp)) {
            secType = LOC_SEC_MKSK;
            System.out.println("ON getKeyInfo secType 2 LIB----> " + secType);
        }
        // getDukptInfo and getsEFTSECInfo treat "" as "no key in this slot", so a missing module
        // makes them report empty lists rather than fail.
        if(secObj == null){
            System.out.println("ON getKeyInfo secType LIB----> ES NULA LA MIERDA ESA ");
            return resp;
        }
        // The module writes 4 check value bytes, so a successful result is 8 hex characters.
        kcvResp = secObj.getKeyCheckValue(secType , index, dataOut);
        System.out.println("ON getKeyInfo kcvResp LIB----> " + kcvResp);
        if (kcvResp == 0) {
            resp = TLVUtil.bytes2HexStr(dataOut);
            System.out.println("ON getKeyInfo kcvResp LIB----> 0");
        }
        System.out.println("ON getKeyInfo resp LIB----> " + resp);
        return resp;
    }

    /**
     * Scans slots 0 to 9 for DUKPT keys and sends {"keys":[{"index","kcv"}...]} with only the
     * slots that returned a check value.
     */
    public void getDukptInfo () throws RemoteException, JSONException {
        JSONArray keys = new JSONArray();

        System.out.println("ON getDukptInfo INIT LIB----> ");

        for (int i = 0; i < 10; i++) {
            JSONObject key = new JSONObject();
            String kcv = getKeyInfo(i, "DUKPT");
            System.out.println("ON getDukptInfo kcv LIB----> " + kcv);
            if(kcv.equals("")){
                continue;
            }
            key.put("index",Integer.toString(i));
            key.put("kcv",kcv);
            keys.put(key);
        }
        System.out.println("ON getDukptInfo kcv LIB----> " + keys.length());
        JSONObject resp = new JSONObject();
        resp.put("keys",keys);
        System.out.println("ON getDukptInfo fin LIB----> ");
        listener.onGetKeyInfo(resp.toString());
    }

    /**
     * Reports stored key entries, or failing that device key check values, plus the DUKPT slots.
     * code is "00" for stored entries, "01" when device keys were found, and "99" when none were.
     */
    public void getsEFTSECInfo(){
        try{
            System.out.println("ON getsEFTSECInfo INIT LIB----> ");
            JSONObject resp = new JSONObject();
            System.out.println("ON getsEFTSECInfo BEFORE NEW 2 MAP LIB----> ");
            // When entries exist, their stored index, KIN, check value and date are reported as
            // saved, without querying the device.
            list = MapRouter.onGetAll();
            System.out.println("ON getsEFTSECInfo AFTER MAP LIB----> ");

            LogUtil.d("TAG", "onCheck:" + list.size());
            JSONArray keys = new JSONArray();
            if(list.size() > 0) {
                System.out.println("ON getsEFTSECInfo list.size() LIB----> ");
                for (MapBean s : list) {
                    System.out.println("ON getsEFTSECInfo MapBean LIB----> ");
                    JSONObject key = new JSONObject();
                    key.put("index", s.getIndex2());
                    key.put("kin", s.getIndex1());
                    key.put("kcv", s.getKcv());
                    key.put("date",s.getDate());
                    keys.put(key);
                }
                resp.put("code","00");
            }else{
                // No stored entries: read the key check values from the device instead
                System.out.println("ON getsEFTSECInfo OBTENER EFTSEC KEYS LIB----> ");
                // Device-read entries carry today's date as dd/MM/yyyy, and index and kin both get
                // the slot number.
                Date c = Calendar.getInstance().getTime();
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                String formattedDate = df.format(c);
                boolean fKey = false;

                for (int i = 0; i < 10; i++) {
                    JSONObject key = new JSONObject();
                    String kcvT = getKeyInfo(i, "EFTSEC");
                    if(kcvT.equals("")){
                        continue;
                    }
                    fKey = true;
                    key.put("index",Integer.toString(i));
                    key.put("kin",Integer.toString(i));
                    key.put("kcv",kcvT);
                    key.put("date",formattedDate);
                    System.out.println("ON getsEFTSECInfo: index-> " + Integer.toString(i) + " kin-> " + Integer.toString(i) + " kcv-> " + kcvT + " date-> " + formattedDate +" LIB----> ");

                    keys.put(key);
                }

                System.out.println("ON getsEFTSECInfo LISTA EN EL ARCHIVO MENOR QUE 0 LIB----> ");

                System.out.println("ON getsEFTSECInfo MapBean ELSE LIB----> ");

                if(fKey){
                    resp.put("code","01");
                }else{
                    resp.put("code","99");
                }
            }
            resp.put("EFTSEC",keys);
            keys = new JSONArray();
            // The DUKPT list is built on every successful path, whichever source filled the other
            // list.
            for (int i = 0; i < 10; i++) {
                JSONObject key = new JSONObject();
                String kcvT = getKeyInfo(i, "DUKPT");
                if(kcvT.equals("")){
                    continue;
                }
                key.put("index",Integer.toString(i));
                key.put("kcv",kcvT);
                keys.put(key);
            }
            resp.put("DUKPT",keys);
            System.out.println("RESPONSE ON getsEFTSECInfo LIB----> " + resp.toString());
            listener.onGetsEFTSECInfo(resp);
        }catch (FileNotFoundException e){
            // Any failure, including a missing file, sends null to the listener instead of a
            // partial result.
            listener.onGetsEFTSECInfo(null);
            System.out.println("LOS PERMISOS LIB----> getsEFTSECInfo");
        }catch (Exception e){
            listener.onGetsEFTSECInfo(null);
            System.out.println("ON getsEFTSECInfo error 2 LIB----> ");
            e.printStackTrace();
        }
    }

    /**
     * Only called from getTms when no controller exists yet.
     */
    private void setTmsController(String host, String key) {
        tmsController = new SunmiTmsController(host, key);
    }

    /**
     * Requires tmsController to exist, which getTms ensures before calling.
     */
    private String getTmsStatus(String sn, String model, String status) {
        return tmsController.getStatus(sn, model, status);
    }

    private String getTmsParams(String sn, String model, String version) {
        return tmsController.getParams(sn, model, version);
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array. A null input makes both
     * constructors throw JSONException and returns false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the TMS for parameters and, when the reply code is "1", reports the status taken from
     * its data field. The listener receives the parameter reply, not the status reply.
     */
    public void getTms(String sn, String model, String version, String host, String key) throws JSONException {
        // As in sendEmailLib, this permits the blocking TMS calls on the calling thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (tmsController == null) {
            setTmsController(host, key);
        }
        System.out.println("ON TMS REQUEST host - key LIB----> " + host + " -- " + key);
        JSONObject jStatus = null;
        String respParams = getTmsParams(sn, model, version);
        System.out.println("ON TMS RESP respParams LIB----> " + respParams);
        // A reply that is a JSON array passes this check but fails the JSONObject parse, leaving
        // jStatus null, so the listener then receives null.
        if (isJSONValid(respParams)) {
            try {
                jStatus = new JSONObject(respParams);
                String status = jStatus.getString("data");
                // Only code "1" triggers the status report; its reply is only printed.
                if ("1".equals(jStatus.getString("code"))) {
                    String respStatus = getTmsStatus(sn, model, status);
                    System.out.println("ON TMS RESP respStatus LIB----> " + respStatus);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Non-JSON replies are replaced by a fixed -99 error object so that the listener
            // always gets a JSON object in this branch.
            jStatus = new JSONObject("{\"code\":-99,\"data\":\"error\",\"msg\":\"TMS No Responde\"}");
        }
        listener.tmsResponse(jStatus);
    }

    /**
     * Turns escaped quotes into plain quotes, e.g. {\"a\":1} becomes {"a":1}. Other escapes are
     * left as they are.
     */
    private String limpia_json(String json) {
        String resp = "";
        resp = json.replace("\\\"", "\"");
        return resp;
    }

    /**
     * Removes every backslash, quote and slash sequence; other escaped quotes remain.
     */
    private String limpia_json2(String json) {
        String resp = "";
        resp = json.replace("\\\"/", "");
        return resp;
    }


    private void transmitApdu(ReadCardOptV2 mReadCardOptV2, int cardType, String apduCommands) {
        Map<String, String> tlvList = new LinkedHashMap<>();
        Map<String, TLV> map = TLVUtil.buildTLVMap(apduCommands);
        for (Map.Entry<String, TLV> entry : map.entrySet()) {
            System.out.println(entry.getKey() + "/" + entry.getValue());
        }

        JSONObject jStatus = null;
        try {
            jStatus = new JSONObject("{\"code\":-99,\"data\":\"error\",\"msg\":\"TMS No Responde\"}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onTransmitApdu(jStatus);
    }

    private SpannableStringBuilder showApduRecv(boolean hasSW, byte[] outData, byte swa, byte swb) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        SpannableString sb = new SpannableString("------------------- APDU Receive-------------------\n");
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.append(sb);
        ssb.append("outData:");
        ssb.append(bytes2HexStr(outData));
        ssb.append("\n");
        if (hasSW) {
            ssb.append("SWA:");
            ssb.append(bytes2HexStr(swa));
            ssb.append("\n");
            ssb.append("SWB:");
            ssb.append(bytes2HexStr(swb));
            ssb.append("\n");
        }
        return ssb;
    }


}
