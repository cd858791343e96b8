/*
 * Runs one echo test and one card sale against a local ISO host and prints every call the bridge
 * makes back into the app. A dynamic proxy stands in for the app's callback. It logs each call and
 * keeps the JSON passed to revMsgResponse. The calls on the controller follow a fixed order:
 * configure, echo test, prepare the sale with getRevMsj, then send it with saleLib using the JSON
 * the callback kept.
 */
import com.landeren.sbridge.SunmiPosDeviceController;
import com.landeren.sbridge.SunmiPosUtilsCallback;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IsoHost;

/**
 * The library from a POS app's side: start the acquirer's host (its stand-in here), configure the
 * bridge, run an echo test and a card sale, and print what reaches the app's callback.
 * Run with: mvn -B -q test -Dtest=PosExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosExample {

    @Test
    public void echoTestAndSale() throws Exception {
        String packager = "src/main/resources/packager/fenvevel.xml";
        // Try-with-resources closes the host after the sale, even when a step throws; the bridge
        // learns the port from host.getPort() below.
        try (IsoHost host = new IsoHost(0, packager, Collections.emptyMap(), Collections.emptySet())) {
            // A one-element array because the lambda may only capture effectively final locals; it
            // carries the revMsgResponse JSON out of the handler.
            JSONObject[] prepared = new JSONObject[1];
            // One handler serves every method of the callback interface, so new callback methods
            // need no code here.
            SunmiPosUtilsCallback app = (SunmiPosUtilsCallback) Proxy.newProxyInstance(
                    SunmiPosUtilsCallback.class.getClassLoader(), new Class<?>[]{SunmiPosUtilsCallback.class},
                    (proxy, method, args) -> {
                        System.out.println("POS APP <---- " + method.getName() + " " + Arrays.toString(args));
                        if (method.getName().equals("revMsgResponse")) {
                            prepared[0] = (JSONObject) args[0];
                        }
                        // Null suits void callbacks; a callback method with a primitive return
                        // type would make the proxy throw NullPointerException.
                        return null;
                    });
            SunmiPosDeviceController pos = new SunmiPosDeviceController(app);

            // Every value is text, the port included via Integer.toString.
            JSONObject conf = new JSONObject()
                    .put("PACKAGER_PATH", packager).put("XML_SAX_DRIVER", "org.apache.crimson.parser.XMLReaderImpl")
                    .put("SERVER_NAME", "127.0.0.1").put("SERVER_PORT", Integer.toString(host.getPort()))
                    .put("ADVICE_TIMEOUT_CLOSE", "15000").put("ADVICE_ATTEMPTS", "2").put("ADVICE_TIMEOUT_INIT", "15000")
                    .put("REVERSE_ATTEMPTS", "2").put("REVERSE_TIMEOUT_CLOSE", "15000").put("REVERSE_TIMEOUT_INIT", "15000")
                    .put("LOG_DEV_FLAG", "false").put("DB_APP_PATH", "").put("LITERAL_CURRENCY", "Bs.")
                    .put("CRYPTO", "false").put("TPDU", "6000030000")
                    .put("cipher", "0").put("ivect", "").put("index", "0").put("KIN", "");
            // The bridge is configured here, before any transaction call on pos.
            pos.SetsIsoBridge(conf.toString(), new SecurityOptV2());

            // Field 42 is "0010000009" plus five spaces, the 15-character form that
            // ccrUtilFormat.formatNumAfiliado produces.
            pos.testLib("{\"fields\":[{\"id\":\"11\",\"value\":\"000001\"},{\"id\":\"41\",\"value\":\"00002022\"},"
                    + "{\"id\":\"42\",\"value\":\"0010000009     \"}]}");

            // In ccrUtilFormat's process-code helpers, accountType "3" is the credit account.
            JSONObject sale = new JSONObject()
                    .put("entry_mode", "901").put("tlv", "4111111111111111=2512101").put("nuTarjeta", "4111111111111111")
                    .put("fechven", "2512").put("tipo_tarjeta", "Visa").put("pb", "00").put("monto", "15.50")
                    .put("trace", "000002").put("reference", "000002").put("lote", "1").put("codAdquiriente", "441132")
                    .put("numTerminal", "00002022").put("numAfiliado", "0010000009").put("version", "PGS0040102")
                    .put("cedulaCliente", "12345678").put("serialPos", "P30212345678").put("accountType", "3");
            // The prepared request comes back through revMsgResponse, and the handler stores it in
            // prepared[0].
            pos.getRevMsj(sale.toString());
            // If revMsgResponse has not been called by now, prepared[0] is null and toString
            // throws NullPointerException.
            pos.saleLib(prepared[0].toString());
        }
    }
}
