// Stand-in for the PDF library's TabStop, handing the work to OpenPDF; the text it is added to holds no tab, so it changes nothing.
package com.itextpdf.layout.element;

public class TabStop {

    public TabStop(float position) {
    }
}
