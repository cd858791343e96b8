package fenvevel.jpos.iso;

/**
 * Failure while building, packing or unpacking an ISO 8583 message.
 */
public class ISOException extends Exception {

    public ISOException(String message) {
        super(message);
    }

    public ISOException(String message, Throwable cause) {
        super(message, cause);
    }
}
