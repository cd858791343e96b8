package fenvevel.api.util;

import fenvevel.api.def.Configurator;
import fenvevel.api.def.ProcessCode;
import fenvevel.api.def.TransactionCode;
import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Formatting, logging, EMV TLV, process-code and template-JSON helpers of the library. Every
 * member is static; LibOps and BankOps call them through a util field that is never set.
 */
public class ccrUtilFormat {

    //<editor-fold defaultstate="collapsed" desc="Log">
    public static void toLog(String msg) {
        if (Configurator.LOG_DEV_FLAG) {
            System.out.println(Configurator.APP_LOG + " " + msg);
        }
    }

    public static void toDebug(String msg) {
        if (Configurator.LOG_DEBUG_FLAG) {
            System.out.println(Configurator.APP_LOG + " DEBUG " + msg);
        }
    }

    public static void toLogger(String className, Level level, Throwable ex) {
        if (Configurator.LOGGER_FLAG) {
            Logger.getLogger(className).log(level, Configurator.APP_LOG, ex);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Values">
    /**
     * "" for a null message, a missing field or one that can't be read; a binary field as hex.
     */
    public static String getValueNotNull(ISOMsg iso, String field) {
        try {
            Object value = iso == null ? null : iso.getValue(field);
            if (value instanceof byte[]) {
                return ISOUtil.hexString((byte[]) value);
            }
            return value instanceof String ? (String) value : "";
        } catch (ISOException e) {
            return "";
        }
    }

    public static String getValueNotNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * "true" (any case) or "1" give true; anything else, null included, false.
     */
    public static boolean stringToBoolean(String value) {
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    public static String stripAccents(String s) {
        if (s == null) {
            return null;
        }
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * The whole string when it is n characters or fewer; null stays null.
     */
    public static String getLastnCharacters(String s, int n) {
        if (s == null || s.length() <= n) {
            return s;
        }
        return s.substring(s.length() - n);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="POS formats">
    /**
     * The POS amount in currency units, text or number ("15.50", "15,5", 15.5, 15), as the
     * 12-digit field 4 in cents: "000000001550". Null stays null.
     */
    public static String amountFormat(Object monto) {
        if (monto == null) {
            return null;
        }
        BigDecimal cents = new BigDecimal(monto.toString().trim().replace(',', '.'))
                .movePointRight(2).setScale(0, RoundingMode.HALF_UP);
        return String.format("%012d", cents.longValueExact());
    }

    /**
     * Field 13 (MMDD) as dd/MM/yyyy with the current year; other text comes back as given.
     */
    public static String dateToPOS(String mmdd) {
        if (mmdd == null || mmdd.length() != 4) {
            return getValueNotNull(mmdd);
        }
        return mmdd.substring(2, 4) + "/" + mmdd.substring(0, 2) + "/" + Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Field 12 (hhmmss) as hh:mm:ss; other text comes back as given.
     */
    public static String timeToPOS(String hhmmss) {
        if (hhmmss == null || hhmmss.length() != 6) {
            return getValueNotNull(hhmmss);
        }
        return hhmmss.substring(0, 2) + ":" + hhmmss.substring(2, 4) + ":" + hhmmss.substring(4, 6);
    }

    /**
     * Keeps the first six and last four digits of a PAN and masks the rest:
     * "4111111111111111" gives "411111******1111". Null gives "".
     */
    public static String formatPANtoPOS(String pan) {
        if (pan == null) {
            return "";
        }
        if (pan.length() <= 10) {
            return pan;
        }
        StringBuilder sb = new StringBuilder(pan.substring(0, 6));
        for (int i = 10; i < pan.length(); i++) {
            sb.append('*');
        }
        return sb.append(pan.substring(pan.length() - 4)).toString();
    }

    /**
     * The lote as six digits: "12" gives "000012". Null or blank gives "000000".
     */
    public static String formatLOTEfromPOS(String lote) {
        String t = lote == null ? "" : lote.trim();
        StringBuilder sb = new StringBuilder(getLastnCharacters(t, 6));
        while (sb.length() < 6) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * The KSN the POS read from the device (hex) as it goes in field 63, in front of the lote.
     */
    public static String formatKSNfromPOS(String ksn) {
        return ksn == null ? "" : ksn.trim().toUpperCase();
    }

    /**
     * Field 63 without the KSN: the lote in its last six characters.
     */
    public static String unformatKSNfromPOS(String fld63) {
        return getLastnCharacters(fld63, 6);
    }

    /**
     * Field 42: the merchant number padded with spaces to 15 characters.
     */
    public static String formatNumAfiliado(String numAfiliado) {
        String t = getValueNotNull(numAfiliado).trim();
        return t.length() > 15 ? t.substring(0, 15) : ISOUtil.strpad(t, 15);
    }

    /**
     * Subfield 57.2: 22 characters ending with the terminal serial, '0' on the left.
     */
    public static String formatSerialTerminal57(String serial) {
        String t = getLastnCharacters(getValueNotNull(serial).trim(), 22);
        StringBuilder sb = new StringBuilder(t);
        while (sb.length() < 22) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="TLV">
    public static int hex_to_decimal(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * The value of a tag in a hex TLV list, "" when it is absent.
     */
    public static String getTagValue(String tlvList, String tag) {
        String value = parseTLV(tlvList).get(tag.toUpperCase());
        return value == null ? "" : value;
    }

    /**
     * Sets the tag (as an int, e.g. 0x9F27) to value, adding it when add is true and it is
     * missing, and returns the list with its tags in ascending order.
     */
    public static String updateSortedTLVList(int tag, String tlvList, String value, boolean add) {
        Map<String, String> tags = new TreeMap<>(parseTLV(tlvList));
        String name = tagName(tag);
        if (add || tags.containsKey(name)) {
            tags.put(name, value);
        }
        return buildTLV(tags);
    }

    /**
     * Sets the tag in place, or adds it at the end; the other tags keep their order.
     */
    public static String updateTLVField(int tag, String tlvList, String value) {
        Map<String, String> tags = parseTLV(tlvList);
        tags.put(tagName(tag), value);
        return buildTLV(tags);
    }

    public static String removeTagsFromTLV(String tlvList, String[] tagsToRemove) {
        Map<String, String> tags = parseTLV(tlvList);
        for (String t : tagsToRemove) {
            tags.remove(t.toUpperCase());
        }
        return buildTLV(tags);
    }

    /**
     * The listed tags that the list holds, in the order of tagsToCopy.
     */
    public static String copyTagsFromTLV(String tlvList, String[] tagsToCopy) throws ISOException {
        Map<String, String> tags = parseTLV(tlvList, true);
        Map<String, String> copy = new LinkedHashMap<>();
        for (String t : tagsToCopy) {
            if (tags.containsKey(t.toUpperCase())) {
                copy.put(t.toUpperCase(), tags.get(t.toUpperCase()));
            }
        }
        return buildTLV(copy);
    }

    /**
     * Reads a flat BER-TLV hex list into tag -> value (uppercase hex), in list order. An empty or
     * null list is empty; a list that breaks off keeps the tags read before the break.
     */
    public static Map<String, String> parseTLV(String tlvList) {
        try {
            return parseTLV(tlvList, false);
        } catch (ISOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * strict: a list that breaks off throws ISOException.
     */
    private static Map<String, String> parseTLV(String tlvList, boolean strict) throws ISOException {
        Map<String, String> tags = new LinkedHashMap<>();
        if (tlvList == null) {
            return tags;
        }
        String hex = tlvList.trim().toUpperCase();
        int pos = 0;
        try {
            while (pos < hex.length()) {
                int start = pos;
                pos += 2;
                if ((Integer.parseInt(hex.substring(start, start + 2), 16) & 0x1F) == 0x1F) {
                    while ((Integer.parseInt(hex.substring(pos, pos + 2), 16) & 0x80) != 0) {
                        pos += 2;
                    }
                    pos += 2;
                }
                String tag = hex.substring(start, pos);
                int len = Integer.parseInt(hex.substring(pos, pos + 2), 16);
                pos += 2;
                if (len > 0x80) {
                    int n = len - 0x80;
                    len = Integer.parseInt(hex.substring(pos, pos + n * 2), 16);
                    pos += n * 2;
                }
                tags.put(tag, hex.substring(pos, pos + len * 2));
                pos += len * 2;
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            if (strict) {
                throw new ISOException("malformed TLV list at " + pos, e);
            }
        }
        return tags;
    }

    private static String buildTLV(Map<String, String> tags) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            String value = getValueNotNull(e.getValue()).toUpperCase();
            int len = value.length() / 2;
            sb.append(e.getKey());
            if (len > 0xFF) {
                sb.append(String.format("82%04X", len));
            } else if (len > 0x7F) {
                sb.append(String.format("81%02X", len));
            } else {
                sb.append(String.format("%02X", len));
            }
            sb.append(value);
        }
        return sb.toString();
    }

    private static String tagName(int tag) {
        String name = Integer.toHexString(tag).toUpperCase();
        return name.length() % 2 == 0 ? name : "0" + name;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Process codes">
    public static boolean isCompra(String pcode) {
        return pcode != null && pcode.startsWith("00") && isAccount(pcode);
    }

    public static boolean isAnnulment(String pcode) {
        return pcode != null && pcode.startsWith("02") && isAccount(pcode);
    }

    public static boolean isAdvice(String pcode) {
        return pcode != null && pcode.startsWith("23") && isAccount(pcode);
    }

    /**
     * Purchases, annulments and advices on the debit accounts (x0, x1, x2); account 3 is credit.
     */
    public static boolean isDebit(String pcode) {
        return (isCompra(pcode) || isAnnulment(pcode) || isAdvice(pcode)) && pcode.charAt(2) != '3';
    }

    public static boolean isAnulDebit(String pcode) {
        return isAnnulment(pcode) && isDebit(pcode);
    }

    /**
     * 000000 to 230000 ... 003000 to 233000.
     */
    public static String advicePcodeFromBuyPcode(String pcode) {
        return "23" + pcode.substring(2);
    }

    /**
     * 000000 to 020000 ... 003000 to 023000.
     */
    public static String annulmentPcodeFromBuyPcode(String pcode) {
        return "02" + pcode.substring(2);
    }

    /**
     * accountType "0", "1", "2" (debit) or "3" (credit); any other gives the credit annulment.
     */
    public static String annulmentPcodeFromAccountType(String accountType) {
        if ("0".equals(accountType) || "1".equals(accountType) || "2".equals(accountType)) {
            return "02" + accountType + "000";
        }
        return ProcessCode.CREDITO_ANULACION;
    }

    /**
     * 001000 gives "1": the accountType the POS sent for that debit pcode.
     */
    public static String accountTypeFromDebitPcode(String pcode) {
        return pcode.substring(2, 3);
    }

    /**
     * An advice pcode back to its purchase pcode; any other pcode passes unchanged.
     */
    public static String pcodeCompraFromAdvicePcode(String pcode) {
        return isAdvice(pcode) ? "00" + pcode.substring(2) : pcode;
    }

    /**
     * The request MTI of a financial pcode: 0220 for an advice, 0200 otherwise.
     */
    public static String MTIfromPcode(String pcode) {
        return isAdvice(pcode) ? TransactionCode.ADVICE : TransactionCode.PAYMENT;
    }

    private static boolean isAccount(String pcode) {
        return pcode.length() == 6 && pcode.substring(2).matches("[0-3]000");
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Template JSON">
    /**
     * Replaces the value of the entry with this id in the "fields" array, or adds the entry.
     */
    public static JSONArray replaceValueJSONTX(JSONArray fields, String id, String value) {
        int index = getIndexJSONArray(fields, id);
        JSONObject entry = index < 0 ? new JSONObject() : (JSONObject) fields.get(index);
        entry.put("id", id);
        entry.put("value", value);
        if (index < 0) {
            fields.add(entry);
        }
        return fields;
    }

    public static JSONArray removeValueJSONTX(JSONArray fields, String id) {
        int index;
        while ((index = getIndexJSONArray(fields, id)) >= 0) {
            fields.remove(index);
        }
        return fields;
    }

    /**
     * The value of the entry with this id, null when there is none.
     */
    public static String getFieldFromJSON(JSONArray fields, String id) {
        int index = getIndexJSONArray(fields, id);
        return index < 0 ? null : (String) ((JSONObject) fields.get(index)).get("value");
    }

    /**
     * The position of the entry with this id, -1 when there is none.
     */
    public static int getIndexJSONArray(JSONArray fields, String id) {
        for (int i = 0; i < fields.size(); i++) {
            if (id.equals(((JSONObject) fields.get(i)).get("id"))) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isIndexJSONArray(JSONArray fields, String id) {
        return getIndexJSONArray(fields, id) >= 0;
    }
    //</editor-fold>
}
