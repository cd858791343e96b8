/*
 * Checks the helpers in ccrUtilFormat that the message builders and senders call. It covers
 * editing TLV hex strings (sorted insert, in-place update, remove, copy, lookup) and mapping
 * processing codes between purchase, advice, annulment and MTI. It also covers reading and editing
 * the template's id/value field array and converting POS values to and from message formats. Each
 * test is self-contained, and expected values are spelled out so a changed rule shows up as a
 * failed assertion.
 */
package fenvevel.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fenvevel.jpos.iso.ISOException;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The rules the builders and senders rest on: TLV edits, process codes, the template JSON and
 * the POS formats.
 */
public class CcrUtilFormatTest {

    @Test
    public void sortedTlvUpdateReplacesOrAddsAndKeepsTagsAscending() {
        // Two entries: 9F27 with 1 byte 80, then 95 with 2 bytes AABB, not in ascending order.
        String list = "9F2701809502AABB";
        // 154 is 0x9A, inserted between 95 and 9F27, then 9F27 is replaced by 40. The output is
        // re-sorted ascending even though the input was not.
        assertEquals("9502AABB9A032612179F270140",
                ccrUtilFormat.updateSortedTLVList(0x9F27, ccrUtilFormat.updateSortedTLVList(154, list, "261217", true), "40", true));
        // 149 is 0x95; its value is replaced and it moves ahead of 9F27.
        assertEquals("9502CCDD9F270180", ccrUtilFormat.updateSortedTLVList(149, list, "CCDD", true));
        // 40720 is 0x9F10; an empty list just gains the one entry.
        assertEquals("9F1003010203", ccrUtilFormat.updateSortedTLVList(40720, "", "010203", true));
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            big.append("AB");
        }
        // 130 bytes exceed 127, so the length takes the long form 81 82: one length byte follows,
        // 0x82 = 130.
        assertEquals("9F1E8182" + big, ccrUtilFormat.updateSortedTLVList(ccrUtilFormat.hex_to_decimal("9F1E"), "", big.toString(), true));
        // Lookup reads the long-form length and matches the tag regardless of case.
        assertEquals(big.toString(), ccrUtilFormat.getTagValue("9F1E8182" + big, "9f1e"));
    }

    @Test
    public void tlvEditsInPlaceRemoveAndCopy() throws ISOException {
        String list = "9F2701809502AABB5F340101";
        // updateTLVField keeps 9F27 in its place (40743 = 0x9F27) and appends the missing 9F5B
        // (40795) at the end, unlike the sorted update.
        assertEquals("9F2701409502AABB5F3401019F5B0100",
                ccrUtilFormat.updateTLVField(40795, ccrUtilFormat.updateTLVField(40743, list, "40"), "00"));
        // Tag matching ignores case, as with 5f34.
        assertEquals("9502AABB", ccrUtilFormat.removeTagsFromTLV(list, new String[]{"9F27", "5f34"}));
        // Copies follow the order of the requested tags; 84, absent, is skipped.
        assertEquals("5F3401019F270180", ccrUtilFormat.copyTagsFromTLV(list, new String[]{"5F34", "84", "9F27"}));
        assertEquals("", ccrUtilFormat.getTagValue(list, "84"));
        // A missing tag and a null list both give an empty string.
        assertEquals("", ccrUtilFormat.getTagValue(null, "84"));
        // A trailing fragment without length is ignored when removing, but copying the same list
        // throws ISOException.
        assertEquals("9502AABB", ccrUtilFormat.removeTagsFromTLV(list + "9F", new String[]{"9F27", "5F34"}));
        try {
            ccrUtilFormat.copyTagsFromTLV(list + "9F", new String[]{"95"});
            fail("a list that breaks off can't be copied");
        } catch (ISOException expected) {
        }
    }

    @Test
    public void processCodes() {
        assertTrue(ccrUtilFormat.isCompra("003000"));
        assertFalse(ccrUtilFormat.isCompra("910100"));
        // Debit codes here have 10 or 20 in digits 3-4; 30 and 00 are not debit.
        assertTrue(ccrUtilFormat.isDebit("001000"));
        assertTrue(ccrUtilFormat.isDebit("232000"));
        assertFalse(ccrUtilFormat.isDebit("003000"));
        assertFalse(ccrUtilFormat.isDebit("920000"));
        assertTrue(ccrUtilFormat.isAnulDebit("021000"));
        assertFalse(ccrUtilFormat.isAnulDebit("023000"));
        assertTrue(ccrUtilFormat.isAdvice("233000"));
        assertFalse(ccrUtilFormat.isAnnulment("233000"));

        // Advice codes turn the leading 00 into 23 and keep the account digits: 003000 becomes
        // 233000.
        assertEquals("230000", ccrUtilFormat.advicePcodeFromBuyPcode("000000"));
        assertEquals("233000", ccrUtilFormat.advicePcodeFromBuyPcode("003000"));
        // Annulments turn the leading 00 into 02; the account type maps directly, 1 to 021000, and
        // 9 falls to 023000.
        assertEquals("022000", ccrUtilFormat.annulmentPcodeFromBuyPcode("002000"));
        assertEquals("021000", ccrUtilFormat.annulmentPcodeFromAccountType("1"));
        assertEquals("023000", ccrUtilFormat.annulmentPcodeFromAccountType("9"));
        // Account type 2 comes from digit 3 of the debit code 002000.
        assertEquals("2", ccrUtilFormat.accountTypeFromDebitPcode("002000"));
        assertEquals("001000", ccrUtilFormat.pcodeCompraFromAdvicePcode("231000"));
        // A code that is not an advice comes back unchanged.
        assertEquals("003000", ccrUtilFormat.pcodeCompraFromAdvicePcode("003000"));
        // A purchase code maps to 0200 and an advice code to 0220.
        assertEquals("0200", ccrUtilFormat.MTIfromPcode("003000"));
        assertEquals("0220", ccrUtilFormat.MTIfromPcode("233000"));
    }

    @Test
    public void templateFields() throws Exception {
        JSONArray fields = (JSONArray) new JSONParser().parse("[{\"id\":\"11\",\"value\":\"000001\"},{\"id\":\"48\",\"value\":\"x\"}]");
        // Replacing an existing id changes its value in place; an absent id such as 57.2 is
        // appended, so the size becomes 3 and its index 2.
        ccrUtilFormat.replaceValueJSONTX(fields, "11", "000002");
        ccrUtilFormat.replaceValueJSONTX(fields, "57.2", "serial");
        assertEquals(3, fields.size());
        assertEquals("000002", ccrUtilFormat.getFieldFromJSON(fields, "11"));
        assertEquals(2, ccrUtilFormat.getIndexJSONArray(fields, "57.2"));
        ccrUtilFormat.removeValueJSONTX(fields, "48");
        assertFalse(ccrUtilFormat.isIndexJSONArray(fields, "48"));
        // A removed id reads back as null.
        assertNull(ccrUtilFormat.getFieldFromJSON(fields, "48"));
        try {
            // For a missing id the index lies outside the list, so remove fails.
            fields.remove(ccrUtilFormat.getIndexJSONArray(fields, "48"));
            fail("a missing id can't be removed by index");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void posFormats() {
        // Dot or comma is accepted as the separator, and one decimal digit is padded, giving 1550
        // cents in 12 digits.
        assertEquals("000000001550", ccrUtilFormat.amountFormat("15.50"));
        assertEquals("000000001550", ccrUtilFormat.amountFormat("15,5"));
        // A long counts whole units: 20 becomes 2000.
        assertEquals("000000002000", ccrUtilFormat.amountFormat(20L));
        assertEquals("000002", ccrUtilFormat.formatLOTEfromPOS("2"));
        // A null lot gives all zeros.
        assertEquals("000000", ccrUtilFormat.formatLOTEfromPOS(null));
        // The last 6 characters of the POS KSN string.
        assertEquals("000002", ccrUtilFormat.unformatKSNfromPOS("FFFF9876543210E00001000002"));
        // The first 6 and last 4 digits stay; the rest are masked.
        assertEquals("411111******1111", ccrUtilFormat.formatPANtoPOS("4111111111111111"));
        // Right-padded with spaces to 15 characters.
        assertEquals("0010000009     ", ccrUtilFormat.formatNumAfiliado("0010000009"));
        // Left-padded with zeros to 22 characters.
        assertEquals("0000000000P30212345678", ccrUtilFormat.formatSerialTerminal57("P30212345678"));
        assertEquals("19:33:49", ccrUtilFormat.timeToPOS("193349"));
        // MMDD input 0714 comes out day first as 14/07/; the year part is not asserted.
        assertTrue(ccrUtilFormat.dateToPOS("0714").startsWith("14/07/"));
        assertEquals("Codigo de proceso", ccrUtilFormat.stripAccents("C\u00f3digo de proceso"));
        // Case is ignored and null reads as false.
        assertTrue(ccrUtilFormat.stringToBoolean("TRUE"));
        assertFalse(ccrUtilFormat.stringToBoolean(null));
    }
}
