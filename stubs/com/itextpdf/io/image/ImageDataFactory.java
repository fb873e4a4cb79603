// Stand-in for the PDF library's ImageDataFactory, handing the work to OpenPDF.
package com.itextpdf.io.image;

import java.io.IOException;

import com.lowagie.text.BadElementException;

public class ImageDataFactory {

    /** PNG, JPEG, GIF or BMP bytes; anything else (also null or empty) throws IllegalArgumentException */
    public static ImageData create(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("no image data");
        }
        try {
            return new ImageData(com.lowagie.text.Image.getInstance(bytes));
        } catch (IOException | BadElementException e) {
            throw new IllegalArgumentException("image data cannot be read", e);
        }
    }
}
