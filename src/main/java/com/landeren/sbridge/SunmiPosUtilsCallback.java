/*
 * Declares the listener that the bridge uses to report results to its host. Request-style replies
 * arrive as JSONObject values, and the onH-prefixed hooks carry card detection, EMV, PIN, key,
 * printer and signature events. These hooks pass either plain values or SDK objects.
 */
package com.landeren.sbridge;

import android.os.Bundle;

import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.peripheral.printer.ICallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.List;

import org.json.JSONObject;

public interface SunmiPosUtilsCallback {
    void buResponse(JSONObject response);
    void rbResponse(JSONObject response);
    void techResponse( JSONObject resp);
    void testResponse(JSONObject resp );
    void tmsResponse(JSONObject resp );
    void cmpResponse(JSONObject resp );
    void advResponse(JSONObject resp );
    void mailResponse(JSONObject resp );
    void onTransmitApdu(JSONObject resp );
    void onGetTlvData(StringBuilder getResult);
    void onGetKeyInfo(String s);
    void onGetsEFTSECInfo(JSONObject jsonResult);
    void revMsgResponse(JSONObject resp );

    void revResponse(JSONObject resp );

    /**
     * The only hook that takes a bare boolean instead of a JSON reply.
     */
    void setsIsoResponse(boolean resp );
    void closeResponse(JSONObject resp );

    void onHTransResult(final  int code , String jsonResult);
    void onHPinConfirm(int pinCode , String jsonResult);
    void onHDataStorageProc(String[] tags, String[] values);
    void onHCertVerify(int pinCode , String jsonResult);
    void onHIRCallbcak(ICallback callback);
    void onHRequestDataExchange(String dataIn);
    void onHConfirmCardNo(String value);
    void onHConfirmationCodeVerified();
    void onHRequestShowPinPad(int pinType, int remainTime);
    void onHPinError( int value);
    void onHPinLength( int value);
    void onHPinCancel();
    void onHOnlineProc();
    void onHFindICCard( String jsonResult);
    void onHFindRFCard( String jsonResult);
    /**
     * IC and RF card results arrive as JSON strings, but magnetic card data comes as an Android
     * Bundle.
     */
    void onHFindMagCard(Bundle info);
    void onHAppFinalSelect( String tag);
    void onHCardDataExchangeComplete();
    void onHTermRiskManagement();
    void onHPreFirstGenAC();
    void onHWaitAppSelect( List<EMVCandidateV2> appList, boolean isFirstSelect );
    void onHAddAid();
    void onHAddRid();
    void onHInitKey(String result);
    void onHGetKsn(String ksn);
    void onHKsnIncreased(String ksn);
    /**
     * Paired with onHPrintServDisconnected: the printer service object is given on connect, and
     * nothing is given on disconnect.
     */
    void onHPrintServConnected(SunmiPrinterService service);
    void onHPrintServDisconnected();
    void onHPrintResultResponse( int Code , String jsonResult);
    void onHPrintReturnString( String jsonResult);
    void onHPrintRaiseException( int Code , String jsonResult);
    void onHPrintRunResult( boolean result );
    void onHRequestSignature();
    void onHFindError( String jsonResult);


}
