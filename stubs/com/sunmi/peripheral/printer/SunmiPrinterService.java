package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Sunmi's printer library, a device service no registry here serves: a plain class
 * with only the members this project calls. The service records what it is asked to print, one line of text per command in printed,
 * and answers each command through its callback; in buffer mode the commands wait until the
 * buffer is left, which answers with the print result.
 */
public class SunmiPrinterService {

    public final List<String> printed = new ArrayList<>();
    private boolean buffered;

    public void lineWrap(int n, ICallback callback) throws RemoteException {
        record("lineWrap " + n, callback);
    }

    public void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) throws RemoteException {
        record("text " + fontSize + " " + text, callback);
    }

    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        record("raw " + hex, callback);
    }

    public void enterPrinterBuffer(boolean clean) throws RemoteException {
        buffered = true;
    }

    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        record("align " + alignment, callback);
    }

    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        record("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight(), callback);
    }

    public void exitPrinterBufferWithCallback(boolean commit, ICallback callback) throws RemoteException {
        buffered = false;
        callback.onPrintResult(0, "printed " + printed.size());
    }

    private void record(String command, ICallback callback) throws RemoteException {
        printed.add(command);
        if (callback != null && !buffered) {
            callback.onRunResult(true);
        }
    }
}
