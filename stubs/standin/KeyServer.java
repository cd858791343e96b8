package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fenvevel.jpos.iso.ISOUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * STAND-IN for the key server, which can't be had here: HTTPS on 127.0.0.1.
 * POST /api/login {"usuario","password"}, both AES-ciphered with the key text it shares with the
 * app (AES-128 ECB under the first 16 bytes of its SHA-256, Base64): 200 with
 * {"status":"Usuario-Autenticado","token"} for its user, 401 with {"status","msg"} otherwise.
 * POST /api/keys with "Authorization: Bearer token" and {"serial","version","kcv","kek"}: kek is
 * the block the terminal built around its KEK (no RSA is applied to it here), whose last 26 bytes
 * are 04 10, the 16-byte KEK, 04 08 and 8 more bytes; kcv must be the KEK's check value. It
 * answers {"keys": [...], "hash"} computed for that request: triples of a key 3DES-ciphered
 * (ECB) under the KEK, its check value (6 uppercase hex digits) and its KSN or KIN, the DUKPT
 * BDK first with an initial KSN (counter bits zero) of its key set id and the serial, then the EFTSEC keys.
 */
public class KeyServer implements AutoCloseable {

    private final byte[] aesKey;
    private final String user;
    private final String password;
    private final String bdk;
    private final String keySetId;
    private final Map<String, String> eftsecKeys;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer https;

    /** eftsecKeys: KIN -> key hex, in the order they are sent; keySetId: the KSN's first 10 hex digits. */
    public KeyServer(int port, String aesKeyText, String user, String password, String bdk, String keySetId,
            Map<String, String> eftsecKeys) throws Exception {
        this.aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(aesKeyText.getBytes(StandardCharsets.UTF_8)), 16);
        this.user = user;
        this.password = password;
        this.bdk = bdk;
        this.keySetId = keySetId;
        this.eftsecKeys = eftsecKeys;
        this.https = StandInHttp.start(port, true, this::handle);
    }

    public String url() {
        return StandInHttp.url(https);
    }

    @Override
    public void close() {
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            JSONObject request = (JSONObject) new JSONParser().parse(StandInHttp.body(exchange));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/login")) {
                if (user.equals(decipher((String) request.get("usuario"))) && password.equals(decipher((String) request.get("password")))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer.put("status", "Usuario-Autenticado");
                    answer.put("token", token);
                } else {
                    status = 401;
                    answer.put("status", "Usuario-No-Autenticado");
                    answer.put("msg", "Usuario o clave invalida");
                }
            } else if (path.equals("/api/keys")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                byte[] block = request.get("kek") instanceof String ? ISOUtil.hex2byte((String) request.get("kek")) : new byte[0];
                int n = block.length;
                if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    status = 401;
                    answer.put("msg", "Token invalido");
                } else if (n < 28 || block[n - 28] != 0x04 || block[n - 27] != 0x10 || block[n - 10] != 0x04 || block[n - 9] != 0x08
                        || !kcv(Arrays.copyOfRange(block, n - 26, n - 10)).equals(request.get("kcv"))) {
                    status = 400;
                    answer.put("msg", "KEK invalida");
                } else {
                    answer = keys(Arrays.copyOfRange(block, n - 26, n - 10), (String) request.get("serial"));
                }
            } else {
                status = 404;
                answer.put("msg", "no encontrado");
            }
        } catch (Exception e) {
            status = 400;
            answer.put("msg", "solicitud invalida");
        }
        StandInHttp.reply(exchange, status, answer.toJSONString());
    }

    private JSONObject keys(byte[] kek, String serial) throws Exception {
        Map<String, String> triples = new LinkedHashMap<>();
        triples.put(keySetId + String.format("%05X", serial.hashCode() & 0xFFFFE), bdk);
        triples.putAll(eftsecKeys);
        JSONArray keys = new JSONArray();
        for (Map.Entry<String, String> e : triples.entrySet()) {
            byte[] key = ISOUtil.hex2byte(e.getValue());
            keys.add(ISOUtil.hexString(Des3.crypt(Cipher.ENCRYPT_MODE, kek, key, null)));
            keys.add(kcv(key));
            keys.add(e.getKey());
        }
        JSONObject answer = new JSONObject();
        answer.put("keys", keys);
        answer.put("hash", ISOUtil.hexString(MessageDigest.getInstance("SHA-256")
                .digest(keys.toJSONString().getBytes(StandardCharsets.UTF_8))));
        return answer;
    }

    private static String kcv(byte[] key) throws Exception {
        return ISOUtil.hexString(Des3.crypt(Cipher.ENCRYPT_MODE, key, new byte[8], null)).substring(0, 6);
    }

    private String decipher(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /** java standin.KeyServer port aesKeyText user password bdkHex keySetId [kin=keyHex ...] */
    public static void main(String[] args) throws Exception {
        Map<String, String> eftsec = new LinkedHashMap<>();
        for (int i = 6; i < args.length; i++) {
            String[] kv = args[i].split("=");
            eftsec.put(kv[0], kv[1]);
        }
        KeyServer server = new KeyServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5], eftsec);
        System.out.println("Key server stand-in on " + server.url());
    }
}
