// Stand-in for the PDF library's AreaBreakType, handing the work to OpenPDF (a new page).
package com.itextpdf.layout.property;

public enum AreaBreakType {
    /**
     * Only NEXT_PAGE; iText also has NEXT_AREA and LAST_PAGE.
     */
    NEXT_PAGE
}
