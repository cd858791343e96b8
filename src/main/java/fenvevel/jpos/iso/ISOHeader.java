package fenvevel.jpos.iso;

/**
 * Bytes that travel in front of a packed message (the TPDU).
 */
public interface ISOHeader {

    byte[] pack();
}
