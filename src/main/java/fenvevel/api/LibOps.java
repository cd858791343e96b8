/*
 * Turns JSON requests from a point-of-sale caller into ISO 8583 messages, sends them to the
 * acquirer and answers in JSON. Most operations come in pairs. A msj_* method fills an ISOMsg from
 * a Formatter template, adjusts fields for the transaction type and card entry mode, and returns
 * the packed message as hex JSON through setOutputHexMsj. The matching send method takes that JSON
 * back, frames its hex in formatCryptoMsg, hands it to a new BankOps and converts the reply with
 * the Formatter. Settings live in static Configurator fields, which loadConfig fills when the
 * JSON-config constructor is used. Exceptions raised inside an operation's try block are logged
 * and returned as an ErrorStd reply, usually "TO" for I/O or timeout failures and "NC" for the
 * rest.
 */
package fenvevel.api;

import fenvevel.api.def.Configurator;
import fenvevel.api.def.FieldDesc;
import fenvevel.api.def.ProcessCode;
import fenvevel.api.def.ResponseCode;
import fenvevel.api.def.TransactionCode;
import fenvevel.api.util.PackagerAdm;
import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Interfaz con operaciones disponibles de la capa ccrFenveVel
 */
public class LibOps {

    /**
     * Static, so all LibOps instances share it, and each constructor replaces it with a new
     * ResponseCode. The error branches of most operations use it to turn "TO" or "NC" into a
     * description. compra and cierre declare a local ResponseCode of the same name, which hides
     * this one inside those methods.
     */
    private static ResponseCode rc;
    /**
     * Helper for logging, padding, date and time formatting, PAN and lote formatting, and TLV
     * edits on field 55 hex strings. Almost every method goes through it, so it must be usable
     * before any operation runs.
     */
    private ccrUtilFormat util;
    //jpos
    private BankOps bank;
    //Control y manejo del mensaje de acuerdo con el negocio
    private Formatter format;
    //Campos de tarjeta que no se registran en claro
    private static final String[] LOG_MASKED_KEYS = {"pb", "nuTarjeta", "tarjeta", "fld35", "tlv", "msg", "msg_original", "fields"};

    /**
     * Returns the BankOps built by the constructor. The send methods in this class do not use it:
     * each one creates its own BankOps from Configurator.TPDU.
     */
    public BankOps getBank() {
        return bank;
    }

    /**
     * Uses whatever values the static Configurator fields already hold; nothing is loaded here.
     * BankOps and Formatter are created once per instance and kept for its lifetime.
     */
    public LibOps() {
        this.bank = new BankOps();
        this.format = new Formatter();
        rc = new ResponseCode();
        this.util.toLog(Configurator.LIB_VERSION);
    }

    /**
     * loadConfig runs first, so BankOps and Formatter are built after the Configurator fields are
     * set and see the new values if they read them. If loadConfig fails partway, construction
     * still goes on with the values assigned before the failure.
     */
    public LibOps(String jsonConfig) {
        this.loadConfig(jsonConfig);
        this.bank = new BankOps();
        this.format = new Formatter();
        rc = new ResponseCode();
        this.util.toLog(Configurator.LIB_VERSION);
    }

    // Carga en el Configurator los parametros de la libreria recibidos en el JSON
    private void loadConfig(String jsonConfig) {
        
        // Reads one JSON object and writes it field by field into static Configurator fields, so
        // the settings apply to every LibOps in the process. Keys are read in a fixed order. The
        // first exception, such as a missing required key or a non-numeric string, jumps to the
        // catch, and the later keys keep their previous values.
        try {
            JSONParser parser = new JSONParser();
            JSONObject objectRq = (JSONObject) parser.parse(jsonConfig);
            // These string settings are cast straight from the JSON. A missing key stores null
            // rather than keeping the previous value, and a non-string value throws
            // ClassCastException and stops the load here.
            Configurator.PACKAGER_PATH = (String) objectRq.get("PACKAGER_PATH");
            Configurator.XML_SAX_DRIVER = (String) objectRq.get("XML_SAX_DRIVER");
            Configurator.SERVER_NAME = (String) objectRq.get("SERVER_NAME");
            // Port and the advice and reverse retry and timeout settings must be JSON strings
            // holding decimal integers, for example "SERVER_PORT":"5000" gives 5000. A JSON number
            // or a missing key throws and ends the load.
            Configurator.SERVER_PORT = Integer.parseInt((String) objectRq.get("SERVER_PORT"));

            Configurator.ADVICE_TIMEOUT_CLOSE = Integer.parseInt((String) objectRq.get("ADVICE_TIMEOUT_CLOSE"));
            Configurator.ADVICE_ATTEMPTS = Integer.parseInt((String) objectRq.get("ADVICE_ATTEMPTS"));
            Configurator.ADVICE_TIMEOUT_INIT = Integer.parseInt((String) objectRq.get("ADVICE_TIMEOUT_INIT"));

            Configurator.REVERSE_ATTEMPTS = Integer.parseInt((String) objectRq.get("REVERSE_ATTEMPTS"));
            Configurator.REVERSE_TIMEOUT_CLOSE = Integer.parseInt((String) objectRq.get("REVERSE_TIMEOUT_CLOSE"));
            Configurator.REVERSE_TIMEOUT_INIT = Integer.parseInt((String) objectRq.get("REVERSE_TIMEOUT_INIT"));
            // Unlike the settings above, this one is optional. If it is absent or unreadable, the
            // value Configurator already holds is kept.
            Configurator.UPDATE_REVERSE_TO = getIntConfigValue(objectRq, "UPDATE_REVERSE_TO", Configurator.UPDATE_REVERSE_TO);

            // LOG_DEV_FLAG is assigned first because the next three logging flags, and
            // HEX_OUTGOING, fall back to its new value rather than to their own. For example, with
            // only "LOG_DEV_FLAG":"true" in the JSON, all five flags end up true.
            Configurator.LOG_DEV_FLAG = getBoolConfigValue(objectRq, "LOG_DEV_FLAG", Configurator.LOG_DEV_FLAG);
            Configurator.LOG_DEBUG_FLAG = getBoolConfigValue(objectRq, "LOG_DEBUG_FLAG", Configurator.LOG_DEV_FLAG);
            Configurator.LOG_ISO_FLAG = getBoolConfigValue(objectRq, "LOG_ISO_FLAG", Configurator.LOG_DEV_FLAG);
            Configurator.LOGGER_FLAG = getBoolConfigValue(objectRq, "LOGGER_FLAG", Configurator.LOG_DEV_FLAG);

            Configurator.HEX_OUTGOING = getBoolConfigValue(objectRq, "HEX_OUTGOING", Configurator.LOG_DEV_FLAG);

            Configurator.DB_APP_PATH = (String) objectRq.get("DB_APP_PATH");
            Configurator.LITERAL_CURRENCY = (String) objectRq.get("LITERAL_CURRENCY");
            // Only this flag goes through util.stringToBoolean instead of getBoolConfigValue, so
            // it takes no default and expects a string value.
            Configurator.CRYPTO = this.util.stringToBoolean((String) objectRq.get("CRYPTO"));

            Configurator.TPDU = (String) objectRq.get("TPDU");
            // NII is always taken from characters 3 to 5 of TPDU. For a TPDU of "6000010000" that
            // gives "001". A TPDU shorter than six characters throws
            // StringIndexOutOfBoundsException, and a missing TPDU throws NullPointerException.
            // Either one stops the load after TPDU has been stored.
            Configurator.NII = Configurator.TPDU.substring(3, 6);

        } catch (Exception ex) {
            // The exception is logged, and the constructor continues with the partly updated
            // Configurator.
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Maps the JSON string "SANDBOX" to Configurator.SAX_DRIVER_SANDBOX and "ANDROID" to
     * Configurator.SAX_DRIVER_ANDROID. Any other string returns default_val unchanged. A missing
     * key makes value null, so the first call on it throws, the empty catch swallows it, and
     * default_val is returned.
     */
    private String getSAXDriverValue(JSONObject objectRq, String name, String default_val) {

        try {
            String value = (String) objectRq.get(name);
            if (!value.equals(null) ) {
                if (value.equals("SANDBOX")) {
                    default_val = Configurator.SAX_DRIVER_SANDBOX;
                } else if (value.equals("ANDROID")) {
                    default_val = Configurator.SAX_DRIVER_ANDROID;
                }
            }
        } catch (Exception e) {
        }
        return default_val;
    }

    /**
     * Returns the string stored under name, or default_val when the key is absent. In that case
     * value is null, calling equals on it throws, and the empty catch leaves default_val
     * untouched. A non-string value fails the cast and also yields default_val.
     */
    private String getConfigValue(JSONObject objectRq, String name, String default_val) {
        try {
            String value = (String) objectRq.get(name);
            if (!value.equals(null) ) {
                default_val = value;
            }
        } catch (Exception e) {
        }
        return default_val;
    }

    /**
     * Returns the parsed integer, or default_val on any failure. A missing key reaches parseInt as
     * null and a JSON number fails the String cast; both are caught. For example,
     * "UPDATE_REVERSE_TO":"30" gives 30, while 30 written as a JSON number keeps the default.
     */
    private int getIntConfigValue(JSONObject objectRq, String name, int default_val) {
        try {
            default_val = Integer.parseInt((String) objectRq.get(name));
        } catch (Exception e) {
        }
        return default_val;
    }

    /**
     * Accepts a JSON boolean or a string. Strings follow Boolean.valueOf, so only "true" in any
     * letter case gives true and "yes" gives false. A missing key throws on getClass() and returns
     * default_val. A JSON number matches neither branch and also keeps default_val.
     */
    private boolean getBoolConfigValue(JSONObject objectRq, String name, boolean default_val) {
        boolean value = default_val;

        try {
            // The value is typed by its class simple name, so the same key may arrive as a true
            // boolean or as text without separate handling.
            String typeVar = objectRq.get(name).getClass().getSimpleName();
            if (typeVar.equals("Boolean")) {
                value = (Boolean) objectRq.get(name);
            } else if (typeVar.equals("String")) {
                value = Boolean.valueOf((String) objectRq.get(name));
            }
        } catch (Exception e) {
            value = default_val;
        }
        return value;
    }

    /**
     * Returns a copy of a parsed JSON tree in which every value stored under a key listed in
     * LOG_MASKED_KEYS becomes "****", at any depth. Arrays are rebuilt element by element and
     * other values are returned as they are, so the caller's object is never modified. For
     * example, {"lote":"000123","pb":"AB12"} becomes {"lote":"000123","pb":"****"}, and a "tlv"
     * inside a nested object is masked the same way.
     */
    private static Object maskForLog(Object value) {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject masked = new JSONObject();
            for (Object key : source.keySet()) {
                Object item = source.get(key);
                // A masked key whose value is null stays null, so the log still shows that the key
                // was absent. Values under keys not in the list are masked recursively, so a
                // sensitive key nested under "data" is still hidden.
                masked.put(key, item != null && Arrays.asList(LOG_MASKED_KEYS).contains(key) ? "****" : maskForLog(item));
            }
            return masked;
        }
        if (value instanceof JSONArray) {
            JSONArray masked = new JSONArray();
            for (Object item : (JSONArray) value) {
                masked.add(maskForLog(item));
            }
            return masked;
        }
        return value;
    }

    /**
     * Parses the text and returns the masked copy as a string. If the text is not valid JSON,
     * nothing of it is printed; the whole result is just "****".
     */
    public static String jsonForLog(String json) {
        try {
            return String.valueOf(maskForLog(new JSONParser().parse(json)));
        } catch (Exception e) {
            return "****";
        }
    }

    /**
     * Strips tags 5A and 57 from a TLV hex string before it is logged. If the removal throws, for
     * instance on a null or malformed TLV, only "****" is returned.
     */
    private String tlvForLog(String tlv) {
        try {
            return this.util.removeTagsFromTLV(tlv, new String[]{"5A", "57"});
        } catch (Exception e) {
            return "****";
        }
    }

    
    
    //************************* LibOps - MSG_ESTADISTICO ***********************
    /**
     * Creates estadístico message
     * @param jsonString
     * @return
     */
    public String msj_estadistico(String jsonString) {

        // Builds the statistics message from the caller's JSON template alone. An empty MTI and
        // processing code are passed, so both must come from the template fields. The result is
        // hex JSON for estadistico to send.
        this.util.toDebug("LibOps.msj_estadistico json: " + jsonForLog(jsonString));

        JSONParser parser;
        ISOMsg compraISO = new ISOMsg();
        JSONObject compraObject = new JSONObject();
        String output = "";

        try {
            parser = new JSONParser();
            JSONObject objectRq = (JSONObject) parser.parse(jsonString);
            String lote = (String) objectRq.get("lote");
            String tarjeta = (String) objectRq.get("nuTarjeta");

            //Formateador de campos basado en el negocio
            compraISO = this.format.fromTemplateJSONtoISOMsg(objectRq, "", "");

            // Field 24 always carries Configurator.NII, whatever the template held.
            compraISO.set(24, Configurator.NII);

            // setOutputHexMsj packs the ISOMsg into the hex JSON that the send methods read
            // through formatCryptoMsg under the key "msg".
            compraObject = this.format.setOutputHexMsj(compraISO);
            output = compraObject.toJSONString();

        } catch (Exception ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            // This error reply uses the five-argument ErrorStd form without the request object,
            // unlike the send methods, which pass the parsed request.
            ErrorStd error = new ErrorStd("NC", "FALLA... [LibOps.msj_estadistico]", null, "", "");
            output = error.getErrorStd();
        }
        return output;
    }

    

    //************************* LibOps - ESTADISTICO ******************************
    /**
     * Sends statistic message
     * @param json
     * @return
     */
    
    public String estadistico(String json) {

        // Sends a message already built by msj_estadistico. The body is the same as advice: frame,
        // send, then shape the reply with prepareAdviceOutput.
        this.util.toDebug("LibOps.estadistico json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response = "";
        JSONObject objectRq = new JSONObject();

        try {
            objectRq = (JSONObject) parser.parse(json);
            String tpdu = Configurator.TPDU;

            // A new BankOps is created for each call from the current Configurator.TPDU, so a TPDU
            // change through loadConfig applies to the next send without rebuilding LibOps.
            BankOps jposObject = new BankOps(tpdu);

            // formatCryptoMsg reads "msg" and, in crypto mode, also "kin", "msg_l" and "chk" from
            // the same JSON. A non-numeric kin or msg_l throws NumberFormatException from there,
            // which ends up in the general catch below as "NC".
            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            // In crypto mode, send_crypto is called without a timeout argument.
            // Configurator.GENERAL_TIMEOUT applies only to the plain send.
            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }
            // The parsed request is passed along with the reply, so the output can echo request
            // data.
            response = this.format.prepareAdviceOutput(objectRq, resMsg);


        } catch (IOException ex) {
            // Any IOException, including a socket timeout, becomes the "TO" error. The request
            // object is included in the reply.
            this.util.toDebug("Libops.advice.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {
            // Parse errors, ISO packing errors and runtime exceptions all fall here and become
            // "NC".
            this.util.toDebug("Libops.advice.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();
        }
        return response;
    }

    
    
    
    
    
    
    
    
    //************************* LibOps - MSG_ADVICE *****************************

    /**
     * Creates 0220 Advice message
     *
     * @param jsonString
     * @return
     */
    public String msj_advice(String jsonString) {

        // Builds an advice from the stored data of a previous transaction. The template supplies
        // most fields, and the JSON keys "pcode", "fld35", "tlv" and "lote" override fields 2, 3,
        // 55 and 63. A missing "fld35" or "tlv" throws a NullPointerException and returns the "NC"
        // error reply.
        this.util.toDebug("LibOps.msj_advice json: " + jsonForLog(jsonString));

        JSONParser parser;
        ISOMsg adviceISO = new ISOMsg();
        JSONObject adviceObject = new JSONObject();
        String output = "";

        try {
            parser = new JSONParser();
            JSONObject objectRq = (JSONObject) parser.parse(jsonString);
            String lote = (String) objectRq.get("lote");
            String tarjeta = (String) objectRq.get("nuTarjeta");

            // Empty MTI and processing code are passed here. The MTI is forced to ADVICE below,
            // and field 3 is set from "pcode".
            adviceISO = this.format.fromTemplateJSONtoISOMsg(objectRq, "", "");

            String pcode = (String) objectRq.get("pcode");
            String fld35 = (String) objectRq.get("fld35");
            String fld55 = (String) objectRq.get("tlv");

            // Tag 9F27 is set to "40" and tag 9F5B to "00" in the stored TLV. Each call replaces
            // the tag if it is already present, so calling this twice on the same data gives the
            // same result.
            fld55 = this.util.updateSortedTLVList(0x9F27, fld55, "40", true);
            fld55 = this.util.updateSortedTLVList(0x9F5B, fld55, "00", true);

            // The MTI is set after the template, so it always overrides whatever the template
            // carried.
            adviceISO.setMTI(TransactionCode.ADVICE);
            // The PAN is the part of fld35 before the first "=". For example,
            // "1234567890123456=2512101" gives "1234567890123456". A value without "=" is used
            // whole.
            adviceISO.set(2, fld35.split("=")[0]);
            // Each field is unset before it is set so that the template value is replaced rather
            // than merged. Fields 35, 48 and 52 are dropped, so the advice carries the PAN only in
            // field 2 and has no PIN block.
            adviceISO.unset(3);
            adviceISO.set(3, pcode);
            adviceISO.unset(35);
            adviceISO.unset(48);
            adviceISO.unset(52);
            adviceISO.unset(55);
            // Field 55 takes the binary form of the edited hex TLV, so the stored "tlv" must be
            // even-length hex.
            adviceISO.set(55, ISOUtil.hex2byte(fld55));
            adviceISO.unset(63);
            // Field 63 holds only the formatted lote, with no KSN prefix, even when the original
            // purchase used a PIN.
            adviceISO.set(63, this.util.formatLOTEfromPOS(lote));

            adviceObject = this.format.setOutputHexMsj(adviceISO);
            output = adviceObject.toJSONString();

        } catch (Exception ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            // The error text names msj_compra, so a log line from here points to the wrong method.
            ErrorStd error = new ErrorStd("NC", "FAIL... [LibOps.msj_compra]", null, "", "");
            output = error.getErrorStd();
        }
        return output;
    }
    
    
    
    //************************* LibOps - ADVICE ***********************************
    /**
     * Sends 0220 advice
     *
     * @param json
     * @return
     */
    public String advice(String json) {

        // Sends an advice built by msj_advice or taken from the "advice_json" that compra returns.
        // The reply is shaped by prepareAdviceOutput, not by fromISOMsgToPOS.
        this.util.toDebug("LibOps.advice json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response = "";
        JSONObject objectRq = new JSONObject();

        try {
            objectRq = (JSONObject) parser.parse(json);
            String tpdu = Configurator.TPDU;

            BankOps jposObject = new BankOps(tpdu);

            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            // Crypto mode sends with no explicit timeout; the plain path waits up to
            // Configurator.GENERAL_TIMEOUT.
            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }
            // Only a reply that arrives gets here. A send failure skips this and goes to one of
            // the catches.
            response = this.format.prepareAdviceOutput(objectRq, resMsg);


        } catch (IOException ex) {
            // A timeout or any other IOException is reported as "TO" together with the request.
            this.util.toDebug("Libops.advice.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {
            this.util.toDebug("Libops.advice.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();
        }
        return response;
    }

    
    
    //************************* LibOps - MSG_COMPRA ***********************************
    /**
     * Creates a purchase message (or a 0500 trailer message) in ISO 8583 - 1987 standard.
     * JSON input and output.
     *
     * @param jsonString
     * @return
     */
    public String msj_compra(String jsonString) {
        // Builds a purchase, a cash advance or a trailer close from the caller's JSON. The JSON is
        // first converted into a template and a processing code and MTI through
        // initPaymentFromPOStoFenvevelTemplate, outside the try. Fields are then adjusted by
        // transaction kind and afterwards by entry mode. The PIN block pb is passed to
        // setOutputHexMsj with the message.
        JSONParser parser = new JSONParser();
        JSONObject compraObject = new JSONObject();
        JSONObject jsonRq = new JSONObject();
        this.util.toDebug("LibOps.msj_compra.jsonString: " + jsonForLog(jsonString));

        // This conversion runs before the try block, so an exception thrown by it is not turned
        // into an ErrorStd reply here.
        PreTempObj compraJson
                = this.format.initPaymentFromPOStoFenvevelTemplate(jsonString);

        this.util.toDebug("LibOps compraJson.getIsoJson: " + jsonForLog(compraJson.getIsoJson()));

        try {
            // Two parses are needed. objectRq is the generated template that drives the ISO
            // fields, while jsonRq is the caller's original JSON, from which the raw lote, entry
            // mode, PAN, PIN block, KSN and TLV are read.
            JSONObject objectRq = (JSONObject) parser.parse(compraJson.getIsoJson());
            jsonRq = (JSONObject) parser.parse(jsonString);

            //Obtener los valores del JSON
            String pcode = compraJson.getProcessCode();
            // The MTI comes from the template conversion, which decides between the payment branch
            // and the trailer branch below.
            String MTI = compraJson.getTransactionCode();

            this.util.toDebug("LibOps.msj_compra.objectRq: " + maskForLog(objectRq));
            this.util.toDebug("LibOps.msj_compra.jsonRq: " + maskForLog(jsonRq));

            String lote = (String) jsonRq.get("lote");
            String entry_mode = (String) jsonRq.get("entry_mode");
            String pan = (String) jsonRq.get("nuTarjeta");
            String pb = (String) jsonRq.get("pb");
            String ksn = (String) jsonRq.get("ksn");
            String tx_counter = (String) jsonRq.get("tx_counter");
            String tipo_tarjeta = (String) jsonRq.get("tipo_tarjeta");
            String tlv = (String) jsonRq.get("tlv");

            this.util.toLog("LibOps.msj_compra.ksn: " + ksn);
            this.util.toLog("LibOps.msj_compra.lote: " + lote);
            this.util.toLog("LibOps.msj_compra.entry_mode: " + entry_mode);
            this.util.toLog("LibOps.msj_compra.tipo_tarjeta: " + tipo_tarjeta);
            this.util.toLog("LibOps.msj_compra.tlv: " + tlvForLog(tlv));

            //***************   Formatear el Mensaje basado en el Negocio  *****************
            ISOMsg compraISO = this.format.fromTemplateJSONtoISOMsg(objectRq, MTI, compraJson.getProcessCode());

            // Only payment messages get the PIN and field 63 rules below. Any pb value other than
            // "00" or "" counts as a PIN transaction. A missing "pb" throws NullPointerException
            // and returns the "NC" reply.
            if (MTI == TransactionCode.PAYMENT) {
                //Settings de compras
                String fld63;

                // A credit purchase sets field 52 only when a PIN block is present; otherwise
                // field 52 is left as the template built it.
                if (pcode.equals(ProcessCode.CREDITO_COMPRA)) {
                    //Campos exclusivos para compras
                    if (pb.equalsIgnoreCase("00") || pb.equalsIgnoreCase("")) {
                        //TRANSACCION SIN PIN
                        fld63 = this.util.formatLOTEfromPOS(lote);
                    } else {
                        //TRANSACCION PIN
                        compraISO.set(52, ISOUtil.hex2byte(pb));
                        // For a PIN purchase, field 63 is the formatted KSN followed by the
                        // formatted lote, so its last characters still hold the lote.
                        // prepare_advice and prepare_annulment rely on that tail.
                        fld63 = this.util.formatKSNfromPOS(ksn) + this.util.formatLOTEfromPOS(lote);
                    }
                } else {
                    //Campos exclusivos para avances en efectivo
                    compraISO.unset(52);
                    // In this branch, field 52 is replaced with pb whatever its value. When pb is
                    // "00" or "" it is cleared again later, but only for chip or contactless
                    // entry.
                    compraISO.set(52, ISOUtil.hex2byte(pb));
                    // Subfield 57.4 is removed only for this non-purchase processing code.
                    compraISO.unset("57.4");

                    if (pb.equalsIgnoreCase("00") || pb.equalsIgnoreCase("")) {
                        //TRANSACCION SIN PIN
                        fld63 = this.util.formatLOTEfromPOS(lote);
                    } else {
                        //TRANSACCION PIN
                        fld63 = this.util.formatKSNfromPOS((String) objectRq.get("ksn"))
                                + this.util.formatLOTEfromPOS((String) objectRq.get("lote"));
                    }
                }
                // Field 63 is written before the lote is checked. The check below still discards
                // the whole message when the lote is blank.
                compraISO.unset(63);
                compraISO.set(63, fld63);

                /**
                 * Si el lote es nulo o vacio entonces hay que devolver error
                 */
                if (lote == null || lote.equals("") || lote.equals(" ")) {
                    // A lote that is null, empty or a single space returns the "PL" error instead
                    // of a message. This check covers only the payment branch.
                    ErrorStd error = new ErrorStd("PL", "FALLA... LOTE [LibOps.msj_compra]", null, "", "");
                    String output = error.getErrorStd();
                    return output;
                }

            } else if (MTI == TransactionCode.LOTE && pcode == ProcessCode.CIERRE_TRAILER) {
                //Settings Trailer
                String trace_trailer = (String) objectRq.get("trace_trailer");

                // For the trailer close, field 11 takes trace_trailer from the template in place
                // of the generated trace. msj_cierre_trailer does the same.
                compraISO.unset(11);
                compraISO.set(11, trace_trailer);
            }

            //Configuracion especial para lectura de TARJETA
            if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
                //Transacciones Magnéticas

                compraISO.unset(23);
                // Field 23 is removed together with field 55 for swiped cards.
                compraISO.unset(55);	//No debe tener el campo 55
            } else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                //Transacciones Manuales
                compraISO.set(2, pan);
                // The PAN goes into field 2 from nuTarjeta, and field 35 is removed, because a
                // manual entry has no value to split. Field 23 is cleared here as well.
                compraISO.unset(23);
                compraISO.unset(35);	//Se debe quitar el campo 35 en las transacciones manuales
                compraISO.unset(55);	//No debe tener el campo 55
            } else if (
                    Configurator.CHIP_ENTRY_MODES.contains(entry_mode)
                            || Configurator.CONTACTLESS_ENTRY_MODES.contains(entry_mode)) {
                //Transacciones con Chip o contactless

                //Se extrae el Campo 55
                String fld55 = (String) compraISO.getValue(55);

                this.util.toLog("LibOps.msj_compra.fld55: " + tlvForLog(fld55));

                //*******Adicion del campo 9F1E******************
                //Se extraen los últimos 8 caracteres del campo 57.2 en ASCII

                String last8 = this.util.getLastnCharacters((String) compraISO.getValue("57.2"), 8);
                // Tag 9F1E takes the last eight characters of subfield 57.2 as ASCII hex. For
                // example, "AB12345678" gives "12345678", which hexString turns into
                // "3132333435363738".
                this.util.toLog("LibOps.msj_compra.last8: " + last8);

                //Se aplica el Hexstring y se agrega el TAG
                fld55 = this.util.updateSortedTLVList(
                        this.util.hex_to_decimal("9F1E"),
                        fld55,
                        ISOUtil.hexString(last8.getBytes()),
                        true);

                // For contactless entry, tag 9F6E is copied from the caller's raw tlv into field
                // 55. Tags 9F41, 9F6D, 9F5B and 9F53 are then removed for every contactless card.
                if (Configurator.CONTACTLESS_ENTRY_MODES.contains(entry_mode)) {
                    String t9F6E = this.util.getTagValue(tlv, "9F6E");
                    this.util.toLog("Actualizando 9F6E: " + t9F6E);
                    fld55 = this.util.updateSortedTLVList(this.util.hex_to_decimal("9F6E"), fld55, t9F6E, true);

                    // Visa cards lose 9F6E again along with the other four tags, so only non-Visa
                    // contactless messages keep the copied 9F6E. Only "visa" in any letter case
                    // counts here, unlike the substring test in compra.
                    if (tipo_tarjeta.equalsIgnoreCase("visa")) {
                        String tags_remove_visaL[] = {"9F6E", "9F41", "9F6D", "9F5B", "9F53"};
                        fld55 = this.util.removeTagsFromTLV(fld55, tags_remove_visaL);
                    } else {
                        String tags_remove_paxar[] = {"9F41", "9F6D", "9F5B", "9F53"};
                        fld55 = this.util.removeTagsFromTLV(fld55, tags_remove_paxar);
                    }
                } else {
                    // Contact chip transactions drop 9F6E.
                    String tags_remove[] = {"9F6E"};
                    fld55 = this.util.removeTagsFromTLV(fld55, tags_remove);
                }

                // The edited hex TLV replaces field 55 in binary form.
                compraISO.set(55, ISOUtil.hex2byte(fld55));

                // The card sequence number is read from the template's "fields" array under id
                // "23", not from the ISO message.
                String sequence_number = this.util.getFieldFromJSON((JSONArray) objectRq.get("fields"), "23");
                this.util.toLog("LibOps.msj_compra.sequence_number:[" + sequence_number + "]");
                // El PIN block no se registra en claro
                this.util.toLog("LibOps.msj_compra.pb:["
                        + (pb == null || pb.equalsIgnoreCase("") || pb.equalsIgnoreCase("00") ? pb : "****") + "]");
                this.util.toLog("LibOps.msj_compra.pcode:[" + pcode + "] - ProcessCode.CREDITO_COMPRA: " + ProcessCode.CREDITO_COMPRA);

                // Field 23 is dropped only when all three conditions hold: no sequence number, a
                // PIN block present, and a credit purchase. A no-PIN purchase keeps whatever field
                // 23 the template built.
                if ((sequence_number == null || sequence_number.equals("")) && (!pb.equalsIgnoreCase("00") && !pb.equalsIgnoreCase("")) && pcode.equals(ProcessCode.CREDITO_COMPRA)) {
                    compraISO.unset(23);
                    this.util.toLog("LibOps.msj_compra DE23 unset -");
                }

                // Without a PIN, field 52 is removed for chip and contactless entries. This clears
                // the value that the cash-advance branch set from an empty or "00" pb.
                if (pb.equalsIgnoreCase("00") || pb.equalsIgnoreCase("")) {
                    compraISO.unset(52);
                }
            }
            
            // The packed fields are dumped to standard output only when LOG_ISO_FLAG is on.
            if (Configurator.LOG_ISO_FLAG) {
                compraISO.dump(System.out, "MSJ-COMPRA: ");
            }

            // The PIN block is passed along with the message, unlike the other builders, which
            // call setOutputHexMsj with the message alone.
            compraObject = this.format.setOutputHexMsj(compraISO, pb);
            String output = compraObject.toJSONString();

            return output;

        } catch (Exception ex) {
            // Any failure after the template conversion, including a missing pb, entry mode or
            // tlv, ends in the "NC" error reply.
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            ErrorStd error = new ErrorStd("NC", "FALLA... [LibOps.msj_compra]", null, "", "");
            String output = error.getErrorStd();
            return output;
        }
    }

    
    
    //************************* LibOps - COMPRA ***********************************
    /**
     * Sends purchase.
     *
     * @param json
     * @return
     */
    public String compra(String json) {

        // Sends the purchase and builds the JSON receipt. The receipt combines reply fields with
        // fields of the original request, which is rebuilt by unpacking "msg_original". It also
        // embeds the advice, annulment, batch-upload and batch-annulment messages prepared from
        // that request-reply pair, for the caller to send later.
        this.util.toDebug("LibOps.compra json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        // This local ResponseCode hides the static rc for the whole method, including the catch
        // blocks.
        ResponseCode rc = new ResponseCode();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response = "";
        JSONObject objectRq = new JSONObject();

        try {
            objectRq = (JSONObject) parser.parse(json);

            String tpdu = Configurator.TPDU;
            this.util.toDebug("LibOps.compra TPDU: " + tpdu);
            // "msg_original" must hold the hex of the message that was sent. It is unpacked below
            // because the JSON alone does not carry fields such as 35, 55 or 62.
            String original = (String) objectRq.get("msg_original");
            String tipo_tarjeta = (String) objectRq.get("tipo_tarjeta");
            String reference = (String) objectRq.get("reference");
            String entry_mode = (String) objectRq.get("entry_mode");
            String lote = (String) objectRq.get("lote");
            String pb = (String)objectRq.get("pb");
            
            
            //Se desempaqueta el mensaje original con el packager de la libreria
            PackagerAdm padm = new PackagerAdm();
            // Direction and packager are set before unpack, so the hex is decoded with this
            // library's CCR packager field layout.
            reqMsg.setDirection(2);
            reqMsg.setPackager(padm.getCCRPackager());
            reqMsg.unpack(ISOUtil.hex2byte(original));

            BankOps jposObject = new BankOps(tpdu);
            // The bytes sent are framed from "msg" in the same JSON, not from the unpacked reqMsg.
            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);
            
            // Only the plain send uses this timeout. The crypto path passes the "reference" value
            // instead.
            int timeout = Configurator.GENERAL_TIMEOUT;
            
            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg, reference);
            } else {
                resMsg = jposObject.send(msg, timeout);
            }
            //Respuesta Autorizador
            String codigo_respuesta = (String) resMsg.getValue(39);

            // numeros de tarjeta.
            String tarjeta;
            // Manual entries take the PAN from "tarjeta". Other modes take the part of request
            // field 35 before "=". If field 35 is missing, this throws NullPointerException and
            // the "NC" error reply is returned.
            if (Configurator.MANUAL_ENTRY_MODES.contains((String) objectRq.get("entry_mode"))) {
                // es tarjeta manual
                tarjeta = (String) objectRq.get("tarjeta");
            } else {
                // no es manual se lee el campo 35
                tarjeta = ((String) reqMsg.getValue(35)).split("=")[0];
            }

            // JSON de Transaction
            JSONObject objectResp = new JSONObject();
            objectResp.put("mti", resMsg.getMTI());
            objectResp.put("tipo_tarjeta", tipo_tarjeta);
            // The PAN is passed through formatPANtoPOS before it goes into the receipt.
            objectResp.put("tarjeta", this.util.formatPANtoPOS(tarjeta));
            objectResp.put("monto", (String) resMsg.getValue(4));
            objectResp.put("terminal", (String) resMsg.getValue(41));
            objectResp.put("trace", (String) resMsg.getValue(11));
            // The reference is taken from field 62 of the request, not of the reply.
            objectResp.put("ref", (String) reqMsg.getValue(62));
            objectResp.put("codigo_respuesta", codigo_respuesta);
            objectResp.put("entry_mode", entry_mode);

            // Visa is detected by the substrings "Visa", "VISA" or "visa". For those cards, reply
            // codes "46" and "78" look up the Visa-specific keys "46_V" and "78_V"; every other
            // code uses its own description. A missing tipo_tarjeta throws here and returns "NC".
            if (tipo_tarjeta.contains("Visa") || tipo_tarjeta.contains("VISA") || tipo_tarjeta.contains("visa")) {
                // ES UNA VISA
                if (codigo_respuesta.equals("46")) {
                    objectResp.put("desc_respuesta", rc.getDescription("46_V"));
                } else if (codigo_respuesta.equals("78")) {
                    objectResp.put("desc_respuesta", rc.getDescription("78_V"));
                } else {
                    objectResp.put("desc_respuesta", rc.getDescription(codigo_respuesta));
                }
            } else {
                // NO ES UNA VISA
                objectResp.put("desc_respuesta", rc.getDescription(codigo_respuesta));
            }

            // The next four entries are JSON strings of ready-to-send messages, built from the
            // unpacked request and the authorizer reply. If building one of them throws, the whole
            // receipt is replaced by an error reply.
            objectResp.put("codigo_autorizacion", (String) resMsg.getValue(38));

            //Construir los Advice
            objectResp.put("advice_json", this.prepare_advice(reqMsg, resMsg, entry_mode));

            //Construir las Anulaciones
            objectResp.put("anulacion_json", this.prepare_annulment(reqMsg, resMsg, entry_mode));

            //Construir el Batch Upload
            objectResp.put("batch_json", this.format.prepare_batch_upload(reqMsg, resMsg, entry_mode));

            // Batch upload and batch annulment are built by the Formatter, while advice and
            // annulment are built by the methods below.
            objectResp.put("batch_anulacion", this.format.prepare_batch_anulacion(reqMsg, resMsg, entry_mode));

            //Fecha y hora
            String fecha = (String) resMsg.getValue(13);
            // Date and time come from reply fields 13 and 12 and are reformatted for the POS. The
            // lote is echoed from the request JSON.
            fecha = this.util.dateToPOS(fecha);
            String hora = (String) resMsg.getValue(12);
            hora = this.util.timeToPOS(hora);

            objectResp.put("lote", lote);
            objectResp.put("fecha", fecha);
            objectResp.put("hora", hora);

            // Swiped and manual receipts get empty EMV values, so the caller sees the same keys
            // for every entry mode.
            if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
                //Stripe
                objectResp.put("AID", "");
                objectResp.put("AC", "");
                objectResp.put("NA", "");
                objectResp.put("TSI", "");
                objectResp.put("TVR", "");
                objectResp.put("campo55", "");
            } else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                //Manual
                objectResp.put("AID", "");
                objectResp.put("AC", "");
                objectResp.put("NA", "");
                objectResp.put("TSI", "");
                objectResp.put("TVR", "");
                objectResp.put("campo55", "");
            } else {
                //Chip
                try {
                    // The reply's field 55 is optional. If it is missing or unreadable, campo55 is
                    // set to an empty string instead of failing the receipt.
                    byte[] campo55 = (byte[]) resMsg.getValue(55);
                    objectResp.put("campo55", ISOUtil.byte2hex(campo55).toUpperCase());
                } catch (Exception e) {
                    objectResp.put("campo55", "");
                }

                // AC, NA and TVR come from the request's field 55 tags 9F26, 9F37 and 95, not from
                // the reply.
                byte[] tlv = (byte[]) reqMsg.getValue(55);
                String fld55 = ISOUtil.byte2hex(tlv).toUpperCase();

                String AC = this.util.getTagValue(fld55, "9F26");
                String NA = this.util.getTagValue(fld55, "9F37");
                String TVR = this.util.getTagValue(fld55, "95");

                // AID and TSI are empty in every branch.
                objectResp.put("AID", "");
                objectResp.put("AC", AC);
                objectResp.put("NA", NA);
                objectResp.put("TSI", "");
                objectResp.put("TVR", TVR);
            }
            response = objectResp.toJSONString();

        } catch (ISOException ex) {
            // An ISO packing or unpacking failure, such as a bad "msg_original", is reported as
            // "NC".
            this.util.toDebug("Libops.compra.ISOException: ISOException");
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();
        } catch (SocketTimeoutException ex) {
            // Only a socket timeout maps to "TO" here. Other IOExceptions fall through to the
            // general catch and become "NC", unlike the other send methods.
            this.util.toDebug("Libops.compra.IOException: SocketTimeoutException");
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();
        } catch (Exception ex) {
            // Missing keys and fields that cause NullPointerException also land here as "NC".
            this.util.toDebug("Libops.compra.Exception: General Exception");
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();
        }
        return response;
    }

    /**
     * Prepare advice
     *
     * @param iso200 Información Original de Compra
     * @param iso210 Respuesta del Autorizador
     * @param entry_mode
     * @return
     */
    private String prepare_advice(ISOMsg iso200, ISOMsg iso210, String entry_mode) {

        // Builds a 0220-style advice from the original request and the authorizer reply. Fields 38
        // and 39 come from the reply and everything else is copied from the request. The
        // processing code is mapped through advicePcodeFromBuyPcode. On an ISOException the partly
        // filled message is still packed and returned. Other exceptions, such as a missing field
        // 35, go up to compra.
        ISOMsg isoAdv = new ISOMsg();
        String output;

        try {
            String pcode = this.util.advicePcodeFromBuyPcode((String) iso200.getValue(3));
            String fld2;

            // Manual entries take the PAN from request field 2; others take the part of field 35
            // before "=".
            if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                fld2 = (String) iso200.getValue(2);
            } else {
                fld2 = ((String) iso200.getValue(35)).split("=")[0];
            }

            isoAdv.setMTI(TransactionCode.ADVICE);
            isoAdv.set(2, fld2);
            isoAdv.set(3, pcode);
            isoAdv.set(4, (String) iso200.getValue(4));
            isoAdv.set(11, (String) iso200.getValue(11));
            isoAdv.set(14, (String) iso200.getValue(14));
            isoAdv.set(22, (String) iso200.getValue(22));
            // Field 23 is copied even when msj_compra removed it. How a null value is handled
            // depends on ISOMsg.set.
            isoAdv.set(23, (String) iso200.getValue(23));
            isoAdv.set(24, (String) iso200.getValue(24));
            isoAdv.set(25, (String) iso200.getValue(25));
            isoAdv.set(32, (String) iso200.getValue(32));
            // The authorization code and response code are the only reply fields in the advice.
            isoAdv.set(38, (String) iso210.getValue(38));
            isoAdv.set(39, (String) iso210.getValue(39));
            isoAdv.set(41, (String) iso200.getValue(41));
            isoAdv.set(42, (String) iso200.getValue(42));
            isoAdv.set(47, (String) iso200.getValue(47));

            if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
                //Stripe
                isoAdv.unset(55);
            } else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                //Manual
                isoAdv.unset(55);
            } else {
                // For chip entries, the request TLV is kept whole and tags 9F27 set to "40" and
                // 9F5B set to "00" are added, as msj_advice does from stored data.
                String fld55 = ISOUtil.byte2hex((byte[]) iso200.getValue(55));
                //***************Adicion del TAG 9F27****************
                fld55 = this.util.updateSortedTLVList(0x9F27, fld55, "40", true);

                //Adicion del TAG 9F5B
                fld55 = this.util.updateSortedTLVList(0x9F5B, fld55, "00", true);
                isoAdv.set(55, ISOUtil.hex2byte(fld55));
            }

            // Fields 56, 57 subfields and 62 are copied from the request unchanged.
            isoAdv.set(56, (String) iso200.getValue(56));
            isoAdv.set("57.1", (String) iso200.getValue("57.1"));
            isoAdv.set("57.2", (String) iso200.getValue("57.2"));
            isoAdv.set("57.3", (String) iso200.getValue("57.3"));
            isoAdv.set("57.4", (String) iso200.getValue("57.4"));
            isoAdv.set(62, (String) iso200.getValue(62));
            
            
            // Field 63 of the purchase may begin with formatKSNfromPOS(ksn) for PIN purchases.
            // Only its last six characters are formatted again, so the advice carries no KSN.
            String lote = this.util.getLastnCharacters((String) iso200.getValue(63), 6);
            isoAdv.set(63, this.util.formatLOTEfromPOS(lote));

        } catch (ISOException ex) {
            // Only ISOException is caught. The message built so far is still packed below.
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Packing happens outside the try, so a failure in setOutputHexMsj goes up to compra.
        output = this.format.setOutputHexMsj(isoAdv).toJSONString();
        return output;
    }

    /**
     * Prepara la anulación
     *
     * @param iso200 Compra Original
     * @param iso210 Respuesta de compra
     * @param entry_mode
     * @return
     */
    String prepare_annulment(ISOMsg iso200, ISOMsg iso210, String entry_mode) {

        // Builds an annulment that reuses the purchase MTI with an annulment processing code from
        // annulmentPcodeFromBuyPcode. It copies the request fields and takes 12, 13, 37 and 38
        // from the reply. This method has package access; compra calls it when building the
        // receipt.
        ISOMsg isoAnnul = new ISOMsg();
        String output;

        try {
            String pcode = this.util.annulmentPcodeFromBuyPcode((String) iso200.getValue(3));
            String fld2;

            if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                fld2 = (String) iso200.getValue(2);
            } else {
                fld2 = ((String) iso200.getValue(35)).split("=")[0];
            }
            // The MTI is copied from the original request, so the annulment differs from the
            // purchase only through its fields.
            isoAnnul.setMTI(iso200.getMTI());
            isoAnnul.set(2, fld2);
            isoAnnul.set(3, pcode);
            isoAnnul.set(4, (String) iso200.getValue(4));
            isoAnnul.set(11, (String) iso200.getValue(11));
            // Time, date, retrieval reference and authorization code come from the reply. The
            // authorizer's own values are what identify the transaction being annulled.
            isoAnnul.set(12, (String) iso210.getValue(12));
            isoAnnul.set(13, (String) iso210.getValue(13));
            isoAnnul.set(14, (String) iso200.getValue(14));
            isoAnnul.set(22, (String) iso200.getValue(22));
            isoAnnul.set(23, (String) iso200.getValue(23));
            // Field 24 is set from Configurator.NII rather than copied from the request.
            isoAnnul.set(24, Configurator.NII);
            isoAnnul.set(25, (String) iso200.getValue(25));
            isoAnnul.set(32, (String) iso200.getValue(32));
            isoAnnul.set(35, (String) iso200.getValue(35));
            isoAnnul.set(37, (String) iso210.getValue(37));
            isoAnnul.set(38, (String) iso210.getValue(38));
            isoAnnul.set(41, (String) iso200.getValue(41));
            isoAnnul.set(42, (String) iso200.getValue(42));
            isoAnnul.set(47, (String) iso200.getValue(47));

            if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
                //Stripe
                isoAnnul.unset(55);
            } else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                //Manual
                isoAnnul.unset(35);
                // Manual annulments drop field 35 as well as 55, matching msj_compra's rule for
                // manual entry.
                isoAnnul.unset(55);
            } else {
                //Chip
                String fld55 = ISOUtil.byte2hex((byte[]) iso200.getValue(55));
                // Chip annulments build field 55 from nothing. Only tags 9F10 and 95 are copied
                // from the request TLV, followed by 9F5B set to "00". Every other request tag is
                // left out.
                fld55 = "";

                fld55 = this.util.updateSortedTLVList(0x9F10, fld55,
                        this.util.getTagValue(
                                ISOUtil.byte2hex((byte[]) iso200.getValue(55)), "9F10"),
                        true);
                fld55 = this.util.updateSortedTLVList(0x95, fld55,
                        this.util.getTagValue(
                                ISOUtil.byte2hex((byte[]) iso200.getValue(55)), "95"),
                        true);

                // Each tag is inserted in sorted position, so the result does not depend on the
                // order of these calls.
                fld55 = this.util.updateSortedTLVList(0x9F5B, fld55, "00", true);
                isoAnnul.set(55, ISOUtil.hex2byte(fld55));
            }
            isoAnnul.set(56, (String) iso200.getValue(56));
            isoAnnul.set("57.1", (String) iso200.getValue("57.1"));
            isoAnnul.set("57.2", (String) iso200.getValue("57.2"));
            isoAnnul.set("57.3", (String) iso200.getValue("57.3"));
            isoAnnul.set("57.4", (String) iso200.getValue("57.4"));
            isoAnnul.set(62, (String) iso200.getValue(62));
            // As in prepare_advice, only the last six characters of request field 63 are
            // reformatted, which drops any KSN prefix.
            String lote = this.util.getLastnCharacters((String) iso200.getValue(63), 6);
            isoAnnul.set(63, this.util.formatLOTEfromPOS(lote));
        } catch (ISOException ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Packed outside the try, like prepare_advice. Exceptions here go up to compra.
        output = this.format.setOutputHexMsj(isoAnnul).toJSONString();
        return output;
    }

    //Envía anulaciones al Autorizador.
    //*************************LibOps - ANULACION************************************

    /**
     * Sends an annulment message.
     *
     * @param json
     * @return
     */
    public String anulacion(String json) {

        // Sends an annulment, usually the "anulacion_json" string returned by compra. The reply is
        // converted with fromISOMsgToPOS.
        this.util.toDebug("LibOps.anulacion json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response;

        try {
            JSONObject object = (JSONObject) parser.parse(json);
            String tpdu = Configurator.TPDU;
            this.util.toLog("LibOps.anulacion tpdu=" + tpdu);
            BankOps jposObject = new BankOps(tpdu);

            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }
            // No parsed request is needed for the reply; the variable object is only checked to be
            // valid JSON.
            response = this.format.fromISOMsgToPOS(resMsg);

        } catch (IOException ex) {
            this.util.toDebug("Libops.anulacion.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            // These error replies use the long ErrorStd form, with the description first and the
            // code second. The timeout case fills the rest with single spaces and the general case
            // with empty strings, so the two differ in shape from other operations' errors.
            ErrorStd error = new ErrorStd(rc.getDescription("TO"),
                    "TO", " ", " ", " ", " ", " ", " ", " ", " ", " ");
            response = error.getErrorStd();
        } catch (Exception ex) {
            this.util.toDebug("Libops.anulacion.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd(rc.getDescription("NC"),
                    "NC", "", "", "", "", "", "", "", "", "");
            response = error.getErrorStd();
        }
        return response;
    }

    //*************** LibOps - MSJ_REVERSO ***********************************
    /**
     * Creates a 0400 Reversal message in ISO 8583 - 1987 standard. JSON input
     * and output
     *
     * @param jsonString
     * @return
     */
    public String msj_reverso(String jsonString) {

        // Builds a reversal of a purchase from the same POS JSON that msj_compra takes. It uses
        // the REVERSE MTI with the template's processing code. Fields 24, 35, 48, 52 and 63 are
        // removed and then refilled as needed. Field 55 is rebuilt from the caller's raw tlv.
        this.util.toDebug("LibOps.msj_reverse json: " + jsonForLog(jsonString));

        JSONObject compraObject = new JSONObject();
        PreTempObj compraJson
                = this.format.initPaymentFromPOStoFenvevelTemplate(jsonString);

        JSONParser parser = new JSONParser();

        try {

            this.util.toDebug("LibOps.msj_reverse compraJson.getIsoJson(): " + jsonForLog(compraJson.getIsoJson()));
            JSONObject objectRq = (JSONObject) parser.parse(compraJson.getIsoJson());
            JSONObject jRq = (JSONObject) parser.parse(jsonString);

            String lote = (String) jRq.get("lote");
            String tarjeta = (String) jRq.get("nuTarjeta");
            String entry_mode = (String) jRq.get("entry_mode");
            String tipo_tarjeta = (String) jRq.get("tipo_tarjeta");

            // El mensaje se formatea en el Negocio, de acuerdo con el JSON
            ISOMsg compraISO
                    = this.format.fromTemplateJSONtoISOMsg(objectRq, TransactionCode.REVERSE, compraJson.getProcessCode());

            // Fields are unset first so the reversal never carries the template's track data, PIN
            // block or field 63. Field 24 is then set to NII.
            compraISO.unset(24);
            compraISO.unset(35);
            compraISO.unset(48);
            compraISO.unset(52);
            compraISO.unset(63);

            // The PAN always goes into field 2 from nuTarjeta, whatever the entry mode.
            compraISO.set(2, tarjeta);
            compraISO.set(24, Configurator.NII);

            if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
                //Stripe
                compraISO.unset(55);
            } else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                //Manual
                compraISO.unset(45);
                // Manual reversals also drop field 45.
                compraISO.unset(55);
            } else {

                // The chip TLV comes from the caller's "tlv", not from the template.
                // tlvListBuyReverse then reduces it for the card type before the tags below are
                // added.
                String fld55 = (String) jRq.get("tlv");
                this.util.toDebug("LibOps.msj_reverse fld55: " + tlvForLog(fld55));

                fld55 = this.format.tlvListBuyReverse(fld55, tipo_tarjeta);

                //*******Adicion del campo 9F1E******************
                //Se extraen los últimos 8 caracteres del campo 57.2 en ASCII
                String last8 = this.util.getLastnCharacters((String) compraISO.getValue("57.2"), 8);

                //Adicion del TAG 9F5B
                fld55 = this.util.updateSortedTLVList(0x9F5B, fld55,
                        "00",
                        true);

                // 9F1E is the ASCII hex of the last eight characters of 57.2, as in msj_compra,
                // but here it is added after 9F5B. This is why 57.2 must already be present in the
                // template.
                fld55 = this.util.updateSortedTLVList(0x9F1E, fld55,
                        ISOUtil.hexString(last8.getBytes()),
                        true);

                // Contact chip reversals drop 9F6E. Contactless reversals keep whatever
                // tlvListBuyReverse left.
                if (!Configurator.CONTACTLESS_ENTRY_MODES.contains(entry_mode)) {
                    //Se debe quitar el tag 9F6E para las transacciones contacto
                    String tags_remove[] = {"9F6E"};
                    fld55 = this.util.removeTagsFromTLV(fld55, tags_remove);
                }

                this.util.toDebug("LibOps.msj_reverse fld55 - final: " + tlvForLog(fld55));
                compraISO.set(55, ISOUtil.hex2byte(fld55));

            }

            // Field 63 holds only the formatted lote, with no KSN.
            compraISO.set(63, this.util.formatLOTEfromPOS(lote));

            if (Configurator.LOG_ISO_FLAG) {
                compraISO.dump(System.out, "MSG_REVERSE: ");
            }

            // Hex JSON for reverso to send.
            compraObject = this.format.setOutputHexMsj(compraISO);
            String output = compraObject.toJSONString();

            return output;

        } catch (Exception ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            ErrorStd error = new ErrorStd("NC", "FALLA... [LibOps.msj_reverso]", null, "", "");

            String output = error.getErrorStd();
            return output;
        }

    }

    //***************LibOps REVERSO**************************************************
    /**
     * Se envían reversos al autorizador
     *
     * @param json
     * @return
     */
    public String reverso(String json) {

        // Sends a reversal built by msj_reverso. The key "auto" chooses the wait time of the plain
        // send.
        this.util.toDebug("LibOps.reverso json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response;
        JSONObject objectRq = new JSONObject();

        try {

            objectRq = (JSONObject) parser.parse(json);
            String tpdu = Configurator.TPDU;

            String auto = (String) objectRq.get("auto");
            // REVERSE_TIMEOUT_INIT is used when "auto" is "1". Any other value uses
            // GENERAL_TIMEOUT. In crypto mode, "auto" is ignored and no timeout is passed.
            int tiempo = Configurator.REVERSE_TIMEOUT_INIT;

            BankOps jposObject = new BankOps(tpdu);
            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                // A missing "auto" throws NullPointerException here on the plain path, so the
                // reply is the "NC" error.
                if (!auto.equals("1")) {
                    tiempo = Configurator.GENERAL_TIMEOUT;
                }
                resMsg = jposObject.send(msg, tiempo);
            }
            response = this.format.fromISOMsgToPOS(resMsg);

        } catch (IOException ex) {

            this.util.toDebug("Libops.reverso.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            // "TO" here tells the caller that the reversal outcome is unknown.
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {

            this.util.toDebug("Libops.reverso.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();

        }
        return response;
    }

    //*************************Reenvio del Batch**********************************************
    /**
     * Reenvio del Batch
     *
     * @param jsonString
     * @return
     */
    public String complete_batch(String jsonString) {

        // Sends every message in "batch_array" through batch_upload in order. It stops at the
        // first reply whose field-39 value is not "00". When all of them succeed, it sends
        // "cierre_trailer" and returns that reply unchanged. An empty array goes straight to the
        // trailer close.
        this.util.toDebug("LibOps.complete_batch json: " + jsonForLog(jsonString));

        JSONObject output = new JSONObject();
        try {
            JSONParser parser = new JSONParser();
            JSONObject input_json = (JSONObject) parser.parse(jsonString);

            // FieldDesc supplies the JSON key used for field 39 in the replies of fromISOMsgToPOS.
            FieldDesc fd = new FieldDesc();
            
            // Se recibe:
            //{
            //	"batch_array" : [batchjson1, batchjson2, ... , batchjson8], //JSONArray con objetos JSONObject
            //	"cierre_trailer": cierre_trailer_json, // JSONObject con el campo cierre_trailer
            //}
            JSONArray batch_array = (JSONArray) input_json.get("batch_array");

            //Bucle para leer los mensajes de Batch Upload
            Iterator<JSONObject> iterator = batch_array.iterator();

            // Each element must be a JSON object; anything else fails the cast and produces the
            // error reply from the catch.
            while (iterator.hasNext()) {
                JSONObject batch_json = iterator.next();
                String resp = this.batch_upload(batch_json.toJSONString());

                //La respuesta se parsea para verificar la respuesta del DE39
                JSONObject resp_json = (JSONObject) parser.parse(resp);

                //Si devuelve algo diferente de 00 se sale del método y se contesta con error
                if (!((String) resp_json.get(fd.getAlias("39"))).equals("00")) {
                    // "-00" marks a library-side failure rather than an authorizer code. Uploads
                    // already sent are not undone, and the trailer is not sent.
                    output.put("desc_respuesta", "BATCH NO COMPLETED");
                    output.put("codigo_respuesta", "-00");//Error interno de la biblioteca
                    return output.toJSONString();
                }
            }

            //Cierre del trailer
            JSONObject cierre_trailer = (JSONObject) input_json.get("cierre_trailer");

            // The trailer reply is returned as it comes, including its own error replies.
            return this.cierre_trailer(cierre_trailer.toJSONString());
            
            

        } catch (Exception ex) {
            this.util.toDebug("LibOps.complete_batch... Exception= " + ex.getMessage());
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            // Any exception, such as a missing batch_array or cierre_trailer, or a reply without
            // the field-39 key, gives the same "BATCH NO COMPLETED" reply.
            output.put("desc_respuesta", "BATCH NO COMPLETED");
            output.put("codigo_respuesta", "-00");//Error interno de la biblioteca
            return output.toJSONString();
        }
    }

    
    
    //*************************Lib LibOps -BATCH_UPLOAD**********************************************
    /**
     * Reenvío de las transacciones generadas en la sesión
     *
     * @param json
     * @return
     */
    public String batch_upload(String json) {

        // Sends one batch-upload message, for example a "batch_json" string from compra.
        // complete_batch calls it once per element.
        this.util.toDebug("LibOps.batch_upload json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response;
        JSONObject objectRq = new JSONObject();

        try {
            objectRq = (JSONObject) parser.parse(json);
            String tpdu = Configurator.TPDU;

            BankOps jposObject = new BankOps(tpdu);

            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            this.util.toDebug("Libops.batch_upload Configurator.CRYPTO" + Configurator.CRYPTO);

            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }
            // The reply must contain the field-39 key that complete_batch checks.
            response = this.format.fromISOMsgToPOS(resMsg);

        } catch (IOException ex) {

            this.util.toDebug("Libops.batch_upload.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {

            this.util.toDebug("Libops.batch_upload.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();

        }
        return response;
    }

    
    
    //*************************LibOps - MSG_CIERRE**********************************************
    /**
     * Creates a 0500 closing message. JSON input and output JSON
     *
     * @param jsonString
     * @return
     */
    public String msj_cierre(String jsonString) {

        // Builds a closing message with the LOTE MTI and CIERRE_LOTE processing code. Field 24 is
        // forced to NII.
        this.util.toDebug("LibOps.msj_cierre json: " + jsonForLog(jsonString));

        JSONParser parser;
        JSONObject cierreObject = new JSONObject();
        ISOMsg compraISO = new ISOMsg();
        JSONObject objectRq = new JSONObject();

        try {
            parser = new JSONParser();
            objectRq = (JSONObject) parser.parse(jsonString);

            compraISO = this.format.fromTemplateJSONtoISOMsg(objectRq, TransactionCode.LOTE, ProcessCode.CIERRE_LOTE);
            // Field 24 is unset and set again so that any template value is replaced.
            compraISO.unset(24);
            compraISO.set(24, Configurator.NII);
            cierreObject = this.format.setOutputHexMsj(compraISO);

            String output = cierreObject.toJSONString();
            return output;

        } catch (Exception ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            // Unlike the other builders, the error uses the "NC" description from rc and echoes
            // the request.
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            String output = error.getErrorStd();
            return output;
        }
    }

    //*************************Lib LibOps - CIERRE**********************************************
    /**
     * Envía el cierre al autorizador
     *
     * @param json
     * @return
     */
    public String cierre(String json) {

        // Sends a closing message and adds the request's "lote" to the converted reply. The reply
        // JSON is parsed again so the key can be added.
        this.util.toDebug("LibOps.cierre json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        // This local ResponseCode hides the static rc within the method.
        ResponseCode rc = new ResponseCode();
        String response;
        JSONObject objectRq = new JSONObject();

        try {
            objectRq = (JSONObject) parser.parse(json);

            String tpdu = Configurator.TPDU;

            BankOps jposObject = new BankOps(tpdu);

            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }

            JSONObject jsonObj = new JSONObject();
            // The reply is converted, parsed back into an object and extended with lote. An absent
            // lote adds a null value.
            jsonObj = (JSONObject) parser.parse(this.format.fromISOMsgToPOS(resMsg));
            jsonObj.put("lote", (String) objectRq.get("lote"));
            response = jsonObj.toString();

        } catch (IOException ex) {

            this.util.toDebug("Libops.cierre.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {

            this.util.toDebug("Libops.cierre.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();

        }
        return response;
    }

    
    
    //*************************LibOps MSG_CIERRE_TRAILER**********************************************
    /**
     * Creates a 0500 closing trailer message. JSON input and output JSON
     *
     * @param jsonString
     * @return
     */
    public String msj_cierre_trailer(String jsonString) {

        // Builds the trailer close used after a batch upload. The trace in field 11 is replaced
        // with trace_trailer, and field 24 with NII.
        this.util.toDebug("LibOps.msj_cierre_trailer json: " + jsonForLog(jsonString));
        ISOMsg compraISO = new ISOMsg();

        try {
            JSONParser parser = new JSONParser();
            JSONObject objectRq = (JSONObject) parser.parse(jsonString);

            compraISO
                    = this.format.fromTemplateJSONtoISOMsg(objectRq, TransactionCode.LOTE, ProcessCode.CIERRE_TRAILER);

            // The trailer carries its own trace from the JSON, not the one the template generated.
            compraISO.unset(11);
            compraISO.set(11, (String) objectRq.get("trace_trailer"));
            compraISO.unset(24);
            compraISO.set(24, Configurator.NII);

            JSONObject compraObject = this.format.setOutputHexMsj(compraISO);
            String output = compraObject.toJSONString();
            return output;

        } catch (Exception ex) {
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            // The half-built ISOMsg is passed to ErrorStd instead of the request JSON.
            ErrorStd error = new ErrorStd(
                    "NC", "FALLA... [LibOps.msj_cierre_trailer]", compraISO, "", "");
            String output = error.getErrorStd();
            return output;
        }
    }

    //*************************LibOps - CIERRE_TRAILER**********************************************
    /**
     * Sends a 0500 trailer closing message to the acquirer
     *
     * @param json
     * @return
     */
    public String cierre_trailer(String json) {

        // Sends a trailer close. complete_batch calls it after all uploads succeed.
        this.util.toDebug("LibOps.cierre_trailer json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response;
        JSONObject objectRq = new JSONObject();

        try {
            objectRq = (JSONObject) parser.parse(json);

            String tpdu = Configurator.TPDU;
            this.util.toLog("LibOps.cierre_trailer tpdu: " + tpdu);

            BankOps jposObject = new BankOps(tpdu);

            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }
            response = this.format.fromISOMsgToPOS(resMsg);

        } catch (IOException ex) {

            this.util.toDebug("Libops.cierre_trailer.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {

            this.util.toDebug("Libops.cierre_trailer.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();

        }
        return response;
    }

    
    //*************************LibOps.MSG_TEST**********************************************
    /**
     * Creates a 0800 Test message. JSON input and output JSON
     *
     * @param jsonString
     * @return
     */
    public String msj_test(String jsonString) {
        // Builds a test message with the ADMIN MTI and TEST processing code.
        this.util.toDebug("LibOps.msj_test json: " + jsonForLog(jsonString));

        ISOMsg resMsg = new ISOMsg();

        try {
            JSONParser parser = new JSONParser();
            JSONObject objectRq = (JSONObject) parser.parse(jsonString);
            resMsg = this.format.fromTemplateJSONtoISOMsg(objectRq, TransactionCode.ADMIN, ProcessCode.TEST);
            // Field 56 always carries the configured literal currency, overriding the template.
            resMsg.set(56, Configurator.LITERAL_CURRENCY);
            JSONObject resObject = this.format.setOutputHexMsj(resMsg);
            String output = resObject.toJSONString();
            return output;

        } catch (Exception ex) {
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            // The partly built message is handed to ErrorStd for the error reply.
            ErrorStd error = new ErrorStd("NC", "FALLA... [LibOps.msj_test]", resMsg, "", "");
            String output = error.getErrorStd();
            return output;
        }
    }

    
    
    //*************************LibOps - Test**********************************************
    /**
     * Sends Test message
     *
     * @param json
     * @return
     */
    public String test(String json) {

        // Sends a message built by msj_test and returns the converted reply.
        this.util.toDebug("LibOps.test json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response;
        JSONObject objectRq = new JSONObject();

        try {
            objectRq = (JSONObject) parser.parse(json);
            String tpdu = Configurator.TPDU;

            BankOps jposObject = new BankOps(tpdu);

            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }
            response = this.format.fromISOMsgToPOS(resMsg);

        } catch (IOException ex) {

            this.util.toDebug("Libops.test.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {

            this.util.toDebug("Libops.test.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();

        }
        return response;
    }

    //*************************LibOps -MSJ_TEST_EMV**********************************************
    /**
     * Creates a 0800 EMV Test message. JSON input and output JSON
     *
     * @param jsonString
     * @return
     */
    public String msj_test_emv(String jsonString) {

        // Same as msj_test but with the TEST_EMV processing code. Field 56 is also set to the
        // literal currency.
        this.util.toDebug("LibOps.msj_test_emv json: " + jsonForLog(jsonString));

        ISOMsg resMsg = new ISOMsg();

        try {
            JSONParser parser = new JSONParser();
            JSONObject objectRq = (JSONObject) parser.parse(jsonString);
            resMsg = this.format.fromTemplateJSONtoISOMsg(objectRq, TransactionCode.ADMIN, ProcessCode.TEST_EMV);
            resMsg.set(56, Configurator.LITERAL_CURRENCY);
            JSONObject resObject = this.format.setOutputHexMsj(resMsg);
            String output = resObject.toJSONString();
            return output;

        } catch (Exception ex) {
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", "FALLA... [LibOps.msj_test_emv]", resMsg, "", "");
            String output = error.getErrorStd();
            return output;
        }
    }

    //*************************LibOps.TEST_EMV**********************************************
    /**
     * Test EMV
     *
     * @param json
     * @return
     */
    public String test_emv(String json) {

        // Sends a message built by msj_test_emv.
        this.util.toDebug("LibOps.test_emv json: " + jsonForLog(json));

        JSONParser parser = new JSONParser();
        ISOMsg reqMsg = new ISOMsg();
        ISOMsg resMsg = new ISOMsg();
        String response;
        JSONObject objectRq = new JSONObject();

        try {
            objectRq = (JSONObject) parser.parse(json);

            String tpdu = Configurator.TPDU;

            BankOps jposObject = new BankOps(tpdu);

            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }
            response = this.format.fromISOMsgToPOS(resMsg);

        } catch (IOException ex) {

            this.util.toDebug("Libops.test_emv.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {

            this.util.toDebug("Libops.test_emv.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();

        }
        return response;
    }

    //********************************MSJ_GESTION_TECNICO**********************************************
    /**
     * Creates "Gestion Tecnica" message
     *
     * @param jsonString
     * @return
     */
    public String msj_gestion_tecnico(String jsonString) {

        // Delegates all field building to fromPOSToISOGestionTecnico, not to the shared template
        // method.
        this.util.toDebug("LibOps.gestion_tecnico json: " + jsonForLog(jsonString));

        ISOMsg resMsg = new ISOMsg();

        try {
            JSONParser parser = new JSONParser();
            JSONObject objectRq = (JSONObject) parser.parse(jsonString);

            // formatear el JSON a mensaje ISO
            // mti = 0800 y pcode = 910100 para gestion tecnica
            resMsg = this.format.fromPOSToISOGestionTecnico(objectRq, TransactionCode.ADMIN, ProcessCode.GESTION_TECNICO);

            // transformar el mensaje ISO a JSON salida de la api
            JSONObject resObject = this.format.setOutputHexMsj(resMsg);
            String output = resObject.toJSONString();
            return output;

        } catch (Exception ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
            // Every failure here, including bad JSON, is reported with the text "FALLA DE
            // CONEXION" even though nothing is sent.
            ErrorStd error = new ErrorStd("NC", "FALLA DE CONEXION", resMsg, "", "");
            String output = error.getErrorStd();
            return output;
        }
    }

    //************************* LibOps - GESTION_TECNICO ***********************************
    /**
     * Sends a "Gestion Tecnica" message
     *
     * @param json
     * @return
     */
    public String gestion_tecnico(String json) {

        // Sends a message built by msj_gestion_tecnico.
        this.util.toDebug("LibOps.gestion_tecnico json: " + jsonForLog(json));

        ISOMsg resMsg = new ISOMsg();
        String response;
        JSONObject objectRq = new JSONObject();

        try {
            JSONParser parser = new JSONParser();
            objectRq = (JSONObject) parser.parse(json);

            String tpdu = Configurator.TPDU;
            BankOps jposObject = new BankOps(tpdu);

            byte[] msg = this.formatCryptoMsg(json, Configurator.CRYPTO);

            if (Configurator.CRYPTO) {
                resMsg = jposObject.send_crypto(msg);
            } else {
                resMsg = jposObject.send(msg, Configurator.GENERAL_TIMEOUT);
            }
            response = this.format.fromISOMsgToPOS(resMsg);

        } catch (IOException ex) {

            this.util.toDebug("Libops.gestion_tecnico.IOException: IOException");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("TO", rc.getDescription("TO"), objectRq);
            response = error.getErrorStd();

        } catch (Exception ex) {

            this.util.toDebug("Libops.gestion_tecnico.ISOException: General Exception");
            this.util.toLogger(LibOps.class.getName(), Level.SEVERE, ex);
            ErrorStd error = new ErrorStd("NC", rc.getDescription("NC"), objectRq);
            response = error.getErrorStd();

        }
        return response;
    }
    
    
    //************************* LibOps - Crypto Bytes ***********************************
    /**
     * Changes the hexstring ISO msg to a byte array.
     *
     * @param json
     * @param crypto
     * @return
     */
    public byte[] formatCryptoMsg(String json, boolean crypto) {
        
        // Returns the bytes to put on the wire. In plain mode these are just the decoded "msg"
        // hex. In crypto mode they are a frame made of a two-byte length, TPDU, kin, a fixed
        // offset, msg_l, chk and then msg, all built as hex and decoded at the end. Null is
        // returned on a JSON or ISO error. A non-numeric kin or msg_l throws NumberFormatException
        // to the caller.
        byte[] msj_final;

        try {
            JSONParser parser = new JSONParser();
            JSONObject objectRq = (JSONObject) parser.parse(json);

            String msg = (String) objectRq.get("msg");
            String msg_l = (String) objectRq.get("msg_l");
            // The offset is always four hex zeros, that is two zero bytes.
            String offset = "0000";
            String kin = (String) objectRq.get("kin");
            this.util.toDebug("KIN= " + kin);
            String tpdu = Configurator.TPDU;
            String chk = (String) objectRq.get("chk");
            this.util.toDebug("CHK= " + chk);

            if (crypto) {
                
                // kin and msg_l are decimal strings turned into four-digit hex. For example, kin
                // "10" gives "000a" and msg_l "120" gives "0078". They are placed between TPDU,
                // offset and chk, followed by msg. Each part must be hex text for the final
                // decoding to work.
                String msj_final_hex = tpdu + ISOUtil.padleft(Integer.toHexString(Integer.parseInt(kin)), 4, '0')
                            + offset + ISOUtil.padleft(Integer.toHexString(Integer.parseInt(msg_l)), 4, '0') + chk + msg;

                    this.util.toDebug("tpdu= " + tpdu + " / ISOUtil.padleft= " + ISOUtil.padleft(Integer.toHexString(Integer.parseInt(kin)), 4, '0')
                            + " / offset= " + offset + ISOUtil.padleft(Integer.toHexString(Integer.parseInt(msg_l)), 4, '0')
                            + " / chk= " + chk + " / msg length=" + (msg == null ? 0 : msg.length()));
                    this.util.toDebug("MSJ_FINAL length= " + msj_final_hex.length());
                    //El LENGHT se calcula de la nueva cadena formada.				    
                    int lnt = msj_final_hex.getBytes().length / 2;

                    // The prefix is the number of bytes that follow it, taken as half the hex
                    // length and written as four hex digits. For example, 60 hex characters give
                    // 30 bytes and the prefix "001e".
                    msj_final_hex = ISOUtil.padleft(Integer.toHexString(lnt), 4, '0') + msj_final_hex;

                    this.util.toDebug("MSJ_FINAL padleft length= " + msj_final_hex.length());
                    this.util.toDebug("ISOUtil.hex2byte(msj_final)= " + ISOUtil.hex2byte(msj_final_hex));
                    msj_final = ISOUtil.hex2byte(msj_final_hex);
            } else {
                    // Without crypto, the message goes out exactly as msg provides it, with no
                    // length prefix or TPDU added here.
                    msj_final = ISOUtil.hex2byte(msg);
            }

        } catch (ParseException | ISOException e) {
            // Only JSON and ISO errors give null. The caller then passes null to the send.
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, e);
            msj_final = null;
        }

        return msj_final;
    }
    
    
    
    //******************************** DISCONNECT ********************************
    /**
     * Disconnects from acquirer server
     *
     * @return
     */
    public static boolean disconnect() {

        // Static, so the connection can be closed without a LibOps instance; all work is delegated
        // to MsChannel.disconnect.
        return MsChannel.disconnect();

    }
}
