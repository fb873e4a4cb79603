// Stand-in for the PDF library's ImageData, handing the work to OpenPDF: a decoded picture.
package com.itextpdf.io.image;

public class ImageData {
    private final com.lowagie.text.Image image;

    ImageData(com.lowagie.text.Image image) {
        this.image = image;
    }

    /** a fresh copy, so that each element can be sized on its own */
    public com.lowagie.text.Image toOpenPdfImage() {
        return com.lowagie.text.Image.getInstance(image);
    }
}
