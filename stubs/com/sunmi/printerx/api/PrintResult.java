/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it (StandInDevice). */
package com.sunmi.printerx.api;

/** Result callback of a print or drawer command; resultCode 0 is success. */
public abstract class PrintResult {
    public abstract void onResult(int resultCode, String message);
}
