/*
 * Describes the paper a report is printed on, keeping width, height and margins in points
 * converted from millimetres, and turns them into an iText PageSize for PDF output. The JSON
 * constructor converts each size with MM_TO_PT, forces both margins to 0 for backend printing, and
 * derives the portrait flag from the layout string. The no-argument constructor gives an A4
 * portrait default. The stored width and height are never reordered; the portrait flag takes
 * effect only in getPdfPageSize.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.alibaba.fastjson.JSONObject;
import com.itextpdf.kernel.geom.PageSize;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;

public class PrintConfig {
    private int height;// 纸张高度(pt)
    private int width;// 纸张宽度
    private int marginX;// 横向边距
    private int marginY;// 纵向边距
    private String paper;// 纸张大小
    private boolean backend;// 是否后台打印
    private boolean portrait;// 打印格式  true=纵向, false=横向.

    // 常量
    private static final float MM_TO_PT = 2.8346F;// 毫米转换为磅

    public PrintConfig(JSONObject jObject) {
        // Millimetres times 2.8346, rounded to the nearest point: 210 mm gives 595.27, stored as
        // 595, and 297 mm gives 841.88, stored as 842. width, height and isBackend are unboxed, so
        // if one of them is absent from the JSON the constructor throws NullPointerException.
        width = Math.round(jObject.getInteger("width") * MM_TO_PT);
        height = Math.round(jObject.getInteger("height") * MM_TO_PT);
        paper = jObject.getString("paper");
        backend = jObject.getBoolean("isBackend");
        // Any layout other than "portrait" in some letter case, including an absent key, yields
        // landscape, because equalsIgnoreCase returns false for null.
        portrait = "portrait".equalsIgnoreCase(jObject.getString("layout"));
        // In backend mode the marginX and marginY keys are not read at all.
        if (backend) {
            marginX = 0;
            marginY = 0;
        } else {
            // Margins are converted like the paper size, so 10 mm becomes round(28.346) = 28
            // points.
            int marginXMm = ValueUtils.toInteger(jObject.getInteger("marginX"), 0);
            int marginYMm = ValueUtils.toInteger(jObject.getInteger("marginY"), 0);
            marginX = Math.round(marginXMm * MM_TO_PT);
            marginY = Math.round(marginYMm * MM_TO_PT);
        }
    }

    // A4 默认值
    public PrintConfig() {
        // 595 by 842 points is 210 by 297 mm at 2.8346 points per millimetre, and each margin is
        // 10 mm, rounded to 28 points.
        width = 595;
        height = 842;
        marginX = Math.round(28.346f);
        marginY = Math.round(28.346f);
        paper = "A4";
        backend = false;
        portrait = true;
    }

    /**
     * For landscape, PageSize.rotate returns a copy with the two sides swapped, so the A4 default
     * becomes 842 wide by 595 high. The swap is applied to whatever is stored, with no check of
     * which side is longer.
     */
    public PageSize getPdfPageSize() {
        PageSize size = new PageSize(this.width, this.height);
        if (!this.portrait) {
            size = size.rotate();
        }
        return size;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getMarginX() {
        return marginX;
    }

    public int getMarginY() {
        return marginY;
    }

    public String getPaper() {
        return paper;
    }

    public boolean isBackend() {
        return backend;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMarginX(int marginX) {
        this.marginX = marginX;
    }

    public void setMarginY(int marginY) {
        this.marginY = marginY;
    }

    public void setPaper(String paper) {
        this.paper = paper;
    }

    public void setBackend(boolean isBackend) {
        this.backend = isBackend;
    }

    public void setPortrait(boolean isPortrait) {
        this.portrait = isPortrait;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PrintConfig)) return false;
        final PrintConfig other = (PrintConfig) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getHeight() != other.getHeight()) return false;
        if (this.getWidth() != other.getWidth()) return false;
        if (this.getMarginX() != other.getMarginX()) return false;
        if (this.getMarginY() != other.getMarginY()) return false;
        if (this.isBackend() != other.isBackend()) return false;
        if (this.isPortrait() != other.isPortrait()) return false;
        final Object this$paper = this.getPaper();
        final Object other$paper = other.getPaper();
        if (this$paper == null ? other$paper != null : !this$paper.equals(other$paper)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PrintConfig;
    }

    /**
     * Uses the same seven fields as equals, with 79 or 97 for each flag and 43 for a null paper,
     * so equal configs always hash alike.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getHeight();
        result = result * PRIME + this.getWidth();
        result = result * PRIME + this.getMarginX();
        result = result * PRIME + this.getMarginY();
        result = result * PRIME + (this.isBackend() ? 79 : 97);
        result = result * PRIME + (this.isPortrait() ? 79 : 97);
        final Object $paper = this.getPaper();
        result = result * PRIME + ($paper == null ? 43 : $paper.hashCode());
        return result;
    }

    public String toString() {
        return "PrintConfig(height=" + this.getHeight() + ", width=" + this.getWidth() + ", marginX=" + this.getMarginX() + ", marginY=" + this.getMarginY() + ", paper=" + this.getPaper() + ", isBackend=" + this.isBackend() + ", isPortrait=" + this.isPortrait() + ")";
    }
}
