/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it. */
package com.sunmi.printerx.enums;

public enum ErrorLevel { L, M, Q, H }
