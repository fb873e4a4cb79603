// Stand-in for the PDF library's AreaBreak, handing the work to OpenPDF's Document.newPage().
package com.itextpdf.layout.element;

import com.itextpdf.layout.property.AreaBreakType;

public class AreaBreak {

    /** NEXT_PAGE is the only kind */
    public AreaBreak(AreaBreakType type) {
    }
}
