// Stand-in for the PDF library's PdfCanvas, handing the work to OpenPDF's PdfContentByte.
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.lowagie.text.pdf.PdfContentByte;

/** Drawing on a form; coordinates are in points from the form's lower-left corner. */
public class PdfCanvas {
    private final PdfContentByte content;

    public PdfCanvas(PdfFormXObject form, PdfDocument pdfDocument) {
        // Unlike iText's constructor, this opens the document and creates the form's template on
        // first use, so page size and margins must be set first.
        this.content = form.getTemplate(pdfDocument);
    }

    public PdfCanvas setFontAndSize(PdfFont font, float size) {
        content.setFontAndSize(font.getBaseFont(), size);
        return this;
    }

    public PdfCanvas setFillColor(Color color) {
        content.setColorFill(color.toAwtColor());
        return this;
    }

    public PdfCanvas setStrokeColor(Color color) {
        content.setColorStroke(color.toAwtColor());
        return this;
    }

    public PdfCanvas setColor(Color color, boolean fill) {
        return fill ? setFillColor(color) : setStrokeColor(color);
    }

    public PdfCanvas setLineWidth(float width) {
        content.setLineWidth(width);
        return this;
    }

    public PdfCanvas beginText() {
        content.beginText();
        return this;
    }

    public PdfCanvas moveText(double x, double y) {
        content.moveText((float) x, (float) y);
        return this;
    }

    public PdfCanvas showText(String text) {
        content.showText(text);
        return this;
    }

    public PdfCanvas endText() {
        content.endText();
        return this;
    }

    public PdfCanvas moveTo(double x, double y) {
        content.moveTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas lineTo(double x, double y) {
        content.lineTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas stroke() {
        content.stroke();
        return this;
    }
}
