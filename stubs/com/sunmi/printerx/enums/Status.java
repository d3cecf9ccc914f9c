/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it. */
package com.sunmi.printerx.enums;

public enum Status { READY, WARN_THERMAL_PAPER, WARN_STANDARD_PAPER, WARN_SPECIAL_PAPER, ERR_PAPER_OUT, ERR_COVER,
    ERR_COVER_INCOMPLETE, ERR_PRINTER_HOT, ERR_MOTOR_HOT, ERR_PAPER_JAM, ERR_CUTTER, OFFLINE, COMM }
