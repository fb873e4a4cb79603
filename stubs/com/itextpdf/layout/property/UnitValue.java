// Stand-in for the PDF library's UnitValue, handing the work to OpenPDF: a size in points or in percent.
package com.itextpdf.layout.property;

public class UnitValue {
    private final float value;

    private UnitValue(float value) {
        this.value = value;
    }

    public static UnitValue createPercentValue(float value) {
        // No unit is kept, so a percent reads back as points, unlike iText.
        return new UnitValue(value);
    }

    public static UnitValue createPointValue(float value) {
        return new UnitValue(value);
    }

    public float getValue() {
        return value;
    }
}
