/*
 * Checks that Style reports a border only for border sides and what applyToCell returns for them,
 * and that CellImageUtil's slash-header picture contains dark strokes.
 */
package org.jeecg.modules.jmreport.desreport.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.itextpdf.layout.element.Cell;

import org.jeecg.modules.jmreport.common.drawing.CellImageUtil;
import org.junit.jupiter.api.Test;

/**
 * PDF 单元格样式：TableRender 按边框返回的宽高系数和 hasBorder 决定行高是否加 1
 */
class StyleTest {

    @Test
    void onlyBorderSidesCount() {
        // Alignment and background alone, or a null style, count as no border and give factors of
        // zero.
        Style plain = new Style(0.75f, JSON.parseObject("{\"align\":\"center\",\"bgcolor\":\"#fff\"}"));
        assertFalse(plain.hasBorder());
        assertArrayEquals(new float[]{0f, 0f}, plain.applyToCell(new Cell(1, 1)));
        assertFalse(new Style(0.75f, null).hasBorder());

        Style boxed = new Style(0.75f, JSON.parseObject("{\"border\":{\"bottom\":[\"thin\",\"#000\"],\"left\":[\"thin\",\"#000\"],\"right\":[\"thin\",\"#000\"]}}"));
        assertTrue(boxed.hasBorder());
        // Bottom, left and right borders give {1, 0.5}.
        assertArrayEquals(new float[]{1f, 0.5f}, boxed.applyToCell(new Cell(1, 1)));
    }

    /** 斜线表头图片(Excel 导出)：不从左上角画时，斜线和文字也用字体颜色，不与白色填充同色 */
    @Test
    void slashCellPictureDrawsInFontColour() throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(CellImageUtil.renderTextImage("项目|月份", "leftbottom", 100, 40, null)));
        int dark = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // getRGB is ARGB, so & 0xff is the blue channel; under 128 counts as dark, and
                // white strokes on a white fill would count none.
                dark += (image.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        // More than 50 dark pixels in the 100 by 40 image means lines or text were drawn.
        assertTrue(dark > 50, "dark pixels: " + dark);
    }
}
