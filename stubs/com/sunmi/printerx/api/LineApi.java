/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here) and the device behind it (StandInDevice). */
package com.sunmi.printerx.api;

import android.graphics.Bitmap;

import com.sunmi.printerx.StandInDevice;
import com.sunmi.printerx.enums.DividingLine;
import com.sunmi.printerx.style.BarcodeStyle;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.sunmi.printerx.style.QrStyle;
import com.sunmi.printerx.style.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Holds the lines until printTrans, which records them as one job in StandInDevice.jobs. */
public class LineApi {
    private final List<String> pending = new ArrayList<>();

    public void initLine(BaseStyle style) { pending.clear(); }

    /** Lines are always held until printTrans, with or without transaction mode. */
    public void enableTransMode(boolean on) {}

    public void printText(String text, TextStyle style) { pending.add("text[" + style + "] " + text); }

    public void printTexts(String[] texts, int[] weights, TextStyle[] styles) {
        pending.add("cells" + Arrays.toString(weights).replace(" ", "") + " " + String.join(" | ", texts));
    }

    public void printDividingLine(DividingLine line, int height) { pending.add("divider " + line); }

    public void printQrCode(String data, QrStyle style) { pending.add("qr[" + style + "] " + data); }

    public void printBarCode(String data, BarcodeStyle style) { pending.add("barcode[" + style + "] " + data); }

    public void printBitmap(Bitmap bitmap, BitmapStyle style) {
        pending.add("image[" + style + "] " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void autoOut() { pending.add("autoOut"); }

    /** Prints the held lines and answers at once, on the caller's thread; StandInDevice.failNextPrint fails it. */
    public void printTrans(PrintResult result) {
        if (StandInDevice.failNextPrint) {
            StandInDevice.failNextPrint = false;
            pending.clear();
            result.onResult(-1, "stand-in: print failed");
            return;
        }
        StandInDevice.jobs.add(new ArrayList<>(pending));
        pending.clear();
        result.onResult(0, "ok");
    }
}
