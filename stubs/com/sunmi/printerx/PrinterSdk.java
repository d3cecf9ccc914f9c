/*
 * Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here): the entry
 * point and the printer handle. The one printer behind it is StandInDevice; getPrinter answers at
 * once, on the caller's thread.
 */
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CashDrawerApi;
import com.sunmi.printerx.api.CommandApi;
import com.sunmi.printerx.api.LcdApi;
import com.sunmi.printerx.api.LineApi;
import com.sunmi.printerx.api.QueryApi;

import java.util.List;

public final class PrinterSdk {
    private static final PrinterSdk INSTANCE = new PrinterSdk();
    private final Printer printer = new Printer();

    private PrinterSdk() {}

    public static PrinterSdk getInstance() { return INSTANCE; }

    /** Hands the built-in printer to the listener as the default printer. */
    public void getPrinter(Context context, PrinterListen listener) {
        listener.onDefPrinter(printer);
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public static final class Printer {
        private final QueryApi query = new QueryApi();
        private final CommandApi command = new CommandApi();
        private final CashDrawerApi drawer = new CashDrawerApi();
        private final LcdApi lcd = new LcdApi();

        private Printer() {}

        public QueryApi queryApi() { return query; }

        /** A fresh line builder per call, so two callers never share pending lines. */
        public LineApi lineApi() { return new LineApi(); }

        public CommandApi commandApi() { return command; }

        public CashDrawerApi cashDrawerApi() { return drawer; }

        public LcdApi lcdApi() { return lcd; }

        @Override public String toString() { return "Printer(stand-in)"; }
    }
}
