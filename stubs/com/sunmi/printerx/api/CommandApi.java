/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it (StandInDevice). */
package com.sunmi.printerx.api;

import com.sunmi.printerx.StandInDevice;

import java.util.ArrayList;

public class CommandApi {
    /** GS V (paper cut) is recorded as "cut" in the last printed job; other bytes as "esc" + hex. */
    public void sendEscCommand(byte[] bytes) {
        StringBuilder hex = new StringBuilder("esc");
        for (byte b : bytes) hex.append(String.format(" %02X", b));
        String line = bytes.length >= 2 && bytes[0] == 0x1D && bytes[1] == 0x56 ? "cut" : hex.toString();
        if (StandInDevice.jobs.isEmpty()) StandInDevice.jobs.add(new ArrayList<>());
        StandInDevice.lastJob().add(line);
    }
}
