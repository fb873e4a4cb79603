/*
 * Exports a report to PDF in three ways and reads the output back with the OpenPDF parser.
 * exportPdf(response, report, list) gives the table form and exportPdf(report, charts, dpi) the
 * paged form, both as base64 under "file". The four-argument variant writes the paged PDF to a
 * servlet response. Each test stores a report JSON, fills it through shown(), exports it and
 * checks text, word positions or picture placement matrices on chosen pages. Picture URLs point at
 * the class-wide server, which must be running before any report JSON is built.
 */
package org.jeecg.modules.jmreport.desreport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.FinalText;
import com.lowagie.text.pdf.parser.ParsedText;
import com.lowagie.text.pdf.parser.ParsedTextImpl;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.lowagie.text.pdf.parser.TextAssembler;
import com.lowagie.text.pdf.parser.Word;
import com.sun.net.httpserver.HttpServer;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The three PDF exports of a report filled by show(); its pictures come from a loopback HTTP
 * server, its charts as base64 from the browser.
 */
class ExportPdfTest extends ReportTestData {
    /**
     * A thin black border on all four sides, spliced into a style as raw JSON.
     */
    private static final String BORDER = "{\"top\":[\"thin\",\"#000\"],\"bottom\":[\"thin\",\"#000\"],\"left\":[\"thin\",\"#000\"],\"right\":[\"thin\",\"#000\"]}";
    /** a picture drawn in a page's content: width, height, x, y */
    private static final Pattern PICTURE = Pattern.compile("([-\\d.]+) 0 0 ([-\\d.]+) ([-\\d.]+) ([-\\d.]+) cm\\s*/\\w+ Do");
    static HttpServer images;

    @Autowired
    IJmReportExportPdf exporter;

    @BeforeAll
    static void serveImages() throws Exception {
        // Every path serves the same 80 x 40 orange PNG, whatever file name the report asks for.
        byte[] png = png(Color.ORANGE, 80, 40);
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        // HttpServer picks the longest matching context, so any path under /missing answers 404
        // with no body (length -1).
        images.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        images.start();
    }

    @AfterAll
    static void stopImages() {
        images.stop(0);
    }

    /**
     * Fills the whole image with one colour, so only its pixel size matters to the tests.
     */
    static byte[] png(Color color, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static JSONObject chart(String id, int width, int height) throws Exception {
        JSONObject chart = new JSONObject();
        chart.put("id", id);
        // The base64 carries a data URL prefix as the browser sends it, and the id matches a
        // layer_id in chartList or imgList.
        chart.put("base64", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(Color.BLUE, width, height)));
        return chart;
    }

    /** stores the report JSON and returns it filled by show() */
    JimuReport shown(String json) {
        // The name 销售报表 becomes the PDF file name 销售报表.pdf.
        JimuReport report = new JimuReport();
        report.setName("销售报表");
        report.setCode("20260101120000");
        report.setTemplate(0);
        report.setViewCount(0L);
        report.setJsonStr(json);
        String id = service.excelCreate(report).getId();
        // The ds dataset must exist before show() so that ${ds.name} and ${ds.amount} get filled.
        sqlDataset(id, "ds", "select * from demo_order order by id");
        // show() returns the report with its JSON expanded from the dataset, which is what the
        // exporters take.
        return service.show(id, "{}", null).getResult();
    }

    /**
     * title merged over four columns, styled header, data and formula cells, a bar code, a QR
     * code, a picture cell, a picture and a chart layer on row 4, then numbered rows up to 69 with
     * a second chart on row 50; a picture background
     */
    JimuReport salesReport() {
        String url = "http://127.0.0.1:" + images.getAddress().getPort();
        // Row 3 holds the codes and a picture cell whose URL the server answers, and row 4's
        // virtual cells hold the chart1 and img1 layers. The QR cell's config 0 has the same key
        // as the 70 x 70 displayConfig entry.
        StringBuilder rows = new StringBuilder("{"
                + "\"0\":{\"cells\":{\"0\":{\"text\":\"销售报表 Sales Report\",\"style\":0,\"merge\":[0,3]}},\"height\":40},"
                + "\"1\":{\"cells\":{\"0\":{\"text\":\"姓名\",\"style\":1},\"1\":{\"text\":\"金额\",\"style\":1},\"2\":{\"text\":\"双倍\",\"style\":1},\"3\":{\"text\":\"合计\",\"style\":1}}},"
                + "\"2\":{\"cells\":{\"0\":{\"text\":\"${ds.name}\",\"style\":1},\"1\":{\"text\":\"${ds.amount}\",\"style\":1},\"2\":{\"text\":\"=B3*2\",\"style\":1},\"3\":{\"text\":\"=SUM(B3:C3)\",\"style\":1}}},"
                + "\"3\":{\"cells\":{\"0\":{\"text\":\"条码 code\"},\"1\":{\"text\":\"ABC123\",\"display\":\"barcode\"},\"2\":{\"text\":\"二维码\",\"display\":\"qrcode\",\"config\":0},\"3\":{\"text\":\"" + url + "/cell.png\",\"display\":\"img\"}},\"height\":60},"
                + "\"4\":{\"cells\":{\"0\":{\"text\":\"\",\"virtual\":\"chart1\"},\"1\":{\"text\":\"图片\",\"virtual\":\"img1\"}},\"height\":80},");
        // Rows 5 to 69 are numbered "第r行", enough to run onto later pages; row 50 also holds the
        // chart2 layer in column 2.
        for (int r = 5; r < 70; r++) {
            String chart = r == 50 ? ",\"2\":{\"text\":\"\",\"virtual\":\"chart2\"}" : "";
            rows.append("\"" + r + "\":{\"cells\":{\"0\":{\"text\":\"第" + r + "行\",\"style\":1},\"1\":{\"text\":\"" + r + "\"}" + chart + "}},");
        }
        rows.append("\"len\":100}");
        // A4 portrait with 10 mm margins. isBackend false keeps the picture layer in its cell, and
        // the background repeats bg.png.
        return shown("{\"rows\":" + rows
                + ",\"cols\":{\"0\":{\"width\":130},\"1\":{\"width\":100},\"2\":{\"width\":100},\"3\":{\"width\":120},\"len\":26}"
                + ",\"styles\":[{\"font\":{\"size\":16,\"bold\":true},\"align\":\"center\",\"bgcolor\":\"#ddeeff\",\"color\":\"#cc0000\"},{\"border\":" + BORDER + ",\"align\":\"right\"}]"
                + ",\"displayConfig\":{\"0\":{\"width\":70,\"height\":70}}"
                + ",\"chartList\":[{\"layer_id\":\"chart1\",\"width\":150,\"height\":80,\"row\":4,\"col\":0},{\"layer_id\":\"chart2\",\"width\":120,\"height\":60,\"row\":50,\"col\":2}]"
                + ",\"imgList\":[{\"layer_id\":\"img1\",\"src\":\"" + url + "/layer.png\",\"width\":\"100px\",\"height\":\"50px\",\"row\":4,\"col\":1,\"isBackend\":false}]"
                + ",\"background\":{\"path\":\"" + url + "/bg.png\",\"repeat\":\"repeat\"}"
                + ",\"printConfig\":{\"paper\":\"A4\",\"width\":210,\"height\":297,\"layout\":\"portrait\",\"marginX\":10,\"marginY\":10,\"isBackend\":false}}");
    }

    static JSONArray charts() throws Exception {
        JSONArray charts = new JSONArray();
        // The sizes match chartList: 150 x 80 and 120 x 60 pixels.
        charts.add(chart("chart1", 150, 80));
        charts.add(chart("chart2", 120, 60));
        return charts;
    }

    static PdfReader pdf(Object base64) throws Exception {
        // The exporters return the PDF as a base64 string under "file".
        return new PdfReader(Base64.getDecoder().decode((String) base64));
    }

    static List<float[]> pictures(PdfReader pdf, int page) throws Exception {
        List<float[]> pictures = new ArrayList<>();
        // ISO-8859-1 maps each content byte to one char, so the regex sees the operators intact;
        // the groups become width, height, x and y.
        Matcher m = PICTURE.matcher(new String(pdf.getPageContent(page), "ISO-8859-1"));
        while (m.find()) {
            pictures.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))});
        }
        return pictures;
    }

    /** each word on a page with where it starts: x, y (from the page's foot) */
    static Map<String, float[]> words(PdfReader pdf, int page) throws Exception {
        Map<String, float[]> words = new HashMap<>();
        // Only the ParsedText callback collects anything. Every partial word's trimmed text goes
        // into the map with its start point, so a word seen twice keeps its last position; the
        // other callbacks do nothing.
        new PdfTextExtractor(pdf, new TextAssembler() {
            public void process(ParsedText text, String id) {
                for (Word word : text.getAsPartialWords()) {
                    String found = word.getFinalText(pdf, page, this, false).getText().trim();
                    words.put(found, new float[]{word.getStartPoint().get(0), word.getStartPoint().get(1)});
                }
            }
            public void process(FinalText text, String id) { }
            public void process(Word word, String id) { }
            public void renderText(FinalText text) { }
            public void renderText(ParsedTextImpl text) { }
            public FinalText endParsingContext(String id) { return new FinalText(""); }
            public String getWordId() { return ""; }
            public void setPage(int page) { }
            public void reset() { }
        }).getTextFromPage(page);
        return words;
    }

    static int pageWith(PdfReader pdf, String text) throws Exception {
        // Pages are numbered from 1, and 0 means no page holds the text.
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            if (new PdfTextExtractor(pdf).getTextFromPage(page).contains(text)) {
                return page;
            }
        }
        return 0;
    }

    @Test
    void tableFormPrintsTextStylesCodesPicturesAndBackground() throws Exception {
        JimuReport report = salesReport();
        Map<String, Object> result = exporter.exportPdf(new MockHttpServletResponse(), report, charts());
        assertEquals(true, result.get("success"));
        assertEquals("销售报表.pdf", result.get("name"));
        PdfReader pdf = pdf(result.get("file"));
        // 595.27 pt is the A4 width in portrait; the landscape export below must give the 841.88
        // pt long side.
        assertEquals(595.27f, pdf.getPageSize(1).getWidth(), 0.01f);
        String text = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(text.contains("销售报表 Sales Report"), text);
        // The formulas work from 张三's amount 10.5: =B3*2 gives 21 and =SUM(B3:C3) gives 10.5 + 21
        // = 31.5.
        assertTrue(text.contains("张三 10.5 21 31.5"), text);
        // background, bar code, QR code, picture cell, chart and picture layers; only the
        // background sits at the page's corner, the picture layer (isBackend false) in its cell
        List<float[]> pictures = pictures(pdf, 1);
        assertEquals(6, pictures.size());
        assertEquals(1, pictures.stream().filter(p -> p[2] == 0 && p[3] == 0).count());

        JSONObject json = JSON.parseObject(report.getJsonStr());
        // Only printConfig.layout changes; the report is otherwise exported as before.
        json.getJSONObject("printConfig").put("layout", "landscape");
        report.setJsonStr(json.toJSONString());
        PdfReader landscape = pdf(exporter.exportPdf(new MockHttpServletResponse(), report, charts()).get("file"));
        assertEquals(841.88f, landscape.getPageSize(1).getWidth(), 0.01f);
    }

    @Test
    void pagedFormsPutEachChartOnItsPage() throws Exception {
        JimuReport report = salesReport();
        // 96 is the dpi for turning pixel sizes into points, at 72 / 96 = 0.75 pt per px.
        Map<String, Object> result = exporter.exportPdf(report, charts(), 96f);
        assertEquals(true, result.get("success"));
        assertEquals("销售报表.pdf", result.get("name"));
        PdfReader pdf = pdf(result.get("file"));
        int pages = pdf.getNumberOfPages();
        assertTrue(pages > 1, "pages: " + pages);
        assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).contains("张三 10.5 21 31.5"));
        // Row 69, the last row, must land on the last page.
        assertEquals(pages, pageWith(pdf, "第69行"));
        // charts at 96 dpi: 150 x 80 px is 112.5 x 60 pt on page 1, 120 x 60 px on row 50's page
        assertTrue(pictures(pdf, 1).stream().anyMatch(p -> p[0] == 112.5f && p[1] == 60f));
        int chart2Page = pageWith(pdf, "第50行");
        // On row 50's page, chart2's 120 x 60 px at 0.75 pt per px gives 90 x 45 pt.
        assertTrue(chart2Page > 1 && pictures(pdf, chart2Page).stream().anyMatch(p -> p[0] == 90f && p[1] == 45f));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // The response variant writes the PDF bytes straight to the response as export.pdf, with
        // the same page count as the base64 export.
        exporter.exportPdf(report, charts(), 96f, response);
        assertEquals("attachment; filename=export.pdf", response.getHeader("Content-Disposition"));
        assertEquals(pages, new PdfReader(response.getContentAsByteArray()).getNumberOfPages());
    }

    @Test
    void reportWithoutRowsGivesNoData() throws Exception {
        JimuReport report = shown("{\"rows\":{\"len\":100},\"cols\":{\"len\":26},\"styles\":[],\"displayConfig\":{}}");
        // Rows holding only len give nothing to print, so success is false with this error.
        Map<String, Object> result = exporter.exportPdf(report, new JSONArray(), 96f);
        assertEquals(false, result.get("success"));
        assertEquals("无导出数据!", result.get("error"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        exporter.exportPdf(report, new JSONArray(), 96f, response);
        // In that case the response variant writes no bytes at all.
        assertEquals(0, response.getContentAsByteArray().length);
    }

    /** a picture layer set as background, its size written in "px" as the designer writes it */
    @Test
    void backgroundLayerSizedInPx() throws Exception {
        String url = "http://127.0.0.1:" + images.getAddress().getPort();
        // isBackend true makes the bg1 layer a background instead of a picture in cell B1.
        JimuReport report = shown("{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"底图层\"},\"1\":{\"text\":\"\",\"virtual\":\"bg1\"},\"2\":{\"text\":\"尾\"}}},\"len\":100}"
                + ",\"cols\":{\"len\":26},\"styles\":[],\"displayConfig\":{}"
                + ",\"imgList\":[{\"layer_id\":\"bg1\",\"src\":\"" + url + "/bg.png\",\"width\":\"200px\",\"height\":\"100px\",\"row\":0,\"col\":0,\"isBackend\":true}]}");
        PdfReader paged = pdf(exporter.exportPdf(report, new JSONArray(), 96f).get("file"));
        assertTrue(new PdfTextExtractor(paged).getTextFromPage(1).contains("底图层"));
        // the 80 x 40 px picture at the page's top left corner
        List<float[]> pictures = pictures(paged, 1);
        assertEquals(1, pictures.size());
        assertEquals(0f, pictures.get(0)[2]);
        // PDF y runs up from the page's foot, so a y equal to the page height minus the picture's
        // height puts its top edge at the top of the page.
        assertEquals(paged.getPageSize(1).getHeight() - pictures.get(0)[1], pictures.get(0)[3], 0.01f);
    }

    /**
     * picture cells with no picture, a URL answering 404, a file missing from the upload folder;
     * a picture layer and a background answering 404
     */
    @Test
    void picturesThatCannotBeHadAreLeftOut() throws Exception {
        String missing = "http://127.0.0.1:" + images.getAddress().getPort() + "/missing";
        JimuReport report = shown("{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"无图\"},\"1\":{\"text\":\"\",\"display\":\"img\"},"
                + "\"2\":{\"text\":\"" + missing + "/cell.png\",\"display\":\"img\"},\"3\":{\"text\":\"no-such-upload.png\",\"display\":\"img\"},"
                + "\"4\":{\"text\":\"\",\"virtual\":\"img1\"}}},\"len\":100}"
                + ",\"cols\":{\"0\":{\"width\":100},\"1\":{\"width\":100},\"2\":{\"width\":100},\"len\":26},\"styles\":[],\"displayConfig\":{}"
                + ",\"imgList\":[{\"layer_id\":\"img1\",\"src\":\"" + missing + "/layer.png\",\"width\":\"100px\",\"height\":\"50px\",\"row\":0,\"col\":5,\"isBackend\":false}]"
                + ",\"background\":{\"path\":\"" + missing + "/bg.png\",\"repeat\":\"no-repeat\"}}");
        // The same report goes through all three exports: the table form, the paged form and the
        // paged form written to a response.
        PdfReader table = pdf(exporter.exportPdf(new MockHttpServletResponse(), report, new ArrayList<>()).get("file"));
        assertTrue(new PdfTextExtractor(table).getTextFromPage(1).contains("无图"));
        // None of the five pictures can be had, yet the text still prints and no picture is drawn.
        assertEquals(0, pictures(table, 1).size());
        PdfReader paged = pdf(exporter.exportPdf(report, new JSONArray(), 96f).get("file"));
        assertTrue(new PdfTextExtractor(paged).getTextFromPage(1).contains("无图"));
        assertEquals(0, pictures(paged, 1).size());
        MockHttpServletResponse response = new MockHttpServletResponse();
        exporter.exportPdf(report, new JSONArray(), 96f, response);
        assertEquals(0, pictures(new PdfReader(response.getContentAsByteArray()), 1).size());
    }

    /**
     * form 1: rows 1 and 2 left out of the JSON between filled rows, and row 4 with only a height,
     * keep their place; rows without a height are 20 pt, 60 and 30 px are 40 and 20 pt
     */
    @Test
    void tableFormKeepsLeftOutAndCelllessRows() throws Exception {
        JimuReport report = shown("{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"首行\"}}},\"3\":{\"cells\":{\"0\":{\"text\":\"四行\"}},\"height\":60},"
                + "\"5\":{\"cells\":{\"0\":{\"text\":\"六行\"}}},\"len\":100},\"cols\":{\"len\":26},\"styles\":[],\"displayConfig\":{}}");
        Map<String, float[]> words = words(pdf(exporter.exportPdf(new MockHttpServletResponse(), report, new ArrayList<>()).get("file")), 1);
        // Baselines fall as rows go down. Rows 0, 1 and 2 at 20 pt each give 60 pt from 首行 to 四行.
        // Row 3's 60 px (40 pt) plus row 4's 20 pt give 60 pt to 六行.
        assertEquals(60f, words.get("首行")[1] - words.get("四行")[1], 0.01f);
        assertEquals(60f, words.get("四行")[1] - words.get("六行")[1], 0.01f);

        JSONObject json = JSON.parseObject(report.getJsonStr());
        json.getJSONObject("rows").put("4", JSON.parseObject("{\"height\":30}"));
        report.setJsonStr(json.toJSONString());
        Map<String, Object> result = exporter.exportPdf(new MockHttpServletResponse(), report, new ArrayList<>());
        assertEquals(true, result.get("success"));
        words = words(pdf(result.get("file")), 1);
        // Row 4 set to 30 px is 20 pt, the same as a row without a height, so the gap stays 60 pt.
        assertEquals(60f, words.get("四行")[1] - words.get("六行")[1], 0.01f);
    }

    /** form 2: a cell merged down 150 rows runs over three page breaks; the rows beside it keep their column */
    @Test
    void pagedFormsCarryALongMergeOverEachPage() throws Exception {
        // merge [149,0] spans rows 0 to 149 of column 0, while column 1 of every row up to 159
        // holds its own numbered text.
        StringBuilder rows = new StringBuilder("{\"0\":{\"cells\":{\"0\":{\"text\":\"合并格\",\"merge\":[149,0]},\"1\":{\"text\":\"第0行\"}}},");
        for (int r = 1; r < 160; r++) {
            rows.append("\"" + r + "\":{\"cells\":{\"1\":{\"text\":\"第" + r + "行\"}}},");
        }
        JimuReport report = shown("{\"rows\":" + rows + "\"len\":200},\"cols\":{\"len\":26},\"styles\":[],\"displayConfig\":{}}");
        PdfReader pdf = pdf(exporter.exportPdf(report, new JSONArray(), 96f).get("file"));
        // The x of the column 1 text on page 1 is the reference for later pages.
        float column1 = words(pdf, 1).get("第0行")[0];
        int last = pageWith(pdf, "第149行");
        assertTrue(last >= 4, "page of row 149: " + last);
        assertEquals(column1, words(pdf, last).get("第149行")[0]);
        // Row 150 follows the merge's end and must still sit in column 1's place.
        assertEquals(column1, words(pdf, last).get("第150行")[0]);
    }

    /** form 2: a first row taller than the page's printable height */
    @Test
    void pagedFormsTakeAFirstRowTallerThanThePage() throws Exception {
        // 1300 px is 975 pt at 96 dpi.
        JimuReport report = shown("{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"高行\"}},\"height\":1300},\"1\":{\"cells\":{\"0\":{\"text\":\"次行\"}}},\"len\":100}"
                + ",\"cols\":{\"len\":26},\"styles\":[],\"displayConfig\":{}}");
        Map<String, Object> result = exporter.exportPdf(report, new JSONArray(), 96f);
        assertEquals(true, result.get("success"));
        // The export finishes, and the next row lands on some page rather than being lost.
        assertTrue(pageWith(pdf(result.get("file")), "次行") > 0);
    }

    /** form 2: a picture set as background ahead of a picture layer in imgList; the layer is still placed and drawn */
    @Test
    void pagedFormsDrawLayersListedAfterABackground() throws Exception {
        String url = "http://127.0.0.1:" + images.getAddress().getPort();
        JimuReport report = shown("{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"底图后\"},\"1\":{\"text\":\"\",\"virtual\":\"img2\"}}},\"len\":100}"
                + ",\"cols\":{\"len\":26},\"styles\":[],\"displayConfig\":{}"
                + ",\"imgList\":[{\"layer_id\":\"bg1\",\"src\":\"" + url + "/bg.png\",\"width\":\"200px\",\"height\":\"100px\",\"row\":0,\"col\":0,\"isBackend\":true},"
                + "{\"layer_id\":\"img2\",\"src\":\"" + url + "/layer.png\",\"width\":\"100px\",\"height\":\"50px\",\"row\":0,\"col\":1,\"isBackend\":false}]}");
        JSONArray layers = new JSONArray();
        // The img2 layer's image is passed in the charts array as base64, keyed by its layer id.
        layers.add(chart("img2", 100, 50));
        PdfReader pdf = pdf(exporter.exportPdf(report, layers, 96f).get("file"));
        // 100 x 50 px at 96 dpi
        assertTrue(pictures(pdf, 1).stream().anyMatch(p -> p[0] == 75f && p[1] == 37.5f));
    }

    /** form 2: a percent cell whose text is no number is shown as it is */
    @Test
    void pagedFormsShowPercentCellsHoldingText() throws Exception {
        JimuReport report = shown("{\"rows\":{\"0\":{\"cells\":{\"0\":{\"text\":\"N/A\",\"style\":0},\"1\":{\"text\":\"0.25\",\"style\":0}}},\"len\":100}"
                + ",\"cols\":{\"len\":26},\"styles\":[{\"format\":\"percent\"}],\"displayConfig\":{}}");
        Map<String, Object> result = exporter.exportPdf(report, new JSONArray(), 96f);
        assertEquals(true, result.get("success"));
        String text = new PdfTextExtractor(pdf(result.get("file"))).getTextFromPage(1);
        // 0.25 in the same style prints as 25%, so the percent format still applies to cells that
        // hold numbers.
        assertTrue(text.contains("N/A") && text.contains("25%"), text);
    }
}
