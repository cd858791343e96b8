/*
 * Builds each ISO 8583 request with a msj_* method of LibOps from Samples' JSON, and unpacks the
 * result through Samples.unpack to check the fields the code set. configure builds a LibOps before
 * each test; no test opens a connection, since only builders are called. The constructor sets
 * static Configurator values such as NII and the log flags, so the LibOps built last decides what
 * every instance packs. Error cases come back as JSON with a "codigo_respuesta" in place of a
 * message.
 */
package fenvevel.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fenvevel.api.def.Configurator;
import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Each msj_* builder through LibOps, as a POS app calls it: the message it gives unpacks, through
 * the packager file, to the fields the code set.
 */
public class LibOpsBuildersTest {

    private LibOps ops;

    @Before
    public void configure() {
        ops = new LibOps(Samples.config("127.0.0.1", 1, "false"));
    }

    /**
     * Changes the given JSON itself and returns its text.
     */
    private static String with(JSONObject json, String key, String value) {
        json.put(key, value);
        return json.toJSONString();
    }

    @Test
    public void configurationTakesTheNiiFromTheTpdu() throws Exception {
        // The NII comes from the TPDU's destination part. "60 0004 0000" gives "004", where the
        // default "60 0003 0000" gives the "003" seen in field 24 in other tests.
        new LibOps(Samples.config("127.0.0.1", 1, "false").replace("6000030000", "6000040000")
                .replace("\"LOG_DEV_FLAG\":\"false\"", "\"LOG_DEV_FLAG\":\"false\",\"LOG_ISO_FLAG\":\"true\""));
        assertEquals("004", Configurator.NII);
        // Each log flag reads its own key, and takes LOG_DEV_FLAG's value when it is missing.
        assertTrue(Configurator.LOG_ISO_FLAG);
        assertFalse(Configurator.LOG_DEBUG_FLAG);
        // ops was built before this constructor ran, yet it packs "004", because Configurator is
        // static.
        assertEquals("004", Samples.unpack(ops.msj_cierre(Samples.template().toJSONString())).getValue(24));
    }

    @Test
    public void testMessages() throws Exception {
        ISOMsg test = Samples.unpack(ops.msj_test(Samples.template().toJSONString()));
        assertEquals("0800", test.getMTI());
        // The echo test uses processing code 990000 and the EMV echo test uses 990001.
        assertEquals("990000", test.getValue(3));
        assertEquals("Bs.", test.getValue(56));
        assertEquals("00002022", test.getValue(41));
        assertEquals("990001", Samples.unpack(ops.msj_test_emv(Samples.template().toJSONString())).getValue(3));
    }

    @Test
    public void chipCreditSaleWithoutPin() throws Exception {
        String out = ops.msj_compra(Samples.sale().toJSONString());
        JSONObject json = Samples.parse(out);
        ISOMsg m = Samples.unpack(out);
        // "msg" is the hex form of "msg_l" bytes, rounded up to a whole 8-byte block. For example,
        // msg_l 100 gives 200 hex digits, and 200 % 16 = 8, so 8 more give 208.
        assertEquals(Integer.parseInt((String) json.get("msg_l")) * 2 + (16 - Integer.parseInt((String) json.get("msg_l")) * 2 % 16) % 16,
                ((String) json.get("msg")).length());
        assertEquals("0200", m.getMTI());
        assertEquals("003000", m.getValue(3));
        assertEquals("000000001550", m.getValue(4));
        assertEquals("2512", m.getValue(14));
        assertEquals("001", m.getValue(23));
        assertEquals("4111111111111111=2512101000000000", m.getValue(35));
        assertEquals("    0012345678", m.getValue(48));
        // Without "pb" there is no PIN block, and field 57.4 holds "060" only for this credit
        // sale.
        assertNull(m.getValue(52));
        assertEquals("060", m.getValue("57.4"));
        assertEquals("000002", m.getValue(63));
        String fld55 = ISOUtil.hexString((byte[]) m.getValue(55));
        // getTagValue gives "" for an absent tag, so 9F6E and 5A have been taken out of field 55
        // while 9F1E is kept.
        assertEquals(ISOUtil.hexString("12345678".getBytes()), ccrUtilFormat.getTagValue(fld55, "9F1E"));
        assertEquals("", ccrUtilFormat.getTagValue(fld55, "9F6E"));
        assertEquals("", ccrUtilFormat.getTagValue(fld55, "5A"));
    }

    @Test
    public void debitSaleWithPinCarriesPinBlockAndKsn() throws Exception {
        JSONObject sale = Samples.sale();
        // With accountType "1" the processing code becomes 001000, and "pb" goes into field 52 as
        // bytes.
        sale.put("accountType", "1");
        ISOMsg m = Samples.unpack(ops.msj_compra(with(sale, "pb", "1122334455667788")));
        assertEquals("001000", m.getValue(3));
        assertArrayEquals(ISOUtil.hex2byte("1122334455667788"), (byte[]) m.getValue(52));
        // Field 63 is the 20-digit KSN followed by the "000002" that a sale without a PIN carries
        // alone.
        assertEquals("FFFF9876543210E00001000002", m.getValue(63));
        assertNull(m.getValue("57.4"));
    }

    @Test
    public void contactlessSaleKeeps9F6EOutsideVisa() throws Exception {
        JSONObject sale = Samples.sale();
        // A contactless Mastercard sale keeps tag 9F6E and adds "00" to field 48.
        sale.put("entry_mode", "071");
        ISOMsg m = Samples.unpack(ops.msj_compra(with(sale, "tipo_tarjeta", "Mastercard")));
        String fld55 = ISOUtil.hexString((byte[]) m.getValue(55));
        assertEquals("2080000030300000", ccrUtilFormat.getTagValue(fld55, "9F6E"));
        assertEquals("    0012345678" + "00", m.getValue(48));
    }

    @Test
    public void stripeAndManualSalesCarryNoChipData() throws Exception {
        JSONObject stripe = Samples.sale();
        // Entry mode 901 sends "tlv" as field 35 and "track1" as field 45, with no field 55.
        stripe.put("entry_mode", "901");
        stripe.put("track1", "B4111111111111111^CLIENTE^2512101");
        ISOMsg s = Samples.unpack(ops.msj_compra(with(stripe, "tlv", "4111111111111111=2512101")));
        assertEquals("4111111111111111=2512101", s.getValue(35));
        assertEquals("B4111111111111111^CLIENTE^2512101", s.getValue(45));
        assertNull(s.getValue(55));

        JSONObject manual = Samples.sale();
        // Entry mode 011 sends the card number in field 2 and puts the CVV at the start of field
        // 48, in place of the leading spaces.
        manual.put("entry_mode", "011");
        ISOMsg m = Samples.unpack(ops.msj_compra(with(manual, "cvv", "123")));
        assertEquals("4111111111111111", m.getValue(2));
        assertEquals("01230012345678", m.getValue(48));
        assertNull(m.getValue(35));
        assertNull(m.getValue(55));
    }

    @Test
    public void saleErrors() {
        // An empty "lote" gives "PL", and text that is not JSON gives "NC".
        JSONObject noLote = Samples.parse(ops.msj_compra(with(Samples.sale(), "lote", "")));
        assertEquals("PL", noLote.get("codigo_respuesta"));
        assertEquals("NC", Samples.parse(ops.msj_compra("{not json")).get("codigo_respuesta"));
        // A terminal number longer than field 41 can't be packed.
        assertEquals("NC", Samples.parse(ops.msj_reverso(with(Samples.sale(), "numTerminal", "000020221"))).get("codigo_respuesta"));
    }

    @Test
    public void reversal() throws Exception {
        // The reversal sends the card number in field 2 rather than track 2, drops field 48, and
        // sets tag 9F5B to "00".
        ISOMsg m = Samples.unpack(ops.msj_reverso(Samples.sale().toJSONString()));
        assertEquals("0400", m.getMTI());
        assertEquals("4111111111111111", m.getValue(2));
        assertNull(m.getValue(35));
        assertNull(m.getValue(48));
        assertEquals("000002", m.getValue(63));
        assertEquals("00", ccrUtilFormat.getTagValue(ISOUtil.hexString((byte[]) m.getValue(55)), "9F5B"));
    }

    @Test
    public void advice() throws Exception {
        JSONObject advice = Samples.template();
        advice.put("pcode", "233000");
        advice.put("fld35", "4111111111111111=2512101");
        advice.put("tlv", "9F10020102");
        advice.put("lote", "3");
        // The card number is taken from "fld35". The tags 9F27 (value 40) and 9F5B (value 00) are
        // appended after the given TLV, and "lote" 3 is padded to "000003" in field 63.
        ISOMsg m = Samples.unpack(ops.msj_advice(advice.toJSONString()));
        assertEquals("0220", m.getMTI());
        assertEquals("4111111111111111", m.getValue(2));
        assertEquals("233000", m.getValue(3));
        assertEquals("9F100201029F2701409F5B0100", ISOUtil.hexString((byte[]) m.getValue(55)));
        assertEquals("000003", m.getValue(63));
    }

    @Test
    public void closingTrailerAndStatistics() throws Exception {
        ISOMsg cierre = Samples.unpack(ops.msj_cierre(Samples.template().toJSONString()));
        assertEquals("0500", cierre.getMTI());
        assertEquals("920000", cierre.getValue(3));
        // The closing is a 0500 with 920000 and the configured NII in field 24.
        assertEquals("003", cierre.getValue(24));

        ISOMsg trailer = Samples.unpack(ops.msj_cierre_trailer(Samples.template().toJSONString()));
        assertEquals("960000", trailer.getValue(3));
        assertEquals("000009", trailer.getValue(11));

        JSONObject stats = Samples.template();
        // The statistics message is built from id/value pairs, with id "0" as the MTI.
        stats.put("fields", Samples.parse("{\"f\":[{\"id\":\"0\",\"value\":\"0800\"},{\"id\":\"3\",\"value\":\"910000\"},"
                + "{\"id\":\"11\",\"value\":\"000004\"}]}").get("f"));
        ISOMsg est = Samples.unpack(ops.msj_estadistico(stats.toJSONString()));
        assertEquals("0800", est.getMTI());
        assertEquals("910000", est.getValue(3));
        assertEquals("003", est.getValue(24));
    }

    @Test
    public void technicalManagementRecord() throws Exception {
        JSONObject gt = Samples.parse("{\"trace\":\"000010\",\"num_terminal\":\"00002022\",\"num_afiliado\":\"0010000009\","
                + "\"version_app\":\"PGS0040102\",\"57.1\":\"021\",\"serial_terminal\":\"P30212345678\",\"57.3\":\"050\","
                + "\"id_tecnico\":\"42\",\"papel\":\"1\",\"permite_credito\":\"1\",\"afiliado_credito\":\"0010000009\","
                + "\"terminal_credito\":\"00002022\",\"permite_debito\":\"0\",\"afiliado_debito\":\"0000000000\","
                + "\"terminal_debito\":\"00000000\",\"permite_amex\":\"0\",\"afiliado_amex\":\"0000000000\","
                + "\"terminal_amex\":\"00000000\",\"banco\":\"BANCO\",\"comercio\":\"TIENDA\",\"localidad\":\"CARACAS\","
                + "\"rif\":\"J123456789\",\"tipo_afiliado\":\"comercio\",\"tipo_comunicacion\":\"1\","
                + "\"serial_pinpad\":\"P30212345678\",\"tipo_pinpad\":\"1\",\"recarga\":\"1\",\"cheque\":\"0\","
                + "\"fidelizacion\":\"0\",\"gestion\":\"1\"}");
        ISOMsg m = Samples.unpack(ops.msj_gestion_tecnico(gt.toJSONString()));
        assertEquals("910100", m.getValue(3));
        assertEquals("0000000000P30212345678", m.getValue("57.2"));
        String fld63 = (String) m.getValue(63);
        // Field 63 is fixed-width: id_tecnico "42" becomes "0000000042", and text fields are
        // padded with spaces, for example "BANCO" to 20 characters.
        assertTrue(fld63.startsWith("0000000042001PGS0040102" + "1" + "0010000009" + "2022"));
        assertTrue(fld63.contains("BANCO               TIENDA              CARACAS             J123456789  C12345678"));
        assertTrue(fld63.endsWith("10010000"));
        // Fields missing from the input leave no "null" text in field 63.
        assertFalse(fld63.contains("null"));
    }
}
