package org.jeecg.modules.jmreport.desreport.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.itextpdf.layout.element.Cell;

import org.junit.jupiter.api.Test;

/**
 * PDF 单元格样式：TableRender 按边框返回的宽高系数和 hasBorder 决定行高是否加 1
 */
class StyleTest {

    @Test
    void onlyBorderSidesCount() {
        Style plain = new Style(0.75f, JSON.parseObject("{\"align\":\"center\",\"bgcolor\":\"#fff\"}"));
        assertFalse(plain.hasBorder());
        assertArrayEquals(new float[]{0f, 0f}, plain.applyToCell(new Cell(1, 1)));
        assertFalse(new Style(0.75f, null).hasBorder());

        Style boxed = new Style(0.75f, JSON.parseObject("{\"border\":{\"bottom\":[\"thin\",\"#000\"],\"left\":[\"thin\",\"#000\"],\"right\":[\"thin\",\"#000\"]}}"));
        assertTrue(boxed.hasBorder());
        assertArrayEquals(new float[]{1f, 0.5f}, boxed.applyToCell(new Cell(1, 1)));
    }
}
