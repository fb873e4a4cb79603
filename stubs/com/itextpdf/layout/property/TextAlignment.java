// Stand-in for the PDF library's TextAlignment, handing the work to OpenPDF's paragraph alignment.
package com.itextpdf.layout.property;

import com.lowagie.text.Element;

public enum TextAlignment {
    /**
     * No JUSTIFIED or JUSTIFIED_ALL, which iText also has.
     */
    LEFT(Element.ALIGN_LEFT), CENTER(Element.ALIGN_CENTER), RIGHT(Element.ALIGN_RIGHT);

    private final int element;

    TextAlignment(int element) {
        this.element = element;
    }

    /** OpenPDF's Element.ALIGN_ constant */
    public int getElementAlignment() {
        return element;
    }
}
