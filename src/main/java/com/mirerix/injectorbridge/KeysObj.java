/*
 * Parses a key-download response by taking its "keys" array and its "hash" string into fields that
 * the getters expose. Both fields stay null until setKeys succeeds.
 */
package com.mirerix.injectorbridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeysObj extends HttpResultHelper{

    private JSONArray keysArr;

    private String hash;


    public String getHash(){
        return hash;
    }

    public JSONArray getKeys(){
        return keysArr;
    }

    public void setKeys(String downloadKeysJson){
        JSONObject jobj;
        try {
            jobj = new JSONObject(downloadKeysJson);
            // A missing key throws JSONException, which is caught, so a body with "keys" but no
            // "hash" updates keysArr and leaves hash unchanged. A value of another type throws
            // ClassCastException, which is not caught here.
            keysArr = (JSONArray) jobj.get("keys");
            hash = (String) jobj.get("hash");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
