package com.sunmi.peripheral.printer;

/**
 * STAND-IN for Sunmi's printer library, a device service no registry here serves: a plain class
 * with only the members this project calls. The printer service can't be bound.
 */
public class InnerPrinterException extends Exception {

    public InnerPrinterException(String message) {
        super(message);
    }
}
