/*
 * Declares the listener that receives the bridge's events: OAuth login responses, key requests and
 * key info, and Sunmi printer service events such as connection, disconnection, print results,
 * returned strings and raised exceptions.
 */
package com.mirerix.injectorbridge;

import com.sunmi.peripheral.printer.ICallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.json.JSONObject;

public interface RemoteInjectorCallback {
    void onOauthResp(String serial, String uToken);
    void onReqKeys(String token, String kVersion, String kcv);
    void onHPrintRunResult(boolean isSuccess);
    void onHIRCallbcak(ICallback callback);

    void onHPrintResultResponse(int resp, String message);

    void onHPrintServConnected(SunmiPrinterService px);
    void onHPrintRaiseException(int code, String msg);
    void onHPrintReturnString(String str);

    void onHPrintServDisconnected();

    void onGetKeyInfo(String str);

    void onGetsEFTSECInfo(JSONObject jsonObject);

}
