/*
 * Loads the packager file with GenericPackager and packs and unpacks messages through it. The
 * round-trip test shows how short fixed fields are padded, that binary and composite field 57
 * survive, and that trailing bytes after a message are ignored. The error test shows that overlong
 * values, fields absent from the layout and truncated input each raise ISOException.
 */
package fenvevel.jpos.iso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fenvevel.api.Samples;
import fenvevel.jpos.iso.packager.GenericPackager;

import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The packager file read by GenericPackager: composite and binary fields, padding and errors.
 */
public class GenericPackagerTest {

    private GenericPackager packager;

    @Before
    public void load() throws Exception {
        packager = new GenericPackager(new FileInputStream(Samples.PACKAGER));
    }

    /**
     * Appends tail bytes after the packed message before unpacking, to show extra trailing bytes
     * don't break unpacking.
     */
    private ISOMsg roundTrip(ISOMsg m, byte[] tail) throws ISOException {
        m.setPackager(packager);
        byte[] packed = m.pack();
        byte[] padded = java.util.Arrays.copyOf(packed, packed.length + tail.length);
        System.arraycopy(tail, 0, padded, packed.length, tail.length);
        ISOMsg back = new ISOMsg();
        back.setPackager(packager);
        back.unpack(padded);
        return back;
    }

    @Test
    public void compositeAndBinaryFieldsRoundTrip() throws ISOException {
        ISOMsg m = new ISOMsg();
        m.setMTI("0200");
        // Comes back as 003000: zero-padded on the left to 6 digits.
        m.set(3, "3000");
        // Two bytes come back as 8, zero-filled on the right.
        m.set(52, ISOUtil.hex2byte("1122"));
        m.set(55, ISOUtil.hex2byte("9F2701809F1E0831323334"));
        m.set("57.1", "021");
        m.set("57.2", "0000000000P30212345678");
        m.set("57.3", "050");
        m.set("57.4", "060");
        // Five zero bytes follow the packed message.
        ISOMsg back = roundTrip(m, new byte[5]);
        assertEquals("0200", back.getMTI());
        assertEquals("003000", back.getValue(3));
        assertArrayEquals(ISOUtil.hex2byte("1122000000000000"), (byte[]) back.getValue(52));
        assertArrayEquals(ISOUtil.hex2byte("9F2701809F1E0831323334"), (byte[]) back.getValue(55));
        assertEquals("0000000000P30212345678", back.getValue("57.2"));
        assertEquals("060", back.getValue("57.4"));

        // With subfield 57.4 removed, 57.3 still unpacks and 57.4 is null.
        m.unset("57.4");
        back = roundTrip(m, new byte[0]);
        assertEquals("050", back.getValue("57.3"));
        assertNull(back.getValue("57.4"));
    }

    @Test
    public void packingAndUnpackingErrors() throws ISOException {
        ISOMsg m = new ISOMsg();
        m.setPackager(packager);
        m.setMTI("0800");
        m.set(41, "123456789");
        // Nine characters in field 41 exceed the 8 the layout holds.
        expectFailure(m, "field 41 holds 8 characters");
        m.unset(41);
        m.set(5, "1");
        expectFailure(m, "field 5 is not in the layout");
        m.unset(5);
        m.set(62, "000233");
        byte[] packed = m.pack();
        try {
            ISOMsg back = new ISOMsg();
            back.setPackager(packager);
            // Dropping the last 2 bytes leaves field 62 short.
            back.unpack(java.util.Arrays.copyOf(packed, packed.length - 2));
            fail("a cut message can't be unpacked");
        } catch (ISOException expected) {
        }
    }

    /**
     * Fails the test unless pack throws ISOException; why is the failure text.
     */
    private static void expectFailure(ISOMsg m, String why) {
        try {
            m.pack();
            fail(why);
        } catch (ISOException expected) {
        }
    }
}
