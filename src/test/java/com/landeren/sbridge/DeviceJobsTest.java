/*
 * Drives each terminal job of SunmiPosDeviceController with device option objects built in the
 * test, then checks what reached a Recorder proxy of the app callback. Each test gives a job its
 * input, such as a presented card, kernel TLV sets, typed PIN digits, saved keys, a key mapping
 * file or printer commands. It then reads the last recorded call of a given name through lastArg
 * or last, so only the newest call of each name counts. The create method gives every test a fresh
 * recorder, controller and security object, so keys saved in one test do not carry over.
 */
package com.landeren.sbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.bean.AidV2;
import com.sunmi.pay.hardware.aidlv2.bean.CapkV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2;
import com.sunmi.pay.hardware.aidlv2.bean.PinPadConfigV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import fenvevel.api.Samples;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The terminal jobs of SunmiPosDeviceController, called as a POS app calls them, on the device
 * stand-ins; results reach the app's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Sixteen-byte key in hex that the key tests save; KEY_KCV is the check value the controller
     * is expected to report for it, and the mapping file's first entry repeats its first six
     * digits.
     */
    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String KEY_KCV = "08D7B4FB";

    private Recorder app;
    private SunmiPosDeviceController controller;
    private SecurityOptV2 security;

    @Before
    public void create() {
        app = new Recorder();
        // The controller reports everything through the proxy, so each assertion reads the
        // recorded call by callback name.
        controller = new SunmiPosDeviceController(app.as(SunmiPosUtilsCallback.class));
        security = new SecurityOptV2();
    }

    @Test
    public void checkCardReportsTheCardFound() {
        ReadCardOptV2 reader = new ReadCardOptV2();
        // Nothing has been presented yet, so the first check ends in the timeout error with code
        // -1.
        controller.checkCard(reader, 7);
        assertEquals("onError:check card timeout -- -1", app.lastArg("onHFindError"));
        Bundle tracks = new Bundle();
        tracks.putString("TRACK2", "4111111111111111=2512101");
        reader.presentMagCard(tracks);
        // The same reader is reused with a magnetic card presented, and the track data arrives
        // unchanged in the Bundle.
        controller.checkCard(reader, 7);
        assertEquals("4111111111111111=2512101", ((Bundle) app.lastArg("onHFindMagCard")).getString("TRACK2"));
        // Fresh readers for the chip and contactless cases keep the card presented earlier from
        // answering; each is checked with its own card type value.
        reader = new ReadCardOptV2();
        reader.presentICCard("3B6800000073C84013009000");
        controller.checkCard(reader, 2);
        assertEquals("3B6800000073C84013009000", app.lastArg("onHFindICCard"));
        reader = new ReadCardOptV2();
        reader.presentRFCard("04A1B2C3");
        controller.checkCard(reader, AidlConstants.CardType.NFC.getValue());
        assertEquals("04A1B2C3", app.lastArg("onHFindRFCard"));
    }

    @Test
    public void transactProcessForwardsEveryKernelCall() throws Exception {
        EMVOptV2 emv = new EMVOptV2();
        // Kernel set 0 holds the chip TLV whose card number is confirmed back to the app, and the
        // preset result, 0 with "approved", is what the transaction ends with.
        emv.setTlvData(0, Samples.CHIP_TLV);
        emv.setResult(0, "approved");
        controller.transactProcess(new EMVTransDataV2(), emv);
        assertEquals("4111111111111111", app.lastArg("onHConfirmCardNo"));
        assertNotNull(app.last("onHOnlineProc"));
        assertArrayEquals(new Object[]{0, "approved"}, app.last("onHTransResult"));
        // Every listener method whose name starts with "on" is called directly with filler
        // arguments (7 for int, true for boolean, "x" for String, null otherwise) and must be
        // forwarded under the same name with onH in place of on, so a method onX must reach onHX.
        for (Method m : emv.listener.getClass().getDeclaredMethods()) {
            if (!m.getName().startsWith("on")) {
                continue;
            }
            Object[] args = new Object[m.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                args[i] = t == int.class ? 7 : t == boolean.class ? true : t == String.class ? "x" : null;
            }
            // Needed because the listener's class need not be public.
            m.setAccessible(true);
            m.invoke(emv.listener, args);
            String forwarded = "onH" + m.getName().substring(2);
            // The forwarded name is the assertion message, so a failure tells which callback was
            // not passed on.
            assertNotNull(forwarded, app.last(forwarded));
        }
    }

    @Test
    public void aidAndCapkAreParsedFromTheirTlv() {
        EMVOptV2 emv = new EMVOptV2();
        // Each tag fills one AidV2 field: 9F06 the AID, DF01 the selection flag, 9F1B the floor
        // limit, DF11 TACDefault and 9F09 the version.
        controller.newAid(Samples.tlv("9F06", "A0000000031010") + Samples.tlv("DF01", "00")
                + Samples.tlv("9F1B", "00002710") + Samples.tlv("DF11", "D84000A800") + Samples.tlv("9F09", "008C"), emv);
        AidV2 aid = emv.getAids().get(0);
        assertEquals("A0000000031010", TLVUtil.bytes2HexStr(aid.aid));
        assertEquals(0, aid.selFlag);
        assertEquals("00002710", TLVUtil.bytes2HexStr(aid.floorLimit));
        assertEquals("D84000A800", TLVUtil.bytes2HexStr(aid.TACDefault));
        assertEquals("008C", TLVUtil.bytes2HexStr(aid.version));
        assertNotNull(app.last("onHAddAid"));

        // For a CAPK, 9F06 gives the RID, 9F22 the index as one byte and DF02 the modulus.
        controller.newRid(Samples.tlv("9F06", "A000000003") + Samples.tlv("9F22", "92") + Samples.tlv("DF04", "03")
                + Samples.tlv("DF05", "20301231") + Samples.tlv("DF02", "ABCDEF"), emv);
        CapkV2 capk = emv.getCapks().get(0);
        assertEquals("A000000003", TLVUtil.bytes2HexStr(capk.rid));
        assertEquals((byte) 0x92, capk.index);
        assertEquals("ABCDEF", TLVUtil.bytes2HexStr(capk.modul));
        assertNotNull(app.last("onHAddRid"));
    }

    @Test
    public void tlvDataComesFromTheKernelOfTheCard() {
        EMVOptV2 emv = new EMVOptV2();
        emv.setTlvData(0, Samples.CHIP_TLV);
        // The three kernel sets hold different 9F26 values, so each assertion shows which set a
        // request read.
        emv.setTlvData(1, Samples.tlv("9F26", "0102030405060708") + Samples.tlv("9F6E", "2080000030300000"));
        emv.setTlvData(3, Samples.tlv("9F26", "1111111111111111"));
        // With the NFC card type the reply comes from set 1 although 2 is passed; for card type 2
        // the second argument picks the set, 3 and then 0.
        controller.getTlvData(AidlConstants.CardType.NFC.getValue(), 2, emv);
        assertEquals("9F260801020304050607089F6E082080000030300000", app.lastArg("onGetTlvData").toString());
        controller.getTlvData(2, 3, emv);
        assertEquals("9F26081111111111111111", app.lastArg("onGetTlvData").toString());
        controller.getTlvData(2, 0, emv);
        String contact = app.lastArg("onGetTlvData").toString();
        // Set 0 starts with its own 9F26 and still carries tag 57 with the card number.
        assertTrue(contact.startsWith("9F26081122334455667788"));
        assertTrue(contact.contains("57114111111111111111D2512101000000000F"));
        controller.getTlvDataList(2, 0, new String[]{"9F02", "5F2A"}, emv);
        // Only the listed tags come back, in the order asked, each as tag, one length byte and
        // value: 9F02 06 000000001550, then 5F2A 02 0937.
        assertEquals("9F02060000000015505F2A020937", app.lastArg("onGetTlvData").toString());
    }

    @Test
    public void pinPadGivesThePinBlockOrTheCancel() {
        PinPadOptV2 pinPad = new PinPadOptV2();
        // Four typed digits give a PIN length of 4 and a confirm with status 0 and the PIN block
        // for that card number.
        pinPad.typePin("1234");
        controller.initPinPad(new PinPadConfigV2(), pinPad, "4111111111111111");
        assertEquals(4, app.lastArg("onHPinLength"));
        assertArrayEquals(new Object[]{0, "041225EEEEEEEEEE"}, app.last("onHPinConfirm"));
        // A pad with nothing typed ends in the cancel callback, and one set to fail passes its
        // code -3 to the error callback.
        controller.initPinPad(new PinPadConfigV2(), new PinPadOptV2(), "4111111111111111");
        assertNotNull(app.last("onHPinCancel"));
        PinPadOptV2 broken = new PinPadOptV2();
        broken.failWith(-3);
        controller.initPinPad(new PinPadConfigV2(), broken, "4111111111111111");
        assertEquals(-3, app.lastArg("onHPinError"));
    }

    @Test
    public void ksnReadAndIncrease() throws Exception {
        // A DUKPT key saved with this starting KSN; its last argument 1 is the index that getKsn
        // reads with "1".
        security.saveKeyDukpt(7, TLVUtil.hexStr2Bytes(KEY), new byte[0], TLVUtil.hexStr2Bytes("FFFF9876543210E00000"), 1, 1);
        controller.getKsn(security, "1");
        assertEquals("FFFF9876543210E00000", app.lastArg("onHGetKsn"));
        // Increasing adds one to the counter end of the KSN, turning 00000 into 00001.
        controller.ksnIncreased(security, "1");
        assertEquals("Success", app.lastArg("onHKsnIncreased"));
        controller.getKsn(security, "1");
        assertEquals("FFFF9876543210E00001", app.lastArg("onHGetKsn"));

        // Each failure has its own reply text, and the two jobs differ in wording and case: an
        // unused index, one out of range or negative, and a value that is not a number.
        controller.getKsn(security, "2");
        assertEquals("KSN Not Found", app.lastArg("onHGetKsn"));
        controller.ksnIncreased(security, "2");
        assertEquals("ERROR", app.lastArg("onHKsnIncreased"));
        controller.getKsn(security, "10");
        assertEquals("Invalid Index", app.lastArg("onHGetKsn"));
        controller.getKsn(security, "uno");
        assertEquals("Error", app.lastArg("onHGetKsn"));
        controller.ksnIncreased(security, "-1");
        assertEquals("Invalid Index", app.lastArg("onHKsnIncreased"));
        controller.ksnIncreased(security, "uno");
        assertEquals("ERROR", app.lastArg("onHKsnIncreased"));
    }

    @Test
    public void keyCheckValues() throws Exception {
        // The bridge is configured first, which the app sees as setsIsoResponse true.
        controller.SetsIsoBridge(Samples.config("127.0.0.1", 1, "false"), security);
        assertEquals(true, app.lastArg("setsIsoResponse"));
        // The plaintext key sits at index 3 and the DUKPT key at index 0, so asking for DUKPT
        // index 3 gives an empty string, while getDukptInfo lists index 0 with the same check
        // value.
        security.savePlaintextKey(6, TLVUtil.hexStr2Bytes(KEY), new byte[0], 1, 3);
        security.saveKeyDukpt(7, TLVUtil.hexStr2Bytes(KEY), new byte[0], TLVUtil.hexStr2Bytes("FFFF9876543210E00000"), 1, 0);
        assertEquals(KEY_KCV, controller.getKeyInfo(3, "EFTSEC"));
        assertEquals("", controller.getKeyInfo(3, "DUKPT"));
        controller.getDukptInfo();
        assertEquals("{\"keys\":[{\"index\":\"0\",\"kcv\":\"" + KEY_KCV + "\"}]}", app.lastArg("onGetKeyInfo"));
    }

    @Test
    public void eftsecInfoFromTheMappingFileOrTheDevice() throws Exception {
        controller.SetsIsoBridge(Samples.config("127.0.0.1", 1, "false"), security);
        // With no key saved and no mapping file, the reply code is 99.
        controller.getsEFTSECInfo();
        JSONObject none = (JSONObject) app.lastArg("onGetsEFTSECInfo");
        assertEquals("99", none.getString("code"));

        // A key saved on the device gives code 01 with its index, check value and today's date as
        // dd/MM/yyyy.
        security.savePlaintextKey(6, TLVUtil.hexStr2Bytes(KEY), new byte[0], 1, 4);
        controller.getsEFTSECInfo();
        JSONObject device = (JSONObject) app.lastArg("onGetsEFTSECInfo");
        assertEquals("01", device.getString("code"));
        JSONObject key = device.getJSONArray("EFTSEC").getJSONObject(0);
        assertEquals("4", key.getString("index"));
        assertEquals(KEY_KCV, key.getString("kcv"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), key.getString("date"));

        // A mapping file under external storage takes precedence: each line is pipe-separated,
        // with kin, index and check value after the first column, and gives code 00 with the check
        // values from the file.
        File mapping = new File(Environment.getExternalStorageDirectory(), "router/mapping.txt");
        mapping.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(mapping)) {
            w.write("2026-12-17 10:00:00|KIN0004|4|08D7B4\n2026-12-17 10:00:00|KIN0005|5|A1B2C3\n");
        }
        controller.getsEFTSECInfo();
        JSONObject mapped = (JSONObject) app.lastArg("onGetsEFTSECInfo");
        // Deleted before the assertions so that a failing one does not leave the file behind for
        // later runs.
        mapping.delete();
        assertEquals("00", mapped.getString("code"));
        JSONArray eftsec = mapped.getJSONArray("EFTSEC");
        assertEquals(2, eftsec.length());
        assertEquals("KIN0005", eftsec.getJSONObject(1).getString("kin"));
        assertEquals("5", eftsec.getJSONObject(1).getString("index"));
        assertEquals("A1B2C3", eftsec.getJSONObject(1).getString("kcv"));
        // No DUKPT entries are reported in this case.
        assertEquals(0, mapped.getJSONArray("DUKPT").length());
    }

    @Test
    public void printing() throws Exception {
        // Binding hands the printer to the app through onHPrintServConnected, and all later jobs
        // use that instance.
        controller.bindPrintService(RuntimeEnvironment.getApplication());
        SunmiPrinterService printer = (SunmiPrinterService) app.lastArg("onHPrintServConnected");
        controller.lineWrap(printer, 2);
        controller.printWithFont(printer, 24, "TOTAL Bs. 15,50");
        // setHeight 24 shows up as the raw bytes 1B3318, whose last byte 0x18 is 24.
        controller.setHeight(printer, 24);
        assertEquals(true, app.lastArg("onHPrintRunResult"));
        // Printing a bitmap sets align 1, prints the bitmap, sets align 0 and feeds four lines;
        // the result reports 7, the count of commands recorded so far.
        controller.callPrinter(printer, Bitmap.createBitmap(384, 100, Bitmap.Config.ARGB_8888));
        assertEquals("[lineWrap 2, text 24.0 TOTAL Bs. 15,50, raw 1B3318, align 1, bitmap 384x100, align 0, lineWrap 4]",
                printer.printed.toString());
        assertArrayEquals(new Object[]{0, "printed 7"}, app.last("onHPrintResultResponse"));
        // The inner result callback reaches the app through onHIRCallbcak.
        controller.getInnerResultCallbcak();
        assertNotNull(app.lastArg("onHIRCallbcak"));
    }

    @Test
    public void tlvHexAndStoredTextRules() throws Exception {
        // The trailing 9F1E has length byte 81, which announces a long-form length 0x82 = 130 but
        // is followed by no value, so it is left out and only three tags are kept.
        java.util.Map<String, TLV> map = TLVUtil.buildTLVMap("9F0607A0000000031010DF0101005F2A020937" + "9F1E81" + "82");
        assertEquals("A0000000031010", map.get("9F06").getValue());
        assertEquals("00", map.get("DF01").getValue());
        assertEquals("0937", map.get("5F2A").getValue());
        assertEquals(3, map.size());
        StringBuilder long130 = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            long130.append("AB");
        }
        // In the long form, 81 says one length byte follows and 82 is 130, so DF02 holds 130
        // bytes, or 260 hex digits.
        assertEquals(long130.toString(), TLVUtil.buildTLVMap("DF028182" + long130).get("DF02").getValue());
        // Only the first byte of the hex string is returned, and lowercase is read.
        assertEquals((byte) 0xAB, TLVUtil.hexStr2Byte("abcd"));

        String json = "{\"msg\":\"0800\",\"msg_l\":\"53\",\"chk\":\"5A\"}";
        // The stored form must not show the plain JSON, and decoding restores it exactly.
        String stored = AndroidDes3Util.encode(json);
        assertTrue(!stored.contains("msg"));
        assertEquals(json, AndroidDes3Util.decode(stored));
    }
}
