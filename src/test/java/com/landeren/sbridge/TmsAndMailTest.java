/*
 * Fetches terminal parameters from a local TmsServer and sends mail through a local MailServer,
 * both through SunmiPosDeviceController, and checks the JSON handed to the app's callback. Before
 * each test a fresh TmsServer is started that knows one terminal, its serial and model joined by
 * '|', and records in statuses each status posted to it. The server is closed after each test, and
 * some tests close it early to see the reply when nothing answers. SunmiTmsController is also
 * called directly, over plain HTTP and over HTTPS.
 */
package com.landeren.sbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MailServer;
import standin.StandInHttp;
import standin.TmsServer;

/**
 * Terminal parameters from the TMS and mail through the mail web service, from
 * SunmiPosDeviceController, against their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TmsAndMailTest {

    /** A key whose md5 starts with a zero digit. */
    static final String KEY = "tmskey0";
    /**
     * The parameters the server holds for that terminal; they are also the status text the
     * controller posts after fetching them.
     */
    static final String PARAMS = "MERCHANT=0010000009;TERMINAL=00002022";

    private TmsServer tms;
    private Recorder app;

    @Before
    public void start() throws Exception {
        StandInHttp.trustStandIns();
        tms = new TmsServer(0, 0, KEY, Collections.singletonMap("P30212345678|P2", PARAMS));
        app = new Recorder();
    }

    @After
    public void stop() {
        tms.close();
    }

    private JSONObject getTms(String sn, String host, String key) throws Exception {
        // A new controller is made for each call, with model P2 and version 12; the reply is the
        // last tmsResponse recorded.
        new SunmiPosDeviceController(app.as(SunmiPosUtilsCallback.class)).getTms(sn, "P2", "12", host, key);
        return (JSONObject) app.lastArg("tmsResponse");
    }

    @Test
    public void parametersFoundAreReportedBack() throws Exception {
        // Parameters that are found come back with code "1", and the controller then posts a
        // status whose text is those parameters.
        JSONObject found = getTms("P30212345678", tms.httpsUrl(), KEY);
        assertEquals("1", found.getString("code"));
        assertEquals(PARAMS, found.getString("data"));
        assertEquals(Collections.singletonList("P30212345678|P2|" + PARAMS), tms.statuses);
    }

    @Test
    public void unknownTerminalBadKeyAndNoTms() throws Exception {
        // An unknown serial gives code "0" and a wrong key gives "-2", and neither posts a status.
        assertEquals("0", getTms("P39999999999", tms.httpUrl(), KEY).getString("code"));
        assertEquals("-2", getTms("P30212345678", tms.httpUrl(), "otra").getString("code"));
        assertTrue(tms.statuses.isEmpty());
        tms.close();
        // With the server closed, the reply message is "Conexion cerrada".
        JSONObject down = getTms("P30212345678", tms.httpUrl(), KEY);
        assertEquals("Conexion cerrada", down.getString("msg"));

        // Port 0 lets the system choose a free port; the server answers every path with status 200
        // and an HTML page, and that body gives "TMS No Responde".
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            byte[] page = "<html>mantenimiento</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        JSONObject notJson = getTms("P30212345678", "http://127.0.0.1:" + html.getAddress().getPort(), KEY);
        html.stop(0);
        assertEquals("TMS No Responde", notJson.getString("msg"));
    }

    @Test
    public void controllerSignsOverHttpAndHttps() throws Exception {
        String request = "{\"sn\":\"P30212345678\",\"model_name\":\"P2\",\"version_code\":\"12\"}";
        SunmiTmsController http = new SunmiTmsController(tms.httpUrl(), KEY);
        SunmiTmsController https = new SunmiTmsController(tms.httpsUrl(), KEY);
        // request takes the full download URL, while getParams and getStatus work from the base
        // URL given to the constructor.
        assertEquals(PARAMS, new JSONObject(http.request(request, tms.httpUrl() + "/api/parameter/terminal/download")).getString("data"));
        assertEquals(PARAMS, new JSONObject(https.getParams("P30212345678", "P2", "12")).getString("data"));
        assertEquals("1", new JSONObject(https.getStatus("P30212345678", "P2", "instalado")).getString("code"));
        assertEquals("P30212345678|P2|instalado", tms.statuses.get(0));
        // md5Encode gives 32 characters for the key.
        assertEquals(32, http.md5Encode(KEY).length());
    }

    @Test
    public void mailAcceptedRejectedAndServiceDown() throws Exception {
        SunmiPosDeviceController pos = new SunmiPosDeviceController(app.as(SunmiPosUtilsCallback.class));
        try (MailServer mail = new MailServer(0)) {
            JSONObject message = new JSONObject().put("to", "cliente@example.com").put("subject", "Comprobante")
                    .put("body", "APROBADO Bs. 15,50");
            // sendEmailLib takes one JSON string, where t is the mail service URL and p is the
            // message as a JSON string.
            pos.sendEmailLib(new JSONObject().put("t", mail.url()).put("p", message.toString()).toString());
            JSONObject sent = (JSONObject) app.lastArg("mailResponse");
            assertEquals("true", sent.getString("ok"));
            assertEquals("cliente@example.com", mail.mails.get(0).get("to"));

            // An address without a domain is refused with ok "false" and nothing is stored, so the
            // count stays at 1.
            message.put("to", "cliente");
            pos.sendEmailLib(new JSONObject().put("t", mail.url()).put("p", message.toString()).toString());
            assertEquals("false", ((JSONObject) app.lastArg("mailResponse")).getString("ok"));
            assertEquals(1, mail.mails.size());
            // Closed inside the try so that the last send finds no service; the try still closes
            // it again on exit.
            mail.close();
            pos.sendEmailLib(new JSONObject().put("t", mail.url()).put("p", message.toString()).toString());
            assertEquals("Conexion cerrada", ((JSONObject) app.lastArg("mailResponse")).getString("msg"));
        }
    }
}
