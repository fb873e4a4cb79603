/*
 * Resolves a color name by reflection on the public static fields of java.awt.Color after
 * lowercasing it, so names like red or blue map to their components.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.awt.Color;

/**
 * 颜色工具
 */
public class ColorUtil {

    /** 颜色名转 "r,g,b"，如 red 为 "255,0,0"；未知名称为 "" */
    public static String toRgb(String name) {
        try {
            Color color = (Color) Color.class.getField(name.toLowerCase()).get(null);
            return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
