/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here): line style, recorded by LineApi through toString. */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;

public class TextStyle {
    private int size = 24;
    private boolean bold, underline;
    private Align align = Align.DEFAULT;

    public TextStyle setTextSize(int s) { size = s; return this; }

    public TextStyle enableBold(boolean b) { bold = b; return this; }

    public TextStyle enableUnderline(boolean u) { underline = u; return this; }

    public TextStyle setAlign(Align a) { align = a; return this; }

    /** e.g. "CENTER,bold,32". */
    @Override public String toString() {
        return align + (bold ? ",bold" : "") + (underline ? ",underline" : "") + "," + size;
    }
}
