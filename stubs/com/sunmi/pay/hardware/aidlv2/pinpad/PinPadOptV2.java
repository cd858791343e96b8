package com.sunmi.pay.hardware.aidlv2.pinpad;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.bean.PinPadConfigV2;

import fenvevel.jpos.iso.ISOUtil;

import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for Sunmi's PayLib device SDK, which no registry here serves: a plain class with only
 * the members this project calls. The PIN pad takes the PIN a test typed and confirms its ISO 9564 format 0 PIN block (PIN
 * field XOR the PAN digits set in the config), is cancelled when nothing was typed, or fails
 * with the code a test set.
 */
public class PinPadOptV2 {

    private String pin;
    private int errorCode;

    public void typePin(String pin) {
        this.pin = pin;
    }

    public void failWith(int code) {
        errorCode = code;
    }

    public String initPinPad(PinPadConfigV2 config, PinPadListenerV2 listener) throws RemoteException {
        if (errorCode != 0) {
            listener.onError(errorCode);
        } else if (pin == null) {
            listener.onCancel();
        } else {
            StringBuilder pinField = new StringBuilder("0" + pin.length() + pin);
            while (pinField.length() < 16) {
                pinField.append('F');
            }
            byte[] block = ISOUtil.hex2byte(pinField.toString());
            byte[] pan = ISOUtil.hex2byte("0000" + new String(config.getPan(), StandardCharsets.US_ASCII));
            for (int i = 0; i < block.length; i++) {
                block[i] ^= pan[i];
            }
            listener.onPinLength(pin.length());
            listener.onConfirm(0, block);
        }
        return "";
    }
}
