// Stand-in for the PDF library's PdfFormXObject, handing the work to OpenPDF's PdfTemplate.
package com.itextpdf.kernel.pdf.xobject;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.lowagie.text.pdf.PdfTemplate;

public class PdfFormXObject {
    private final Rectangle bbox;
    private PdfTemplate template;

    public PdfFormXObject(Rectangle bbox) {
        this.bbox = bbox;
    }

    public PdfFormXObject makeIndirect(PdfDocument pdfDocument) {
        // Unlike iText, where this only makes the form an indirect object, it also opens the
        // document and creates the template.
        getTemplate(pdfDocument);
        return this;
    }

    /** the template behind this form, made in the given document on first use */
    public PdfTemplate getTemplate(PdfDocument pdfDocument) {
        if (template == null) {
            pdfDocument.open();
            template = PdfTemplate.createTemplate(pdfDocument.getOpenPdfWriter(), bbox.getWidth(), bbox.getHeight());
            template.setBoundingBox(bbox.toOpenPdfRectangle());
        }
        return template;
    }

    /** the template, once a document has made it */
    public PdfTemplate getTemplate() {
        if (template == null) {
            throw new IllegalStateException("the form has not been made in a document");
        }
        return template;
    }
}
