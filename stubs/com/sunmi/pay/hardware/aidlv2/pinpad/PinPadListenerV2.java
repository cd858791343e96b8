package com.sunmi.pay.hardware.aidlv2.pinpad;

import android.os.RemoteException;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. What the PIN pad calls back.
 */
public interface PinPadListenerV2 {

    void onPinLength(int len) throws RemoteException;

    void onConfirm(int type, byte[] pinBlock) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int code) throws RemoteException;

    abstract class Stub implements PinPadListenerV2 {
    }
}
