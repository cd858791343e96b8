/*
 * Sends ISO 8583 messages built with jPOS ISOMsg to the host named in Configurator and returns the
 * replies, and rewrites JSON field lists used to build reversals and annulments. Each exchange
 * opens a new MsChannel with the packager from PackagerAdm, the configured server and port, and
 * the five-byte header_msg. Calls that start from an ISOMsg go through requestISO. The byte-array
 * methods either use send_crypto or send_trama, chosen by an exact tpdu match, and then receive.
 * The response field is shared by many methods and returned as a fallback when an exchange fails.
 * update_reverso sets Response_Code to "TO" on a row of a local SQLite table, which happens during
 * purchase sends.
 */
package fenvevel.api;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.StrictMode;

import fenvevel.api.def.Configurator;
import fenvevel.api.def.TransactionCode;
import fenvevel.api.util.PackagerAdm;
import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;
import fenvevel.jpos.iso.packager.GenericPackager;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The response field is overwritten by reverso, cierre, batch_upload, gestion_tecnico, send and
 * both send_crypto methods. The byte-array methods return it from their catch blocks, so after a
 * failure a caller can get the last reply any of these methods stored, or the initial empty
 * message.
 */
public class BankOps {
    
    /**
     * Server and port are copied from Configurator when the object is created, so changes to
     * Configurator afterwards do not reach an existing instance.
     */
    private String server = Configurator.SERVER_NAME;
    private int port = Configurator.SERVER_PORT;
    private Formatter format;
    private ccrUtilFormat util;
    /**
     * Every channel this class opens carries these five bytes. The constructors overwrite them in
     * place from hex pairs. A position they do not reach keeps its literal value.
     */
    byte[] header_msg = new byte[]{0x60, 0x00, 0x01, 0x00, 0x00};
    /**
     * Default header text, two hex characters per header byte, read only by the no-argument
     * constructor.
     */
    private String header_buffer = "6000030000";
    private ISOMsg response = new ISOMsg();
    
    /**
     * Writes one byte per two-character pair, up to five. max is min(5, length / 2). A 6-character
     * string gives max 3, so bytes 0 to 2 are replaced and bytes 3 and 4 keep their literal
     * values. A 7-character string also gives 3, and the odd last character is ignored.
     */
    public BankOps() {
        int max = 5;
        if ((header_buffer.length() / 2) < 5) {
            max = header_buffer.length() / 2;
        }
        for (int i = 0; i < max; i++) {
            // Byte.parseByte with radix 16 only accepts values that fit a signed byte, so a pair
            // such as "80" or above throws NumberFormatException.
            header_msg[i] = Byte.parseByte(header_buffer.substring(i * 2, i * 2 + 2), 16);
        }
    }
    
     /**
      * Same parsing as the no-argument constructor, but uses the caller's string and logs each
      * pair through util before parsing it.
      */
     public BankOps(String hb) {
        int max = 5;
        if ((hb.length() / 2) < 5) {
            max = hb.length() / 2;
        }
        for (int i = 0; i < max; i++) {
            util.toLog(hb.substring(i * 2, i * 2 + 2));
            header_msg[i] = Byte.parseByte(hb.substring(i * 2, i * 2 + 2), 16);
        }
    }
    
    /**
     * The local response shadows the field, so requestISO never changes the shared field; callers
     * assign the result themselves. When SEND_FUNCTION is false nothing is sent, and an empty
     * ISOMsg is returned. ISOException and InterruptedException become an ISOException ending
     * "-NC". SocketTimeoutException becomes a new one ending "- TO". Any other IOException,
     * including the no-connection one thrown below, propagates unchanged.
     */
    public ISOMsg requestISO(ISOMsg isoMsg, int timeout) throws IOException, ISOException {
        ISOMsg response = new ISOMsg();
        long startTime = System.currentTimeMillis();
        util.toDebug("TIEMPO INICIO requestISO----> " + startTime);
        try {
            // Processing code (field 3) and MTI are read first because they decide which send path
            // is taken.
            String pcode = isoMsg.getString(3);
            String mti = isoMsg.getMTI();
            
            // A thread policy with permitAll lets the socket work below run on the calling thread,
            // including the main thread, on SDK levels above 8.
            if (Build.VERSION.SDK_INT > 8) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            if (Configurator.LOG_ISO_FLAG) {
                isoMsg.dump(System.out, isoMsg.getMTI() + "-request");
            }
            util.toLog("Channel Time: " + timeout);
            PackagerAdm padm = new PackagerAdm();
            GenericPackager gp = padm.getCCRPackager();
            // A fresh channel is built for every request, and the caller's timeout is passed
            // straight through.
            MsChannel request_channel = new MsChannel(server, port, gp, header_msg, timeout);
            if (Configurator.SEND_FUNCTION) {
                if (request_channel.isConnected()) {
                    long endTime;
                     // Only a purchase processing code with the PAYMENT MTI, running under the
                     // Android SAX driver, takes this branch. Field 62 is read before sending
                     // because it is the Reference key that update_reverso matches.
                     if (util.isCompra(pcode) && mti.equals(TransactionCode.PAYMENT) && Configurator.XML_SAX_DRIVER.equals(Configurator.SAX_DRIVER_ANDROID)) {
                        String reference = isoMsg.getString(62);
                        request_channel.send(isoMsg);
                        endTime = System.currentTimeMillis();
                        // wait before marking the transaction for reversal
                        TimeUnit.MILLISECONDS.sleep(Configurator.UPDATE_REVERSE_TO);
                        // The row is marked "TO" after the send and before receive is called, so
                        // the mark is written whether or not a reply arrives. The sleep before it
                        // delays the start of receive by UPDATE_REVERSE_TO milliseconds.
                        update_reverso(reference);
                    }else{
                        request_channel.send(isoMsg);
                         endTime = System.currentTimeMillis();
                         util.toDebug("TIEMPO FIN requestISO send----> " + (endTime - startTime));
                    }
            
                // Both branches read the reply here, so the purchase branch's wait and database
                // update run before any bytes are read back.
                response = request_channel.receive();
                endTime = System.currentTimeMillis();
                util.toDebug("TIEMPO FIN requestISO receive----> " + (endTime - startTime));
                
                } else {
                    util.toDebug("Bankops.requestISO.IOException: No connection ");
                    throw new java.io.IOException("Bankops.requestISO.IOException: No connection ");
                }
            }
            // The response dump is labelled with the request's MTI, not the reply's.
            if (Configurator.LOG_ISO_FLAG) {
                response.dump(System.out, isoMsg.getMTI() + "-response");
            }
            return response;
        } catch (ISOException exp) {
            util.toDebug("Bankops.requestISO.ISOException: General ISOException");
            throw new ISOException("Bankops.requestISO.ISOException: No response -NC ");
        } catch (SocketTimeoutException exp) {
            util.toDebug("Bankops.requestISO.IOException: General IOException");
            throw new java.net.SocketTimeoutException("Bankops.requestISO.IOException: No response - TO ");
        } catch (InterruptedException e) {
            util.toDebug("Bankops.requestISO.ISOException: General ISOException");
            throw new ISOException("Bankops.requestISO.ISOException: No response -NC ");
        }
    }
    
    /**
     * Packs iso into bytes through a channel built without server or port. Any exception is logged
     * and null is returned, so callers must handle a null array.
     */
    public byte[] get_hex(ISOMsg iso) {
        byte[] bs = null;
        try {
            PackagerAdm padm = new PackagerAdm();
            GenericPackager gp = padm.getCCRPackager();
            util.toLog("LibOps.get_hex...server: " + server + " - port: " + port + " - header_msg: " + header_msg.toString() + " - time: " + Configurator.GENERAL_TIMEOUT);
            MsChannel request_channel = new MsChannel(gp, header_msg);
            bs = request_channel.get_hex(iso);   
        } catch (Exception ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
        }
        return bs;
    }
    
    /**
     * Sends a reversal of iso. On failure it calls itself with attempt + 1 until attempt reaches
     * REVERSE_ATTEMPTS. For example, with REVERSE_ATTEMPTS = 3 and a first call with attempt 1, up
     * to three sends happen. The last failure reports "TO" for no reply or an IOException, and
     * "NC" for an ISOException. Each retry rebuilds the reversal from the untouched iso.
     */
    public final RqRs reverso(ISOMsg iso, String fld55, String lote, int attempt, JSONObject m200) {
        RqRs rqrs = new RqRs(iso);
        String mti = " ";
        try {
           util.toDebug("BankOps.reverso... intento: " + attempt);
           util.getValueNotNull(iso, "4");
        
           util.getValueNotNull(iso, "12");
           
            util.getValueNotNull(iso, "13");
          
            util.getValueNotNull(iso, "41");
          
            util.getValueNotNull(iso, "62");
          
            // mti starts as a single space, so a failure in the checks above reports that value as
            // the response MTI.
            mti = iso.getMTI();
            // The first attempt waits REVERSE_TIMEOUT_INIT. Every attempt after it uses
            // REVERSE_TIMEOUT_CLOSE.
            int time = Configurator.REVERSE_TIMEOUT_INIT;
            if(attempt>1){
                time = Configurator.REVERSE_TIMEOUT_CLOSE;
            }
            
            // The PAN is the part of field 35 before the first '='. A value with no '=' is taken
            // whole. The cast requires field 35 to be stored as a String.
            String pan = (((String) iso.getValue(35)).split("="))[0];
             // Tag 9F5B with value "00" is set in a copy of the caller's field 55 list; fld55
             // itself is not changed.
             String tlv_reverse = util.updateSortedTLVList(0x9F5B, fld55, "00", true);
             
              // The copy starts with every field of the original. It then gets the reversal MTI
              // and loses fields 35, 48, 52 and 63. It gains the PAN in field 2, field 55 as
              // bytes, and field 63 rebuilt from lote.
              ISOMsg iso_reverse = new ISOMsg();
            iso_reverse.merge(iso);
            iso_reverse.setMTI(TransactionCode.REVERSE);
            iso_reverse.unset(35);
            iso_reverse.unset(48);
            iso_reverse.unset(52);
             iso_reverse.unset(63);
            iso_reverse.set(2, pan);
             iso_reverse.set(55, ISOUtil.hex2byte(tlv_reverse));
            iso_reverse.set(63, util.formatLOTEfromPOS(lote));
            
            response = requestISO(iso_reverse, time);
            
            
            // The RqRs records the original message as the request, not the reversal that was
            // actually sent.
            rqrs.setRequestISO(iso);
            // A new ISOMsg is not marked incoming, so the empty message requestISO returns when
            // SEND_FUNCTION is off counts as a timeout here and is retried.
            if (response != null && response.isIncoming()) {
               
                rqrs.setResponseISO(response);
                rqrs.setResponseMTI(response.getMTI());
                rqrs.setResponseCode(response.getString(39));
            } else {
                 util.toDebug("BankOps.reverso: FALLA TIMEOUT [1]");
                if (attempt < Configurator.REVERSE_ATTEMPTS) {
                   
                     // The RqRs from the deeper attempt replaces this one, so only the final
                     // attempt's outcome reaches the caller.
                     rqrs = reverso(iso, fld55, lote, attempt + 1, m200);
                     
                } else {
                    rqrs.setResponseMTI(mti);
                    rqrs.setResponseCode("TO");
                }
            }
        } catch (ISOException ex) {
            // requestISO sends timeouts as SocketTimeoutException, which lands in the IOException
            // branch below, so "NC" comes only from ISOException failures.
            util.toLog("BankOps.reverso: FALLA DE CONEXION [1]");
            if (attempt < Configurator.REVERSE_ATTEMPTS) {
                
                
            rqrs = reverso(iso, fld55, lote, attempt + 1, m200);
           
            } else {
                util.toLog("BankOps.reverso ISOException: FALLA DE CONEXION [1] MTI: "+mti);
                rqrs.setResponseMTI(mti);
                rqrs.setResponseCode("NC");
            }
        } catch (IOException ex) {
            util.toLog("BankOps.reverso: IOException FALLA DE CONEXION [2]");
             if (attempt < Configurator.REVERSE_ATTEMPTS) {
              
                rqrs = reverso(iso, fld55, lote, attempt + 1, m200);
                
            } else {
                rqrs.setResponseMTI(mti);
                rqrs.setResponseCode("TO");
            }
        }
        return rqrs;
    }
    
    /**
     * Sends a settlement message with timeout 0. It returns the reply only when it is marked
     * incoming, otherwise null. On an exception the field is not reassigned, so the previously
     * stored response is returned instead.
     */
    public ISOMsg cierre(ISOMsg iso) {
        ISOMsg msg = null;
        try {
            
            response = requestISO(iso, 0);
            if (response != null && response.isIncoming()) {
                msg = response;
            } 
        } catch (IOException | ISOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg = response;
        }
        return msg;
    }
    
    /**
     * Rewrites the caller's iso in place before sending. Field 55 must hold a hex String, which is
     * stored back as bytes. Debit processing codes lose subfield 57.4. Field 60 is padded with
     * spaces to 22 characters. Field 63 is rebuilt from lote. A later retry with the same object
     * would find field 55 already in bytes.
     */
    public ISOMsg batch_upload(ISOMsg iso, String lote){
        ISOMsg msg = null;
        try {
           String tlv_list = (String)iso.getValue(55);
            String pcode = (String)iso.getValue(3);
            iso.unset(55);
            iso.set(55, ISOUtil.hex2byte(tlv_list));
            if(util.isDebit(pcode)){
                iso.unset("57.4");
            }
           String fld60 = (String)iso.getValue(60);
           iso.unset(60);
           iso.set(60, ISOUtil.strpad(fld60, 22));
           iso.unset(63);
           iso.set(63, util.formatLOTEfromPOS(lote));
            response = requestISO(iso, 0);
            if(response != null && response.isIncoming()){
                msg = response;
            }
        } catch (IOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg = response;
        } catch (ISOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg = response;
        }
        return msg;
    }
    
    
    
    /**
     * Edits the caller's m200 in place and returns it as JSON. Field 55 becomes a new TLV list
     * holding only tags 95 and 9F10 copied from fld55, plus 9F5B set to "00". Fields 12, 13, 37
     * and 38 come from the reply iso210, and 23 and 32 from the request iso200. Field 63 is
     * emptied. When an ISOException occurs, the JSON is returned with whatever changes were made
     * before it.
     */
    public String prepare_annulment(ISOMsg iso210, ISOMsg iso200, String lote, String fld2, String fld35, String fld55, JSONObject m200) {
        try {
            String tlv_list_pos = "";
            // The list starts empty, and each call adds one tag to the list built so far.
            tlv_list_pos = util.updateSortedTLVList(0x95, tlv_list_pos, util.getTagValue(fld55, "95"), true);
            tlv_list_pos = util.updateSortedTLVList(0x9F10, tlv_list_pos, util.getTagValue(fld55, "9F10"), true);
            tlv_list_pos = util.updateSortedTLVList(0x9F5B, tlv_list_pos, "00", true);
            JSONArray fields = (JSONArray)m200.get("fields");
           
            
            util.getFieldFromJSON(fields, "23");
            util.getFieldFromJSON(fields, "32");
            try{
            // Any exception from finding or removing the field 48 entry is ignored, so a list
            // without field 48 carries on unchanged.
            fields.remove(util.getIndexJSONArray(fields, "48"));
           } catch(Exception ex){}
            fields = util.replaceValueJSONTX(fields, "2", fld2);
            fields = util.replaceValueJSONTX(fields, "12", (String)iso210.getValue("12"));
            fields = util.replaceValueJSONTX(fields, "13", (String)iso210.getValue("13"));
             fields = util.replaceValueJSONTX(fields, "23", (String)iso200.getValue(23));
            fields = util.replaceValueJSONTX(fields, "32", (String)iso200.getValue(32));
            fields = util.replaceValueJSONTX(fields, "35", fld35);
            fields = util.replaceValueJSONTX(fields, "37", (String)iso210.getValue("37"));
            fields = util.replaceValueJSONTX(fields, "38", (String)iso210.getValue("38"));
              fields = util.replaceValueJSONTX(fields, "55", tlv_list_pos);
            fields= util.replaceValueJSONTX(fields,"63", "");
            
             // Removing and then putting leaves the edited array under "fields" in m200.
             m200.remove("fields");
             m200.put("fields", fields);
             String pcode = (String)iso210.getValue(3);
             // accountType is added only for debit processing codes and is derived from the
             // reply's field 3.
             if(util.isDebit(pcode)){
                  m200.put("accountType", util.accountTypeFromDebitPcode(pcode));
             }
             m200.put("lote", lote);
             util.toDebug("ANNULMENT-JSON: " + m200.toJSONString());

        } catch (ISOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
        }
        return m200.toJSONString();
    }
    
     /**
      * Edits m_200 in place for a reversal. It drops the field 35 and 48 entries only when
      * present, and sets field 2 to pan and field 3 from iso200. It sets field 55, and sets field
      * 63 and "lote" to the raw lote without the formatLOTEfromPOS step that reverso uses.
      */
     public String prepare_reverse_legacy(ISOMsg iso200, JSONObject m_200, String lote, String pan) {
        try {
            String del_index[] = {"35", "48"};
            JSONArray fields = (JSONArray)m_200.get("fields");
            util.toDebug("BankOps.prepare_reverse fields: " + fields);
            for (String i:del_index){
                boolean isIndex = util.isIndexJSONArray(fields, i);
                if(isIndex){
                    int index = util.getIndexJSONArray(fields, i);
                     fields.remove(index);
                }
             }
             util.toDebug("BankOps.prepare_reverse pan: " + pan);
              String fld55 = "";
            try {
                fld55 = (String) iso200.getValue(55);
            } catch(ClassCastException may_cast){
                fld55 = ISOUtil.hexString((byte[]) (byte[]) iso200.getValue(55));
                 fld55 = util.updateSortedTLVList(0x9F1E, fld55, ISOUtil.hexString(util.getLastnCharacters((String)iso200.getValue("57.2"), 8).getBytes()), true);
            }
           
             fields = util.replaceValueJSONTX(fields, "2", pan);
            fields = util.replaceValueJSONTX(fields, "3", (String)iso200.getValue(3));
             fields = util.replaceValueJSONTX(fields, "55", fld55);
            fields= util.replaceValueJSONTX(fields,"63", lote);
            m_200.remove("fields");
            m_200.put("fields", fields);
            m_200.put("lote", lote);
           util.toDebug("REVERSE-JSON: " + m_200.toJSONString());
        } catch (ISOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
        }
        return m_200.toJSONString();
    }
    
    /**
     * Sends a packed purchase frame with COMPRA_TIMEOUT. Only a tpdu exactly equal to the literal
     * takes the crypto path with header_msg; any other value is sent with send_trama. There is no
     * isConnected or SEND_FUNCTION check here. Failures return the shared response field.
     */
    public ISOMsg compra(byte[] msg, String tpdu) {
        ISOMsg msg1;
        try {
            PackagerAdm padm = new PackagerAdm();
            GenericPackager gp = padm.getCCRPackager();
            MsChannel request_channel = new MsChannel(server, port, gp, header_msg, Configurator.COMPRA_TIMEOUT);
            if(tpdu.equals("7000030000")){
                 util.toDebug("BankOps.compra... CRYPTO ");
                request_channel.send_crypto(msg, header_msg);
               
                msg1 = request_channel.receive();
            } else{
                request_channel.send_trama(msg);
               
                msg1 = request_channel.receive();
            }
        } catch (ISOException | IOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg1 = response;
        }
       
        return msg1;
    }
    
    
    
    /**
     * Same send-and-receive shape and timeout as compra, with the chosen path written to the log
     * before sending.
     */
    public ISOMsg advice(byte[] msg, String tpdu) {
        ISOMsg msg1;
        try {
            PackagerAdm padm = new PackagerAdm();
            GenericPackager gp = padm.getCCRPackager();
            MsChannel request_channel = new MsChannel(server, port, gp, header_msg, Configurator.COMPRA_TIMEOUT);
             if(tpdu.equals("7000030000")){
                 util.toLog("BankOps.advice... CRYPTO ");
                request_channel.send_crypto(msg,header_msg);
                 msg1 = request_channel.receive();
            } else{
                 util.toLog("BankOps.advice... NORMAL ");
                request_channel.send_trama(msg);
              msg1 = request_channel.receive();
            }
           
        } catch (ISOException | IOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg1 = response;
        }
       
        return msg1;
    }
    
     /**
      * Mirrors advice for annulment frames, using the same tpdu choice, COMPRA_TIMEOUT and
      * fallback to the shared response field on failure.
      */
     public ISOMsg annulment(byte[] msg, String tpdu) {
        ISOMsg msg1;
        try {
            PackagerAdm padm = new PackagerAdm();
            GenericPackager gp = padm.getCCRPackager();
            MsChannel request_channel = new MsChannel(server, port, gp, header_msg, Configurator.COMPRA_TIMEOUT);
            if(tpdu.equals("7000030000")){
                 util.toLog("BankOps.annulment... CRYPTO ");
                request_channel.send_crypto(msg, header_msg);
                 msg1 = request_channel.receive();
            } else{
                 util.toLog("BankOps.annulment... NORMAL ");
                request_channel.send_trama(msg);
                msg1 = request_channel.receive();
            }
           
        } catch (ISOException | IOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg1 = response;
        }
       
        return msg1;
    }
     
      /**
       * Mirrors advice for closing-trailer frames.
       */
      public ISOMsg cierre_trailer(byte[] msg, String tpdu) {
        ISOMsg msg1;
        try {
            PackagerAdm padm = new PackagerAdm();
            GenericPackager gp = padm.getCCRPackager();
            MsChannel request_channel = new MsChannel(server, port, gp, header_msg, Configurator.COMPRA_TIMEOUT);
             if(tpdu.equals("7000030000")){
                 util.toLog("BankOps.cierre_trailer... CRYPTO ");
                request_channel.send_crypto(msg, header_msg);
                 msg1 = request_channel.receive();
            } else{
                 util.toLog("BankOps.cierre_trailer... NORMAL ");
                request_channel.send_trama(msg);
                 msg1 = request_channel.receive();
            }
          
        } catch (ISOException | IOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg1 = response;
        }
       
        return msg1;
    }
    
     /**
      * Byte-array counterpart of batch_upload. It sends the frame as given, with no field
      * rewriting.
      */
     public ISOMsg batch_upload(byte[] msg, String tpdu) {
        ISOMsg msg1;
        try {
            PackagerAdm padm = new PackagerAdm();
            GenericPackager gp = padm.getCCRPackager();
            MsChannel request_channel = new MsChannel(server, port, gp, header_msg, Configurator.COMPRA_TIMEOUT);
             if(tpdu.equals("7000030000")){
                util.toLog("BankOps.batch_upload... CRYPTO ");
                request_channel.send_crypto(msg, header_msg);
                msg1 = request_channel.receive();
            } else{
                 util.toLog("BankOps.batch_upload... NORMAL ");
                request_channel.send_trama(msg);
                msg1 = request_channel.receive();
            }
    
        } catch (ISOException | IOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg1 = response;
        }
       return msg1;
    }
     
     /**
      * Uses GENERAL_TIMEOUT. Only the crypto path sends anything and returns the reply directly.
      * Any other tpdu just logs, and the method returns the shared response field without any
      * network exchange, which is also the result on failure.
      */
     public ISOMsg test(byte[] msg, String tpdu) {
        
        try {
            PackagerAdm padm = new PackagerAdm();
            GenericPackager gp = padm.getCCRPackager();
            MsChannel request_channel = new MsChannel(server, port, gp, header_msg, Configurator.GENERAL_TIMEOUT);
             if(tpdu.equals("7000030000")){
                 util.toLog("BankOps.test... CRYPTO ");
              request_channel.send_crypto(msg, header_msg);
               
              return  request_channel.receive();
            } else{
                 util.toLog("BankOps.test... NORMAL ");
            }
           
        } catch (ISOException | IOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            
        }
       
        return response;
    }
    
      /**
       * The crypto path sends the raw frame. The other path unpacks the bytes with the same
       * packager and routes them through requestISO with timeout 0, which applies the
       * SEND_FUNCTION check and the purchase handling. The channel built first goes unused on that
       * path, because requestISO opens its own.
       */
      public ISOMsg gestion_tecnico(byte[] msg, String tpdu) {
        ISOMsg msg1;
        try {
            
            PackagerAdm padm = new PackagerAdm();
            MsChannel request_channel = new MsChannel(server, port, padm.getCCRPackager(), header_msg, Configurator.GENERAL_TIMEOUT);
           if(tpdu.equals("7000030000")){
               util.toLog("LibOps.gestion_tecnico... CRYPTO ");
                 request_channel.send_crypto(msg, header_msg);
                msg1 = request_channel.receive();
            } else {
               util.toLog("LibOps.gestion_tecnico... NORMAL ");
                ISOMsg iso = new ISOMsg();
                // The unpacked message is marked incoming before unpacking, the same way send
                // prepares its message.
                iso.setDirection(ISOMsg.INCOMING);
                iso.setPackager(padm.getCCRPackager());
                 iso.unpack(msg);
               response = requestISO(iso, 0);
               msg1 = null;
                if(response != null && response.isIncoming()){
                    msg1 = response ;
                }    
            }  
        } catch (ISOException | IOException ex) {
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            msg1 = response;
        }
        
        return msg1;
    }
    
    /**
     * Unpacks the frame and sends it through requestISO with the caller's timeout. It returns null
     * when the reply is not incoming. A non-timeout IOException, such as no connection, is
     * rethrown as an ISOException. The SocketTimeoutException clause must precede the IOException
     * one because it is a subclass.
     */
    public ISOMsg send(byte[] msg, int time) throws  ISOException, IOException, java.net.SocketTimeoutException {
        ISOMsg msg1 = null;
        try {    
            util.toLog("BankOps.send NO CRYPTO... msg: " + ISOUtil.hexString(msg));
            PackagerAdm padm = new PackagerAdm();
            ISOMsg iso = new ISOMsg();
            iso.setDirection(ISOMsg.INCOMING);
            iso.setPackager(padm.getCCRPackager());
            iso.unpack(msg);
            if (Configurator.LOG_ISO_FLAG) {
                iso.dump(System.out, "ISO-");
            }
            response = requestISO(iso, time);
            if(response != null && response.isIncoming()){
                msg1 = response;
            }
        } catch (ISOException exp) {
            util.toDebug("Bankops.requestISO.ISOException: General ISOException");
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, exp);
            throw new ISOException("Bankops.requestISO.ISOException: No response -NC ");
        } catch (SocketTimeoutException exp) {
            util.toDebug("Bankops.requestISO.IOException: General SocketTimeoutException");
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, exp);
            throw new java.net.SocketTimeoutException("Bankops.requestISO.IOException: No response - TO ");
        } catch (IOException ex) {
            util.toDebug("Bankops.requestISO.ISOException: General IOException");
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
            throw new ISOException("Bankops.requestISO.ISOException: No response -NC ");
        }
        return msg1;
    }
    
    /**
     * Sends a raw frame on the crypto path with GENERAL_TIMEOUT after the SEND_FUNCTION and
     * connection checks. The reply is stored in the shared field and returned. When SEND_FUNCTION
     * is false, the previous field value is returned untouched. The no-connection IOException
     * propagates unchanged.
     */
    public ISOMsg send_crypto(byte[] msg) throws ISOException, SocketTimeoutException, IOException{
        try {
            if (Build.VERSION.SDK_INT > 8) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
             PackagerAdm padm = new PackagerAdm();
           
            MsChannel request_channel = new MsChannel(server, port, padm.getCCRPackager(), header_msg, Configurator.GENERAL_TIMEOUT);
           if (Configurator.SEND_FUNCTION) {
                if (request_channel.isConnected()) {
                    util.toLog("LibOps.send_crypto... CRYPTO ");
                    request_channel.send_crypto(msg, header_msg);
                    response = request_channel.receive();
                } else {
                    util.toDebug("Bankops.send_crypto.IOException: No connection ");
                    throw new java.io.IOException("Bankops.send_crypto.IOException: No connection ");
                }
            }
        } catch (ISOException exp) {
            util.toDebug("Bankops.send_crypto.ISOException: General ISOException");
            throw new ISOException("Bankops.send_crypto.ISOException: No response -NC ");
        } catch (SocketTimeoutException exp) {
            util.toDebug("Bankops.send_crypto.IOException: General IOException");
            throw new java.net.SocketTimeoutException("Bankops.send_crypto.IOException: No response - TO ");
        } 
        return response;
    }
    
    /**
     * Like send_crypto(byte[]), but under the Android SAX driver it marks the reference row "TO"
     * right after sending and before receiving. Unlike requestISO, it does not wait first.
     */
    public ISOMsg send_crypto(byte[] msg, String reference) throws ISOException, SocketTimeoutException, IOException {
        try {
            if (Build.VERSION.SDK_INT > 8) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            PackagerAdm padm = new PackagerAdm();
            
            MsChannel request_channel = new MsChannel(server, port, padm.getCCRPackager(), header_msg, Configurator.GENERAL_TIMEOUT);
           if (Configurator.SEND_FUNCTION) {
                if (request_channel.isConnected()) {
                    util.toLog("LibOps.send_crypto... CRYPTO - reference = " + reference);
                    request_channel.send_crypto(msg, header_msg);
                    if (Configurator.XML_SAX_DRIVER.equals(Configurator.SAX_DRIVER_ANDROID)) {
                        util.toDebug("LIB----> update_reverso - REFERENCE=" + reference);
                        update_reverso(reference);
                    }
                    response = request_channel.receive();
                } else {
                    util.toDebug("Bankops.send_crypto.IOException: No connection [1]");
                    throw new java.io.IOException("Bankops.send_crypto.IOException: No connection [1]");
                }
            }
        } catch (ISOException exp) {
            util.toDebug("Bankops.requestISO.ISOException: General ISOException");
            throw new ISOException("Bankops.requestISO.ISOException: No response -NC ");
        } catch (SocketTimeoutException exp) {
            util.toDebug("Bankops.requestISO.IOException: General IOException");
            throw new java.net.SocketTimeoutException("Bankops.requestISO.IOException: No response - TO ");
        } 
        return response;
    }
    
    /**
     * Opens the database at DB_APP_PATH for each call and sets Response_Code to "TO" on rows whose
     * Reference equals reference. No match updates zero rows. Any exception is logged and not
     * rethrown, so callers cannot tell that the update failed. The finally block closes the
     * database whenever it was opened.
     */
    public void update_reverso(String reference){
        SQLiteDatabase db = null;
        try {
            long startTime = System.currentTimeMillis();
            util.toDebug("LIB---->Before Update!!!");
            db = SQLiteDatabase.openDatabase(Configurator.DB_APP_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            ContentValues cv = new ContentValues();
            cv.put("Response_Code", "TO");
            String[] args = {reference};
            // The table name is quoted because TRANSACTION is an SQLite keyword. The reference is
            // bound to the placeholder instead of being concatenated into the SQL.
            int rows = db.update("\"transaction\"", cv, "Reference =?", args);
            util.toDebug("LIB---->Table transaction Updated Successfully!!! - rows = " + rows);
            long endTime = System.currentTimeMillis();
            util.toDebug("TIEMPO update_reverso----> " + (endTime - startTime));
        } catch(Exception ex){
            util.toDebug("LIB---->Exception on update_reverso: updating database!!!");
            Logger.getLogger(BankOps.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    } 
   
}
