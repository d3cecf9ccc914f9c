/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here): line style, recorded by LineApi through toString. */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.HumanReadable;
import com.sunmi.printerx.enums.Symbology;

public class BarcodeStyle {
    private Symbology symbology = Symbology.CODE128;
    private int height = 80, dotWidth = 2;
    private HumanReadable readable = HumanReadable.HIDE;
    private Align align = Align.DEFAULT;

    public static BarcodeStyle getStyle() { return new BarcodeStyle(); }

    public BarcodeStyle setSymbology(Symbology s) { symbology = s; return this; }

    public BarcodeStyle setBarHeight(int h) { height = h; return this; }

    public BarcodeStyle setDotWidth(int w) { dotWidth = w; return this; }

    public BarcodeStyle setReadable(HumanReadable r) { readable = r; return this; }

    public BarcodeStyle setAlign(Align a) { align = a; return this; }

    /** e.g. "CODE128,80,2,POS_TWO,CENTER". */
    @Override public String toString() { return symbology + "," + height + "," + dotWidth + "," + readable + "," + align; }
}
