package com.mirerix.injectorbridge;

/**
 * Calls to the key server: login, then the key download with the bearer token it gave. Both go
 * over HTTPS through SunmiTmsController.authPostJSON.
 */
public class InjectionAPI {

    /** The key server's address; the host app points it at its key server. */
    public static String KEY_SERVER_URL = "https://127.0.0.1:8445";

    public LoginObj login(String usuario, String password) {
        LoginObj login = new LoginObj();
        login.copy(new SunmiTmsController().authPostJSON(KEY_SERVER_URL + "/api/login",
                new InjectionJSON().getLoginJSON(usuario, password), ""));
        login.setLogin(login.getResponseString());
        return login;
    }

    public KeysObj downloadKeys(String serial, String version, String kcv, String kek, String token) {
        KeysObj keys = new KeysObj();
        keys.copy(new SunmiTmsController().authPostJSON(KEY_SERVER_URL + "/api/keys",
                new InjectionJSON().getDownloadKeysJSON(serial, version, kcv, kek), token));
        if (keys.getStatusCode() == 200) {
            keys.setKeys(keys.getResponseString());
        }
        return keys;
    }
}
