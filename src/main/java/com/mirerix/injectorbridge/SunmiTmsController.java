/*
 * Sends signed JSON requests to a terminal parameter service over HTTP or HTTPS. getParams and
 * getStatus build a small JSON body, and request base64-encodes and signs it. post then hands the
 * envelope to excutePostJSON, which passes URLs containing "https:" to excutePostSSLJSON. setHOST
 * must run first, directly or through the two-argument constructor, because it derives both
 * endpoint URLs; the no-argument constructor leaves them null. Failures come back as an empty
 * string, canned JSON with code -99, or a negative status in HttpResultHelper rather than as
 * exceptions.
 */
package com.mirerix.injectorbridge;

import android.os.StrictMode;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SunmiTmsController {

    /**
     * trace prints only when this is true, and nothing in the class sets it, so trace calls
     * produce no output as written.
     */
    private boolean isDebug = false;
    private String HOST;
    private String MD5_KEY;
    /**
     * Both endpoint fields are derived in setHOST from HOST, so changing HOST through setHOST
     * keeps them consistent.
     */
    private String PARAMS_DOWNLOAD_URL;
    private String PARAMS_UPLOAD_STATUS;
    /**
     * responseMessage and responseCode are written only by excutePostSSLJSON after a completed
     * exchange; timeouts, exceptions and the plain-http path leave the previous values.
     */
    public String responseMessage;
    public Integer responseCode;

    public SunmiTmsController() {
    }

    /**
     * Constructor
     *
     * @param TMS_HOST : TMS HOST
     * @param TMS_KEY  Clave del TMS md5.
     */
    public SunmiTmsController(String TMS_HOST, String TMS_KEY) {
        this.setMD5_KEY(TMS_KEY);
        this.setHOST(TMS_HOST);
    }

    /**
     * Permite crear el JSON con los parametros definidos, para descargar parametros del TMS
     *
     * @param sn           : Número de Serie del POS SUNMI
     * @param model        : Modelo de POS SUNMI
     * @param version_code : Versión de POS SUNMI
     */
    public String getParams(String sn, String model, String version_code) {
        String result;
        try {
            // For sn "A1", model "P2" and version_code "10", this yields
            // {"sn":"A1","model_name":"P2","version_code":"10"}, which request then encodes and
            // signs.
            String data_status = "{\"sn\":\"" + sn + "\",\"model_name\":\"" + model + "\",\"version_code\":\"" + version_code + "\"}";
            result = this.request(data_status, PARAMS_DOWNLOAD_URL);
            this.trace(result, "New getParams");
            return result;
        } catch (Exception ex) {
            // Callers get an empty string on any exception, so they cannot tell a failure from an
            // empty reply by the return value alone.
            result = "";
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Permite crear el JSON con los parametros definidos, para Notificar de descargas realizadas
     *
     * @param sn     : Número de Serie del POS SUNMI
     * @param model  : Modelo de POS SUNMI
     * @param status : Estado de la descarga
     */
    public String getStatus(String sn, String model, String status) {
        String result;
        try {
            // Same shape as getParams, but the third key is params_status and it goes to the
            // status endpoint.
            String data_pd = "{\"sn\":\"" + sn + "\",\"model_name\":\"" + model + "\",\"params_status\":\"" + status + "\"}";
            result = this.request(data_pd, this.PARAMS_UPLOAD_STATUS);
            this.trace(result, "New getStatus");
            return result;
        } catch (Exception ex) {
            result = "";
            ex.printStackTrace();
        }
        return result;
    }

    public String getMD5_KEY() {
        return this.MD5_KEY;
    }

    public void setMD5_KEY(String MD5_KEY) {
        this.MD5_KEY = MD5_KEY;
    }

    public String getHOST() {
        return this.HOST;
    }

    public void setHOST(String HOST) {
        this.HOST = HOST;
        // HOST must include its scheme, since excutePostJSON and excutePostSSLJSON pick the
        // connection type by looking for "https:" or "http:" in the URL.
        this.PARAMS_DOWNLOAD_URL = HOST + "/api/parameter/terminal/download";
        this.PARAMS_UPLOAD_STATUS = HOST + "/api/parameter/terminal/status";
    }

    /**
     * Returns the digest as lowercase hex, or "" if any exception is thrown, including for a null
     * input.
     */
    public String md5Encode(String dataStr) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(dataStr.getBytes(), 0, dataStr.length());
            // The %032x format restores leading zeros that BigInteger drops, so a digest starting
            // with byte 0x0f still yields 32 characters instead of 31.
            result = String.format("%032x", new BigInteger(1, digest.digest()));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    // Firma: md5(base64(data) + unix + md5(clave))
    public String request(String data, String url) {
        System.out.println("request version ----> " + data);
        // NO_WRAP keeps the base64 on one line, so no newline ends up inside the JSON string or
        // the signed text.
        String base64Str = new String(Base64.encode(data.getBytes(),Base64.NO_WRAP));
        // The key is hashed before being mixed into the signature, so only its MD5 hex enters the
        // signed string.
        String md5key = this.md5Encode(this.getMD5_KEY());
        // The timestamp is in whole seconds; for example, 1700000000123 ms becomes "1700000000",
        // and this exact string is both signed and sent as "unix".
        String unixtime = Long.toString(System.currentTimeMillis() / 1000L);
        String md5String = this.md5Encode(base64Str + unixtime + md5key);
        trace("\"{\"params\":\"" + base64Str + "\",\"sign\":\"" + md5String + "\",\"unix\":\"" + unixtime + "\"}", "Data");
        this.trace(md5key, "Md5");
        // The envelope carries the encoded body, its signature and the timestamp, so the receiver
        // can recompute the same MD5 from params, unix and its own copy of the key.
        String result = this.post("{\"params\":\"" + base64Str + "\",\"sign\":\"" + md5String + "\",\"unix\":\"" + unixtime + "\"}", url);
        return result;
    }

    /**
     * Status codes: -97 for URLs containing "http:", -99 for a socket timeout, -98 for any other
     * exception, otherwise the server's code. The message is the HTTP reason on 200, the body's
     * "msg" on 400 and above, and "" otherwise.
     */
    public HttpResultHelper authPostJSON(String targetURL, String urlParameters, String authToken) {
        HttpsURLConnection connection = null;
        HttpResultHelper httpResultHelper = new HttpResultHelper();
        StringBuffer response = new StringBuffer();
        // A permitAll thread policy lets the network call run on the calling thread without
        // StrictMode's network check throwing.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            System.out.println("authPostJSON ----> " + targetURL + " - " + urlParameters);
            if (targetURL.contains("http:")) {
                httpResultHelper.setStatusCode(-97);
                httpResultHelper.setMessage("URL NO ES SEGURO");
            } else {
                URL url = new URL(targetURL);
                // The cast relies on the "http:" check above; any other non-HTTPS scheme fails the
                // cast and is reported as -98.
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
                connection.setConnectTimeout(45000);
                connection.setReadTimeout(45000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
                // getResponseCode sends the request and reads the status line, so the body must be
                // fully written before this call.
                int responseCode = connection.getResponseCode();
                String responseMessage = "";
                System.out.println("authPostJSON Response----> " + responseCode);
                if (responseCode == 200) {
                    responseMessage = connection.getResponseMessage();
                    InputStream is = connection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                        // Line breaks are replaced by '\r' after every line, so a body "a\nb" is
                        // stored as "a\rb\r".
                        response.append('\r');
                    }
                    rd.close();
                } else if (responseCode >= 400) {
                    // Error statuses are read from getErrorStream because getInputStream throws
                    // for them.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                        response.append('\r');
                    }
                    br.close();
                    responseMessage = getMsgJSON(response.toString());
                }
                httpResultHelper.setStatusCode(responseCode);
                httpResultHelper.setMessage(responseMessage);
                httpResultHelper.setResponseString(response.toString());
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            httpResultHelper.setStatusCode(-99);
            httpResultHelper.setMessage("SocketTimeoutException");
        } catch (Exception e) {
            e.printStackTrace();
            httpResultHelper.setStatusCode(-98);
            httpResultHelper.setMessage("Exception");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return httpResultHelper;
    }

    /**
     * Returns "" when the text is not a JSON object or has no "msg" key; parse errors are
     * swallowed.
     */
    public String getMsgJSON(String json) {
        String s = "";
        try {
            JSONObject jObj = new JSONObject(json);
            if (jObj.has("msg")) {
                s = jObj.getString("msg");
            }
        } catch (JSONException e) {
        }
        return s;
    }

    /**
     * Unlike authPostJSON, this returns the raw body for 200 and for 400 and above, and "" for
     * other statuses. Failures become canned JSON with code -99: msg "Socket TimeOut" for timeouts
     * and "Conexion cerrada" for other exceptions.
     */
    public String excutePostSSLJSON(String targetURL, String urlParameters) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpsURLConnection connection = null;
        String result;
        StringBuffer response = new StringBuffer();
        try {
            // URLs containing "http:" are handed to the plain-HTTP method, which in turn sends
            // "https:" URLs back here, so either entry point reaches the matching connection type.
            if (targetURL.contains("http:")) {
                result = excutePostJSON(targetURL, urlParameters);
            } else {
                System.out.println("excutePostSSLJSON >>>>>>>----> " + targetURL + " - " + urlParameters);
                URL url = new URL(targetURL);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // Timeouts here are 95 seconds, against 15 seconds on the plain-HTTP path and 45
                // seconds in authPostJSON.
                connection.setConnectTimeout(95000);
                connection.setReadTimeout(95000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
                int responseCode = connection.getResponseCode();
                String responseMessage = "";
                System.out.println("**** 2 excutePostSSLJSON RESP code----> " + responseCode);
                System.out.println("excutePostSSLJSON RESP getResponseMessage----> " + connection.getResponseMessage() + " / Content Encoding:  " + connection.getContentEncoding() + " / WWW-Authenticate: " + connection.getHeaderField("WWW-Authenticate"));
                if (responseCode == 200) {
                    System.out.println("**** excutePostSSLJSON ON ----> 200");
                    responseMessage = connection.getResponseMessage();
                    InputStream is = connection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                        response.append('\r');
                    }
                    rd.close();
                } else if (responseCode >= 400) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                        response.append('\r');
                    }
                    br.close();
                    System.out.println("**** excutePostSSLJSON ON ----> 401 5");
                    System.out.println("excutePostSSLJSON BODY 401----> " + response.toString());
                    System.out.println("**** excutePostSSLJSON ON ----> 401 6");
                    // The message for an error status is taken from the body's "msg" field, which
                    // getMsgJSON yields as "" if the body is not JSON.
                    responseMessage = getMsgJSON(response.toString());
                }
                // Stored on the instance so callers can check the status after the string result
                // comes back; responseMessage stays "" for statuses outside 200 and 400-and-above.
                this.responseCode = responseCode;
                this.responseMessage = responseMessage;
                result = response.toString();
            }
            return result;
        } catch (SocketTimeoutException e) {
            System.out.println("STATUS TIMEOUT RETURN TMS LIB----> ");
            result = "{\"code\":-99,\"data\":\"error\",\"msg\":\"Socket TimeOut\"}";
            return result;
        } catch (Exception e) {
            System.out.println("Exception TMS connector LIB----> ");
            e.printStackTrace();
            result = "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Plain-HTTP counterpart with 15-second timeouts that reads only the success stream. Any
     * status that makes getInputStream throw falls into the generic catch. It never sets
     * responseCode or responseMessage. Both catch blocks return the same canned JSON with msg
     * "Conexion cerrada".
     */
    public String excutePostJSON(String targetURL, String urlParameters) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpURLConnection connection = null;
        String result;
        try {
            System.out.println("ON TMS RESP POST 2 LIB----> " + targetURL + " params:" + urlParameters);
            if (targetURL.contains("https:")) {
                result = excutePostSSLJSON(targetURL, urlParameters);
            } else {
                System.out.println("excutePostJSON ----> " + targetURL + " - " + urlParameters);
                URL url = new URL(targetURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
                // For an error status, this call throws, so no error body is read on this path.
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                System.out.println("ON RESP POST 2 LIB----> PRUEBA!!!!!");
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                System.out.println("ON RESP POST 2 LIB----> " + response.toString());
                result = response.toString();
            }
            return result;
        } catch (SocketTimeoutException e) {
            System.out.println("STATUS TIMEOUT RETURN LIB----> ");
            System.out.println("ON RESP POST 2 LIB----> ");
            result = "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
            return result;
        } catch (Exception e) {
            System.out.println("ON RESP POST 2 LIB----> PEO");
            e.printStackTrace();
            result = "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
            return result;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Prints the label and data only when isDebug is set.
     */
    public void trace(String data, String Msg) {
        if (isDebug) {
            System.out.println(Msg + " LIB----> " + data);
        }
    }

    /**
     * Entry point used by request. It prints the URL and JSON unconditionally, then delegates to
     * excutePostJSON, which routes by scheme.
     */
    public String post(String json, String url) {
        System.out.println("ON TMS RESP POST LIB----> " + url + " json:" + json);
        System.out.println("URL: LIB----> " + url + "\n json:" + json);
        String post_az = this.excutePostJSON(url, json);
        if (post_az != null) {
            this.trace(post_az, "Post Resp");
        }
        return post_az;
    }

}
