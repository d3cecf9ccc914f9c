/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it. */
package com.sunmi.printerx.enums;

public enum Symbology { CODE128, EAN13, EAN8, UPCA, UPCE, CODE39, CODE93, ITF, CODABAR }
