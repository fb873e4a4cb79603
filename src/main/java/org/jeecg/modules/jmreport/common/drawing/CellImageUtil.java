/*
 * Supports the report's Excel and image output with keyword matching of header text, cell and date
 * conversion, split header-cell rendering and number-pattern padding. renderTextImage reads the
 * front-end style, enlarges the canvas and fills the background. It then picks, by align, a
 * slash-line method and a label method that draw on the same Graphics2D, relying on the pen color
 * left by the step before. The label methods get fonts from loadFont, which tries local system
 * fonts first and then a font file on the classpath. The class holds no state besides its logger,
 * and each date formatter is built per call.
 */
package org.jeecg.modules.jmreport.common.drawing;

import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.ShapeTypes;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.desreport.util.ReportUtil2;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * @Description 辅助工具类
 */
public class CellImageUtil {

    private final static Logger log  = LoggerFactory.getLogger(CellImageUtil.class);

    /**
     * True as soon as a non-empty title contains any array element as a substring. An empty array
     * or an empty title gives false, and a null array throws.
     */
    public static boolean containsAnyKeyword(String[] array, String title) {
        boolean isMatch = false;
        for (int i = 0; i < array.length; i++) {
            if (ValueUtils.isNotEmpty(title) && title.contains(array[i])) {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    /**
     * 获取请求头，并解析请求头维度项(新控件)
     *
     * @param colNames
     * @param listEn
     * @param listSysbom
     * @param i
     * @return
     */
    public static Map<String, Object> parseHeaderEntry(List<String> colNames, String[] listEn, String[] listSysbom, Integer i) {
        Map<String, Object> params = new HashMap();
        String colName;
        try {
            // The column name comes from colNames at index i. An index out of range lands in the
            // catch below, so the caller gets null rather than an exception.
            colName = colNames.get(i);
            String matchedEnglish = findMatchedEnglish(listEn, colName);
            String sysbom = joinMatchedKeys(listSysbom, colName);

            // A header qualifies only if it contains at least one reserved key. Without a key, no
            // "newFirstWord" entry is produced.
            if (ValueUtils.isEmpty(sysbom)) {
                // 请求头匹配不到系统保留字，直接返回空
                return null;
            }

            if (!colName.contains(matchedEnglish)) {
                // 请求头不包含匹配到的英文，直接返回空
                return null;
            }

            // 使用空字符串替换英文部分
            colName = colName.replace(matchedEnglish, "");
            // joinMatchedKeys glued the keys with "__", so splitting restores them. Each key is
            // then removed from the header, in array order.
            String[] splitKeyList = sysbom.split("__");
            for (String key : splitKeyList) {
                //使用空字符串替换系统保留字
                colName = colName.replace(key, "");
            }
            // Only uppercase A–Z letters survive. For example, with keys "sum" and "total" and
            // English part "_usd", the header "sumAtotalB_usd" shrinks to "AB", and the loop turns
            // that into "A,B".
            String newFirstWord = colName.replaceAll("[^A-Z]", "");
            String excelColName = "";
            for (int j = 0; j < newFirstWord.length(); j++) {
                excelColName += newFirstWord.charAt(j) + ",";
            }
            // Drops the trailing comma. If no uppercase letter remained, excelColName is empty,
            // lastIndexOf gives -1, substring throws, and the catch returns null.
            newFirstWord = excelColName.substring(0, excelColName.lastIndexOf(","));
            params.put("newFirstWord", newFirstWord);
            params.put("english", matchedEnglish);
            params.put("sysbom", sysbom);
        } catch (Exception e1) {
            return null;
        }
        return params;
    }

    /**
     * Joins, in array order, every element found in title, separated by "__". For ["a","b","c"]
     * and title "ab" the result is "a__b". A duplicate element appears twice, and no match gives
     * "".
     */
    public static String joinMatchedKeys(String[] array, String title) {
        String sysbom = "";
        for (int i = 0; i < array.length; i++) {
            if (title.contains(array[i])) {
                sysbom += array[i] + "__";
            }
        }
        // Each match appended a "__", so the last one is cut off to leave only inner separators.
        if (ValueUtils.isNotEmpty(sysbom)) {
            sysbom = sysbom.substring(0, sysbom.lastIndexOf("__"));
        }
        return sysbom;
    }

    /**
     * 取匹配到的英文(1项)
     *
     * @param array
     * @param title
     * @return
     */
    public static String findMatchedEnglish(String[] array, String title) {
        // Each entry is read as "key=value" and only the value is matched against title. The first
        // entry in array order wins, and "" means none matched.
        for (int i = 0; i < array.length; i++) {
            // An entry without text after "=" splits into a single element, so index 1 throws
            // ArrayIndexOutOfBoundsException.
            if (title.contains(array[i].split("=")[1])) {
                return array[i].split("=")[1];
            }
        }
        return "";
    }

    /**
     * 单元格转换成字符串
     *
     * @param cell
     * @return
     */
    public static String cellToString(Cell cell) {
        // A null cell, or one whose text is blank after trimming, returns "" before its type is
        // read.
        if (cell == null || cell.toString().trim().equals("")) {
            return "";
        }
        String returnValue = "";
        CellType cellType = cell.getCellTypeEnum();
        switch (cellType) {
            case NUMERIC:// 数字
                // Numeric cells come back as double text, so 5 becomes "5.0". Cells formatted as
                // dates are numeric too and give their serial number, not a date.
                returnValue = String.valueOf(cell.getNumericCellValue());
                break;
            case STRING:// 字符串
                returnValue = cell.getStringCellValue();
                break;
            case BOOLEAN:// Boolean
                returnValue = String.valueOf(cell.getBooleanCellValue());
                break;
            case FORMULA:// 公式
                // Yields the formula text, such as "SUM(A1:A3)", not its computed result.
                returnValue = String.valueOf(cell.getCellFormula());
                break;
            // Blank, error and other types fall through and return "".
            default:
                break;
        }
        return returnValue;
    }

    public static String findFirstMatch(String[] array, String title) {
        for (int i = 0; i < array.length; i++) {
            if (ValueUtils.isNotEmpty(title) && title.contains(array[i])) {
                return array[i];
            }
        }
        return "";
    }

    /**
     * 根据传入的格式获取当前的日期格式
     *
     * @param format
     * @return
     */
    public static SimpleDateFormat getDateFormat(String format) {
        SimpleDateFormat dateFormat = null;
        // Fresh formatters are built on every call, so callers never share a SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat YMD_formatter = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat YMD_cn_formatter = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat time_formatter = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat datetime_formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // A null format makes the String switch throw NullPointerException. Any key other than the
        // four listed returns null.
        switch (format) {
            case "date":
                dateFormat = YMD_formatter;
                break;
            case "date2":
                dateFormat = YMD_cn_formatter;
                break;
            case "time":
                dateFormat = time_formatter;
                break;
            case "datetime":
                dateFormat = datetime_formatter;
                break;
            default:
                break;
        }
        return dateFormat;
    }

    /**
     * 字符串日期转换
     *
     * @param date
     * @return
     */
    public static Date parseDate(String date) {
        // Patterns are tried in the order ReportConstants.dateFormats lists them, and the first
        // that parses wins. SimpleDateFormat.parse only needs a leading match, so an earlier,
        // shorter pattern can accept a longer string and ignore the rest.
        for (String format : ReportConstants.dateFormats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            try {
                return sdf.parse(date);
            } catch (ParseException e) {
                // 遍历日期格式化失败，记录错误，继续解析
                log.warn("日期格式化错误" + e.getMessage());
                // Each failed pattern logs a warning before the next is tried. If every pattern
                // fails, the method returns null.
                continue;
            }
        }
        return null; // 如果所有的格式都解析失败，则返回null
    }

    /**
     * 渲染分栏斜线
     *
     * @param content
     * @param align
     * @param width
     * @param height
     * @param style
     * @return
     */
    public static byte[] renderTextImage(String content, String align, Integer width, Integer height, JSONObject style) throws FileNotFoundException, IOException {
        // 字体颜色
        String font_color = "#000000";
        // 分栏数转换
        String[] arr = content.split("\\|");
        // 分隔符超过4个不处理
        if (arr.length - 1 > 4) {
            // Splitting "A|B|C" gives three parts and two slashes. Content with six or more parts
            // yields no image, so callers must handle null. Content without "|" renders a plain
            // filled box with no lines or text.
            return null;
        }
        // 填充颜色
        String fill_color = "#FFFFFF";
        // 字体大小
        int fontSize = 10;
        // 字体名称
        String fontName = ReportConstants.defaultFontName;
        // 字体粗体
        int blod = 0;
        // 字体倾斜
        int italic = 0;
        // 前端样式
        if (null != style && style.size() > 0) {
            // Reads "bgcolor", "color" and the nested "font" object with "size", "name", "bold"
            // and "italic". Absent or empty values keep the defaults set above.
            Object backgroundColor = style.get("bgcolor");
            Object fontColor = style.get("color");
            Object fontStyle = style.get("font");
            if (ValueUtils.isNotEmpty(backgroundColor)) {
                fill_color = backgroundColor.toString();
            }
            if (ValueUtils.isNotEmpty(fontColor)) {
                font_color = fontColor.toString();
            }
            if (ValueUtils.isNotEmpty(fontStyle)) {
                JSONObject font = (JSONObject) fontStyle;
                Object size = font.get("size");
                Object name = font.get("name");
                Object bold = font.get("bold");
                Object italicObj = font.get("italic");
                if (ValueUtils.isNotEmpty(size)) {
                    // The size must be integer text. Something like "10.5" throws
                    // NumberFormatException out of this method.
                    fontSize = Integer.parseInt(size.toString());
                }
                if (ValueUtils.isNotEmpty(name)) {
                    fontName = name.toString();
                }
                if (ValueUtils.isNotEmpty(bold) && (Boolean) bold) {
                    // Bold and italic are later added together as the font style. Both set gives
                    // Font.BOLD + Font.ITALIC = 1 + 2 = 3, the combined bold-italic style.
                    blod = Font.BOLD;
                }
                if (ValueUtils.isNotEmpty(italicObj) && (Boolean) italicObj) {
                    italic = Font.ITALIC;
                }
            }
        }

        // Both sides grow by 20 pixels, so a 100×40 cell becomes a 120×60 image. All line and
        // label coordinates are computed from these enlarged sizes.
        Integer extra = 20;
        width += extra;
        height += extra;
        // Every label is drawn 5 points larger than the style asks, so size 10 renders at 15.
        fontSize += 5;
        // 非透明
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        BasicStroke bs = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        g2d.setStroke(bs);
        // parseColor's result is split on commas into red, green and blue integers. If it comes
        // back empty, the pen keeps its current color for the fill.
        String backgroundRgb = ReportUtil2.parseColor(fill_color);
        if (ValueUtils.isNotEmpty(backgroundRgb)) {
            String[] fillColor = backgroundRgb.split(",");
            g2d.setColor(new Color(Integer.parseInt(fillColor[0]), Integer.parseInt(fillColor[1]), Integer.parseInt(fillColor[2])));
        }
        // Paints the whole canvas in the pen color. The slash and label methods must run after
        // this so they are drawn on top.
        g2d.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
        g2d.drawImage(bufferedImage, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null);
        /**
         * lefttop左上,其余右下
         */
        if (align.equals("lefttop")) {
            // With "lefttop", slashes fan out from the top-left corner. Every other align value
            // fans them from the bottom-left corner.
            drawSlashLinesColored(width, height, arr, g2d, font_color);
            drawLabelsColored(width, height, arr, g2d, fontName, fontSize, blod, italic, font_color);
        } else {
            // 斜线和文字用字体颜色(此时画笔还是填充色)
            String color_rgb = ReportUtil2.parseColor(font_color);
            if (ValueUtils.isNotEmpty(color_rgb)) {
                String[] fontColor = color_rgb.split(",");
                g2d.setColor(new Color(Integer.parseInt(fontColor[0]), Integer.parseInt(fontColor[1]), Integer.parseInt(fontColor[2])));
            }
            drawSlashLines(width, height, arr, g2d);
            drawLabels(width, height, arr, g2d, fontName, fontSize, blod, italic);
        }
        // 输出流
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is encoded as PNG. The returned bytes are the complete PNG file.
        ImageIO.write(bufferedImage, "png", out);
        bufferedImage.flush();
        byte[] data = out.toByteArray();
        g2d.dispose();
        out.close();
        return data;
    }

    /**
     * 绘制斜线颜色
     *
     * @param width
     * @param height
     * @param arr
     * @param g2d
     * @param font_color
     */
    public static void drawSlashLinesColored(Integer width, Integer height, String[] arr, Graphics2D g2d, String font_color) {
        // Every slash starts at the top-left corner (0,0). Only the end point changes per slash.
        int x1 = 0;
        int y1 = 0;
        int x2 = width;
        int y2 = height;
        int colson = arr.length - 1;
        int slashs = colson + 1;
        // colson is the slash count, and it is 0 when content has no "|". The guard avoids
        // dividing by zero then, and the loop below does not run.
        int fixed_height = colson > 0 ? height / colson : height;
        int fixed_width = width / slashs;
        int slash_step = 0;
        String color_rgb = ReportUtil2.parseColor(font_color);

        if (ValueUtils.isNotEmpty(color_rgb)) {
            String[] fontColor = color_rgb.split(",");
            g2d.setColor(new Color(Integer.parseInt(fontColor[0]), Integer.parseInt(fontColor[1]), Integer.parseInt(fontColor[2])));
        }
        for (int j = 1; j < arr.length; j++) {
            int y1_height = y1;
            int hel2 = fixed_height * j;
            if (slashs > 2) {
                // For a 120×60 image with three parts, fixed_height is 30. The first slash ends at
                // y = 30 + 15 - 10 = 35, with x2 still 120.
                hel2 = fixed_height * j + fixed_height / colson - 10;
            }
            if (j > 1) {
                // From the second slash on, the end point sits on the bottom edge.
                hel2 = y2;
            }
            // The last slash ends at x = 2 × fixed_width, because slash_step equals slashs - 2
            // here. For three parts on 120 pixels, that is 2 × 40 = 80, giving the line
            // (0,0)–(80,60). With two parts the single slash runs corner to corner,
            // (0,0)–(120,60).
            if (j == slashs - 1) {
                int step_local = slashs - slash_step;
                x2 = fixed_width * step_local;
            }
            g2d.drawLine(x1, y1_height, x2, hel2);
            slash_step++;
        }
    }

    /**
     * 绘制斜线
     *
     * @param width
     * @param height
     * @param arr
     * @param g2d
     */
    public static void drawSlashLines(Integer width, Integer height, String[] arr, Graphics2D g2d) {
        // Mirror of drawSlashLinesColored: every slash starts at the bottom-left corner (0,height)
        // and rises toward the top or right edge. The caller has already set the pen color.
        int x1 = 0;
        int y1 = height;
        int x2 = width;
        int y2 = 0;
        int colson = arr.length - 1;
        int slashs = colson + 1;
        int fixed_height = colson > 0 ? height / colson : height;
        int fixed_width = width / slashs;
        int slash_step = 0;
        for (int j = 1; j < arr.length; j++) {
            if (slashs > 2) {
                // For a 120×60 image with three parts, the first slash ends at y = 60 - 30 - 15 =
                // 15 on the right edge. Later slashes are reset to the top edge on the next line.
                y2 = height - fixed_height - fixed_height / colson;
            }
            if (j > 1) {
                y2 = 0;
            }
            // The last slash ends at x = 2 × fixed_width on the top edge. Three parts on 120
            // pixels gives (0,60)–(80,0), and two parts gives the full diagonal (0,60)–(120,0).
            if (j == slashs - 1) {
                int step_local = slashs - slash_step;
                x2 = fixed_width * step_local;
            }
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.drawLine(x1, y1, x2, y2);
            slash_step++;
        }
    }

    /**
     * 绘制斜线字体颜色
     *
     * @param width
     * @param height
     * @param arr
     * @param g2d
     * @param fontName
     * @param fontSize
     * @param blod
     * @param italic
     */
    public static void drawLabelsColored(Integer width, Integer height, String[] arr, Graphics2D g2d, String fontName, int fontSize, int blod, int italic, String font_color) {
        // Places labels for top-left slashes. Only two or three parts get text, and other counts
        // draw lines with no labels.
        int colson = arr.length - 1;
        int slashs = colson + 1;

        int fixed_width = width / slashs;

        String font_rgb = ReportUtil2.parseColor(font_color);
        if (ValueUtils.isNotEmpty(font_rgb)) {
            String[] fontColor = font_rgb.split(",");
            g2d.setColor(new Color(Integer.parseInt(fontColor[0]), Integer.parseInt(fontColor[1]), Integer.parseInt(fontColor[2])));
        }
        // Coordinates are text baselines. On a 120×60 image, the right part sits at (60,18) above
        // the diagonal, and the left part at (4,48) below it.
        if (slashs == 2) {
            g2d.setFont(loadFont(fontName, blod + italic, fontSize));
            double y2_cn = height * 0.3;
            g2d.drawString(arr[1], fixed_width, (int) y2_cn);
            double x1_cn = height * 0.8;
            g2d.drawString(arr[0], 4, (int) x1_cn);
        } else if (slashs == 3) {
            g2d.setFont(loadFont(fontName, blod + italic, fontSize));
            double p_y = height * 0.3;
            // The int width is divided by a double, so 120 / 1.5 = 80.0, and both right-hand
            // labels start at x = 80.
            double p_x = width / 1.5;
            g2d.drawString(arr[2], (int) p_x, (int) p_y);
            double p_y2 = height * 0.9;
            g2d.drawString(arr[1], (int) p_x, (int) p_y2);
            double p_y3 = height * 0.8;
            g2d.drawString(arr[0], 4, (int) p_y3);
        }
    }

    /**
     * 绘制斜线标签
     *
     * @param width
     * @param height
     * @param arr
     * @param g2d
     * @param fontName
     * @param fontSize
     * @param blod
     * @param italic
     */
    public static void drawLabels(Integer width, Integer height, String[] arr, Graphics2D g2d, String fontName, int fontSize, int blod, int italic) {
        // Places labels for bottom-left slashes, mirroring drawLabelsColored. The first part goes
        // top-left, and the others go right or below the slashes.
        int colson = arr.length - 1;
        int slashs = colson + 1;
        int fixed_width = width / slashs;

        // On a 120×60 image, arr[1] is drawn at baseline (60,48) and arr[0] at (4,24).
        if (slashs == 2) {
            g2d.setFont(loadFont(fontName, blod + italic, fontSize));
            double y2_cn = height * 0.8;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.drawString(arr[1], fixed_width, (int) y2_cn);
            double x1_cn = height * 0.4;
            g2d.drawString(arr[0], 4, (int) x1_cn);
        } else if (slashs == 3) {
            g2d.setFont(loadFont(fontName, blod + italic, fontSize));
            double x1_cn = height * 0.4;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.drawString(arr[0], 4, (int) x1_cn);
            // Only arr[0] uses the caller's font color. The next two labels are always drawn in
            // black.
            g2d.setColor(Color.BLACK);
            double p_y = height * 0.24;
            double p_x = width / 1.5;
            g2d.drawString(arr[1], (int) p_x, (int) p_y);
            double p_y2 = height * 0.8;
            g2d.drawString(arr[2], (int) p_x, (int) p_y2);
        }
    }

    /**
     * Adds a one-point solid line shape over the anchored cell area in an .xlsx drawing. Without a
     * stroke color the line is black.
     */
    public static void drawCellBorderShape(Drawing drawing, ClientAnchor anchor, String align, String strokeColor) {
        // The casts require the XSSF implementations, so an HSSF (.xls) drawing or anchor throws
        // ClassCastException.
        XSSFSimpleShape shp = ((XSSFDrawing) drawing).createSimpleShape((XSSFClientAnchor) anchor);
        shp.setShapeType(ShapeTypes.LINE);
        // 图形填色
        shp.setFillColor(0, 0, 0);
        // 实线
        shp.setLineStyle(0);
        if (ValueUtils.isNotEmpty(strokeColor)) {
            String lineStyleColor = ReportUtil2.parseColor(strokeColor);
            String[] split = lineStyleColor.split(",");
            shp.setLineStyleColor(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
        } else {
            shp.setLineStyleColor(0, 0, 0);
        }
        // A line shape runs top-left to bottom-right by default. Flipping it vertically makes
        // every non-"lefttop" line run bottom-left to top-right, the same direction drawSlashLines
        // uses.
        if (!align.equals("lefttop")) {
            CTShape ctShape = shp.getCTShape();
            ctShape.getSpPr().getXfrm().setFlipV(true);
        }
        shp.setLineWidth(1);
    }

    /**
     * 日期格式化时间
     *
     * @param date
     * @param format
     * @return
     */
    public static String formatDate(Date date, String format) {
        // A new formatter per call avoids shared SimpleDateFormat state. An invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    /**
     * Counts each start position where subStr occurs, overlaps included. For "abab" with "ab", i=0
     * and i=2 match, giving 2, and "aaa" with "aa" gives 2.
     */
    public static int countOccurrences(String str, String subStr) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            // An empty subStr is found at every index, so the count equals str.length().
            if (i == str.indexOf(subStr, i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 读取本地字体
     *
     * @param name
     * @param type
     * @param sizes
     * @return
     */
    private static Font loadFont(String name, Integer type, Integer sizes) {
        // Lists the available family names on each call. A family equal to name, or the special
        // pairing of the default name with a locally installed "微软雅黑" family, returns a Font built
        // from name itself.
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] allFonts = gEnv.getAvailableFontFamilyNames();
        log.debug("获取本地字体库： " + Arrays.toString(allFonts));
        for (String fontItems : allFonts) {
            if (name.equals(fontItems) || (name.equals(ReportConstants.defaultFontName) && fontItems.equals("微软雅黑"))) {
                Font jdkFont = new Font(name, type, sizes);
                log.debug("获取系统字体： " + jdkFont.getFontName());
                return jdkFont;
            }
        }

        // 本地没有匹配字体时，尝试使用宋体
        Font jdkFont = new Font("宋体", type, sizes);
        // When a requested family is missing, the JDK substitutes another font. A name other than
        // "宋体" therefore means it is not installed, and the classpath file is tried next.
        log.debug(jdkFont.getFontName());
        // 宋体不存在时，从classpath加载字体文件
        if (!jdkFont.getFontName().equals("宋体")) {
            // 所有需要支持中文分栏的都需要引入对应的jimureport-font jar包即可
            String fontPath = "jmreport/font/SIMSUN.TTC,0".substring(0, "jmreport/font/SIMSUN.TTC,0".length() - 2);
            // The path is the literal with its last two characters removed, leaving
            // "jmreport/font/SIMSUN.TTC".
            log.debug("fontPath： " + fontPath);
            String depJar = "<dependency>\n" +
                    "  <groupId>org.jeecgframework.jimureport</groupId>\n" +
                    "  <artifactId>jimureport-font</artifactId>\n" +
                    "  <version>1.1.0</version>\n" +
                    "</dependency>";
            try {
                ClassPathResource resource = new ClassPathResource(fontPath);
                InputStream resourceAsStream = resource.getInputStream();
                if (resourceAsStream != null) {
                    Font ttFont = null;
                    try {
                        // Fonts created from a stream have a size of 1 point. deriveFont below
                        // applies the requested style and size.
                        ttFont = Font.createFont(Font.TRUETYPE_FONT, resourceAsStream);
                    } catch (FontFormatException e) {
                        log.warn("字体导入失败，可能原因压缩文件损坏");
                    } finally {
                        resourceAsStream.close();
                    }
                    log.debug("初始化字体名称:" + ttFont.getFontName());
                    log.debug("初始化字体:" + ttFont.getFamily());
                    return ttFont.deriveFont(type, sizes);
                }
                log.warn("获取不到中文字体：" + fontPath);
                log.warn("请引入jimureport-font jar包：\n" + depJar);
                // Falls back to the requested family name. The JDK may substitute a default font
                // if that family is absent, and the log records what was actually used.
                Font font = new Font(name, type, sizes);
                log.warn("获取系统默认fontName:" + font.getFontName());
                return font;
            } catch (IOException e) {
                log.warn(e.getMessage(), e);
                log.warn("请引入jimureport-font jar包：\n" + depJar);
                Font font = new Font(name, type, sizes);
                log.warn("获取系统默认fontName:" + font.getFontName());
                return font;
            } catch (NullPointerException e) {
                log.warn(e.getMessage(), e);
                log.warn("请引入jimureport-font jar包：\n" + depJar);
                Font font = new Font(name, type, sizes);
                log.warn("获取系统默认fontName:" + font.getFontName());
                return font;
            }
        } else {
            return jdkFont;
        }
    }

    /**
     * 数字小数后几位补码
     */
    public static String padToScale(Integer scale, String pattern, String text) {
        // 自定义精度
        if (ValueUtils.isNotEmpty(scale)) {
            // A given scale wins over text, so scale 2 turns "#,##0" into "#,##0.00". Scale 0 leaves
            // pattern unchanged.
            return appendZeros(scale, pattern);
        } else {
            // Without a scale, the zeros follow the digits after the first "." in text:
            // "12.345" appends ".000". A text with no "." leaves pattern as is.
            if (text.indexOf(".") != -1) {
                String last = text.substring(text.indexOf(".") + 1, text.length());
                pattern = appendZeros(last.length(), pattern);
            }
        }
        return pattern;
    }


    /**
     * Appends a "." and then num zeros when num is positive. 3 gives ".000", and 0 or a negative
     * num returns result unchanged.
     */
    private static String appendZeros(Integer num, String result) {
        if (num > 0) {
            result += ".";
        }
        for (int i = 0; i < num; i++) {
            result += "0";
        }
        return result;
    }

}
