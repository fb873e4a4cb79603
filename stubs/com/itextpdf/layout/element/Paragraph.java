// Stand-in for the PDF library's Paragraph, handing the work to OpenPDF's Paragraph.
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

import com.itextpdf.layout.property.UnitValue;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.SplitCharacter;

/** Text and pictures in one flow; font and alignment come from the cell it is added to. */
public class Paragraph {
    private final List<Object> parts = new ArrayList<>();
    private Float fixedLeading;
    private float paddingLeft;
    private float paddingRight;

    public Paragraph() {
    }

    public Paragraph(String text) {
        add(text);
    }

    public void add(String text) {
        parts.add(text);
    }

    public void add(Image image) {
        parts.add(image);
    }

    /** the text holds no tab, so a tab stop changes nothing */
    public void addTabStops(TabStop tabStop) {
    }

    public void setFixedLeading(float leading) {
        this.fixedLeading = leading;
    }

    /** OpenPDF puts no space around a paragraph in a cell */
    public void setMargin(float margin) {
    }

    /** left and right padding; OpenPDF puts no space above or below a paragraph in a cell */
    public void setPadding(float padding) {
        this.paddingLeft = padding;
        this.paddingRight = padding;
    }

    public void setPaddingLeft(float padding) {
        this.paddingLeft = padding;
    }

    public void setPaddingRight(float padding) {
        this.paddingRight = padding;
    }

    /** the paragraph fills its cell anyway */
    public void setWidth(UnitValue width) {
    }

    /** the paragraph fills its cell anyway */
    public void setHeight(UnitValue height) {
    }

    /**
     * @param font null when no font was found: text then throws IllegalStateException, which
     *             callers report as a missing font
     */
    public com.lowagie.text.Paragraph toOpenPdfParagraph(Font font, int alignment, SplitCharacter split) {
        com.lowagie.text.Paragraph paragraph = new com.lowagie.text.Paragraph();
        paragraph.setAlignment(alignment);
        if (fixedLeading != null) {
            paragraph.setLeading(fixedLeading, 0);
        } else {
            // Without a fixed leading, a line is 1.2 times the font size here, tighter than
            // iText's default paragraph leading of 1.35 times.
            paragraph.setLeading(0, 1.2f);
        }
        paragraph.setIndentationLeft(paddingLeft);
        paragraph.setIndentationRight(paddingRight);
        for (Object part : parts) {
            if (part instanceof Image) {
                paragraph.add(new Chunk(((Image) part).toOpenPdfImage(), 0, 0, true));
                continue;
            }
            if (font == null) {
                throw new IllegalStateException("no font for the text");
            }
            Chunk chunk = new Chunk((String) part, font);
            if (split != null) {
                chunk.setSplitCharacter(split);
            }
            paragraph.add(chunk);
        }
        return paragraph;
    }
}
