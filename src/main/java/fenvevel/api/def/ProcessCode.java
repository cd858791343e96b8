/*
 * Names the six-digit processing codes sent with each operation and maps numeric case ids to one
 * of them. Several constants share a value, for example CONSULTA, SINCRONIZACION,
 * ADELANTO_EFECTIVO and GESTION_TECNICO are all "910100", so a code read back cannot be tied to a
 * single constant name. getCaseCODE covers batch-close and administrative ids;
 * TransactionCode.getCaseCODE gives the message type for the same ids.
 */
package fenvevel.api.def;

public class ProcessCode {
    //COMPRA CON TARJETA DE DEBITO 
    public static final String DEBITO_COMPRA_PRINCIPAL = "000000";
    /**
     * The debit variants differ in the third digit: 0 principal, 1 ahorro, 2 corriente. The
     * anulación and advice groups repeat that pattern under the prefixes 02 and 23.
     */
    public static final String DEBITO_COMPRA_AHORRO = "001000";
    public static final String DEBITO_COMPRA_CORRIENTE = "002000";

    /**
     * CARD_DEBIT_AHORRO equals CREDITO_COMPRA ("003000"), and CARD_DEBIT_CORRIENTE equals
     * DEBITO_COMPRA_CORRIENTE ("002000").
     */
    public static final String CARD_DEBIT_AHORRO = "003000";
    public static final String CARD_DEBIT_CORRIENTE = "002000";

    //COMPRA CON TARJETA DE CREDITO
    public static final String CREDITO_COMPRA = "003000";

    //CONSULTA < ADLENTO DE EFECTIVO
    public static final String CONSULTA = "910100";

    //SOLICITUD DE SOPORTE
    public static final String SOL_SOPORTE = "910300";

    //SINCRONIZACION
    public static final String SINCRONIZACION = "910100";
    
    //ANULACION COMPRA CON DEBITO
    public static final String DEBITO_ANULACION_PRINCIPAL = "020000";
    public static final String DEBITO_ANULACION_AHORRO = "021000";
    public static final String DEBITO_ANULACION_CORRIENTE = "022000";

    //ANULACION COMPRA CON CREDITO
    public static final String CREDITO_ANULACION = "023000";

    //REVERSE DE COMRPA CON CREDITO
    public static final String CREDITO_REVERSE = "233000";

    public static final String ESTADISTICO = "910000";
    
    public static final String TEST = "990000";
    
    /**
     * TEST and TEST_EMV differ only in the last digit; getCaseCODE picks them for ids 8002 and
     * 8003.
     */
    public static final String TEST_EMV = "990001";

    //LOGON
    public static final String LOGON = "920000";

    /**
     * Same value as DEBITO_COMPRA_PRINCIPAL.
     */
    public static final String BATCH_UPLOAD = "000000";
    
    /**
     * Same value as LOGON, so logon (8001) and batch close (2001 to 2005) share a processing code;
     * the message type from TransactionCode.getCaseCODE (ADMIN versus LOTE) is what separates
     * them.
     */
    public static final String CIERRE_LOTE = "920000";

    public static final String CIERRE_TRAILER = "960000";

    public static final String ADELANTO_EFECTIVO = "910100";

    public static final String GESTION_TECNICO = "910100";

    public static final String RECARGA_EFECTIVO = "350000";

    //<editor-fold defaultstate="collapsed" desc="CODIGOS DE DEBITO">
    //COMPRA CON DEBITO
    public static final String DEBITO_ADVICE_PRINCIPAL = "230000";
    public static final String DEBITO_ADVICE_AHORRO = "231000";
    public static final String DEBITO_ADVICE_CORRIENTE = "232000";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="CODIGOS DE CREDITO">
    //COMPRA CON CREDITO
    public static final String CREDITO_ADVICE = "233000";
    //</editor-fold>

    public static String getCaseCODE(int idCase){
        String CODE;

        // Ids 2001 to 2005 all give CIERRE_LOTE, and 8001 to 8008 each give one administrative
        // code. Any other id, e.g. 200 for a payment, falls to the default and gets TEST "990000".
        switch(idCase){
            case 2001: CODE = CIERRE_LOTE; break;
            case 2002: CODE = CIERRE_LOTE; break;
            case 2003: CODE = CIERRE_LOTE; break;
            case 2004: CODE = CIERRE_LOTE; break;
            case 2005: CODE = CIERRE_LOTE; break;
            case 8001: CODE = LOGON; break;
            case 8002: CODE = TEST; break;
            case 8003: CODE = TEST_EMV; break;
            case 8004: CODE = ESTADISTICO; break;
            case 8005: CODE = CONSULTA; break;
            case 8006: CODE = SOL_SOPORTE; break;
            case 8007: CODE = SINCRONIZACION; break;
            case 8008: CODE = GESTION_TECNICO; break;
            default: CODE = TEST; break;
        }
        return CODE;
    }
}
