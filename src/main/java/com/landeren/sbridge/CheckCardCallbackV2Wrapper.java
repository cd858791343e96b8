package com.landeren.sbridge;

import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;

/**
 * The card reader's callback with every call answered by doing nothing, so a subclass overrides
 * only the calls it needs.
 */
public class CheckCardCallbackV2Wrapper implements CheckCardCallbackV2 {

    @Override
    public void findMagCard(Bundle info) throws RemoteException {
    }

    @Override
    public void findICCard(String atr) throws RemoteException {
    }

    @Override
    public void findRFCard(String uuid) throws RemoteException {
    }

    @Override
    public void onError(int code, String message) throws RemoteException {
    }
}
