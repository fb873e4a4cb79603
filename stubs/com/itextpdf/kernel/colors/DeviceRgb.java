// Stand-in for the PDF library's DeviceRgb, handing the work to OpenPDF.
package com.itextpdf.kernel.colors;

public class DeviceRgb extends Color {

    public DeviceRgb(int r, int g, int b) {
        // Values outside 0 to 255 throw from java.awt.Color, where iText clamps them.
        super(new java.awt.Color(r, g, b));
    }
}
