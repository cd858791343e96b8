/*
 * Maps host response codes to uppercase Spanish messages for display. The constructor fills the
 * map once, and getDescription reads it, falling back to a fixed text for codes it does not hold.
 */
package fenvevel.api.def;

import java.util.HashMap;

public class ResponseCode {
    /**
     * Besides two-digit codes, the keys include the "_V"-suffixed variants "46_V" and "78_V" and
     * the non-numeric "XX", "TO" and "NC", so callers must pass the exact key form.
     */
    public HashMap<String, String> codes;
    
    public ResponseCode()
    {
        codes = new HashMap<String, String>();
        codes.put("00", "APROBADO");
        codes.put("01", "LLAMAR AL BANCO");
        codes.put("02", "CONTACTE AL BANCO");
        codes.put("03", "COMERCIO INVALIDO");
        codes.put("04", "RETENER Y LLAMAR");
        codes.put("05", "NEGADA");
        codes.put("08", "EMISOR NO RESPONDE");
        codes.put("12", "TRANSACCION INVALIDA");
        codes.put("13", "MONTO INVALIDO");
        codes.put("14", "TARJETA INVALIDA");
        codes.put("19", "TRATE DE NUEVO");
        codes.put("37", "NO SE REQUIERE ACTUALIZAR PARAMETROS");
        codes.put("41", "RETENER Y LLAMAR");
        codes.put("43", "RETENGA Y LLAME");
        // Only the suffixed "46_V" key exists, so a plain "46" gets the fallback text.
        codes.put("46_V", "CUENTA CERRADA");
        codes.put("48", "IMPOSIBLE PROCESAR");
        codes.put("51", "RECHAZADA");
        codes.put("54", "TARJETA VENCIDA");
        codes.put("55", "CLAVE INVALIDA");
        codes.put("56", "TARJETA NO EXISTE");
        codes.put("57", "TRANSACCION NO PERMITIDA A TARJETAHABIENTE");
        codes.put("58", "TRANSACCION NO PERMITIDA");
        codes.put("61", "EXCEDE LIMITE DIARIO");
        codes.put("62", "TARJETA RESTRINGIDA");
        codes.put("67", "RETENGA Y LLAME");
        codes.put("68", "EMISOR NO RESPONDE");
        codes.put("75", "TARJETA BLOQUEADA");
        codes.put("76", "CUENTA INVALIDA");
        codes.put("77", "TRANSACCION INVALIDA");
        codes.put("78", "CUENTA INVALIDA");
        // "78" and "78_V" are separate entries with different messages.
        codes.put("78_V", "TARJETA BLOQUEADA");

        codes.put("80", "DATO INVALIDO");
        codes.put("82", "DATO INVALIDO"); 

        codes.put("85", "NO APROBADO");
        codes.put("86", "NEGADA");
        codes.put("87", "ERROR EN LLAVE");
        codes.put("88", "NEGADA");
        codes.put("91", "EMISOR NO ACTIVO");
        codes.put("92", "EMISOR INVALIDO");
        codes.put("94", "NEGADA");
        codes.put("95", "SOLO CIERRE **INDICA DESCUADRE**");
        codes.put("96", "EMISOR NO ACTIVO");
        codes.put("98", "SOLO ANULACION ** APROBADA **");
        codes.put("99", "NEGADA");
        codes.put("XX", "TRANS. FALLIDA");
        // "TO" and "NC" give the same text.
        codes.put("TO", "HOST NO RESPONDE");
        codes.put("NC", "HOST NO RESPONDE");
    
    }
    
    public String getDescription(String code)
    {
        String result = "Sin descripcion";
        // The containsKey check guards the lookup: an unknown code, or null, which a HashMap also
        // reports as absent, returns "Sin descripcion". For example, "51" gives "RECHAZADA" and
        // "46" gives "Sin descripcion".
        if (codes.containsKey(code))
        {
            result =  codes.get(code);
        }
        return result;
    
    }
    
}
