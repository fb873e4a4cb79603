// Stand-in for the PDF library's HorizontalAlignment, handing the work to OpenPDF's image alignment.
package com.itextpdf.layout.property;

import com.lowagie.text.Image;

public enum HorizontalAlignment {
    /**
     * Only CENTER; iText also has LEFT and RIGHT.
     */
    CENTER(Image.MIDDLE);

    private final int imageAlignment;

    HorizontalAlignment(int imageAlignment) {
        this.imageAlignment = imageAlignment;
    }

    /** OpenPDF's Image alignment constant */
    public int getImageAlignment() {
        return imageAlignment;
    }
}
