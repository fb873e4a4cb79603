// Stand-in for the PDF library's Color, handing the work to OpenPDF (which takes java.awt.Color).
package com.itextpdf.kernel.colors;

public class Color {
    private final java.awt.Color awtColor;

    protected Color(java.awt.Color awtColor) {
        this.awtColor = awtColor;
    }

    public java.awt.Color toAwtColor() {
        return awtColor;
    }
}
