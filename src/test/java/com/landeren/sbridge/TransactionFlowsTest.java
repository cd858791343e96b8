/*
 * Runs the POS transaction flows through SunmiPosDeviceController against an IsoHost on a local
 * port: echo test, sale, advice, rollback, reversal, closing, batch upload and technical
 * management. Each test runs twice, with cipher "0" and with cipher "1". Each test calls start
 * first. It builds the host, a security module holding the shared key, a Recorder that stands in
 * for the app's callback, and the controller, and then configures the bridge. Results are read
 * back from the Recorder by callback name, and the host keeps every message it received, so a test
 * can check both what the app got and what was sent. stop disconnects LibOps and closes the host
 * after each test.
 */
package com.landeren.sbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

import fenvevel.api.LibOps;
import fenvevel.api.Samples;
import fenvevel.api.def.Configurator;
import fenvevel.jpos.iso.ISOMsg;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import standin.IsoHost;

/**
 * The bridge's transaction flows as a POS app runs them, against the ISO host stand-in, with
 * "cipher" off ("0") and on ("1": the device ciphers each message and LibOps sends the ciphered
 * frame).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TransactionFlowsTest {

    /**
     * The host is handed KEY and IV under this same number, parsed to 300, and the bridge gets it
     * as "KIN", so both sides name the key alike.
     */
    static final String KIN = "300";
    /**
     * Sixteen hex digits, so 8 bytes; it goes into the bridge config as "ivect" and to the host
     * alongside the key.
     */
    static final String IV = "0102030405060708";

    /**
     * The runner builds the class once per row, so every test below runs as "cipher 0" and again
     * as "cipher 1".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "cipher {0}")
    public static Collection<Object[]> ciphers() {
        return Arrays.asList(new Object[][]{{"0"}, {"1"}});
    }

    /**
     * Either "0" or "1"; it sets both the bridge's "cipher" key and LibOps's own flag in
     * bridgeConfig, and decides whether stored() decodes.
     */
    private final String cipher;
    /**
     * Rebuilt by start in each test, with its own port, so no received message carries over
     * between tests.
     */
    private IsoHost host;
    private Recorder app;
    private SunmiPosDeviceController controller;
    private SecurityOptV2 security;

    public TransactionFlowsTest(String cipher) {
        this.cipher = cipher;
    }

    /** The configuration a POS app gives SetsIsoBridge: LibOps's keys and the bridge's own. */
    static String bridgeConfig(int port, String cipher, String index) throws Exception {
        // The flag passed to Samples.config is "true" only when cipher is "1", so LibOps's setting
        // always follows the bridge's.
        JSONObject conf = new JSONObject(Samples.config("127.0.0.1", port, "1".equals(cipher) ? "true" : "false"));
        // The bridge's own keys are added on top of LibOps's; "index" names the key slot, and
        // keyIndexOutOfRange shows that "25" is refused.
        return conf.put("cipher", cipher).put("ivect", IV).put("index", index).put("KIN", KIN).toString();
    }

    /**
     * The timeout tests pass the MTIs that must go unanswered here; for example, start("5",
     * "0200") leaves the sale without a reply.
     */
    private void start(String index, String... silentMtis) throws Exception {
        // The host is given no fixed port, and the port is read back with getPort when the bridge
        // config is built.
        host = new IsoHost(0, Samples.PACKAGER, Collections.singletonMap(Integer.parseInt(KIN),
                new String[]{DeviceJobsTest.KEY, IV}), new HashSet<>(Arrays.asList(silentMtis)));
        security = new SecurityOptV2();
        // The key goes to slot 5, the index that start("5") names; start("25") still saves it at
        // 5, so only the configured index is out of range.
        security.savePlaintextKey(6, TLVUtil.hexStr2Bytes(DeviceJobsTest.KEY), new byte[0], 1, 5);
        app = new Recorder();
        controller = new SunmiPosDeviceController(app.as(SunmiPosUtilsCallback.class));
        // The bridge has to be configured before any flow runs, and its outcome arrives as
        // "setsIsoResponse".
        controller.SetsIsoBridge(bridgeConfig(host.getPort(), cipher, index), security);
        Configurator.GENERAL_TIMEOUT = 1000;
    }

    @After
    public void stop() throws Exception {
        // LibOps is called statically, so its connection outlives the controller; dropping it here
        // lets the next test's start connect afresh.
        LibOps.disconnect();
        host.close();
    }

    /** The POS's sale: the reversal is prepared first, then the sale runs with it. */
    private JSONObject sale(org.json.simple.JSONObject sale) throws Exception {
        // The reversal is built first: the recorded "revMsgResponse" is the input that saleLib
        // takes, so the two calls cannot be swapped.
        controller.getRevMsj(sale.toJSONString());
        controller.saleLib(app.lastArg("revMsgResponse").toString());
        // The sale's result arrives on the "cmpResponse" callback.
        return (JSONObject) app.lastArg("cmpResponse");
    }

    /**
     * Reads one follow-up message from a reply.
     */
    private String stored(JSONObject reply, String key) throws Exception {
        String value = reply.getString(key);
        // With cipher "1" the follow-up messages come back encoded and need
        // AndroidDes3Util.decode, and with "0" they are plain text.
        return "1".equals(cipher) ? AndroidDes3Util.decode(value) : value;
    }

    @Test
    public void setupAndEchoTest() throws Exception {
        start("5");
        assertEquals(true, app.lastArg("setsIsoResponse"));
        // The echo test must come back as a 0810 with code "00".
        controller.testLib(Samples.template().toJSONString());
        JSONObject test = (JSONObject) app.lastArg("testResponse");
        assertEquals("00", test.getString("codigo_respuesta"));
        assertEquals("0810", test.getString("MTI"));
    }

    @Test
    public void approvedSaleKeepsItsFollowUps() throws Exception {
        start("5");
        // System.out is captured during the sale so the log can be searched for the card number;
        // the finally block restores it even if the sale throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        JSONObject sale;
        try {
            sale = sale(Samples.sale());
        } finally {
            System.setOut(out);
        }
        assertEquals("00", sale.getString("codigo_respuesta"));
        // The card number does not reach the log in clear.
        assertTrue(!log.toString().contains("4111111111111111"));
        // Field 4 is the ISO 8583 amount, zero-padded to 12 digits.
        assertEquals("0200", host.received().get(0).getMTI());
        assertEquals("000000001550", host.received().get(0).getValue(4));
        // The sale's reply carries four follow-ups for later use: the batch upload (0320), the
        // advice, the annulment and the reversal (0400).
        JSONObject batch = new JSONObject(stored(sale, "batch_json"));
        assertEquals("0320", Samples.unpack(batch.toString()).getMTI());
        JSONObject advice = new JSONObject(stored(sale, "advice_json"));
        // The advice keeps only the first six and last four digits of the card number.
        assertEquals("411111******1111", advice.getString("nuTarjeta"));
        assertEquals(sale.getString("codigo_autorizacion"), advice.getString("codigo_autorizacion"));
        JSONObject annulment = new JSONObject(stored(sale, "anulacion_json"));
        // The annulment's inner message "an_json" carries processing code 023000, the same code
        // the rollback flow sends.
        assertEquals("023000", Samples.unpack(annulment.getString("an_json")).getValue(3));
        JSONObject reversal = new JSONObject(stored(sale, "reverso_json"));
        assertEquals("0400", Samples.unpack(reversal.toString()).getMTI());
        // "chk" is filled only when cipher is on.
        assertEquals("1".equals(cipher), !reversal.getString("chk").isEmpty());
    }

    @Test
    public void declinedAndUnreachableSales() throws Exception {
        start("5");
        org.json.simple.JSONObject zero = Samples.sale();
        // An amount of "0.00" gets the host's "13" with no batch upload to keep.
        zero.put("monto", "0.00");
        JSONObject declined = sale(zero);
        assertEquals("13", declined.getString("codigo_respuesta"));
        assertEquals("MONTO INVALIDO", declined.getString("desc_respuesta"));
        assertTrue(!declined.has("batch_json"));

        // With the host closed and LibOps disconnected, the next sale cannot connect, so it gets
        // "NC" but still returns its "ref".
        host.close();
        LibOps.disconnect();
        JSONObject down = sale(Samples.sale());
        assertEquals("NC", down.getString("codigo_respuesta"));
        assertEquals("000233", down.getString("ref"));
    }

    @Test
    public void timedOutSaleIsReversedOnce() throws Exception {
        // The host stays silent on the 0200, so the sale ends with "08" and exactly one 0400
        // follows it: two messages in all.
        start("5", "0200");
        JSONObject sale = sale(Samples.sale());
        assertEquals("08", sale.getString("codigo_respuesta"));
        assertEquals(2, host.received().size());
        assertEquals("0400", host.received().get(1).getMTI());
    }

    @Test
    public void unansweredReversalIsTriedTwiceThenTimesOut() throws Exception {
        // With both 0200 and 0400 silent, the host gets three messages: the sale and two reversal
        // attempts. The result is "TO" with an empty batch_json, and the reversal is still handed
        // back.
        start("5", "0200", "0400");
        JSONObject sale = sale(Samples.sale());
        assertEquals("TO", sale.getString("codigo_respuesta"));
        assertEquals(3, host.received().size());
        assertEquals("", sale.getString("batch_json"));
        assertEquals("0400", Samples.unpack(new JSONObject(stored(sale, "reverso_json")).toString()).getMTI());
    }

    @Test
    public void adviceRollbackAndReversalOfASale() throws Exception {
        start("5");
        JSONObject sale = sale(Samples.sale());
        // The advice_json is sent exactly as the sale returned it; the host's second message is
        // the 0220, and the reply is a 0230.
        controller.advLib(sale.getString("advice_json"));
        JSONObject advice = (JSONObject) app.lastArg("advResponse");
        assertEquals("00", advice.getString("codigo_respuesta"));
        assertEquals("0230", advice.getString("mti"));
        assertEquals("0220", host.received().get(1).getMTI());

        // rollbackLib takes the annulment wrapped under "rb". Its own batch_json comes back
        // ciphered or plain just like the sale's.
        controller.rollbackLib(new JSONObject().put("rb", sale.getString("anulacion_json")).toString());
        JSONObject rollback = (JSONObject) app.lastArg("rbResponse");
        assertEquals("00", rollback.getString("codigo_respuesta"));
        assertEquals("023000", host.received().get(2).getValue(3));
        assertEquals("023000", Samples.unpack(stored(rollback, "batch_json")).getValue(3));

        // The sale's stored reversal still works after the advice and rollback, and gets a 0410
        // with code "00".
        controller.revLib(sale.getString("reverso_json"));
        JSONObject reversal = (JSONObject) app.lastArg("revResponse");
        assertEquals("0410", reversal.getString("MTI"));
        assertEquals("00", reversal.getString("codigo_respuesta"));
    }

    @Test
    public void closingBatchUploadAndTechnicalManagement() throws Exception {
        start("5");
        JSONObject sale = sale(Samples.sale());
        // Closing comes back with "00" and batch number "2".
        controller.closeLib(Samples.template().toJSONString());
        JSONObject closed = (JSONObject) app.lastArg("closeResponse");
        assertEquals("00", closed.getString("codigo_respuesta"));
        assertEquals("2", closed.getString("lote"));

        // batchCompleteLib takes the trailer template, the trailer's trace, and an array of {"bo":
        // batch_json}. The host gets the 0320 uploads first and the trailer last, with processing
        // code 960000 and field 11 set from "trace_trailer".
        JSONObject complete = new JSONObject();
        complete.put("cierre_trailer", Samples.template().toJSONString());
        complete.put("trace_trailer", "000011");
        complete.put("batch_array", new JSONArray().put(new JSONObject().put("bo", sale.getString("batch_json"))));
        controller.batchCompleteLib(complete);
        assertEquals("00", ((JSONObject) app.lastArg("buResponse")).getString("codigo_respuesta"));
        ISOMsg trailer = host.received().get(host.received().size() - 1);
        assertEquals("960000", trailer.getValue(3));
        assertEquals("000011", trailer.getValue(11));
        assertEquals("0320", host.received().get(host.received().size() - 2).getMTI());

        // techLib takes the technical record as flat JSON; the reply's processing code is 910100.
        controller.techLib(new JSONObject().put("trace", "000012").put("num_terminal", "00002022")
                .put("num_afiliado", "0010000009").put("version_app", "PGS0040102").put("57.1", "021")
                .put("serial_terminal", "P30212345678").put("57.3", "050").put("id_tecnico", "42").put("papel", "1")
                .put("banco", "BANCO").put("comercio", "TIENDA").put("localidad", "CARACAS").put("rif", "J123456789")
                .put("tipo_afiliado", "comercio").put("terminal_credito", "00002022").put("terminal_debito", "00002022")
                .put("terminal_amex", "00002022").toString());
        JSONObject tech = (JSONObject) app.lastArg("techResponse");
        assertEquals("00", tech.getString("codigo_respuesta"));
        assertEquals("910100", tech.getString("codigo_proceso"));
    }

    @Test
    public void keyIndexOutOfRange() throws Exception {
        // Index "25" is refused by dataEncrypt. The echo test still succeeds with cipher off, but
        // with cipher on the message cannot be ciphered and the flow ends in "NC".
        start("25");
        assertEquals("Wrong Index", new SecurityIso().dataEncrypt(security, IV, "0011223344556677", "25"));
        controller.testLib(Samples.template().toJSONString());
        JSONObject test = (JSONObject) app.lastArg("testResponse");
        assertEquals("1".equals(cipher) ? "NC" : "00", test.getString("codigo_respuesta"));
    }
}
