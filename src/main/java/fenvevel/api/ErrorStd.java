/*
 * Builds an error reply for one transaction and turns it into a JSON string. The three
 * constructors fill the same string fields from an ISOMsg, from separate strings or from a JSON
 * request. getErrorStd then writes every field under fixed keys. A field that a constructor does
 * not set keeps its empty-string start value.
 */
package fenvevel.api;

import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOMsg;

import org.json.simple.JSONObject;

public class ErrorStd {

    /**
     * All fields start as empty strings. codigo_autorizacion and tipo_tarjeta are set only by the
     * JSON constructor, so the other two constructors leave them empty in the output.
     */
    private String mensaje = "", code = "", monto = "", terminal = "", ref = "", fecha = "", hora = "",reverso = "", pan = "", card_type = "",lote = "", trace = "", codigo_autorizacion = "", tipo_tarjeta = "";
    private ccrUtilFormat util = new ccrUtilFormat();

    /**
     * Takes code before mensaje, the opposite order from the eleven-argument constructor. Amount,
     * time, date, terminal, reference, card number and trace come from ISO fields 4, 12, 13, 41,
     * 62, 2 and 11 through getValueNotNull. lote and reverso come from the caller.
     */
    public ErrorStd(String code,String mensaje,ISOMsg iso,String reverso,String lote){
        this.mensaje = mensaje;
        this.code = code;
        this.reverso = reverso;
        this.monto = ccrUtilFormat.getValueNotNull(iso,"4");
        this.hora = ccrUtilFormat.getValueNotNull(iso,"12");
        this.fecha = ccrUtilFormat.getValueNotNull(iso,"13");
        this.terminal = ccrUtilFormat.getValueNotNull(iso,"41");
        this.ref = ccrUtilFormat.getValueNotNull(iso,"62");
        this.pan = ccrUtilFormat.getValueNotNull(iso,"2");
        this.lote =lote;
        this.trace = ccrUtilFormat.getValueNotNull(iso,"11");
       }
    
    /**
     * Stores the arguments as given, with no null handling. Here mensaje comes first, while the
     * other constructors take code first.
     */
    public ErrorStd(String mensaje,String code,String monto,String terminal,String ref,String fecha, String hora, String reverso,String pan, String lote, String trace){
        this.mensaje = mensaje;
        this.code = code;
        this.monto = monto;
        this.terminal = terminal;
        this.ref = ref;
        this.fecha = fecha;
        this.hora = hora;
        this.reverso = reverso;
        this.pan = pan;
        this.lote =lote;
        this.trace = trace;
       }
    

    
     /**
      * Reads from a JSON request. Each value is cast to String, so a non-string value under one of
      * these keys throws ClassCastException. reverso is never set here and stays empty.
      */
     public ErrorStd(String code,String mensaje,JSONObject input){
        this.mensaje = mensaje;
        this.code = code;
        // monto is set only when its key exists, and it goes through amountFormat before
        // getValueNotNull.
        if(input.containsKey("monto")){
            this.monto = ccrUtilFormat.getValueNotNull(ccrUtilFormat.amountFormat(input.get("monto")));
        }

        this.hora = ccrUtilFormat.getValueNotNull((String)input.get("hora"));
        this.fecha = ccrUtilFormat.getValueNotNull((String)input.get("fecha"));
        if(input.containsKey("numTerminal")){
            this.terminal = ccrUtilFormat.getValueNotNull((String)input.get("numTerminal"));
        }
        // This check runs after the numTerminal check, so when both keys are present the terminal
        // value wins.
        if(input.containsKey("terminal")){
            this.terminal = ccrUtilFormat.getValueNotNull((String)input.get("terminal"));

        }
        this.ref = ccrUtilFormat.getValueNotNull((String)input.get("reference"));
        if(input.containsKey("nuTarjeta")){

            this.pan = ccrUtilFormat.getValueNotNull((String)input.get("nuTarjeta"));
        }
        // In the same way, tarjeta overrides nuTarjeta when both are present.
        if(input.containsKey("tarjeta")){
            this.pan = ccrUtilFormat.getValueNotNull((String)input.get("tarjeta"));
        }
        if(input.containsKey("codigo_autorizacion")){
            this.codigo_autorizacion = ccrUtilFormat.getValueNotNull((String)input.get("codigo_autorizacion"));
        }
        this.lote = ccrUtilFormat.getValueNotNull((String)input.get("lote"));
        this.trace = ccrUtilFormat.getValueNotNull((String)input.get("trace"));
        this.tipo_tarjeta = ccrUtilFormat.getValueNotNull((String)input.get("tipo_tarjeta"));
    }
    
    
    
    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }
    
 /**
  * mti is a single space, and batch_json gets that same space. The card number goes through
  * formatPANtoPOS instead of being written raw. The reverso string is written under reverso_json
  * unchanged.
  */
 public String getErrorStd(){
     JSONObject output = new JSONObject();
     String mti = " ";
     output.put("mti", mti);
     output.put("lote",this.lote);
     output.put("tarjeta",ccrUtilFormat.formatPANtoPOS(this.pan));
     output.put("monto",this.monto);
     output.put("terminal",this.terminal);
     output.put("trace",this.trace);
     output.put("tipo_tarjeta", this.tipo_tarjeta);
     output.put("ref",this.ref);
     output.put("fecha",this.fecha);
     output.put("hora", this.hora);
     output.put("desc_respuesta", this.mensaje);
     output.put("codigo_respuesta", this.code);
     output.put("codigo_autorizacion", this.codigo_autorizacion);
     output.put("batch_json", mti);
     output.put("reverso_json", this.reverso);
     return output.toJSONString();
 }
}
