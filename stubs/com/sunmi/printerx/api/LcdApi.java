/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it (StandInDevice). */
package com.sunmi.printerx.api;

import com.sunmi.printerx.SdkException;
import com.sunmi.printerx.StandInDevice;
import com.sunmi.printerx.enums.Command;

public class LcdApi {
    public void config(Command command) {
        StandInDevice.lcdCommands.add(command);
        if (command == Command.CLEAR) StandInDevice.lcd = "";
    }

    /** Seven-segment amount; a text-only LCD (StandInDevice.lcdDigits false) refuses it. */
    public void showDigital(String digits) throws SdkException {
        if (!StandInDevice.lcdDigits) throw new SdkException("Unsupported function");
        StandInDevice.lcd = "digits " + digits;
    }

    public void showText(String text, int size, boolean fill) {
        StandInDevice.lcd = "text " + text;
    }
}
