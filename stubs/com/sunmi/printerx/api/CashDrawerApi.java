/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it (StandInDevice). */
package com.sunmi.printerx.api;

import com.sunmi.printerx.StandInDevice;

public class CashDrawerApi {
    /** Opens the drawer and answers at once, on the caller's thread. */
    public void open(PrintResult result) {
        if (StandInDevice.failNextDrawer) {
            StandInDevice.failNextDrawer = false;
            result.onResult(-1, "stand-in: drawer failed");
            return;
        }
        StandInDevice.drawerOpen = true;
        result.onResult(0, "ok");
    }

    public boolean isOpen() { return StandInDevice.drawerOpen; }
}
