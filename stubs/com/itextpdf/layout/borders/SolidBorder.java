// Stand-in for the PDF library's SolidBorder, handing the work to OpenPDF's cell borders.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.Color;

public class SolidBorder extends Border {

    public SolidBorder(Color color, float width) {
        super(color, width);
    }
}
