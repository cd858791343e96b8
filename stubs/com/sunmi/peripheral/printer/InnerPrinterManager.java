package com.sunmi.peripheral.printer;

import android.content.Context;

/**
 * STAND-IN for Sunmi's printer library, a device service no registry here serves: a plain class
 * with only the members this project calls. Binding connects the app to one printer service at once.
 */
public class InnerPrinterManager {

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null) {
            throw new InnerPrinterException("no context to bind the printer service");
        }
        callback.onConnected(new SunmiPrinterService());
        return true;
    }
}
