package com.sunmi.peripheral.printer;

/**
 * STAND-IN for Sunmi's printer library, a device service no registry here serves: a plain class
 * with only the members this project calls. The app's answer callback.
 */
public abstract class InnerResultCallbcak implements ICallback {
}
