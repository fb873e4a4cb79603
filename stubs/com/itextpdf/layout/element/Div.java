// Stand-in for the PDF library's Div, handing the work to OpenPDF: the tables it holds are added one after the other.
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

public class Div {
    private final List<Table> tables = new ArrayList<>();

    public void add(Table table) {
        tables.add(table);
    }

    /** the tables inside have their own width */
    public void setWidth(float width) {
    }

    public List<Table> getTables() {
        return tables;
    }
}
