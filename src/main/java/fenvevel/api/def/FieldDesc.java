/*
 * Holds one map that gives each message field number two texts: a readable Spanish label under the
 * bare two-digit key, and a snake-case alias under the same key prefixed with "A". The constructor
 * fills the map once. The two getters read it with different key forms, but callers pass the bare
 * number to both.
 */
package fenvevel.api.def;

import fenvevel.api.util.ccrUtilFormat;

import java.util.HashMap;

public class FieldDesc {
    /**
     * Labels and aliases share this one map, so "39" and "A39" are separate entries, and a new
     * field needs both puts to be found by both getters.
     */
    public HashMap<String, String> fields;
    
    public FieldDesc(){
        fields = new HashMap<String,String>();
        fields.put("03", "C\u00f3digo de proceso");
        fields.put("04", "Monto");
        fields.put("11", "Trace");
        fields.put("12", "Hora local");
        fields.put("13", "Fecha local");
        fields.put("22", "Modo ingreso POS");
        fields.put("23", "Card Sequence Number");
        fields.put("24", "NII");
        fields.put("25", "C\u00f3digo condici\u00f3n POS");        
        fields.put("32", "C\u00f3digo adquiriente");
        fields.put("37", "RRN");
        fields.put("38", "C\u00f3digo de autorizaci\u00f3n");
        fields.put("39", "C\u00f3digo de respuesta");
        fields.put("40", "Serial de terminal");
        fields.put("41", "N\u00famero terminal");
        fields.put("42", "N\u00famero del afiliado");
        // Field 45 has a label but no "A45" alias, so getAlias("45") yields null.
        fields.put("45", "Track 1");
        fields.put("47", "Versi\u00f3n de aplicaci\u00f3n");
        fields.put("49", "C\u00f3digo de moneda");
        fields.put("54", "Monto de consulta de saldo");
        fields.put("55", "Data chip");
        fields.put("56", "Literal Moneda");
        fields.put("60", "N\u00famero de Lote");
        fields.put("61", "Fidelizaci\u00f3n");
        fields.put("62", "Referencia");
        fields.put("63", "KSN / Lote");
                
        fields.put("A03", "codigo_proceso");
        fields.put("A04", "monto");
        fields.put("A11", "trace");
        fields.put("A12", "hora");
        fields.put("A13", "fecha");
        fields.put("A22", "modo_ingreso_POS");
        fields.put("A23", "card_sequence_number");
        fields.put("A24", "nii");
        fields.put("A25", "codigo_condicion_POS");        
        fields.put("A32", "codigo_adquiriente");
        fields.put("A37", "rrn");
        fields.put("A38", "codigo_autorizacion");
        fields.put("A39", "codigo_respuesta");
        fields.put("A40", "serial_terminal");
        fields.put("A41", "terminal");
        fields.put("A42", "afiliado");
        fields.put("A47", "version");
        fields.put("A49", "codigo_moneda");
        fields.put("A54", "monto_consulta_saldo");
        fields.put("A55", "data");
        fields.put("A56", "literal_moneda");
        // Both A60 and A63 map to "lote", so an alias alone does not tell those two fields apart.
        fields.put("A60", "lote");
        fields.put("A61", "fidelizacion");
        fields.put("A62", "referencia");
        fields.put("A63", "lote");
    }
    
    /**
     * Looks up the label under the bare key and returns it after passing it through
     * ccrUtilFormat.stripAccents.
     */
    public String getDesc(String field){
        return ccrUtilFormat.stripAccents(fields.get(field));
    }
    
    public String getAlias(String field){
        String result = " ";
        try{
           // Prefixes "A" to the number, so getAlias("39") looks up "A39" and returns
           // "codigo_respuesta"; HashMap.get returns null for an absent key instead of throwing,
           // so a field without an alias yields null.
           result = fields.get("A" + field);
        } catch (Exception e){
            try{
               result = fields.get(field); 
            } catch (Exception e2){
               result = " ";
            }            
        }        
        return result;
    }
    
}
