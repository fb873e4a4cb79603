/*
 * Holds one cell's display style read from report JSON and applies it to iText layout Cells for
 * PDF output. The constructor keeps the field defaults (left and middle alignment, colour #0a0a0a,
 * size 10, no border) and overwrites only the keys the JSON contains. applyToCell sets borders and
 * alignment and returns how much border was added in each direction. applyStyle sets background,
 * font size, text colour and decorations. Both turn colour strings into iText colours through
 * parseColor. The two apply methods set separate cell properties, so calling them in either order
 * gives the same cell.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.util.ReportUtil2;

public class Style {
    private String bgcolor = "";// 背景颜色
    private String align = "left";
    private String valign = "middle";
    private boolean textwrap = false;
    private boolean strike = false;
    private boolean underline = false;
    private String color = "#0a0a0a";
    private int fontSize = 10;
    private boolean fontBold = false;
    private boolean fontItalic = false;
    /**
     * A JSON object keyed by "top", "bottom", "left" and "right", each value an array whose
     * element 1 is the colour string; null means no border, and hasBorder then returns false.
     */
    private JSONObject border = null;
    /**
     * Taken from the constructor argument; the methods here only return it, compare it and hash
     * it.
     */
    private float ratio;
    /**
     * Stays null unless the JSON has a "format" key, and none of the methods here interprets it.
     */
    private String format;
    // 字体大小调整系数
    public static final double FONT_SCALE = 0.52;

    /**
     * A null jsonStyle is accepted and leaves every default in place.
     */
    public Style(float ratio, JSONObject jsonStyle) {
        this.ratio = ratio;
        if (jsonStyle != null) {
            loadFrom(jsonStyle);
        }
    }

    /**
     * Each key is tested with containsKey, so an absent key keeps its default. A key that is
     * present with a null value still overwrites it, and for size, italic, bold, underline, strike
     * and textwrap the null is unboxed and throws NullPointerException.
     */
    private void loadFrom(JSONObject jsonStyle) {
        if (jsonStyle.containsKey("color")) {
            this.color = jsonStyle.getString("color");
        }
        if (jsonStyle.containsKey("border")) {
            this.border = jsonStyle.getJSONObject("border");
        }
        // 字体
        if (jsonStyle.containsKey("font")) {
            // If "font" maps to null, the containsKey call on the returned object throws
            // NullPointerException; size, italic and bold are otherwise read independently.
            JSONObject fontObject = jsonStyle.getJSONObject("font");
            if (fontObject.containsKey("size")) {
                this.fontSize = fontObject.getInteger("size");
            }
            if (fontObject.containsKey("italic")) {
                this.fontItalic = fontObject.getBoolean("italic");
            }
            if (fontObject.containsKey("bold")) {
                this.fontBold = fontObject.getBoolean("bold");
            }
        }
        // 背景色
        if (jsonStyle.containsKey("bgcolor")) {
            this.bgcolor = jsonStyle.getString("bgcolor");
        }
        if (jsonStyle.containsKey("underline")) {
            this.underline = jsonStyle.getBoolean("underline");
        }
        if (jsonStyle.containsKey("strike")) {
            this.strike = jsonStyle.getBoolean("strike");
        }
        // 文本对齐方式
        if (jsonStyle.containsKey("align")) {
            this.align = jsonStyle.getString("align");
        }
        if (jsonStyle.containsKey("valign")) {
            this.valign = jsonStyle.getString("valign");
        }
        // 单元格格式
        if (jsonStyle.containsKey("format")) {
            this.format = jsonStyle.getString("format");
        }
        // 是否自动换行
        if (jsonStyle.containsKey("textwrap")) {
            this.textwrap = jsonStyle.getBoolean("textwrap");
        }
    }

    /**
     * Returns {width, height}: a left or right side adds 0.5 to the first entry and a top or
     * bottom side adds 0.5 to the second, matching the 0.5 width buildBorder draws. With top,
     * bottom and left borders the result is {0.5, 1.0}, and with no border object it is {0, 0}. A
     * side counts as soon as its key is present, even if its colour does not parse.
     */
    public float[] applyToCell(Cell cell) {
        float[] borderRatios = new float[]{0.0f, 0.0f};
        if (this.border != null) {
            float widthRatio = 0;
            float heightRatio = 0;
            if (this.border.containsKey("bottom")) {
                cell.setBorderBottom(buildBorder(this.border.getJSONArray("bottom")));
                heightRatio += 0.5;
            }
            if (this.border.containsKey("top")) {
                cell.setBorderTop(buildBorder(this.border.getJSONArray("top")));
                heightRatio += 0.5;
            }
            if (this.border.containsKey("left")) {
                cell.setBorderLeft(buildBorder(this.border.getJSONArray("left")));
                widthRatio += 0.5;
            }
            if (this.border.containsKey("right")) {
                cell.setBorderRight(buildBorder(this.border.getJSONArray("right")));
                widthRatio += 0.5;
            }
            borderRatios[0] = widthRatio;
            borderRatios[1] = heightRatio;
        }
        // An align or valign value other than the three recognised strings sets nothing, so the
        // cell keeps whatever alignment it already had.
        if ("left".equals(this.align)) {
            cell.setTextAlignment(TextAlignment.LEFT);
        } else if ("center".equals(this.align)) {
            cell.setTextAlignment(TextAlignment.CENTER);
        } else if ("right".equals(this.align)) {
            cell.setTextAlignment(TextAlignment.RIGHT);
        }
        if ("top".equals(this.valign)) {
            cell.setVerticalAlignment(VerticalAlignment.TOP);
        } else if ("middle".equals(this.valign)) {
            cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        } else if ("bottom".equals(this.valign)) {
            cell.setVerticalAlignment(VerticalAlignment.BOTTOM);
        }
        return borderRatios;
    }

    /**
     * Draws every side as a solid 0.5-wide line and reads only element 1 of the array, so an array
     * with fewer than two elements throws IndexOutOfBoundsException. Returns null when the colour
     * does not parse.
     */
    private Border buildBorder(JSONArray jsonBorder) {
        String colorStr = jsonBorder.getString(1);
        float borderWidth = 0.5f;
        Border border = null;
        Color color = parseColor(colorStr);
        if (null != color) {
            border = new SolidBorder(color, borderWidth);
        }
        return border;
    }

    /**
     * 应用样式到单元格
     */
    public void applyStyle(Cell cell, int zoomFontSize) {
        // parseColor may return null, and that value is passed to the cell unchanged.
        cell.setBackgroundColor(parseColor(this.bgcolor));
        if (fontItalic) {
            cell.setItalic();
        }
        // 字体尺寸为缩放字体尺寸和设置字体尺寸中的较小一个
        int tempSize = (int) (zoomFontSize * FONT_SCALE);
        // The scaled size is truncated, not rounded. With the default size 10, zoomFontSize 16
        // gives (int) 8.32 = 8, which is used; zoomFontSize 24 gives 12, so the set size of 10 is
        // kept.
        if (tempSize < fontSize) {
            cell.setFontSize(tempSize);
        } else {
            cell.setFontSize(this.fontSize);
        }
        if (fontBold) {
            cell.setBold();
        }
        if (underline) {
            cell.setUnderline();
        }
        if (strike) {
            cell.setLineThrough();
        }
        cell.setFontColor(parseColor(this.color));
    }

    public boolean hasBorder() {
        return (this.border != null);
    }

    /**
     * 将颜色字符串解析为 com.itextpdf.kernel中的Color格式
     */
    public Color parseColor(String colorStr) {
        // Returns null unless both the input and the ReportUtil2.parseColor result pass
        // ValueUtils.isNotEmpty. A result with fewer than three comma-separated parts throws
        // ArrayIndexOutOfBoundsException, a part that is not a plain integer throws
        // NumberFormatException, and parts after the third are ignored. DeviceRgb's int
        // constructor expects each channel from 0 to 255.
        if (ValueUtils.isNotEmpty(colorStr)) {
            String parsedColorStr = ReportUtil2.parseColor(colorStr);
            if (ValueUtils.isNotEmpty(parsedColorStr)) {
                String[] colors = parsedColorStr.split(",");
                return new DeviceRgb(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
            }
        }
        return null;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public String getAlign() {
        return align;
    }

    public String getValign() {
        return valign;
    }

    public boolean isTextwrap() {
        return textwrap;
    }

    public boolean isStrike() {
        return strike;
    }

    public boolean isUnderline() {
        return underline;
    }

    public String getColor() {
        return color;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean isFontBold() {
        return fontBold;
    }

    public boolean isFontItalic() {
        return fontItalic;
    }

    public JSONObject getBorder() {
        return border;
    }

    public float getRatio() {
        return ratio;
    }

    public String getFormat() {
        return format;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public void setValign(String valign) {
        this.valign = valign;
    }

    public void setTextwrap(boolean textwrap) {
        this.textwrap = textwrap;
    }

    public void setStrike(boolean strike) {
        this.strike = strike;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontBold(boolean fontBold) {
        this.fontBold = fontBold;
    }

    public void setFontItalic(boolean fontItalic) {
        this.fontItalic = fontItalic;
    }

    public void setBorder(JSONObject border) {
        this.border = border;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * All thirteen fields are compared: the border through JSONObject.equals and ratio through
     * Float.compare.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Style)) return false;
        final Style other = (Style) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isTextwrap() != other.isTextwrap()) return false;
        if (this.isStrike() != other.isStrike()) return false;
        if (this.isUnderline() != other.isUnderline()) return false;
        if (this.getFontSize() != other.getFontSize()) return false;
        if (this.isFontBold() != other.isFontBold()) return false;
        if (this.isFontItalic() != other.isFontItalic()) return false;
        if (Float.compare(this.getRatio(), other.getRatio()) != 0) return false;
        final Object this$bgcolor = this.getBgcolor();
        final Object other$bgcolor = other.getBgcolor();
        if (this$bgcolor == null ? other$bgcolor != null : !this$bgcolor.equals(other$bgcolor)) return false;
        final Object this$align = this.getAlign();
        final Object other$align = other.getAlign();
        if (this$align == null ? other$align != null : !this$align.equals(other$align)) return false;
        final Object this$valign = this.getValign();
        final Object other$valign = other.getValign();
        if (this$valign == null ? other$valign != null : !this$valign.equals(other$valign)) return false;
        final Object this$color = this.getColor();
        final Object other$color = other.getColor();
        if (this$color == null ? other$color != null : !this$color.equals(other$color)) return false;
        final Object this$border = this.getBorder();
        final Object other$border = other.getBorder();
        if (this$border == null ? other$border != null : !this$border.equals(other$border)) return false;
        final Object this$format = this.getFormat();
        final Object other$format = other.getFormat();
        if (this$format == null ? other$format != null : !this$format.equals(other$format)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Style;
    }

    /**
     * Includes the border JSONObject's hash, and getBorder hands out that same object, so changing
     * its contents after the Style is stored in a hash-based collection changes its hash.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isTextwrap() ? 79 : 97);
        result = result * PRIME + (this.isStrike() ? 79 : 97);
        result = result * PRIME + (this.isUnderline() ? 79 : 97);
        result = result * PRIME + this.getFontSize();
        result = result * PRIME + (this.isFontBold() ? 79 : 97);
        result = result * PRIME + (this.isFontItalic() ? 79 : 97);
        result = result * PRIME + Float.floatToIntBits(this.getRatio());
        final Object $bgcolor = this.getBgcolor();
        result = result * PRIME + ($bgcolor == null ? 43 : $bgcolor.hashCode());
        final Object $align = this.getAlign();
        result = result * PRIME + ($align == null ? 43 : $align.hashCode());
        final Object $valign = this.getValign();
        result = result * PRIME + ($valign == null ? 43 : $valign.hashCode());
        final Object $color = this.getColor();
        result = result * PRIME + ($color == null ? 43 : $color.hashCode());
        final Object $border = this.getBorder();
        result = result * PRIME + ($border == null ? 43 : $border.hashCode());
        final Object $format = this.getFormat();
        result = result * PRIME + ($format == null ? 43 : $format.hashCode());
        return result;
    }

    public String toString() {
        return "Style(bgcolor=" + this.getBgcolor() + ", align=" + this.getAlign() + ", valign=" + this.getValign() + ", textwrap=" + this.isTextwrap() + ", strike=" + this.isStrike() + ", underline=" + this.isUnderline() + ", color=" + this.getColor() + ", fontSize=" + this.getFontSize() + ", fontBold=" + this.isFontBold() + ", fontItalic=" + this.isFontItalic() + ", border=" + this.getBorder() + ", ratio=" + this.getRatio() + ", format=" + this.getFormat() + ")";
    }
}
