// Stand-in for the PDF library's DefaultSplitCharacters, handing the work to OpenPDF's SplitCharacter.
package com.itextpdf.layout.splitting;

import com.itextpdf.io.font.otf.GlyphLine;
import com.lowagie.text.SplitCharacter;
import com.lowagie.text.pdf.DefaultSplitCharacter;
import com.lowagie.text.pdf.PdfChunk;

/** Where a line of text may break; subclasses override isSplitCharacter(GlyphLine, int). */
public class DefaultSplitCharacters implements SplitCharacter {

    public boolean isSplitCharacter(GlyphLine text, int glyphPos) {
        return DefaultSplitCharacter.DEFAULT.isSplitCharacter(text.start, glyphPos, text.end, text.chars, text.chunks);
    }

    @Override
    public final boolean isSplitCharacter(int start, int current, int end, char[] cc, PdfChunk[] ck) {
        return isSplitCharacter(new GlyphLine(start, end, cc, ck), current);
    }
}
