/*
 * Holds message fields in a map keyed by field number, so iteration, merging and dumping go in
 * ascending number order. Setting a field to null removes it. Dotted paths recurse into nested
 * ISOMsg instances, one level per dot. pack and unpack hand the whole message to the packager,
 * which has to be set first. The header and direction only affect getHeader and dump.
 */
package fenvevel.jpos.iso;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ISO 8583 message: field 0 is the MTI, other fields hold a String, a byte[] or, for a
 * composite field such as 57, an ISOMsg of its subfields. A path such as "57.2" names subfield 2
 * of field 57.
 */
public class ISOMsg {

    /**
     * isIncoming tests only INCOMING, so any other direction, the default 0 included, dumps as
     * "outgoing".
     */
    public static final int INCOMING = 1;
    public static final int OUTGOING = 2;

    private final TreeMap<Integer, Object> fields = new TreeMap<>();
    private ISOPackager packager;
    private ISOHeader header;
    private int direction;

    public void setMTI(String mti) throws ISOException {
        set(0, mti);
    }

    public String getMTI() throws ISOException {
        Object mti = fields.get(0);
        // An absent MTI or a byte[] in field 0 both throw.
        if (!(mti instanceof String)) {
            throw new ISOException("MTI not available");
        }
        return (String) mti;
    }

    /**
     * A null value removes the field, so copying an absent field leaves it absent.
     */
    public void set(int fldno, String value) {
        put(fldno, value);
    }

    public void set(int fldno, byte[] value) {
        put(fldno, value);
    }

    public void set(String fpath, String value) throws ISOException {
        int dot = fpath.indexOf('.');
        if (dot < 0) {
            set(fieldNumber(fpath), value);
            return;
        }
        // "57.2.1" splits at the first dot, and "2.1" recurses into field 57's ISOMsg.
        int fldno = fieldNumber(fpath.substring(0, dot));
        Object inner = fields.get(fldno);
        // A non-null value replaces a plain value held at the outer field with a new composite.
        if (!(inner instanceof ISOMsg)) {
            if (value == null) {
                // Unsetting a missing subfield leaves the message unchanged and creates no
                // composite.
                return;
            }
            inner = new ISOMsg();
            fields.put(fldno, inner);
        }
        ((ISOMsg) inner).set(fpath.substring(dot + 1), value);
    }

    public void unset(int fldno) {
        fields.remove(fldno);
    }

    public void unset(String fpath) throws ISOException {
        set(fpath, null);
    }

    public Object getValue(int fldno) {
        return fields.get(fldno);
    }

    public Object getValue(String fpath) throws ISOException {
        int dot = fpath.indexOf('.');
        if (dot < 0) {
            return getValue(fieldNumber(fpath));
        }
        Object inner = fields.get(fieldNumber(fpath.substring(0, dot)));
        // Null when the outer field is absent or not composite.
        return inner instanceof ISOMsg ? ((ISOMsg) inner).getValue(fpath.substring(dot + 1)) : null;
    }

    /**
     * A binary field comes back as uppercase hex.
     */
    public String getString(int fldno) throws ISOException {
        Object value = fields.get(fldno);
        if (value instanceof byte[]) {
            return ISOUtil.hexString((byte[]) value);
        }
        // A composite field gives the default Object.toString text.
        return value == null ? null : value.toString();
    }

    /**
     * Copies every field of m over this message's; composite fields are copied, not shared.
     */
    public void merge(ISOMsg m) {
        for (Map.Entry<Integer, Object> e : m.fields.entrySet()) {
            Object value = e.getValue();
            if (value instanceof ISOMsg) {
                ISOMsg copy = new ISOMsg();
                copy.merge((ISOMsg) value);
                value = copy;
            }
            // byte[] values are put as the same array, so both messages share it.
            fields.put(e.getKey(), value);
        }
    }

    public byte[] pack() throws ISOException {
        if (packager == null) {
            throw new ISOException("no packager set");
        }
        // setPackager has to be called before pack or unpack.
        return packager.pack(this);
    }

    public void unpack(byte[] b) throws ISOException {
        if (packager == null) {
            throw new ISOException("no packager set");
        }
        packager.unpack(this, b);
    }

    public void setPackager(ISOPackager packager) {
        this.packager = packager;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public boolean isIncoming() {
        return direction == INCOMING;
    }

    public void setHeader(ISOHeader header) {
        this.header = header;
    }

    public byte[] getHeader() {
        // The header is packed anew on each call.
        return header == null ? null : header.pack();
    }

    /**
     * Fields in number order, read-only view for packagers.
     */
    public Map<Integer, Object> getFields() {
        // The view is read-only but live, so later set calls show through it.
        return java.util.Collections.unmodifiableMap(fields);
    }

    public void dump(PrintStream p, String indent) {
        p.println(indent + "<isomsg direction=\"" + (isIncoming() ? "incoming" : "outgoing") + "\">");
        for (Map.Entry<Integer, Object> e : fields.entrySet()) {
            Object value = e.getValue();
            if (value instanceof ISOMsg) {
                p.println(indent + "  <field id=\"" + e.getKey() + "\">");
                ((ISOMsg) value).dump(p, indent + "    ");
                p.println(indent + "  </field>");
            } else {
                String text = value instanceof byte[] ? ISOUtil.hexString((byte[]) value) : (String) value;
                p.println(indent + "  <field id=\"" + e.getKey() + "\" value=\"" + text + "\"/>");
            }
        }
        p.println(indent + "</isomsg>");
    }

    private void put(int fldno, Object value) {
        if (value == null) {
            fields.remove(fldno);
        } else {
            fields.put(fldno, value);
        }
    }

    private static int fieldNumber(String id) throws ISOException {
        try {
            // Surrounding spaces are trimmed, so " 57" names field 57; other text throws
            // ISOException.
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            throw new ISOException("invalid field number " + id, e);
        }
    }
}
