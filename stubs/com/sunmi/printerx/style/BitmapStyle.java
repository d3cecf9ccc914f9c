/* Stand-in for the SUNMI PrinterX SDK (com.sunmi:printerx, served by no registry here): line style, recorded by LineApi through toString. */
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.ImageAlgorithm;

public class BitmapStyle {
    private ImageAlgorithm algorithm = ImageAlgorithm.BINARIZATION;
    private Align align = Align.DEFAULT;

    public static BitmapStyle getStyle() { return new BitmapStyle(); }

    public BitmapStyle setAlgorithm(ImageAlgorithm a) { algorithm = a; return this; }

    public BitmapStyle setAlign(Align a) { align = a; return this; }

    @Override public String toString() { return algorithm + "," + align; }
}
