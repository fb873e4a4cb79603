/*
 * Renders a spreadsheet-style report, given as JSON rows, columns, styles and layer lists, into a
 * PDF with iText. The PDF is either streamed to an HTTP response or returned as Base64. The
 * constructor parses the JSON and sets up print settings, layers and background, and loadLayerData
 * then supplies the layer images. writePdf or exportBase64 runs prepareRows (bounds, merges,
 * formulas, empty-row trimming, column widths in points) and then createDocument, which builds
 * cells row by row through buildRow and buildCell. Pages are broken by hand by comparing
 * accumulated pixel heights with the usable paper height. All steps share instance fields, so one
 * instance serves one export.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.io.font.otf.GlyphLine;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.AreaBreakType;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.UnitValue;
import com.itextpdf.layout.property.VerticalAlignment;
import com.itextpdf.layout.splitting.DefaultSplitCharacters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.drawing.BeanLocator;
import org.jeecg.modules.jmreport.common.drawing.CellImageUtil;
import org.jeecg.modules.jmreport.common.drawing.CodeImageGenerator;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.util.FunctionAnalysisUtils;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtils;
import org.jeecg.modules.jmreport.desreport.util.ReportUtil2;
import org.springframework.util.Base64Utils;

/**
 * pdf渲染
 */
@Data
public class TableRender {
    /**
     * 分页判断时预留的高度
     */
    private static final int CELL_PADDING = 4;

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 错误记录
     */
    private String error;

    /**
     * 行数据
     */
    private JSONObject rows;

    /**
     * 列数据(宽度)
     */
    private JSONObject cols;

    /**
     * 样式
     */
    private JSONArray styles;

    /**
     * 二维码等配置信息
     */
    private JSONObject displayConfig;

    /**
     * 打印设置
     */
    private PrintConfig printConfig;

    /**
     * 合并单元格
     */
    private List<Range> mergesIndex;

    /**
     * 整体数据起始和结果位置idx
     */
    private Range allRange;

    /**
     * 是否需要清除空
     */
    private boolean clearEmpty;

    /**
     * 列宽
     */
    private List<Float> columnsWidth = new ArrayList<>();

    /**
     * 表格渲染宽度,避免渲染超出了画布导致的错位
     */
    private float tableWidth;

    /**
     * 默认列宽
     */
    private int defaultColWidth;

    /**
     * 默认行高
     */
    private int defaultRowHeight;

    /**
     * 纸张大小 a4/A3
     */
    private PageSize pageSize;
    /**
     * 纸张高度
     */
    private int paperHeight;

    /**
     * dpi
     */
    private float dpi;

    /**
     * 像素转换为点的比例
     */
    private float ratio;

    /**
     * 主背景
     */
    private Background background;

    /**
     * 图层
     */
    private Map<String, Layer> layerMap;

    /**
     * 图层数据
     */
    private Map<String, String> layerData;

    /**
     * 每列左侧距离
     */
    private Map<Integer, Float> columnLeftMap = new HashMap<>();
    /**
     * 列边框宽度
     */
    private Map<Integer, Float> cellBorderWidthMap = new HashMap<>();
    /**
     * 合并单元格数据暂存
     */
    private Map<String, JSONObject> mergeCellMap = new HashMap<>();

    /**
     * 上一个表格位置top
     */
    private int lastTop;

    /**
     * 活动的最大列
     */
    private int maxColumnIndex = -1;

    /**
     * 虚拟占位临时记录
     */
    private Map<String, Integer> virtualCellMap;

    /**
     * Set by applyFont when the document is created; measureTextHeight measures widths with it and
     * buildRow passes it to diagonal-header cells, so no row can be built before applyFont has
     * run.
     */
    PdfFont font;

    /**
     * Parses the report JSON once and fills the shared state. ratio must be set before
     * initPrintConfig, which divides by it to get paperHeight in pixels. initLayers runs before
     * initBackground, so a top-level background object replaces any background that a layer
     * flagged isBackend set up.
     */
    public TableRender(String excelData, float dpi) {
        JSONObject excelObj = JSON.parseObject(excelData);
        //excel cell
        this.rows = convertRows(excelObj.getJSONObject("rows"));
        this.cols = excelObj.getJSONObject("cols");
        this.styles = excelObj.getJSONArray("styles");
        this.displayConfig = excelObj.getJSONObject("displayConfig");

        // Fallbacks in pixels: getColumnWidth uses 100 for columns absent from cols, and buildRow
        // uses 25 for rows without a height.
        this.defaultColWidth = 100;
        this.defaultRowHeight = 25;

        //虚拟占位临时记录
        this.virtualCellMap = new HashMap<>(10);
        //dpi配置
        this.dpi = dpi;
        // Pixels to PDF points, which are 72 per inch. At 96 dpi ratio is 0.75, so a 100-pixel
        // column becomes 75 points.
        this.ratio = 72f / dpi;
        //默认a4纸
        this.pageSize = PageSize.A4;
        this.success = true;
        initPrintConfig(excelObj);
        initLayers(excelObj);
        initBackground(excelObj);
    }

    /**
     * Maps each layer id to its Base64 image and must be called before writePdf or exportBase64,
     * since drawLayerImages iterates this map and release clears it. A null or empty array leaves
     * an empty map, so no layers are drawn; a repeated id keeps its last image.
     */
    public void loadLayerData(JSONArray layers) {
        layerData = new HashMap<>();
        if (layers != null && layers.size() > 0) {
            int len = layers.size();
            JSONObject item;
            for (int i = 0; i < len; i++) {
                item = layers.getJSONObject(i);
                String id = item.getString("id");
                String base64 = item.getString("base64");
                layerData.put(id, base64);
            }
        }
    }

    /**
     * Multiplies a pixel value by ratio, e.g. 25 px at 96 dpi gives 18.75 pt.
     */
    private float toPoint(int dotValue) {
        return ratio * dotValue;
    }

    /**
     * Lays the rows out page by page. Row heights are tracked in pixels against paperHeight. When
     * the next row would overflow, the table built so far is flushed inside a Div, the background
     * is added again, a page break is inserted and that page's layers are drawn before a new table
     * starts. Needs prepareRows to have run, because it reads allRange and columnsWidth.
     */
    private Document createDocument(PdfDocument pdfDoc) {
        Document doc = new Document(pdfDoc, this.pageSize);
        // Comes first because it loads this.font, which buildRow uses when measuring wrapped text.
        applyFont(this.font, doc);
        //允许在任意字符处换行(SPLIT_CHARACTERS)
        doc.setProperty(62, new DefaultSplitCharacters() {
            @Override
            public boolean isSplitCharacter(GlyphLine text, int glyphPos) {
                return true;
            }
        });
        // A cover background (isBackend) is pinned at the page corner by getCoverImage, so the
        // page margins drop to zero in that mode; otherwise they come from printConfig.
        boolean needMargin = true;
        if (this.background != null && this.background.isBackend()) {
            needMargin = false;
        }
        if (needMargin) {
            int marginX = this.printConfig.getMarginX();
            int marginY = this.printConfig.getMarginY();
            doc.setMargins(marginY, marginX, marginY, marginX);
        } else {
            doc.setMargins(0, 0, 0, 0);
        }
        //背景图片/底图
        Image backgroundImage = getBackgroundImage();
        //table
        Table table = null;
        //当前行高度,多页的时候需要单独控制
        int currentRowHeight = 0;
        lastTop = 0;
        // Also fills columnLeftMap, tableWidth and maxColumnIndex, which buildRow and
        // updateVirtualLayer read, so it must run before the row loop.
        float[] columnWidthArray = getColumnWidthArray();
        System.out.println("table的宽度：" + columnWidthArray.toString());
        //页码
        int pageNum = 1;
        //row
        for (String rowNumStr : rows.keySet()) {
            JSONObject row = rows.getJSONObject(rowNumStr);
            //cells
            JSONObject cells = row.getJSONObject("cells");
            Integer rowHeight = row.getInteger("height");
            int rowNum = Integer.parseInt(rowNumStr);
            // allRange.eri is the last row with content; keys added beyond it are not rendered.
            if (rowNum > this.allRange.getEri()) {
                break;
            }
            // Built before the page check, using the height already used on this page. buildRow
            // applies the same overflow test to decide whether cells covered by a merge must be
            // redrawn as a continuation.
            TableRow tableRow = buildRow(rowNum, cells, rowHeight, currentRowHeight, pageNum, pdfDoc, this.font);
            // Page overflow test in pixels: with paperHeight 1069 and 1040 px already used, a 30
            // px row gives 1040 + 30 + 4 = 1074 > 1069, so the table so far is flushed and this
            // row starts the next page. The table != null guard keeps the first row on page one
            // even when it alone is too tall.
            if (table != null && currentRowHeight + tableRow.getMergeHeight() + CELL_PADDING > paperHeight) {
                Div div = new Div();
                //计算div宽度
                div.setWidth(pageSize.getWidth() - 2 * printConfig.getMarginX());
                div.add(table);
                if (backgroundImage != null) {
                    doc.add(backgroundImage);
                }
                doc.add(div);
                // diff is the space left on the page; the explicit break is only added when some
                // space remains.
                float diff = paperHeight - currentRowHeight;
                currentRowHeight = 0;
                if (diff > 0) {
                    doc.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
                }
                // Layers whose position was recorded on this page are drawn after its table, and
                // pageNum then advances for the rows that follow.
                drawLayerImages(doc, pageNum++);
            }
            // currentRowHeight is zero for the very first row and right after a flush, so each
            // page gets a fresh table and lastTop starts again from zero.
            if (currentRowHeight == 0) {
                table = new Table(columnWidthArray);
                table.setWidth(tableWidth);
                lastTop = 0;
            }
            for (Cell cell : tableRow.getCellList()) {
                table.addCell(cell);
            }
            // lastTop and currentRowHeight advance by the row's real height in pixels;
            // updateVirtualLayer reads lastTop as the top of the next row.
            int realRowHeight = tableRow.getRealRowHeight();
            lastTop += realRowHeight;
            table.startNewRow();
            currentRowHeight += realRowHeight;
        }
        // The last page's table never passes through the overflow branch, so it is flushed here
        // and that page's layers are drawn.
        if (table != null) {
            Div div = new Div();
            //计算div宽度
            div.setWidth(pageSize.getWidth() - 2 * printConfig.getMarginX());
            div.add(table);
            if (backgroundImage != null) {
                doc.add(backgroundImage);
            }
            doc.add(div);
            drawLayerImages(doc, pageNum);
        }
        return doc;
    }

    /**
     * Streams the PDF straight to the HTTP response as an attachment named export.pdf. When
     * prepareRows leaves no rows, it sets success to false and an error message and returns before
     * any header is written, so callers must check success. release runs after createDocument and
     * clears the JSON state, so an instance can export only once.
     */
    public void writePdf(HttpServletResponse response) throws IOException {
        // 预处理(计算行列范围;删除空行;计算列宽)
        prepareRows();
        if (rows == null || rows.keySet().size() == 0) {
            this.success = false;
            this.error = "无导出数据!";
            return;
        }
        // The second setContentType call replaces the first, so the response goes out with the PDF
        // content type.
        response.setContentType("text/plain;charaset=utf-8");
        response.setContentType("application/vnd.ms-pdf");
        response.setHeader("Content-Disposition", "attachment; filename=export.pdf");
        OutputStream out = response.getOutputStream();
        // 创建pdf writer对象
        PdfWriter pdfWriter = new PdfWriter(out);
        // 创建pdf document对象
        PdfDocument pdfDocument = new PdfDocument(pdfWriter);
        //-------------------------参数设置
        Document doc = createDocument(pdfDocument);
        // Failures from response.getOutputStream propagate to the caller; an IOException while
        // closing is only printed.
        try {
            //释放内存
            this.release();
            // 关闭document
            doc.close();
            // 关闭文档流
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same pipeline as writePdf, but the PDF is built in memory and returned as Base64. With no
     * rows it returns null and sets success to false. It does not call release.
     */
    public String exportBase64() {
        // 预处理(计算行列范围;删除空行;计算列宽)
        prepareRows();
        if (rows == null || rows.keySet().size() == 0) {
            this.success = false;
            this.error = "无导出数据!";
            return null;
        }
        //内存流
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // 创建pdf writer对象
        PdfWriter pdfWriter = new PdfWriter(os);
        // 创建pdf document对象
        PdfDocument pdfDocument = new PdfDocument(pdfWriter);
        //-------------------------参数设置
        Document doc = createDocument(pdfDocument);
        // 关闭document
        doc.close();
        // Encoded only after doc.close, which finishes writing the PDF into os; encoding earlier
        // would capture an incomplete file.
        String base64PdfStr = Base64Utils.encodeToString(os.toByteArray());
        try {
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return base64PdfStr;
    }

    /**
     * Clears and then nulls every JSON object and map, plus the font. Afterwards prepareRows can
     * no longer run on this instance. layerData is cleared without a null check, so loadLayerData
     * must have been called first.
     */
    public void release() {
        this.rows.clear();
        this.cols.clear();
        if (this.styles != null) {
            this.styles.clear();
        }
        if (this.displayConfig != null) {
            this.displayConfig.clear();
        }
        this.layerMap.clear();
        this.layerData.clear();
        this.columnLeftMap.clear();
        this.cellBorderWidthMap.clear();
        this.mergeCellMap.clear();
        this.virtualCellMap.clear();
        this.rows = null;
        this.cols = null;
        this.styles = null;
        this.displayConfig = null;
        this.layerMap = null;
        this.layerData = null;
        this.columnLeftMap = null;
        this.cellBorderWidthMap = null;
        this.mergeCellMap = null;
        this.virtualCellMap = null;

        this.font = null;
    }

    /**
     * 应用字体
     *
     * @param font
     * @param doc
     */
    private void applyFont(PdfFont font, Document doc) {
        // The font parameter is replaced, not used. The TTC font at jmreport/font (face 0) is
        // always loaded with Identity-H encoding and embedding on, then stored in this.font and
        // set as the document font. A missing font resource surfaces as a JimuReportException
        // naming the font dependency to add.
        try {
            String fontFile = "jmreport/font/SIMSUN.TTC,0";
            font = PdfFontFactory.createFont(fontFile, "Identity-H",true);
            this.font = font;
            doc.setFont(font);
        } catch (IOException ex) {
            throw new JimuReportException("请引入jimureport-font jar包：\n<dependency>\n  <groupId>org.jeecgframework.jimureport</groupId>\n  <artifactId>jimureport-font</artifactId>\n  <version>1.1.0</version>\n</dependency>");
        }
    }

    /**
     * 重新计算行高
     *
     * @param columns
     * @return
     */
    private int[] computeRowHeight(JSONObject columns, Integer height, int rowIndex) {
        // Returns {height, textHeight, wrapFlag} in pixels. Starting from the declared height, a
        // virtual cell with a known layer sets the height to the layer height, and a merge origin
        // with its own height raises it. A wrapping cell raises it to its measured text height and
        // sets wrapFlag to 1. Cells covered by another cell's merge are skipped.
        int rowHeight = height;
        int textHeight = 0;
        /*
         * 返回int类型： index 0 行列高度 index 1 文本高度 index 2 是否存在换行
         */
        int[] rets = new int[3];
        rets[2] = 0;
        for (String colNumStr : columns.keySet()) {
            int colNum = Integer.parseInt(colNumStr);
            if (isInMerge(rowIndex, colNum)) {
                continue;
            }
            JSONObject column = columns.getJSONObject(colNumStr);
            // The layer height replaces the running value instead of raising it, so a virtual cell
            // can also shrink the row; with several virtual cells, the last one in key order wins.
            if (column.containsKey("virtual")) {
                String id = column.getString("virtual");
                Layer layer = layerMap.get(id);
                if (ValueUtils.isNotEmpty(layer)) {
                    rowHeight = layer.getHeight();
                }
            }
            if (column.containsKey("merge") && column.containsKey("height")) {
                int h = column.getInteger("height");
                if (h > rowHeight) {
                    rowHeight = h;
                }
            }
            if (hasTextWrap(column)) {
                // Font size defaults to 10 unless the cell's style has font.size.
                int fontSize = 10;
                Integer styleIndex = column.getInteger("style");
                JSONObject obj = styles.getJSONObject(styleIndex);
                if (obj.containsKey("font")) {
                    JSONObject font = obj.getJSONObject("font");
                    if (font.containsKey("size")) {
                        fontSize = font.getInteger("size");
                    }
                }
                //计算文本高度
                int wrapHeight = (int) (measureTextHeight(column, fontSize, colNum) / ratio) + 1;
                if (wrapHeight > rowHeight) {
                    rowHeight = wrapHeight;
                    rets[2] = 1;
                }
            }
        }
        rets[0] = rowHeight;
        rets[1] = textHeight;
        return rets;
    }

    /**
     * 是否有换行
     *
     * @param column
     * @return
     */
    private boolean hasTextWrap(JSONObject column) {
        // True only when the cell has a style index whose style object exists and has textwrap set
        // to true; a cell without a style never wraps.
        Integer styleIndex;
        if (column.containsKey("style")) {
            styleIndex = column.getInteger("style");
            JSONObject sObj = styles.getJSONObject(styleIndex);
            if (sObj != null) {
                if (sObj.containsKey("textwrap")) {
                    boolean textwrap = sObj.getBoolean("textwrap");
                    if (textwrap) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 测量文本高度
     *
     * @param column
     * @param fontSize
     * @param colNum
     * @return
     */
    private float measureTextHeight(JSONObject column, int fontSize, int colNum) {
        /*
         * 计算行长度
         */
        String txt = column.getString("text");
        String format = "";
        Integer styleIndex = column.getInteger("style");
        if (styleIndex != null) {
            JSONObject sObj = styles.getJSONObject(styleIndex);
            if (sObj.containsKey("format")) {
                format = sObj.getString("format");
            }
        }
        // formatValue returns an empty string for null text, so the measuring below never sees
        // null.
        txt = formatValue(column, format, txt);
        //当前内容长度
        float rWidth = this.font.getWidth(txt, fontSize);
        //列所占宽度
        float width = getMergedWidth(column, colNum);
        /*
         * 确定行高(强制换行可优化)
         */
        String rowStr = "";
        float lineWidth = 0f;
        //一行所能容纳内容
        for (int i = 0; i < txt.length(); i++) {
            rowStr += String.valueOf(txt.charAt(i));
            float len = this.font.getWidth(rowStr, fontSize);
            if (len > width) {
                String out = txt.substring(0, i);
                lineWidth = this.font.getWidth(out, fontSize);
                break;
            }
        }
        // lineWidth is zero when the whole text fits on one line (the loop never broke) or the
        // first character alone is too wide; the full cell width is then used so the division
        // below has a non-zero divisor.
        if (lineWidth < 1) {
            lineWidth = width;
        }
        //本行可以容纳的文本长度
        int lenRow = (int) (rWidth / lineWidth);
        // One line is always added on top of the full lines, so text that fits gives one line and
        // an exact multiple of the line width still gains a line.
        lenRow++;
        //本列行高
        return lenRow * ((fontSize + 2));
    }

    /**
     * 获取列合并所占宽度
     *
     * @param column 列数据
     * @param colNum 列号
     * @return
     */
    private float getMergedWidth(JSONObject column, int colNum) {
        // merge holds [extra rows, extra columns], so colspan is merge[1] + 1. A span reaching
        // past a positive maxColumnIndex is cut there: at column 5 with colspan 4 and
        // maxColumnIndex 6, the end 8 exceeds 6, so colspan drops to 2.
        JSONArray merges = column.getJSONArray("merge");
        int num = 1;
        float width = 0;
        if (merges != null) {
            num += merges.getInteger(1);
            if (maxColumnIndex > 0) {
                int en = colNum + num - 1;
                if (en > maxColumnIndex) {
                    num -= (en - maxColumnIndex);
                }
            }
            if (num > 1) {
                int adj = num;
                int columnWidth = 0;
                // Adds exactly num widths starting at colNum; for num 3 these are columns colNum,
                // colNum + 1 and colNum + 2. The running total is an int, so each compound
                // addition truncates: 75.5 plus 75.5 gives 75, then 150.
                for (int i = 0; adj > 1; i++) {
                    adj = num - i;
                    columnWidth += columnsWidth.get(colNum + i);
                }
                width = columnWidth;
            } else {
                width = columnsWidth.get(colNum);
            }
        } else {
            width = columnsWidth.get(colNum);
        }
        return width;
    }

    /**
     * 创建行
     *
     * @param rowNum
     * @param cells
     * @param rowHeight
     * @param currentRowHeight
     * @param pageNum
     * @return
     */
    private TableRow buildRow(int rowNum, JSONObject cells, Integer rowHeight, int currentRowHeight, int pageNum,
                              PdfDocument pdfDoc, PdfFont font) {
        // Builds one row's cells and the TableRow that createDocument uses for page accounting.
        // Both heights are pixels; the base height is the computed one from computeRowHeight and
        // is applied to merged and wrapped cells.
        List<Cell> rowCells = new ArrayList<>();
        if (rowHeight == null) {
            rowHeight = this.defaultRowHeight;
        }
        /*
         * 重新计算行高 单元格合并 换行情况
         */
        int[] newH = computeRowHeight(cells, rowHeight, rowNum);
        int baseRowHeight = newH[0];
        boolean isMergeOver = false;
        // Same overflow test as createDocument. When it is true, this row starts a new page, and
        // cells covered by a merge from an earlier row are redrawn by buildCell as a continuation.
        if (currentRowHeight + baseRowHeight + CELL_PADDING > paperHeight) {
            isMergeOver = true;
        }
        Cell cell;
        //为了自适应宽度,如果存在合并单元格需要重新获取宽度
        //Note:如果是合并行的,会出现错位现象,和excel一致
        boolean borderRender = false;
        float totalColWidth = 0;
        for (String colNumStr : cells.keySet()) {
            int colNum = Integer.parseInt(colNumStr);
            // Columns past maxColumnIndex do not fit the printable width. Cell keys are in numeric
            // order, so the first such key ends the row.
            if (maxColumnIndex > 0 && colNum > maxColumnIndex) {
                break;
            }
            if (colNum == -1) {
                continue;
            }
            JSONObject cellJson = cells.getJSONObject(colNumStr);
            cell = buildCell(rowNum, colNum, cellJson, rowHeight, baseRowHeight, isMergeOver, pdfDoc, font);
            if (cell != null) {
                // Stops at the first cell whose cumulative width would pass tableWidth, and that
                // cell is not added, so the row cannot spill past the table's width.
                totalColWidth += cell.getWidth().getValue();
                if (totalColWidth > this.tableWidth) {
                    break;
                }
                rowCells.add(cell);
            }
            // Checked for every column until a bordered style is found, including cells that
            // buildCell returned null for; once set, the flag stays set for the rest of the row.
            if (!borderRender) {
                //判断是否绘制单元格边框,有边框需要撑开高度,-1处理特殊
                Style style = getCellStyle(cellJson.getInteger("style"));
                if (style.hasBorder()) {
                    borderRender = true;
                }
            }
            //更新虚拟图层位置
            updateVirtualLayer(cellJson, rowNum, colNum, pageNum, borderRender);
        }
        // A bordered row grows by one pixel in both the declared and the base height.
        if (borderRender) {
            rowHeight += 1;
            baseRowHeight += 1;
        }
        int textHeight = newH[1];
        if (textHeight > baseRowHeight) {
            baseRowHeight = textHeight;
        }
        TableRow row = new TableRow(rowCells, rowHeight, baseRowHeight, borderRender);
        //是否存在换行单元格
        if (newH[2] == 1) {
            row.setHasTextWarpCell(true);
        }
        return row;
    }

    /**
     * 创建单元格
     *
     * @param rowNum
     * @param colNum
     * @param column
     * @param rowHeight
     * @param baseRowHeight
     * @param isMergeOver
     * @return 被合并且无需绘制时返回null
     */
    private Cell buildCell(int rowNum, int colNum, JSONObject column, Integer rowHeight, int baseRowHeight,
                           boolean isMergeOver, PdfDocument pdfDoc, PdfFont font) {
        // A cell covered by a merge returns null, unless the row overflows the page and lies below
        // the merge start. In that case a copy of the cached origin cell with reduced rowspan is
        // drawn, so the merged block continues on the new page. Origin and plain cells are built
        // normally.
        boolean isOrigin = true;
        // Null for unmerged cells and for a merge origin itself; a range only for cells inside
        // another cell's merge.
        Range range = findMergeRange(rowNum, colNum);
        if (range != null) {
            int sri = range.getSri();
            int sci = range.getSci();
            //合并单元格跨页时在新页面重新绘制剩余部分
            if (!isMergeOver || rowNum <= sri) {
                return null;
            }
            column = cloneMergedCell(sri, sci, rowNum);
            if (column == null) {
                return null;
            }
            // The copy is not cached again, so the origin remains the only source for later
            // continuations.
            isOrigin = false;
        }
        Style style = getCellStyle(column.getInteger("style"));
        String text = column.getString("text");
        String display = column.getString("display");
        int rowspan = 1;
        int colspan = 1;
        // Same span and width rules as getMergedWidth, including the cut at maxColumnIndex and the
        // int truncation while summing.
        JSONArray merges = column.getJSONArray("merge");
        float width;
        if (merges != null) {
            rowspan += merges.getInteger(0);
            colspan += merges.getInteger(1);
            if (maxColumnIndex > 0) {
                int en = colNum + colspan - 1;
                if (en > maxColumnIndex) {
                    colspan -= (en - maxColumnIndex);
                }
            }
            if (colspan > 1) {
                int adj = colspan;
                int columnWidth = 0;
                for (int i = 0; adj > 1; i++) {
                    adj = colspan - i;
                    columnWidth += columnsWidth.get(colNum + i);
                }
                width = columnWidth;
            } else {
                width = columnsWidth.get(colNum);
            }
            // Only origins are cached, keyed by their own position, which is the key
            // cloneMergedCell builds from the range start.
            if (isOrigin) {
                //缓存单元格
                putMergeCell(rowNum, colNum, column);
            }
        } else {
            width = columnsWidth.get(colNum);
        }
        boolean textWrap = hasTextWrap(column);
        float height;
        // Merged and wrapping cells take the computed base height so they cover their rows or
        // text, while others keep the declared row height; both are pixels converted to points.
        if (rowspan > 1) {
            height = toPoint(baseRowHeight);
        } else if (textWrap) {
            height = toPoint(baseRowHeight);
        } else {
            height = toPoint(rowHeight);
        }
        Cell cell = new Cell(rowspan, colspan);
        // The cell starts borderless with zero padding and a fixed size. applyToCell then adds the
        // style's borders and returns their widths, and the first width is kept per column.
        cell.setBorder(Border.NO_BORDER);
        cell.setPadding(0);
        cell.setWidth(width);
        cell.setHeight(height);
        float[] borderWidths = style.applyToCell(cell);
        cellBorderWidthMap.put(colNum, borderWidths[0]);
        style.applyStyle(cell, baseRowHeight);
        // The display type picks the content: img loads the text as an image source, qrcode and
        // barcode generate a code from the text, a lineStart key draws a diagonal header, and
        // anything else becomes a formatted paragraph.
        if ("img".equals(display)) {
            if (ValueUtils.isNotEmpty(text)) {
                addImageCell(cell, text, width, height);
            }
        } else if ("qrcode".equals(display)) {
            addQrCodeCell(cell, column, width, height);
        } else if ("barcode".equals(display)) {
            addChartCell(cell, column, width, height);
        } else if (column.containsKey("lineStart")) {
            addLineStartCell(cell, text, column.get("lineStart"), width, height, style, pdfDoc, font);
        } else {
            if (text == null) {
                text = "";
            }
            String value = formatValue(column, style.getFormat(), text);
            Paragraph p = new Paragraph(value);
            p.setPadding(0);
            p.setMargin(0);
            p.setPaddingLeft(1);
            p.setPaddingRight(1);
            // Wrapped text fills the cell height with a fixed line spacing of font size + 1.
            if (textWrap) {
                p.setHeight(UnitValue.createPercentValue(100));
                p.setFixedLeading(style.getFontSize() + 1);
            }
            p.setWidth(UnitValue.createPercentValue(100));
            cell.add(p);
        }
        return cell;
    }

    /**
     * 缓存合并单元格数据
     *
     * @param row
     * @param col
     * @param cellObj
     */
    private void putMergeCell(int row, int col, JSONObject cellObj) {
        // Key format row{r}col{c}, e.g. row3col2 for row 3, column 2.
        this.mergeCellMap.put("row" + row + "col" + col, cellObj);
    }

    /**
     * 复制合并单元格临时数据
     *
     * @param srid
     * @param scid
     * @param row
     * @return
     */
    private JSONObject cloneMergedCell(int srid, int scid, int row) {
        // Copies the cached origin through a JSON round trip and lowers its extra-row count by the
        // rows already passed. Origin at row 10 with merge [4,1], continued at row 13: offset 3
        // makes merge [1,1], so the copy spans rows 13 and 14, ending where the original did.
        // Expects putMergeCell to have cached the origin on an earlier row.
        JSONObject srcCell = this.mergeCellMap.get("row" + srid + "col" + scid);
        int offset = row - srid;
        JSONObject descCell = JSONObject.parseObject(srcCell.toJSONString());
        //只改副本,缓存的原单元格保持原合并行数
        JSONArray merges = descCell.getJSONArray("merge");
        merges.set(0, merges.getInteger(0) - offset);
        descCell.put("merge", merges);
        return descCell;
    }


    /**
     * 更新虚拟图层
     *
     * @param column
     * @param rowNum
     * @param colNum
     */
    private void updateVirtualLayer(JSONObject column, int rowNum, int colNum, int pageNum, boolean borderRender) {
        // Records where a layer's anchor cell lands: left from columnLeftMap in points, top as
        // lastTop in pixels on the current page, plus row, column and page. An unknown id gets a
        // new Layer; a known one is moved only when Layer.covers returns true for this cell.
        if (column.containsKey("virtual")) {
            String virtualId = column.getString("virtual");
            Layer layer = layerMap.get(virtualId);
            boolean updatePosition = false;
            if (layer == null) {
                updatePosition = true;
                layer = new Layer();
            } else {
                updatePosition = layer.covers(rowNum, colNum);
            }
            if (updatePosition) {
                Float left = columnLeftMap.get(colNum);
                if (left == null) {
                    left = 0f;
                }
                left = left + 0f;
                int top = lastTop;
                layer.setPosition(left, top, rowNum, colNum, pageNum);
                // Read by drawLayerImages, which shifts a layer with a left border one point left.
                layer.setLeftBorder(borderRender);
                layerMap.put(virtualId, layer);
            }
        }
    }

    /**
     * Loads the image named by the cell text through loadImageBytes, stretches it to the cell size
     * and centres it.
     */
    private void addImageCell(Cell cell, String src, float width, float height) {
        byte[] imgData = loadImageBytes(src);
        if (imgData == null || imgData.length == 0) {
            return; // a picture that cannot be had (failed fetch, missing upload file) is left out, as in the Excel export
        }
        Image cellImage = new Image(ImageDataFactory.create(imgData));
        cellImage.setWidth(width);
        cellImage.setHeight(height);
        cell.setPadding(0);
        cell.add(cellImage);
        cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        cell.setHorizontalAlignment(HorizontalAlignment.CENTER);
    }

    private void addChartCell(Cell cell, JSONObject column, float width, float height) {
        // Draws a barcode for the cell text. Options come from displayConfig at the cell's config
        // index, parsed into a JSON object; without one, an empty option set is used. The cell
        // height in points, truncated to int, goes to the generator, and the image is then scaled
        // to the cell.
        String tableLabel = column.getString("text");
        //config
        Integer configIndex = column.getInteger("config");
        JSONObject options = new JSONObject();
        if (configIndex != null) {

            Object dConfig = displayConfig.get(configIndex);
            if (ValueUtils.isNotEmpty(dConfig)) {
                options = JSONObject.parseObject(dConfig.toString());

            }
        }
        byte[] imgData = CodeImageGenerator.createBarcode(tableLabel, options, (int) height);
        Image cellImage = new Image(ImageDataFactory.create(imgData));
        cellImage.setWidth(width);
        cellImage.setHeight(height);
        cell.setPadding(0);
        Paragraph p = new Paragraph();
        p.setWidth(UnitValue.createPercentValue(100));
        p.add(cellImage);
        cell.add(p);
        cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        cell.setHorizontalAlignment(HorizontalAlignment.CENTER);
        cell.setTextAlignment(TextAlignment.CENTER);
    }

    private void addQrCodeCell(Cell cell, JSONObject column, float width, float height) {
        // A configured code uses the smaller of its configured width and height, converted from
        // pixels to points: 120 by 100 at 96 dpi gives 75 pt. Without a config index, the smaller
        // cell side is used. The square image is centred in the cell.
        String tableLabel = column.getString("text");
        int barCodeWidth = 0, barCodeHeight = 0;
        float codeSize = 0;
        //config
        Integer configIndex = column.getInteger("config");
        if (configIndex != null) {
            Object dConfig = displayConfig.get(configIndex);
            if (ValueUtils.isNotEmpty(dConfig)) {
                JSONObject configObj = JSONObject.parseObject(dConfig.toString());
                barCodeWidth = configObj.getInteger("width");
                barCodeHeight = configObj.getInteger("height");
                if (barCodeWidth > barCodeHeight) {
                    barCodeWidth = barCodeHeight;
                }
                codeSize = toPoint(barCodeWidth);
            }
        } else {
            codeSize = width > height ? height : width;
        }
        byte[] imgData = CodeImageGenerator.createCodeImage(tableLabel, "qrcode", (int) codeSize, (int) codeSize);
        Image cellImage = new Image(ImageDataFactory.create(imgData));
        cellImage.setWidth(codeSize);
        cellImage.setHeight(codeSize);
        cell.setPadding(0);
        /**
         * 默认调整为画布中间部分
         */
        cell.add(cellImage);
        cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        cell.setHorizontalAlignment(HorizontalAlignment.CENTER);
    }

    /**
     * 斜线绘制
     *
     * @param cell
     */
    private void addLineStartCell(Cell cell, String text, Object lineStart, float width, float height, Style style,
                                  PdfDocument pdfDoc, PdfFont font) {
        // Splits the text on | into labels and draws them with the diagonal lines on a form
        // XObject the size of the cell, then adds it as an image scaled to the cell. lefttop
        // starts the lines at the top-left corner; any other value starts them at the bottom-left.
        String position = lineStart.toString();
        String[] txts = text.split("\\|");
        int fontSize = style.getFontSize();
        Rectangle physPosition = new Rectangle(0, 0, width, height);
        PdfFormXObject edit = new PdfFormXObject(physPosition);
        // Registered with pdfDoc so the canvas below writes its content into this document.
        edit.makeIndirect(pdfDoc);
        PdfCanvas canvas = new PdfCanvas(edit, pdfDoc);
        // Fallback when called without a font: loads the same font as applyFont and raises the
        // same error when it is missing.
        if (null == font) {
            try {
                String fontFile = "jmreport/font/SIMSUN.TTC,0";
                font = PdfFontFactory.createFont(fontFile, "Identity-H",true);
            } catch (IOException ex) {
                throw new JimuReportException("请引入jimureport-font jar包：\n<dependency>\n  <groupId>org.jeecgframework.jimureport</groupId>\n  <artifactId>jimureport-font</artifactId>\n  <version>1.1.0</version>\n</dependency>");
            }
        }
        canvas.setFontAndSize(font, fontSize);
        // Only two or three labels produce output; any other count leaves the XObject blank.
        if ("lefttop".equals(position)) {
            drawLeftTopLines(txts, width, height, style, canvas);
        } else {
            drawLeftBottomLines(txts, width, height, style, canvas);
        }
        Image image = new Image(edit);
        image.setWidth(width);
        image.setHeight(height);
        image.setAutoScale(true);
        image.setBorder(Border.NO_BORDER);
        cell.add(image);
    }

    /**
     * 绘制左上到右下的斜线，不同的双斜线
     *
     * @param txts   字符串,实际就两三个
     * @param width  单元
     * @param height 单元高度
     * @param style  当前样式
     * @param canvas
     */
    private void drawLeftTopLines(String[] txts, float width, float height, Style style, PdfCanvas canvas) {
        //背景色处理
        String bgcolor = style.getBgcolor();
        //前景色处理
        String fontColor = style.getColor();
        int[] rgb = parseColor(fontColor);
        int[] bgrgb = parseColor(bgcolor);

        // PDF coordinates start at the bottom-left, so (0, height) is the cell's top-left corner.
        // The stroke and text colour is the style colour, or black when it does not parse into
        // three components.
        Color fgcolor = new DeviceRgb(0, 0, 0);
        if (null != rgb && rgb.length > 2) {
            fgcolor = new DeviceRgb(rgb[0], rgb[1], rgb[2]);
        }
        Color bgColor = new DeviceRgb(255, 255, 255);
        if (null != rgb && rgb.length > 2) {
            bgColor = new DeviceRgb(rgb[0], rgb[1], rgb[2]);
        }

        canvas.setFillColor(bgColor);
        canvas.setColor(fgcolor, false);
        canvas.setStrokeColor(fgcolor);
        // Two labels: one line from top-left to bottom-right, with txts[1] above it near the right
        // and txts[0] below it near the left. Label x positions move left by 2 points per
        // character: width 100 with a 3-character label gives 80 - 6 = 74.
        if (txts.length == 2) {
            canvas.beginText().moveText(width * 0.8 - txts[1].length() * 2, height * 0.7);
            canvas.showText(txts[1]).endText();
            canvas.beginText().moveText(width * 0.1, height * 0.1);
            canvas.showText(txts[0]).endText();
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, height);
            canvas.lineTo(width, 0);
            canvas.stroke();
        }
        // Three labels: two lines fan out from the top-left, one to the right edge at 30% height
        // and one to the bottom edge at 70% width. txts[2] sits top right, txts[1] bottom middle
        // and txts[0] bottom left.
        if (txts.length == 3) {
            canvas.beginText().moveText(width * 0.8 - txts[2].length() * 2, height * 0.7);
            canvas.showText(txts[2]).endText();
            canvas.beginText().moveText(width * 0.1, height * 0.1);
            canvas.showText(txts[0]).endText();
            canvas.beginText().moveText(width * 0.7 - txts[1].length() * 2, height * 0.1);
            canvas.showText(txts[1]).endText();

            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, height);
            canvas.lineTo(width, height * 0.3);
            canvas.stroke();

            canvas.moveTo(0, height);
            canvas.lineTo(width * 0.7, 0);
            canvas.stroke();
        }

    }

    /**
     * 绘制左下到右上的斜线，不同的双斜线
     *
     * @param txts   字符串,实际就两三个
     * @param width  单元
     * @param height 单元高度
     * @param style  当前样式
     * @param canvas
     */
    private void drawLeftBottomLines(String[] txts, float width, float height, Style style, PdfCanvas canvas) {
        //背景色处理
        String bgcolor = style.getBgcolor();
        //前景色处理
        String fontColor = style.getColor();
        int[] rgb = parseColor(fontColor);
        int[] bgrgb = parseColor(bgcolor);
        // Same colour rules as drawLeftTopLines: the style colour when it parses into three
        // components, else black.
        Color fgcolor = new DeviceRgb(0, 0, 0);
        if (null != rgb && rgb.length > 2) {
            fgcolor = new DeviceRgb(rgb[0], rgb[1], rgb[2]);
        }
        Color bgColor = new DeviceRgb(255, 255, 255);
        if (null != rgb && rgb.length > 2) {
            bgColor = new DeviceRgb(rgb[0], rgb[1], rgb[2]);
        }

        canvas.setFillColor(bgColor);
        canvas.setColor(fgcolor, false);
        canvas.setStrokeColor(fgcolor);
        // Two labels: one line from bottom-left to top-right, with txts[0] above it on the left
        // and txts[1] below it on the right.
        if (txts.length == 2) {
            canvas.beginText().moveText(width * 0.1, height * 0.7);
            canvas.showText(txts[0]).endText();
            canvas.beginText().moveText(width * 0.8 - txts[1].length() * 2, height * 0.3);
            canvas.showText(txts[1]).endText();
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, 0);
            canvas.lineTo(width, height);
            canvas.stroke();
        }
        // Three labels: lines from the bottom-left to the top edge at 70% width and to the right
        // edge at 70% height. txts[0] sits top left, txts[1] top right and txts[2] near the
        // bottom.
        if (txts.length == 3) {
            canvas.beginText().moveText(width * 0.8 - txts[1].length() * 2, height * 0.8);
            canvas.showText(txts[1]).endText();
            canvas.beginText().moveText(width * 0.7 - txts[2].length() * 2, height * 0.1);
            canvas.showText(txts[2]).endText();
            canvas.beginText().moveText(width * 0.1, height * 0.8);
            canvas.showText(txts[0]).endText();
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, 0);
            canvas.lineTo(width * 0.7, height);
            canvas.stroke();

            canvas.moveTo(0, 0);
            canvas.lineTo(width, height * 0.7);
            canvas.stroke();
        }
    }


    /**
     * 解析rgb字符串
     *
     * @param colorStr
     * @return
     */
    private int[] parseColor(String colorStr) {
        // Splits the result of ReportUtil2.parseColor on commas and returns the first three parts
        // as ints. An empty result gives an empty array, which callers treat as no colour.
        int[] rgb = new int[]{};
        String parseColor = ReportUtil2.parseColor(colorStr);
        if (ValueUtils.isNotEmpty(parseColor)) {
            String[] rgbStr = parseColor.split(",");
            rgb = new int[]{Integer.parseInt(rgbStr[0]), Integer.parseInt(rgbStr[1]), Integer.parseInt(rgbStr[2])};
        }
        return rgb;
    }

    /**
     * 获取列样式
     *
     * @param styleIndex
     * @return
     */
    private Style getCellStyle(Integer styleIndex) {
        // Cells without a style index get a Style built from null, so callers always receive a
        // Style.
        if (styleIndex == null) {
            return new Style(this.ratio, null);
        }
        JSONObject obj = styles.getJSONObject(styleIndex);
        return new Style(this.ratio, obj);
    }

    /**
     * 循环处理rows
     *
     * @param oldRows
     * @return
     */
    public JSONObject convertRows(JSONObject oldRows) {
        // Delegates to ReportUtil2.sortNumericKeys. It is used for the rows and for each row's
        // cells, whose iteration order buildRow, computeRange and createDocument depend on.
        return ReportUtil2.sortNumericKeys(oldRows);
    }

    /**
     * 获取列宽
     *
     * @return
     */
    private float[] getColumnWidthArray() {
        // Keeps columns from 0 while their running total fits the printable width, which is page
        // width minus both X margins, in points. Each column's left offset is recorded before its
        // width is added. With 523 pt available and 75 pt columns, columns 0 to 5 total 450 and
        // column 6 would reach 525, so maxColumnIndex becomes 5, tableWidth 450, and six widths
        // are returned. maxColumnIndex stays -1 when all columns fit.
        float width = pageSize.getWidth() - 2 * printConfig.getMarginX();
        int len = columnsWidth.size();
        //由于个数不定len需要动态变化所以使用集合
        List<Float> ret = new ArrayList<>();
        float colWidth = 0;
        for (int i = 0; i < len; i++) {
            columnLeftMap.put(i, colWidth);
            float curWidth = columnsWidth.get(i);
            colWidth += curWidth;
            if (colWidth > width) {
                colWidth -= curWidth;
                this.maxColumnIndex = i - 1;
                break;
            } else {
                ret.add(curWidth);
            }
        }
        this.tableWidth = colWidth;
        float[] list = new float[ret.size()];
        for (int i = 0; i < ret.size(); i++) {
            list[i] = ret.get(i);
        }
        return list;
    }

    /**
     * 初始化打印配置
     *
     * @param excelObj
     */
    private void initPrintConfig(JSONObject excelObj) {
        JSONObject printObj = excelObj.getJSONObject("printConfig");
        if (printObj != null) {
            this.printConfig = new PrintConfig(printObj);
        } else {
            this.printConfig = new PrintConfig();
        }
        // Replaces the A4 default with the configured paper size.
        this.pageSize = printConfig.getPdfPageSize();
        // The printable height is converted back to pixels so it can be compared with row heights:
        // an 842 pt page with 20 pt margins at ratio 0.75 gives (842 - 40) / 0.75 = 1069.3,
        // rounded to 1069.
        this.paperHeight = Math.round((pageSize.getHeight() - this.printConfig.getMarginY() * 2) / ratio);
    }

    /**
     * 添加合并单元格
     *
     * @param merge
     */
    private int[] addMergeRange(JSONArray merge, int currentRowIndex, int currentColIndex) {
        // merge is [extra rows, extra columns], so the range ends at the bottom-right cell: origin
        // (2,3) with [1,2] covers rows 2 to 3 and columns 3 to 5, and {3,5} is returned.
        int endRow = currentRowIndex + merge.getInteger(0);
        int endCol = currentColIndex + merge.getInteger(1);
        Range range = new Range(currentRowIndex, endRow, currentColIndex, endCol);
        this.mergesIndex.add(range);
        return new int[]{endRow, endCol};
    }

    /**
     * 判断当前ceil是否应该被合并
     *
     * @param ri
     * @param ci
     * @return
     */
    private boolean isInMerge(int ri, int ci) {
        // True when some range covers (ri, ci) without being anchored there. Ranges are checked in
        // insertion order, and a range whose origin is this cell stops the search with false even
        // if a later range covers it.
        boolean ret = false;
        for (int i = 0; i < this.mergesIndex.size(); i++) {
            Range range = this.mergesIndex.get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            //合并了且起始节点
            if (sri == ri && sci == ci) {
                break;
            }
            if (sri <= ri && eri >= ri) {
                if (sci <= ci && eci >= ci) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * 查询合并单元格
     *
     * @param ri
     * @param ci
     * @return
     */
    private Range findMergeRange(int ri, int ci) {
        // Same walk as isInMerge, but returns the covering range instead of a flag; the result is
        // null for origins and for uncovered cells.
        Range ret = null;
        for (int i = 0; i < this.mergesIndex.size(); i++) {
            Range range = this.mergesIndex.get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            //合并了且起始节点
            if (sri == ri && sci == ci) {
                break;
            }
            if (sri <= ri && eri >= ri) {
                if (sci <= ci && eci >= ci) {
                    ret = range;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Order matters. computeRange builds mergesIndex, allRange and evaluated formula text, which
     * removeEmptyRows uses, and computeColumnWidths needs allRange.eci. All of this must finish
     * before createDocument.
     */
    private void prepareRows() {
        //行遍历
        computeRange();
        //删除空行
        removeEmptyRows();
        //计算列宽
        computeColumnWidths();
    }

    /**
     * 空行判断
     *
     * @param row
     * @return
     */
    private boolean isEmptyRow(JSONObject row) {
        // A row counts as empty when it is null, {}, has no cells, or has only empty-text cells;
        // cells without a text key are ignored. Once a virtual cell has been seen, later empty
        // texts count as a space and keep the row, so {0:{text:""},1:{virtual:"x",text:""}} is not
        // empty.
        if (row == null) {
            return true;
        }
        if ("{}".equals(row.toJSONString())) {
            return true;
        }
        if (row.containsKey("cells")) {
            JSONObject cells = row.getJSONObject("cells");
            if (cells == null) {
                return true;
            }
            if ("{}".equals(cells.toJSONString())) {
                return true;
            }
            boolean ret = true;
            boolean vOffset = false;
            for (String cellKey : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(cellKey);
                if (cell.containsKey("virtual")) {
                    vOffset = true;
                }
                if (!cell.containsKey("text")) {
                    continue;
                }
                String txt = cell.getString("text");
                if (vOffset && "".equals(txt)) {
                    txt = " ";
                }
                if (txt == null || "".equals(txt)) {
                    ret = true;
                } else {
                    ret = false;
                    break;
                }
            }
            return ret;
        }
        return true;
    }

    /**
     * 删除空行
     */
    private void removeEmptyRows() {
        // Walks rows 0 to allRange.eri. Each non-empty row discards every empty row collected so
        // far, all of which have lower indexes, so only empty rows after the last non-empty one
        // are deleted. Example: eri 5 with content only in rows 0 and 2 collects row 1, drops it
        // at row 2, and removes rows 3 to 5; row 1 stays as an empty row.
        Set<Integer> delRows = new HashSet<>();
        //行遍历
        for (int r = 0; r <= this.allRange.getEri(); r++) {
            String rKey = String.valueOf(r);
            JSONObject row = rows.getJSONObject(rKey);
            if (row != null && !isEmptyRow(row)) {
                Set<Integer> laterDelRows = new HashSet<>();
                for (Integer delRow : delRows) {
                    if (delRow > r) {
                        laterDelRows.add(delRow);
                    }
                }
                delRows = laterDelRows;
            } else {
                delRows.add(r);
            }
            // A missing key gets a placeholder row so the slot keeps its place and receives padded
            // cells.
            if (row == null) {
                rows.put(rKey, new JSONObject());
            }
            //补全空列
            fillRowCells(rows.getJSONObject(rKey), r);
        }
        //只删除末尾连续的空行
        for (Integer r : delRows) {
            rows.remove(String.valueOf(r));
        }
        //重新填充行
        fillVirtualCells();

        //重新梳理
        rows = convertRows(rows);
    }

    /**
     * 填充虚拟列
     */
    private void fillVirtualCells() {
        // Each key is row_col as recorded by fillRowCells, e.g. 7_2 for row 7, column 2. The row,
        // its cells map and the cell are created when absent, and the cell gets a single space
        // when it has no text, so rows that a layer reaches exist when createDocument walks them.
        // This runs after empty-row removal, so those rows are kept.
        Set<String> keySet = virtualCellMap.keySet();
        for (String key : keySet) {
            String[] keys = key.split("_");
            String rKey = keys[0];
            String cKey = keys[1];
            JSONObject row = rows.getJSONObject(rKey);
            if (row == null) {
                row = new JSONObject();
                rows.put(rKey, row);
            }
            JSONObject cellObj = row.getJSONObject("cells");
            if (cellObj == null) {
                cellObj = new JSONObject();
                row.put("cells", cellObj);
            }
            JSONObject cellItem = cellObj.getJSONObject(cKey);
            if (cellItem == null) {
                cellItem = new JSONObject();
                cellObj.put(cKey, cellItem);
            }
            if (cellItem.getString("text") == null) {
                cellItem.put("text", " ");
            }
        }
    }

    /**
     * 补全行的列数据
     *
     * @param row
     */
    private void fillRowCells(JSONObject row, int rowIndex) {
        // Pads every column from allRange.sci to eci: missing cells get empty text and merge
        // origins without text get a space. A virtual cell with a known layer records the row its
        // layer reaches for fillVirtualCells; row 4 with rowspan 3 records 7 with this column.
        if (!row.containsKey("cells")) {
            row.put("cells", new JSONObject());
        }
        for (int c = this.allRange.getSci(); c <= this.allRange.getEci(); c++) {
            String cKey = String.valueOf(c);
            JSONObject cellItem = row.getJSONObject("cells").getJSONObject(cKey);
            if (cellItem == null) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("text", "");
                row.getJSONObject("cells").put(cKey, itemObj);
            } else {
                //合并行列缓存
                if (cellItem.get("text") == null && cellItem.containsKey("merge")) {
                    cellItem.put("text", " ");
                }
                //虚拟图层解析
                if (cellItem.containsKey("virtual")) {
                    //添加虚拟标记
                    String virtual = cellItem.getString("virtual");
                    Layer layer = layerMap.get(virtual);
                    if (layer != null) {
                        int offsetRow = rowIndex + layer.getRowspan();
                        virtualCellMap.put(offsetRow + "_" + cKey, 1);
                    }
                }
            }
        }
        //如果是没有0-cols需要补全
        if (row.containsKey("cells") && !this.clearEmpty) {
            Set<String> keySet = row.getJSONObject("cells").keySet();
            Integer minKey = 99;
            for (String cKey : keySet) {
                Integer key = Integer.parseInt(cKey);
                if (key < minKey) {
                    minKey = key;
                }
            }
            while (minKey > 0) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("text", "");
                row.getJSONObject("cells").put("" + (--minKey), itemObj);
            }
        }
        JSONObject cellObj = row.getJSONObject("cells");
        // Re-ordered after the inserts above so later walks see numeric column order.
        cellObj = convertRows(cellObj);
        row.put("cells", cellObj);
    }

    /**
     * Walks every cell to register merges, evaluate formulas, drop blank or covered cells, and
     * find the bounding box of the content. rstart and cstart start at 999; with no content at all
     * the range stays 999..0.
     */
    private void computeRange() {
        Set<String> rowIndexs = this.rows.keySet();
        this.mergesIndex = new ArrayList<>();
        boolean isNoPros = true;
        int rstart = 999, rend = 0;
        int cstart = 999, cend = 0;
        for (String rowIndex : rowIndexs) {
            JSONObject rowObj = this.rows.getJSONObject(rowIndex);
            if (rowObj == null || !rowObj.containsKey("cells")) {
                continue;
            }
            JSONObject cellObj = rowObj.getJSONObject("cells");
            // The cells are re-ordered first, so isInMerge already knows merges from lower columns
            // of this row when it checks the cells they cover.
            cellObj = convertRows(cellObj);
            //重新梳理
            rowObj.put("cells", cellObj);
            if (cellObj == null) {
                continue;
            }
            Set<String> columnIndexs = cellObj.keySet();
            Set<String> emptyColumns = new HashSet<>();
            for (String colIndex : columnIndexs) {
                boolean needAdd;
                JSONObject column = cellObj.getJSONObject(colIndex);
                int endCol = 0;
                int endRow = 0;

                needAdd = true;
                int ci = Integer.parseInt(colIndex);
                int ri = Integer.parseInt(rowIndex);
                if (column != null) {
                    if (column.containsKey("text")) {
                        String tableLabel = column.getString("text");
                        // A formula here starts with =, then ( or a capital letter, followed only
                        // by characters outside the CJK ideograph range, e.g. =SUM(A1:A3) or
                        // =A1+B1. The pattern is compiled anew for every cell.
                        Pattern pattern = Pattern.compile("^[=][(A-Z][^\\u4e00-\\u9fa5]+$");
                        Matcher match = pattern.matcher(String.valueOf(tableLabel));
                        // A merge origin only registers its range; its text is not evaluated as a
                        // formula.
                        if (column.containsKey("merge")) {
                            JSONArray merge = column.getJSONArray("merge");
                            int[] rightCorner = addMergeRange(merge, ri, ci);
                            endRow = rightCorner[0];
                            endCol = rightCorner[1];
                        } else {
                            // Blank text inside another cell's merge is removed; outside a merge
                            // the blank cell is kept and still widens the bounds.
                            if (tableLabel.trim().length() == 0) {
                                if (isInMerge(ri, ci)) {
                                    emptyColumns.add(colIndex);
                                    needAdd = false;
                                }
                            } else {
                                // Text containing a known function keyword, or matching the
                                // pattern, is evaluated and its result written back into the cell
                                // and row.
                                if (CellImageUtil.containsAnyKeyword(CommonConstants.FORMULA_FUNCTIONS, String.valueOf(tableLabel))) {
                                    addFormulaCell(tableLabel, column, cellObj, ri, ci);
                                } else if (match.matches()) {
                                    addFormulaCell(tableLabel, column, cellObj, ri, ci);
                                }
                            }
                        }
                    } else {
                        // A text-less merge origin gets a space as its text so later steps treat
                        // it as a real cell.
                        if (column.containsKey("merge")) {
                            JSONArray merge = column.getJSONArray("merge");
                            int[] rightCorner = addMergeRange(merge, ri, ci);
                            endRow = rightCorner[0];
                            endCol = rightCorner[1];
                            column.put("text", " ");
                        }
                        // isNoPros never changes from true, so a text-less cell without a merge is
                        // always dropped, while merged ones reach the other branch and are kept.
                        if (isNoPros && !column.containsKey("merge")) {
                            emptyColumns.add(colIndex);
                            needAdd = false;
                        } else {
                            Set<String> colKeys = column.keySet();
                            if (colKeys.size() == 1 && colKeys.contains("style")) {
                                emptyColumns.add(colIndex);
                                needAdd = false;
                            }
                        }
                    }
                    // The bounds include each merge's bottom-right corner, so allRange covers
                    // whole merged blocks.
                    if (needAdd) {
                        if (rstart > ri) {
                            rstart = ri;
                        }
                        if (rend < ri) {
                            rend = ri;
                        }
                        if (rend < endRow) {
                            rend = endRow;
                        }
                        if (cstart > ci) {
                            cstart = ci;
                        }
                        if (cend < ci) {
                            cend = ci;
                        }
                        if (cend < endCol) {
                            cend = endCol;
                        }
                    }
                }
            }
            // Removed after the key-set loop, since deleting from cellObj while iterating its keys
            // would break the iteration.
            if (emptyColumns.size() > 0) {
                for (String index : emptyColumns) {
                    cellObj.remove(index);
                }
            }
        }
        //整体数据的行列范围
        this.allRange = new Range(rstart, rend, cstart, cend);
    }

    /**
     * 计算列宽，保存在集合 columnsWidth
     */
    private void computeColumnWidths() {
        // Widths cover every column from 0 to allRange.eci, not just from sci, converted to
        // points; the list index equals the column number, which getMergedWidth and buildCell rely
        // on. At 96 dpi, 100 px gives 75 pt.
        List<Float> list = new ArrayList<>();
        for (int c = 0; c <= this.allRange.getEci(); c++) {
            list.add(toPoint(getColumnWidth(String.valueOf(c))));
        }
        this.columnsWidth = list;
    }

    /**
     * 获取列宽逻辑
     *
     * @param c
     * @return
     */
    private int getColumnWidth(String c) {
        // Pixel width from cols[c].width, else the default of 100 px.
        int cellWidth = this.defaultColWidth;
        if (this.cols.containsKey(c)) {
            JSONObject cell = this.cols.getJSONObject(c);
            cellWidth = cell.getInteger("width");
        }
        return cellWidth;
    }

    /**
     * 初始化背景
     *
     * @param excelObj
     */
    private void initBackground(JSONObject excelObj) {
        // Only an object value creates a Background; any other type under the key is ignored.
        if (excelObj.containsKey("background") && excelObj.get("background") instanceof JSONObject) {
            this.background = new Background(excelObj.getJSONObject("background"));
        }
    }

    /**
     * 初始图层
     *
     * @param excelObj
     */
    private void initLayers(JSONObject excelObj) {
        // All four lists share one map keyed by layer_id, so a later list overwrites an earlier
        // entry with the same id.
        this.layerMap = new HashMap<>();
        if (excelObj.containsKey("chartList")) {
            JSONArray list = excelObj.getJSONArray("chartList");
            initLayerList(list);
        }
        if (excelObj.containsKey("barcodeList")) {
            JSONArray list = excelObj.getJSONArray("barcodeList");
            initLayerList(list);
        }
        if (excelObj.containsKey("qrcodeList")) {
            JSONArray list = excelObj.getJSONArray("qrcodeList");
            initLayerList(list);
        }
        if (excelObj.containsKey("imgList")) {
            JSONArray list = excelObj.getJSONArray("imgList");
            initLayerList(list);
        }
    }

    /**
     * 批量初始化图层
     *
     * @param list
     */
    private void initLayerList(JSONArray list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        JSONObject item;
        Integer width;
        Integer height;
        for (int i = 0; i < list.size(); i++) {
            item = list.getJSONObject(i);
            // Width and height may be numbers or strings such as 120.6px; the suffix is stripped
            // when found after the first character, and the value is truncated, giving 120.
            String widthStr = item.getString("width");
            if (widthStr != null && widthStr.indexOf("px") > 0) {
                widthStr = widthStr.replace("px", "");
            }
            width = widthStr == null ? null : Double.valueOf(Double.parseDouble(widthStr)).intValue();
            String heightStr = item.getString("height");
            if (heightStr != null && heightStr.indexOf("px") > 0) {
                heightStr = heightStr.replace("px", "");
            }
            height = heightStr == null ? null : Double.valueOf(Double.parseDouble(heightStr)).intValue();
            Object isBackend = item.get("isBackend");
            String layerId = item.getString("layer_id");
            Integer colspan = item.getInteger("colspan");
            Integer rowspan = item.getInteger("rowspan");
            // An item flagged isBackend becomes the cover background, with its src used as path,
            // and is not registered as a layer; the last such item wins.
            if (ValueUtils.isNotEmpty(isBackend) && (boolean) isBackend) {
                //设置背景图片
                item.put("path", item.get("src"));
                item.put("width", width);
                item.put("height", height);
                this.background = new Background(item, true);
                continue;
            }
            // A missing size becomes -1 and missing spans become 0. drawLayerImages then warns
            // about a negative height and leaves the width unset so the image scales itself.
            if (width == null) {
                width = -1;
            }
            if (height == null) {
                height = -1;
            }
            if (colspan == null) {
                colspan = 0;
            }
            if (rowspan == null) {
                rowspan = 0;
            }
            this.layerMap.put(layerId, new Layer(width, height, rowspan, colspan));
        }
    }

    /**
     * 绘制图层信息
     *
     * @param doc
     */
    private void drawLayerImages(Document doc, int pageNum) {
        // Draws, once each, the layers from loadLayerData that were anchored on pageNum. Positions
        // are in points from the page bottom: top = page height - layer top - marginY - image
        // height. An 842 pt page with top 300 px (225 pt), marginY 20 and height 100 px (75 pt)
        // gives 842 - 225 - 20 - 75 = 522.
        Set<String> keys = layerData.keySet();
        if (keys.size() <= 0) {
            return;
        }
        for (String id : keys) {
            Layer layer = layerMap.get(id);
            boolean isSuccess = layer.isSuccess();
            if (!isSuccess && layer.getPageNo() == pageNum) {
                if (layer.getHeight() < 0) {
                    System.err.println("图层没有高度!");
                }
                float imgHeight = toPoint(layer.getHeight());
                float top = this.pageSize.getHeight() - toPoint(layer.getTop()) - this.printConfig.getMarginY() - imgHeight;
                //剩余空间不足移除到下一层
                if (top < 0) {
                    // The layer is left undrawn on this page; Layer.nextPage updates it for a
                    // later call.
                    layer.nextPage();
                    continue;
                }
                // Layer data may carry a PNG data-URI prefix, which is removed before decoding.
                String base64ImgData = layerData.get(id).replace("data:image/png;base64,", "");
                byte[] imgData = ValueUtils.decodeBase64(base64ImgData);
                Image layImage = new Image(ImageDataFactory.create(imgData));
                layImage.setHeight(imgHeight);
                layImage.setPageNumber(layer.getPageNo());
                //图片宽不存在则自适应
                if (layer.getWidth() > 0) {
                    layImage.setWidth(toPoint(layer.getWidth()));
                }
                // layer.getLeft is already in points (from columnLeftMap), so only the X margin is
                // added. The net offset is +1 point, or 0 when the layer's cell has a left border.
                float left = this.printConfig.getMarginX() + layer.getLeft();
                if (layer.isLeftBorder()) {
                    left -= 1;
                }
                layImage.setFixedPosition(left + 1, top);
                // Marked as drawn so calls for later pages skip it.
                layer.setSuccess(true);
                doc.add(layImage);
            }
        }
    }

    /**
     * 解析公式单元格,并将结果写回行数据
     *
     * @param text
     * @param column
     * @param cells
     * @param rowIndex
     * @param colIndex
     * @return 解析后的文本
     */
    private String addFormulaCell(Object text, JSONObject column, JSONObject cells, int rowIndex, int colIndex) {
        // Evaluates the formula against all rows, stores the result as the cell text, and replaces
        // the row with a new object holding only the cells and the old height, so any other row
        // properties are dropped.
        String value = FunctionAnalysisUtils.evaluateFormula(text.toString(), rows);
        column.put("text", value);
        cells.put(String.valueOf(colIndex), column);
        JSONObject newRow = new JSONObject();
        JSONObject oldRow = (JSONObject) rows.get(rowIndex);
        newRow.put("cells", cells);
        newRow.put("height", oldRow.get("height"));
        rows.put(String.valueOf(rowIndex), newRow);
        return value;
    }


    public String formatValue(JSONObject cell, String format, String tableLabel) {
        // Null or empty text gives an empty string. With a format or display set, currency formats
        // put a symbol before ReportUtil2.formatNumber, and number uses formatDecimal. Percent
        // multiplies numeric text by 100 first, so 0.125 becomes 12.5. A date format tries a
        // parsed date, then a timestamp, then Date(String), and failures return the raw text. Any
        // other format returns the text unchanged.
        if (tableLabel != null && !"".equals(tableLabel)) {
            Integer decimalPlaces = ValueUtils.toInteger(cell.get("decimalPlaces"));
            String displayStr = cell.getString("display");
            if (ValueUtils.isNotEmpty(format) || ValueUtils.isNotEmpty(displayStr)) {
                if ("rmb".equals(format)) {
                    return "\uffe5" + ReportUtil2.formatNumber(tableLabel, decimalPlaces);
                }
                if ("eur".equals(format)) {
                    return "€" + ReportUtil2.formatNumber(tableLabel, decimalPlaces);
                }
                if ("usd".equals(format)) {
                    return "$" + ReportUtil2.formatNumber(tableLabel, decimalPlaces);
                }
                if ("number".equals(format) || "number".equals(displayStr)) {
                    return ReportUtil2.formatDecimal(tableLabel, decimalPlaces);
                }
                if ("percent".equals(format) && ExpressUtil.isNumber(tableLabel)) {
                    String v = new BigDecimal(tableLabel).multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
                    return ReportUtil2.formatPercent(v, decimalPlaces);
                }
                SimpleDateFormat sdf = CellImageUtil.getDateFormat(format);
                Date date;
                if (null != sdf && ValueUtils.isNotEmpty(tableLabel)) {
                    date = CellImageUtil.parseDate(tableLabel);
                    if (null != date) {
                        try {
                            return sdf.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return tableLabel;
                        }
                    }
                    String time = ReportUtil2.formatTimestamp(tableLabel, sdf);
                    if (ValueUtils.isNotEmpty(time)) {
                        return time;
                    }
                    try {
                        return sdf.format(new Date(tableLabel));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return tableLabel;
                    }
                }
            }
            return tableLabel;
        } else {
            return "";
        }
    }

    /**
     * 获取背景图片
     *
     * @return
     */
    private Image getBackgroundImage() {
        // Returns one Image for the page background, or null. A cover background goes through
        // getCoverImage. Otherwise no-repeat keeps the configured or intrinsic size, converted to
        // points and clamped to the printable area, while repeat stretches the image over the
        // printable area. Fixed positions count from the page's bottom-left.
        if (background == null) {
            return null;
        }
        //填充底图
        if (this.background.isBackend()) {
            return getCoverImage();
        }
        byte[] imgData = loadImageBytes(this.background.getPath());
        if (imgData == null || imgData.length == 0) {
            return null; // a background that cannot be had is left out, as in the Excel export
        }
        Image image = new Image(ImageDataFactory.create(imgData));
        String repeat = background.getRepeat();
        float width = pageSize.getWidth() - printConfig.getMarginX() * 2;
        float height = pageSize.getHeight() - printConfig.getMarginY() * 2;
        float fixX = printConfig.getMarginX(), fixY = printConfig.getMarginY();
        //不重复
        if ("no-repeat".equals(repeat)) {
            // The size falls back to the image's own pixel size when the background gives none.
            int h = ValueUtils.toInteger(background.getHeight(), ValueUtils.toInteger(image.getImageHeight()));
            int w = ValueUtils.toInteger(background.getWidth(), ValueUtils.toInteger(image.getImageWidth()));
            float imgHeight = toPoint(h);
            float imgWidth = toPoint(w);
            if (imgHeight > height) {
                //过高从底部定位
                image.setHeight(height);
            } else {
                //从顶部定位
                image.setHeight(imgHeight);
                // A printable height of 802 pt and a 200 pt image give fixY 602.
                fixY = height - imgHeight;
            }
            if (imgWidth > width) {
                //过宽从左定位
                image.setWidth(width);
            } else {
                //从右定位
                image.setWidth(imgWidth);
            }
            // x always stays at the left margin, whichever width branch was taken.
            image.setFixedPosition(fixX, fixY);
            return image;
        }
        //重复,每页都绘制背景和底图
        image.setWidth(width);
        image.setHeight(height);
        image.setFixedPosition(fixX, fixY);
        return image;
    }

    /**
     * 上顶
     *
     * @return
     */
    private Image getCoverImage() {
        // Treats the image's intrinsic size as pixels, converts it to points, and pins the image's
        // top-left to the page's top-left corner, matching the zero margins createDocument uses in
        // this mode.
        byte[] imgData = loadImageBytes(this.background.getPath());
        if (imgData == null || imgData.length == 0) {
            return null; // a background that cannot be had is left out, as in the Excel export
        }
        Image image = new Image(ImageDataFactory.create(imgData));
        int h = (int) image.getImageHeight();
        int w = (int) image.getImageWidth();
        float height = toPoint(h);
        float width = toPoint(w);
        image.setWidth(width);
        image.setHeight(height);
        float fixY = pageSize.getHeight() - height;
        image.setFixedPosition(0, fixY);
        return image;
    }

    /**
     * 加载imgs
     *
     * @param destInfo
     * @return
     */
    public byte[] loadImageBytes(String destInfo) {
        // A source containing https is fetched with HttpsUtils.httpsGet, and one containing http
        // otherwise by a GET with a 50-second connect timeout. Anything else is read from the
        // upload directory. Failures are printed and yield an empty array, or null from
        // readUploadFile, which callers treat as no image.
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        URL url = null;
        byte[] imageByte = {};
        // A plain substring test: a source with http anywhere in it is treated as a URL.
        if (destInfo.contains("http")) {
            try {
                url = new URL(destInfo);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (destInfo.contains("https")) {
                try {
                    imageByte = HttpsUtils.httpsGet(destInfo);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    //超时响应时间为50秒
                    conn.setConnectTimeout(50 * 1000);
                    // 通过输入流获取图片数据
                    inputStream = conn.getInputStream();
                    imageByte = readStream(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            imageByte = readUploadFile(destInfo);
        }
        return imageByte;
    }

    /**
     * 读取本地文件
     *
     * @param icon
     * @return
     */
    private byte[] readUploadFile(String icon) {
        // Resolves the name under the configured upload path and returns null when the normalized
        // result leaves that directory, e.g. ../other.png; read errors also give null.
        JmReportUploadConfig jmReportUploadConfig = BeanLocator.getBean(JmReportUploadConfig.class);
        String uploadPath = jmReportUploadConfig.getPath().getUpload();
        Path baseDir = new File(uploadPath + File.separator).toPath().toAbsolutePath().normalize();
        File file = new File(uploadPath + File.separator + icon);
        Path filePath = file.toPath().toAbsolutePath().normalize();
        byte[] data = null;
        if (!filePath.startsWith(baseDir)) {
            return data;
        }
        try {
            data = Files.readAllBytes(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Copies the stream in 1 KB chunks until end of stream and closes it in the finally block,
     * even when reading fails.
     */
    private byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }
}
