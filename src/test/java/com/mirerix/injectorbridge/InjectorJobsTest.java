package com.mirerix.injectorbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.RemoteException;

import com.landeren.sbridge.Recorder;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import fenvevel.jpos.iso.ISOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KeyServer;
import standin.StandInHttp;
import standin.TmsServer;

/**
 * The key injector's jobs through RemoteInjectorBridge, as a host app calls them, against the
 * key server and device stand-ins; results reach the app's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class InjectorJobsTest {

    /**
     * Given to the key server and to every authCCR call that should succeed; a null in its place
     * gives "900".
     */
    static final String AES_KEY = "clave-compartida";
    /**
     * The base derivation key; with the P2 model it is injected as is, and with p2_se it only
     * feeds the IPEK derivation.
     */
    static final String BDK = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * Six hex digits, the width in which the bridge reports check values; kcv gives eight, so
     * callers take substring(0, 6).
     */
    static final String BDK_KCV = "08D7B4";
    /**
     * The key server sends this under "KIN0003"; its EFTSEC slot is 3, the KIN's last digit.
     */
    static final String EFTSEC_3 = "1111111111111111FEDCBA9876543210";
    static final String EFTSEC_4 = "22222222222222220123456789ABCDEF";
    /**
     * Sixteen bytes; underKek extends it to 24 for DESede, and withKek saves it at index 18 for
     * the bridge to unwrap with.
     */
    static final String KEK = "0F0E0D0C0B0A09080706050403020100";

    private KeyServer keyServer;
    private Recorder app;
    private RemoteInjectorBridge bridge;
    private SecurityOptV2 security;
    private Context context;
    private final List<byte[]> rsaBlocks = new ArrayList<>();

    @Before
    public void start() throws Exception {
        StandInHttp.trustStandIns();
        // A LinkedHashMap keeps KIN0003 ahead of KIN0004, which is the order the reply string and
        // the EFTSEC array below expect.
        Map<String, String> eftsec = new LinkedHashMap<>();
        eftsec.put("KIN0003", EFTSEC_3);
        eftsec.put("KIN0004", EFTSEC_4);
        // "operador" and "secreta" are the credentials token() logs in with; "FFFF987654" is the
        // KSN prefix that the p2_se test rebuilds.
        keyServer = new KeyServer(0, AES_KEY, "operador", "secreta", BDK, "FFFF987654", eftsec);
        InjectionAPI.KEY_SERVER_URL = keyServer.url();
        app = new Recorder();
        bridge = new RemoteInjectorBridge(app.as(RemoteInjectorCallback.class));
        security = device();
        context = RuntimeEnvironment.getApplication();
        // requestKeys checks for an installed financial app; without this package the request is
        // refused with "500", as requestKeysRefusals shows.
        PackageInfo financial = new PackageInfo();
        financial.packageName = "com.mirerix.MposM";
        financial.versionName = "3.1.0";
        shadowOf(context.getPackageManager()).installPackage(financial);
    }

    @After
    public void stop() {
        keyServer.close();
        new File(Environment.getExternalStorageDirectory(), "router/mapping.txt").delete();
    }

    /** A security module that keeps each block it is asked to RSA-encrypt. */
    private SecurityOptV2 device() {
        // Each module made here adds its RSA inputs to rsaBlocks, so one test can gather the
        // blocks from two devices.
        return new SecurityOptV2() {
            @Override
            public int rsaEncryptOrDecryptData(int keyIndex, int mode, byte[] dataIn, byte[] dataOut) throws RemoteException {
                // The block is cloned so that later changes to the caller's array do not alter
                // what was recorded.
                rsaBlocks.add(dataIn.clone());
                // Encryption still goes to the module, so injection carries on as usual.
                return super.rsaEncryptOrDecryptData(keyIndex, mode, dataIn, dataOut);
            }
        };
    }

    private String token() {
        bridge.authCCR("operador", "secreta", AES_KEY);
        // onOauthResp gives the status first and the token second.
        return (String) app.last("onOauthResp")[1];
    }

    private static String kcv(String keyHex) throws Exception {
        // A fresh module is used, so the bridge's state is never touched: the key is saved at
        // index 0 and its 4-byte check value is read back as 8 hex digits.
        SecurityOptV2 device = new SecurityOptV2();
        device.savePlaintextKey(6, ISOUtil.hex2byte(keyHex), new byte[0], 1, 0);
        byte[] out = new byte[4];
        device.getKeyCheckValue(0, 0, out);
        return ISOUtil.hexString(out);
    }

    /** A key as the key server sends it: 3DES (ECB) under the terminal's KEK. */
    private static String underKek(String keyHex) throws Exception {
        // Appending the first 16 hex digits gives 48 hex, which is 24 bytes, the K1 K2 K1 form of
        // a two-key 3DES key.
        byte[] k = ISOUtil.hex2byte(KEK + KEK.substring(0, 16));
        // NoPadding needs whole 8-byte blocks; a 16-byte key encrypts to 16 bytes, so 32 hex
        // digits become 32.
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return ISOUtil.hexString(c.doFinal(ISOUtil.hex2byte(keyHex)));
    }

    /**
     * The RSA key is installed before the KEK is saved at index 18, so injectKeys and decrypt3DES
     * can unwrap keys without any download.
     */
    private void withKek() throws Exception {
        bridge.injectRSAPublicKey(security, "");
        security.savePlaintextKey(6, ISOUtil.hex2byte(KEK), new byte[0], 1, 18);
    }

    @Test
    public void loginGivesATokenOrTheRefusal() {
        String token = token();
        assertEquals("200", app.last("onOauthResp")[0]);
        // A successful login gives a 36-character token.
        assertEquals(36, token.length());
        // A wrong password gives "400", and a null AES key gives the general "900" error.
        bridge.authCCR("operador", "otra", AES_KEY);
        assertArrayEquals(new Object[]{"400", "Usuario o clave invalida"}, app.last("onOauthResp"));
        bridge.authCCR("operador", "secreta", null);
        assertArrayEquals(new Object[]{"900", "Se ha originado un error procesando su solicitud."}, app.last("onOauthResp"));
    }

    @Test
    public void requestKeysInjectsThemAndWritesTheMapping() throws Exception {
        bridge.injectRSAPublicKey(security, "");
        // The P2 reply lists the DUKPT key and then each EFTSEC key, each as six-digit check
        // values ending in "*".
        bridge.requestKeys(security, "com.mirerix.Mpos:P2", "P30212345678", token(), context);
        assertArrayEquals(new Object[]{"200", "OK", "DUKPT INDEX: 0 KCV: " + BDK_KCV + "*EFTSEC KIN: KIN0003 KCV: "
                + kcv(EFTSEC_3).substring(0, 6) + "*EFTSEC KIN: KIN0004 KCV: " + kcv(EFTSEC_4).substring(0, 6) + "*"},
                app.last("onReqKeys"));
        // getKeyInfo gives the full eight-digit check value, unlike the six in the reply.
        assertEquals(kcv(EFTSEC_3), bridge.getKeyInfo(3, "EFTSEC"));

        bridge.getDukptInfo();
        // With P2 the DUKPT slot holds the BDK itself, so its check value is kcv(BDK).
        assertEquals("{\"keys\":[{\"index\":\"0\",\"kcv\":\"" + kcv(BDK) + "\"}]}", app.lastArg("onGetKeyInfo"));
        bridge.getsEFTSECInfo();
        JSONObject info = (JSONObject) app.lastArg("onGetsEFTSECInfo");
        assertEquals("00", info.getString("code"));
        JSONArray eftsec = info.getJSONArray("EFTSEC");
        assertEquals("KIN0004", eftsec.getJSONObject(1).getString("kin"));
        // The second EFTSEC entry is KIN0004 in slot 4.
        assertEquals("4", eftsec.getJSONObject(1).getString("index"));
        assertEquals(kcv(EFTSEC_4).substring(0, 6), eftsec.getJSONObject(1).getString("kcv"));
        assertEquals(1, info.getJSONArray("DUKPT").length());

        // "p2_se" derives the IPEK on the terminal from the KSN sent, which must be an initial one.
        SecurityOptV2 p2se = device();
        bridge.injectRSAPublicKey(p2se, "");
        String serial = "V2Q8RT55013";
        bridge.requestKeys(p2se, "com.mirerix.Mpos:p2_se", serial, token(), context);
        // The KSN is "FFFF987654" plus the serial's hashCode masked to 20 bits (five hex digits)
        // plus "00000": 10 + 5 + 5 hex digits, which is 10 bytes.
        byte[] initialKsn = ISOUtil.hex2byte("FFFF987654" + String.format("%05X", serial.hashCode() & 0xFFFFF) + "00000");
        // Clearing the low five bits of byte 7 zeroes the top of the 21-bit transaction counter;
        // bytes 8 and 9 are already zero, so the whole counter is zero.
        initialKsn[7] &= (byte) 0xE0;
        // Recomputing the IPEK from the BDK and this KSN gives the key whose check value the
        // device must now hold.
        String ipek = ISOUtil.hexString(RemoteInjectorBridge.getIPEK(ISOUtil.hex2byte(BDK), initialKsn));
        assertEquals(kcv(ipek), bridge.getKeyInfo(0, "DUKPT"));

        // Each KEK block is PKCS#1 v1.5 type 2: 00 02, fresh non-zero random padding, then 00.
        assertEquals(2, rsaBlocks.size());
        for (byte[] block : rsaBlocks) {
            // Byte 1 is 2, bytes 2 to 224 are all non-zero, and byte 225 is the zero separator.
            assertEquals(2, block[1]);
            assertEquals(0, block[225]);
            for (int i = 2; i < 225; i++) {
                assertTrue(block[i] != 0);
            }
        }
        // The two blocks' headers and padding differ, so the padding is not reused.
        assertFalse(Arrays.equals(Arrays.copyOf(rsaBlocks.get(0), 225), Arrays.copyOf(rsaBlocks.get(1), 225)));
    }

    @Test
    public void requestKeysRefusals() throws Exception {
        bridge.injectRSAPublicKey(security, "");
        String token = token();
        // A package the device lacks gives "500" with the "no version" message.
        bridge.requestKeys(security, "com.otra.app:P2", "P30212345678", token, context);
        assertArrayEquals(new Object[]{"500", "", "No se encontr\u00f3 versi\u00f3n del aplicativo financiero."},
                app.last("onReqKeys"));
        // A package string without ":" gives "900".
        bridge.requestKeys(security, "com.mirerix.MposP2", "P30212345678", token, context);
        assertEquals("900", app.last("onReqKeys")[0]);
        // A token the key server never issued gives "401".
        bridge.requestKeys(security, "com.mirerix.Mpos:P2", "P30212345678", "token-ajeno", context);
        assertArrayEquals(new Object[]{"401", "", "Token invalido"}, app.last("onReqKeys"));
        // With an "http:" URL the request is refused with "-97".
        InjectionAPI.KEY_SERVER_URL = keyServer.url().replace("https:", "http:");
        bridge.requestKeys(security, "com.mirerix.Mpos:P2", "P30212345678", token, context);
        assertArrayEquals(new Object[]{"-97", "", "URL NO ES SEGURO"}, app.last("onReqKeys"));
        // No RSA key to wrap the KEK with: nothing is downloaded.
        bridge.requestKeys(new SecurityOptV2(), "com.mirerix.Mpos:P2", "P30212345678", token, context);
        assertEquals("500", app.last("onReqKeys")[0]);
    }

    @Test
    public void injectKeysOnBothModelBranches() throws Exception {
        withKek();
        // One group is six entries: the wrapped BDK, its check value, a 15-digit KSN, the wrapped
        // EFTSEC key, its six-digit check value and its KIN.
        JSONArray keys = new JSONArray().put(underKek(BDK)).put(BDK_KCV).put("FFFF9876543210E")
                .put(underKek(EFTSEC_3)).put(kcv(EFTSEC_3).substring(0, 6)).put("KIN0003");
        assertTrue(bridge.injectKeys(keys, "P2").startsWith("DUKPT INDEX: 0 KCV: " + BDK_KCV + "*EFTSEC KIN: KIN0003"));
        // A new String instance, so the key type must match by content.
        assertEquals(kcv(BDK), bridge.getKeyInfo(0, new String("DUKPT")));

        // p2_se needs its own RSA key and KEK before it can unwrap keys.
        SecurityOptV2 p2se = new SecurityOptV2();
        bridge.injectRSAPublicKey(p2se, "");
        p2se.savePlaintextKey(6, ISOUtil.hex2byte(KEK), new byte[0], 1, 18);
        assertTrue(bridge.injectKeys(keys, "p2_se").startsWith("DUKPT INDEX: 0"));
        // On p2_se the slot holds the IPEK that ipekDerivation computes from the BDK and
        // "FFFF9876543210E" plus five zero digits.
        assertEquals(kcv("6AC292FAA1315B4D858AB3A3D7D5933A"), bridge.getKeyInfo(0, "DUKPT"));
        byte[] ksn = new byte[10];
        p2se.dukptCurrentKSN(0, ksn);
        // The current KSN reads back as the 15 digits sent followed by a zero counter.
        assertEquals("FFFF9876543210E00000", ISOUtil.hexString(ksn));
    }

    @Test
    public void injectKeysRejectsBadArraysAndCheckValues() throws Exception {
        withKek();
        JSONArray keys = new JSONArray().put(underKek(BDK)).put(BDK_KCV).put("FFFF9876543210E")
                .put(underKek(EFTSEC_3)).put(kcv(EFTSEC_3).substring(0, 6)).put("KIN0003");
        assertTrue(bridge.injectKeys(keys, "P2").startsWith("DUKPT"));
        // A wrong EFTSEC check value gives "E510".
        keys.put(4, "000000");
        assertEquals("E510", bridge.injectKeys(keys, "P2"));
        // With both check values wrong, "E511" for the BDK's is reported.
        keys.put(1, "ABCDEF");
        assertEquals("E511", bridge.injectKeys(keys, "P2"));
        // An array shorter than a full group, or an empty one, gives "E500".
        assertEquals("E500", bridge.injectKeys(new JSONArray().put(underKek(BDK)).put(BDK_KCV), "P2"));
        assertEquals("E500", bridge.injectKeys(new JSONArray(), "P2"));
        // The EFTSEC index is the KIN's last digit.
        keys.put(1, BDK_KCV).put(4, kcv(EFTSEC_3).substring(0, 6)).put(5, "KIN000X");
        assertEquals("E500", bridge.injectKeys(keys, "P2"));
        // A key that does not decipher to a whole key is not saved, and the run fails.
        keys.put(3, underKek(EFTSEC_3).substring(0, 24)).put(5, "KIN0003");
        assertEquals("E500", bridge.injectKeys(keys, "P2"));
        // The failed runs leave the mapping of the keys still installed.
        bridge.getsEFTSECInfo();
        JSONArray mapped = ((JSONObject) app.lastArg("onGetsEFTSECInfo")).getJSONArray("EFTSEC");
        assertEquals(1, mapped.length());
        assertEquals("KIN0003", mapped.getJSONObject(0).getString("kin"));
    }

    @Test
    public void ipekDerivation() {
        assertEquals("6AC292FAA1315B4D858AB3A3D7D5933A", ISOUtil.hexString(RemoteInjectorBridge.getIPEK(
                ISOUtil.hex2byte(BDK), ISOUtil.hex2byte("FFFF9876543210E00000"))));
    }

    @Test
    public void decryptKeyInfoAndNoMapping() throws Exception {
        withKek();
        // decrypt3DES unwraps under the KEK at index 18 and gives the plain key's hex back.
        assertEquals(EFTSEC_4, bridge.decrypt3DES(underKek(EFTSEC_4)));
        // A key saved straight into slot 3 is still read by getKeyInfo. An empty slot, such as 5,
        // gives "".
        security.savePlaintextKey(6, ISOUtil.hex2byte(EFTSEC_3), new byte[0], 1, 3);
        assertEquals(kcv(EFTSEC_3), bridge.getKeyInfo(3, "EFTSEC"));
        assertEquals("", bridge.getKeyInfo(5, "EFTSEC"));
        // Nothing was injected, so no mapping exists: the code is "99" and the EFTSEC array is
        // empty.
        bridge.getsEFTSECInfo();
        JSONObject info = (JSONObject) app.lastArg("onGetsEFTSECInfo");
        assertEquals("99", info.getString("code"));
        assertEquals(0, info.getJSONArray("EFTSEC").length());
    }

    @Test
    public void printing() throws Exception {
        // The bound printer reaches the app through onHPrintServConnected.
        bridge.bindPrintService(context);
        SunmiPrinterService printer = (SunmiPrinterService) app.lastArg("onHPrintServConnected");
        bridge.lineWrap(printer, 1);
        bridge.printWithFont(printer, 20, "LLAVES INYECTADAS");
        // setHeight reaches the printer as the raw command recorded in the log.
        bridge.setHeight(printer, 256);
        // The bitmap is printed between two alignment changes and followed by a four-line feed, as
        // the recorded sequence shows.
        bridge.callPrinter(printer, Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888));
        assertEquals("[lineWrap 1, text 20.0 LLAVES INYECTADAS, raw 1B3300, align 1, bitmap 200x50, align 0, lineWrap 4]",
                printer.printed.toString());
        assertEquals(true, app.lastArg("onHPrintRunResult"));
        assertNotNull(app.last("onHPrintResultResponse"));
        // The result callback reaches the app as "onHIRCallbcak".
        bridge.getInnerResultCallbcak();
        assertNotNull(app.lastArg("onHIRCallbcak"));
    }

    @Test
    public void tmsControllerAndAuthorizedPost() throws Exception {
        try (TmsServer tms = new TmsServer(0, 0, "tmskey0", Collections.singletonMap("P30212345678|P2", "LLAVES=1"))) {
            SunmiTmsController controller = new SunmiTmsController(tms.httpsUrl(), "tmskey0");
            assertEquals("LLAVES=1", new JSONObject(controller.getParams("P30212345678", "P2", "12")).getString("data"));
            // getStatus reports the parameters back, and the server records them as
            // "serial|model|params".
            assertEquals("1", new JSONObject(controller.getStatus("P30212345678", "P2", "LLAVES=1")).getString("code"));
            assertEquals("P30212345678|P2|LLAVES=1", tms.statuses.get(0));
            // A plain-http URL with an unknown serial gives code "0".
            assertEquals("0", new JSONObject(new SunmiTmsController(tms.httpUrl(), "tmskey0")
                    .getParams("P39999999999", "P2", "12")).getString("code"));
        }
        // authPostJSON to the key server with a foreign token exposes the server's 401 and its
        // message.
        HttpResultHelper refused = new SunmiTmsController().authPostJSON(keyServer.url() + "/api/keys", "{}", "sin-token");
        assertEquals(401, refused.getStatusCode());
        assertEquals("Token invalido", refused.getMessage());
    }
}
