/*
 * Turns a report design, held as a JSON string on the report entity, into a PDF and returns it
 * either as a Base64 string in a result map or written to the HTTP response. The iText path reads
 * the print settings, then counts rows, columns and merge ranges, and pads empty columns. It then
 * walks the rows in numeric order, turning each JSON cell into an iText Cell with its size, style,
 * text, formula result or image, and adds the whole Table to one Document. Images, charts, bar
 * codes and QR codes are tied to cells by their "virtual" key, and a shared list of placed keys
 * keeps each one from being drawn twice. The other two entry points hand the JSON and the
 * pre-rendered layer images to TableRender instead.
 */
package org.jeecg.modules.jmreport.desreport.service.pdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.TabStop;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.drawing.CellImageUtil;
import org.jeecg.modules.jmreport.common.drawing.CodeImageGenerator;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.TableRender;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportPdf;
import org.jeecg.modules.jmreport.desreport.util.FunctionAnalysisUtils;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

/**
 * @Description: 提供报表导出pdf方法
 */
@Service("jmReportExportPdfImpl")
public class JmReportExportPdfImpl implements IJmReportExportPdf {
    private static final Logger LOG = LoggerFactory.getLogger(JmReportExportPdfImpl.class);


    /**
     * Builds the PDF entirely in memory: a byte stream backs the PdfWriter, and after the Document
     * is closed its bytes are Base64-encoded into the result map under "file", with "success" and
     * "name". The steps must run in this order. fillTable needs the column count and merge map
     * from countRowsAndColumns and the padded rows from processColumns, and the bytes are complete
     * only once document.close() has run. The PDF bytes go into the map, not into the servlet
     * response.
     */
    @Override
    public Map<String, Object> exportPdf(HttpServletResponse response, JimuReport jimuReport, List echartBase) {
        LOG.debug("-----导出pdf开始---------");
        //图片
        JSONArray imgListArray = null;
        //条形码
        JSONArray barcodeListArray = null;
        //二维码
        JSONArray qrcodeListArray = null;
        //图表
        JSONArray chartListArray = null;
        //背景
        JSONObject backgroundJsn = null;

        //输出流
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //pdf输出流
        PdfWriter pdfWriter = new PdfWriter(byteArrayOutputStream);
        //pdf文档类
        PdfDocument pdf = new PdfDocument(pdfWriter);
        //json对象
        JSONObject jsonObject = JSON.parseObject(jimuReport.getJsonStr());

        //1.1 打印设置
        JSONObject printConfig = jsonObject.getJSONObject("printConfig");
        // A4 applies whenever printConfig is missing or empty.
        PageSize pageSize = PageSize.A4;
        // The print config gives the page size in millimetres, and multiplying by 2.8346 (72/25.4)
        // turns it into PDF points, so 210 × 297 mm becomes about 595 × 842 pt. Both values must
        // parse as numbers or Float.valueOf throws.
        if (null != printConfig && printConfig.size() > 0) {
            //jmereport的单位是毫米，itext的单位是pt
            float width = (float) (Float.valueOf(printConfig.getString("width")) * 2.8346);
            float height = (float) (Float.valueOf(printConfig.getString("height")) * 2.8346);
            String layout = printConfig.getString("layout");
            pageSize = new PageSize(width, height);
            //横向
            if ("landscape".equals(layout)) {
                // rotate() swaps width and height, so a 210 × 297 mm setting with landscape layout
                // yields an 842 × 595 pt page.
                pageSize = pageSize.rotate();
            }
        }
        Document document = new Document(pdf, pageSize);
        //1.2 行列信息
        Map<String, Object> countMap = countRowsAndColumns(jsonObject);
        //1.4 新建表格，列数
        Table table = new Table(Integer.valueOf(countMap.get("colNumber").toString()));
        // rowMap maps a row key to that row's merged cells, each cell key mapped to its raw merge
        // value such as [1,2]. It travels as a plain Object and is cast back where it is read.
        Object merge = countMap.get("rowMap");
        //1.5 样式
        Object styles = jsonObject.get("styles");
        //样式map
        Map styleMap = new HashMap();
        // Cells refer to styles by array position as text, so the style at index 3 is stored under
        // "3" to match a cell whose style value reads 3.
        if (styles instanceof JSONArray) {
            JSONArray jsonArrayStyles = jsonObject.getJSONArray("styles");
            for (int i = 0; i < jsonArrayStyles.size(); i++) {
                styleMap.put(String.valueOf(i), jsonArrayStyles.get(i));
            }
        }
        //1.6 图片
        if (jsonObject.containsKey("imgList")) {
            // Each layer list stays null when its key is absent, and fillCellContent checks for
            // null before using it.
            imgListArray = jsonObject.getJSONArray("imgList");
        }
        //1.7图表
        if (jsonObject.containsKey("chartList")) {
            chartListArray = jsonObject.getJSONArray("chartList");
        }
        //1.8 条形码
        if (jsonObject.containsKey("barcodeList")) {
            barcodeListArray = jsonObject.getJSONArray("barcodeList");
        }
        //1.9 二维码
        if (jsonObject.containsKey("qrcodeList")) {
            qrcodeListArray = jsonObject.getJSONArray("qrcodeList");
        }
        //1.9 背景
        if (jsonObject.containsKey("background") && jsonObject.get("background") instanceof JSONObject) {
            // A background that is not a JSON object, such as a plain string, is ignored.
            backgroundJsn = jsonObject.getJSONObject("background");
        }
        //列数,包括空列
        Integer cellNumbers = Integer.valueOf(countMap.get("colNumber").toString());
        //处理列
        JSONObject jsonObjectReturn = processColumns(jsonObject, cellNumbers, merge);
        //列宽信息
        JSONObject cols = (JSONObject) jsonObjectReturn.get("cols");
        // The table width is the sum of every column's width from 0 to cellNumbers-1, using the
        // same per-column conversion as the cells, so the table and its cells agree.
        table.setWidth(Float.valueOf(sumColumnWidths(0, cellNumbers - 1, cols).toString()));
        //总行高
        Float heightSum = Float.valueOf(countMap.get("heightSum").toString());
        //1.10 基础数据
        fillTable(table, jsonObjectReturn, styleMap, imgListArray, chartListArray, barcodeListArray, qrcodeListArray, echartBase, merge, pageSize.getHeight(), heightSum, cellNumbers, document);
        //2.1 页边距
        setDocumentMargins(document, printConfig, pageSize, Integer.valueOf(countMap.get("cellNumbers").toString()), cols);
        //2.2 背景
        if (null != backgroundJsn && backgroundJsn.size() > 0) {
            // The background image is added to the document before the table.
            addBackground(document, backgroundJsn, pageSize);
        }
        Map<String, Object> map = new HashMap<>();
        // If adding the table throws IllegalStateException, the map gets an "error" message about
        // the missing font, and the flow still goes on to close the document and fill the result.
        try {
            //3.放入到页面
            document.add(table);
        } catch (IllegalStateException e) {
            map.put("error", "宋体不存在,请安装宋体");
            LOG.debug("宋体不存在", e.getMessage());
        }
        //4.关闭document文档对象
        document.close();
        try {
            //导出pdf文件名称
            String fileNameStr = jimuReport.getName();
            // File is used only to take the last name segment, so a report named reports/sales
            // gives sales.pdf. Nothing is written to disk.
            File file = new File(fileNameStr + ".pdf");
            response.getOutputStream();
            map.put("file", Base64Utils.encodeToString(byteArrayOutputStream.toByteArray()));
            map.put("success", true);
            map.put("name", file.getName());
        } catch (IOException e) {
            e.printStackTrace();
            map.put("error", e.getMessage());
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LOG.debug("--------导出pdf完成--------");
        return map;
    }


    /**
     * Hands all rendering to TableRender at the given dpi after loading the pre-rendered layer
     * images. On success the map carries the Base64 file and the name; otherwise it holds
     * success=false and TableRender's error. release() runs on both outcomes before the map is
     * returned.
     */
    @Override
    public Map<String, Object> exportPdf(JimuReport jimuReport, JSONArray base64Data, float dpi) {
        Map<String, Object> retMap = new HashMap<>();
        TableRender tableRender = new TableRender(jimuReport.getJsonStr(), dpi);
        tableRender.loadLayerData(base64Data);
        String fileStr = tableRender.exportBase64();
        if (tableRender.isSuccess()) {
            retMap.put("file", fileStr);
            retMap.put("success", true);
            String fileName = jimuReport.getName();
            File file = new File(fileName + ".pdf");
            retMap.put("name", file.getName());
        } else {
            retMap.put("success", false);
            retMap.put("error", tableRender.getError());
        }
        tableRender.release();
        return retMap;
    }

    /**
     * Streams the TableRender PDF straight into the servlet response. An IOException sets status
     * 500 instead of producing an error map.
     */
    @Override
    public void exportPdf(JimuReport jimuReport, JSONArray base64Data, float dpi, HttpServletResponse response) {
        TableRender tableRender = new TableRender(jimuReport.getJsonStr(), dpi);
        tableRender.loadLayerData(base64Data);
        try {
            tableRender.writePdf(response);
        } catch (IOException e) {
            response.setStatus(500);
            e.printStackTrace();
        }
    }

    /**
     * 处理列
     *
     * @param jsonObject
     * @return
     */
    private JSONObject processColumns(JSONObject jsonObject, Integer cellNumbers, Object merge) {
        // Returns a copy of the report JSON in which every row has every column from 0 to
        // cellNumbers-1: a missing or empty cell that no merge covers becomes {"text":""}.
        // fillTable only adds cells for keys that exist, so without this padding a row with gaps
        // would add fewer cells and later cells would slide left into the wrong columns. Cells
        // inside a merge range stay absent because the spanning Cell already occupies them.
        JSONObject rows = (JSONObject) jsonObject.get("rows");
        rows = sortByNumericKey(rows);
        JSONObject returnJsonObject = new JSONObject();
        // Only the "rows" entry is replaced below; other top-level entries such as "cols" and
        // "styles" carry over as they are.
        returnJsonObject.putAll(jsonObject);
        JSONObject rowsReturn = new JSONObject();

        for (String rowKey : rows.keySet()) {
            JSONObject row = (JSONObject) rows.get(rowKey);
            JSONObject rowInfo = new JSONObject();
            JSONObject cells = row.getJSONObject("cells");
            cells = sortByNumericKey(cells);
            rowInfo.putAll(row);
            JSONObject cellReturn = new JSONObject();
            cellReturn.putAll(cells);
            // i runs over the full column count, which includes empty columns.
            for (int i = 0; i < cellNumbers; i++) {
                JSONObject cell = (JSONObject) cells.get(i);
                JSONObject jsonObjectTemp = new JSONObject();
                //角标
                if (null == cell && !isInMergedRange(merge, rowKey, i, i)) {
                    jsonObjectTemp.put("text", "");
                    cellReturn.put(String.valueOf(i), jsonObjectTemp);
                }
                // A cell that is present but has no keys is treated like a missing one and gets an
                // empty-text placeholder unless a merge covers it.
                if (null != cell && cell.size() == 0) {
                    if (!isInMergedRange(merge, rowKey, i, i)) {
                        jsonObjectTemp.put("text", "");
                        cellReturn.put(String.valueOf(i), jsonObjectTemp);
                    }
                }
                rowInfo.put("cells", cellReturn);
            }
            rowsReturn.put(rowKey, rowInfo);
        }
        returnJsonObject.put("rows", rowsReturn);
        return returnJsonObject;
    }

    /**
     * 设置页边距
     *
     * @param document
     * @param printConfig
     * @param pageSize
     * @param cellNumbers
     * @param cols
     */
    private void setDocumentMargins(Document document, JSONObject printConfig, PageSize pageSize, Integer cellNumbers, JSONObject cols) {
        if (null != cellNumbers) {
            sumColumnWidths(0, Integer.parseInt(cellNumbers.toString()) - 1, cols);
        }
        // marginX is in millimetres and applies to both left and right, and a missing value counts
        // as 0. It must read as a whole number, since Integer.valueOf rejects text such as 5.5.
        // The top and bottom margins below are fixed whatever the print config says.
        if (null != printConfig && printConfig.size() > 0) {
            Object marginX = printConfig.get("marginX");
            Object marginY = printConfig.get("marginY");
            if (null == marginX) {
                marginX = 0;
            }
            if (null == marginY) {
                marginY = 0;
            }
            //左右边距
            document.setLeftMargin(Integer.valueOf(marginX.toString()) * 2.8346F);
            document.setRightMargin(Integer.valueOf(marginX.toString()) * 2.8346F);
        } else {
            //设置边距
            document.setLeftMargin(0);
            document.setRightMargin(0);
        }
        //设置上下边距
        document.setTopMargin(10);
        document.setBottomMargin(0);
    }

    /**
     * 行列数&&合并单元格行列信息
     *
     * @return
     */
    private Map<String, Object> countRowsAndColumns(JSONObject jsonObject) {
        // Makes one pass over the rows in their stored order and returns four values. colNumber is
        // the highest column reached plus firstColumn. cellNumbers is the largest number of
        // non-empty text cells in any one row plus firstColumn. rowMap holds the merges per row,
        // and heightSum the summed row heights. The keys cells, isDrag and len are not rows and
        // are skipped.
        JSONObject rows = (JSONObject) jsonObject.get("rows");
        Iterator it = rows.keySet().iterator();
        //列数
        int colNumber = 0;
        //第一列
        int firstColumn = 0;
        Map<String, Object> countMap = new HashMap<>();
        Map rowMap = new HashMap<>();
        boolean flag = true;
        int maxCellCount = 0;
        float heightSum = 0;
        while (it.hasNext()) {
            String key = (String) it.next();
            if (!"cells".equals(key) && !"isDrag".equals(key) && !"len".equals(key)) {
                //1.2 行列信息
                JSONObject cells = rows.getJSONObject(key);
                cells = cells.getJSONObject("cells");
                //cell单元格排序大小
                cells = sortByNumericKey(cells);
                Iterator cellIt = cells.keySet().iterator();
                //行高
                Object height = rows.getJSONObject(key).get("height");

                if (null != height) {
                    heightSum += Float.valueOf(height.toString());
                } else {
                    // A row without a height counts as 60 towards heightSum.
                    heightSum += 60;
                }
                Map mergeMap = new HashMap<>();
                int textCellCount = 0;
                int index = 0;
                while (cellIt.hasNext()) {
                    String cell = (String) cellIt.next();
                    // flag lets only the first cell key of the first row visited set firstColumn.
                    // Because firstColumn starts at 0, the subtraction just leaves that key's
                    // value.
                    if (flag) {
                        //获取第一列
                        firstColumn = Integer.parseInt(cell) - firstColumn;
                        flag = false;
                    }
                    // index is the column this cell reaches: its own key, or for a merge the
                    // column after its span. A cell at 3 with merge [0,2] reaches 6.
                    index = Integer.parseInt(cell);
                    JSONObject cellObj = cells.getJSONObject(cell);
                    Object merge = cellObj.get("merge");
                    if (null != merge) {
                        //判断是否存在merge
                        String mergeRange = substringBetween(merge.toString(), "[", "]");
                        String[] arrCount = mergeRange.split(",");
                        // Only merges that span at least one extra row or column are recorded;
                        // [0,0] counts as a plain cell.
                        if (Integer.parseInt(arrCount[0]) > 0 || Integer.parseInt(arrCount[1]) > 0) {
                            //存在合并的单元格,update列数
                            mergeMap.put(cell, merge);
                            index = Integer.parseInt(cell) + Integer.parseInt(arrCount[1]) + 1;
                        }
                    }
                    if (index > colNumber) {
                        colNumber = index;
                    }
                    if (cellObj.size() > 0) {
                        //判断是否存在值
                        Object text = cellObj.get("text");
                        // textCellCount counts the cells in this row whose text is non-empty, and
                        // the largest count across rows feeds cellNumbers.
                        if (null != text && ValueUtils.isNotEmpty(text.toString())) {
                            textCellCount = textCellCount + 1;
                        }
                    }
                }

                //合并单元格行列信息
                if (null != mergeMap && mergeMap.size() > 0) {
                    rowMap.put(key, mergeMap);
                }
                if (textCellCount > maxCellCount) {
                    maxCellCount = textCellCount;
                }
            }
        }
        // A first column of 0 is raised to 1. A first row starting at column 0 with a widest cell
        // reaching column 4 gives colNumber 4 + 1 = 5, while a first row starting at column 2 adds
        // 2 instead.
        if (firstColumn == 0) {
            firstColumn = 1;
        }
        //列数，包括空列
        countMap.put("colNumber", colNumber + firstColumn);
        //列数，不包括空列
        countMap.put("cellNumbers", maxCellCount + firstColumn);
        //行列信息
        countMap.put("rowMap", rowMap);
        countMap.put("heightSum", heightSum);
        return countMap;
    }

    /**
     * 处理数据
     *
     * @param table
     * @param jsonObject
     */
    private void fillTable(Table table, JSONObject jsonObject, Map styleMap, JSONArray imgListArray, JSONArray chartListArray, JSONArray barcodeListArray, JSONArray qrcodeListArray, List echartBase, Object merge, float pageSizeHeight, Float heightSum, Integer cellNumbers, Document document) {

        // Walks the padded rows in numeric order and adds every visible cell left to right,
        // leaving it to iText to place spanned cells. Each row ends with startNewRow, and skipped
        // row numbers become blank rows so that row positions still line up with the design. The
        // font, the blank border and vKList set up here are shared by all rows.
        JSONObject rows = (JSONObject) jsonObject.get("rows");
        JSONObject cols = (JSONObject) jsonObject.get("cols");
        //1.3 按照行数排序
        cols.remove("len");
        rows = sortByNumericKey(rows);
        Iterator it = rows.keySet().iterator();

        PdfFont sysFont = null;
        // Fonts in the system directories are registered, and the one named 宋体 is taken with
        // IDENTITY_H encoding so that Chinese text gets glyphs. If the lookup fails, the exception
        // is printed and sysFont stays null.
        try {
            //设置中文样式
            PdfFontFactory.registerSystemDirectories();
            //解决乱码问题
            sysFont = PdfFontFactory.createRegisteredFont("宋体", PdfEncodings.IDENTITY_H);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 添加中文字符
        table.setFont(sysFont);
        //设置表格样式，无边框
        Border blankBorder = Border.NO_BORDER;
        // 添加边框
        table.setBorder(blankBorder);
        //已放置的挂件key
        ArrayList<String> vKList = new ArrayList<>();
        // nextRowIndex holds the row number expected next, so a jump in the row keys can be
        // filled.
        int nextRowIndex = 0;
        float heightStart = 0;
        while (it.hasNext()) {
            String key = (String) it.next();
            if ("cells".equals(key) || "isDrag".equals(key) || "len".equals(key)) {
                continue;
            }
            //2.1行
            JSONObject row = rows.getJSONObject(key);
            //行高
            Object height = row.get("height");
            if (null != height) {
                // heightStart is this row's height with the 2/3 factor used for cell heights, so
                // 30 becomes 20. A row without a height uses 20. It is used only when the row has
                // no cells.
                heightStart = Float.valueOf(height.toString()) * 2 / 3;
            }
            if (null == height) {
                heightStart = 20;
            }

            //缺失的行(nextRowIndex为下一个应有的行号)
            int gap = Integer.valueOf(key) - nextRowIndex;

            // Row keys 2 then 5 give nextRowIndex 3 and a gap of 2, so two blank rows of height 20
            // stand in for rows 3 and 4.
            if (gap > 0) {
                addBlankRows(gap, table, 20);
            }

            nextRowIndex = Integer.valueOf(key) + 1;
            JSONObject cells = rows.getJSONObject(key).getJSONObject("cells");
            //cell的位置
            int cellIndex = 0;
            //2.2单元格 merge:[x,y] x,跨几行  y,跨几列
            //合并的ls提取
            String merStartEnd = "";
            cells = sortByNumericKey(cells);
            Set<String> cellKeys = cells.keySet();
            for (String cellKey : cellKeys) {
                // cellIndex starts as the cell's column and is moved past the span when the cell
                // is merged.
                cellIndex = Integer.valueOf(cellKey);
                // A cell under key -1 is never rendered.
                if ("-1".equals(cellKey)) {
                    continue;
                }
                JSONObject cellInfo = cells.getJSONObject(cellKey);
                //行列信息
                Object cellMerge = cellInfo.get("merge");
                //单元格的值
                Object value = cellInfo.get("text");
                // A cell whose column exceeds the table's column count is dropped.
                if (cellIndex > table.getNumberOfColumns()) {
                    continue;
                }
                //表示不显示 考虑合并的单元格
                if (cellInfo.size() == 0) {
                    continue;
                }
                //2.3 该列是否属于合并的单元格
                if (!"".equals(merStartEnd)) {
                    String[] mergeBounds = merStartEnd.split(",");
                    //第一个和最后一个是合并的元素
                    if (Integer.parseInt(mergeBounds[0]) < Integer.parseInt(cellKey) && Integer.parseInt(cellKey) < Integer.parseInt(mergeBounds[1])) {
                        continue;
                    }
                }
                Object cellWidth = 0;
                //2.4列宽度--cols
                String widthStr = String.valueOf(cols.get(cellKey));
                if (ValueUtils.isNotEmpty(widthStr)) {
                    JSONObject jsonObjectWidth = JSONObject.parseObject(widthStr);
                    cellWidth = jsonObjectWidth.get("width");
                }
                Cell cellTmp = new Cell();

                //2.5 判断是否有合并单元格
                if (ValueUtils.isNotEmpty(cellMerge)) {
                    String range = cellMerge.toString();
                    //=======start处理合并单元格，得到x,y合并几行，合并几列
                    String mergeRange = substringBetween(range, "[", "]");
                    String[] arrCount = mergeRange.split(",");
                    // A merge value is [extra rows, extra columns], and the Cell gets rowspan
                    // rows+1 and colspan columns+1, so [1,2] spans 2 rows and 3 columns.
                    if (Integer.parseInt(arrCount[0]) > 0 || Integer.parseInt(arrCount[1]) > 0) {
                        //存在合并的单元格
                        //计算列宽
                        if (Integer.parseInt(arrCount[1]) > 0) {
                            // For key 3 with [0,2], this sums the widths of columns 3 to 5.
                            cellWidth = sumColumnWidths(Integer.parseInt(cellKey), Integer.parseInt(cellKey) + Integer.parseInt(arrCount[1]), cols);
                        }
                        cellIndex = Integer.parseInt(cellKey) + Integer.parseInt(arrCount[1]) + 1;
                        merStartEnd = cellKey + "," + cellIndex;
                        cellTmp = new Cell(Integer.parseInt(arrCount[0]) + 1, Integer.parseInt(arrCount[1]) + 1);
                    }
                    //=======end处理合并单元格
                }
                //===========2.5基本属性
                setCellSize(cellTmp, cellKey, cols, cellInfo, height, value);
                //2.6 是否有样式
                if (cellInfo.containsKey("style")) {
                    // A cell with a style takes its font, alignment and border from styleMap; a
                    // cell without one gets no border.
                    applyCellStyle(cellTmp, styleMap, cellInfo);
                } else {
                    //设置边框无边框
                    cellTmp.setBorder(blankBorder);
                }
                //显示控制
                if (cellInfo.containsKey("display")) {
                    // Cells displayed as barcode, qrcode or img turn their text into an image
                    // through addCodeImage and are added at once. For them the text itself is
                    // never printed, and no formula or widget handling runs.
                    String display = cellInfo.getString("display");
                    if ("barcode".equals(display) || "qrcode".equals(display) || "img".equals(display)) {
                        //二维码条形码
                        Map<String, Object> info = new HashMap<>();
                        //样式
                        display = cellInfo.getString("display");
                        //图片显示
                        JSONObject style = (JSONObject) styleMap.get(cellInfo.getString("style"));
                        info.put("style", style);
                        info.put("text", value);
                        info.put("display", display);
                        info.put("width", cellWidth);
                        info.put("height", cellInfo.get("height"));
                        addCodeImage(cellTmp, info);
                        table.addCell(cellTmp);
                        continue;
                    }
                }
                //公式判断条件
                Pattern pattern_1 = Pattern.compile("^[=][(A-Z][^\\u4e00-\\u9fa5]+$");
                // A value counts as a formula when it contains any name from FORMULA_FUNCTIONS, or
                // when it matches the pattern: an equals sign, then an uppercase letter or an
                // opening parenthesis, then at least one character outside the CJK ideograph
                // range. So =SUM(A1:A3) and =A1+B1 qualify, but text with Chinese characters after
                // the equals sign does not.
                Matcher matcher = pattern_1.matcher(String.valueOf(value));
                if (CellImageUtil.containsAnyKeyword(CommonConstants.FORMULA_FUNCTIONS, String.valueOf(value)) || matcher.matches()) {
                    // addFormulaCell adds the cell to the table itself, so the loop just moves on.
                    addFormulaCell(value, rows, cellTmp, table, cellInfo, cells, cellKey, row, key);
                    continue;
                }
                //2.7 处理其他情况，图片，echart,字符串
                fillCellContent(value, cellInfo, styleMap, cellTmp, vKList, imgListArray, qrcodeListArray, echartBase, chartListArray, barcodeListArray, document);
                // Plain text, formatted dates and widget images all go through fillCellContent
                // before the cell is added.
                table.addCell(cellTmp);
            }
            // A row whose cells object is empty still takes up space as one blank row of
            // heightStart. Otherwise startNewRow closes the row so the next row's cells do not
            // continue it.
            if (null == cells || cells.size() == 0) {
                //空行占位
                addBlankRows(1, table, heightStart);
            } else {
                table.startNewRow();
            }
        }
    }

    /**
     * 动态解析公式
     */
    private void addFormulaCell(Object formula, JSONObject rows, Cell cell, Table table, JSONObject cellInfo, JSONObject cells, String cellIndex, JSONObject row, String key) {
        // The formula is evaluated against all rows, and the result is shown in the cell and
        // written back as the cell's text in cellInfo.
        String value = FunctionAnalysisUtils.evaluateFormula(formula.toString(), rows);
        cell.add(new Paragraph(value));
        table.addCell(cell);
        //更新text的内容
        cellInfo.put("text", value);
        cells.put(cellIndex, cellInfo);
        JSONObject newRow = new JSONObject();
        newRow.put("cells", cells);
        row.put(key, newRow);

    }

    /**
     * 判断单元格是否处于合并单元格的范围内
     *
     * @param merges
     * @param rowIndex
     * @param colIndex
     * @param cellNumbers
     * @return
     */
    private boolean isInMergedRange(Object merges, String rowIndex, Integer colIndex, Integer cellNumbers) {
        //合并单元格占位
        if (null != merges) {
            // Checks every recorded merge. A merge at row r, column c with value [x,y] covers rows
            // r to r+x and columns c to c+y inclusive, so [1,2] at row 4, column 0 covers rows 4–5
            // and columns 0–2. The anchor cell itself also counts as covered. The method returns
            // false when merges is null.
            for (Map.Entry<String, Map<String, Object>> entry : ((Map<String, Map<String, Object>>) merges).entrySet()) {
                //x,行标
                Map<String, Object> rowMerges = entry.getValue();
                String rowIndexMap = entry.getKey();
                for (Map.Entry<String, Object> entry2 : rowMerges.entrySet()) {
                    //y,列标
                    String colIndexMap = entry2.getKey();
                    //合并情况
                    Object merge = entry2.getValue();
                    String mergeRange = substringBetween(merge.toString(), "[", "]");
                    String[] arrCount = mergeRange.split(",");
                    String x = arrCount[0];
                    String y = arrCount[1];
                    int lastRow = Integer.parseInt(rowIndexMap) + Integer.parseInt(x);
                    int lastCol = Integer.parseInt(colIndexMap) + Integer.parseInt(y);
                    //判断哪些放置占位
                    if (Integer.parseInt(rowIndexMap) <= Integer.parseInt(rowIndex) && Integer.parseInt(rowIndex) <= lastRow && Integer.parseInt(colIndexMap) <= colIndex && colIndex <= lastCol) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The width is the column's cols width divided by 1.43 (100 becomes about 69.9 pt), otherwise
     * 100, so a merged cell still gets the width of its first column here. A cell marked rendered
     * gets no height, and neither does a widget cell carrying "virtual", so its image decides. Any
     * other cell gets the row height × 2/3 (30 becomes 20), or 20 when the row has no height but
     * the cell has text.
     */
    public void setCellSize(Cell cell, String cellKey, JSONObject cols, JSONObject cellInfo, Object height, Object value) {
        String widthStr = String.valueOf(cols.get(cellKey));
        //宽度
        if (ValueUtils.isNotEmpty(widthStr)) {
            JSONObject jsonObjectWidth = JSONObject.parseObject(widthStr);
            int width = Integer.valueOf(jsonObjectWidth.get("width").toString());
            cell.setWidth(width / 1.43F);
        } else {
            cell.setWidth(100);
        }

        //挂件标记
        Object elementKey = cellInfo.get("virtual");
        //已渲染的单元格不设置高度
        Object rendered = cellInfo.get("rendered");
        if (null != rendered && ValueUtils.isNotEmpty(rendered.toString())) {
            return;
        }
        if (null == elementKey) {
            //高度统一按照像素
            if (null != height) {
                cell.setHeight(Float.valueOf(height.toString()) * 2 / 3);
            }
            if (null == height && null != value && ValueUtils.isNotEmpty(value.toString())) {
                cell.setHeight(20);
            }
        }
    }

    /**
     * 空行占位
     *
     * @param gap
     * @param table
     * @param heightStart 行高(pt)
     */
    private void addBlankRows(int gap, Table table, float heightStart) {
        // Each blank row is one borderless cell of the given height followed by startNewRow, so it
        // takes a single column yet still gives the row its height.
        for (int i = 0; i < gap; i++) {
            Cell cellTmp = new Cell();
            cellTmp.setHeight(heightStart);
            // 添加边框
            Border blankBorder = Border.NO_BORDER;
            cellTmp.setBorder(blankBorder);
            table.addCell(cellTmp);
            table.startNewRow();
        }
    }

    /**
     * 加载表格，图片，图标值
     *
     * @param value
     * @param cellInfo
     * @param cell
     * @param vKList
     */
    private void fillCellContent(Object value, JSONObject cellInfo, Map styleMap, Cell cell, List<String> vKList, JSONArray imgListArray, JSONArray qrcodeListArray, List echartBase, JSONArray chartListArray, JSONArray barcodeListArray, Document document) {
        //单元格有值，放入单元格
        if (ValueUtils.isNotEmpty(value)) {
            //从json中取出值，部分数据中有空格
            if (ValueUtils.isNotEmpty(value.toString())) {
                // The text is read again from cellInfo rather than taken from value. A date-format
                // style may replace it through formatCellText, and an empty result keeps the raw
                // text.
                String text = cellInfo.getString("text");
                String formattedText = "";
                //获取样式设置值,
                try {
                    formattedText = formatCellText(cellInfo, styleMap, text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //占位空格数
                String blank = text.replaceAll("([ ]*).*", "$1");
                // The regex keeps only the run of leading spaces, so "   abc" gives 3 and adds a
                // tab stop at position 3 to the paragraph.
                int leftBlank = blank.length();
                Paragraph paragraph = new Paragraph();
                if (ValueUtils.isNotEmpty(formattedText)) {
                    paragraph.add(formattedText);
                } else {
                    paragraph.add(text);
                }
                if (leftBlank > 0) {
                    paragraph.addTabStops(new TabStop(leftBlank));
                }
                cell.add(paragraph);
            }
        }
        //如果有图片均属于一个单元格,逻辑分开
        Object elementKey = cellInfo.get("virtual");
        // Widget images are placed only for the first cell that carries a given virtual key. Once
        // drawn, the key goes into vKList, so other cells holding the same key skip it. Each layer
        // list is searched in turn for the layer with that key.
        if (ValueUtils.isNotEmpty(elementKey) && !vKList.contains(elementKey)) {
            //元素key
            //图片
            if (null != imgListArray && imgListArray.size() > 0) {
                addImage(cell, imgListArray, cellInfo, vKList, styleMap, document);
            }
            //二维码
            if (null != qrcodeListArray && qrcodeListArray.size() > 0) {
                addLayerImage(cell, qrcodeListArray, cellInfo, echartBase, vKList);
            }
            //echart
            if (null != chartListArray && chartListArray.size() > 0) {
                addLayerImage(cell, chartListArray, cellInfo, echartBase, vKList);
            }
            //条形码
            if (null != barcodeListArray && barcodeListArray.size() > 0) {
                addLayerImage(cell, barcodeListArray, cellInfo, echartBase, vKList);
            }
        }
    }

    /**
     * 图表、条形码、二维码图层
     *
     * @param cell
     * @param jsonArray
     * @param cellInfo
     * @param layerBase64
     * @param vKList
     */
    private void addLayerImage(Cell cell, JSONArray jsonArray, JSONObject cellInfo, List layerBase64, List vKList) {
        // Finds the layer whose layer_id equals this cell's virtual key and also appears by id in
        // the Base64 list sent with the export. Its PNG data-URL prefix is stripped, and the
        // decoded image is sized from the layer's width divided by 1.43 and its height × 2/3.
        // After the first match the id is recorded in vKList and the method returns, so later
        // lists and layers are not examined.
        String elementKey = cellInfo.getString("virtual");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            //获取图片base64,导出pdf传递过来
            //单元格列宽
            Object widthInfo = jsonObject.get("width");
            String width = String.valueOf(widthInfo);
            //单元格高度
            Object hightInfo = jsonObject.get("height");
            String height = String.valueOf(hightInfo);
            //图层id
            String layer_id = (String) jsonObject.get("layer_id");
            for (int j = 0; j < layerBase64.size(); j++) {
                Map base64Item = (Map) layerBase64.get(j);
                Object id = base64Item.get("id");
                if (layer_id.equals(id.toString()) && elementKey.equals(layer_id)) {
                    //有重绘的url图片
                    String base64Str = (String) base64Item.get("base64");
                    //去掉前缀后解码Base64
                    byte[] imageBytes = ValueUtils.decodeBase64(base64Str.replace("data:image/png;base64,", ""));
                    Image image = new Image(ImageDataFactory.create(imageBytes));
                    image.setWidth(Float.valueOf(width) / 1.43F);
                    image.setHeight(Float.valueOf(height) * 2 / 3);
                    cell.add(image);
                    vKList.add(id);
                    return;
                }
            }
        }
    }

    private void addImage(Cell cell, JSONArray jsonArray, JSONObject cellInfo, List<String> vKList, Map styleMap, Document document) {
        // Handles the image layer that matches this cell's virtual key and has a src. A layer not
        // marked isBackend is downloaded into the cell, gets the cell style's border, marks the
        // key as placed and ends the method. A layer marked isBackend is drawn at a fixed position
        // (0,0) at its raw width and height in points, and the loop goes on. A failed download
        // adds no image.
        byte[] bytesFromURL = new byte[0];
        String elementKey = cellInfo.getString("virtual");
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            //图层id
            String layer_id = (String) jsonObject.get("layer_id");
            //'1'图片起始单元格坐标是从1开始排的，不能从0开始
            int col = Integer.valueOf(String.valueOf(jsonObject.getString("col")));
            col = col - 1;
            //图片src
            String src = String.valueOf(jsonObject.getString("src"));
            if (elementKey.equals(layer_id) && ValueUtils.isNotEmpty(src)) {
                //单元格列宽
                String widthInfo = String.valueOf(jsonObject.getString("width"));
                //单元格高度
                String hightInfo = String.valueOf(jsonObject.getString("height"));
                int x = 0;
                int y = 0;
                // The px suffix, as in "120px", is stripped only when both width and height carry
                // it.
                if (hightInfo.contains("px") && widthInfo.contains("px")) {
                    int height = hightInfo.lastIndexOf("px");
                    hightInfo = hightInfo.substring(0, height);
                    int width = widthInfo.lastIndexOf("px");
                    widthInfo = widthInfo.substring(0, width);
                }
                //单图片,直接填充到单元格
                if (!jsonObject.getBooleanValue("isBackend")) {
                    bytesFromURL = loadImageBytes(src);
                    if (bytesFromURL != null && bytesFromURL.length > 0) { // a picture that cannot be had is left out
                        //根据字节创建图片
                        Image image = new Image(ImageDataFactory.create(bytesFromURL));
                        //设置图片宽度，高度
                        image.setWidth(Float.valueOf(widthInfo) / 1.43F);
                        image.setHeight(Float.valueOf(hightInfo) * 2 / 3);
                        cell.add(image);
                    }
                    // The border is applied even when the download failed, so the cell still shows
                    // its frame.
                    if (cellInfo.containsKey("style")) {
                        //设置边框
                        applyBorder(cell, (JSONObject) styleMap.get(cellInfo.getString("style")));
                    }
                    vKList.add(elementKey);
                    return;
                } else {
                    //放到pdf中（背景图，水印）
                    bytesFromURL = loadImageBytes(src);
                    if (bytesFromURL == null || bytesFromURL.length == 0) {
                        return; // a picture that cannot be had is left out
                    }
                    //绝对位置
                    Image image = new Image(ImageDataFactory.create(bytesFromURL));
                    // Integer.valueOf needs whole numbers here, unlike the Float conversion used
                    // for images placed in cells.
                    image.setFixedPosition(x, y);
                    image.scaleAbsolute(Integer.valueOf(widthInfo), Integer.valueOf(hightInfo));
                    document.add(image);
                }
            }
        }
    }

    /**
     * Returns a new ordered JSONObject with the numeric keys sorted as numbers, so "10" follows
     * "9" rather than "1". Keys that are empty, NaN or len are left out, and any other non-numeric
     * key makes Integer.parseInt throw. A null input gives an empty ordered object, so a row that
     * only sets a height is treated as an empty row.
     */
    private JSONObject sortByNumericKey(JSONObject jn) {
        //1.3 按照行数排序
        //放入结果集合
        List rowsList = new ArrayList();
        //没有cells的行(只设置了行高)按空行处理
        if (jn == null) {
            return new JSONObject(true);
        }
        //按照排序放置数据
        for (String key : jn.keySet()) {
            if (ValueUtils.isNotEmpty(key) && !("NaN").equals(key) && !("len").equals(key)) {
                rowsList.add(Integer.parseInt(key));
            }
        }
        Collections.sort(rowsList);
        JSONArray jsonArray = new JSONArray();
        //jsonObject是有顺序的
        JSONObject jsonObjectNew = new JSONObject(true);
        for (Integer row : (List<Integer>) rowsList) {
            JSONObject jsonObjectRow = jn.getJSONObject(String.valueOf(row));
            jsonArray.add(jsonObjectRow);
            jsonObjectNew.put(String.valueOf(row), jsonObjectRow);
        }
        return jsonObjectNew;
    }

    public static String substringBetween(String str, String startStr, String endStr) {
        // Returns the text between the first startStr and the first endStr, so "[1,2]" gives
        // "1,2". If either delimiter is missing, the result is an empty string.
        int startIndex = str.indexOf(startStr);
        int endIndex = str.indexOf(endStr);
        if (startIndex < 0) {
            return "";
        }
        if (endIndex < 0) {
            return "";
        }
        return str.substring(startIndex, endIndex).substring(startStr.length());
    }

    /**
     * 表格样式设置
     *
     * @param cell
     * @param styleMap
     * @param cellInfo
     */
    public void applyCellStyle(Cell cell, Map styleMap, JSONObject cellInfo) {

        // A style key with no entry in styleMap leaves the cell borderless, and an empty style key
        // changes nothing.
        String styleIndex = cellInfo.getString("style");
        if (ValueUtils.isNotEmpty(styleIndex)) {
            JSONObject styleInfo = (JSONObject) styleMap.get(styleIndex);
            if (null != styleInfo) {
                applyFontAndAlignment(cell, styleInfo);
                applyBorder(cell, styleInfo);
            } else {
                //设置边框
                Border blankBorder = Border.NO_BORDER;
                cell.setBorder(blankBorder);
            }
        }

    }

    /**
     * 字体及其对齐
     *
     * @param cell
     * @param styleInfo
     */
    private void applyFontAndAlignment(Cell cell, JSONObject styleInfo) {
        JSONObject font = (JSONObject) styleInfo.get("font");
        Object underline = styleInfo.get("underline");
        Object strike = styleInfo.get("strike");

        // align and valign are upper-cased into iText enum names, so "center" gives CENTER. The
        // defaults are LEFT and MIDDLE, and a name that is not an enum constant makes valueOf
        // throw IllegalArgumentException.
        if (!styleInfo.containsKey("align")) {
            cell.setTextAlignment(TextAlignment.valueOf("LEFT"));
        } else {
            cell.setTextAlignment(TextAlignment.valueOf(styleInfo.getString("align").toUpperCase()));
        }
        if (!styleInfo.containsKey("valign")) {
            cell.setVerticalAlignment(VerticalAlignment.valueOf("MIDDLE"));
        } else {
            String valign = styleInfo.getString("valign");
            valign = valign.toUpperCase();
            if ("MIDDLE".equals(valign)) {
                valign = "MIDDLE".toUpperCase();
            }
            cell.setVerticalAlignment(VerticalAlignment.valueOf(valign));
        }
        //背景色
        if (styleInfo.containsKey("bgcolor")) {
            String backgroundColor = styleInfo.getString("bgcolor");
            // A #rrggbb colour is split into hex pairs, so #ff8000 gives 255, 128, 0. A colour
            // without # is ignored.
            if (backgroundColor.indexOf("#") != -1) {
                int r = Integer.parseInt(backgroundColor.substring(1, 3), 16);
                int g = Integer.parseInt(backgroundColor.substring(3, 5), 16);
                int b = Integer.parseInt(backgroundColor.substring(5, 7), 16);
                cell.setBackgroundColor(new DeviceRgb(r, g, b));
            }
        }
        if (null != font) {
            if (font.containsKey("italic")) {
                cell.setItalic();
            }
            // The font size is read as a short; without a font object or a size it is 10.
            if (font.containsKey("size")) {
                cell.setFontSize(font.getShort("size"));
            } else {
                cell.setFontSize(10);
            }
            if (font.containsKey("bold")) {
                if (font.getBoolean("bold")) {
                    //加粗
                    cell.setBold();
                }
            }
        } else {
            cell.setFontSize(10);
        }
        // underline and strike must be booleans when present, because they are cast directly.
        if (null != underline && (boolean) underline) {
            //下划线
            cell.setUnderline();
        }
        if (null != strike && (boolean) strike) {
            //删除线
            cell.setLineThrough();
        }
        //字体颜色
        if (null != styleInfo && styleInfo.containsKey("color")) {

            String colorStr = styleInfo.getString("color");
            // Colours of six characters or fewer are ignored, so #fff leaves the default. Longer
            // ones are read either as rgb(r,g,b) with exactly three comma-separated parts, such as
            // rgb(0,128,255), or as #rrggbb.
            if (colorStr.length() > 6) {
                if (colorStr.contains("rgb")) {
                    colorStr = colorStr.replace("rgb", "").replace("(", "").replace(")", "");
                    String[] colors = colorStr.split(",");
                    if (colors.length == 3) {
                        int r = Integer.parseInt(colors[0]);
                        int g = Integer.parseInt(colors[1]);
                        int b = Integer.parseInt(colors[2]);
                        cell.setFontColor(new DeviceRgb(r, g, b));
                    }
                } else if (colorStr.contains("#")) {
                    int r = Integer.parseInt(colorStr.substring(1, 3), 16);
                    int g = Integer.parseInt(colorStr.substring(3, 5), 16);
                    int b = Integer.parseInt(colorStr.substring(5, 7), 16);
                    cell.setFontColor(new DeviceRgb(r, g, b));
                }
            }
        }

    }


    /**
     * 边框设置
     *
     * @param cell
     * @param styleInfo
     */
    private void applyBorder(Cell cell, JSONObject styleInfo) {
        // Without a border entry the cell gets no border at all. Each side is an array whose
        // element 1 is the colour text, and a side with fewer than two elements is cleared. Sides
        // are set one by one, so each may differ from the others.
        if (!styleInfo.containsKey("border")) {
            //设置边框
            Border blankBorder = Border.NO_BORDER;
            cell.setBorder(blankBorder);
            return;
        }
        JSONObject border = styleInfo.getJSONObject("border");
        //四个方位
        JSONArray right = border.getJSONArray("right");
        JSONArray top = border.getJSONArray("top");
        JSONArray left = border.getJSONArray("left");
        JSONArray bottom = border.getJSONArray("bottom");
        if (null != top && top.size() > 1) {
            //上
            cell.setBorderTop(createBorder(top.get(1).toString()));
        } else {
            cell.setBorderTop(Border.NO_BORDER);
        }
        if (null != bottom && bottom.size() > 1) {
            //下
            cell.setBorderBottom(createBorder(bottom.get(1).toString()));
        } else {
            cell.setBorderBottom(Border.NO_BORDER);
        }
        if (null != left && left.size() > 1) {
            //左
            cell.setBorderLeft(createBorder(left.get(1).toString()));
        } else {
            cell.setBorderLeft(Border.NO_BORDER);
        }
        if (null != right && right.size() > 1) {
            //右
            cell.setBorderRight(createBorder(right.get(1).toString()));
        } else {
            cell.setBorderRight(Border.NO_BORDER);
        }
    }

    /**
     * 处理边框颜色
     *
     * @param color
     * @return
     */
    public Border createBorder(String color) {
        // Every border is a solid 0.5 pt line. rgb(r,g,b) needs exactly three parts. A # colour
        // longer than six characters is read as #rrggbb, while a shorter one such as #000 gives
        // black. Any other text, or an rgb value without three parts, returns null.
        SolidBorder solidBorder = null;
        if (color.contains("rgb")) {
            color = color.replace("rgb", "").replace("(", "").replace(")", "");
            String[] colors = color.split(",");
            if (colors.length == 3) {
                int r = Integer.parseInt(colors[0]);
                int g = Integer.parseInt(colors[1]);
                int b = Integer.parseInt(colors[2]);
                Color borderColor = new DeviceRgb(r, g, b);
                solidBorder = new SolidBorder(borderColor, 0.5f);
            }
        } else if (color.contains("#")) {
            if (color.length() > 6) {
                int r = Integer.parseInt(color.substring(1, 3), 16);
                int g = Integer.parseInt(color.substring(3, 5), 16);
                int b = Integer.parseInt(color.substring(5, 7), 16);
                Color borderColor = new DeviceRgb(r, g, b);
                solidBorder = new SolidBorder(borderColor, 0.5f);
            } else {
                int r = Integer.parseInt("00", 16);
                int g = Integer.parseInt("00", 16);
                int b = Integer.parseInt("00", 16);
                Color borderColor = new DeviceRgb(r, g, b);
                solidBorder = new SolidBorder(borderColor, 0.5f);
            }
        }
        return solidBorder;
    }

    /**
     * 单元格数据格式化，未能按日期格式化时返回空串
     *
     * @param cellInfo
     * @param styleMap
     * @param text
     * @return
     */
    public String formatCellText(JSONObject cellInfo, Map styleMap, String text) throws Exception {
        // Returns non-empty text only when the cell's style is present, is not the text "null",
        // has a format for which CellImageUtil.getDateFormat gives a pattern, and the text parses
        // as a date. Every other case, including a formatting failure, returns an empty string,
        // which the caller takes to mean the raw text should be used.
        String style = cellInfo.getString("style");
        JSONObject styleObject = (JSONObject) styleMap.get(style);
        if (null != styleObject && style != null && !"null".equals(style)) {
            Object format = styleObject.get("format");
            if (null != format) {
                String formatStr = format.toString();
                SimpleDateFormat simpleDateFormat = CellImageUtil.getDateFormat(formatStr);
                //日期类型
                if (null != simpleDateFormat && ValueUtils.isNotEmpty(text)) {
                    Date date = CellImageUtil.parseDate(text);
                    if (null != date) {
                        try {
                            String formatted = simpleDateFormat.format(date);
                            LOG.debug("日期格式化之后的文本：" + formatted);
                            return formatted;
                        } catch (Exception e) {
                            //日期格式不正确
                            LOG.debug("日期格式不正确：" + e.getMessage());
                            return "";
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * 获取图片数据
     *
     * @param http_url
     */
    public byte[] loadImageBytes(String http_url) {
        // Starts with an empty array and keeps it whenever a step fails, and callers take an empty
        // result as "leave the image out". A URL containing https goes through
        // HttpsUtils.httpsGet. Any other URL goes through HttpURLConnection with a 50-second
        // connect timeout. A malformed URL leaves url null, and the exception that follows is
        // caught, again giving an empty array.
        URL url = null;
        byte[] bytesFromURL = new byte[0];
        try {
            url = new URL(http_url);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        if (http_url.contains("https")) {
            try {
                bytesFromURL = HttpsUtils.httpsGet(http_url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //设置超时间为50秒
                conn.setConnectTimeout(50 * 1000);
                //得到输入流
                InputStream inputStream = null;
                conn.setRequestMethod("GET");
                inputStream = conn.getInputStream();
                bytesFromURL = readStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytesFromURL;
    }

    /**
     * 从输入流中获取字节数组
     *
     * @param inputStream
     * @return
     * @throws Exception
     */
    private static byte[] readStream(InputStream inputStream) throws Exception {
        // Copies the stream in 1024-byte chunks until read returns -1. The input stream is closed
        // in finally even when a read fails, and that exception still reaches the caller.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        //创建一个Buffer字符串
        byte[] buffer = new byte[1024];
        //每次读取的字符串长度，如果为-1，代表全部读取完毕
        int len = 0;
        //使用一个输入流从buffer里把数据读取出来
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                //用输出流往buffer里写入数据，中间参数代表从哪个位置开始读，len代表读取的长度
                bos.write(buffer, 0, len);
            }
        } finally {
            //关闭输入流(读取失败时也关闭)
            inputStream.close();
        }
        //把输出流转换成字节数组
        return bos.toByteArray();
    }

    /**
     * 条形码，和二维码,虚拟dom
     *
     * @return
     */
    private void addCodeImage(Cell cell, Map<String, Object> info) {
        // Turns the cell text into image bytes. For img, the text is a URL fetched through
        // loadImageBytes; otherwise CodeImageGenerator draws the bar code or QR code at the width
        // and height truncated to whole numbers. Width defaults to 60 and height to 20 when
        // absent. The image is then sized with the same /1.43 and ×2/3 conversions as cells, so 60
        // × 20 ends up about 42 × 13.3 pt. Empty text adds nothing.
        byte[] bytesFromURL = new byte[0];
        String value = info.get("text").toString();
        String display = info.get("display").toString();
        Object width = info.get("width");
        Object height = info.get("height");
        if (ValueUtils.isNotEmpty(value)) {
            if (null == width) {
                width = 60;
            }
            if (null == height) {
                height = 20;
            }
            if ("img".equals(display)) {
                //图片
                bytesFromURL = loadImageBytes(value);
            } else {
                //使用条形码工具
                float wi = Float.valueOf(String.valueOf(width));
                float he = Float.valueOf(String.valueOf(height));
                bytesFromURL = CodeImageGenerator.generate(value, display, Integer.valueOf((int) wi), Integer.valueOf((int) he));
            }
            if (bytesFromURL == null || bytesFromURL.length == 0) {
                return; // a picture that cannot be had (failed fetch) is left out, as in the Excel export
            }
            Image image = new Image(ImageDataFactory.create(bytesFromURL));
            //设置图片宽度，高度
            image.setWidth(Float.valueOf((width.toString())) / 1.43F);
            image.setHeight(Float.valueOf(height.toString()) * 2 / 3);
            cell.add(image);
        }
    }

    /**
     * 判斷是否是挂件有值
     *
     * @param widgetDes
     * @param cellInfo
     * @return
     */
    private boolean hasWidget(List widgetDes, JSONObject cellInfo) {
        //是挂件
        Object elementKey = cellInfo.getString("virtual");
        for (int i = 0; i < widgetDes.size(); i++) {
            if (elementKey.equals((String) ((Map) widgetDes.get(i)).get("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取合并单元格的长度
     *
     * @param offsetStart
     * @param endNum
     * @param widths
     * @return
     */
    private Object sumColumnWidths(int offsetStart, int endNum, JSONObject widths) {
        // Adds the widths of columns offsetStart to endNum inclusive, each divided by 1.43, and
        // counts 100 for a column whose entry parses to nothing or to an empty object. Columns 100
        // and 143 wide sum to about 69.9 + 100 = 169.9. An empty range returns 0.
        float width = 0;
        for (int i = offsetStart; i <= endNum; i++) {
            JSONObject jsonObjectWidth = JSONObject.parseObject(String.valueOf(widths.get(i)));
            int colWidth = 0;
            if (null != jsonObjectWidth && jsonObjectWidth.size() > 0) {
                colWidth = Integer.parseInt((jsonObjectWidth.get("width").toString()));
                width += colWidth / 1.43F;
            } else {
                width += 100;
            }
        }
        return width;
    }

    /**
     * 放置背景图片
     *
     * @param document
     * @param jsonObject
     * @param pageSize
     */
    private void addBackground(Document document, JSONObject jsonObject, PageSize pageSize) {
        // Downloads the image at the background's path and stretches it over the whole page from
        // the bottom-left origin, without keeping its aspect ratio. A failed download adds
        // nothing.
        String imagePath = jsonObject.getString("path");
        byte[] bytesFromURL = loadImageBytes(imagePath);
        if (bytesFromURL == null || bytesFromURL.length == 0) {
            return; // a background that cannot be had is left out, as in the Excel export
        }
        Image image = new Image(ImageDataFactory.create(bytesFromURL));
        //绝对位置
        image.setFixedPosition(0, 0);
        image.scaleAbsolute(pageSize.getWidth(), pageSize.getHeight());
        document.add(image);
    }
}
