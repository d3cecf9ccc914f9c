/*
 * Stand-in for the SUNMI printer, cash drawer and LCD that the PrinterX SDK drives: not an SDK class.
 * It keeps the device state that a run sets and records what the stand-in SDK prints, for a run to
 * read back. The settings come from the system properties sunmi.printer.name, .version, .paper and
 * .cutter whenever reset() runs (at class load, and when a run calls it).
 */
package com.sunmi.printerx;

import com.sunmi.printerx.enums.Command;
import com.sunmi.printerx.enums.PrinterInfo;
import com.sunmi.printerx.enums.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInDevice {
    /** What queryApi().getStatus() answers. */
    public static volatile Status status;
    /** What queryApi().getInfo(…) answers. */
    public static final Map<PrinterInfo, String> info = new ConcurrentHashMap<>();
    /** Set by cashDrawerApi().open(); a run clears it to close the drawer. */
    public static volatile boolean drawerOpen;
    /** LCD content: "digits 12.50", "text TOTAL 12.50", "" after CLEAR, null before anything. */
    public static volatile String lcd;
    /** LCD commands received, in order. */
    public static final List<Command> lcdCommands = new CopyOnWriteArrayList<>();
    /** False makes the LCD a text panel: showDigital throws "Unsupported function". */
    public static volatile boolean lcdDigits;
    /**
     * One entry per printed transaction, each a list of what it printed, line by line:
     * "text[CENTER,bold,32] ACME", "cells[6,2,4] Pan | 1 | $25.00", "divider DOTTED",
     * "qr[6,M,CENTER] data", "barcode[CODE128,80,2,POS_TWO,CENTER] data",
     * "image[BINARIZATION,CENTER] 288x144", "autoOut", "cut".
     */
    public static final List<List<String>> jobs = new CopyOnWriteArrayList<>();
    /** Make the next print (printTrans) or the next drawer open answer code -1; cleared once used. */
    public static volatile boolean failNextPrint, failNextDrawer;

    static { reset(); }

    private StandInDevice() {}

    /** Back to a ready printer with an empty record. */
    public static synchronized void reset() {
        status = Status.READY;
        info.put(PrinterInfo.NAME, System.getProperty("sunmi.printer.name", "PrinterX stand-in"));
        info.put(PrinterInfo.VERSION, System.getProperty("sunmi.printer.version", "1.0-stand-in"));
        info.put(PrinterInfo.PAPER, System.getProperty("sunmi.printer.paper", "58mm"));
        info.put(PrinterInfo.CUTTER, System.getProperty("sunmi.printer.cutter", "true"));
        drawerOpen = false;
        lcd = null;
        lcdCommands.clear();
        lcdDigits = true;
        jobs.clear();
        failNextPrint = false;
        failNextDrawer = false;
    }

    /** Lines of the last printed transaction; empty before any. */
    public static List<String> lastJob() {
        return jobs.isEmpty() ? new ArrayList<>() : jobs.get(jobs.size() - 1);
    }
}
