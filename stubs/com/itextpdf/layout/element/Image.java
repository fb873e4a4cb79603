// Stand-in for the PDF library's Image, handing the work to OpenPDF's Image.
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.borders.Border;
import com.lowagie.text.BadElementException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Rectangle;

/**
 * A picture in a cell, or at a fixed position on a page. Sizes are in points; with only a width
 * or only a height set, the other side keeps the picture's proportions.
 */
public class Image {
    private final com.lowagie.text.Image image;
    private Float width;
    private Float height;
    private boolean fixed;
    private float left;
    private float bottom;
    private int pageNumber;

    public Image(ImageData data) {
        this.image = data.toOpenPdfImage();
    }

    public Image(PdfFormXObject form) {
        try {
            this.image = com.lowagie.text.Image.getInstance(form.getTemplate());
        } catch (BadElementException e) {
            throw new ExceptionConverter(e);
        }
    }

    public float getImageWidth() {
        return image.getWidth();
    }

    public float getImageHeight() {
        return image.getHeight();
    }

    public void setWidth(float width) {
        this.width = width;
        scale();
    }

    public void setHeight(float height) {
        this.height = height;
        scale();
    }

    public void scaleAbsolute(float width, float height) {
        this.width = width;
        this.height = height;
        scale();
    }

    /** the callers set the size they want, so there is nothing left to fit */
    public void setAutoScale(boolean autoScale) {
    }

    public void setBorder(Border border) {
        if (border == null) {
            image.setBorder(Rectangle.NO_BORDER);
        } else {
            image.setBorder(Rectangle.BOX);
            image.setBorderWidth(border.getWidth());
            image.setBorderColor(border.getColor().toAwtColor());
        }
    }

    /** the lower-left corner, in points from the page's lower-left corner */
    public void setFixedPosition(float left, float bottom) {
        this.fixed = true;
        this.left = left;
        this.bottom = bottom;
    }

    /** the page a fixed image belongs on, counted from 1 */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public boolean isFixed() {
        return fixed;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /** the OpenPDF image, sized, and placed when its position is fixed */
    public com.lowagie.text.Image toOpenPdfImage() {
        if (fixed) {
            image.setAbsolutePosition(left, bottom);
        }
        return image;
    }

    private void scale() {
        float w = image.getWidth();
        float h = image.getHeight();
        if (width != null && height != null) {
            image.scaleAbsolute(width, height);
        } else if (width != null) {
            image.scaleAbsolute(width, h * width / w);
        } else {
            image.scaleAbsolute(w * height / h, height);
        }
    }
}
