// Stand-in for the PDF library's PdfFontFactory, handing the work to OpenPDF's BaseFont and FontFactory.
package com.itextpdf.kernel.font;

import java.io.File;
import java.io.IOException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

/**
 * A font that is not found (the maker's SimSun file on the classpath, or the system font "宋体")
 * is answered with AR PL UMing, a free Song/Ming font (Debian package fonts-arphic-uming). Only
 * when that is missing too does the caller get the IOException it reports as a missing font.
 */
public class PdfFontFactory {
    private static final String FREE_FONT_FILE = "/usr/share/fonts/truetype/arphic/uming.ttc";

    /** a font file or classpath resource; ".ttc,0" picks the first font of a collection */
    public static PdfFont createFont(String path, String encoding, boolean embedded) throws IOException {
        try {
            return new PdfFont(BaseFont.createFont(path, encoding, embedded));
        } catch (IOException | DocumentException e) {
            // Any failure, a corrupt file or an unknown encoding too, falls back here; iText's
            // createFont throws instead.
            return createFreeFont(encoding, path);
        }
    }

    public static void registerSystemDirectories() {
        // Returns nothing, whereas iText's registerSystemDirectories returns how many fonts it
        // registered.
        FontFactory.registerDirectories();
    }

    /** a font by the family or font name it was registered under */
    public static PdfFont createRegisteredFont(String name, String encoding) throws IOException {
        BaseFont baseFont = FontFactory.getFont(name, encoding, BaseFont.EMBEDDED).getBaseFont();
        return baseFont != null ? new PdfFont(baseFont) : createFreeFont(encoding, name);
    }

    private static PdfFont createFreeFont(String encoding, String wanted) throws IOException {
        if (!new File(FREE_FONT_FILE).isFile()) {
            throw new IOException("font not found: " + wanted);
        }
        try {
            return new PdfFont(BaseFont.createFont(FREE_FONT_FILE + ",0", encoding, BaseFont.EMBEDDED));
        } catch (DocumentException e) {
            throw new IOException("font cannot be read: " + FREE_FONT_FILE, e);
        }
    }
}
