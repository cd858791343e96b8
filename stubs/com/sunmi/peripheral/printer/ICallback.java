package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/**
 * STAND-IN for Sunmi's printer library, a device service no registry here serves: a plain class
 * with only the members this project calls. What the printer service answers for each command.
 */
public interface ICallback {

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onPrintResult(int code, String msg) throws RemoteException;
}
