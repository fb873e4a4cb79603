// Stand-in for the PDF library's VerticalAlignment, handing the work to OpenPDF's cell alignment.
package com.itextpdf.layout.property;

import com.lowagie.text.Element;

public enum VerticalAlignment {
    TOP(Element.ALIGN_TOP), MIDDLE(Element.ALIGN_MIDDLE), BOTTOM(Element.ALIGN_BOTTOM);

    private final int element;

    VerticalAlignment(int element) {
        this.element = element;
    }

    /** OpenPDF's Element.ALIGN_ constant */
    public int getElementAlignment() {
        return element;
    }
}
