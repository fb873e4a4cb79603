// Stand-in for the PDF library's PdfFont, handing the work to OpenPDF's BaseFont.
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

public class PdfFont {
    private final BaseFont baseFont;

    PdfFont(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    /** width of the text in points at the given font size */
    public float getWidth(String text, float fontSize) {
        return baseFont.getWidthPoint(text, fontSize);
    }

    public BaseFont getBaseFont() {
        return baseFont;
    }
}
