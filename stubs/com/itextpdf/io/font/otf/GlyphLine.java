// Stand-in for the PDF library's GlyphLine, handing the work to OpenPDF: the text OpenPDF asks a split question about.
package com.itextpdf.io.font.otf;

import com.lowagie.text.pdf.PdfChunk;

public class GlyphLine {
    /**
     * Final here; iText lets start and end be reassigned.
     */
    public final int start;
    public final int end;
    public final char[] chars;
    public final PdfChunk[] chunks;

    public GlyphLine(int start, int end, char[] chars, PdfChunk[] chunks) {
        this.start = start;
        this.end = end;
        this.chars = chars;
        this.chunks = chunks;
    }
}
