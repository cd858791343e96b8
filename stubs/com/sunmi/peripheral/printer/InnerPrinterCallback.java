package com.sunmi.peripheral.printer;

/**
 * STAND-IN for Sunmi's printer library, a device service no registry here serves: a plain class
 * with only the members this project calls. Told when the printer service is connected or lost.
 */
public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
