/*
 * Drives each LibOps send path end to end against an IsoHost on a local port, and checks both the
 * parsed JSON reply and what host.received() recorded. Each test calls start to build the host and
 * a LibOps aimed at it. It then builds a message with an msj_* method and hands that output,
 * sometimes extended by Samples.saleRequest or cipher, to the matching send method. Configurator
 * holds static settings (GENERAL_TIMEOUT, TPDU, CRYPTO) that start and some tests overwrite. stop
 * disconnects and closes the host after every test, so a test that needs a silent host closes the
 * running one and calls start again with the MTIs it should leave unanswered.
 */
package fenvevel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fenvevel.api.def.Configurator;
import fenvevel.api.util.ccrUtilFormat;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IsoHost;

/**
 * Every LibOps send flow against the ISO host stand-in, the way the POS app calls it: the msj_*
 * builder first, then the send call with that message.
 */
@RunWith(RobolectricTestRunner.class)
public class LibOpsSendTest {

    /**
     * Key index sent as the kin field and under which the host holds KEY and IV;
     * cipheredFrameLayout shows 300 travelling as the two bytes 012C.
     */
    static final int KIN = 300;
    /**
     * 32 hex characters, a 16-byte double-length key that cipher widens to the 24 bytes DESede
     * needs.
     */
    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * 16 hex characters, one 8-byte DES block.
     */
    static final String IV = "0000000000000000";

    /**
     * Both fields are replaced on every start call; stop relies on host being the one started
     * last.
     */
    private IsoHost host;
    private LibOps ops;

    /**
     * crypto becomes the CRYPTO entry of the config and picks its TPDU. The host answers every MTI
     * except those in silentMtis, which the tests use to force a TO reply. The config takes its
     * port from host.getPort(), so it always points at this host.
     */
    private void start(boolean crypto, String... silentMtis) throws Exception {
        Map<Integer, String[]> keys = Collections.singletonMap(KIN, new String[]{KEY, IV});
        host = new IsoHost(0, Samples.PACKAGER, keys, new HashSet<>(Arrays.asList(silentMtis)));
        ops = new LibOps(Samples.config("127.0.0.1", host.getPort(), Boolean.toString(crypto)));
        // Shared static value, set again for each test after its LibOps is built.
        Configurator.GENERAL_TIMEOUT = 1500;
    }

    /**
     * Runs after every test; host stays null in cipheredFrameLayout, which never calls start,
     * hence the null check.
     */
    @After
    public void stop() throws Exception {
        // Static, so it drops the connection shared by every LibOps instance, not just ops.
        LibOps.disconnect();
        if (host != null) {
            host.close();
        }
    }

    /**
     * Plain-text sale only: the builder output becomes the compra request with the sale's fields
     * copied in. Ciphered tests assemble their own request instead.
     */
    private JSONObject sale(JSONObject sale) {
        String request = Samples.saleRequest(ops.msj_compra(sale.toJSONString()), sale).toJSONString();
        return Samples.parse(ops.compra(request));
    }

    /**
     * Parses a send method's reply and returns only its codigo_respuesta.
     */
    private static String code(String reply) {
        return (String) Samples.parse(reply).get("codigo_respuesta");
    }

    /** Ciphers a builder's message as the terminal does (3DES CBC) and adds kin and chk. */
    static JSONObject cipher(String builderOutput, String chk) throws Exception {
        JSONObject json = Samples.parse(builderOutput);
        byte[] plain = ISOUtil.hex2byte((String) json.get("msg"));
        // Appends the first 8 key bytes to the 16, giving the K1 K2 K1 layout of a double-length
        // 3DES key.
        byte[] k = ISOUtil.hex2byte(KEY + KEY.substring(0, 16));
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(ISOUtil.hex2byte(IV)));
        // The checksum covers the plain bytes, not the ciphered ones; & 0xFF adds each byte as
        // 0..255, so bytes FF and 02 sum to 257.
        int sum = 0;
        for (byte b : plain) {
            sum += b & 0xFF;
        }
        // Ciphertext has the same length as the plain message, since no padding is added.
        json.put("msg", ISOUtil.hexString(c.doFinal(plain)));
        json.put("kin", Integer.toString(KIN));
        // A caller-given chk overrides the computed one; cipheredSale passes "00" to get a
        // mismatching checksum. Otherwise 257 % 256 gives "01".
        json.put("chk", chk != null ? chk : String.format("%02X", sum % 256));
        return json;
    }

    @Test
    public void echoTests() throws Exception {
        start(false);
        // The test reply also carries the configured LITERAL_CURRENCY as literal_moneda.
        JSONObject test = Samples.parse(ops.test(ops.msj_test(Samples.template().toJSONString())));
        assertEquals("0810", test.get("MTI"));
        assertEquals("00", test.get("codigo_respuesta"));
        assertEquals("Bs.", test.get("literal_moneda"));
        assertEquals("00", code(ops.test_emv(ops.msj_test_emv(Samples.template().toJSONString()))));
        // Index 1 is the second message the host got, the test_emv request, so this checks its
        // processing code.
        assertEquals("990001", host.received().get(1).getValue(3));
    }

    @Test
    public void approvedSaleCarriesItsFollowUpMessages() throws Exception {
        start(false);
        // Runs the sale through msj_compra and compra, and every follow-up message below comes
        // back inside this one reply.
        JSONObject reply = sale(Samples.sale());
        assertEquals("00", reply.get("codigo_respuesta"));
        assertEquals("APROBADO", reply.get("desc_respuesta"));
        assertEquals("411111******1111", reply.get("tarjeta"));
        assertEquals("000233", reply.get("ref"));
        assertEquals(6, ((String) reply.get("codigo_autorizacion")).length());
        // AC holds the 9F26 value of Samples.CHIP_TLV.
        assertEquals("1122334455667788", reply.get("AC"));
        ISOMsg advice = Samples.unpack((String) reply.get("advice_json"));
        // The advice processing code is the sale's 003000 with its leading 00 turned into 23, as
        // advicePcodeFromBuyPcode does.
        assertEquals("233000", advice.getValue(3));
        // The chip gave 9F27 as 80; the advice carries 40 instead.
        assertEquals("40", ccrUtilFormat.getTagValue(ISOUtil.hexString((byte[]) advice.getValue(55)), "9F27"));
        ISOMsg annulment = Samples.unpack((String) reply.get("anulacion_json"));
        assertEquals("023000", annulment.getValue(3));
        // Field 38 of the annulment repeats the authorization code of the approval.
        assertEquals(reply.get("codigo_autorizacion"), annulment.getValue(38));
        ISOMsg batch = Samples.unpack((String) reply.get("batch_json"));
        assertEquals("0320", batch.getMTI());
        // Field 60 joins the original MTI 0200 with the sale trace 000123 and pads with spaces.
        assertEquals("0200000123            ", batch.getValue(60));
        assertEquals("023000", Samples.unpack((String) reply.get("batch_anulacion")).getValue(3));
    }

    @Test
    public void declinedAndTimedOutSales() throws Exception {
        // With 0400 unanswered, a zero amount must still come back declined with code 13.
        start(false, "0400");
        JSONObject zero = Samples.sale();
        zero.put("monto", "0.00");
        JSONObject declined = sale(zero);
        assertEquals("13", declined.get("codigo_respuesta"));
        assertEquals("MONTO INVALIDO", declined.get("desc_respuesta"));
        host.close();
        // Restarting with 0200 unanswered makes the sale itself time out. The reply still carries
        // the reference taken from the request.
        start(false, "0200");
        JSONObject timedOut = sale(Samples.sale());
        assertEquals("TO", timedOut.get("codigo_respuesta"));
        assertEquals("000233", timedOut.get("ref"));
    }

    @Test
    public void hostDownGivesNc() throws Exception {
        start(false);
        // Closing the host and disconnecting forces the new LibOps to open a fresh connection,
        // which fails, so both sends answer NC.
        host.close();
        LibOps.disconnect();
        ops = new LibOps(Samples.config("127.0.0.1", host.getPort(), "false"));
        assertEquals("NC", sale(Samples.sale()).get("codigo_respuesta"));
        assertEquals("NC", code(ops.test(ops.msj_test(Samples.template().toJSONString()))));
    }

    @Test
    public void cipheredSale() throws Exception {
        start(true);
        JSONObject sale = Samples.sale();
        String built = ops.msj_compra(sale.toJSONString());
        JSONObject request = Samples.saleRequest(built, sale);
        // putAll overwrites msg with its ciphertext and adds kin and chk, while msg_original keeps
        // the plain hex from saleRequest.
        request.putAll(cipher(built, null));
        JSONObject reply = Samples.parse(ops.compra(request.toJSONString()));
        assertEquals("00", reply.get("codigo_respuesta"));
        // The host decrypted the frame and read the amount 15.50 as 000000001550.
        assertEquals("000000001550", host.received().get(0).getValue(4));
        request.putAll(cipher(built, "00"));
        // Same request with chk forced to 00 is turned down with code 87.
        assertEquals("87", code(ops.compra(request.toJSONString())));
    }

    @Test
    public void cipheredFrameLayout() {
        // Set directly because this test never calls start or loads a config.
        Configurator.TPDU = "7000030000";
        JSONObject json = Samples.parse("{\"msg\":\"AABBCCDDEEFF0011\",\"msg_l\":\"7\",\"kin\":\"300\",\"chk\":\"5A\"}");
        byte[] frame = new LibOps().formatCryptoMsg(json.toJSONString(), true);
        // Layout: length, TPDU, kin 300 as 012C, 0000, msg_l 7 as 0007, chk, msg. The length 0x14
        // = 20 counts everything after it: 5 + 2 + 2 + 2 + 1 + 8.
        assertEquals("0014" + "7000030000" + "012C" + "0000" + "0007" + "5A" + "AABBCCDDEEFF0011", ISOUtil.hexString(frame));
        // Without crypto only the message bytes remain, with no length, TPDU or cipher header.
        assertEquals("AABBCCDDEEFF0011", ISOUtil.hexString(new LibOps().formatCryptoMsg(json.toJSONString(), false)));
    }

    @Test
    public void adviceAnnulmentAndBatchUpload() throws Exception {
        start(false);
        JSONObject sale = Samples.sale();
        JSONObject reply = sale(sale);
        JSONObject advice = Samples.parse((String) reply.get("advice_json"));
        // The advice JSON needs card, amount and lot from the sale and its reply before advice can
        // send it.
        advice.put("nuTarjeta", reply.get("tarjeta"));
        advice.put("monto", sale.get("monto"));
        advice.put("lote", sale.get("lote"));
        JSONObject adviceReply = Samples.parse(ops.advice(advice.toJSONString()));
        assertEquals("0230", adviceReply.get("mti"));
        assertEquals("00", adviceReply.get("codigo_respuesta"));
        // The amount comes back in 12-digit form, 15.50 as 000000001550.
        assertEquals("000000001550", adviceReply.get("monto"));

        JSONObject annulment = Samples.parse(ops.anulacion((String) reply.get("anulacion_json")));
        assertEquals("00", annulment.get("codigo_respuesta"));
        assertEquals("023000", annulment.get("codigo_proceso"));

        JSONObject batch = Samples.parse(ops.batch_upload((String) reply.get("batch_json")));
        assertEquals("0330", batch.get("MTI"));
        assertEquals("00", batch.get("codigo_respuesta"));

        // Input that is not JSON gives the same NC reply as an unreachable host.
        JSONObject malformed = Samples.parse(ops.anulacion("{"));
        assertEquals("NC", malformed.get("codigo_respuesta"));
        assertEquals("HOST NO RESPONDE", malformed.get("desc_respuesta"));
        host.close();
        // Silencing only 0200 is enough to time the annulment out.
        start(false, "0200");
        JSONObject silent = Samples.parse(ops.anulacion((String) reply.get("anulacion_json")));
        assertEquals("TO", silent.get("codigo_respuesta"));
        assertEquals("HOST NO RESPONDE", silent.get("desc_respuesta"));
    }

    @Test
    public void reversalAutomaticAndNot() throws Exception {
        start(false);
        JSONObject reversal = Samples.parse(ops.msj_reverso(Samples.sale().toJSONString()));
        // auto is set to 1 here and to 0 below; both calls get an answered reversal.
        reversal.put("auto", "1");
        JSONObject reply = Samples.parse(ops.reverso(reversal.toJSONString()));
        assertEquals("0410", reply.get("MTI"));
        assertEquals("00", reply.get("codigo_respuesta"));
        reversal.put("auto", "0");
        assertEquals("00", code(ops.reverso(reversal.toJSONString())));
        // The second message the host received, from the auto=0 call, went out as a 0400.
        assertEquals("0400", host.received().get(1).getMTI());
    }

    @Test
    public void closingWithBatchAndTrailer() throws Exception {
        start(false);
        JSONObject cierre = Samples.parse(ops.msj_cierre(Samples.template().toJSONString()));
        // The lote put in the request comes back in the 0510 reply.
        cierre.put("lote", "2");
        JSONObject closed = Samples.parse(ops.cierre(cierre.toJSONString()));
        assertEquals("0510", closed.get("MTI"));
        assertEquals("2", closed.get("lote"));
        String trailer = ops.msj_cierre_trailer(Samples.template().toJSONString());
        assertEquals("00", code(ops.cierre_trailer(trailer)));

        String batch = (String) sale(Samples.sale()).get("batch_json");
        JSONArray batches = new JSONArray();
        batches.add(Samples.parse(batch));
        batches.add(Samples.parse(batch));
        JSONObject complete = new JSONObject();
        // complete_batch takes the batch uploads as batch_array and the closing message as
        // cierre_trailer.
        complete.put("batch_array", batches);
        complete.put("cierre_trailer", Samples.parse(trailer));
        assertEquals("00", code(ops.complete_batch(complete.toJSONString())));
        // The trailer is the last thing the host receives, after both batch uploads.
        assertEquals("0500", host.received().get(host.received().size() - 1).getMTI());

        ISOMsg zero = Samples.unpack(batch);
        zero.set(4, "000000000000");
        // A copy with a zero amount is put first, re-encoded into builder-output JSON by
        // Formatter.
        batches.add(0, Samples.parse(new Formatter().setOutputHexMsj(zero).toJSONString()));
        int before = host.received().size();
        JSONObject stopped = Samples.parse(ops.complete_batch(complete.toJSONString()));
        assertEquals("-00", stopped.get("codigo_respuesta"));
        // Only the zero-amount upload reached the host; after its -00 result the remaining uploads
        // and the trailer were not sent.
        assertEquals(before + 1, host.received().size());
    }

    @Test
    public void technicalManagementAndStatistics() throws Exception {
        start(false);
        // Technical management input: terminal, affiliate, app version, serial and subfields 57.1
        // and 57.3 plus the merchant data.
        JSONObject gt = Samples.parse("{\"trace\":\"000010\",\"num_terminal\":\"00002022\",\"num_afiliado\":\"0010000009\","
                + "\"version_app\":\"PGS0040102\",\"57.1\":\"021\",\"serial_terminal\":\"P30212345678\",\"57.3\":\"050\","
                + "\"id_tecnico\":\"42\",\"papel\":\"1\",\"banco\":\"BANCO\",\"comercio\":\"TIENDA\",\"localidad\":\"CARACAS\","
                + "\"rif\":\"J123456789\",\"tipo_afiliado\":\"comercio\",\"terminal_credito\":\"00002022\","
                + "\"terminal_debito\":\"00002022\",\"terminal_amex\":\"00002022\"}");
        JSONObject tech = Samples.parse(ops.gestion_tecnico(ops.msj_gestion_tecnico(gt.toJSONString())));
        assertEquals("0810", tech.get("MTI"));
        assertEquals("910100", tech.get("codigo_proceso"));
        assertEquals("00", tech.get("codigo_respuesta"));

        JSONObject stats = Samples.template();
        // The statistics template lists MTI 0800, processing code 910000 and trace 000004 as field
        // entries.
        stats.put("fields", Samples.parse("{\"f\":[{\"id\":\"0\",\"value\":\"0800\"},{\"id\":\"3\",\"value\":\"910000\"},"
                + "{\"id\":\"11\",\"value\":\"000004\"}]}").get("f"));
        JSONObject request = Samples.parse(ops.msj_estadistico(stats.toJSONString()));
        request.put("numTerminal", "00002022");
        JSONObject reply = Samples.parse(ops.estadistico(request.toJSONString()));
        assertEquals("0810", reply.get("mti"));
        assertEquals("00", reply.get("codigo_respuesta"));
        // The reply trace echoes field 11 of the request.
        assertEquals("000004", reply.get("trace"));
    }

    @Test
    public void bankReversalRetriesUntilAttemptsRunOut() throws Exception {
        // With 0400 unanswered, the bank-level reversal can only time out.
        start(false, "0400");
        ISOMsg sale = Samples.unpack(ops.msj_compra(Samples.sale().toJSONString()));
        String fld55 = ISOUtil.hexString((byte[]) sale.getValue(55));
        RqRs rqrs = ops.getBank().reverso(sale, fld55, "2", 1, Samples.sale());
        assertEquals("TO", rqrs.getResponseCode());
        // Each attempt resends the reversal, so the host counts exactly REVERSE_ATTEMPTS messages,
        // 2 in the config.
        assertEquals(Configurator.REVERSE_ATTEMPTS, host.received().size());
        ISOMsg sent = host.received().get(0);
        assertEquals("0400", sent.getMTI());
        assertEquals("4111111111111111", sent.getValue(2));
        // The reversal's field 55 carries tag 9F5B set to 00, which the sale's chip data lacked.
        assertEquals("00", ccrUtilFormat.getTagValue(ISOUtil.hexString((byte[]) sent.getValue(55)), "9F5B"));

        host.close();
        start(false);
        // The same reversal against a host that answers 0400 gets 00.
        assertEquals("00", ops.getBank().reverso(sale, fld55, "2", 1, Samples.sale()).getResponseCode());
    }

    @Test
    public void bankClosingBatchAndByteArraySenders() throws Exception {
        start(false);
        BankOps bank = ops.getBank();
        ISOMsg cierre = Samples.unpack(ops.msj_cierre(Samples.template().toJSONString()));
        // BankOps.cierre takes the unpacked ISOMsg, not JSON, and returns the host's ISOMsg.
        assertEquals("0510", bank.cierre(cierre).getMTI());

        ISOMsg batch = Samples.unpack((String) sale(Samples.sale()).get("batch_json"));
        // Field 55 is replaced by its hex string before batch_upload.
        batch.set(55, ISOUtil.hexString((byte[]) batch.getValue(55)));
        assertEquals("00", bank.batch_upload(batch, "7").getString(39));
        // The "7" given to batch_upload reaches the host as field 63, zero-padded to 000007.
        assertEquals("000007", host.received().get(host.received().size() - 1).getValue(63));

        String test = ops.msj_test(Samples.template().toJSONString());
        byte[] msg = ops.formatCryptoMsg(test, false);
        // Frames by hand: a 2-byte length counting the 5 TPDU bytes plus the message, then the
        // TPDU, then the message; a 60-byte message gives 0041.
        byte[] frame = ISOUtil.hex2byte(String.format("%04X", msg.length + 5) + "6000030000" + ISOUtil.hexString(msg));
        // advice takes the whole frame, while gestion_tecnico below takes the bare message; both
        // carry the test message and get its 0810 answer.
        assertEquals("0810", bank.advice(frame, "6000030000").getMTI());
        assertEquals("0810", bank.gestion_tecnico(msg, "6000030000").getMTI());

        host.close();
        start(true);
        // A ciphered frame with the 7000030000 TPDU, reused for both test and compra.
        byte[] ciphered = ops.formatCryptoMsg(cipher(test, null).toJSONString(), true);
        assertEquals("00", ops.getBank().test(ciphered, "7000030000").getString(39));
        assertEquals("00", ops.getBank().compra(ciphered, "7000030000").getString(39));
    }

    @Test
    public void annulmentAndReverseTemplates() throws Exception {
        start(false);
        JSONObject sale = Samples.sale();
        sale.put("accountType", "1");
        sale.put("pb", "1122334455667788");
        String built = ops.msj_compra(sale.toJSONString());
        ISOMsg request = Samples.unpack(built);
        // Sends the unframed message bytes with a 1500 timeout and keeps the raw response for
        // prepare_annulment.
        ISOMsg response = ops.getBank().send(ops.formatCryptoMsg(built, false), 1500);
        JSONObject m200 = Samples.parse(new Formatter().initPaymentFromPOStoFenvevelTemplate(sale.toJSONString()).getIsoJson());
        String fld55 = ISOUtil.hexString((byte[]) request.getValue(55));
        JSONObject annulment = Samples.parse(ops.getBank().prepare_annulment(response, request, "2",
                "4111111111111111", null, fld55, m200));
        JSONArray fields = (JSONArray) annulment.get("fields");
        // The annulment takes field 37 from the response, leaves field 63 empty, and carries no
        // field 48.
        assertEquals(response.getValue(37), ccrUtilFormat.getFieldFromJSON(fields, "37"));
        assertEquals("", ccrUtilFormat.getFieldFromJSON(fields, "63"));
        assertFalse(ccrUtilFormat.isIndexJSONArray(fields, "48"));
        assertEquals("1", annulment.get("accountType"));
        String annul55 = ccrUtilFormat.getFieldFromJSON(fields, "55");
        // Chip data 9F10 is carried from the sale into the annulment's field 55.
        assertEquals(ccrUtilFormat.getTagValue(fld55, "9F10"), ccrUtilFormat.getTagValue(annul55, "9F10"));

        JSONObject reverse = Samples.parse(ops.getBank().prepare_reverse_legacy(request,
                Samples.parse(new Formatter().initPaymentFromPOStoFenvevelTemplate(sale.toJSONString()).getIsoJson()),
                "000002", "4111111111111111"));
        fields = (JSONArray) reverse.get("fields");
        // The legacy reversal has no field 35, uses the debit code 001000 for account type 1, and
        // fills tag 9F1E.
        assertFalse(ccrUtilFormat.isIndexJSONArray(fields, "35"));
        assertEquals("001000", ccrUtilFormat.getFieldFromJSON(fields, "3"));
        assertNotEquals("", ccrUtilFormat.getTagValue(ccrUtilFormat.getFieldFromJSON(fields, "55"), "9F1E"));
    }

    @Test
    public void purchaseMarksItsRowBeforeTheReplyIsRead() throws Exception {
        start(false);
        // The temp file is deleted so openOrCreateDatabase creates a new database at that path.
        java.io.File db = java.io.File.createTempFile("pos", ".s3db");
        db.delete();
        android.database.sqlite.SQLiteDatabase app = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(db, null);
        // The table name is quoted because TRANSACTION is an SQL keyword.
        app.execSQL("CREATE TABLE \"transaction\" (Reference TEXT, Response_Code TEXT)");
        // Three rows: one for each of the two sales below, and 001000, which no sale touches.
        app.execSQL("INSERT INTO \"transaction\" VALUES ('000233', ''), ('000999', ''), ('001000', '')");
        app.close();
        // One sale per mode, each with its own reference, so each marks a different row.
        for (String crypto : new String[]{"false", "true"}) {
            JSONObject sale = Samples.sale();
            sale.put("reference", "true".equals(crypto) ? "000999" : "000233");
            // The Android SAX driver and the temp database path replace the SANDBOX and none
            // entries of the shared config.
            ops = new LibOps(Samples.config("127.0.0.1", host.getPort(), crypto)
                    .replace("\"SANDBOX\"", "\"" + Configurator.SAX_DRIVER_ANDROID + "\"")
                    .replace("\"none\"", "\"" + db.getAbsolutePath() + "\""));
            String built = ops.msj_compra(sale.toJSONString());
            JSONObject request = Samples.saleRequest(built, sale);
            // CRYPTO is the static flag just loaded from this iteration's config.
            if (Configurator.CRYPTO) {
                request.putAll(cipher(built, null));
            }
            assertEquals("00", code(ops.compra(request.toJSONString())));
        }
        app = android.database.sqlite.SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, 0);
        // Rows in reference order: 000233, 000999, 001000.
        android.database.Cursor c = app.rawQuery("SELECT Response_Code FROM \"transaction\" ORDER BY Reference", null);
        assertTrue(c.moveToFirst());
        // Both sold rows hold TO even though each sale returned 00. The untouched 001000 row keeps
        // its empty code.
        assertEquals("TO", c.getString(0));
        assertTrue(c.moveToNext());
        assertEquals("TO", c.getString(0));
        assertTrue(c.moveToNext());
        assertEquals("", c.getString(0));
        c.close();
        app.close();
    }
}
