/*
 * Plain holder for three strings (ISO message JSON text, process code and transaction code) with
 * no checks. Each field stays null until its setter runs.
 */
package fenvevel.api;

public class PreTempObj {
    private String isoJson;
    private String processCode;
    private String transactionCode;

    public String getIsoJson() {
        return isoJson;
    }

    public void setIsoJson(String isoJson) {
        this.isoJson = isoJson;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public void setTransactionCode(String TransactionCode) {
        this.transactionCode = TransactionCode;
    }

    public String getProcessCode() {
        return processCode;
    }

    public void setProcessCode(String processCode) {
        this.processCode = processCode;
    }
}
