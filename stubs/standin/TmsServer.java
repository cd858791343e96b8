package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * STAND-IN for the TMS server (terminal parameters), which can't be had here. It serves
 * POST /api/parameter/terminal/download and /api/parameter/terminal/status over HTTP and HTTPS
 * on 127.0.0.1. A request is {"params": Base64 of the JSON, "sign": md5(params + unix +
 * md5(key)), "unix": seconds}; it is checked with the key the server was started with. Download
 * answers {"code":"1","data": the parameters held for that sn and model_name} or another code
 * for an unknown terminal or a bad signature; status records what the terminal reported.
 */
public class TmsServer implements AutoCloseable {

    private final String key;
    private final Map<String, String> parameters;
    /** One "sn|model_name|params_status" for each status reported. */
    public final List<String> statuses = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final HttpServer https;

    /** parameters: "sn|model_name" -> the parameter text for that terminal. */
    public TmsServer(int httpPort, int httpsPort, String key, Map<String, String> parameters) throws Exception {
        this.key = key;
        this.parameters = parameters;
        this.http = StandInHttp.start(httpPort, false, this::handle);
        this.https = StandInHttp.start(httpsPort, true, this::handle);
    }

    public String httpUrl() {
        return StandInHttp.url(http);
    }

    public String httpsUrl() {
        return StandInHttp.url(https);
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        boolean download = path.equals("/api/parameter/terminal/download");
        if (!"POST".equals(exchange.getRequestMethod()) || (!download && !path.equals("/api/parameter/terminal/status"))) {
            StandInHttp.reply(exchange, 404, answer("-1", "", "no encontrado"));
            return;
        }
        try {
            JSONObject request = (JSONObject) new JSONParser().parse(StandInHttp.body(exchange));
            String params = (String) request.get("params");
            if (!md5(params + request.get("unix") + md5(key)).equals(request.get("sign"))) {
                StandInHttp.reply(exchange, 200, answer("-2", "", "firma invalida"));
                return;
            }
            JSONObject data = (JSONObject) new JSONParser().parse(
                    new String(Base64.getDecoder().decode(params), StandardCharsets.UTF_8));
            String terminal = data.get("sn") + "|" + data.get("model_name");
            if (download) {
                String found = parameters.get(terminal);
                StandInHttp.reply(exchange, 200, found == null
                        ? answer("0", "", "terminal desconocido") : answer("1", found, "ok"));
            } else {
                statuses.add(terminal + "|" + data.get("params_status"));
                StandInHttp.reply(exchange, 200, answer("1", "", "ok"));
            }
        } catch (Exception e) {
            StandInHttp.reply(exchange, 400, answer("-3", "", "solicitud invalida"));
        }
    }

    private static String answer(String code, String data, String msg) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("data", data);
        json.put("msg", msg);
        return json.toJSONString();
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** java standin.TmsServer httpPort httpsPort key [sn|model=parameters ...] */
    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        TmsServer tms = new TmsServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], parameters);
        System.out.println("TMS stand-in on " + tms.httpUrl() + " and " + tms.httpsUrl());
    }
}
