/*
 * Names the four-digit message type codes and maps a numeric case id to the request type to send.
 * Each response type is its request with the third digit raised by one, e.g. 0200 to 0210 and 0800
 * to 0810.
 */
package fenvevel.api.def;

public class TransactionCode {

    //<editor-fold defaultstate="collapsed" desc="Transaction Codes">
    //COMMON TRANSACTION CODES
    public static final String AUTHORIZE = "0100";
    public static final String AUTHORIZE_RESP = "0110";

    /**
     * PAYMENT, CONSULTATION and ANNULMENT are all "0200", so the processing code is what tells
     * these requests apart.
     */
    public static final String PAYMENT = "0200";
    public static final String PAYMENT_RESP = "0210";

    public static final String CONSULTATION = "0200";

    public static final String ANNULMENT = "0200";

    public static final String REVERSE_AUTO = "0400";
    public static final String REVERSE = "0400";
    public static final String REVERSE_RESP = "0410";
    public static final String REVERSE_AUTO_RESP = "0410";

    public static final String ADVICE = "0220";
    public static final String ADVICE_RESP = "0230";

    public static final String LOTE = "0500";
    public static final String BATCH_UPLOAD = "0320";

    public static final String ADMIN = "0800";
    public static final String ADMIN_RESP = "0810";

    public static final String LOGON = "";
    //</editor-fold>

    public static String getCaseCODE(int idCase){
        String CODE;

        // Ids 2001 to 2005 are the batch close (CIERRE_LOTE in ProcessCode), sent as LOTE.
        switch(idCase){
            // Only 200, 2001 to 2005 and 8001 are mapped here. Ids 8002 to 8008, which
            // ProcessCode.getCaseCODE does handle, reach the default.
            case 200: CODE = PAYMENT; break;
            case 2001: CODE = LOTE; break;
            case 2002: CODE = LOTE; break;
            case 2003: CODE = LOTE; break;
            case 2004: CODE = LOTE; break;
            case 2005: CODE = LOTE; break;
            case 8001: CODE = ADMIN; break;
            default: CODE = ""; break;
        }
        return CODE;
    }
    
}
