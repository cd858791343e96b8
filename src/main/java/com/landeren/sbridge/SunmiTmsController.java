/*
 * Calls a terminal-management HTTP API. A small JSON body is built, Base64-encoded, and signed
 * with MD5 over the encoded body, a Unix timestamp and the MD5 of the shared key. The result is
 * then POSTed as a {params, sign, unix} wrapper. setHOST must run before getParams or getStatus
 * because it derives both endpoint URLs; without it they are null and the calls return the -99
 * error string. excutePostJSON and excutePostSSLJSON choose plain HTTP or HTTPS from the URL text
 * and hand off to each other.
 */
package com.landeren.sbridge;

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

public class SunmiTmsController {

    /**
     * Shared secret. Only its MD5 hex goes into the signature; the raw value is not sent.
     */
    private String MD5_KEY ;
    private String HOST;
    private String PARAMS_DOWNLOAD_URL;
    private String PARAMS_UPLOAD_STATUS;
    /**
     * Gates trace output; both constructors set it to false.
     */
    private boolean isDebug ;


    public  SunmiTmsController() {
        isDebug = false;
    }

    /**
     * setHOST also builds both endpoint URLs, so this constructor leaves the object ready to send
     * requests.
     */
    public SunmiTmsController( String TMS_HOST , String TMS_KEY ){
        setMD5_KEY(TMS_KEY);
        setHOST(TMS_HOST);
        isDebug = false;
    }


    public String getParams( String sn , String model , String version_code){
        String s = "";
        try {
            // Built by concatenation; sn "A1", model "P2" and version "10" give
            // {"sn":"A1","model_name":"P2","version_code":"10"}.
            String data_status = "{\"sn\":\""+sn+"\",\"model_name\":\""+model+"\",\"version_code\":\""+version_code+"\"}";
            s = request(data_status,PARAMS_DOWNLOAD_URL);
            trace(s,"New getParams");
        } catch (Exception ex) {
            // On any exception the method returns the empty string it started with.
            ex.printStackTrace();
        }
        return s;
    }

    public String getStatus( String sn , String model, String status){
        String s = "";
        try {
            String data_pd = "{\"sn\":\""+sn+"\",\"model_name\":\""+model+"\",\"params_status\":\""+status+"\"}";
            s = request(data_pd,PARAMS_UPLOAD_STATUS);
            trace(s,"New getStatus");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    public String getMD5_KEY() {
        return MD5_KEY;
    }

    public void setMD5_KEY( String MD5_KEY ) {
        this.MD5_KEY = MD5_KEY;
    }

 public String getHOST() {
     return this.HOST;
 }

 public void setHOST( String HOST ) {
     this.HOST = HOST;
     // Recomputed on every host change; a host H gives H/api/parameter/terminal/download and
     // H/api/parameter/terminal/status.
     PARAMS_DOWNLOAD_URL = this.HOST + "/api/parameter/terminal/download";
     PARAMS_UPLOAD_STATUS = this.HOST + "/api/parameter/terminal/status";
 }
    public String md5Encode( String dataStr ) {
        String s = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // Hashes length() bytes of the default-charset encoding, which is the whole string for
            // ASCII input such as Base64 or hex text.
            m.update(dataStr.getBytes(), 0, dataStr.length());
            // Signum 1 keeps the number non-negative, and %032x zero-pads, so a digest with
            // leading zero bytes still gives 32 hex characters.
            s = String.format("%032x", new BigInteger(1, m.digest()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
    public String request( String data , String url ) {
        // NO_WRAP keeps the Base64 text on one line so it can sit inside a JSON string.
        String base64Str = new String(Base64.encode(data.getBytes(), Base64.NO_WRAP));
        String md5key = md5Encode(this.MD5_KEY);
        String unixtime = Long.toString(System.currentTimeMillis() / 1000L);
        // The signature is md5(base64 + unix seconds + md5(key)), joined in that order with no
        // separators.
        String sign = md5Encode(base64Str + unixtime + md5key);
        trace("\"{\"params\":\"" + base64Str + "\",\"sign\":\"" + sign + "\",\"unix\":\"" + unixtime + "\"}","Data");
        trace(md5key,"Md5");
        String result = post("{\"params\":\"" + base64Str + "\",\"sign\":\"" + sign + "\",\"unix\":\"" + unixtime + "\"}",url);
        return  result;
    }
    public String excutePostSSLJSON( String targetURL , String urlParameters ) {
        HttpsURLConnection connection = null;
        String response="";
        try {
            // Substring test: a URL containing "http:" goes to the plain path. Any other URL is
            // cast to HttpsURLConnection, and a URL with neither scheme fails that cast and
            // returns the -99 JSON.
            if (targetURL.contains("http:")) {
                return  excutePostJSON(targetURL,urlParameters);
            } else {
                URL url = new URL(targetURL);
                connection = (HttpsURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // 45-second timeouts here, against 15 seconds on the plain HTTP path.
                connection.setConnectTimeout(45000);
                connection.setReadTimeout(45000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
                // HttpURLConnection throws here for error statuses (400 and up), so those
                // responses also end in the catch and return the -99 JSON.
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuffer response2 = new StringBuffer();

                String line;
                // readLine strips line terminators and '\r' is appended instead, so each line of
                // the body, the last included, ends with '\r'.
                while((line = rd.readLine()) != null) {
                    response2.append(line);
                    response2.append('\r');
                }

                rd.close();
                response = response2.toString();
                return response;
            }
        } catch (SocketTimeoutException e) {
            System.out.println("STATUS TIMEOUT RETURN TMS LIB----> ");
            // Same body as the generic failure below, so callers cannot tell a timeout from any
            // other error.
            response = "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
            return  response;
        } catch (Exception e) {
            System.out.println("Exception TMS connector LIB----> ");
            e.printStackTrace();
            response = "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
            return response;
        } finally {
            // Runs even after the returns above. When the call was handed to excutePostJSON,
            // connection is still null here.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String excutePostJSON( String targetURL , String urlParameters ) {
        HttpURLConnection connection = null;
        String response="";
        try {
            System.out.println("ON TMS RESP POST 2 LIB----> "+targetURL+" params:"+urlParameters);
            if (targetURL.contains("https:")) {
                return excutePostSSLJSON(targetURL, urlParameters);
            } else {
                URL url = new URL(targetURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // A connect or read wait over 15 seconds raises SocketTimeoutException, which
                // becomes the -99 JSON.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                System.out.println("ON TMS RESP POST 2 LIB----> "+"PRUEBA!!!!!");
                StringBuffer response2 = new StringBuffer();

                String line;
                while((line = rd.readLine()) != null) {
                    response2.append(line);
                    response2.append('\r');
                }

                rd.close();

                response = response2.toString();
                System.out.println("ON TMS RESP POST 2 LIB----> "+response2.toString());
                return response;
            }
        } catch (SocketTimeoutException e) {
            System.out.println("STATUS TIMEOUT RETURN LIB----> ");
            System.out.println("ON TMS RESP POST 2 LIB----> ");
            response = "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
            return response;
        } catch (Exception e) {
            System.out.println("ON TMS RESP POST 2 LIB----> "+"PEO");
            e.printStackTrace();
            response = "{\"code\":-99,\"data\":\"error\",\"msg\":\"Conexion cerrada\"}";
            return response;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Prints only when isDebug is true, and both constructors set it to false.
     */
    public void trace( String data , String Msg ) {
        if(isDebug) {
            System.out.println(Msg + " LIB----> "+data);
        }
    }

    public String post( String json , String url ) {
        // Unlike trace, these prints are unconditional and show the full signed body.
        System.out.println("ON TMS RESP POST LIB----> "+url+" json:"+json);
        System.out.println("URL: LIB----> " + url + "\n json:" + json);
        String post_az = excutePostJSON(url, json);
        if (post_az != null) {
            trace(post_az, "Post Resp");
        }
        return post_az;
    }
}
