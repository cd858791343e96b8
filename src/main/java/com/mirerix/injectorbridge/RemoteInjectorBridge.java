/*
 * Drives a payment terminal's security module and built-in printer, and reports results through
 * the callback object given to the constructor. requestKeys is the main path. It generates a KEK,
 * stores it at index 18 and wraps it with the RSA key at index 12. It then downloads the encrypted
 * keys and passes them to injectKeys. injectKeys decrypts each key with that KEK, stores it as a
 * DUKPT or plaintext key, and checks it against the expected KCV. The read-back methods
 * (getKeyInfo, getDukptInfo, getsEFTSECInfo) and the printer helpers share the same module handle,
 * model string and package-name fields. The module handle is set only by injectRSAPublicKey or
 * requestKeys, so one of them must run before any other module call.
 */
package com.mirerix.injectorbridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallbcak;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteInjectorBridge {

    /**
     * Module handle used by every key operation in this class; it is null until injectRSAPublicKey
     * or requestKeys assigns it.
     */
    private SecurityOptV2 secObj;
    private int sdkVersion;
    private List<MapBean> list = null;
    /**
     * Key type handed only to saveKeyDukpt on models outside the three that use the bundle-based
     * APIs.
     */
    private int mKeyType = 7;
    /**
     * Algorithm type passed to every save or inject call. The check-value length rules in the
     * plaintext-key methods allow up to 32 hex characters when this is 3, and up to 16 otherwise.
     */
    private int mKeyAlgType = 1;
    /**
     * Package that receives injected keys on the bundle-based models; only requestKeys sets it,
     * from the part of its packName argument before the colon.
     */
    private String appPackage = "";
    /**
     * Device model; when it matches "p2_se", "p2_lite_se" or "p3_mix_std" (ignoring case), the
     * Ex/bundle variants of the module calls are used. injectKeys overwrites it with its sn
     * argument, and requestKeys clears it and then sets it.
     */
    private String model = "";
    private RemoteInjectorCallback listener;

    public RemoteInjectorBridge (RemoteInjectorCallback event) {
        listener = event;

    }

    /**
     * Binds asynchronously; the service object arrives later through onHPrintServConnected, and
     * the printer helpers below need it passed back in. A bind failure is only printed, and no
     * callback fires.
     */
    public void bindPrintService (Context mContext) {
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
            e.printStackTrace();
        }
    }

    /**
     * Single callback shared by all printer calls in this class; it only forwards each event to
     * the listener under a matching method name.
     */
    private InnerResultCallbcak innerResultCallbcak= new InnerResultCallbcak() {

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
     * Delivers the shared callback through the listener instead of returning it, so the caller
     * gets it in onHIRCallbcak.
     */
    public void getInnerResultCallbcak (){
        listener.onHIRCallbcak(innerResultCallbcak);
    }

    public void lineWrap(SunmiPrinterService sunmiPrinterService, int lines) throws RemoteException {
        sunmiPrinterService.lineWrap(lines,innerResultCallbcak);
    }

    public void printWithFont(SunmiPrinterService sunmiPrinterService, int height, String Text) throws RemoteException {
        // The empty typeface string is passed as-is; the height argument is the font size.
        sunmiPrinterService.printTextWithFont(Text, "", height, innerResultCallbcak);
    }

    public void setHeight(SunmiPrinterService sunmiPrinterService, int height) throws RemoteException {
        // Builds a three-byte raw command whose last byte is the height. The cast keeps only the
        // low 8 bits, so 256 becomes 0 and 300 becomes 44.
        byte[] returnText = new byte[3];
        returnText[0] = 0x1b;
        returnText[1] = 0x33;
        returnText[2] = (byte) height;
        // A null callback is passed, so no result for this command reaches the listener.
        sunmiPrinterService.sendRAWData(returnText, null);
    }

    public void callPrinter(SunmiPrinterService sunmiPrinterService, Bitmap bmap) {
        try {
            // The calls between enterPrinterBuffer and exitPrinterBufferWithCallback are queued as
            // one buffered job. The alignment is set to 1 only around the bitmap and restored to 0
            // so later text keeps the default. Any exception is printed and not reported to the
            // listener.
            sunmiPrinterService.enterPrinterBuffer(true);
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
     * Returns the 4-byte KCV of the key at index as 8 uppercase hex characters, or "" when the
     * module call returns anything but 0. tp "DUKPT" selects key system 1; any other value,
     * including null, selects system 0.
     */
    public String getKeyInfo(Integer index, String tp) throws RemoteException {
        int LOC_SEC_MKSK = 0;
        int LOC_SEC_DUKPT = 1;
        System.out.println("ON getKeyInfo INIT LIB----> " + index);
        byte[] dataOut = new byte[4];
        String resp = "";
        int secType = LOC_SEC_DUKPT;
        System.out.println("ON getKeyInfo secType LIB----> " + secType + " TP--> " + tp);
        if(!"DUKPT".equals(tp)){
            secType = LOC_SEC_MKSK;
            System.out.println("ON getKeyInfo secType 2 LIB----> " + secType );
        }
        // 99 is only a starting value; it is always replaced by one of the two module calls below.
        int kcvResp = 99;
        // The three listed models read the KCV through a bundle that also names the target package
        // and kcvMode 1; other models use the plain call with the same system, index and output
        // buffer.
        if(!model.equalsIgnoreCase("p2_se") && !model.equalsIgnoreCase("p2_lite_se") && !model.equalsIgnoreCase("p3_mix_std")) {
            System.out.println("ON getKeyInfo kcvResp NO P2SE LIB----> ");

            kcvResp = secObj.getKeyCheckValue(secType, index, dataOut);
            System.out.println("ON getKeyInfo NO P2SE LIB----> " + kcvResp);
        }else{
            System.out.println("ON getKeyInfo kcvResp P2SE LIB----> ");
            Bundle bundleKCV = new Bundle();
            bundleKCV.putInt("keySystem", secType);
            bundleKCV.putInt("keyIndex", index);
            bundleKCV.putInt("kcvMode", 1);
            bundleKCV.putString("targetAppPkgName", appPackage);
            kcvResp = secObj.getKeyCheckValueEx(bundleKCV, dataOut);
            System.out.println("ON getKeyInfo P2SE LIB----> " + kcvResp);
        }

        System.out.println("ON getKeyInfo kcvResp LIB----> " + kcvResp);
        if (kcvResp == 0) {
            resp = bytes2HexStr_TLV(dataOut);
            System.out.println("ON getKeyInfo kcvResp LIB----> 0");
        }
        System.out.println("ON getKeyInfo resp LIB----> " + resp);
        return resp;
    }

    /**
     * Probes DUKPT indices 0 to 9 and reports only those with a readable KCV, for example
     * {"keys":[{"index":"0","kcv":"1A2B3C4D"}]}. An empty "keys" array means none were found.
     * RemoteException and JSONException propagate to the caller.
     */
    public void getDukptInfo() throws RemoteException, JSONException {
        JSONArray keys = new JSONArray();
        System.out.println("ON getDukptInfo INIT LIB----> " );
        for (int i = 0; i < 10; i++) {
            JSONObject key = new JSONObject();
            String kcv = getKeyInfo(i, "DUKPT");
            System.out.println("ON getDukptInfo kcv LIB----> " + kcv);
            if (!kcv.equals("")) {
                key.put("index", Integer.toString(i));
                key.put("kcv", kcv);
                keys.put(key);
            }
        }
        System.out.println("ON getDukptInfo kcv LIB----> " + keys.length());
        JSONObject resp = new JSONObject();
        resp.put("keys", keys);
        System.out.println("ON getDukptInfo fin LIB----> " );
        listener.onGetKeyInfo(resp.toString());
    }

    /**
     * Combines the stored records from MapRouter with a live DUKPT probe of indices 0 to 9. "code"
     * is "00" when at least one record exists and "99" otherwise; in both cases "EFTSEC" and
     * "DUKPT" arrays are present.
     */
    public void getsEFTSECInfo(){
        try {
            System.out.println("ON getsEFTSECInfo INIT LIB----> ");
            JSONObject resp = new JSONObject();
            System.out.println("ON getsEFTSECInfo BEFORE NEW 2 MAP LIB----> ");
            // The result is kept in the list field. A FileNotFoundException from this read is
            // caught below, and the listener then gets null instead of a JSON object.
            list = MapRouter.onGetAll();
            System.out.println("ON getsEFTSECInfo AFTER MAP LIB----> ");
            LogUtil.d("TAG","onCheck:"+list.size());
            JSONArray keys = new JSONArray();
            if(list.size() > 0){
                System.out.println("ON getsEFTSECInfo list.size() LIB----> ");
                for(MapBean s : list){
                    System.out.println("ON getsEFTSECInfo MapBean LIB----> ");
                    JSONObject key = new JSONObject();
                    // Each record is turned into one JSON entry: getIndex2 becomes "index" and
                    // getIndex1 becomes "kin", alongside the KCV and date.
                    key.put("index", s.getIndex2() );
                    key.put("kin", s.getIndex1());
                    key.put("kcv", s.getKcv());
                    key.put("date", s.getDate());
                    keys.put(key);
                }
                resp.put("code", "00");
            }else {
                System.out.println("ON getsEFTSECInfo MapBean ELSE LIB----> ");
                resp.put("code", "99");
            }
            resp.put("EFTSEC", keys);

            JSONArray keys1 = new JSONArray();
            for (int i = 0; i < 10; i++) {
                JSONObject key = new JSONObject();
                String kcv = getKeyInfo(i, "DUKPT");
                if (!kcv.equals("")) {
                    key.put("index", Integer.toString(i));
                    key.put("kcv", kcv);
                    keys1.put(key);
                }
            }
            resp.put("DUKPT", keys1);
            System.out.println("RESPONSE ON getsEFTSECInfo LIB----> " + resp.toString());
            listener.onGetsEFTSECInfo(resp);
        }catch (FileNotFoundException e ){
            listener.onGetsEFTSECInfo(null);
            System.out.println("LOS PERMISOS LIB----> getsEFTSECInfo");
        }catch (Exception e){
            listener.onGetsEFTSECInfo(null);
            System.out.println("ON getsEFTSECInfo error 2 LIB----> ");
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the module accepts the key. Input problems return -99, except an index
     * outside 0-9 and 1100-1199, which returns -199. Any other exception also ends in -99.
     */
    private int saveDukptKey(String ksnStr, String keyValueStr, String keyIndexStr, String checkValueStr, SecurityOptV2 securityOptV2) {
        try {
            System.out.println("------------------SAVE DUKPT-----------------");
            // A KSN shorter than 20 hex characters (10 bytes) is right-padded with '0'. For
            // example, 16 characters get four zeros; a longer KSN is left as is and then rejected
            // just below.
            if(ksnStr.length() < 20) {
                System.out.println("------------------KSN CORTA-----------------");
                ksnStr = zeropadRight(ksnStr, 20);
            }
            System.out.println("in saveDukptKey NEW KSN ---> " + ksnStr + " ----- " + checkValueStr);
            System.out.println("in saveDukptKey 2 bLIB----> " + securityOptV2);

            // The key must be a non-empty hex string whose length is a multiple of 8. For example,
            // 32 characters (16 bytes) pass, while 30 characters return -99.
            if ((keyValueStr.length() == 0) || (keyValueStr.length() % 8 != 0)) {
                System.out.println("saveDukptKey Fail----> keyValueStr.length: " + keyValueStr.length());
                return -99;
            }
            if(ksnStr.length() != 20) {
                System.out.println("saveDukptKey Fail----> ksnStr.length: " + ksnStr.length());
                return -99;
            }

            int keyIndex;
            try {
                keyIndex = Integer.parseInt(keyIndexStr);
                // Both conditions must hold to reject. For example, 5 and 1150 pass, while 10 and
                // 1200 return -199.
                if (((keyIndex < 0) || (keyIndex > 9)) && ((keyIndex < 1100)|| (keyIndex > 1199))) {
                    System.out.println("saveDukptKey Fail----> keyIndex: " + keyIndex);
                    return -199;
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("saveDukptKey Fail----> Exception: ");
                return -99;
            }
            byte[] ksnBytes = hexStr2Bytes(ksnStr);
            byte[] keyValue = hexStr2Bytes(keyValueStr);
            byte[] checkValue = hexStr2Bytes(checkValueStr);
            System.out.println("DELETE KEY!!!");
            Bundle bundle = new Bundle();
            bundle.putInt("keySystem", 1);
            bundle.putInt("keyIndex", keyIndex);
            bundle.putString("targetAppPkgName", appPackage);
            System.out.println("DELETE KEY RESULT appPackage ----> " + appPackage);

            int respDelete = -1;

            byte[] dataOut = new byte[4];
            System.out.println("getKeyCheckValue Init ----> ");
            // Only a key whose KCV can be read at DUKPT index keyIndex is deleted first. When no
            // key is present, the negative code just skips the delete and injection goes ahead.
            int code = secObj.getKeyCheckValue(1, keyIndex, dataOut);
            if (code < 0) {
                String msg = "Get kcv error:" + code;
                System.out.println("getKeyCheckValue DUKPT NOT FOUND ----> " + msg);
            } else {
                String hexKcv = bytes2HexStr(dataOut);
                System.out.println("getKeyCheckValue DUKPT INJECTION ----> " + hexKcv);
                respDelete = securityOptV2.deleteKeyEx(bundle);
                System.out.println("DELETE KEY RESULT ----> " + respDelete);
            }


            int respondToHost = -1;
            System.out.println("ON INJECT DUKPT MODEL ----> " + model );
            // The bundle-based models receive the IPEK derived locally from the BDK and KSN, with
            // encryption disabled. Other models get the raw key, KSN and check value through
            // saveKeyDukpt.
            if(model.equalsIgnoreCase("p2_se") || model.equalsIgnoreCase("p2_lite_se")|| model.equalsIgnoreCase("p3_mix_std")) {
                System.out.println("ON P2SE ----> " +model);
                Bundle bundleInject = new Bundle();
                bundleInject.putInt("keyIndex", keyIndex);
                bundleInject.putInt("kcvMode", 1);
                bundleInject.putString("targetAppPkgName", appPackage);
                bundleInject.putByteArray("keyValue", getIPEK(keyValue, ksnBytes));
                bundleInject.putInt("encryptIndex", 0);
                bundleInject.putByteArray("kcvInData", checkValue);
                bundleInject.putInt("keyAlgType", mKeyAlgType);
                bundleInject.putBoolean("isEncrypt", false);
                bundleInject.putByteArray("ksn", ksnBytes);
                respondToHost = securityOptV2.injectKeyDukptEx(bundleInject);
            }else {
                System.out.println("ON NO P2SE ----> " +model);
                respondToHost =  securityOptV2.saveKeyDukpt(mKeyType, keyValue, checkValue, ksnBytes, mKeyAlgType, keyIndex);
            }
            return respondToHost;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -99;
    }

    // Derives the IPEK from the BDK and KSN: the key is expanded to triple length,
    // then encrypted once plainly and once XORed with the C0C0... mask.
    public static byte[] getIPEK(byte[] keyValue, byte[] ksnValue) {
        // Builds a 24-byte triple-DES key and uses only the first 8 bytes of the KSN as the data
        // block. A key longer than 24 bytes or a KSN shorter than 8 makes arraycopy throw.
        byte[] key = new byte[24];
        byte[] ksn = new byte[8];
        byte[] value = null;
        byte[] xor = hexStr2Bytes("C0C0C0C000000000" +
                "C0C0C0C000000000" +
                "C0C0C0C000000000");

        System.arraycopy(keyValue, 0, key, 0, keyValue.length);
        // Case 8 falls through on purpose: an 8-byte key K is copied into all three slots (K K K).
        // A 16-byte key K1K2 gets K1 in the third slot (K1 K2 K1). Any other length is left as
        // copied, with zero bytes after it.
        switch (keyValue.length) {
            case 8:
                System.arraycopy(keyValue, 0, key, 8, 8);
            case 16:
                System.arraycopy(keyValue, 0, key, 16, 8);
                break;

            default: break;
        }
        System.arraycopy(ksnValue, 0, ksn, 0, ksn.length);
        // Each encryption of the 8-byte block returns 8 bytes, so the result is 16 bytes: the
        // plain half first, then the masked half.
        byte[] calc1 = calcDes(key, ksn, true);
        byte[] calc2 = calcDes(xor(key, xor), ksn, true);

        // Returns null when either encryption fails, because value stays null.
        if (calc1 != null && calc2 != null) {
            value = new byte[calc1.length + calc2.length];
            System.arraycopy(calc1, 0, value, 0, calc1.length);
            System.arraycopy(calc2, 0, value, calc1.length, calc2.length);
        }

        return value;
    }

    public static byte[] calcDes(byte[] key, byte[] data, boolean encrypt) {
        // ECB with NoPadding needs data whose length is a multiple of 8, otherwise the cipher
        // fails and null is returned.
        return symmetricTemplate(key, data, null, encrypt, "DESede", "DESede/ECB/NoPadding");
    }

    /**
     * Returns null when the key or data is null or empty, or when the cipher throws; the exception
     * is only printed. An IV is used only when it is non-empty.
     */
    public static byte[] symmetricTemplate(byte[] key, byte[] data, byte[] iv, boolean encrypt, String algorithm, String transformation) {
        byte[] result = null;
        if (key != null && key.length != 0 && data != null && data.length != 0) {
            try {
                SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
                Cipher cipher = Cipher.getInstance(transformation);
                int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                if (iv != null && iv.length != 0) {
                    cipher.init(mode, keySpec, new IvParameterSpec(iv));
                } else {
                    cipher.init(mode, keySpec);
                }
                result = cipher.doFinal(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The result has the length of the shorter array, so bytes past the end of the longer one are
     * dropped. For example, 3 bytes XOR 2 bytes gives 2 bytes.
     */
    public static byte[] xor(byte[] op1, byte[] op2) {
        byte[] result;
        if (op2.length > op1.length) {
            result = new byte[op1.length];
        } else {
            result = new byte[op2.length];
        }
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (op1[i] ^ op2[i]);
        }
        return result;
    }

    /**
     * Same validation as savePlainTextKey, but it always injects into the given package. An empty
     * package name returns -99.
     */
    private int injectPlainTextKey(String targetPkgName, String keyValueStr, String keyIndexStr, String checkValueStr, SecurityOptV2 securityOptV2) {
        try {
            System.out.println("in injectPlainTextKey bLIB----> " + targetPkgName + " ----- " + keyIndexStr + " ----- " + checkValueStr);
            System.out.println("in injectPlainTextKey 2 bLIB----> " + securityOptV2);

            if (TextUtils.isEmpty(targetPkgName)) {
                return -99;
            }

            if ((keyValueStr.length() == 0) || (keyValueStr.length() % 8 != 0)) {
                return -99;
            }

            // An empty check value skips the length checks and is passed as an empty array.
            // Otherwise, with algorithm type 1, "ABCD" (4 characters) passes and "ABCDEF" (6)
            // returns -99.
            if (checkValueStr.length() != 0) {
                if (mKeyAlgType == 3) {
                    if ((checkValueStr.length() > 32) || (checkValueStr.length() % 4 != 0)) {
                        return -99;
                    }
                } else if ((checkValueStr.length() > 16) || (checkValueStr.length() % 4 != 0)) {
                    return -99;
                }
            }

            int keyIndex;
            try {
                keyIndex = Integer.parseInt(keyIndexStr);
                // Plaintext keys accept indices 0 to 199. injectKeys uses 18 for the KEK, 22 for
                // the temporary BDK copy, and the last digit of the KIN for the others.
                if ((keyIndex < 0) || (keyIndex > 199)) {
                    return -99;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -99;
            }

            byte[] keyValue = hexStr2Bytes(keyValueStr);
            byte[] checkValue = hexStr2Bytes(checkValueStr);

            // Key type 6 is fixed here and in savePlainTextKey.
            return securityOptV2.injectPlaintextKey(targetPkgName, 6, keyValue, checkValue, mKeyAlgType,
                    keyIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -99;
    }

    /**
     * Returns 0 on success, the module's code on a rejected save, and -99 for bad input or any
     * exception.
     */
    private int savePlainTextKey( String keyValueStr, String keyIndexStr, String checkValueStr, SecurityOptV2 securityOptV2) {
        try {
            System.out.println("in savePlainTextKey bLIB----> " + keyIndexStr + " ----- " + checkValueStr);
            System.out.println("in savePlainTextKey 2 bLIB----> " + securityOptV2);

            if ((keyValueStr.length() == 0) || (keyValueStr.length() % 8 != 0)) {
                return -99;
            }

            if (checkValueStr.length() != 0) {
                if (mKeyAlgType == 3) {
                    if ((checkValueStr.length() > 32) || (checkValueStr.length() % 4 != 0)) {
                        return -99;
                    }
                } else if ((checkValueStr.length() > 16) || (checkValueStr.length() % 4 != 0)) {
                    return -99;
                }
            }

            int keyIndex;
            try {
                keyIndex = Integer.parseInt(keyIndexStr);
                if ((keyIndex < 0) || (keyIndex > 199)) {
                    return -99;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -99;
            }

            System.out.println("in savePlainTextKey 3 INDICE bLIB----> " + keyIndex);

            byte[] keyValue = hexStr2Bytes(keyValueStr);
            byte[] checkValue = hexStr2Bytes(checkValueStr);
            // The bundle-based models inject into the appPackage field through injectPlaintextKey.
            // Other models store the key with savePlaintextKey without naming a package.
            if (model.equalsIgnoreCase("p2_se") || model.equalsIgnoreCase("p2_lite_se")|| model.equalsIgnoreCase("p3_mix_std")) {
                System.out.println("in injectPlaintextKey P2SE EFTSEC INJECTION----> " +keyIndex);
                return securityOptV2.injectPlaintextKey(appPackage, 6, keyValue, checkValue, mKeyAlgType,
                        keyIndex);
            }else {
                System.out.println("in savePlaintextKey NO P2SE EFTSEC INJECTION----> " +keyIndex);
                return securityOptV2.savePlaintextKey(6, keyValue, checkValue, mKeyAlgType,
                        keyIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -99;
    }

    /**
     * Returns "*"-terminated success entries joined together, for example "DUKPT INDEX: 0 KCV:
     * 1A2B3C*EFTSEC KIN: ... KCV: ...*". On the first failure it returns just one code: E599
     * (DUKPT save failed), E511 (DUKPT KCV mismatch), E510 (plaintext KCV mismatch) or E500 (bad
     * array, save error or exception).
     */
    public String injectKeys (JSONArray keysArray, String sn) throws JSONException {
        String response = "";
        // The sn argument is stored as the model, so it decides which module APIs the save methods
        // below use.
        model = sn;
        try {
            System.out.println("/*****************************************************************************************/");
            System.out.println("<------- In the RE-NEW 2 InjectKeys bLIB----> " );
            System.out.println("In the InjectKeys Final TEST----> " + keysArray.toString());
            System.out.println("In the InjectKeys Final TEST MODEL ----> " + model);

            int keyArraySize = keysArray.length();
            // The array length must be a positive multiple of 3. For example, 9 entries give three
            // triples, while 0 or 7 go straight to E500.
            if (keyArraySize > 0 && (keyArraySize % 3) == 0){
                // Each successful plaintext triple fills one of these four slots, so an array with
                // more than four plaintext triples ends in the generic catch with E500.
                String[] args = {"","","",""};
                int eCount= 0;
                // Each key comes as a triple: encrypted key, KCV, KIN/KSN
                for (int i = 0; i < keyArraySize; i = i + 3){
                    String strKey = keysArray.getString(i);
                    String strKCV = keysArray.getString(i + 1);
                    String strKIN = keysArray.getString(i + 2);

                    Date c = Calendar.getInstance().getTime();
                    SimpleDateFormat df = new
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String formattedDate = df.format(c);
                    // Only the first triple is treated as DUKPT, using its third field as the KSN;
                    // every later triple is a plaintext key.
                    if (i == 0){
                        String index = "0";
                        System.out.println("DUKPT Inject CALL bLIB----> " + strKIN + " - " + index  + " - " + secObj.toString());
                        System.out.println("DUKPT Encrypted Key----> ");

                        // Decrypts with the KEK at index 18, so requestKeys' getsKEK must have
                        // stored it. A decrypt failure yields "", which the save below rejects
                        // with -99.
                        strKey = decrypt3DES(strKey);

                        System.out.println("DUKPT Decrypted Key----> ");

                        // The BDK is stored as a plaintext key at index 22 only so its KCV can be
                        // read back. If that save fails, the comparison value stays "00000000".
                        int kekResp = savePlainTextKey(strKey, "22", "", secObj);
                        System.out.println("DUKPT gets KCV Key----> ");

                        String BDK_KCV = "00000000";
                        if (kekResp == 0) {
                            BDK_KCV = getKeyInfo(22, "EFTSEC");
                            System.out.println("DUKPT BDK_KCV ----> " + BDK_KCV);
                        } else {
                            System.out.println("DUKPT BDK_KCV----> FAIL");
                        }

                        int dukptRes = saveDukptKey(strKIN, strKey, index, "", secObj);
                        System.out.println("DUKPT saveDukptKey RESPONSE ----> " +  Integer.toString(dukptRes));
                        if (dukptRes != 0){
                            System.out.println("************** INJECT DUKPT FAIL *****************");
                            System.out.println("DUKPT Injection Fails ----> " + dukptRes);
                            response = "E599";
                            break;
                        }else{
                            // Only the first 6 hex characters (3 bytes) of the KCV are compared
                            // with the supplied value. For example, "1A2B3C4D" is compared as
                            // "1A2B3C".
                            String kcv = BDK_KCV.substring(0,6);
                            if (kcv.equals(strKCV)){
                                response += "DUKPT INDEX: " + index + " KCV: " + kcv + "*";
                                System.out.println("*******************************************************************************************************************");
                                System.out.println("DUKPT Inject RESPONSE bLIB----> " + response + " - KCV JSON - " + strKCV + " -KCV LOCAL- " + kcv);
                            }else{
                                System.out.println("DUKPT EFTSECResp ----> KCV Error");
                                response = "E511";
                                break;
                            }
                        }

                    }else if (i != 0){
                        System.out.println("EFTSEC Inject CALL bLIB----> " + strKIN + " - " + secObj.toString());
                        // The target index is the last character of the KIN. For example, "KIN05"
                        // gives index "5", so only indices 0 to 9 can be reached, and a non-digit
                        // throws a NumberFormatException that ends the run with E500.
                        String index = strKIN.substring(strKIN.length() -1);
                        System.out.println("EFTSEC Decrypted Key----> ");
                        strKey = decrypt3DES(strKey);
                        System.out.println("EFTSEC Decrypted Key----> ");

                        byte[] dataOut = new byte[4];
                        // Any existing key at that index in key system 0 is deleted only when its
                        // KCV can be read, as in saveDukptKey.
                        int code = secObj.getKeyCheckValue(0, Integer.parseInt(index), dataOut);
                        if (code < 0) {
                            String msg = "Get kcv error:" + code;
                            System.out.println("getKeyCheckValue EFTSEC NOT FOUND ----> " + msg + " --Index-- " + index);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putInt("keySystem", 0);
                            bundle.putInt("keyIndex", Integer.parseInt(index));
                            bundle.putString("targetAppPkgName", appPackage);
                            System.out.println("DELETE KEY RESULT EFTSEC appPackage ----> " + appPackage);
                            int respDelete = -1;
                            String hexKcv = bytes2HexStr(dataOut);
                            System.out.println("getKeyCheckValue EFTSEC INJECTION ----> " + hexKcv);
                            respDelete = secObj.deleteKeyEx(bundle);
                            System.out.println("DELETE KEY RESULT EFTSEC----> " + respDelete);
                        }
                        int EFTSECResp = savePlainTextKey(strKey, index, "", secObj);
                        System.out.println("EFTSEC savePlainTextKey RESPONSE bLIB----> " + EFTSECResp);
                        // A failed save ends the run with "E500".
                        if (EFTSECResp == 0){
                            System.out.println("EFTSEC EFTSECResp bLIB----> OK");
                            // If the KCV cannot be read, getKeyInfo returns "" and substring(0,6)
                            // throws, which the generic catch turns into E500.
                            String kcv = getKeyInfo(Integer.parseInt(index), "EFTSEC");
                            kcv = kcv.substring(0,6);
                            if (kcv.equals(strKCV)){
                                response += "EFTSEC KIN: " + strKIN + " KCV: " + kcv + "*";
                                System.out.println("EFTSEC Inject RESPONSE bLIB----> " + response);
                                // A record has the form "date|KIN|index|kcv", with the date
                                // formatted yyyy-MM-dd HH:mm:ss in the device locale. The slot is
                                // filled only when the KCV matches, and eCount advances after each
                                // successful triple.
                                args[eCount] = formattedDate + "|" +  strKIN + "|"  + index + "|"  + kcv;
                                System.out.println("EFTSEC EFTSECResp bLIB----> "+args[eCount]);
                            }else{
                                System.out.println("EFTSEC EFTSECResp ----> KCV Error");
                                response = "E510";
                                break;
                            }

                        }else{
                            System.out.println("EFTSEC EFTSECResp ----> Save Error");
                            response = "E500";
                            break;
                        }
                        eCount++;
                    }
                }
                System.out.println("EFTSEC Inject Array SIZE bLIB----> " + keyArraySize);
                System.out.println("EFTSEC Inject ARRGS SIZE bLIB----> " + args.length);
                // The map file is rewritten only when every triple was injected; after a failure
                // the records of the keys still installed stay as they were.
                if(args.length >0 && !response.startsWith("E5")){
                    MapRouter.onCreateFileMap(args);
                }
            }else {
                response = "E500";
                System.out.println("In the InjectKeys ----> No Keys");
            }
        }catch (JSONException | RemoteException | IOException e ){
            response = "E500";
            e.printStackTrace();
            System.out.println("CATCH ERROR ----> No Keys Error");
        }catch (Exception e){
            response = "E500";
            e.printStackTrace();
            System.out.println("CATCH ERROR ----> DUKPT KCV ERROR");
        }

        // An empty response can only remain if no branch appended anything, and it is also
        // reported as E500.
        if (response.equals("")){
            response = "E500";
        }

        return response;
    }

    /**
     * Stores the fixed 2048-bit public modulus below at RSA index 12 with exponent "010001";
     * getsKEK later encrypts with this index. A negative return code is only printed, not reported
     * to the listener.
     */
    public void injectRSAPublicKey(SecurityOptV2 securityOptV2, String Key) {
        try {
            secObj = securityOptV2;
            System.out.println("injectRSAPublicKey PARTE 6 bLIB----> INIT");
            String modulus="9C2B0C275A493EA8936858AAB1EBAC83F626E865019F0D14A569A9345A265E82EC1690D1E800259E308045FF9D054CC59A69D0EDA567BA82C619A48396005D1E66DB582304E87E3959972D8D5E84206E58C327A1E0081A32E11214E53FA7411DF562F41D4B5A13CDD0AFDAEC194E9A65DDCF387CD6A587DEC81ED306A2782CF8E0FE126E8C6EABF38450C88DBC0AECDBCC5780B16B4CD97ADA68B25737E4BB66B5D085F63EBEDD7BCBC2E844146856E0C12D71C6C8992D7E0E4697CF37BC8A513E551C902702762E867181FCABFF6878B8E07E72E3D08B941EAB3951B0BE2FC3CF9C183B21C42649051B5DDEC506616316258DBE23741415A8BF3C998BC66423";
            System.out.println("///// INJECTING RSA KEY.... NEW VERSION/////// " + modulus);
            int code = securityOptV2.injectRSAKey(12, 2048, modulus, "010001");
            if (code < 0) {
                System.out.println("save RSA public key failed bLIB----> " + code);
            }else{
                System.out.println("save RSA public key SUCCESS bLIB----> "+ code);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            System.out.println("CATCH ERROR bLIB----> injectRSAPublicKey");
        }
    }


    /**
     * packName must be "package:model". A string without a colon makes separated[1] throw, and the
     * listener then receives "900". Each outcome reaches the listener exactly once through
     * onReqKeys(status, detail, message).
     */
    public void requestKeys( SecurityOptV2 securityOptV2, String packName, String sn, String atoken, Context context) {
        System.out.println("requestKeys ----> init");
        System.out.println("requestKeys ----> atoken ");
        String resp1 = "";
        String resp2 = "";
        String resp3 = "";
        String version = "";
        model = "";
        try {
            secObj = securityOptV2;

                // getsKEK stores the KEK at index 18 before wrapping it, so the KCV read next is
                // the one of the key just created. That 6-character KCV is sent with the download
                // request.
                String KEK = getsKEK();
                System.out.println("requestKeys KEK ----> ");
                if (KEK != "" ) {
                    String kcv = getKcv("18").substring(0, 6);
                    System.out.println("requestKeys KCV ----> " + kcv);
                    if (kcv != "" ) {
                        String[] separated = packName.split(":");
                        appPackage = separated[0];
                        model = separated[1].trim();
                        version = checksForAppVersion(appPackage, context);

                        String sphsVersion = checksForAppVersion("com.sunmi.pay.hardware_v3", context);
                        System.out.println("sphsVersion  ----> " + sphsVersion);

                        String release = Build.VERSION.RELEASE;
                        // Fixed at 10 here and not read from the device; only the release string
                        // comes from Build.
                        sdkVersion = 10;
                        System.out.println("Android SDK: ----> " + sdkVersion + " (" + release + ")");
                        // When the financial app is not found, the two listed test/production
                        // names fall back to the package "com.mirerix.MposM".
                        if (version == "") {
                            if (appPackage.equals("com.mirerix.MposTest") || appPackage.equals("com.mirerix.Mpos")) {
                                appPackage = "com.mirerix.MposM";
                                version = checksForAppVersion(appPackage, context);
                            }
                        }
                        System.out.println("requestKeys version for appPackage name ----> " + appPackage);
                        System.out.println("requestKeys version ----> " + version);
                        if (version != "") {
                            System.out.println(" requestKeys ---> Calling downloadKeys");
                            InjectionAPI iApi = new InjectionAPI();
                            // The downloaded keys come back in KObj.getKeys as an array in the
                            // triple layout injectKeys expects; the status code decides whether
                            // injection is attempted at all.
                            KeysObj kObj = iApi.downloadKeys(sn, version, kcv, KEK, atoken);
                            System.out.println(" requestKeys ---> kObj Resp :::: " + kObj.getStatusCode());
                            if (kObj.getStatusCode() == 200) {
                                System.out.println(" requestKeys ---> 200 Resp");
                                String hash;
                                resp3 = injectKeys(kObj.getKeys(), model);
                                boolean status = true;
                                // Maps injectKeys' error codes to a "400" status with a readable
                                // message. Any other string, meaning success, gives "200"/"OK" and
                                // leaves resp3 holding the injectKeys summary.
                                if (resp3.equals("E500")) {
                                    status = false;
                                    resp1 = "400";
                                    resp2 = "";
                                    resp3 = "Error al inyectar llaves";
                                } else if (resp3.equals("E511")) {
                                    status = false;
                                    resp1 = "400";
                                    resp2 = "";
                                    resp3 = "KCV Error (DUKPT)";
                                } else if (resp3.equals("E510")) {
                                    status = false;
                                    resp1 = "400";
                                    resp2 = "";
                                    resp3 = "KCV Error (EFTSEC)";
                                } else if (resp3.equals("E599")) {
                                    status = false;
                                    resp1 = "400";
                                    resp2 = "";
                                    resp3 = "DUKPT Error (Injection Error)";
                                } else {
                                    hash = kObj.getHash();
                                    System.out.println(" requestKeys injectKeys HASH ---> " + hash);
                                    System.out.println(" requestKeys injectKeys STATUS ---> OK");
                                    resp1 = "200";
                                    resp2 = "OK";
                                }
                                System.out.println(" requestKeys injectKeys STATUS ---> " + status);
                            } else {
                                System.out.println(" requestKeys ---> NOT 200 Resp");
                                // A non-200 download passes the HTTP status and the server message
                                // straight through.
                                resp1 = Integer.toString(kObj.getStatusCode());
                                resp2 = "";
                                resp3 = kObj.getMessage();
                            }
                        }
                    }
                }
            // resp1 is still empty when the KEK, KCV or version step did not succeed. The message
            // then says the financial app version was not found when version is empty, and gives a
            // generic error otherwise.
            if (resp1.equals("")){
                System.out.println(" requestKeys ---> Empty Resp");
                resp1 = "500";
                resp2 = "";
                if (version == ""){
                    resp3 = "No se encontr\u00f3 versi\u00f3n del aplicativo financiero.";
                }else {
                    resp3 = "Se ha originado un error procesando su solicitud.";
                }
            }

            listener.onReqKeys(resp1, resp2, resp3);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("CATCH ERROR bLIB----> requestKeys");
            resp1 = "900";
            resp2 = "";
            resp3 = "Se ha originado un error procesando su solicitud.";
            listener.onReqKeys(resp1, resp2, resp3);
        }
    }

    /**
     * Returns the installed package's versionName, or "" when the package is not installed.
     * requestKeys relies on that empty value to choose its fallback package.
     */
    private String checksForAppVersion(String targetPackage, Context context) {
        System.out.println("TESTING GET PACK ----> " + targetPackage );
        String Vname = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            System.out.println("SUCCES GET PACK ----> ");
            Vname = info.versionName;
            System.out.println("GET PACK VersionName----> " + Vname);
            int VCode = info.versionCode;
            System.out.println("GET PACK VersionCode----> " + VCode);
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("FAIL GET PACK ----> ");
            e.printStackTrace();
        }

        return Vname;
    }

    /**
     * Reads the KCV from key system 0 at the given index as 8 uppercase hex characters. It returns
     * "" on a negative code, a non-numeric index or any exception.
     */
    private String getKcv(String keyIndexStr) {
        System.out.println("getKcv Init ----> ");
        String hexKcv = "";
        try {
            int index = Integer.parseInt(keyIndexStr);
            int keySystem = 0;

            byte[] dataOut = new byte[4];
            System.out.println("getKeyCheckValue Init ----> ");
            int code = secObj.getKeyCheckValue(keySystem, index, dataOut);
            if (code < 0) {
                String msg = "Get kcv error:" + code;
                System.out.println("getKeyCheckValue ERROR ----> " + msg);
            } else {
                hexKcv = bytes2HexStr(dataOut);
                System.out.println("getKeyCheckValue hexKcv ----> " + hexKcv);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("getKeyCheckValue hexKcv ----> key illegal key index");
        }

        return hexKcv;
    }

    // Generates a random KEK, stores it at index 18 and returns it wrapped with the RSA key at index 12
    private String getsKEK(){
        String resp = "";
        try {
            // The encoded DESede key is 24 bytes (48 hex characters); cutting it to the first 32
            // keeps a 16-byte double-length key.
            KeyGenerator gen = KeyGenerator.getInstance("DESede");
            gen.init(112);
            SecretKey secretKey = gen.generateKey();
            String stringKey = bytes2HexStr(secretKey.getEncoded());
            System.out.println("encryptRSA stringKey BEFORE Truncate ----> ");
            if(stringKey.length() > 32){
                System.out.println("encryptRSA stringKey Truncate ----> ");
                stringKey = stringKey.substring(0,32);
            }
            System.out.println("encryptRSA stringKey ----> ");
            // The KEK must be saved at index 18 before being wrapped; if the save fails, "" is
            // returned and nothing is sent for encryption.
            int kekResp = savePlainTextKey(stringKey, "18", "", secObj);
            if (kekResp == 0) {
                // PKCS#1 v1.5 block type 2: 00 02, 223 random non-zero padding bytes, 00, then the
                // key between fixed bytes, so a key of any length other than 32 hex characters
                // changes the length of the block.
                byte[] padding = new byte[223];
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < padding.length; i++) {
                    do {
                        padding[i] = (byte) random.nextInt(256);
                    } while (padding[i] == 0);
                }
                // With a 16-byte key the block is 2 + 223 + 5 + 16 + 10 = 256 bytes, exactly the
                // 2048-bit modulus length.
                String data2 = "0002" + bytes2HexStr(padding) + "00301C0410"
                        + stringKey + "04080000000000000000";

                byte[] dataIn2 = hexStr2Bytes(data2);
                byte[] dataOut = new byte[2048];
                int len;

                System.out.println("****************** Encrypts ----> ");
                System.out.println("<----------RSA------------ TEST NEW LIBS > ");
                // Encrypts with the RSA key at index 12 in mode 0. A negative return is an error
                // code; otherwise len bytes of the 2048-byte buffer are the result and are
                // returned as hex.
                len = secObj.rsaEncryptOrDecryptData(12, 0, dataIn2, dataOut);
                if (len < 0) {
                    System.out.println("1 .............. ERROR Encrypts RSA public key ----> " + len);
                    resp = "";
                } else {
                    byte[] encryptOut = Arrays.copyOf(dataOut, len);
                    resp = bytes2HexStr(encryptOut);
                    System.out.println("1 .............. Encrypts RSA public key ----> ");
                }
                System.out.println("<----------------------> ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("CATCH ERROR bLIB----> injectRSAPublicKey");
        }
        return resp;
    }

    /**
     * Only forwards to requestLogin; the outcome arrives through onOauthResp.
     */
    public void authCCR(String loginStr, String pswStr, String keyAESStr){
        System.out.println("oauthCCR NEW!!!!----> " +  loginStr);
        requestLogin(loginStr, pswStr, keyAESStr);
    }

    private void requestLogin(String loginStr, String pswStr, String keyAESStr) {
        try {
            System.out.println(" NEW TEST requestLogin----> " +  loginStr);
            AES aes =new AES();
            // The login and the password are each encrypted with the caller's key before being
            // sent.
            String lgnResp = aes.encryptSHAAES(keyAESStr, loginStr);
            System.out.println("encryptAES lgnResp----> " );
            String pwdResp = aes.encryptSHAAES(keyAESStr, pswStr);
            System.out.println("encryptAES pwdResp----> " );
            String resp1 = "";
                String resp2 = "";
                InjectionAPI iApi = new InjectionAPI();
                System.out.println("///////// encryptAES  Calling LoginApi ///////// " );
                LoginObj lObj = iApi.login(lgnResp, pwdResp);
                // Only the status text "Usuario-Autenticado" counts as success and returns "200"
                // with the token. Any other status returns "400" with the server message, and an
                // exception returns "900".
                if (lObj.getStatus().equals("Usuario-Autenticado")) {
                    resp1 = "200";
                    resp2 = lObj.getToken();
                } else {
                    resp1 = "400";
                    resp2 = lObj.getMessage();
                }
            listener.onOauthResp(resp1, resp2);
        } catch (Exception e) {
            System.out.println("requestLogin----> Exception "  );
            e.printStackTrace();
            listener.onOauthResp("900", "Se ha originado un error procesando su solicitud.");
        }
    }

    public String decrypt3DES(String dataStr){
        String resp = "";
        // Decrypt type 0 with a null IV is passed to the module unchanged.
        int mDecryptType = 0;
        System.out.println("decript3DES Init ----> ");
        byte[] dataIn = hexStr2Bytes(dataStr);
        // The output buffer is the same length as the input. An empty string is returned when the
        // module reports an error or on RemoteException.
        byte[] dataOut = new byte[dataIn.length];
        byte[] ivByte = null;
        try {
            // Decrypts with the KEK stored at index 18
            if (secObj.dataDecrypt(18, dataIn, mDecryptType, ivByte, dataOut) == 0) {
                resp = bytes2HexStr(dataOut);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Null and empty entries are skipped. For example, [AB], null, [CD EF] gives AB CD EF, and a
     * null or empty list gives an empty array.
     */
    public static byte[] concatByteArrays(List<byte[]> list) {
        if (list != null && !list.isEmpty()) {
            int totalLen = 0;

            for (byte[] b : list) {
                if (b != null && b.length != 0) {
                    totalLen += b.length;
                }
            }

            byte[] result = new byte[totalLen];
            int index = 0;

            for (byte[] b : list) {
                if (b != null && b.length != 0) {
                    System.arraycopy(b, 0, result, index, b.length);
                    index += b.length;
                }
            }

            return result;
        } else {
            return new byte[0];
        }
    }

    /**
     * Two hex characters make one byte. An odd length makes charAt(i + 1) throw, and a non-hex
     * character counts as -1 in Character.digit.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];

        for(int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Empty or null input gives an empty array. An odd length drops the last character, so "ABC"
     * gives the single byte 0xAB.
     */
    private static byte[] hexStr2Bytes(String hexStr) {
        if (TextUtils.isEmpty(hexStr)) {
            return new byte[0];
        } else {
            int length = hexStr.length() / 2;
            char[] hexChars = hexStr.toCharArray();
            byte[] d = new byte[length];

            for(int i = 0; i < length; ++i) {
                d[i] = (byte)(char2Byte(hexChars[i * 2]) << 4 | char2Byte(hexChars[i * 2 + 1]));
            }

            return d;
        }
    }

    /**
     * Returns "" for null or empty input or an out-of-range slice; otherwise two uppercase
     * characters per byte. For example, the byte 0x3F gives h = 3 giving '3' and l = 15 giving 15
     * - 10 + 65 = 'F'.
     */
    private static String bytes2HexStr(byte[] src, int offset, int len) {
        if (src != null && src.length != 0 && offset >= 0 && len >= 0 && offset + len <= src.length) {
            byte[] buffer = new byte[len * 2];
            int j = 0;

            for(int i = offset; i < offset + len; ++i) {
                int h = src[i] >> 4 & 15;
                int l = src[i] & 15;
                buffer[j++] = (byte)(h > 9 ? h - 10 + 65 : h + 48);
                buffer[j++] = (byte)(l > 9 ? l - 10 + 65 : l + 48);
            }

            return new String(buffer);
        } else {
            return "";
        }
    }

    private static String bytes2HexStr(byte... bytes) {
        return bytes != null && bytes.length != 0 ? bytes2HexStr(bytes, 0, bytes.length) : "";
    }

    /**
     * Unlike bytes2HexStr, a null array throws here, and an empty one gives "". Zero-padding keeps
     * two characters per byte, for example 0x0A giving "0A".
     */
    public static String bytes2HexStr_TLV(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            String temp = Integer.toHexString(b& 0xFF);
            if(temp.length() == 1) sb.append("0");
            sb.append(temp);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * No validation: 'f' gives 102 - 97 + 10 = 15, 'A' gives 10 and '7' gives 7. Any other
     * character is masked to 4 bits instead of failing.
     */
    private static int char2Byte(char c) {
        return c >= 'a' ? c - 97 + 10 & 15 : (c >= 'A' ? c - 65 + 10 & 15 : c - 48 & 15);
    }

    /**
     * Returns true when the text parses either as a JSON object or as a JSON array.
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
     * Scans every installed application and compares package names exactly.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        List<ApplicationInfo> appsInfo = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : appsInfo) {
            if(appInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    /**
     * Same uppercase output as bytes2HexStr for non-empty input, but a null array throws instead
     * of giving "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Appends '0' until the length reaches len. For example, a 16-character KSN with len 20 gains
     * four zeros; strings already at or above len are returned unchanged.
     */
    public static String zeropadRight(String s, int len) {
        StringBuilder d = new StringBuilder(s);
        while (d.length() < len)
            d.append('0');

        return d.toString();
    }
    
}
