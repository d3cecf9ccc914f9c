/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here): line style, recorded by LineApi through toString. */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;

public class BaseStyle {
    private Align align = Align.DEFAULT;

    public static BaseStyle getStyle() { return new BaseStyle(); }

    public BaseStyle setAlign(Align a) { align = a; return this; }

    @Override public String toString() { return align.name(); }
}
