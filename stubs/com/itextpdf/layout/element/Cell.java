// Stand-in for the PDF library's Cell, handing the work to OpenPDF's PdfPCell.
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.UnitValue;
import com.itextpdf.layout.property.VerticalAlignment;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.SplitCharacter;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;

/**
 * A table cell: sizes in points, a thin black line on each side and 2 pt padding until set
 * otherwise. The font settings apply to the text of the paragraphs in it.
 */
public class Cell {
    private static final Border DEFAULT_BORDER = new SolidBorder(new DeviceRgb(0, 0, 0), 0.5f);

    private final int rowspan;
    private final int colspan;
    private final List<Object> content = new ArrayList<>();
    private Float width;
    private Float height;
    private float padding = 2;
    private Border top = DEFAULT_BORDER;
    private Border right = DEFAULT_BORDER;
    private Border bottom = DEFAULT_BORDER;
    private Border left = DEFAULT_BORDER;
    private Color backgroundColor;
    private Color fontColor;
    private float fontSize = 12;
    private int fontStyle = Font.NORMAL;
    private TextAlignment textAlignment = TextAlignment.LEFT;
    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
    private HorizontalAlignment horizontalAlignment;

    public Cell() {
        this(1, 1);
    }

    public Cell(int rowspan, int colspan) {
        this.rowspan = rowspan;
        this.colspan = colspan;
    }

    public void add(Paragraph paragraph) {
        content.add(paragraph);
    }

    public void add(Image image) {
        content.add(image);
    }

    /** null until setWidth */
    public UnitValue getWidth() {
        return width == null ? null : UnitValue.createPointValue(width);
    }

    /**
     * Returns nothing, as do the other setters and add here, unlike iText, where they return the
     * cell so calls can be chained.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setBorder(Border border) {
        top = border;
        right = border;
        bottom = border;
        left = border;
    }

    public void setBorderTop(Border border) {
        top = border;
    }

    public void setBorderRight(Border border) {
        right = border;
    }

    public void setBorderBottom(Border border) {
        bottom = border;
    }

    public void setBorderLeft(Border border) {
        left = border;
    }

    /** null for none */
    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    /** null for black */
    public void setFontColor(Color color) {
        fontColor = color;
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    public void setBold() {
        fontStyle |= Font.BOLD;
    }

    public void setItalic() {
        fontStyle |= Font.ITALIC;
    }

    public void setUnderline() {
        fontStyle |= Font.UNDERLINE;
    }

    public void setLineThrough() {
        fontStyle |= Font.STRIKETHRU;
    }

    /** of the text */
    public void setTextAlignment(TextAlignment alignment) {
        textAlignment = alignment;
    }

    public void setVerticalAlignment(VerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    /** of the pictures added straight to the cell */
    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public int getRowspan() {
        return rowspan;
    }

    public int getColspan() {
        return colspan;
    }

    /**
     * @param baseFont the font the table or document gives, null when none was found
     * @param split    where lines may break, null for OpenPDF's default
     */
    public PdfPCell toOpenPdfCell(BaseFont baseFont, SplitCharacter split) {
        PdfPCell cell = new PdfPCell();
        cell.setRowspan(rowspan);
        cell.setColspan(colspan);
        if (height != null) {
            cell.setFixedHeight(height);
        }
        cell.setPadding(padding);
        cell.setUseAscender(true);
        cell.setUseDescender(true);
        cell.setVerticalAlignment(verticalAlignment.getElementAlignment());
        cell.setBackgroundColor(backgroundColor == null ? null : backgroundColor.toAwtColor());
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setUseVariableBorders(true);
        if (top != null) {
            cell.enableBorderSide(Rectangle.TOP);
            cell.setBorderWidthTop(top.getWidth());
            cell.setBorderColorTop(top.getColor().toAwtColor());
        }
        if (right != null) {
            cell.enableBorderSide(Rectangle.RIGHT);
            cell.setBorderWidthRight(right.getWidth());
            cell.setBorderColorRight(right.getColor().toAwtColor());
        }
        if (bottom != null) {
            cell.enableBorderSide(Rectangle.BOTTOM);
            cell.setBorderWidthBottom(bottom.getWidth());
            cell.setBorderColorBottom(bottom.getColor().toAwtColor());
        }
        if (left != null) {
            cell.enableBorderSide(Rectangle.LEFT);
            cell.setBorderWidthLeft(left.getWidth());
            cell.setBorderColorLeft(left.getColor().toAwtColor());
        }
        Font font = null;
        if (baseFont != null) {
            font = new Font(baseFont, fontSize, fontStyle, fontColor == null ? null : fontColor.toAwtColor());
        }
        for (Object part : content) {
            if (part instanceof Paragraph) {
                cell.addElement(((Paragraph) part).toOpenPdfParagraph(font, textAlignment.getElementAlignment(), split));
            } else {
                com.lowagie.text.Image image = ((Image) part).toOpenPdfImage();
                image.setAlignment(horizontalAlignment == null ? com.lowagie.text.Image.LEFT : horizontalAlignment.getImageAlignment());
                cell.addElement(image);
            }
        }
        return cell;
    }
}
