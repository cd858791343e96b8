/*
 * Translates between the JSON exchanged with point-of-sale terminals and ISO 8583 messages held in
 * ISOMsg objects. initPaymentFromPOStoFenvevelTemplate and initAdviceFromPOStoFenvevelTemplate
 * choose a processing code from accountType and have fromPOSJsonToCompraTemplateJson build a
 * {"fields":[{id,value}]} list. fromTemplateJSONtoISOMsg later turns such a list into an ISOMsg.
 * Host replies flow back through fromISOMsgToPOS and prepareAdviceOutput, which copy fields picked
 * from the field-number arrays by MTI and processing code. The prepare_* and getBatchUploadJSON*
 * methods rebuild follow-up messages from an earlier request and reply, and the TLV helpers at the
 * end reshape EMV field 55.
 */
package fenvevel.api;

import fenvevel.api.def.Configurator;
import fenvevel.api.def.FieldDesc;
import fenvevel.api.def.ProcessCode;
import fenvevel.api.def.ResponseCode;
import fenvevel.api.def.TransactionCode;
import fenvevel.api.util.SecurityUtil;
import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Formatter {

    /**
     * Field numbers that fieldToResponse copies into the POS reply for a PAYMENT_RESP message
     * whose processing code starts with "00". a210_02 serves codes starting with "02" and differs
     * only by leaving out field 37. Fields 12 and 13 appear in every array and get reformatted
     * with timeToPOS and dateToPOS. A field absent from the message is sent as an empty string.
     */
    String[] a210_00 = {"04", "11", "12", "13", "24", "37", "38", "41", "56"};
    String[] a210_02 = {"04", "11", "12", "13", "24", "38", "41", "56"};
    /**
     * Field list for MTI "0510" replies, matched by literal in fromISOMsgToPOS rather than through
     * a TransactionCode constant.
     */
    String[] a510 = {"11", "12", "13", "24", "37", "41"};
    /**
     * ADMIN_RESP replies use a810, or a810_GT when the processing code equals GESTION_TECNICO; the
     * two differ only in field 56.
     */
    String[] a810 = {"11", "12", "13", "24", "41", "56"};
    String[] a810_GT = {"11", "12", "13", "24", "41"};
    /**
     * a330 serves MTI "0330" and a410 serves REVERSE_RESP. a410 is the only list that names field
     * 39, which fromISOMsgToPOS has already written under the same alias with the same value.
     */
    String[] a330 = {"11", "12", "13", "37", "41"};
    String[] a410 = {"11", "12", "13", "37", "39", "41"};
    /**
     * Instance helper for debug and log output and for the non-static formatting calls; the static
     * ccrUtilFormat helpers are called through the class name.
     */
    private ccrUtilFormat util = new ccrUtilFormat();
    private SecurityUtil secUtil = new SecurityUtil();


    /**
     * Builds the POS reply for an advice. The MTI, trace (field 11) and response code (field 39)
     * come from the host reply m230, while card, amount, terminal, reference, batch, date, time
     * and authorization code are echoed from the request JSON json_advice. The three follow-up
     * message keys are sent as empty strings. Any exception while reading, such as a null m230 or
     * a field that is not a String, is caught and turned into an ErrorStd reply with code NC
     * instead of propagating.
     */
    public String prepareAdviceOutput(JSONObject json_advice, ISOMsg m230) {
        util.toDebug("Formatter.prepareAdviceOutput... ");
        JSONObject output = new JSONObject();
        ResponseCode rc = new ResponseCode();
        String reverso_json = "";
        String desc_resp = "";
        String code_resp = "";
        try {
            // code_resp and desc_resp are kept outside the output object so the closing log line
            // can report them; that line runs only on success because the catch returns early.
            code_resp = (String) m230.getValue(39);
            String desc = rc.getDescription(code_resp);
            desc_resp = desc;
            String mti_resp = m230.getMTI();
            String pan = (String) json_advice.get("nuTarjeta");
            String monto = ccrUtilFormat.amountFormat(json_advice.get("monto"));
            output.put("mti", mti_resp);
            output.put("tipo_tarjeta", (String) json_advice.get("tipo_tarjeta"));
            // The card number goes through formatPANtoPOS rather than being echoed as received,
            // and the amount goes through amountFormat.
            output.put("tarjeta", ccrUtilFormat.formatPANtoPOS(pan));
            output.put("monto", monto);
            output.put("terminal", (String) json_advice.get("numTerminal"));
            output.put("trace", (String) m230.getValue(11));
            output.put("ref", (String) json_advice.get("reference"));
            output.put("lote", (String) json_advice.get("lote"));
            output.put("fecha", (String) json_advice.get("fecha"));
            output.put("hora", (String) json_advice.get("hora"));
            output.put("desc_respuesta", desc);
            output.put("codigo_respuesta", code_resp);
            output.put("codigo_autorizacion", (String) json_advice.get("codigo_autorizacion"));
            output.put("batch_json", "");
            output.put("reverso_json", "");
            output.put("anulacion_json", "");
        } catch (Exception ex) {
            util.toDebug("Formatter.prepareAdviceOutput.Exception FALLA DE CONEXION ");
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
            // The error reply is built from code NC, the fixed description, m230 and the
            // still-empty reverso_json; nothing from the partly filled output object is returned.
            ErrorStd error = new ErrorStd("NC", "FALLA DE CONEXION", m230, reverso_json, "");
            return error.getErrorStd();
        }
        util.toLog("Formatter.prepareAdviceOutput code: " + code_resp + "= " + desc_resp);
        return output.toJSONString();
    }

    /**
     * Copies the fields of a stored request iso220 into a new message with the ADVICE MTI and
     * returns it packed as hex JSON through setOutputHexMsj(ISOMsg). An ISOException from any set
     * is logged, and the message built so far is still packed and returned because packing happens
     * after the catch.
     */
    private String prepare_reverse(ISOMsg iso220) {
        ISOMsg isoRev = new ISOMsg();
        try {
            String fld55 = "";
            try {
                // Field 55 may be held as raw bytes or as a hex string. In the byte case it is
                // hex-encoded and tag 9F1E is set to the hex of the ASCII bytes of the last eight
                // characters of sub-field 57.2, so a 57.2 ending in "12345678" gives
                // "3132333435363738". In the string case the cast fails and the catch takes the
                // string unchanged, without touching 9F1E.
                fld55 = ISOUtil.hexString(((byte[]) iso220.getValue(55)));
                fld55 = ccrUtilFormat.updateTLVField(0x9F1E,fld55,ISOUtil.hexString(ccrUtilFormat.getLastnCharacters((String) iso220.getValue("57.2"), 8).getBytes()));
            } catch (ClassCastException e) {
                fld55 = (String) iso220.getValue(55);
            }

            isoRev.setMTI(TransactionCode.ADVICE);
            isoRev.set(2, (String) iso220.getValue(2));
            isoRev.set(3, (String) iso220.getValue(3));
            isoRev.set(4, (String) iso220.getValue(4));
            isoRev.set(11, (String) iso220.getValue(11));
            isoRev.set(14, (String) iso220.getValue(14));
            isoRev.set(22, (String) iso220.getValue(22));
            isoRev.set(23, (String) iso220.getValue(23));
            // Field 24 is taken from the configured NII rather than copied from the stored
            // request, unlike the fields around it.
            isoRev.set(24, Configurator.NII);
            isoRev.set(25, (String) iso220.getValue(25));
            isoRev.set(32, (String) iso220.getValue(32));
            isoRev.set(41, (String) iso220.getValue(41));
            isoRev.set(42, (String) iso220.getValue(42));
            isoRev.set(47, (String) iso220.getValue(47));
            // hex2byte turns the hex TLV string back into bytes, so field 55 leaves as binary in
            // both the byte and the string case.
            isoRev.set(55, ISOUtil.hex2byte(fld55));
            isoRev.set(56, (String) iso220.getValue(56));
            isoRev.set(57, (String) iso220.getValue(57));
            isoRev.set(62, (String) iso220.getValue(62));
            isoRev.set(63, (String) iso220.getValue(63));
        } catch (ISOException ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
        }
        return setOutputHexMsj(isoRev).toJSONString();
    }

    /**
     * Rebuilds a batch-upload message for a completed purchase from the request iso200 and the
     * host reply iso210. The processing code comes from the reply and is mapped by
     * pcodeCompraFromAdvicePcode. Fields 12, 13, 37 and 38 come from the reply and the rest from
     * the request, with field 24 replaced by the configured NII. The packed hex JSON is returned
     * even when an ISOException cut the build short.
     */
    public String prepare_batch_upload(ISOMsg iso200, ISOMsg iso210, String entry_mode) {
        String fld2;
        String fld55;
        ISOMsg isoBatch = new ISOMsg();
        try {
            String pcode = (String) iso210.getValue(3);

            // Manually keyed cards carry the PAN in field 2. For the other modes it is the part of
            // track-2 field 35 before '=', so "4111111111111111=2512101" gives "4111111111111111".
            // A field 35 without '=' yields the whole value.
            if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                fld2 = (String) iso200.getValue(2);
            } else {
                fld2 = ((String) iso200.getValue(35)).split("=")[0];
            }

            isoBatch.setMTI(TransactionCode.BATCH_UPLOAD);
            isoBatch.set(2, fld2);
            isoBatch.set(3, ccrUtilFormat.pcodeCompraFromAdvicePcode(pcode));
            isoBatch.set(4, (String) iso200.getValue(4));
            isoBatch.set(11, (String) iso200.getValue(11));
            isoBatch.set(12, (String) iso210.getValue(12));
            isoBatch.set(13, (String) iso210.getValue(13));
            isoBatch.set(14, (String) iso200.getValue(14));
            isoBatch.set(22, (String) iso200.getValue(22));
            isoBatch.set(23, (String) iso200.getValue(23));
            isoBatch.set(24, Configurator.NII);
            isoBatch.set(25, (String) iso200.getValue(25));
            isoBatch.set(32, (String) iso200.getValue(32));
            isoBatch.set(37, (String) iso210.getValue(37));
            isoBatch.set(38, (String) iso210.getValue(38));
            isoBatch.set(41, (String) iso200.getValue(41));
            isoBatch.set(42, (String) iso200.getValue(42));
            isoBatch.set(47, (String) iso200.getValue(47));
            // Field 55 depends on the entry mode: swiped and keyed cards send none. Every other
            // mode resends the request's TLV with tag 9F27 forced to "40" and tag 9F5B set to
            // "00". That branch needs field 55 held as a byte array, because a String value makes
            // the cast throw ClassCastException, which this catch does not handle.
            if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
                isoBatch.unset(55);
            } else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                isoBatch.unset(35);
                isoBatch.unset(55);
            } else {
                fld55 = ISOUtil.byte2hex(((byte[]) iso200.getValue(55)));
                util.toDebug("Formatter.prepare_batch_upload compra + fld55=" + fld55);
                fld55 = ccrUtilFormat.updateTLVField(0x9F27,fld55,"40");
                isoBatch.set(55, ISOUtil.hex2byte(ccrUtilFormat.updateTLVField(0x9F5B,fld55,"00")));
            }
            isoBatch.set("57.1", (String) iso200.getValue("57.1"));
            isoBatch.set("57.2", (String) iso200.getValue("57.2"));
            isoBatch.set("57.3", (String) iso200.getValue("57.3"));

            // Sub-field 57.4 is dropped for debit processing codes and copied from the request
            // otherwise, matching the debit/credit split made when the purchase was built.
            if (util.isDebit(pcode)) {
                isoBatch.unset("57.4");
            } else {
                isoBatch.set("57.4", (String) iso200.getValue("57.4"));
            }

            // Field 60 holds the MTI derived from the processing code followed by the original
            // trace, padded to 22 characters. If MTIfromPcode yields "0200" and the trace is
            // "000232", the field is "0200000232" plus twelve pad characters.
            isoBatch.set(60, ISOUtil.strpad(ccrUtilFormat.MTIfromPcode(pcode) + (String) iso200.getValue(11), 22));
            isoBatch.set(62, (String) iso200.getValue(62));

            // Credit purchases resend field 63 as stored; every other processing code passes it
            // through unformatKSNfromPOS first.
            if (((String) iso210.getValue(3)).equals(ProcessCode.CREDITO_COMPRA)) {
                isoBatch.set(63, (String) iso200.getValue(63));
            } else {
                isoBatch.set(63, ccrUtilFormat.unformatKSNfromPOS((String) iso200.getValue(63)));
            }

        } catch (ISOException ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
        }
        return setOutputHexMsj(isoBatch).toJSONString();

    }

    /**
     * Builds the batch-upload message for an annulment the same way prepare_batch_upload does for
     * a purchase, with three differences. The processing code is derived from the reply's code by
     * annulmentPcodeFromBuyPcode. Field 55 is reduced. Field 63 keeps its stored value only for
     * CREDITO_ANULACION. A change to the shared field copying has to be made in both methods.
     */
    public String prepare_batch_anulacion(ISOMsg iso200, ISOMsg iso210, String entry_mode) {
        String fld2;
        String fld55;
        ISOMsg isoBatch = new ISOMsg();
        try {
            String pcode = (String) iso210.getValue(3);

            if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                fld2 = (String) iso200.getValue(2);
            } else {
                fld2 = ((String) iso200.getValue(35)).split("=")[0];
            }

            isoBatch.setMTI(TransactionCode.BATCH_UPLOAD);
            isoBatch.set(2, fld2);
            isoBatch.set(3, ccrUtilFormat.annulmentPcodeFromBuyPcode(pcode));
            isoBatch.set(4, (String) iso200.getValue(4));
            isoBatch.set(11, (String) iso200.getValue(11));
            isoBatch.set(12, (String) iso210.getValue(12));
            isoBatch.set(13, (String) iso210.getValue(13));
            isoBatch.set(14, (String) iso200.getValue(14));
            isoBatch.set(22, (String) iso200.getValue(22));
            isoBatch.set(23, (String) iso200.getValue(23));
            isoBatch.set(24, Configurator.NII);
            isoBatch.set(25, (String) iso200.getValue(25));
            isoBatch.set(32, (String) iso200.getValue(32));
            isoBatch.set(37, (String) iso210.getValue(37));
            isoBatch.set(38, (String) iso210.getValue(38));
            isoBatch.set(41, (String) iso200.getValue(41));
            isoBatch.set(42, (String) iso200.getValue(42));
            isoBatch.set(47, (String) iso200.getValue(47));
            if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
                isoBatch.unset(55);
            } else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                isoBatch.unset(35);
                isoBatch.unset(55);
            } else {
                // For chip and contactless entry, field 55 is rebuilt from scratch instead of
                // edited. Starting from an empty list it gets tags 95 and 9F10 copied from the
                // request's TLV, then 9F5B set to "00", so no other request tag is resent.
                fld55 = ccrUtilFormat.updateTLVField(0x95,"",ccrUtilFormat.getTagValue(ISOUtil.byte2hex(((byte[]) iso200.getValue(55))),"95"));
                util.toDebug("Formatter.prepare_batch_upload compra + fld55=" + fld55);
                fld55 = ccrUtilFormat.updateTLVField(0x9F10,fld55,ccrUtilFormat.getTagValue(ISOUtil.byte2hex(((byte[]) iso200.getValue(55))),"9F10"));
                isoBatch.set(55, ISOUtil.hex2byte(ccrUtilFormat.updateTLVField(0x9F5B,fld55,"00")));
            }
            isoBatch.set("57.1", (String) iso200.getValue("57.1"));
            isoBatch.set("57.2", (String) iso200.getValue("57.2"));
            isoBatch.set("57.3", (String) iso200.getValue("57.3"));
            if (util.isDebit(pcode)) {
                isoBatch.unset("57.4");
            } else {
                isoBatch.set("57.4", (String) iso200.getValue("57.4"));
            }
            isoBatch.set(60, ISOUtil.strpad(ccrUtilFormat.MTIfromPcode(pcode) + (String) iso200.getValue(11), 22));
            isoBatch.set(62, (String) iso200.getValue(62));
            if (((String) iso210.getValue(3)).equals(ProcessCode.CREDITO_ANULACION)) {
                isoBatch.set(63, (String) iso200.getValue(63));
            } else {
                isoBatch.set(63, ccrUtilFormat.unformatKSNfromPOS((String) iso200.getValue(63)));
            }

        } catch (ISOException ex) {
            Logger.getLogger(LibOps.class.getName()).log(Level.SEVERE, null, ex);
        }
        return setOutputHexMsj(isoBatch).toJSONString();

    }

    /**
     * Turns a POS purchase JSON into a PreTempObj for a PAYMENT message. accountType "0", "1" and
     * "2" select the three debit processing codes and build the template with a PIN block; "3" or
     * a missing key selects CREDITO_COMPRA without one. Any other accountType leaves pcode and the
     * template JSON as empty strings. If the input is not valid JSON, the error is logged and the
     * PreTempObj comes back with nothing set.
     */
    public PreTempObj initPaymentFromPOStoFenvevelTemplate(String jsonString) {
        PreTempObj pto = new PreTempObj();
        try {
            JSONParser parser = new JSONParser();
            // El JSON del POS trae PAN, CVV y bloque de PIN: no se registra su contenido
            util.toLog("initCompraFromPOStoFenvevelTemplate jsonString recibido");
            // The string is parsed here only to read accountType; fromPOSJsonToCompraTemplateJson
            // parses the original string again on its own.
            JSONObject objCall = (JSONObject) parser.parse(jsonString);
            String MTI = "";
            String pcode = "";
            String jresp = "";
            String act;
            MTI = TransactionCode.PAYMENT;
            if (objCall.containsKey("accountType")) {
                act = (String) objCall.get("accountType");
                if (act.equals("0")) {
                    pcode = ProcessCode.DEBITO_COMPRA_PRINCIPAL;
                    jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
                } else if (act.equals("1")) {
                    pcode = ProcessCode.DEBITO_COMPRA_AHORRO;
                    jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
                } else if (act.equals("2")) {
                    pcode = ProcessCode.DEBITO_COMPRA_CORRIENTE;
                    jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
                } else if (act.equals("3")) {
                    pcode = ProcessCode.CREDITO_COMPRA;
                    jresp = fromPOSJsonToCompraTemplateJson(jsonString, false, MTI, pcode);
                }
            } else {
                pcode = ProcessCode.CREDITO_COMPRA;
                jresp = fromPOSJsonToCompraTemplateJson(jsonString, false, MTI, pcode);
            }

            // The three setters run only after a successful parse, so after a parse error the
            // caller gets a PreTempObj without these values.
            pto.setIsoJson(jresp);
            pto.setTransactionCode(MTI);
            pto.setProcessCode(pcode);
        } catch (ParseException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return pto;
    }

    /**
     * Uses the same accountType mapping and 0200 MTI as initPaymentFromPOStoFenvevelTemplate; a
     * change to one mapping needs the same change here.
     */
    public PreTempObj initAdviceFromPOStoFenvevelTemplate(String jsonString) {
        PreTempObj pto = new PreTempObj();
        try {
            JSONParser parser = new JSONParser();
            // Unlike the payment variant, this path writes no entry log before parsing. A parse
            // failure is still logged by the catch and returns the PreTempObj with nothing set.
            JSONObject objCall = (JSONObject) parser.parse(jsonString);

            String MTI = "";
            String pcode = "";
            String jresp = "";
            String act;
            MTI = TransactionCode.PAYMENT;
            if (objCall.containsKey("accountType")) {
                act = (String) objCall.get("accountType");
                if (act.equals("0")) {
                    pcode = ProcessCode.DEBITO_COMPRA_PRINCIPAL;
                    jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
                } else if (act.equals("1")) {
                    pcode = ProcessCode.DEBITO_COMPRA_AHORRO;
                    jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
                } else if (act.equals("2")) {
                    pcode = ProcessCode.DEBITO_COMPRA_CORRIENTE;
                    jresp = fromPOSJsonToCompraTemplateJson(jsonString, true, MTI, pcode);
                } else if (act.equals("3")) {
                    pcode = ProcessCode.CREDITO_COMPRA;
                    jresp = fromPOSJsonToCompraTemplateJson(jsonString, false, MTI, pcode);
                }
            } else {
                pcode = ProcessCode.CREDITO_COMPRA;
                jresp = fromPOSJsonToCompraTemplateJson(jsonString, false, MTI, pcode);
            }

            pto.setIsoJson(jresp);
            pto.setTransactionCode(MTI);
            pto.setProcessCode(pcode);
        } catch (ParseException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return pto;
    }

    /**
     * Prepares an annulment without building a field template: the incoming JSON is stored
     * unchanged as the ISO JSON. The processing code comes from annulmentPcodeFromAccountType when
     * accountType is present and otherwise defaults to CREDITO_ANULACION. The transaction code is
     * ANNULMENT.
     */
    public PreTempObj initAnnulmentFromFenvevelToTemplate(String jsonString) {
        PreTempObj pto = new PreTempObj();
        try {
            JSONParser parser = new JSONParser();
            String type;
            String pcode;
            JSONObject objCall = (JSONObject) parser.parse(jsonString);
            if (objCall.containsKey("accountType")) {
                type = (String) objCall.get("accountType");
                pcode = util.annulmentPcodeFromAccountType(type);
            } else {
                pcode = ProcessCode.CREDITO_ANULACION;
            }
            pto.setIsoJson(jsonString);
            pto.setTransactionCode(TransactionCode.ANNULMENT);
            pto.setProcessCode(pcode);
        } catch (ParseException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return pto;
    }

    /**
     * Wraps an already built batch-upload JSON in a PreTempObj with the BATCH_UPLOAD code and an
     * empty processing code. The parse acts only as a JSON check: on failure the catch logs and
     * the object is returned with nothing set, otherwise the original string is stored as is.
     */
    public PreTempObj initBatchUploadFromFenvevelToTemplate(String jsonString) {
        PreTempObj pto = new PreTempObj();
        try {
            JSONParser parser = new JSONParser();
            JSONObject object = (JSONObject) parser.parse(jsonString);
            String pcode = "";

            pto.setIsoJson(jsonString);
            pto.setTransactionCode(TransactionCode.BATCH_UPLOAD);
            pto.setProcessCode(pcode);
        } catch (ParseException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return pto;
    }

    /**
     * Builds the template JSON for a purchase from the POS request: a "fields" array of id/value
     * entries, filled mostly in field-number order through replaceValueJSONTX and pruned with
     * removeValueJSONTX, plus top-level ksn and lote for debit cards. The entry mode decides how
     * the card is carried. The array is attached only at the end, so after a parse or ISO error
     * the result has no fields key. Other runtime errors, such as a malformed expiry date,
     * propagate to the caller.
     */
    public String fromPOSJsonToCompraTemplateJson(String jsonString, boolean isDebitCard, String MTI, String pcode) {
        JSONObject m200 = new JSONObject();
        // El JSON del POS trae PAN, CVV y bloque de PIN: no se registra su contenido
        util.toDebug("fromPOSJsonToCompraTemplateJson: jsonString recibido");
        try {
            JSONParser parser = new JSONParser();
            JSONObject jsunmi = (JSONObject) parser.parse(jsonString);
            JSONArray fields = new JSONArray();
            String tlv = (String) jsunmi.get("tlv");
            String pan = (String) jsunmi.get("nuTarjeta");
            String entry_mode = (String) jsunmi.get("entry_mode");
            String fven = (String) jsunmi.get("fechven");
            String tipo_tarjeta = (String) jsunmi.get("tipo_tarjeta");
            String formattedSerialPOS = this.util.formatSerialTerminal57((String) jsunmi.get("serialPos"));
            // pb is the hex PIN block; for debit cards the same value is Base64-encoded into field
            // 52.
            String pin = (String) jsunmi.get("pb");
            String postalCode = (String) jsunmi.get("postal_code");
            String countryCode = (String) jsunmi.get("country_code");
            String posCapacity = (String) jsunmi.get("pos_capacity");
            String txCounter = (String) jsunmi.get("tx_counter");

            // 4
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "4", ccrUtilFormat.amountFormat(jsunmi.get("monto")));

            // 11
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "11", (String) jsunmi.get("trace"));

            //14            
            //Detectando el formato de la Fecha de Vencimiento
            if (Integer.parseInt(fven.substring(0, 2)) <= 12) {
                //Los dos primeros dígitos son menores o iguales a 12, se asume mes/Año y hay que formatear a AAMM
                fven = fven.substring(2, 4) + fven.substring(0, 2);
            }

            // fechven arrives either as MMYY or YYMM. When its first two digits are at most 12
            // they are taken as a month and swapped, so "1226" becomes "2612", while "2701" stays
            // as is. Fewer than four characters throws StringIndexOutOfBoundsException and a
            // non-numeric prefix throws NumberFormatException; neither is caught here.
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "14", fven);

            //22
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "22", entry_mode);

            //24
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "24", Configurator.NII);

            //25
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "25", "00");

            //32
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "32", (String) jsunmi.get("codAdquiriente"));

            //41
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "41", (String) jsunmi.get("numTerminal"));

            //42
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "42", this.util.formatNumAfiliado((String) jsunmi.get("numAfiliado")));

            //47
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "47", (String) jsunmi.get("version"));

            String cedulaRaw = (String) jsunmi.get("cedulaCliente");
            // The customer ID is zero-padded to 10 digits, so "12345678" becomes "0012345678", and
            // each entry-mode branch builds field 48 from it.
            String cedula = ISOUtil.padleft((String) jsunmi.get("cedulaCliente"), 10, '0');
            
            // Swiped cards drop fields 23 and 55, send the tlv value in field 35 and track1 in
            // field 45, and put the ID right-aligned in 14 characters in field 48. "0012345678"
            // becomes four spaces followed by the ten digits.
            if (Configurator.STRIPE_ENTRY_MODES.contains(entry_mode)) {
                fields = ccrUtilFormat.removeValueJSONTX(fields, "23");
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "35", (String) jsunmi.get("tlv"));
                // Los datos de pista no se registran
                util.toDebug("TRACK1: recibido");
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "45", (String) jsunmi.get("track1"));
                String DE48 = ISOUtil.padleft(cedula, 14, ' ');
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "48", DE48);
                fields = ccrUtilFormat.removeValueJSONTX(fields, "55");
                
            } else if (Configurator.MANUAL_ENTRY_MODES.contains(entry_mode)) {
                // Keyed cards send the PAN in field 2 and drop 23, 35 and 55. Field 48 is the CVV
                // zero-padded to four characters followed by the 10-digit ID, so CVV "123" gives
                // "01230012345678".
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "2", pan);
                fields = ccrUtilFormat.removeValueJSONTX(fields, "23");
                fields = ccrUtilFormat.removeValueJSONTX(fields, "35");
                fields = ccrUtilFormat.removeValueJSONTX(fields, "55");
                String DE48 = ISOUtil.padleft((String) jsunmi.get("cvv"), 4, '0') + cedula;
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "48", DE48);
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.4", "061");
            } else if (Configurator.CHIP_ENTRY_MODES.contains(entry_mode) || Configurator.CONTACTLESS_ENTRY_MODES.contains(entry_mode)) {
                // The card sequence number comes from tag 5F34 of the chip TLV and is zero-padded
                // to three digits ("01" becomes "001"); when the tag is absent or empty, field 23
                // is removed.
                String DE23 = ccrUtilFormat.getTagValue(tlv, "5F34");
                util.toLog("LibOps.msj_compra.sequence_number:[" + DE23 + "]");
                if (DE23 == null || DE23.equals("")) {
                    fields = ccrUtilFormat.removeValueJSONTX(fields, "23");
                    util.toLog("LibOps.msj_compra DE23 set");
                } else {
                    DE23 = ISOUtil.padleft(DE23, 3, '0');
                    fields = ccrUtilFormat.replaceValueJSONTX(fields, "23", DE23);
                }

                // Field 35 is derived from tag 57 by turning the separator 'D' into '=' and
                // removing every 'F', so "4111111111111111D25122010000F" gives
                // "4111111111111111=25122010000".
                String DE35 = ccrUtilFormat.getTagValue((String) jsunmi.get("tlv"), "57").replace("D", "=").replace("F", "");
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "35", DE35);
                String DE48 = ISOUtil.padleft(cedula, 14, ' ');
                // Field 55 is the card's TLV filtered by tlvListBuyReverse for this card type,
                // with today's date in tag 9A. Tag 9F03 is then left-padded with zeros to 12
                // digits and written back, so a value "0" becomes "000000000000".
                String tlv_list_pos = tlvListBuyReverse(tlv, tipo_tarjeta);
                String tag9f03 = ISOUtil.padleft(ccrUtilFormat.getTagValue(tlv_list_pos,"9f03"), 12, '0');
                tlv_list_pos = ccrUtilFormat.updateSortedTLVList(ccrUtilFormat.hex_to_decimal("9f03"), tlv_list_pos, tag9f03, true);
                util.toLog("LibOps.msj_compra.tlv_list_pos(1):["+tlv_list_pos+"]");
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", tlv_list_pos);
                //Remover los campos relacionados al PIN si no hay PIN
                if (pin.equalsIgnoreCase("00")) {
                    fields = ccrUtilFormat.removeValueJSONTX(fields, "52");
                    fields = ccrUtilFormat.removeValueJSONTX(fields, "63");
                }

                // For contactless cards, field 48 may gain a two-character suffix taken from tag
                // 9F6E. A missing or blank tag adds "00" and Visa adds nothing. For Mastercard or
                // Maestro, hex characters 8 to 11 are decoded to two ASCII characters ("3031"
                // gives "01"); a tag shorter than 12 hex characters adds nothing. Any other brand
                // adds "20". The brand test looks for the listed spellings as substrings of
                // tipo_tarjeta and checks Visa first.
                if (Configurator.CONTACTLESS_ENTRY_MODES.contains(entry_mode)) {
                    //Revisar los campos 9F6E para calcular los digitos correspondientes (contactless).
                    String t9F6E = ccrUtilFormat.getTagValue((String) jsunmi.get("tlv"), "9F6E");
                    util.toDebug("LibOps.msj_compra 9F6E: " + t9F6E);
                    String contactless;
                    if (t9F6E == null || t9F6E.isEmpty() || t9F6E.trim().isEmpty()) {
                        contactless = "00"; //default para no especificado
                        util.toDebug("LibOps.msj_compra.9F6E DEFAULT: " + contactless);
                        DE48 = ISOUtil.padleft(cedula, 14, ' ') + contactless;
                    } else if (tipo_tarjeta.contains("visa") || tipo_tarjeta.contains("VISA") || tipo_tarjeta.contains("Visa")) {
                        //Comportamiento normal para VISA. No se agrega el campo adicional.
                        util.toDebug("LibOps.msj_compra. tipo_tarjeta es VISA = " + tipo_tarjeta);
                    } else if (tipo_tarjeta.contains("mastercard") || tipo_tarjeta.contains("Mastercard") || tipo_tarjeta.contains("MASTERCARD") || tipo_tarjeta.contains("Maestro") || tipo_tarjeta.contains("MAESTRO")) {
                        //Comportamiento especial para MASTERCARD/Maestro
                        if (t9F6E.length() >= 12) {
                            String contactless1 = t9F6E.substring(8, 12);
                            util.toDebug("LibOps.msj_compra.9F6E ES MASTERCARD 1: " + contactless1);
                            byte[] ctBytes = ISOUtil.hex2byte(contactless1);
                            contactless = new String(ctBytes);
                            util.toDebug("LibOps.msj_compra.9F6E ES MASTERCARD 2: " + contactless);
                            DE48 = ISOUtil.padleft(cedula, 14, ' ') + contactless;
                        } else {
                            DE48 = ISOUtil.padleft(cedula, 14, ' ');
                        }
                    } else {
                        //Comportamiento especial para otros adquirientes diferentes a MASTERCARD y VISA
                        contactless = "20";
                        util.toDebug("LibOps.msj_compra.9F6E ES OTRO TIPO: " + contactless);
                        DE48 = ISOUtil.padleft(cedula, 14, ' ') + contactless;
                    }
                    util.toDebug("LibOps.msj_compra DE48 -" + DE48 + "-");

                    //Remover el campo 61 si existe
                    fields = ccrUtilFormat.removeValueJSONTX(fields, "61");
                }
                // Chip and contactless cards share this final write of field 48, so the suffix
                // chosen in the contactless step is what gets sent.
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "48", DE48);
            }
            // The fields common to every entry mode follow: the currency literal in 56, fixed
            // values in 57.1 and 57.3, the formatted POS serial in 57.2 and the POS reference in
            // 62.
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "56", Configurator.LITERAL_CURRENCY);

            //57.1 Versión
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.1", "021");
            //57.2 Serial del POS formateado
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.2", formattedSerialPOS);
            //57.3
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.3", "050");

            //62 Referencia
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "62", (String) jsunmi.get("reference"));

            String fld63Base64Encoded;
            if (isDebitCard) {
                // Debit cards send the hex PIN block as bytes, Base64-encoded, in field 52;
                // "1234ABCD1234ABCD" becomes eight bytes before encoding. Sub-field 57.4 is
                // removed for debit.
                String fld52Base64Encoded = SecurityUtil.encodeBase64(ISOUtil.hex2byte(pin));
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "52", fld52Base64Encoded);
                fields = ccrUtilFormat.removeValueJSONTX(fields, "57.4");
                // Field 63 for debit is the formatted KSN followed by the formatted batch number,
                // read together as one hex string, turned into bytes and Base64-encoded. The raw
                // ksn and lote are also kept as top-level keys of the result, the same way
                // getBatchUploadJSON carries them for debit.
                byte[] to_encode = ISOUtil.hex2byte(ccrUtilFormat.formatKSNfromPOS((String) jsunmi.get("ksn")) + ccrUtilFormat.formatLOTEfromPOS((String) jsunmi.get("lote")));
                fld63Base64Encoded = SecurityUtil.encodeBase64(to_encode);
                m200.put("ksn", (String) jsunmi.get("ksn"));
                m200.put("lote", (String) jsunmi.get("lote"));
            } else {
                //fld57.4 + fld63 para credito
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.4", "060");
                // Credit cards send 57.4 as "060" and put only the formatted batch number,
                // Base64-encoded, in field 63.
                fld63Base64Encoded = SecurityUtil.encodeBase64(ISOUtil.hex2byte(ccrUtilFormat.formatLOTEfromPOS((String) jsunmi.get("lote"))));
            }
            util.toDebug("DEBUG fld63Base64Encoded: " + fld63Base64Encoded);
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", fld63Base64Encoded);

            // When the LOTE MTI and CIERRE_TRAILER processing code constants are passed in, field
            // 11 is replaced by the trailer trace read from trace_trailer.
            if (MTI == TransactionCode.LOTE && pcode == ProcessCode.CIERRE_TRAILER) {
                String trace_trailer = (String) jsunmi.get("trace_trailer");
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "11", trace_trailer);
            }

            m200.put("fields", fields);
            // El mensaje armado contiene PAN, CVV y bloque de PIN: no se registra su contenido
            util.toDebug("Formatter.fromPOSJsonToCompraTemplateJson m200 armado");
        } catch (ParseException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ISOException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return m200.toJSONString();
    }

    /**
     * Sin uso: devuelve siempre un objeto JSON vacío.
     */
    public String fromPOSJsonToCompraTemplateJsonLegacy(String jsonString, boolean isDebitCard, String MTI, String pcode) {
        JSONObject m200 = new JSONObject();
        return m200.toJSONString();
    }

    /**
     * Creates an ISOMsg with the given MTI and processing code, then sets every id/value pair from
     * the template's fields array in array order, including sub-field ids such as "57.1". An entry
     * with id "3" would overwrite the pcode argument because it is set later. An ISOException
     * stops the loop and is logged, and the message is returned with the fields set so far. A
     * missing fields key throws NullPointerException, which is not caught.
     */
    public ISOMsg fromTemplateJSONtoISOMsg(JSONObject json, String MTI, String pcode) {
        ISOMsg isomsg = new ISOMsg();
        try {
            isomsg.setMTI(MTI);
            isomsg.set(3, pcode);
            JSONArray fields = (JSONArray) json.get("fields");
            for (Iterator<?> it = fields.iterator(); it.hasNext();) {
                JSONObject innerObj = (JSONObject) it.next();
                isomsg.set((String) innerObj.get("id"), (String) innerObj.get("value"));
                String id = (String) innerObj.get("id");
            }
        } catch (ISOException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return isomsg;
    }

    /**
     * Flattens a host reply for the POS. It writes the MTI, the processing code and the response
     * code under their FieldDesc aliases, plus a text description of the response code, then the
     * fields listed in the array chosen by MTI. A PAYMENT_RESP whose code starts with neither "00"
     * nor "02", and any MTI not listed, get only these common keys.
     */
    public String fromISOMsgToPOS(ISOMsg iso) {
        JSONObject jsonObj = new JSONObject();
        FieldDesc fd = new FieldDesc();
        ResponseCode rc = new ResponseCode();
        try {
            String mti = iso.getMTI();
            String pcode = (String) iso.getValue(3);
            jsonObj.put("MTI", mti);
            jsonObj.put(fd.getAlias("03"), pcode);
            jsonObj.put(fd.getAlias("39"), (String) iso.getValue(39));
            jsonObj.put("desc_respuesta", rc.getDescription((String) iso.getValue(39)));
            if (mti.equals(TransactionCode.PAYMENT_RESP)) {
                if (pcode.startsWith("02")) {
                    jsonObj = fieldToResponse(jsonObj, a210_02, iso);
                } else if (pcode.startsWith("00")) {
                    jsonObj = fieldToResponse(jsonObj, a210_00, iso);
                }
            } else if (mti.equals("0330")) {
                jsonObj = fieldToResponse(jsonObj, a330, iso);
            } else if (mti.equals(TransactionCode.REVERSE_RESP)) {
                jsonObj = fieldToResponse(jsonObj, a410, iso);
            } else if (mti.equals("0510")) {
                jsonObj = fieldToResponse(jsonObj, a510, iso);
            } else if (mti.equals(TransactionCode.ADMIN_RESP)) {
                util.toDebug("Formatter. fromISOMsgToPOS: " + mti);
                if (pcode.equals(ProcessCode.GESTION_TECNICO)) {
                    util.toDebug("Formatter.fromISOMsgToPOS GESTION_TECNICO: " + pcode);
                    jsonObj = fieldToResponse(jsonObj, a810_GT, iso);
                } else {
                    jsonObj = fieldToResponse(jsonObj, a810, iso);
                }
            }
        } catch (ISOException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return jsonObj.toJSONString();
    }

    /**
     * Copies each listed field under its FieldDesc alias into jsonObj and returns that same
     * object. A field missing from the message becomes an empty string, and fields 12 and 13 pass
     * through timeToPOS and dateToPOS. The rest are cast to String, so a binary field in the list
     * would throw ClassCastException, which is not caught.
     */
    private JSONObject fieldToResponse(JSONObject jsonObj, String[] fields, ISOMsg iso) {
        FieldDesc fd = new FieldDesc();
        try {
            for (String i : fields) {
                String vali = (String) iso.getValue(i);
                if (vali == null) {
                    jsonObj.put(fd.getAlias(i), "");
                } else if (i == "12") {
                    jsonObj.put(fd.getAlias(i), util.timeToPOS(vali));
                } else if (i == "13") {
                    jsonObj.put(fd.getAlias(i), util.dateToPOS(vali));
                } else {
                    jsonObj.put(fd.getAlias(i), vali);
                }
            }
        } catch (ISOException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return jsonObj;

    }

    /**
     * Builds a batch-upload JSON by parsing a fixed template and overwriting its fields with data
     * from the request, the host reply and the arguments. Fields 22 to 25, 32, 42 and 47 are not
     * overwritten and keep the template's literal values. Debit processing codes empty field 63
     * and carry lote and ksn as top-level keys; other codes put lote in field 63. On a parse or
     * ISO error the catch logs and m_batch is returned as it stands.
     */
    public String getBatchUploadJSON(ISOMsg request, ISOMsg response, String lote, String pan, String fld55, String ksn) {
        String base_batch = "{\"fields\":[{\"id\":\"2\",\"value\":\"xyz\"},{\"id\":\"3\",\"value\":\"002000\"},{\"id\":\"4\",\"value\":\"000001555777\"},{\"id\":\"11\",\"value\":\"000232\"},{\"id\":\"12\",\"value\":\"193349\"},{\"id\":\"13\",\"value\":\"0714\"},{\"id\":\"14\",\"value\":\"2401\"},{\"id\":\"22\",\"value\":\"051\"},{\"id\":\"23\",\"value\":\"000\"},{\"id\":\"24\",\"value\":\"003\"},{\"id\":\"25\",\"value\":\"00\"},{\"id\":\"32\",\"value\":\"441132\"},{\"id\":\"37\",\"value\":\"019623000232\"},{\"id\":\"38\",\"value\":\"687581\"},{\"id\":\"41\",\"value\":\"00002022\"},{\"id\":\"42\",\"value\":\"0010000009     \"},{\"id\":\"47\",\"value\":\"PGS0040102\"},{\"id\":\"55\",\"value\":\"\"},{\"id\":\"57.1\",\"value\":\"021\"},{\"id\":\"57.2\",\"value\":\"0334567890123456789012\"},{\"id\":\"57.3\",\"value\":\"050\"},{\"id\":\"57.4\",\"value\":\"060\"},{\"id\":\"60\",\"value\":\"0200000232            \"},{\"id\":\"62\",\"value\":\"000233\"},{\"id\":\"63\",\"value\":\"000002\"}]}";
        JSONObject m_batch = new JSONObject();
        JSONParser parser = new JSONParser();
        try {
            m_batch = (JSONObject) parser.parse(base_batch);
            // Field 2 receives the pan argument as given; the request is not consulted for it.
            JSONArray fields = ccrUtilFormat.replaceValueJSONTX((JSONArray) m_batch.get("fields"), "2", pan);
            String pcode = (String) request.getValue(3);
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "3", pcode);
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "4", (String) request.getValue(4));
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "11", (String) request.getValue(11));
            // Debit annulments take the date and time from the request; every other code takes
            // them from the host reply.
            if (util.isAnulDebit(pcode)) {
                //Es pcode anulación de débito
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "12", (String) request.getValue(12));
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "13", (String) request.getValue(13));
            } else {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "12", (String) response.getValue(12));
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "13", (String) response.getValue(13));
            }
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "14", (String) request.getValue(14));
            // Annulments resend the request's field 37; all other codes take it from the reply.
            if (util.isAnnulment(pcode)) {
                //Es pcode anulación
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "37", (String) request.getValue(37));
            } else {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "37", (String) response.getValue(37));
            }
            // Field 38 comes from the reply for purchases and for codes that are neither
            // annulments nor advices; annulments and advices reuse the request's value.
            if (util.isCompra(pcode)) {
                //Es pcode compra
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) response.getValue(38));
            } else {
                if (!util.isAnnulment(pcode) && !util.isAdvice(pcode)) {
                    fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) response.getValue(38));
                } else {
                    fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) request.getValue(38));
                }
            }
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "41", (String) request.getValue(41));

            // For purchases, the fld55 argument gets tag 9F27 forced to "40" and 9F5B set to "00".
            // Annulments send it unchanged, and any other code keeps the template's empty field
            // 55.
            if (util.isCompra(pcode)) {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", ccrUtilFormat.updateTLVField(0x9F5B,ccrUtilFormat.updateTLVField(0x9F27,fld55,"40"),"00"));
            } else if (util.isAnnulment(pcode)) {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", fld55);
            }
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.1", (String) request.getValue("57.1"));
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.2", (String) request.getValue("57.2"));
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.3", (String) request.getValue("57.3"));
            if (util.isDebit(pcode)) {
                fields = ccrUtilFormat.removeValueJSONTX(fields, "57.4");
            } else {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.4", (String) request.getValue("57.4"));
            }
            // Field 60 is the request MTI followed by its trace, so "0200" and "000232" give
            // "0200000232", without the padding to 22 characters that prepare_batch_upload
            // applies.
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "60", request.getMTI() + (String) request.getValue(11));
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "62", (String) request.getValue(62));
            if (util.isDebit(pcode)) {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", ""); //borrar el campo
                m_batch.put("lote", lote);
                m_batch.put("ksn", ksn);
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", ""); //borrar el campo
            } else {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", lote);
            }
            // The array returned by the helper calls replaces the template's fields entry, so the
            // output holds every change made above.
            m_batch.remove("fields");
            m_batch.put("fields", fields);
            util.toDebug("Formatter.getBatchUploadJSON m_batch armado");
        } catch (ParseException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ISOException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return m_batch.toString();
    }

    /**
     * Arma el batch upload a partir de la plantilla con valores fijos y los
     * datos del advice.
     */
    public String getBatchUploadJSONfromAdvice_legacy(ISOMsg request, ISOMsg response, JSONObject json_iso) {
        // Builds the same batch-upload JSON as getBatchUploadJSON, but takes the PAN, time, date,
        // TLV, original MTI, lote and ksn from the advice JSON json_iso. Field 3 is the processing
        // code mapped through pcodeCompraFromAdvicePcode, while the branches below test the
        // unmapped code from the request.
        JSONObject m_batch = new JSONObject();
        util.toDebug("Formatter.getBatchUploadJSONfromAdvice json_iso recibido");
        try {
            String base_batch = "{\"fields\":[{\"id\":\"2\",\"value\":\"xyz\"},{\"id\":\"3\",\"value\":\"002000\"},{\"id\":\"4\",\"value\":\"000001555777\"},{\"id\":\"11\",\"value\":\"000232\"},{\"id\":\"12\",\"value\":\"193349\"},{\"id\":\"13\",\"value\":\"0714\"},{\"id\":\"14\",\"value\":\"2401\"},{\"id\":\"22\",\"value\":\"051\"},{\"id\":\"23\",\"value\":\"000\"},{\"id\":\"24\",\"value\":\"003\"},{\"id\":\"25\",\"value\":\"00\"},{\"id\":\"32\",\"value\":\"441132\"},{\"id\":\"37\",\"value\":\"019623000232\"},{\"id\":\"38\",\"value\":\"687581\"},{\"id\":\"41\",\"value\":\"00002022\"},{\"id\":\"42\",\"value\":\"0010000009     \"},{\"id\":\"47\",\"value\":\"PGS0040102\"},{\"id\":\"55\",\"value\":\"\"},{\"id\":\"57.1\",\"value\":\"021\"},{\"id\":\"57.2\",\"value\":\"0334567890123456789012\"},{\"id\":\"57.3\",\"value\":\"050\"},{\"id\":\"57.4\",\"value\":\"060\"},{\"id\":\"60\",\"value\":\"0200000232            \"},{\"id\":\"62\",\"value\":\"000233\"},{\"id\":\"63\",\"value\":\"000002\"}]}";
            JSONParser parser = new JSONParser();
            m_batch = (JSONObject) parser.parse(base_batch);

            JSONArray fields = (JSONArray) m_batch.get("fields");
            //2
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "2", (String) json_iso.get("nuTarjeta"));
            String pcode = (String) request.getValue(3);

            //3
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "3", util.pcodeCompraFromAdvicePcode(pcode));
            //4
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "4", (String) request.getValue(4));
            //11
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "11", (String) request.getValue(11));
            //12 13 
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "12", (String) json_iso.get("hora"));
            // Time and date are copied from the hora and fecha keys as given, not from either ISO
            // message.
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "13", (String) json_iso.get("fecha"));
            //14
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "14", (String) request.getValue(14));
            //37
            if (util.isAnnulment(pcode)) {
                //es anulacion
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "37", (String) request.getValue(37));
            } else {
                // Field 37 comes from the reply unless the code is an annulment, which resends the
                // request's value.
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "37", (String) response.getValue(37));
            }
            //38
            if (util.isCompra(pcode)) {
                // Field 38 is decided in this order: purchases take the reply's value; an advice
                // that is not an annulment, and any annulment, reuse the request's value;
                // everything else takes the reply's value. A code that tests as both purchase and
                // advice therefore takes the reply's value.
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) response.getValue(38));
            } else if (!util.isAnnulment(pcode) && util.isAdvice(pcode)) {
                //es compra sin respuesta
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) request.getValue(38));
            } else if (util.isAnnulment(pcode)) {
                //es anulacion
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) request.getValue(38));
            } else {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "38", (String) response.getValue(38));
            }
            //41
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "41", (String) request.getValue(41));
            //55                
            String fld55 = (String) json_iso.get("tlv");
            // Purchases and advices resend the advice TLV with 9F27 forced to "40" and 9F5B set to
            // "00". Annulments send it unchanged, and other codes keep the template's empty field
            // 55.
            if (util.isCompra(pcode) || util.isAdvice(pcode)) {
                util.toDebug("Formatter.getBatchUploadJSONfromAdvice compra");              
                fld55 = ccrUtilFormat.updateTLVField(0x9F27,fld55,"40");
                fld55 = ccrUtilFormat.updateTLVField(0x9F5B,fld55,"00");
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", fld55);
            } else if (util.isAnnulment(pcode)) {
                //anulacion
                util.toDebug("Formatter.getBatchUploadJSONfromAdvice anul");
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "55", fld55);

            }

            //57.1
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.1", (String) request.getValue("57.1"));
            //57.2
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.2", (String) request.getValue("57.2"));
            //57.3
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.3", (String) request.getValue("57.3"));

            //57.4
            if (util.isDebit(pcode)) {
                //es debito
                fields = ccrUtilFormat.removeValueJSONTX(fields, "57.4");
            } else {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "57.4", (String) request.getValue("57.4"));
            }

            //60
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "60", (String) json_iso.get("mti_original") + (String) request.getValue(11));
            //62
            fields = ccrUtilFormat.replaceValueJSONTX(fields, "62", (String) request.getValue(62));

            //63
            String lote = (String) json_iso.get("lote");            
            // Debit codes clear field 63 and move lote and ksn to the top level; credit codes put
            // lote in field 63. A key missing from json_iso yields null here.
            String ksn = (String) json_iso.get("ksn");
            if (util.isDebit(pcode)) {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", ""); //borrar el campo         
                m_batch.put("lote", lote);
                m_batch.put("ksn", ksn);
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", ""); //borrar el campo
            } else {
                fields = ccrUtilFormat.replaceValueJSONTX(fields, "63", lote);
            }
            m_batch.remove("fields");
            m_batch.put("fields", fields);
            util.toDebug("Formatter.getBatchUploadJSONFromAdvice m_batch armado");
        } catch (ParseException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ISOException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return m_batch.toString();
    }

    /**
     * Builds a technical-management request. Trace, terminal, merchant, application version and
     * sub-fields 57.1–57.3 come from the POS JSON, field 24 from the configured NII, and field 63
     * is one fixed-order concatenation of the terminal setup. Padded or cut values have fixed
     * widths; the others are appended at their own length, so a change in any of them shifts every
     * later position in field 63. An ISOException is logged and the partly built message is
     * returned.
     */
    public ISOMsg fromPOSToISOGestionTecnico(JSONObject json, String MTI, String pcode) {
        ISOMsg isomsg = new ISOMsg();
        try {
            isomsg.setMTI(MTI);

            isomsg.set(3, pcode);

            String trace = (String) json.get("trace");
            isomsg.set(11, trace);

            isomsg.set(24, Configurator.NII);

            String num_terminal = (String) json.get("num_terminal");
            isomsg.set(41, num_terminal);

            String num_afiliado = util.formatNumAfiliado((String) json.get("num_afiliado"));
            isomsg.set(42, num_afiliado);

            String version_app = (String) json.get("version_app");
            isomsg.set(47, version_app);

            String fld57_1 = (String) json.get("57.1");
            util.toDebug("Formatter.fromPOSToISOGestionTecnico fld57_1: " + fld57_1);
            isomsg.set("57.1", fld57_1);

            String fld57_2 = (String) json.get("serial_terminal");
            util.toDebug("Formatter.fromPOSToISOGestionTecnico fld57_2: " + fld57_2);
            // Sub-field 57.2 takes the formatted serial, while field 63 later embeds only the last
            // eight characters of the raw serial.
            isomsg.set("57.2", this.util.formatSerialTerminal57(fld57_2));

            String fld57_3 = (String) json.get("57.3");
            util.toDebug("Formatter.fromPOSToISOGestionTecnico fld57_3: " + fld57_3);
            isomsg.set("57.3", fld57_3);

            // id_tecnico is zero-padded to 10 characters ("123" becomes "0000000123") and papel to
            // 3; together they open field 63.
            String id_tecnico = ISOUtil.padleft((String) json.get("id_tecnico"), 10, '0');
            util.toDebug("Formatter. id_tecnico: " + id_tecnico);
            String fld63 = id_tecnico;

            String papel = ISOUtil.padleft((String) json.get("papel"), 3, '0');
            util.toDebug("Formatter. papel: " + papel);
            fld63 = fld63 + papel;

            util.toDebug("Formatter. version_app: " + version_app);
            fld63 = fld63 + version_app;

            // A missing key adds the four characters "null" through string concatenation rather
            // than failing, and every later position in field 63 moves by that much.
            String permite_credito = (String) json.get("permite_credito");
            util.toDebug("Formatter. permite_credito: " + permite_credito);
            fld63 = fld63 + permite_credito;

            String afiliado_credito = (String) json.get("afiliado_credito");
            util.toDebug("Formatter. afiliado_credito: " + afiliado_credito);
            fld63 = fld63 + afiliado_credito;

            // Only the last four characters of each terminal number are kept, so "00002022" gives
            // "2022".
            String terminal_credito = ccrUtilFormat.getLastnCharacters((String) json.get("terminal_credito"), 4);
            util.toDebug("Formatter. terminal_credito: " + terminal_credito);
            fld63 = fld63 + terminal_credito;

            String permite_debito = (String) json.get("permite_debito");
            util.toDebug("Formatter. permite_debito: " + permite_debito);
            fld63 = fld63 + permite_debito;

            String afiliado_debito = (String) json.get("afiliado_debito");
            util.toDebug("Formatter. afiliado_debito: " + afiliado_debito);
            fld63 = fld63 + afiliado_debito;

            String terminal_debito = ccrUtilFormat.getLastnCharacters((String) json.get("terminal_debito"), 4);
            util.toDebug("Formatter. terminal_debito: " + terminal_debito);
            fld63 = fld63 + terminal_debito;

            String permite_amex = (String) json.get("permite_amex");
            util.toDebug("Formatter. permite_amex: " + permite_amex);
            fld63 = fld63 + permite_amex;

            String afiliado_amex = (String) json.get("afiliado_amex");
            util.toDebug("Formatter. afiliado_amex: " + afiliado_amex);
            fld63 = fld63 + afiliado_amex;

            String terminal_amex = ccrUtilFormat.getLastnCharacters((String) json.get("terminal_amex"), 4);
            util.toDebug("Formatter. terminal_amex: " + terminal_amex);
            fld63 = fld63 + terminal_amex;

            // banco, comercio and localidad are right-padded with spaces to 20 characters each,
            // and rif to 12.
            String banco = ISOUtil.padright((String) json.get("banco"), 20, ' ');
            util.toDebug("Formatter. banco: " + banco);
            fld63 = fld63 + banco;

            String comercio = ISOUtil.padright((String) json.get("comercio"), 20, ' ');
            util.toDebug("Formatter. comercio: " + comercio);
            fld63 = fld63 + comercio;

            String localidad = ISOUtil.padright((String) json.get("localidad"), 20, ' ');
            util.toDebug("Formatter. localidad: " + localidad);
            fld63 = fld63 + localidad;

            String rif = ISOUtil.padright((String) json.get("rif"), 12, ' ');
            util.toDebug("Formatter. rif: " + rif);
            fld63 = fld63 + rif;

            // ucFirst contributes a single character here: the upper-cased first letter of
            // tipo_afiliado.
            String tipo_afiliado = ucFirst((String) json.get("tipo_afiliado"));
            util.toDebug("Formatter. tipo_afiliado: " + tipo_afiliado);
            fld63 = fld63 + tipo_afiliado;

            String serial_terminal = (String) json.get("serial_terminal");
            util.toDebug("Formatter. serial_terminal: " + ccrUtilFormat.getLastnCharacters(serial_terminal, 8));
            fld63 = fld63 + ccrUtilFormat.getLastnCharacters(serial_terminal, 8);

            String tipo_comunicacion = (String) json.get("tipo_comunicacion");
            util.toDebug("Formatter. tipo_comunicacion: " + tipo_comunicacion);
            fld63 = fld63 + tipo_comunicacion;

            String serial_pinpad = (String) json.get("serial_pinpad");
            util.toDebug("Formatter. serial_pinpad: " + serial_pinpad);
            fld63 = fld63 + serial_pinpad;

            String tipo_pinpad = (String) json.get("tipo_pinpad");
            util.toDebug("Formatter. tipo_pinpad: " + tipo_pinpad);
            fld63 = fld63 + tipo_pinpad;

            // The four service flags are concatenated in the order recarga, cheque, fidelizacion,
            // gestion and followed by "0000"; flags "1", "0", "1", "0" end field 63 with
            // "10100000".
            String servicio_config = (String) json.get("recarga") + (String) json.get("cheque") + (String) json.get("fidelizacion") + (String) json.get("gestion");
            util.toDebug("Formatter. servicio_config: " + servicio_config + "0000");
            fld63 = fld63 + servicio_config + "0000";

            util.toDebug("Formatter.fromPOSToISOGestionTecnico fld63: " + fld63);
            isomsg.set(63, fld63);

        } catch (ISOException ex) {
            Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return isomsg;
    }

    /**
     * Packs the message with BankOps.get_hex and returns three keys: msg, the hex form padded by
     * rightPadMessage; msg_l, the packed byte count; and pb as given. msg_l counts bytes before
     * hex encoding, so a 120-byte message gives msg_l "120" and 240 hex characters before padding.
     */
    public JSONObject setOutputHexMsj(ISOMsg iso, String pb) {
        BankOps bank = new BankOps();
        byte[] Rs = bank.get_hex(iso);
        JSONObject objectResp = new JSONObject();
        SecurityUtil su = new SecurityUtil();

        String msg = su.rightPadMessage(ISOUtil.hexString(Rs));

        int length = Rs.length;
        objectResp.put("msg", msg);
        objectResp.put("msg_l", Integer.toString(length));
        objectResp.put("pb", pb);
        util.toDebug("LibOps.setOutputHexMsj length: " + length);
        return objectResp;
    }

    /**
     * Returns only the first character of str in upper case, so "comercio" gives "C"; null and
     * empty strings are returned unchanged. fromPOSToISOGestionTecnico relies on this for a
     * one-character slot in field 63.
     */
    public static String ucFirst(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        } else {
            return str.substring(0, 1).toUpperCase();
        }
    }

    /**
     * Same packing as the two-argument overload, without the pb key; the prepare_* methods return
     * its result as JSON text.
     */
    public JSONObject setOutputHexMsj(ISOMsg iso) {
        BankOps bank = new BankOps();
        byte[] Rs = bank.get_hex(iso);
        JSONObject objectResp = new JSONObject();
        SecurityUtil su = new SecurityUtil();

        String msg = su.rightPadMessage(ISOUtil.hexString(Rs));

        int length = Rs.length;
        objectResp.put("msg", msg);
        objectResp.put("msg_l", Integer.toString(length));
        util.toDebug("LibOps.setOutputHexMsj length: " + length);
        return objectResp;
    }

    /**
     * Prepares the chip TLV of a purchase for field 55 according to the card type, matched
     * case-insensitively against whole names. Most branches remove a list of tags from the card's
     * data; MasterCard Débito and Visa Débito instead keep only a fixed list. Each branch then
     * sets tag 9A to today's date from the local clock, six digits with the year first. Card types
     * not listed fall to the last branch.
     */
    public String tlvListBuyReverse(String tlvList, String tipo_tarjeta) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        String date = sdf.format(new Date());
        String tlvListPos = "";
        System.out.println("tlvListBuyReverse tipo: " + tipo_tarjeta);
        // Maestro, MasterCard and Debito Ncnal keep tag 84 but drop 9F6E. Credito Ncnal, the next
        // branch, drops 84 but keeps 9F6E, and the final branch drops both.
        if (tipo_tarjeta.equalsIgnoreCase("Maestro") || tipo_tarjeta.equalsIgnoreCase("Maestro D\u00e9bito") || tipo_tarjeta.equalsIgnoreCase("MasterCard") || tipo_tarjeta.equalsIgnoreCase("Debito Ncnal") || tipo_tarjeta.equalsIgnoreCase("MASTERCARD")) { //maestro o mastercard debito
            String[] tagsToRemove = {"4F", "5A", "50", "57", "8E", "99", "9B", "5F20", "5F24", "5F25", "5F30", "5F34", "9F01", "9F06", "9F07", "9F08", "9F09", "9F0D", "9F0E", "9F0F", "9F16", "9F21", "9F1C", "9F39", "9F40", "9F41", "9F45", "9F4E", "9F6E", "9F53"};
            tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, ccrUtilFormat.removeTagsFromTLV(tlvList, tagsToRemove), date, true);
            System.out.println("tlvListBuyReverse Maestro MasterCard Debito Ncnal: " + tlvListPos);

        } else if (tipo_tarjeta.equalsIgnoreCase("Credito Ncnal")) {
            String[] tagsToRemove = {"4F", "5A", "50", "57", "84", "8E", "99", "9B", "5F20", "5F24", "5F25", "5F30", "5F34", "9F01", "9F06", "9F07", "9F08", "9F09", "9F0D", "9F0E", "9F0F", "9F16", "9F21", "9F1C", "9F39", "9F40", "9F41", "9F45", "9F4E", "9F53"};
            tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, ccrUtilFormat.removeTagsFromTLV(tlvList, tagsToRemove), date, true);
            System.out.println("tlvListBuyReverse Credito Ncnal: " + tlvListPos);

        } else if (tipo_tarjeta.equalsIgnoreCase("MIR") || tipo_tarjeta.equalsIgnoreCase("MIR D\u00e9bito")) {
            // MIR reads 9F08 before removing it, then writes that value back as 9F09 and forces
            // 9F33 to a fixed value; tags 71, 72 and 91 are removed only for this type.
            String t9f08 = ccrUtilFormat.getTagValue(tlvList, "9F08");
            String t9f09 = t9f08; //9F09 toma el valor de 9F08
            String[] tagsToRemove = {"71", "72", "91", "4F", "5A", "50", "57", "8E", "99", "9B", "5F20", "5F24", "5F25", "5F30", "5F34", "9F01", "9F06", "9F07", "9F08", "9F0D", "9F0E", "9F0F", "9F16", "9F21", "9F1C", "9F39", "9F40", "9F41", "9F45", "9F4E", "9F6E", "9F53"};
            tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, ccrUtilFormat.removeTagsFromTLV(tlvList, tagsToRemove), date, true);
            tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9F33, tlvListPos, "E0F848", true);
            tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9F09, tlvListPos, t9f09, true);
            System.out.println("tlvListBuyReverse MIR: " + tlvListPos);

        } else if (tipo_tarjeta.equalsIgnoreCase("MasterCard D\u00e9bito") || tipo_tarjeta.equalsIgnoreCase("Visa D\u00e9bito")) {
            System.out.println("tlvListBuyReverse Master Debit");
            try {
                // The two kept-tag lists differ only in tag 84, which is kept for MasterCard
                // Débito. If copyTagsFromTLV throws, the catch logs and the method returns an
                // empty string.
                if (tipo_tarjeta.equalsIgnoreCase("MasterCard D\u00e9bito")) {
                    String[] tagsToCopy = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F34", "9F33", "9F03", "9F1E", "84", "9F6E", "9F35"};
                    tlvListPos = ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy);
                } else {
                    String[] tagsToCopy = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F34", "9F33", "9F03", "9F1E", "9F6E", "9F35"};
                    tlvListPos = ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy);
                }
                // The date is set after copying, so tag 9A holds today's date whether or not the
                // card's list contained one.
                tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, tlvListPos, date, true);
                System.out.println("tlvListBuyReverse Master y visa Debit: " + tlvListPos);
            } catch (ISOException ex) {
                Logger.getLogger(Formatter.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else {
            String[] tagsToRemove = {"4F", "5A", "50", "57", "84", "8E", "99", "9B", "5F20", "5F24", "5F25", "5F30", "5F34", "9F01", "9F06", "9F07", "9F08", "9F09", "9F0D", "9F0E", "9F0F", "9F16", "9F21", "9F1C", "9F39", "9F40", "9F41", "9F45", "9F4E", "9F6E", "9F53"};
            tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, ccrUtilFormat.removeTagsFromTLV(tlvList, tagsToRemove), date, true);
            System.out.println("tlvListBuyReverse ELSE: " + tlvListPos);
        }
        return tlvListPos;
    }

    /**
     * Selects EMV tags from a TLV list by message type. AUTHORIZE keeps a 13-tag list without a
     * date; PAYMENT keeps its list and sets 9A to today's date. The literal "ANULACION" (any
     * case), ADVICE and REVERSE share one 21-tag list plus the date. An MTI matching none of these
     * returns an empty string, and any exception returns the literal "ERROR", so a caller tells
     * the cases apart only by these values.
     */
    public static String formatTLV_CCR(String tlvList,String MTI, String option) {
        //Formatea el TLV según el MTI de la transacción
        System.out.println("formatTLV: " + MTI);
        String tlvListPos="";
        try {
            // A new SimpleDateFormat per call keeps the formatter unshared between threads;
            // instances of that class are not thread-safe.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyMMdd");

            if (MTI.equals(TransactionCode.AUTHORIZE)) {  //AUTHORIZE
                System.out.println("formatTLV_CCR AUTHORIZE");
                String[] tagsToCopy = {"9F09", "9F10", "9F1A", "9F1E", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F41", "9F53"};
                tlvListPos = ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy);

            } else if (MTI.equals(TransactionCode.PAYMENT)) { //PAYMENT
                System.out.println("formatTLV_CCR PAYMENT");
                // This 19-tag list is the same one tlvListBuyReverse copies for MasterCard Débito.
                String[] tagsToCopy = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F34", "9F33", "9F03", "9F1E", "84", "9F6E", "9F35"};
                String copyList = ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy);
                String date = sdf.format(new Date());
                tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, copyList, date, true);

            } else if (MTI.equalsIgnoreCase("ANULACION")) { //ANULACION
                System.out.println("formatTLV_CCR ANULACION");
                String[] tagsToCopy = {"5F2A", "82", "84", "95", "9A", "9C", "9F02", "9F03", "9F09", "9F10", "9F1A", "9F1E", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F41", "9F53"};
                String copyList = ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy);
                String date = sdf.format(new Date());
                tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, copyList, date, true);

            } else if (MTI.equals(TransactionCode.ADVICE)) { //ADVICE
                System.out.println("formatTLV_CCR ADVICE");
                String[] tagsToCopy = {"5F2A", "82", "84", "95", "9A", "9C", "9F02", "9F03", "9F09", "9F10", "9F1A", "9F1E", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F41", "9F53"};
                String date = sdf.format(new Date());
                tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy), date, true);
            
            } else if (MTI.equals(TransactionCode.REVERSE)) { //REVERSE
                System.out.println("formatTLV_CCR REVERSE");
                String[] tagsToCopy = {"5F2A", "82", "84", "95", "9A", "9C", "9F02", "9F03", "9F09", "9F10", "9F1A", "9F1E", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37", "9F41", "9F53"};
                String date = sdf.format(new Date());
                tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy), date, true);

            }

        } catch (Exception ex) {
            // On failure the stack trace is printed and logged, and the sentinel "ERROR" replaces
            // any partial result.
            ex.printStackTrace();
            Logger.getLogger(ccrUtilFormat.class.getName()).log(Level.SEVERE, ex.getMessage(), "formatTLV");
            tlvListPos = "ERROR";
        }

        return tlvListPos;
    }

    /**
     * Applies the same selection keyed by card type. "DEBITO" (any case) keeps the 13 tags of the
     * AUTHORIZE list with no date; "CREDITO" and every other value keep the 21-tag list and set 9A
     * to today's date. A null type throws inside the try and yields "ERROR".
     */
    public static String formatTLV(String tlvList,String type) {
        //Formatea el TLV según el tipo de tarjeta
        System.out.println("formatTLV: " + type);
        String tlvListPos="";
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyMMdd");
            String date = sdf.format(new Date());

            if (type.equalsIgnoreCase("DEBITO")) { //debito
                System.out.println("formatTLV DEBITO IN");
                String[] tagsToCopy  = {"9F09","9F10","9F1A","9F1E","9F26","9F27","9F33","9F34","9F35","9F36","9F37","9F41","9F53"};
                tlvListPos = ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy);

            } else if (type.equalsIgnoreCase("CREDITO")) { //credito
                System.out.println("formatTLV CREDITO IN");
                String[] tagsToCopy = {"5F2A","82","84","95","9A","9C","9F02","9F03","9F09","9F10","9F1A","9F1E","9F26","9F27","9F33","9F34","9F35","9F36","9F37","9F41","9F53"};
                String copyList = ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy);
                tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, copyList, date, true);

            } else {
                System.out.println("formatTLV ELSE IN");
                String[] tagsToCopy = {"5F2A","82","84","95","9A","9C","9F02","9F03","9F09","9F10","9F1A","9F1E","9F26","9F27","9F33","9F34","9F35","9F36","9F37","9F41","9F53"};
                tlvListPos = ccrUtilFormat.updateSortedTLVList(0x9A, ccrUtilFormat.copyTagsFromTLV(tlvList, tagsToCopy), date, true);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(ccrUtilFormat.class.getName()).log(Level.SEVERE, ex.getMessage(), "formatTLV");
            tlvListPos = "ERROR";
        }

        return tlvListPos;
    }

}
