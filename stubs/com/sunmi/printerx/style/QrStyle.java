/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here): line style, recorded by LineApi through toString. */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.ErrorLevel;

public class QrStyle {
    private int dot = 4;
    private ErrorLevel level = ErrorLevel.M;
    private Align align = Align.DEFAULT;

    public static QrStyle getStyle() { return new QrStyle(); }

    public QrStyle setDot(int d) { dot = d; return this; }

    public QrStyle setErrorLevel(ErrorLevel l) { level = l; return this; }

    public QrStyle setAlign(Align a) { align = a; return this; }

    /** e.g. "6,M,CENTER". */
    @Override public String toString() { return dot + "," + level + "," + align; }
}
