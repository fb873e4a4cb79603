/*
 * Exports designer reports to .xlsx through IJmReportExportExcel and checks the saved workbook
 * with Apache POI. Each test builds a report JSON and stores it with the report helper. It adds
 * datasets or upload files as needed, and export then writes the streamed workbook to
 * target/excel-export and reopens it, so merges, styles, formatted values, picture anchors and
 * sheet counts can be read back. Tests that change the shared config (page size, export pattern)
 * restore the old value in a finally block, so later tests see it unchanged.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ExcelExportTest extends ReportTestData {
    /**
     * The exporter under test; uploadConfig gives the upload folder in which picture cells, layers
     * and backgrounds find files by name.
     */
    @Autowired
    IJmReportExportExcel exporter;
    @Autowired
    JmReportUploadConfig uploadConfig;

    /** a report with the whole designer json (single quotes for double) */
    private String report(String json) {
        // Starts from a stored report with an empty "{}" JSON, then swaps in the given JSON. Every
        // single quote becomes a double quote, so the JSON text cannot itself hold an apostrophe.
        JimuReport report = service.getById(report("导出", "{}", null));
        report.setJsonStr(json.replace('\'', '"'));
        // excelCreate saves the changed report, and its id is what exportExcel takes.
        return service.excelCreate(report).getId();
    }

    /** exports, writes the .xlsx to target/excel-export and reads it back */
    private XSSFWorkbook export(String id, List<Map<String, Object>> echartBase) throws Exception {
        // The export returns a map whose "name" is the report name plus .xlsx and whose "workbook"
        // is a streaming SXSSFWorkbook.
        Map<String, Object> result = exporter.exportExcel(id, new JSONObject(), echartBase);
        assertEquals("导出.xlsx", result.get("name"));
        SXSSFWorkbook workbook = (SXSSFWorkbook) result.get("workbook");
        File file = new File("target/excel-export/" + id + ".xlsx");
        file.getParentFile().mkdirs();
        // An SXSSFWorkbook keeps only a window of rows in memory, so the test writes it out and
        // reads the file back as an XSSFWorkbook to inspect every row.
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        // dispose removes the temporary files the streaming workbook kept on disk, so it must come
        // after write.
        workbook.dispose();
        return new XSSFWorkbook(new FileInputStream(file));
    }

    private static byte[] png(int rgb) throws Exception {
        // Only pixel (0,0) gets the given colour, which is enough to make PNGs of different
        // colours differ; the rest stays black.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** picture anchors as "col1,row1-col2,row2" */
    private static List<String> pictures(XSSFSheet sheet) {
        List<String> anchors = new ArrayList<>();
        // Only XSSFPicture shapes are listed, in drawing order, and anchors are zero-based, so
        // "2,0-3,1" covers column C of the first row only. Callers check for a null drawing first
        // when a sheet may have none.
        for (XSSFShape shape : sheet.getDrawingPatriarch().getShapes()) {
            if (shape instanceof XSSFPicture) {
                XSSFClientAnchor a = (XSSFClientAnchor) shape.getAnchor();
                anchors.add(a.getCol1() + "," + a.getRow1() + "-" + a.getCol2() + "," + a.getRow2());
            }
        }
        return anchors;
    }

    private static String shown(XSSFSheet sheet, int row, int col) {
        // DataFormatter applies the cell's own number format, so this is the text Excel would
        // show; e.g. 0.256 under a one-decimal percent format gives 25.6%.
        return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(col));
    }

    @Test
    void reportWithoutPagedDatasetIsOneStyledSheet() throws Exception {
        String id = report("""
                {'rows':{'0':{'cells':{'0':{'text':'标题','style':0,'merge':[0,2]}},'height':40},
                 '1':{'cells':{'0':{'text':'${ds.name}','style':1},'1':{'text':'${ds.amount}','style':2},
                  '2':{'text':'0.256','style':3,'decimalPlaces':1},'3':{'text':'1234.5','style':4,'decimalPlaces':2},
                  '4':{'text':'2024-03-05 10:20:30','style':5},'5':{'text':'12.5','display':'number'},'6':{'text':'20','style':2}}},'len':100},
                 'cols':{'0':{'width':150},'len':26},'merges':['A1:C1'],
                 'styles':[{'align':'center','font':{'bold':true,'size':14},'bgcolor':'#ffff00','color':'#ff0000',
                   'border':{'top':['thin','#0000ff'],'bottom':['thin','#0000ff'],'left':['thin','#0000ff'],'right':['thin','#0000ff']}},
                  {'align':'right','valign':'top','font':{'italic':true}},{'format':'number'},{'format':'percent'},{'format':'rmb'},{'format':'date'}]}
                """);
        sqlDataset(id, "ds", "select * from demo_order order by id");

        XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
        // Only the title's A1:C1 merge exists, and the 40-high title row comes out as 30.5 points.
        assertEquals(Collections.singletonList(CellRangeAddress.valueOf("A1:C1")), sheet.getMergedRegions());
        // A designer width of 150 becomes 150 * 35 = 5250 POI width units.
        assertEquals(150 * 35, sheet.getColumnWidth(0));
        assertEquals(30.5f, sheet.getRow(0).getHeightInPoints());
        // Style 0 carries a bold 14-point red font, a yellow fill, centre alignment and thin blue
        // borders. Colours read back as ARGB hex with an opaque FF prefix, so #ff0000 becomes
        // FFFF0000.
        XSSFCellStyle title = sheet.getRow(0).getCell(0).getCellStyle();
        XSSFFont font = title.getFont();
        assertTrue(font.getBold());
        assertEquals(14, font.getFontHeightInPoints());
        assertEquals("FFFF0000", font.getXSSFColor().getARGBHex());
        assertEquals("FFFFFF00", title.getFillForegroundXSSFColor().getARGBHex());
        assertEquals(HorizontalAlignment.CENTER, title.getAlignment());
        assertEquals(BorderStyle.THIN, title.getBorderTop());
        assertEquals("FF0000FF", title.getTopBorderXSSFColor().getARGBHex());
        // C1, the last cell of the merge, also carries the thin right border.
        assertEquals(BorderStyle.THIN, sheet.getRow(0).getCell(2).getCellStyle().getBorderRight());
        assertTrue(sheet.getRow(1).getCell(0).getCellStyle().getFont().getItalic());

        // Row 2 holds the first demo_order row and the format styles: amount 10.5 as a number,
        // 0.256 at one decimal as 25.6%, 1234.5 in rmb as ￥1,234.50, the date text as 2024/03/05,
        // a display:number cell and a number-styled 20.
        assertEquals("张三", shown(sheet, 1, 0));
        assertEquals("10.5", shown(sheet, 1, 1));
        assertEquals("25.6%", shown(sheet, 1, 2));
        assertEquals("￥1,234.50", shown(sheet, 1, 3));
        assertEquals("2024/03/05", shown(sheet, 1, 4));
        assertEquals("12.5", shown(sheet, 1, 5));
        assertEquals("20", shown(sheet, 1, 6));
        // Every formatted cell except the name and the date must be written as a numeric cell, not
        // as text that only looks like a number.
        for (int col : new int[] {1, 2, 3, 5, 6}) {
            assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(col).getCellType());
        }
    }

    @Test
    void pagedDatasetGivesOneSheetAPage() throws Exception {
        String id = report("{'rows':{'0':{'cells':{'0':{'text':'${pg.name}'},'1':{'text':'${ds.name}'}}},'len':100},'cols':{'len':26},'styles':[]}");
        // The entity from the dataset helper is made paged before dbDao.insert stores it. With
        // page size 2 the pg dataset splits its rows over sheets.
        JmReportDb paged = dataset(id, "pg", "0");
        paged.setIsPage("1");
        paged.setDbDynSql("select * from demo_order order by id");
        dbDao.insert(paged);
        sqlDataset(id, "ds", "select * from demo_order order by id desc");
        // The page size lives in the shared config, so the old value is kept here and restored in
        // finally.
        Integer pageSize = config.getPageSizeNumber();
        config.setPageSizeNumber(2);
        try (XSSFWorkbook workbook = export(id, new ArrayList<>())) {
            // Pages of at most two rows give two sheets. The second sheet starts with 王五 from pg,
            // and the unpaged ds, ordered by id descending, also shows 王五 there.
            assertEquals(2, workbook.getNumberOfSheets());
            assertEquals("张三", shown(workbook.getSheetAt(0), 0, 0));
            assertEquals("王五", shown(workbook.getSheetAt(1), 0, 0));
            assertEquals("王五", shown(workbook.getSheetAt(1), 0, 1));
        } finally {
            config.setPageSizeNumber(pageSize);
        }
    }

    /** A1:B2 slanted header, C1 bar code, D1 QR code, E1 uploaded picture; layers: picture at A4, chart at D9, background */
    private String pictureReport() throws Exception {
        // Writes pic.png into the upload folder so that the picture cell, the picture layer and
        // the background, which all name it by file name, can be found.
        new File(uploadConfig.getPath().getUpload()).mkdirs();
        java.nio.file.Files.write(new File(uploadConfig.getPath().getUpload(), "pic.png").toPath(), png(0xff0000));
        return report("""
                {'rows':{'0':{'cells':{'0':{'text':'项目|名称','lineStart':'lefttop','merge':[1,1]},'2':{'text':'ABC123','display':'barcode'},
                   '3':{'text':'二维码内容','display':'qrcode'},'4':{'text':'pic.png','display':'img'}},'height':60},'len':100},
                 'cols':{'0':{'width':120},'1':{'width':120},'2':{'width':160},'3':{'width':100},'len':26},'styles':[],
                 'imgList':[{'layer_id':'img1','src':'pic.png','width':'200px','height':'100px','row':3,'col':0}],
                 'chartList':[{'layer_id':'ch1','width':300,'height':200,'row':8,'col':3}],
                 'background':{'path':'pic.png','width':100,'height':100}}
                """);
    }

    @Test
    void codesPicturesChartsAndSlantedHeaderAreDrawn() throws Exception {
        Map<String, Object> chart = new HashMap<>();
        chart.put("id", "ch1");
        // The chart arrives as a data URL keyed by the chartList layer_id ch1, as the browser
        // would send it.
        chart.put("base64", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(0x0080ff)));
        XSSFSheet sheet = export(pictureReport(), Collections.singletonList(chart)).getSheetAt(0);

        // slanted header as a picture over the merge, bar code, QR code and picture cells, picture layer 100px ≈ 4 rows, chart 200px = 8 rows
        assertEquals(List.of("0,0-2,2", "0,3-2,7", "3,8-6,16", "2,0-3,1", "3,0-4,1", "4,0-5,1"), pictures(sheet));
        // A1 shows no text because the slanted header is drawn as a picture instead.
        assertEquals("", shown(sheet, 0, 0));
        for (XSSFShape shape : sheet.getDrawingPatriarch().getShapes()) {
            // Each drawn picture must decode as an image, so no shape holds empty or broken bytes.
            assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(((XSSFPicture) shape).getPictureData().getData())));
        }
        // The background is stored as the sheet's own picture relationship. INTERNAL target mode
        // means the image is embedded in the package rather than linked.
        String background = sheet.getCTWorksheet().getPicture().getId();
        assertEquals(TargetMode.INTERNAL, sheet.getPackagePart().getRelationship(background).getTargetMode());

        // a 60px chart above three 80px rows covers row 2 alone, not rows 2 to -2
        String tallRows = report("{'rows':{'1':{'cells':{'0':{'text':'a'}},'height':80},'2':{'cells':{'0':{'text':'b'}},'height':80},"
                + "'3':{'cells':{'0':{'text':'c'}},'height':80},'len':100},'cols':{'len':26},'styles':[],"
                + "'chartList':[{'layer_id':'ch1','width':100,'height':60,'row':1,'col':0}]}");
        assertEquals(List.of("0,1-1,2"), pictures(export(tallRows, Collections.singletonList(chart)).getSheetAt(0)));
    }

    @Test
    void plainWorkbookModeDrawsTheSlantedHeaderAsLines() throws Exception {
        String id = pictureReport();
        // "primary" selects the plain workbook mode; the shared config is reset to null in
        // finally.
        config.setExportExcelPattern("primary");
        try {
            XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
            String header = shown(sheet, 0, 0);
            // Here the header becomes cell text holding the two halves of 项目|名称 in reverse order,
            // and lines drawn as simple shapes replace the picture.
            assertTrue(header.trim().startsWith("名称") && header.endsWith("项目"), header);
            assertTrue(sheet.getDrawingPatriarch().getShapes().stream().anyMatch(s -> s instanceof XSSFSimpleShape));
            // No chart anchor appears because no chart image was passed, and there is no header
            // picture, which leaves the layer and the three cell pictures.
            assertEquals(List.of("0,3-2,7", "2,0-3,1", "3,0-4,1", "4,0-5,1"), pictures(sheet));
        } finally {
            config.setExportExcelPattern(null);
        }
    }

    @Test
    void twoSlantedHeadersInOneRowAreBothDrawn() throws Exception {
        String id = report("{'rows':{'0':{'cells':{'0':{'text':'项目|名称','lineStart':'lefttop'},'1':{'text':'月份|地区','lineStart':'lefttop'}},"
                + "'height':60},'len':100},'cols':{'0':{'width':120},'1':{'width':120},'len':26},'styles':[]}");
        XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
        // Each slanted header gets its own picture within its own cell, A1 and B1.
        assertEquals(List.of("0,0-1,1", "1,0-2,1"), pictures(sheet));
        assertEquals("", shown(sheet, 0, 1));
    }

    @Test
    void nullStylesAndUnreadableColoursAreSkipped() throws Exception {
        String id = report("{'rows':{'0':{'cells':{'0':{'text':'a','style':1},'1':{'text':'b','style':2}}},'len':100},'cols':{'len':26},"
                + "'styles':[null,{'bgcolor':''},{'bgcolor':'#ff0000'}]}");
        XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
        // A null style entry and an empty bgcolor both give no fill instead of failing the export,
        // while the readable #ff0000 still applies.
        assertEquals(FillPatternType.NO_FILL, sheet.getRow(0).getCell(0).getCellStyle().getFillPattern());
        assertEquals("FFFF0000", sheet.getRow(0).getCell(1).getCellStyle().getFillForegroundXSSFColor().getARGBHex());
    }

    @Test
    void aLoneSignInANumberFormatIsText() throws Exception {
        String id = report("{'rows':{'0':{'cells':{'0':{'text':'-','style':0},'1':{'text':'+','style':1},'2':{'text':'-','style':2},"
                + "'3':{'text':'-1.5','style':0}}},'len':100},'cols':{'len':26},'styles':[{'format':'number'},{'format':'percent'},{'format':'rmb'}]}");
        XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
        // A sign on its own under number, percent or rmb stays text, while -1.5 under the number
        // format is stored as a number.
        assertEquals(List.of("-", "+", "-"), List.of(shown(sheet, 0, 0), shown(sheet, 0, 1), shown(sheet, 0, 2)));
        assertEquals(-1.5, sheet.getRow(0).getCell(3).getNumericCellValue());
    }

    @Test
    void anEmptyMergeIsNoMerge() throws Exception {
        String id = report("{'rows':{'0':{'cells':{'0':{'text':'a','merge':''},'1':{'text':'b','merge':[0,1]}}},'len':100},"
                + "'cols':{'len':26},'styles':[]}");
        XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
        // A merge of '' is ignored, which leaves A1 unmerged with its text, while [0,1] on B1
        // merges B1:C1.
        assertEquals(Collections.singletonList(CellRangeAddress.valueOf("B1:C1")), sheet.getMergedRegions());
        assertEquals("a", shown(sheet, 0, 0));
    }

    @Test
    void anOverlappingMergeIsDroppedAndTheSheetGoesOn() throws Exception {
        String id = report("{'rows':{'0':{'cells':{'0':{'text':'a','merge':[1,1]},'1':{'text':'b','merge':[0,1]},'3':{'text':'c'}}},'len':100},"
                + "'cols':{'len':26},'styles':[]}");
        XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
        // A1's [1,1] merges A1:B2 first. B1's [0,1] would overlap it, so only that merge is
        // dropped, and later cells such as D1 are still written.
        assertEquals(Collections.singletonList(CellRangeAddress.valueOf("A1:B2")), sheet.getMergedRegions());
        assertEquals("c", shown(sheet, 0, 3));
    }

    @Test
    void aMissingPictureOrOneOutsideTheUploadFolderIsLeftOut() throws Exception {
        new File(uploadConfig.getPath().getUpload()).mkdirs();
        java.nio.file.Files.write(new File(uploadConfig.getPath().getUpload(), "pic.png").toPath(), png(0xff0000));
        new File("target/outside.png").createNewFile();
        String id = report("{'rows':{'0':{'cells':{'0':{'text':'no-such.png','display':'img'},'1':{'text':'../outside.png','display':'img'},"
                + "'2':{'text':'pic.png','display':'img'},'3':{'text':'c'}}},'len':100},'cols':{'len':26},'styles':[]}");
        XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
        // The missing name and the ../outside.png path, which leaves the upload folder, both give
        // no picture. Only pic.png in column C is drawn, and D1 still gets its text.
        assertEquals(Collections.singletonList("2,0-3,1"), pictures(sheet));
        assertEquals("c", shown(sheet, 0, 3));
    }

    /** a picture from an HTTPS server whose self-signed certificate the JDK does not trust is left out */
    @Test
    void aPictureFromAnUntrustedHttpsServerIsLeftOut() throws Exception {
        File store = new File("target/self-signed.p12");
        store.delete();
        // keytool makes a fresh self-signed RSA key pair for localhost in a PKCS12 store. The old
        // store is deleted first so keytool starts from an empty file, and exit code 0 confirms it
        // worked.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-keystore", store.getPath(), "-storepass", "secret", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost")
                .inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, since the server just presents its certificate; null trust
        // managers and a null random source take the JDK defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 on the loopback address takes any free port, which is read back below to build
        // the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        byte[] picture = png(0xff0000);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        try {
            String url = "https://localhost:" + server.getAddress().getPort() + "/pic.png";
            String id = report("{'rows':{'0':{'cells':{'0':{'text':'" + url + "','display':'img'},'1':{'text':'c'}}},'len':100},'cols':{'len':26},'styles':[]}");
            XSSFSheet sheet = export(id, new ArrayList<>()).getSheetAt(0);
            // With nothing drawn the sheet may have no drawing at all, hence the null check before
            // pictures. Either way the next cell still holds its text.
            assertTrue(sheet.getDrawingPatriarch() == null || pictures(sheet).isEmpty());
            assertEquals("c", shown(sheet, 0, 1));
        } finally {
            server.stop(0);
        }
    }
}
