/*
 * Holds one ISO request and its response, together with the MTI, process code and response text
 * taken from them. It also keeps annulment, reverse, advice and error strings. The request is
 * copied into a new ISOMsg by merge, while the response is kept by reference. responseMsg comes
 * from the ResponseCode table, keyed by field 39 or by the code given to setResponseCode.
 */
package fenvevel.api;

import fenvevel.api.def.ResponseCode;
import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOMsg;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RqRs {

    //INPUT ISO
    private ISOMsg requestISO;
    private String requestMTI;
    private String requestPCODE;
    
    //OUTPUT RESPONSE
    private ISOMsg responseISO;
    private ResponseCode rc = new ResponseCode();
    private String responseMsg, responseMTI, responseCode, responsePCODE;

    

    //otra info
    private String annulment,reverse,advice;
    /**
     * Empty means no error. Both constructors set it to empty, so isError starts false.
     */
    private String errorStd;

    
    public RqRs(){
        this.setErrorStd("");
    }

    /**
     * Copies the fields into a fresh message but, unlike setRequestISO, does not fill requestMTI
     * or requestPCODE, so those stay null.
     */
    public RqRs(ISOMsg rqISO){
        requestISO = new ISOMsg();
        requestISO.merge(rqISO);
        this.setErrorStd("");
    }

    public boolean isError(){
        return !"".equals(errorStd);
    }

    public String getErrorStd() {
        return errorStd;
    }

    public void setErrorStd(String errorStd) {
        this.errorStd = errorStd;
    }

 


    public String getRequestPCODE() {
        return requestPCODE;
    }

    public void setRequestPCODE(String requestPCODE) {
        this.requestPCODE = requestPCODE;
    }
    
    

    public ISOMsg getRequestISO() {
        return requestISO;
    }

    /**
     * Copies the fields into a new ISOMsg, then reads the MTI and field 3 from the argument. If
     * getMTI throws, the copy is already stored but the MTI and process code keep their old
     * values. The error is only logged.
     */
    public void setRequestISO(ISOMsg requestISO) {
        try {
            
            this.requestISO = new ISOMsg();
            this.requestISO.merge(requestISO);
            this.requestMTI= requestISO.getMTI();
            this.requestPCODE = (String) requestISO.getValue(3);
            
        } catch (ISOException ex) {
            Logger.getLogger(RqRs.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public ISOMsg getResponseISO() {
        return responseISO;
    }

    /**
     * Keeps the caller's message by reference, unlike setRequestISO. responseMsg is the text of
     * field 39; responseCode is not set here, so whichever of this and setResponseCode runs last
     * decides responseMsg.
     */
    public void setResponseISO(ISOMsg responseISO) {
        try {
            this.responseISO = responseISO;
            // If getMTI throws, responseISO is already replaced, but the MTI, process code and
            // text keep their earlier values.
            this.responseMTI= responseISO.getMTI();
            this.responsePCODE = (String) responseISO.getValue(3);
            this.responseMsg = rc.codes.get((String) responseISO.getValue(39));
        } catch (ISOException ex) {
            Logger.getLogger(RqRs.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public String getResponsePCODE() {
        return responsePCODE;
    }

    /**
     * Sets the response process code, not the response code, despite the parameter name.
     */
    public void setResponsePCODE(String responseCode) {
        this.responsePCODE = responseCode;
    }

    




    public String getRequestMTI() {
        return requestMTI;
    }

    public void setRequestMTI(String requestMTI) {
        this.requestMTI = requestMTI;
    }

    public String getResponseMTI() {
        return responseMTI;
    }

    public void setResponseMTI(String responseMTI) {
        this.responseMTI = responseMTI;
    }



    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }  
    

    /**
     * A later setResponseISO call replaces the responseMsg set here but leaves responseCode
     * unchanged.
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
        this.responseMsg = rc.codes.get(this.responseCode);
    }

    public String getAnnulment() {
        return annulment;
    }

    public void setAnnulment(String annulment) {
        this.annulment = annulment;
    }

    public String getReverse() {
        return reverse;
    }

    public void setReverse(String reverse) {
        this.reverse = reverse;
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    


}//end class
