package com.mirerix.injectorbridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key server's answer to a login: its status ("Usuario-Autenticado" on success) and the
 * bearer token for the key download.
 */
public class LoginObj extends HttpResultHelper {

    private String status = "";
    private String token = "";

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public void setLogin(String loginJson) {
        try {
            JSONObject jobj = new JSONObject(loginJson);
            status = jobj.optString("status");
            token = jobj.optString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
