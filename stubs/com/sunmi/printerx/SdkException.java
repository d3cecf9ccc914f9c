/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here): its error type. */
package com.sunmi.printerx;

public class SdkException extends Exception {
    public SdkException(String message) { super(message); }
}
