// Stand-in for the PDF library's PdfDocument, handing the work to OpenPDF's Document and PdfWriter.
package com.itextpdf.kernel.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;

/**
 * The OpenPDF document is made here and opened on first need (a page, or a form to draw on), so
 * that the page size and margins set before then apply to the first page.
 */
public class PdfDocument {
    private final Document document = new Document();
    private final com.lowagie.text.pdf.PdfWriter writer;

    public PdfDocument(PdfWriter writer) {
        try {
            this.writer = com.lowagie.text.pdf.PdfWriter.getInstance(document, writer.getOutputStream());
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }

    public void open() {
        // iText has no public open(), its document being ready from construction; this one opens
        // here, once.
        if (!document.isOpen()) {
            document.open();
        }
    }

    public Document getOpenPdfDocument() {
        return document;
    }

    public com.lowagie.text.pdf.PdfWriter getOpenPdfWriter() {
        return writer;
    }
}
