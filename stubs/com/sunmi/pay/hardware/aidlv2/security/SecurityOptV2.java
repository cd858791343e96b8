package com.sunmi.pay.hardware.aidlv2.security;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import standin.Des3;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. The security module keeps its keys in memory by key system
 * (0 plain/MKSK, 1 DUKPT) and index, and computes with the JDK: 3DES (encrypt type 0 ECB,
 * 1 CBC with the IV given), check values (the first bytes of the key's encryption of zero bytes)
 * and the DUKPT KSN and its counter. A key that isn't there gives a non-zero code. Keys meant for
 * another app (the Ex calls and injectPlaintextKey name it) share the one key space. No RSA is
 * performed: no private key for the code's RSA key exists here, so rsaEncryptOrDecryptData
 * needs an RSA key injected at that index and hands the block back as it is.
 */
public class SecurityOptV2 {

    static final int KEY_NOT_FOUND = -2001;
    static final int CHECK_VALUE_ERROR = -2002;
    static final int DATA_ERROR = -2003;

    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<Integer, byte[]> ksns = new HashMap<>();
    private final Map<Integer, String> rsaModuli = new HashMap<>();

    public int injectPlaintextKey(String targetPkgName, int keyType, byte[] keyValue, byte[] checkValue, int keyAlgType,
            int keyIndex) throws RemoteException {
        return store(0, keyIndex, keyValue, checkValue);
    }

    public int injectKeyDukptEx(Bundle bundle) throws RemoteException {
        return saveKeyDukpt(0, bundle.getByteArray("keyValue"), bundle.getByteArray("kcvInData"),
                bundle.getByteArray("ksn"), bundle.getInt("keyAlgType"), bundle.getInt("keyIndex"));
    }

    public int getKeyCheckValueEx(Bundle bundle, byte[] dataOut) throws RemoteException {
        return getKeyCheckValue(bundle.getInt("keySystem"), bundle.getInt("keyIndex"), dataOut);
    }

    public int deleteKeyEx(Bundle bundle) throws RemoteException {
        return keys.remove(bundle.getInt("keySystem") + ":" + bundle.getInt("keyIndex")) == null ? KEY_NOT_FOUND : 0;
    }

    public int injectRSAKey(int keyIndex, int keySize, String modulus, String exponent) throws RemoteException {
        if (modulus == null || modulus.length() != keySize / 4 || exponent == null || exponent.isEmpty()) {
            return DATA_ERROR;
        }
        rsaModuli.put(keyIndex, modulus);
        return 0;
    }

    /** Returns the length written, or a negative code. */
    public int rsaEncryptOrDecryptData(int keyIndex, int mode, byte[] dataIn, byte[] dataOut) throws RemoteException {
        String modulus = rsaModuli.get(keyIndex);
        if (modulus == null) {
            return KEY_NOT_FOUND;
        }
        if (dataIn.length != modulus.length() / 2) {
            return DATA_ERROR;
        }
        System.arraycopy(dataIn, 0, dataOut, 0, dataIn.length);
        return dataIn.length;
    }

    public int dataDecrypt(int keyIndex, byte[] dataIn, int decryptType, byte[] initVector, byte[] dataOut)
            throws RemoteException {
        return crypt(Cipher.DECRYPT_MODE, keyIndex, dataIn, decryptType, initVector, dataOut);
    }

    public int savePlaintextKey(int keyType, byte[] keyValue, byte[] checkValue, int keyAlgType, int keyIndex)
            throws RemoteException {
        return store(0, keyIndex, keyValue, checkValue);
    }

    public int saveKeyDukpt(int keyType, byte[] keyValue, byte[] checkValue, byte[] ksn, int keyAlgType, int keyIndex)
            throws RemoteException {
        int code = store(1, keyIndex, keyValue, checkValue);
        if (code == 0) {
            ksns.put(keyIndex, Arrays.copyOf(ksn, 10));
        }
        return code;
    }

    public int getKeyCheckValue(int keySystem, int keyIndex, byte[] dataOut) throws RemoteException {
        byte[] key = keys.get(keySystem + ":" + keyIndex);
        if (key == null) {
            return KEY_NOT_FOUND;
        }
        byte[] kcv = checkValue(key);
        System.arraycopy(kcv, 0, dataOut, 0, Math.min(dataOut.length, kcv.length));
        return 0;
    }

    public int dataEncrypt(int keyIndex, byte[] dataIn, int encryptType, byte[] initVector, byte[] dataOut)
            throws RemoteException {
        return crypt(Cipher.ENCRYPT_MODE, keyIndex, dataIn, encryptType, initVector, dataOut);
    }

    /** Adds one to the 21-bit transaction counter at the end of the KSN. */
    public int dukptIncreaseKSN(int keyIndex) throws RemoteException {
        byte[] ksn = ksns.get(keyIndex);
        if (ksn == null) {
            return KEY_NOT_FOUND;
        }
        int counter = ((ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF)) + 1;
        ksn[7] = (byte) ((ksn[7] & 0xE0) | ((counter >> 16) & 0x1F));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return 0;
    }

    public int dukptCurrentKSN(int keyIndex, byte[] dataOut) throws RemoteException {
        byte[] ksn = ksns.get(keyIndex);
        if (ksn == null) {
            return KEY_NOT_FOUND;
        }
        System.arraycopy(ksn, 0, dataOut, 0, Math.min(dataOut.length, ksn.length));
        return 0;
    }

    private int crypt(int mode, int keyIndex, byte[] dataIn, int type, byte[] initVector, byte[] dataOut) {
        byte[] key = keys.get("0:" + keyIndex);
        if (key == null) {
            return KEY_NOT_FOUND;
        }
        byte[] out = des(mode, key, dataIn, type == 1 ? initVector : null);
        if (out == null) {
            return DATA_ERROR;
        }
        System.arraycopy(out, 0, dataOut, 0, out.length);
        return 0;
    }

    private int store(int keySystem, int keyIndex, byte[] keyValue, byte[] checkValue) {
        if (keyValue == null || (keyValue.length != 8 && keyValue.length != 16 && keyValue.length != 24)) {
            return DATA_ERROR;
        }
        if (checkValue != null && checkValue.length > 0
                && !Arrays.equals(checkValue, Arrays.copyOf(checkValue(keyValue), checkValue.length))) {
            return CHECK_VALUE_ERROR;
        }
        keys.put(keySystem + ":" + keyIndex, keyValue.clone());
        return 0;
    }

    static byte[] checkValue(byte[] key) {
        return des(Cipher.ENCRYPT_MODE, key, new byte[8], null);
    }

    /** 3DES with a single, double or triple length key; null when the data isn't whole blocks. */
    static byte[] des(int mode, byte[] key, byte[] data, byte[] iv) {
        try {
            return Des3.crypt(mode, key, data, iv);
        } catch (Exception e) {
            return null;
        }
    }
}
