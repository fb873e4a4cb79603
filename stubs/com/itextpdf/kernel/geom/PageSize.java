// Stand-in for the PDF library's PageSize, handing the work to OpenPDF: a page's width and height in points.
package com.itextpdf.kernel.geom;

public class PageSize extends Rectangle {
    public static final PageSize A4 = new PageSize(595, 842);

    public PageSize(float width, float height) {
        super(0, 0, width, height);
    }

    /** the same page turned to the other orientation */
    public PageSize rotate() {
        return new PageSize(getHeight(), getWidth());
    }
}
