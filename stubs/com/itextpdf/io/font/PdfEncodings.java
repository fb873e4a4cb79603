// Stand-in for the PDF library's PdfEncodings, handing the work to OpenPDF.
package com.itextpdf.io.font;

import com.lowagie.text.pdf.BaseFont;

public class PdfEncodings {
    public static final String IDENTITY_H = BaseFont.IDENTITY_H;
}
