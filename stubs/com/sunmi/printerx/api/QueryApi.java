/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it (StandInDevice). */
package com.sunmi.printerx.api;

import com.sunmi.printerx.StandInDevice;
import com.sunmi.printerx.enums.PrinterInfo;
import com.sunmi.printerx.enums.Status;

public class QueryApi {
    public Status getStatus() { return StandInDevice.status; }

    public String getInfo(PrinterInfo what) { return StandInDevice.info.get(what); }
}
