package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * STAND-IN for the mail web service, which can't be had here: HTTPS on 127.0.0.1 taking a POST
 * of a mail as JSON. A mail needs "to" (an address), "subject" and "body"; an accepted one is
 * kept in mails. It answers {"code", "ok", "msj"}: code 0 and ok "true" when accepted, code 1
 * and ok "false" with the reason otherwise.
 */
public class MailServer implements AutoCloseable {

    public final List<JSONObject> mails = new CopyOnWriteArrayList<>();
    private final HttpServer https;

    public MailServer(int port) throws Exception {
        https = StandInHttp.start(port, true, this::handle);
    }

    public String url() {
        return StandInHttp.url(https) + "/mail";
    }

    @Override
    public void close() {
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject mail = (JSONObject) new JSONParser().parse(StandInHttp.body(exchange));
            String missing = null;
            for (String field : new String[]{"to", "subject", "body"}) {
                Object value = mail.get(field);
                if (missing == null && (!(value instanceof String) || ((String) value).trim().isEmpty())) {
                    missing = field;
                }
            }
            if (missing == null && !((String) mail.get("to")).contains("@")) {
                missing = "to";
            }
            if (missing == null) {
                mails.add(mail);
                answer.put("code", 0);
                answer.put("ok", "true");
                answer.put("msj", "Mail enviado");
            } else {
                answer.put("code", 1);
                answer.put("ok", "false");
                answer.put("msj", "Campo invalido: " + missing);
            }
        } catch (Exception e) {
            answer.put("code", 1);
            answer.put("ok", "false");
            answer.put("msj", "JSON invalido");
        }
        StandInHttp.reply(exchange, 200, answer.toJSONString());
    }

    /** java standin.MailServer port */
    public static void main(String[] args) throws Exception {
        System.out.println("Mail stand-in on " + new MailServer(Integer.parseInt(args[0])).url());
    }
}
