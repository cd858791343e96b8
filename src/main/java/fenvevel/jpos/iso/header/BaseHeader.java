package fenvevel.jpos.iso.header;

import fenvevel.jpos.iso.ISOHeader;

/**
 * A header kept as the bytes it was read or built from.
 */
public class BaseHeader implements ISOHeader {

    private final byte[] header;

    public BaseHeader(byte[] header) {
        this.header = header;
    }

    /**
     * Returns the array itself, not a copy: MsChannel swaps its TPDU addresses in place.
     */
    @Override
    public byte[] pack() {
        return header;
    }
}
