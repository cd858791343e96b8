package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. The card reader finds the card a test presented on it: a swiped card's tracks, a chip
 * card's ATR or a contactless card's UUID; with none presented, the search ends in an error.
 */
public class ReadCardOptV2 {

    private Bundle magCard;
    private String icAtr;
    private String rfUuid;
    private int errorCode = -1;
    private String errorMessage = "check card timeout";

    public void presentMagCard(Bundle tracks) {
        magCard = tracks;
    }

    public void presentICCard(String atr) {
        icAtr = atr;
    }

    public void presentRFCard(String uuid) {
        rfUuid = uuid;
    }

    public void failWith(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    public void checkCard(int cardType, CheckCardCallbackV2 callback, int timeout) throws RemoteException {
        if (magCard != null) {
            callback.findMagCard(magCard);
        } else if (icAtr != null) {
            callback.findICCard(icAtr);
        } else if (rfUuid != null) {
            callback.findRFCard(rfUuid);
        } else {
            callback.onError(errorCode, errorMessage);
        }
    }
}
