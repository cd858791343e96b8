/*
 * Builds the JSON request bodies the bridge sends as strings: login credentials, a key-download
 * request and a confirmation that carries a hash. Each method fills a fresh JSONObject with fixed
 * key names and returns its toString(). The methods share no state and can be called in any order.
 * getLoginJSON also logs the lengths of several newline-stripped copies, but it returns the
 * unstripped text.
 */
package com.mirerix.injectorbridge;

import org.json.JSONException;
import org.json.JSONObject;

public class InjectionJSON {

    public String getLoginJSON(String usuario, String password){
        System.out.println("getLoginJSON ----> " + usuario);
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("usuario", usuario);
            jobj.put("password", password);
        } catch (JSONException e){
            e.printStackTrace();
        }
        // jobj is assigned before any put, so toString() still runs if a put throws, and the
        // result then holds only the keys added before the failure.
        String jResp = jobj.toString();
        // The JSON carries the password, so only its length is logged
        System.out.println("getLoginJSON jResp----> " + jResp.length());
        // rep2 to rep5 are used only for their logged lengths, and the method returns jResp as
        // built.
        String rep2 = jResp.replaceAll("/\\n", "");
        System.out.println("getLoginJSON rep2 jResp----> " + rep2.length());
        String rep3 = jResp.replaceAll("\n", "");
        System.out.println("getLoginJSON rep3 jResp----> " + rep3.length());
        String rep4 = jResp.replaceAll("\\\n", "");
        System.out.println("getLoginJSON rep4 jResp----> " + rep4.length());
        // Obtiene la separación de cada sistema
        String line = System.getProperty("line.separator");
        // The platform separator is passed as a regex, so on a system where it is "\n" this gives
        // the same result as rep3.
        String rep5 = jResp.replaceAll(line, "");
        System.out.println("getLoginJSON rep5 jResp----> " + rep5.length());
        return jResp;
    }

    public String getDownloadKeysJSON(String serial, String version, String kcv, String kek){
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("serial", serial);
            jobj.put("version", version);
            jobj.put("kcv", kcv);
            jobj.put("kek", kek);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return jobj.toString();
    }

    public String getConfirmJSON(String hash){
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("hash", hash);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return jobj.toString();
    }
}
