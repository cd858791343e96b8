package fenvevel.api;

import fenvevel.api.util.PackagerAdm;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The JSON a POS app hands the library in the tests, and a reader for the messages it builds.
 */
public class Samples {

    public static final String PACKAGER = "src/main/resources/packager/fenvevel.xml";

    /** A chip card's data as the EMV kernel gives it (tags 57 and 5A carry the card). */
    public static final String CHIP_TLV = tlv("9F26", "1122334455667788") + tlv("9F27", "80")
            + tlv("9F10", "06010A03A00000") + tlv("9F37", "AABBCCDD") + tlv("9F36", "0001")
            + tlv("95", "0000000000") + tlv("9A", "261217") + tlv("9C", "00") + tlv("9F02", "000000001550")
            + tlv("5F2A", "0937") + tlv("82", "1980") + tlv("9F1A", "0862") + tlv("9F34", "420300")
            + tlv("9F33", "E0F8C8") + tlv("9F03", "000000000000") + tlv("84", "A0000000031010") + tlv("9F35", "22")
            + tlv("57", "4111111111111111D2512101000000000F") + tlv("5A", "4111111111111111") + tlv("5F34", "01")
            + tlv("9F6E", "2080000030300000");

    public static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    public static String config(String server, int port, String crypto) {
        return "{\"PACKAGER_PATH\":\"" + PACKAGER + "\",\"XML_SAX_DRIVER\":\"SANDBOX\","
                + "\"SERVER_NAME\":\"" + server + "\",\"SERVER_PORT\":\"" + port + "\","
                + "\"ADVICE_TIMEOUT_CLOSE\":\"1000\",\"ADVICE_ATTEMPTS\":\"2\",\"ADVICE_TIMEOUT_INIT\":\"1000\","
                + "\"REVERSE_ATTEMPTS\":\"2\",\"REVERSE_TIMEOUT_CLOSE\":\"800\",\"REVERSE_TIMEOUT_INIT\":\"800\","
                + "\"UPDATE_REVERSE_TO\":\"10\",\"LOG_DEV_FLAG\":\"false\",\"DB_APP_PATH\":\"none\","
                + "\"LITERAL_CURRENCY\":\"Bs.\",\"CRYPTO\":\"" + crypto + "\","
                + "\"TPDU\":\"" + ("true".equals(crypto) ? "7000030000" : "6000030000") + "\"}";
    }

    /** A chip credit sale without PIN, as the POS sends it to msj_compra. */
    public static JSONObject sale() {
        return parse("{\"accountType\":\"3\",\"tlv\":\"" + CHIP_TLV + "\",\"nuTarjeta\":\"4111111111111111\","
                + "\"entry_mode\":\"051\",\"fechven\":\"1225\",\"tipo_tarjeta\":\"Visa\",\"serialPos\":\"P30212345678\","
                + "\"pb\":\"00\",\"monto\":\"15.50\",\"trace\":\"000123\",\"codAdquiriente\":\"441132\","
                + "\"numTerminal\":\"00002022\",\"numAfiliado\":\"0010000009\",\"version\":\"PGS0040102\","
                + "\"cedulaCliente\":\"12345678\",\"reference\":\"000233\",\"ksn\":\"FFFF9876543210E00001\","
                + "\"lote\":\"2\"}");
    }

    /** The template JSON of the admin messages (test, cierre, trailer, estadistico). */
    public static JSONObject template() {
        return parse("{\"lote\":\"2\",\"trace_trailer\":\"000009\",\"fields\":[{\"id\":\"11\",\"value\":\"000001\"},"
                + "{\"id\":\"41\",\"value\":\"00002022\"},{\"id\":\"42\",\"value\":\"0010000009     \"},"
                + "{\"id\":\"60\",\"value\":\"000002\"}]}");
    }

    /** What the POS hands LibOps.compra for a message msj_compra built from sale. */
    public static JSONObject saleRequest(String builderOutput, JSONObject sale) {
        JSONObject req = parse(builderOutput);
        req.put("msg_original", req.get("msg"));
        for (String key : new String[]{"reference", "lote", "trace", "tipo_tarjeta", "monto", "entry_mode", "pb"}) {
            req.put(key, sale.get(key));
        }
        req.put("tarjeta", sale.get("nuTarjeta"));
        req.put("terminal", sale.get("numTerminal"));
        return req;
    }

    public static JSONObject parse(String json) {
        try {
            return (JSONObject) new JSONParser().parse(json);
        } catch (Exception e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** Unpacks the "msg" of a builder's output with the packager file. */
    public static ISOMsg unpack(String builderOutput) throws Exception {
        ISOMsg m = new ISOMsg();
        m.setPackager(new PackagerAdm().getCCRPackager());
        m.unpack(ISOUtil.hex2byte((String) parse(builderOutput).get("msg")));
        return m;
    }
}
