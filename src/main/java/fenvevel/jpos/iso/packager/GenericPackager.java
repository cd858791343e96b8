/*
 * Reads a field layout from XML into a sorted map of field specs and uses it to write and read ISO
 * 8583 messages. pack builds the primary bitmap from the message's field ids, then writes the MTI
 * with spec 0, the bitmap bytes and each field above 1 through write. unpack follows the same
 * order: it reads the MTI, then a bitmap whose byte count is field 1's length, then each field
 * whose bit is set, in ascending id. write and read recurse into composite fields, whose subfields
 * use the same spec rules but are laid out inside the parent's bytes starting at offset zero.
 */
package fenvevel.jpos.iso.packager;

import fenvevel.jpos.iso.ISOException;
import fenvevel.jpos.iso.ISOMsg;
import fenvevel.jpos.iso.ISOPackager;
import fenvevel.jpos.iso.ISOUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A packager whose field layout is read from an XML file of &lt;field&gt; elements:
 * id, type (n, an, ans, z: ASCII text; b: bytes; bitmap; composite: subfields in order),
 * length (the fixed or maximum length), prefix (0 fixed, 2 or 3 ASCII length digits) and
 * optional (a trailing subfield that may be left out). Field 0 is the MTI, field 1 the
 * primary bitmap.
 */
public class GenericPackager implements ISOPackager {

    /**
     * Field specs keyed by id; a TreeMap, so a composite's subfields are visited in ascending id
     * when read, which is the order they are laid out.
     */
    private final TreeMap<Integer, FieldSpec> fields;

    public GenericPackager(InputStream in) throws ISOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            fields = readFields(root);
        } catch (ISOException e) {
            // Rethrown as it is so it is not wrapped a second time; anything else, such as
            // malformed XML or a non-numeric id or length attribute, becomes one ISOException.
            throw e;
        } catch (Exception e) {
            throw new ISOException("packager XML can't be read", e);
        }
        // Checked after parsing because pack and unpack look up fields 0 and 1 with fields.get,
        // which would give null without them.
        if (!fields.containsKey(0) || !fields.containsKey(1)) {
            throw new ISOException("packager XML needs fields 0 and 1");
        }
    }

    @Override
    public ISOMsg createISOMsg() {
        return new ISOMsg();
    }

    @Override
    public byte[] pack(ISOMsg m) throws ISOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One bitmap byte per unit of field 1's length, so an 8-byte bitmap covers ids up to 64;
        // ids 0 and 1 never set a bit.
        byte[] bitmap = new byte[fields.get(1).length];
        for (Integer id : m.getFields().keySet()) {
            if (id > 1) {
                if (id > bitmap.length * 8) {
                    throw new ISOException("field " + id + " is past the bitmap");
                }
                // Bits run from the high bit of the first byte: id 2 gives byte (2-1)/8 = 0 and
                // mask 0x80 >> 1 = 0x40, and id 64 gives byte 7 and mask 0x01.
                bitmap[(id - 1) / 8] |= (byte) (0x80 >> ((id - 1) % 8));
            }
        }
        write(out, spec(0), m.getMTI());
        out.write(bitmap, 0, bitmap.length);
        // Fields go out in the order the message's map yields them, while unpack reads them by
        // ascending id, so a round trip needs that map to iterate in ascending order.
        for (Map.Entry<Integer, Object> e : m.getFields().entrySet()) {
            if (e.getKey() > 1) {
                write(out, spec(e.getKey()), e.getValue());
            }
        }
        return out.toByteArray();
    }

    @Override
    public void unpack(ISOMsg m, byte[] b) throws ISOException {
        try {
            // A one-element array lets read advance the shared offset while it returns each value.
            int[] pos = {0};
            m.setMTI((String) read(b, pos, spec(0)));
            int bitmapLength = fields.get(1).length;
            // copyOfRange fills with zeros past the end of b, so a message that stops inside the
            // bitmap reads those bits as unset rather than failing here.
            byte[] bitmap = java.util.Arrays.copyOfRange(b, pos[0], pos[0] + bitmapLength);
            pos[0] += bitmapLength;
            for (int id = 2; id <= bitmapLength * 8; id++) {
                if ((bitmap[(id - 1) / 8] & (0x80 >> ((id - 1) % 8))) != 0) {
                    Object value = read(b, pos, spec(id));
                    if (value instanceof ISOMsg) {
                        // A composite comes back as its own ISOMsg and is flattened into dotted
                        // keys, so subfield 2 of field 48 becomes "48.2"; the parent id is first
                        // set with null.
                        m.set(id, (String) null);
                        for (Map.Entry<Integer, Object> s : ((ISOMsg) value).getFields().entrySet()) {
                            m.set(id + "." + s.getKey(), (String) s.getValue());
                        }
                    } else if (value instanceof byte[]) {
                        m.set(id, (byte[]) value);
                    } else {
                        m.set(id, (String) value);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException | NumberFormatException e) {
            // Index errors from a message that is cut short, and a length prefix that is not
            // digits, both surface as one ISOException.
            throw new ISOException("message too short or malformed", e);
        }
    }

    /**
     * Every id that is written or read must be in the layout; an unknown one fails here rather
     * than as a null spec further on.
     */
    private FieldSpec spec(int id) throws ISOException {
        FieldSpec f = fields.get(id);
        if (f == null) {
            throw new ISOException("field " + id + " is not in the packager");
        }
        return f;
    }

    private static void write(ByteArrayOutputStream out, FieldSpec f, Object value) throws ISOException {
        byte[] data;
        // Subfields are written into their own buffer, so the whole composite gets a single length
        // check and prefix, just like a plain field.
        if (f.sub != null) {
            if (!(value instanceof ISOMsg)) {
                throw new ISOException("field " + f.id + " is composite");
            }
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            for (Map.Entry<Integer, Object> e : ((ISOMsg) value).getFields().entrySet()) {
                FieldSpec s = f.sub.get(e.getKey());
                if (s == null) {
                    throw new ISOException("subfield " + f.id + "." + e.getKey() + " is not in the packager");
                }
                write(inner, s, e.getValue());
            }
            data = inner.toByteArray();
        } else if (f.binary) {
            // Binary values may come as bytes or as a hex string; fixed-length ones are cut or
            // zero-filled to exactly f.length bytes.
            data = value instanceof byte[] ? (byte[]) value : ISOUtil.hex2byte((String) value);
            if (f.prefix == 0) {
                data = java.util.Arrays.copyOf(data, f.length);
            }
        } else {
            if (!(value instanceof String)) {
                throw new ISOException("field " + f.id + " holds text");
            }
            String text = (String) value;
            if (f.prefix == 0) {
                // Fixed text is filled to its length: numeric text goes left with '0' after
                // trimming, and padleft throws if the trimmed text is too long; other types go
                // right with spaces, and strpad leaves a long string as it is for the length check
                // below to catch.
                text = f.numeric ? ISOUtil.padleft(text, f.length, '0') : ISOUtil.strpad(text, f.length);
            }
            // ISO-8859-1 gives one byte per character, so the byte count matches the text length;
            // characters outside that set are replaced.
            data = text.getBytes(StandardCharsets.ISO_8859_1);
        }
        // Lengths are counted in bytes after encoding: for prefixed fields this is the maximum,
        // for fixed ones the exact size.
        if (data.length > f.length) {
            throw new ISOException("field " + f.id + " longer than " + f.length);
        }
        if (f.prefix > 0) {
            // The prefix is the byte count in zero-filled ASCII digits, so 7 bytes with a 2-digit
            // prefix give "07"; a count too wide for the prefix makes padleft throw.
            byte[] len = ISOUtil.padleft(Integer.toString(data.length), f.prefix, '0').getBytes(StandardCharsets.US_ASCII);
            out.write(len, 0, len.length);
        }
        out.write(data, 0, data.length);
    }

    private static Object read(byte[] b, int[] pos, FieldSpec f) throws ISOException {
        int len = f.length;
        if (f.prefix > 0) {
            // A prefixed field's length is read from its ASCII digits, then the offset moves past
            // them to the data.
            len = Integer.parseInt(new String(b, pos[0], f.prefix, StandardCharsets.US_ASCII));
            pos[0] += f.prefix;
        }
        // Checked before copying, since copyOfRange would otherwise zero-fill a short field
        // instead of failing.
        if (pos[0] + len > b.length) {
            throw new ISOException("field " + f.id + " runs past the message");
        }
        byte[] data = java.util.Arrays.copyOfRange(b, pos[0], pos[0] + len);
        pos[0] += len;
        if (f.sub != null) {
            ISOMsg inner = new ISOMsg();
            int[] subPos = {0};
            // Subfields are read in ascending id from offset 0 of the parent's bytes; reading
            // stops at the first subfield marked optional that is reached once those bytes are
            // used up.
            for (FieldSpec s : f.sub.values()) {
                if (subPos[0] == data.length && s.optional) {
                    break;
                }
                Object value = read(data, subPos, s);
                inner.set(s.id, (String) value);
            }
            return inner;
        }
        // Binary and bitmap fields come back as bytes, and text as an ISO-8859-1 string with any
        // padding kept.
        return f.binary ? data : new String(data, StandardCharsets.ISO_8859_1);
    }

    private static TreeMap<Integer, FieldSpec> readFields(Element parent) throws ISOException {
        TreeMap<Integer, FieldSpec> map = new TreeMap<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && "field".equals(node.getNodeName())) {
                Element e = (Element) node;
                FieldSpec f = new FieldSpec();
                // A missing id or length attribute reads as an empty string and fails parseInt,
                // which the constructor wraps.
                f.id = Integer.parseInt(e.getAttribute("id"));
                f.length = Integer.parseInt(e.getAttribute("length"));
                String prefix = e.getAttribute("prefix");
                // Without a prefix attribute the field has a fixed length.
                f.prefix = prefix.isEmpty() ? 0 : Integer.parseInt(prefix);
                String type = e.getAttribute("type");
                f.numeric = "n".equals(type);
                // Only "n" counts as numeric, so z, an and ans are padded with spaces; bitmap is
                // handled as binary.
                f.binary = "b".equals(type) || "bitmap".equals(type);
                f.optional = "true".equals(e.getAttribute("optional"));
                if ("composite".equals(type)) {
                    // The nested field elements of a composite are read the same way into a map of
                    // their own.
                    f.sub = readFields(e);
                }
                // A later field with the same id replaces the earlier one.
                map.put(f.id, f);
            }
        }
        return map;
    }

    /**
     * length is the fixed size or the largest size allowed; prefix is the count of ASCII length
     * digits, 0 for a fixed field; sub is set only for composite fields.
     */
    private static class FieldSpec {
        int id;
        int length;
        int prefix;
        boolean numeric;
        boolean binary;
        boolean optional;
        TreeMap<Integer, FieldSpec> sub;
    }
}
