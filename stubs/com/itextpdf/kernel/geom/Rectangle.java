// Stand-in for the PDF library's Rectangle, handing the work to OpenPDF: lower-left corner, width and height in points.
package com.itextpdf.kernel.geom;

public class Rectangle {
    /**
     * Fixed once made, unlike iText's Rectangle, which setters can change.
     */
    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public com.lowagie.text.Rectangle toOpenPdfRectangle() {
        return new com.lowagie.text.Rectangle(x, y, x + width, y + height);
    }
}
