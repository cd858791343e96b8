package fenvevel.jpos.iso;

/**
 * Turns an ISOMsg into bytes and back, following one field layout.
 */
public interface ISOPackager {

    ISOMsg createISOMsg();

    byte[] pack(ISOMsg m) throws ISOException;

    /**
     * Bytes after the last field of the bitmap are ignored, since messages go out right-padded.
     */
    void unpack(ISOMsg m, byte[] b) throws ISOException;
}
