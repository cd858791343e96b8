/*
 * Collects the request/response pairs of one transaction flow. It holds an open list of RqRs,
 * separate slots for the initial, advice and reverse pairs, and summary strings such as card,
 * batch and response code and text. setInitRqRs also copies the initial pair's request MTI and
 * process code, while the final MTI and code are set only through their setters.
 */
package fenvevel.api;

import java.util.ArrayList;

public class ResponseTxs {
    //INIT RQRS
    //ADVICE RQRS
    //REVERSE RQRS

    public ArrayList<RqRs> transactions = new ArrayList<>();
    /**
     * These are public, so callers can assign them directly and skip the MTI and process-code
     * copying that setInitRqRs does.
     */
    public RqRs initRqRs,adviceRqRs,reverseRqRs;
    
    private String annulment;
    private String reverse;
    private String tarjeta;
    private String code_resp;
    private String desc_resp;
    /**
     * Starts empty, so isError is false until an error text is stored. Storing null also makes
     * isError true.
     */
    private String errorStd = "";
    private String lote,initMTI,finalMTI,initPCODE,finalPCODE;

    public RqRs getReverseRqRs() {
        return reverseRqRs;
    }

    public void setReverseRqRs(RqRs reverseRqRs) {
        this.reverseRqRs = reverseRqRs;
    }
    

    public String getCode_resp() {
        return code_resp;
    }

    public void setCode_resp(String code_resp) {
        this.code_resp = code_resp;
    }

    public String getDesc_resp() {
        return desc_resp;
    }

    public void setDesc_resp(String desc_resp) {
        this.desc_resp = desc_resp;
    }

    public RqRs getAdviceRqRs() {
        return adviceRqRs;
    }

    public void setAdviceRqRs(RqRs adviceRqRs) {
        this.adviceRqRs = new RqRs();
        this.adviceRqRs = adviceRqRs;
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

    


    public String getTarjeta() {
        return tarjeta;
    }

    public void setTarjeta(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    



    public RqRs getInitRqRs() {
        return initRqRs;
    }

    /**
     * rqrs must not be null, because its MTI and process code are read here. They are copied once,
     * so later changes on rqrs do not reach initMTI or initPCODE.
     */
    public void setInitRqRs(RqRs rqrs) {
        this.initRqRs = new RqRs();
        this.initRqRs = rqrs;
        this.initMTI = rqrs.getRequestMTI();
        this.initPCODE = rqrs.getRequestPCODE();
    }
    
    /**
     * Appends without checks, so the same pair can be added more than once and null is accepted.
     */
    public void putRqRs(RqRs rqrs){
        transactions.add(rqrs);
    }
    
 

    public String getReverse() {
        return reverse;
    }

    public void setReverse(String reverse) {
        this.reverse = reverse;
    }


    public String getAnnulment() {
        return annulment;
    }

    public void setAnnulment(String annulment) {
        this.annulment = annulment;
    }
    
    

    public String getInitPCODE() {
        return initPCODE;
    }

    public void setInitPCODE(String initPCODE) {
        this.initPCODE = initPCODE;
    }

    public String getInitMTI() {
        return initMTI;
    }

    public void setInitMTI(String initMTI) {
        this.initMTI = initMTI;
    }

    public String getFinalMTI() {
        return finalMTI;
    }

    public void setFinalMTI(String finalMTI) {
        this.finalMTI = finalMTI;
    }

    public String getFinalPCODE() {
        return finalPCODE;
    }

    public void setFinalPCODE(String finalPCODE) {
        this.finalPCODE = finalPCODE;
    }

}
