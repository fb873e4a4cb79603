/*
 * Builds one small spreadsheet through POI's common Workbook interface, writes it in both the xlsx
 * and xls formats, and uploads the bytes to the service's importExcel. The returned map is turned
 * into fastjson objects so the checks can walk rows → cells → column index. Each cell's "style"
 * number is an index into the shared "styles" array. Both tests share one set of expectations, so
 * a difference between the two formats shows up as only one of them failing.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class ImportExcelTest extends ReportTestData {

    /** A1 merged over A1:B1 (bold, centred, borders, red on yellow), C1 blank in that style, A2 0.1, B2 12.5 as 0.00, C2 a date, D2 TRUE, E2 the date as yyyy-mm-dd */
    private static byte[] workbook(Workbook wb) throws Exception {
        // The same steps fill either workbook type, so both tests get identical content. The
        // caller picks the format only by which Workbook instance it passes in.
        Sheet sheet = wb.createSheet("s");
        CellStyle title = wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        bold.setColor(IndexedColors.RED.getIndex());
        title.setFont(bold);
        title.setAlignment(HorizontalAlignment.CENTER);
        title.setBorderTop(BorderStyle.THIN);
        title.setBorderBottom(BorderStyle.THIN);
        title.setBorderLeft(BorderStyle.THIN);
        title.setBorderRight(BorderStyle.THIN);
        title.setTopBorderColor(IndexedColors.BLUE.getIndex());
        title.setLeftBorderColor(IndexedColors.RED.getIndex());
        title.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        title.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Row first = sheet.createRow(0);
        first.createCell(0).setCellValue("标题");
        first.getCell(0).setCellStyle(title);
        // B1 gets the title style before the merge, so the merged area A1:B1 is styled across its
        // whole width. The importer must report that area as merge [0,1] on A1 and as "A1:B1" in
        // merges.
        first.createCell(1).setCellStyle(title);
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
        // C1 has a style but no value. The checks expect its style index to be exactly one past
        // A1's, so the importer gives it its own entry in styles.
        first.createCell(2).setCellStyle(title);
        Row second = sheet.createRow(1);
        second.createCell(0).setCellValue(0.1);
        CellStyle twoDigits = wb.createCellStyle();
        // The cell is shown as "12.50", but the expected imported text is "12.5", the raw value
        // rather than the displayed one.
        twoDigits.setDataFormat(wb.createDataFormat().getFormat("0.00"));
        second.createCell(1).setCellValue(12.5);
        second.getCell(1).setCellStyle(twoDigits);
        CellStyle date = wb.createCellStyle();
        // This slash pattern is expected to come back as zero-padded slash text, with the style's
        // format set to "date". The yyyy-mm-dd cell in column E is expected in dashed form.
        date.setDataFormat(wb.createDataFormat().getFormat("yyyy/m/d;@"));
        Calendar day = Calendar.getInstance();
        // set() leaves the current milliseconds in place, so the time is not exactly midnight. The
        // checks only compare day-level text, so this does not matter.
        day.set(2024, Calendar.MARCH, 5, 0, 0, 0);
        second.createCell(2).setCellValue(day.getTime());
        second.getCell(2).setCellStyle(date);
        second.createCell(3).setCellValue(true);
        CellStyle isoDate = wb.createCellStyle();
        isoDate.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
        second.createCell(4).setCellValue(day.getTime());
        second.getCell(4).setCellStyle(isoDate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /**
     * Follows rows.<row>.cells.<col>. A column missing from an existing row gives null, but a
     * missing row throws a NullPointerException.
     */
    private static JSONObject cell(JSONObject json, int row, int col) {
        return json.getJSONObject("rows").getJSONObject(String.valueOf(row)).getJSONObject("cells").getJSONObject(String.valueOf(col));
    }

    private void assertImported(String file, byte[] bytes) throws Exception {
        // The upload has a null content type, so the importer can tell the format only from the
        // file name's extension and the bytes.
        Map result = service.importExcel(new MockMultipartFile("file", file, null, bytes));
        // Serialising and parsing again turns whatever map and list types the service returns into
        // JSONObject and JSONArray, so the nested getters below work.
        JSONObject json = JSON.parseObject(JSON.toJSONString(result));
        List<Object> styles = json.getJSONArray("styles");
        JSONObject title = cell(json, 0, 0);
        assertEquals("标题", title.getString("text"));
        assertEquals("[0,1]", title.getString("merge"));
        assertEquals(List.of("A1:B1"), json.getJSONArray("merges"));
        JSONObject titleStyle = (JSONObject) styles.get(title.getIntValue("style"));
        assertEquals("center", titleStyle.getString("align"));
        assertTrue(titleStyle.getJSONObject("font").getBooleanValue("bold"));
        JSONObject border = titleStyle.getJSONObject("border");
        // All four sides must be present. Each side is an array whose second element is the colour
        // as #RRGGBB, for example blue top → "#0000FF".
        assertEquals(4, border.size());
        assertEquals("#0000FF", border.getJSONArray("top").getString(1));
        assertEquals("#FF0000", border.getJSONArray("left").getString(1));
        assertEquals("#FF0000", titleStyle.getString("color"));
        assertEquals(title.getIntValue("style") + 1, cell(json, 0, 2).getIntValue("style"));
        assertEquals("0.1", cell(json, 1, 0).getString("text"));
        assertEquals("12.5", cell(json, 1, 1).getString("text"));
        assertEquals("2024/03/05", cell(json, 1, 2).getString("text"));
        assertEquals("date", ((JSONObject) styles.get(cell(json, 1, 2).getIntValue("style"))).getString("format"));
        assertEquals("2024-03-05", cell(json, 1, 4).getString("text"));
        // Lower-cased so that either TRUE or true passes.
        assertEquals("true", cell(json, 1, 3).getString("text").toLowerCase());
        // Column D, which holds the boolean, must have an entry in cols.
        assertTrue(json.getJSONObject("cols").containsKey("3"));
    }

    @Test
    void xlsxBecomesDesignerJson() throws Exception {
        assertImported("a.xlsx", workbook(new XSSFWorkbook()));
    }

    @Test
    void xlsBecomesDesignerJson() throws Exception {
        assertImported("a.xls", workbook(new HSSFWorkbook()));
    }
}
