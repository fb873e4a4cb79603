// Stand-in for the PDF library's Border, handing the work to OpenPDF's cell borders.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;

/** A cell side's line; null (NO_BORDER) draws none. */
public abstract class Border {
    public static final Border NO_BORDER = null;

    private final Color color;
    private final float width;

    protected Border(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    public Color getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
