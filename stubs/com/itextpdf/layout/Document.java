// Stand-in for the PDF library's Document, handing the work to OpenPDF's Document.
package com.itextpdf.layout;

import java.util.ArrayList;
import java.util.List;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.splitting.DefaultSplitCharacters;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Pages of one size; margins 36 pt until set. OpenPDF writes pages in order, so:
 * - the first page opens when content needs it, so that margins set after adding fixed images
 *   still apply to it, and those images wait until then;
 * - an AreaBreak waits for the next content, so that images given the page number of the page
 *   just finished (Image.setPageNumber) still land on it. A break with nothing after it adds no page.
 * Fixed images are drawn over what the page already holds, in the order they are added.
 */
public class Document {
    /** the property key for where lines may break */
    private static final int SPLIT_CHARACTERS = 62;

    private final PdfDocument pdfDocument;
    private final com.lowagie.text.Document document;
    private final PdfWriter writer;
    private final List<Image> waitingImages = new ArrayList<>();
    private float topMargin = 36;
    private float rightMargin = 36;
    private float bottomMargin = 36;
    private float leftMargin = 36;
    private PdfFont font;
    private DefaultSplitCharacters splitCharacters;
    private boolean breakPending;

    public Document(PdfDocument pdfDocument, PageSize pageSize) {
        this.pdfDocument = pdfDocument;
        this.document = pdfDocument.getOpenPdfDocument();
        this.writer = pdfDocument.getOpenPdfWriter();
        document.setPageSize(pageSize.toOpenPdfRectangle());
        applyMargins();
    }

    public void setMargins(float top, float right, float bottom, float left) {
        topMargin = top;
        rightMargin = right;
        bottomMargin = bottom;
        leftMargin = left;
        applyMargins();
    }

    public void setTopMargin(float margin) {
        topMargin = margin;
        applyMargins();
    }

    public void setRightMargin(float margin) {
        rightMargin = margin;
        applyMargins();
    }

    public void setBottomMargin(float margin) {
        bottomMargin = margin;
        applyMargins();
    }

    public void setLeftMargin(float margin) {
        leftMargin = margin;
        applyMargins();
    }

    /** the font of all text whose table sets none */
    public void setFont(PdfFont font) {
        this.font = font;
    }

    /** only SPLIT_CHARACTERS (62): where lines of text may break */
    public void setProperty(int property, DefaultSplitCharacters value) {
        // Any key other than 62 throws here, unlike iText, whose setProperty stores a value under
        // any property key.
        if (property != SPLIT_CHARACTERS) {
            throw new IllegalArgumentException("unsupported property " + property);
        }
        splitCharacters = value;
    }

    /** throws IllegalStateException when the table's text has no font */
    public Document add(Table table) {
        BaseFont inherited = font != null ? font.getBaseFont() : defaultFont();
        addElement(table.toOpenPdfTable(inherited, splitCharacters));
        return this;
    }

    public Document add(Div div) {
        // Only the tables are added, one after another, with no block around them, unlike iText,
        // which lays a Div out as one element with its own width and spacing.
        for (Table table : div.getTables()) {
            add(table);
        }
        return this;
    }

    /**
     * A fixed image goes on the current page, or on the next one after an AreaBreak unless its
     * page number is the current page's. Other images flow like text.
     */
    public Document add(Image image) {
        if (!image.isFixed()) {
            addElement(image.toOpenPdfImage());
            return this;
        }
        if (image.getPageNumber() == 0 || image.getPageNumber() > writer.getPageNumber()) {
            flushBreak();
        }
        if (document.isOpen()) {
            open();
            draw(image);
        } else {
            waitingImages.add(image);
        }
        return this;
    }

    public Document add(AreaBreak areaBreak) {
        flushBreak();
        breakPending = true;
        return this;
    }

    /** finishes the PDF and closes the stream */
    public void close() {
        open();
        // A document with nothing added closes with one blank page here, unlike iText, whose close
        // throws when the document has no pages.
        writer.setPageEmpty(false);
        document.close();
    }

    private void addElement(Element element) {
        flushBreak();
        open();
        try {
            document.add(element);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }

    private void flushBreak() {
        if (breakPending) {
            breakPending = false;
            open();
            writer.setPageEmpty(false);
            document.newPage();
        }
    }

    private void open() {
        pdfDocument.open();
        for (Image image : waitingImages) {
            draw(image);
        }
        waitingImages.clear();
    }

    private void draw(Image image) {
        try {
            writer.getDirectContent().addImage(image.toOpenPdfImage());
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }

    private void applyMargins() {
        document.setMargins(leftMargin, rightMargin, topMargin, bottomMargin);
    }

    private static BaseFont defaultFont() {
        try {
            return BaseFont.createFont();
        } catch (DocumentException | java.io.IOException e) {
            throw new ExceptionConverter(e);
        }
    }
}
