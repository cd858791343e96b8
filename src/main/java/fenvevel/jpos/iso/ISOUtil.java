package fenvevel.jpos.iso;

/**
 * Hex, padding and BCD helpers used around ISO 8583 messages.
 */
public class ISOUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * "0A1b" gives {0x0A, 0x1B}; either case is read.
     */
    public static byte[] hex2byte(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /**
     * Lowercase hex; callers that need uppercase call toUpperCase or hexString.
     */
    public static String byte2hex(byte[] b) {
        return hexString(b).toLowerCase();
    }

    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Sixteen bytes a line: offset, hex, then the printable characters.
     */
    public static String hexdump(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < b.length; off += 16) {
            int end = Math.min(off + 16, b.length);
            sb.append(String.format("%04X  ", off));
            for (int i = off; i < off + 16; i++) {
                sb.append(i < end ? hexString(new byte[]{b[i]}) + " " : "   ");
            }
            sb.append(' ').append(dumpString(java.util.Arrays.copyOfRange(b, off, end))).append('\n');
        }
        return sb.toString();
    }

    /**
     * Printable ASCII as it is, every other byte as '.'.
     */
    public static String dumpString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length);
        for (byte x : b) {
            sb.append(x >= 0x20 && x < 0x7F ? (char) x : '.');
        }
        return sb.toString();
    }

    public static String padleft(String s, int len, char c) throws ISOException {
        return pad(s, len, c, true);
    }

    public static String padright(String s, int len, char c) throws ISOException {
        return pad(s, len, c, false);
    }

    /**
     * Pads with spaces on the right; a longer string comes back unchanged.
     */
    public static String strpad(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Two digits a byte; an odd count gets a '0' on the left when padLeft, on the right otherwise.
     * "6000030000" gives 60 00 03 00 00.
     */
    public static byte[] str2bcd(String s, boolean padLeft) {
        if (s.length() % 2 != 0) {
            s = padLeft ? "0" + s : s + "0";
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4) | Character.digit(s.charAt(i * 2 + 1), 16));
        }
        return b;
    }

    private static String pad(String s, int len, char c, boolean left) throws ISOException {
        if (s == null) {
            throw new ISOException("nothing to pad");
        }
        String t = s.trim();
        if (t.length() > len) {
            throw new ISOException("invalid len " + t.length() + "/" + len);
        }
        StringBuilder fill = new StringBuilder();
        for (int i = t.length(); i < len; i++) {
            fill.append(c);
        }
        return left ? fill + t : t + fill;
    }
}
