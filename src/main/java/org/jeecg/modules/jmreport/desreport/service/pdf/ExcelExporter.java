/*
 * Builds an xlsx workbook from a stored report definition. exportExcel first works out which data
 * sources the report's cells refer to. If none of them is paged, it renders the whole report into
 * one sheet; otherwise it asks for the report one page at a time and writes one sheet per page.
 * writeSheet turns each report JSON into a sheet: it builds cell styles once into a cache shared
 * by all sheets, then writes rows to a streaming or a plain POI sheet as configured, then adds
 * merge borders, slanted header cells and pictures. The row pass fills shared maps (merges,
 * virtual-cell positions, picture cells) that the drawing steps read afterwards, so that order
 * must hold.
 */
package org.jeecg.modules.jmreport.desreport.service.pdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.constant.ReportConstant;
import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.drawing.CellImageUtil;
import org.jeecg.modules.jmreport.common.drawing.CodeImageGenerator;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.DbModel;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtils;
import org.jeecg.modules.jmreport.desreport.util.ReportUtil2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报表 Excel 导出
 */
@Service("jmReportExportExcelImpl")
public class ExcelExporter implements IJmReportExportExcel {

	private static final Logger logger = LoggerFactory.getLogger(ExcelExporter.class);

	/**
	 * Supplies both the rendered report (show, which also evaluates data sources) and the raw
	 * stored definition (getById); every sheet's JSON comes from here.
	 */
	@Autowired
	private IJimuReportService jmReportDesignService;
	/**
	 * Gives the page size for paged export, the export pattern that picks a streaming or a plain
	 * sheet, and the excelStyleRow threshold above which streaming cells fall back to one general
	 * style.
	 */
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	/**
	 * Supplies the upload base directory that local image paths are resolved against in
	 * readLocalFile.
	 */
	@Autowired
	private JmReportUploadConfig jimuReportUploadConfig;
	/**
	 * Lists the data sources attached to a report and looks one up by report id and code;
	 * collectDataSources and classifyDbCodes both depend on it.
	 */
	@Autowired
	private JimuReportDbDao jimuReportDbDao;

	/**
	 * @param excelConfigId excel报表id
	 * @param queryParam    查询参数
	 * @param echartBase    图表 base64 数据
	 */
    @Override
	public Map<String, Object> exportExcel(String excelConfigId, JSONObject queryParam, List echartBase) {
		String excelKey = "";
		// 解析文件名
		String excelName = "";
		// 创建sheet组
		XSSFWorkbook primary = new XSSFWorkbook();
		// 创建对象
		SXSSFWorkbook excel = new SXSSFWorkbook(primary,-1,Boolean.FALSE,Boolean.TRUE);
		// 开始循环生成 Excel 中的Sheet
		Map sheetInfo = null;


		// Scans the stored definition for data-source codes used in cell text. The returned map
		// holds dbList (the ordered DbModel list), moredbSource (true when one of them is paged),
		// pageCode, and the codes found before and after the paged one.
		Map<String, Object> dbInfoMap = collectDataSources(excelConfigId);

		Object dbList = dbInfoMap.get("dbList");

		Object moredbSource = dbInfoMap.get("moredbSource");

		// Sheets are numbered from 1: writeSheet names the sheet "sheet" plus this number and
		// reads it back at index number minus one.
		int sheetKey = 1;

		/** 基础样式分类管理 **/
		Map<String, CellStyle> styleMap = new HashMap<>();
		/** 默认文字样式文本 **/
		styleMap.put("generalStyle", createDefaultStyle(excel));

		// 判断是否解析到了数据源
		if (ValueUtils.isNotEmpty(dbList)) {
			// 存在分页数据源时为 true
			boolean moredbData = (Boolean) moredbSource;
			// These three entries are only read when dbList is non-empty. classifyDbCodes always
			// stores them, with an empty pageCode and empty lists when nothing is paged.
			String pageCode = (String) dbInfoMap.get("pageCode");
			List<String> upCodeList = (List<String>) dbInfoMap.get("upCodeList");
			List<String> downCodeList = (List<String>) dbInfoMap.get("downCodeList");
			logger.debug("多数据源导出excel");
			// moredbSource is true only when classifyDbCodes met a data source whose isPage value
			// is the string "1".
			if (!moredbData) {
				// 不分页全部导出模式
				logger.debug("全部导出excel");
				// The sheet info's name is the report name taken from the rendered report; ".xlsx"
				// is appended below.
				sheetInfo = exportSheet(excelConfigId, queryParam, excelName, excelKey, echartBase, primary, excel, sheetKey, styleMap);
				excelName = String.valueOf(sheetInfo.get("name"));
			} else {
				// 分页模式, 分页数据源之前和之后的数据源分开保存
				logger.debug("分页导出excel");
				logger.debug("分页数据源的code："+pageCode);
				// Paged mode writes one sheet per page of the paged source, requesting the other
				// sources before and after it as exportPages decides.
				sheetInfo = exportPages(queryParam, excelConfigId, excelName, echartBase, primary, excel, styleMap, pageCode, upCodeList, downCodeList);
				excelName = String.valueOf(sheetInfo.get("name"));
			}
		}else{
			// 不存在, 全部导出
			logger.debug("编码不存在，全部导出");
			// No referenced data-source code matched a stored source, so the report is rendered
			// once in full, exactly as in the unpaged branch.
			sheetInfo = exportSheet(excelConfigId, queryParam, excelName, excelKey, echartBase, primary, excel, sheetKey, styleMap);
			excelName = String.valueOf(sheetInfo.get("name"));
		}

		// 文档输出
		Map<String, Object> result = new HashMap<>();
		// The workbook is returned unwritten; nothing in this class writes it to a stream, so the
		// map is the only output.
		result.put("name", excelName + ".xlsx");
		// The streaming workbook, built over primary, is returned in both export patterns.
		result.put("workbook",excel);
		return result;
	}
	


	/**
	 * @param excelConfigId JimuReport 中需要下载Excel报表的id
	 * @param searchObj     请求参数
	 * @param fileName      Excel 文件名
	 * @param excelKey      Excel 缓存的 key
	 * @param data          Echars 图表数据, 是已经装好数据后的 Echars 数据
	 * @param primary       普通 sheet 组
	 * @param excel         流式 sheet 组
	 * @param sheetKey      Excel 中的第几个 Sheet 用, 一并返回
	 * @param styleMap      单元格样式缓存
	 */
	private Map<String, Object> exportSheet(String excelConfigId, JSONObject searchObj, String fileName, String excelKey,
											List data, XSSFWorkbook primary, SXSSFWorkbook excel, int sheetKey, Map<String, CellStyle> styleMap) {
		// info 1: 直接设置成true 就是不分页, 全部下载
		searchObj.put("printAll", true);
		// printAll is written into the caller's query object, so the flag stays set after this
		// method returns. show is called with a null code list, the same full render fetchPageData
		// uses for a one-page report. The returned JimuReport supplies both the sheet JSON and the
		// report name.
		JimuReport jimuReport = jmReportDesignService.show(excelConfigId, searchObj.toJSONString(), null)
				.getResult();
		// 获取Excel文件名 , 也就是报表的名字
		fileName = jimuReport.getName();
		// 把当前Sheet数据输出 并生成sheet
		// info 3: 开始生成sheet 以及样式
		writeSheet(JSON.parseObject(jimuReport.getJsonStr()), data, excel, primary, sheetKey, styleMap);
		// 下一个sheet的标记

		sheetKey++;
		// sheetKey comes back one higher than it went in (called with 1, it returns 2);
		// exportExcel only reads the name.
		Map sheetInfo = new HashMap();
		sheetInfo.put("sheetKey", sheetKey);
		sheetInfo.put("name", fileName);
		return sheetInfo;
	}

	/**
	 * @param searchObj     异步请求的参数, 比如 : 接口查询参数
	 * @param excelConfigId excel报表id
	 * @param excelName     下载的excel文件名
	 * @param data          echars图表配置信息
	 * @param primary       普通 sheet 组
	 * @param excel         流式 sheet 组
	 * @param styleMap      单元格样式缓存
	 * @param pageCode      分页数据源编码
	 * @param sqlList       分页数据源之前的数据源编码
	 * @param downSqlList   分页数据源之后的数据源编码
	 */
	private Map<String, Object> exportPages(JSONObject searchObj, String excelConfigId, String excelName, List data,
			XSSFWorkbook primary, SXSSFWorkbook excel, Map<String, CellStyle> styleMap, String pageCode, List<String> sqlList,
			List<String> downSqlList) {
		// 判断还有没有分页数据
		boolean loop = true;
		// 返回结果
		Map resultInfoMap = new HashMap();
		// 分页 sheetKey
		int sheetKey = 0;
		// 分页第一页
		int pageNo = 1;
		// 分页请求数据
		Map<String, Object> pageData = new HashMap<String, Object>();
		// 每页页数
		Integer pageSize = jmBaseConfig.getPageSizeNumber();
		// A null or empty query is replaced with a new object so page numbers can be added. A
		// non-empty one is changed in place and keeps pageNo and pageSize after the call.
		if (null == searchObj || searchObj.size() == 0) {
			searchObj = new JSONObject();
		}

		// 分页开启标志
		int pageFlag = 0;
		// 开始循环分页请求数据
		while (loop) {
			// A missing or zero configured page size becomes 10000. The check runs on every pass
			// but can only change the value on the first one.
			if (ValueUtils.isEmpty(pageSize)) {
				pageSize = 10000;
			}
			if(ValueUtils.isNotEmpty(pageSize)){
				if("0".equals(String.valueOf(pageSize))){
					pageSize = 10000;
				}
			}
			logger.debug("每页页数：",pageSize);
			// pageNo and pageSize are rewritten before every request, so show always sees the
			// current page.
			searchObj.put("pageNo", pageNo);
			searchObj.put("pageSize", pageSize);


			// 按数据源编码请求当前页数据
			if (pageFlag != 0) {
				// pageFlag starts at 0, so early requests pass downSqlList. On the second-to-last
				// page it becomes 1 when downSqlList is non-empty, and the last request passes
				// sqlList instead.
				logger.debug("数据源code长度:",sqlList.size());
				pageData = fetchPageData(excelConfigId, searchObj, sqlList, pageCode, pageSize);
			} else {
				logger.debug("数据源code长度:",downSqlList.size());
				pageData = fetchPageData(excelConfigId, searchObj, downSqlList, pageCode, pageSize);
			}
			// info 4: 获取分页总数
			long totalCount = (long) pageData.get("pageCount");
			// pageCount is the ceiling from countPages. For example, 25,000 rows at 10,000 per
			// page gives 3, so the loop runs for pageNo 1, 2 and 3.
			logger.debug("总数量：",totalCount);
			// 当分页总数为0的时候, 只获取一页(也就是已经有一页了, 不用在遍历了)
			if (totalCount == 0) {
				// Zero pages means the paged source returned no rows; this one fetched page is
				// still written as a sheet before the loop ends.
				loop = false;
			}
			// 当前页数等于总分页,也不用再遍历了
			if (totalCount == pageNo) {
				// Writing the page whose number equals the page count is the last pass; pageNo
				// only counts up by one, so exactly totalCount sheets are written when totalCount
				// is at least 1.
				loop = false;
			}
			// 分页倒数第二次, 如果downSqlList 集合中有数据, 下次分页走sqlList
			if (pageNo == totalCount - 1 && downSqlList.size() > 0) {
				// With 3 pages this fires at pageNo 2, so page 3 is requested with sqlList. With a
				// single page it never fires, because pageNo 1 never equals 0.
				pageFlag = 1;
			}
			// A report with only one page is fetched again with a null code list, the same full
			// render exportSheet uses, so that single sheet holds every source.
			if (totalCount == pageNo && sheetKey == 0) {
				logger.debug("进入最后一页",sheetKey);
				pageData = fetchPageData(excelConfigId, searchObj, null, pageCode, pageSize);
			}

			// 获取Excel 的json字符串, 方便后面生成实体类并导出
			JSONObject excelObj = (JSONObject) pageData.get("excelObject");
			// 获取文件名
			excelName = (String) pageData.get("name");
			// 生成具体Sheet表
			writeSheet(excelObj, data, excel, primary, sheetKey+1, styleMap);
			// sheetKey自增
			sheetKey++;
			// 分页自增
			pageNo++;
		
		}
		// Each pass wrote sheet number sheetKey+1, so pages show up as sheet1, sheet2 and so on in
		// page order. The name returned is the report name from the last page fetched.
		resultInfoMap.put("name", excelName);
		return resultInfoMap;

	}

	/**
	 * 获取一页的数据
	 */
	public Map<String, Object> fetchPageData(String excelConfigId, JSONObject searchObj, List<String> dbList, String pageCode, int pageSize) {
		// 创建分页需要的参数
		Map<String, Object> pageInfo = new HashMap<>();
		// dbList limits which data sources show evaluates. Null is passed for a full render, and
		// both pageCount and the sheet JSON come from this one call.
		logger.debug("数据源集合数据::"+dbList);
		// 获取Excel对象
		// info 5: 这里已经获取接口数据了
		JimuReport jimuReport = jmReportDesignService.show(excelConfigId, searchObj.toJSONString(), dbList)
				.getResult();
		// 获取分页信息
		long pageCount = countPages(jimuReport, pageCode, pageSize);
		// 获取当前页的json字符串
		JSONObject recordsObj = JSON.parseObject(jimuReport.getJsonStr());
		JSONObject rows = recordsObj.getJSONObject("rows");
		if (rows.containsKey("-1")) {
			rows.remove("-1");
		}
		if (rows.containsKey("len")) {
			rows.remove("len");
		}
		String name = jimuReport.getName();
		// 生成一个excel对象, 也是生成sheet表的参数之一
		JSONObject excelObject = JSON.parseObject(jimuReport.getJsonStr());
		// pageCount is stored as a long, which exportPages relies on when it casts the value back
		// with (long).
		pageInfo.put("pageCount", pageCount);
		pageInfo.put("excelObject", excelObject);
		pageInfo.put("name", name);
		return pageInfo;
	}

	/*** 计算分页数据 **/
	private long countPages(JimuReport jimuReport, String pageCode, int pageSize) {
		// dataList is keyed by data-source code. A missing or empty entry for pageCode gives 0
		// pages.
		Object object = jimuReport.getDataList().get(pageCode);
		long totalPage = 0;
		if (ValueUtils.isNotEmpty(object)) {
			ReportDbInfo info = (ReportDbInfo) object;
			// 总数量
			long totalCount = info.getCount();
			// Ceiling division: 20,000 rows at 10,000 per page gives 2 pages, and 25,000 gives 2
			// plus a remainder, so 3. pageSize must not be zero; exportPages replaces 0 with 10000
			// before calling.
			if (totalCount != 0) {
				if (totalCount % pageSize == 0) {
					totalPage = totalCount / pageSize;
				} else {
					totalPage = totalCount / pageSize + 1;
				}
			}
		}

		return totalPage;
	}

	// 解析报表中引用的数据源编码
	private Map<String, Object> collectDataSources(String excelConfigId) {
		// getById returns the stored definition without running any queries, so only the static
		// cell texts are scanned here.
		JimuReport jimuReport = jmReportDesignService.getById(excelConfigId);
		// 获取所有数据源的编码
		List<JmReportDb> dbs = jimuReportDbDao.selectList(excelConfigId);
		// Only codes of sources attached to this report are accepted, so a "${...}" text naming
		// anything else is ignored.
		List<String> dbCodes = new ArrayList<>();
		for (JmReportDb db : dbs) {
			dbCodes.add(db.getDbCode());
		}
		String json = jimuReport.getJsonStr();
		List<String> dbCodeList = new ArrayList<>();
		JSONObject jsonObject = JSONObject.parseObject(json);
		JSONObject rows = jsonObject.getJSONObject("rows");
		// sortRowKeys keeps only keys that parse as integers, in ascending order. Codes are
		// therefore collected in the order they first appear, top to bottom and left to right, and
		// that order sets which codes count as before or after the paged one.
		rows = sortRowKeys(rows);
		Set<String> rowKeys = rows.keySet();

		for (String rowIndex : rowKeys) {
			// The rows object also carries bookkeeping keys and negative indices; only real rows
			// at index 0 and above are scanned.
			if ("cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "len".equals(rowIndex) || "-1".equals(rowIndex)
					|| Integer.parseInt(rowIndex) < 0) {
				continue;
			}
			JSONObject row = rows.getJSONObject(rowIndex);
			JSONObject cells = row.getJSONObject("cells");
			cells = sortRowKeys(cells);
			Set<String> cellKeys = cells.keySet();
			for (String cellIndex : cellKeys) {
				if ("-1".equals(cellIndex)) {
					continue;
				}
				JSONObject cell = cells.getJSONObject(cellIndex);
				Object object = cell.get("text");
				if (ValueUtils.isNotEmpty(object)) {
					String text = object.toString();
					// Example: "${sales.amount}" loses its "${" to become "sales.amount}", then is
					// cut at the first dot, giving "sales". A "#{...}" marker is handled the same
					// way.
					if (text.contains("#{") || text.contains("${")) {
						String code = text.replace("${", "").replace("#{", "");
						if (code.contains(".")) {
							code = code.substring(0, code.indexOf("."));
						}
						// Each code is added once, and only if it is a stored data source of this
						// report.
						if (!dbCodeList.contains(code)) {
							if (dbCodes.contains(code)) {
								dbCodeList.add(code);
							}
						}
					}
				}
			}
		}

		HashMap<String, Object> dataMap = new HashMap<>();
		// classifyDbCodes fills dataMap with dbList, moredbSource, pageCode, upCodeList and
		// downCodeList.
		classifyDbCodes(dbCodeList, excelConfigId, dataMap);

		return dataMap;
	}

	// 判断当前数据源是否是分页
	public void classifyDbCodes(List<String> dbCodes, String excelConfigId, Map<String, Object> dataMap) {
		// The DbModel list records each code's position in dbCodes and whether it is the paged
		// source.
		List<DbModel> codeList = new ArrayList<>();
		int i = 0;
		boolean pageFound = false;
		String pageCode = "";
		List<String> upCodeList = new ArrayList<>();
		List<String> downCodeList = new ArrayList<>();
		for (String dbCode : dbCodes) {
			// Each code is looked up again to read its isPage flag.
			JmReportDb report = jimuReportDbDao.getReportDb(excelConfigId, dbCode);
			if (null == report) {
				dbCodes.remove(dbCode);
				continue;
			}
			DbModel dbModel = new DbModel();
			dbModel.setCode(dbCode);
			dbModel.setOrder(i);
			// isPage 必须等于1,才代表是分页
			if ("1".equals(report.getIsPage())) {
				pageFound = true;
				pageCode = dbCode;
				dbModel.setPage(true);
			} else {
				dbModel.setPage(false);
			}
			// Example: codes [a, p, b] where p is paged gives upCodeList [a], downCodeList [b] and
			// pageCode p. A paged code goes into neither list, and if two are paged, pageCode ends
			// up as the later one.
			if (pageFound == true && !"1".equals(report.getIsPage())) {
				downCodeList.add(dbCode);
			} else if (pageFound == false && !"1".equals(report.getIsPage())) {
				upCodeList.add(dbCode);
			}
			codeList.add(dbModel);

			i++;
		}
		// moredbSource tells exportExcel whether to use paged export.
		dataMap.put("moredbSource", pageFound);
		dataMap.put("downCodeList", downCodeList);
		dataMap.put("upCodeList", upCodeList);
		dataMap.put("pageCode", pageCode);
		dataMap.put("dbList", codeList);
	}

	/** 默认文字样式, 以及公共样式 **/
	private XSSFCellStyle createDefaultStyle(SXSSFWorkbook workbook) {
		// Built once per export and stored as "generalStyle": centred both ways, thin borders on
		// all sides, wrapped text. Streaming sheets give it to every cell once the row count
		// reaches excelStyleRow.
		XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
		XSSFFont font = (XSSFFont) workbook.createFont();
		font.setFontName("宋体");
		style.setFont(font);
		// 水平和垂直方向居中
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		// 四周默认边框
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		// 默认自动换行
		style.setWrapText(true);
		return style;
	}

	/**
	 * 生成Excel中的 sheet表
	 * 
	 * @param jmReportObj 当前页的Excel对象
	 * @param echartBase  图表对象
	 * @param excel       文件对象
	 * @param primary     普通 sheet 组
	 * @param currentPage 当前页
	 * @param styleMap    单元格样式缓存
	 */
	private SXSSFWorkbook writeSheet(JSONObject jmReportObj, List echartBase, SXSSFWorkbook excel, XSSFWorkbook primary,
			Integer currentPage, Map<String, CellStyle> styleMap) {

		// 1. 解析报表数据
		JSONArray imgList = null;// 图片报表
		JSONArray chartList = null;
		JSONArray barcodeList = null;// 条形码
		JSONArray qrcodeList = null;// 二维码
		JSONObject background = null;// 背景
		// Each picture layer is optional in the report JSON; a missing key leaves its list null
		// and its drawing step is skipped.
		if (jmReportObj.containsKey("imgList")) {
			imgList = jmReportObj.getJSONArray("imgList");
		}
		if (jmReportObj.containsKey("chartList")) {
			chartList = jmReportObj.getJSONArray("chartList");
		}
		if (jmReportObj.containsKey("barcodeList")) {
			// 条形码
			barcodeList = jmReportObj.getJSONArray("barcodeList");
		}
		if (jmReportObj.containsKey("qrcodeList")) {
			// 二维码
			qrcodeList = jmReportObj.getJSONArray("qrcodeList");
		}
		if (jmReportObj.containsKey("background")) {
			Object object = jmReportObj.get("background");
			// The background is used only when it is a JSON object; any other value leaves it
			// null.
			if (object instanceof JSONObject) {
				// 背景图片
				background = jmReportObj.getJSONObject("background");
			}
		}

		// Each chart's layer_id is matched against the entries in echartBase, and the last entry
		// with the same id wins. For a data URL like "data:image/png;base64,XXXX", only the part
		// after "base64," is stored as the chart's url for drawImagesWithOffset.
		if (chartList != null && chartList.size() > 0 && echartBase.size() > 0) {
			for (int i = 0; i < chartList.size(); i++) {
				JSONObject chart = chartList.getJSONObject(i);
				String chStr = "";// base64字符串
				String layer_id = (String) chart.get("layer_id");// 主键
				for (int k = 0; k < echartBase.size(); k++) {
					Map echart = (Map) echartBase.get(k);
					if (((String) echart.get("id")).equals(layer_id)) {
						chStr = (String) echart.get("base64");
					}
				}
				// A chart with no matching entry gets no url, and drawImagesWithOffset skips it.
				if (chStr.contains("base64,")) {
					chart.put("url", chStr.split("base64,")[1]);
				}
			}
		}

		// 2. 当前报表的数据
		JSONObject rows;
		JSONObject cols;
		// rows and cols must both be present; the code below reads them without a null check.
		rows = jmReportObj.getJSONObject("rows");
		cols = jmReportObj.getJSONObject("cols");
		Object styles = jmReportObj.get("styles");// 样式
		Map styleConfigs = new HashMap<>();
		// Removing "len" leaves setColumnWidths with only numeric column keys, which it parses as
		// indices.
		if (cols.containsKey("len")) {
			cols.remove("len");
		}
		if (rows.containsKey("-1")) {
			rows.remove("-1");
		}
		// 都转换成json格式，样式提前
		if (styles instanceof JSONArray) {
			// An array of styles is keyed "0", "1", and so on, which matches the string style
			// index each cell carries.
			JSONArray jsonArray = jmReportObj.getJSONArray("styles");
			for (int i = 0; i < jsonArray.size(); i++) {
				styleConfigs.put(String.valueOf(i), jsonArray.get(i));
			}
		}
		if (styles instanceof JSONObject) {
			JSONObject object = (JSONObject) styles;
			for (int i = 1; i <= object.size(); i++) {
				styleConfigs.put(String.valueOf(i), object.get(i));
			}
		}

		Sheet sheet = null;
		// An empty pattern or "fast" selects the streaming sheet and "primary" selects the plain
		// one. currentPage is 1-based, so the new sheet is read back at currentPage-1, which
		// assumes sheets are created strictly in page order.
		String excelPattern = jmBaseConfig.getExportExcelPattern();
		if (ValueUtils.isEmpty(excelPattern) || "fast".equals(excelPattern)) {
			// 流式 sheet
			excel.createSheet("sheet" + currentPage);
			sheet = excel.getSheetAt(currentPage - 1);
		}
		if ("primary".equals(excelPattern)) {
			// 普通 sheet
			primary.createSheet("sheet" + currentPage);
			sheet = primary.getSheetAt(currentPage - 1);
		}
		// 根据 cols 设置Excel的列宽
		setColumnWidths(sheet, cols);
		// 设置Excel默认行高
		sheet.setDefaultRowHeightInPoints(19.5f);

		// 存储需要合并的信息
		Map<String, String> merges = new HashMap<>();
		// 文本多列处理
		Map<String, String> textMergeLine = new HashMap<>();
		// These maps are keyed "row,col" for cells whose text contains "|" and that have a
		// lineStart. They hold the cell's style JSON and its [row, col] pair, and
		// renderMergedTextCells reads them after the rows are written.
		Map<String, JSONObject> textMergeLineBorderColor = new HashMap<>();
		Map<String, List<String>> indexList = new HashMap<>();
		// 单元格传过来的是图片的存储
		List<Map<String, Object>> imgRanderList = new ArrayList<Map<String, Object>>();
		// 边框颜色
		Map<String, JSONObject> borderColor = new HashMap<>();
		// 处理excel公式的添加, 公式key是坐标, value是公式模板
		Map<String, Object> formulaMap = collectFormulaCells(rows);
		// 虚拟单元格与实际坐标的对应关系
		Map<String, Object> virtualMap = new HashMap<String, Object>();
		// Only the row-writing pass is timed for the debug log.
		long start = System.currentTimeMillis();

		// info 3: 给定标准样式
		createCellStyles(styleConfigs, excel, styleMap);
		// 定制样式列表
		Map<String, CellStyle> fitStyle = new HashMap<>();
		
		// The streaming workbook was made with a row window of -1, so no rows are flushed to disk
		// and later steps can still getRow on any written row. Exactly one of the two writers
		// runs, because SXSSFSheet and XSSFSheet are separate types.
		if(sheet instanceof SXSSFSheet ) {
			writeRowsStreaming(excel, rows, styleConfigs, (SXSSFSheet)sheet, textMergeLine, textMergeLineBorderColor, indexList, imgRanderList,
					formulaMap, virtualMap, merges, currentPage, styleMap, fitStyle);
		}
		if(sheet instanceof XSSFSheet ) {
			writeRows(primary, rows, styleConfigs, (XSSFSheet)sheet, textMergeLine, textMergeLineBorderColor, indexList, imgRanderList,
					formulaMap, virtualMap, merges, currentPage, styleMap, fitStyle);
		}
		
		// info 7: 循环结束
		long end = System.currentTimeMillis();
		logger.debug("循环数据运行时间：" + (end - start) + "ms");

		// Merged regions get their borders only after every row exists, because RegionUtil writes
		// borders onto the cells inside each region; the colours it records are used just below.
		applyMergeBorders(rows, sheet, excel, styleConfigs, merges, borderColor);

		// Border colours are applied on plain sheets, or on streaming sheets below excelStyleRow
		// rows; above that threshold every streaming cell carries generalStyle.
		if(rows.size() < jmBaseConfig.excelStyleRow || sheet instanceof XSSFSheet) {
			/** 定制化边框颜色 **/
			applyBorderColors(sheet, excel, borderColor);
		}

		/** info 15：文字竖向合并处理文字 当前仅支持两列和三列 **/
		renderMergedTextCells(excel, sheet, textMergeLine, merges, textMergeLineBorderColor, indexList);
		/*
		 * 
		 * 
		 * 添加静态图片数据
		 * 
		 */
		if (imgList != null) {
			// info 16: 静态图片
			drawImages(sheet, primary, imgList, merges, virtualMap);
		}
		/*
		 * 
		 * 
		 * 添加图表数据
		 * 
		 */
		if (chartList != null) {
			// Charts are drawn from the base64 urls set at the top of this method; the row and
			// column JSON is passed so the chart's real size can be measured.
			drawImagesWithOffset(sheet, excel, chartList, virtualMap, cols, rows);
		}
		/*
		 * 
		 * 
		 * 条形码
		 * 
		 */
		if (barcodeList != null) {
			// Barcode images come from echartBase, matched by layer_id, not from the report JSON.
			drawBase64Images(sheet, excel, barcodeList, echartBase, virtualMap);
		}
		/*
		 * 
		 * 
		 * 二维码
		 * 
		 * 
		 * 
		 */
		if (qrcodeList != null) {
			// QR codes are read from echartBase the same way as barcodes.
			drawBase64Images(sheet, excel, qrcodeList, echartBase, virtualMap);
		}
		/*
		 * 
		 * 
		 * 报表背景
		 * 
		 */
		if (background != null) {
			// The background is linked through a picture relationship on the plain workbook's
			// sheets, not anchored to cells.
			addBackgroundImage(sheet, primary, background);
		}
		/*
		 * 
		 * 
		 * 单元格图片类型
		 * 
		 * 
		 */
		if (null != imgRanderList && imgRanderList.size() > 0) {
			// 单元格图片处理
			drawPictureCells(sheet, excel, imgRanderList, merges, virtualMap);

		}
		// The same workbook object that was passed in is returned; the sheet has already been
		// added to it.
		return excel;

	}

	/**
	 * 收集含有excel公式的单元格
	 */
	private Map<String, Object> collectFormulaCells(JSONObject rows) {
		// Keys are "row,col" strings such as "3,2", and each value is the cell's raw formula text.
		Map<String, Object> fxMap = new HashMap<>();
		Set<String> rowKeys = rows.keySet();
		for (String rowIndex : rowKeys) {
			// Bookkeeping keys and negative indices are skipped before parseInt, which would throw
			// on the non-numeric ones.
			if ("cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "len".equals(rowIndex)
					|| "height".equals(rowIndex) || Integer.parseInt(rowIndex) < 0) {
				continue;
			}
			JSONObject row = rows.getJSONObject(rowIndex);
			JSONObject cells = row.getJSONObject("cells");
			cells = sortRowKeys(cells);
			Set<String> cellKeys = cells.keySet();
			for (String cellKey : cellKeys) {
				if ("-1".equals(cellKey)) {
					continue;
				}
				JSONObject cellObject = cells.getJSONObject(cellKey);
				// 判断是否是公式
				if (cellObject.containsKey("text")) {
					String text = cellObject.getString("text");
					// Matches "=" followed by one or two capital letters and at least one more
					// character that is not in the CJK range. Both "=A1+B2" and "=SUM(A1:A3)"
					// match, while text containing Chinese characters does not.
					Pattern compile = Pattern.compile("^[=][A-Z]{1,2}[^\\u4e00-\\u9fa5]+$");
					Matcher matcher = compile.matcher(text);
					/** 包含公式关键字, 或手动输入的是公式 **/
					if (CellImageUtil.containsAnyKeyword(CommonConstants.FORMULA_FUNCTIONS, text) || matcher.matches()) {
						// 单元格公式存放结构集
						fxMap.put(rowIndex + "," + cellKey, text);
					}
				}

			}
		}
		return fxMap;
	}

	/**
	 * 设置合并区域内单元格的边框颜色
	 */
	private void applyBorderColors(Sheet sheet, SXSSFWorkbook excel, Map<String, JSONObject> borderColor) {
		// Keys are "startRow,endRow,startCol,endCol" as written by applyMergeBorders, for example
		// "2,3,0,1" for a two-by-two region in the top-left.
		Set<String> colorKeys = borderColor.keySet();
		for (String key : colorKeys) {
			JSONObject colorObject = JSONObject.parseObject(String.valueOf(borderColor.get(key)));
			String[] arr = key.split(",");
			// Only four-part keys are handled; the loops include both end row and end column.
			if (arr.length == 4) {
				int startRow = Integer.valueOf(arr[0]);
				int endRow = Integer.valueOf(arr[1]);
				int startCel = Integer.valueOf(arr[2]);
				int endCel = Integer.valueOf(arr[3]);
				for (int i = startRow; i < endRow + 1; i++) {
					// A row that was never created makes row.getCell throw NullPointerException.
					// It is caught per cell, so the other cells still get their colours.
					Row row = sheet.getRow(i);
					for (int j = startCel; j < endCel + 1; j++) {
						try {
							Cell cell = row.getCell(j);
							if (null != cell) {
								// Each of the four sides is set only when the region's style
								// defined a colour for it; toColor converts the colour text
								// through parseColor.
								XSSFCellStyle cellStyle = (XSSFCellStyle) cell.getCellStyle();
								Object top = colorObject.get("top");
								Object left = colorObject.get("left");
								Object right = colorObject.get("right");
								Object bottom = colorObject.get("bottom");
								if (null != top) {
									cellStyle.setTopBorderColor(toColor(top.toString()));
								}
								if (null != left) {
									cellStyle.setLeftBorderColor(toColor(left.toString()));
								}
								if (null != right) {
									cellStyle.setRightBorderColor(toColor(right.toString()));
								}
								if (null != bottom) {
									cellStyle.setBottomBorderColor(toColor(bottom.toString()));
								}
								cell.setCellStyle(cellStyle);
							}
						} catch (NullPointerException e) {
							logger.debug("单元格为空", e.getMessage());
						}
					}
				}

			}

		}
	}

	/**
	 * 循环所有行列(流式 sheet)
	 */
	private void writeRowsStreaming(SXSSFWorkbook wb,
			
			JSONObject rows, Map styles, SXSSFSheet sheet, Map<String, String> textMergeLine,
			Map<String, JSONObject> textMergeLineBorder, Map<String, List<String>> colsMap,
			List<Map<String, Object>> imgRanderList, Map<String, Object> fxMap,
			Map<String, Object> virtualMap, Map<String, String> mergeCells, Integer currentPage,
			Map<String, CellStyle> styleMap, Map<String, CellStyle> fitStyle) {
		// Rows are written in ascending numeric order, because key order in the JSON is not
		// numeric; "10" can come before "2", for example.
		rows = sortRowKeys(rows);
		// 获取每行
		Set<String> rowKeys = rows.keySet();
		for (String rowIndex : rowKeys) {

			if ("cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "len".equals(rowIndex)) {
				continue;
			}
			// Negative row indices hold no sheet data and are never written.
			if (Integer.parseInt(rowIndex) < 0) {
				continue;
			}
			// 创建行
			SXSSFRow createRow = sheet.createRow(Integer.parseInt(rowIndex));
			// 行高度
			if (rows.getJSONObject(rowIndex).containsKey("height")) {
				// The designer height is reduced by 9.5 to give points; a height of 25 becomes
				// 15.5 pt. Rows without a height keep the 19.5 pt sheet default.
				createRow.setHeightInPoints(rows.getJSONObject(rowIndex).getInteger("height") - 9.5f);
			}
			JSONObject cells = rows.getJSONObject(rowIndex).getJSONObject("cells");
			// Cells are sorted too, so each row's cells are created left to right.
			cells = sortRowKeys(cells);
			// 获取每列
			Set<String> cellKeys = cells.keySet();
			for (String cellIndex : cellKeys) {
				if ("-1".equals(cellIndex)) {
					continue;
				}
				JSONObject object = cells.getJSONObject(cellIndex);

				// 设置多样式
				SXSSFCell createCell = createRow.createCell(Integer.parseInt(cellIndex));

				// 行数达到 excelStyleRow 后统一使用通用样式
				if(object.containsKey("style")&&rows.size()<jmBaseConfig.excelStyleRow) {
					// The style key is a string index into the cache createCellStyles filled.
					// rows.size() counts every key, bookkeeping ones included, so with a threshold
					// of 1000 and 1200 keys every cell takes generalStyle instead, and cells
					// without a style key get "textwrap".
					createCell.setCellStyle(styleMap.get(object.getString("style")));
				}else {
					createCell.setCellStyle(styleMap.get("textwrap"));
				}
				
				if(rows.size()>=jmBaseConfig.excelStyleRow) {
					createCell.setCellStyle(styleMap.get("generalStyle"));
				}

				// 单元格设置样式方法
				writeCell(wb, object, rowIndex, cellIndex, sheet, createCell, styles, mergeCells, imgRanderList,
						textMergeLine, fxMap, styleMap, textMergeLineBorder, colsMap, createRow, virtualMap, fitStyle);
			}
		}

	}
	

	/**
	 * 给excel的所有行写东西(普通 sheet)
	 */
	private void writeRows(XSSFWorkbook wb, JSONObject rows, Map styles, XSSFSheet sheet, Map<String, String> textMergeLine,
			Map<String, JSONObject> textMergeLineBorder, Map<String, List<String>> colsMap,
			List<Map<String, Object>> imgRanderList, Map<String, Object> fxMap,
			Map<String, Object> virtualMap, Map<String, String> mergeCells, Integer currentPage,
			Map<String, CellStyle> styleMap, Map<String, CellStyle> fitStyle) {

		// Same ascending order as the streaming writer, so row creation matches the designer's row
		// numbers.
		rows = sortRowKeys(rows);
		// 获取每行
		Set<String> rowKeys = rows.keySet();
		for (String rowIndex : rowKeys) {

			if ("cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "len".equals(rowIndex)) {
				continue;
			}
			if (Integer.parseInt(rowIndex) < 0) {
				continue;
			}
			// 创建行
			XSSFRow createRow = sheet.createRow(Integer.parseInt(rowIndex));
			// 行高度
			if (rows.getJSONObject(rowIndex).containsKey("height")) {
				createRow.setHeightInPoints(rows.getJSONObject(rowIndex).getInteger("height") - 9.5f);
			}
			JSONObject cells = rows.getJSONObject(rowIndex).getJSONObject("cells");
			cells = sortRowKeys(cells);
			// 获取每列
			Set<String> cellKeys = cells.keySet();
			for (String cellIndex : cellKeys) {
				if ("-1".equals(cellIndex)) {
					continue;
				}
				JSONObject object = cells.getJSONObject(cellIndex);

				// 设置多样式
				XSSFCell createCell = createRow.createCell(Integer.parseInt(cellIndex));

				// Plain sheets always use the per-style cache; the excelStyleRow threshold applies
				// only to streaming sheets.
				if (object.containsKey("style")) {
					createCell.setCellStyle(styleMap.get(object.getString("style")));
				} else {
					createCell.setCellStyle(styleMap.get("textwrap"));
				}

				// 单元格设置样式方法
				writeCell(wb, object, rowIndex, cellIndex, sheet, createCell, styles, mergeCells, imgRanderList,
						textMergeLine, fxMap, styleMap, textMergeLineBorder, colsMap, createRow, virtualMap, fitStyle);
			}
		}
	}

	/**
	 * 为每个单元格赋值
	 * 
	 * @param object            单元格对象
	 * @param rowKey            单元格所在的行数
	 * @param cellKey           单元格所在的列数
	 * @param styleMap          单元格样式缓存
	 * @param formatStyleMap    数字格式样式缓存
	 */
	private void writeCell(Workbook wb, JSONObject object, String rowKey, String cellKey, Sheet sheet, Cell cell,
			Map styles, Map mergeCells, List imgRanderList, Map textMergeLine, Map fxMap,
			Map<String, CellStyle> styleMap, Map textMergeLineBorder, Map colsMap, Row row, Map virtualMap,
			Map<String, CellStyle> formatStyleMap) {
		// 1.获取该单元格的合并信息
		String merge = object.getString("merge");
		// 注册虚拟坐标关系
		if (object.containsKey("virtual")) {
			// The first cell that carries a given virtual key fixes the position; later cells with
			// the same key do not move it. Pictures with that layer_id are later drawn at this
			// "row,col".
			String virtualKey = object.getString("virtual");
			if (virtualMap.get(virtualKey) == null) {
				virtualMap.put(virtualKey, rowKey + "," + cellKey);
			}
		}

		// 判断是否存在合并
		if (merge != null && !"".equals(merge)) {
			// 分割合并
			String[] strings = substringBetween(merge, "[", "]").split(",");
			// 合并的行数和列数
			int lastRow = Integer.parseInt(strings[0]);
			// The merge text looks like "[1,2]": extra rows, then extra columns. A cell at row 3,
			// column 2 with "[1,2]" covers rows 3–4 and columns 2–4.
			int lastCel = Integer.parseInt(strings[1]);
			// 对顶点和截止单元格对象
			CellRangeAddress cellAddresses = new CellRangeAddress(Integer.parseInt(rowKey),
					Integer.parseInt(rowKey) + lastRow, Integer.parseInt(cellKey),
					Integer.parseInt(cellKey) + lastCel);
			// 开始合并
			try {
				// POI rejects a region that overlaps one already added; the failure is only
				// logged, and the end coordinates are still stored in mergeCells below (for the
				// example, key "3,2" with value "4,4").
				sheet.addMergedRegion(cellAddresses);
			} catch (IllegalStateException e) {
				logger.warn("单元格合并失败，原因重复单元格或者一个单元格不允许重复合并", e.getMessage());
			} catch (IllegalArgumentException e) {
				logger.warn("单元格合并失败，原因重复单元格或者一个单元格不允许重复合并", e.getMessage());
			}
			// 2. 记录合并的起止坐标
			mergeCells.put(Integer.parseInt(rowKey) + "," + Integer.parseInt(cellKey),
					(Integer.parseInt(rowKey) + lastRow) + "," + (Integer.parseInt(cellKey) + lastCel));

		}
		// 只收集单元格图片(条形码，二维码，图片)
		if (object.containsKey("display")) {
			// Picture cells (barcode, qrcode, img) are only collected here, with their style JSON,
			// text, type, position and rendered id. drawPictureCells draws them after all rows
			// exist.
			String display = object.getString("display");
			if ("barcode".equals(display) || "qrcode".equals(display) || "img".equals(display)) {
				Map<String, Object> rangePictureMap = new HashMap<>();
				// 1.保存图片url
				String cellText = object.getString("text");
				String styleKey = object.getString("style");
				String rendered = object.getString("rendered");
				rangePictureMap.put("style", (JSONObject) styles.get(styleKey));
				// 图片地址
				rangePictureMap.put("text", cellText);
				// 单元格图片类型
				rangePictureMap.put("display", display);
				// 行
				rangePictureMap.put("row", cell.getRowIndex());
				// 列
				rangePictureMap.put("cell", cell.getColumnIndex());
				// 图片layer_id
				rangePictureMap.put("layer_id", rendered);
				// 缓存
				imgRanderList.add(rangePictureMap);

			}
		}

		// 赋值
		if (object.containsKey("text")) {
			// 获取值
			String text = object.getString("text");
			// 格式化后的值
			String textFormat = "";
			// A formatting failure is printed and leaves textFormat empty, so the raw text is
			// written instead.
			try {
				// 格式化处理
				textFormat = formatCellText(object, styles, text);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 如果是竖杠代表两列合成一列用
			if (text.contains("|")) {
				// 开始需要合并的index [0]合并的行 [1]合并的列
				Object startIndex = object.get("lineStart");
				// Only "|" cells that carry lineStart become slanted headers. The lineStart value
				// is the slant type, such as "lefttop", that renderMergedTextCells passes on.
				if (null != startIndex) {
					textMergeLine.put(rowKey + "," + cellKey, startIndex.toString());
					String style = object.getString("style");
					textMergeLineBorder.put(rowKey + "," + cellKey, (JSONObject) styles.get(style));
					List<String> mergeCellIndex = new ArrayList<>();
					mergeCellIndex.add(rowKey);
					mergeCellIndex.add(cellKey);
					colsMap.put(rowKey + "," + cellKey, mergeCellIndex);
				}

			}

			// 获取单元格样式
			String typeStyle = "";
			// The style index leads to the style JSON in styles, whose optional format key decides
			// number, percent, currency or date handling.
			String style = object.getString("style");
			if (ValueUtils.isNotEmpty(style)) {
				JSONObject styleJSONObject = (JSONObject) styles.get(style);
				if (styleJSONObject.containsKey("format")) {
					typeStyle = styleJSONObject.getString("format");
				}
			}

			// 处理单元格样式，主要是判断是否是数字单元格
			boolean number = text.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$");

			// 最后excel单元格所显示的值
			String value = "";

			// 单元格的显示类型
			String displayStyle = object.getString("display");

			// 判断数字单元格
			if ((ValueUtils.isNotEmpty(typeStyle) || ValueUtils.isNotEmpty(displayStyle))
					&& ValueUtils.isNotEmpty(text)
					&& (CellImageUtil.containsAnyKeyword(ReportConstants.NUMBER_FORMATS, typeStyle)
					|| "number".equals(displayStyle)) && number) {
				// A cell is written as a number only when it has a format or display type,
				// non-empty text, a number-format keyword or display "number", and text matching
				// the pattern above. That pattern accepts "12", "-3.50" and "+.5", but not "1e3"
				// or "1,000".
				CellStyle cellStyle = style == null ? cell.getCellStyle() : styleMap.get(style);
				// "#,##0" is the starting pattern for plain numbers; CellImageUtil.padToScale
				// adjusts it using decimalPlaces and the text.
				String cellType = "#,##0";
				// 小数点
				Object decimalPlaces = object.get("decimalPlaces");
				// Plain number format, or no format but a "number" display, uses the grouped
				// pattern.
				if ("number".equals(typeStyle) || ValueUtils.isEmpty(typeStyle) && "number".equals(displayStyle)) {
					// 原始
					cellType = CellImageUtil.padToScale(ValueUtils.toInteger(decimalPlaces), cellType, text);
					applyDataFormat(ValueUtils.toInteger(decimalPlaces), style, wb, formatStyleMap, cellStyle, cellType, cell);
						
				} else {
					if ("percent".equals(typeStyle)) {
						// Example: "0.125" times 100 is "12.5", which is used to build the pattern
						// before "%" is appended. The cell still stores 0.125, because the "%" in
						// an Excel format multiplies by 100 when shown.
						BigDecimal bigDecimal = new BigDecimal(text);
						String string = bigDecimal.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString();
						cellType = CellImageUtil.padToScale(ValueUtils.toInteger(decimalPlaces), "0", string) + "%";
						applyDataFormat(ValueUtils.toInteger(decimalPlaces), style, wb, formatStyleMap, cellStyle, cellType, cell);
					} else {
						// 货币类型
						cellType = formatCurrency(text, typeStyle, decimalPlaces);
						applyDataFormat(ValueUtils.toInteger(decimalPlaces), style, wb, formatStyleMap, cellStyle, cellType, cell);
					}
				}

				// Longer numeric strings are kept as text because a double holds only about 15
				// significant digits. An 18-digit id, for example, would otherwise lose its last
				// digits.
				if ((text.contains(".") && text.length() > 16) || (!text.contains(".") && text.length() > 15)) {
					cell.setCellValue(text);
				} else {
					cell.setCellValue(Double.parseDouble(text));
				}
			} else {
				// 不是数字单元格, 优先使用格式化后的值
				value = ValueUtils.isNotEmpty(textFormat) ? textFormat : text;
				// Non-numeric cells prefer the date-formatted text; when formatCellText returned
				// "", the raw text is used.
				cell.setCellValue(value);
			}
		}
	}

	/**
	 * "rmb", "usd" and "eur" get their currency symbol before "#,##0". Any other typeStyle starts
	 * from an empty pattern before padToScale is applied.
	 */
	private String formatCurrency(String text, String typeStyle, Object decimalPlaces) {
		String cellType = "";
		// 人民币
		if ("rmb".equals(typeStyle)) {
			cellType = "￥#,##0";
		}
		if ("usd".equals(typeStyle)) {
			cellType = "$#,##0";
		}
		if ("eur".equals(typeStyle)) {
			cellType = "€#,##0";
		}

		cellType = CellImageUtil.padToScale(ValueUtils.toInteger(decimalPlaces), cellType, text);
		return cellType;
	}

	/**
	 * 判断当前单元格是否在公式引用的单元格或范围内
	 * 
	 * @return 是否匹配
	 */
	private boolean isInRegion(Row currentRow, Integer column, Map<String, Object> regionList) {

		// 当前单元格的字母标识
		String[] splitLetter = new CellReference(currentRow.getRowNum(), column).getCellRefParts();
		// getCellRefParts gives the sheet name, the 1-based row number and the column letters, so
		// row index 2, column 1 becomes the key "B3".
		String rowNum = splitLetter[1];
		String colNum = splitLetter[2];
		String key = (colNum + rowNum);
		for (Map.Entry<String, Object> entry : regionList.entrySet()) {
			String ruleSql = String.valueOf(entry.getValue());
			// 提取公式中的单元格坐标
			String[] range = ruleSql.split("[^A-Z0-9]");
			StringBuilder sBuilder = new StringBuilder();
			for (int i = 0; i < range.length; i++) {
				boolean matchLogic = CellImageUtil.containsAnyKeyword(ReportConstant.ROW_FORMULA_TYPE, range[i]);
				if (!matchLogic && ValueUtils.isNotEmpty(range[i])) {
					sBuilder.append(range[i]);
					sBuilder.append(",");
				}
			}
			String[] sNumStr = sBuilder.toString().split(",");
			// 判断单元格
			if (ruleSql.contains(",")) {
				for (int i = 0; i < sNumStr.length; i++) {
					if (key.equals(sNumStr[i])) {
						return true;
					}
				}
			}
			// 判断范围
			if (ruleSql.contains(":") && sNumStr.length == 2) {
				String[] letter = sNumStr;
				String letterStart = letter[0].replaceAll("[^a-zA-Z].*", "");
				String letterEnd = letter[1].replaceAll("[^a-zA-Z].*", "");
				String numberStart = letter[0].replaceAll("[^0-9]", "");
				String numberEnd = letter[1].replaceAll("[^0-9]", "");
				// conversion number
				int cvStart = ExcelColumn.columnToNumber(letterStart, letterStart.length());
				int cvEnd = ExcelColumn.columnToNumber(letterEnd, letterEnd.length());
				int cColumn = ExcelColumn.columnToNumber(colNum, colNum.length());
				// compare
				if (Integer.parseInt(numberStart) <= Integer.parseInt(rowNum)
						&& Integer.parseInt(rowNum) <= Integer.parseInt(numberEnd)) {
					if (cvStart <= cColumn && cColumn <= cvEnd) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 创建单元格样式
	 */
	private void createCellStyles(Map<String, JSONObject> styleList, Workbook wb, Map<String, CellStyle> cellStyleMap) {
		for (Map.Entry<String, JSONObject> entry : styleList.entrySet()) {
			// The cache lives for the whole export, so a style index already built for an earlier
			// page is reused as is, not rebuilt from this page's config.
			if (null != cellStyleMap.get(entry.getKey())) {
				continue;
			}
			JSONObject config = entry.getValue();
			if (config == null || "null".equals(config)) {
				// 这个 style为null 的情况是有的, 所以这里要判断确保无null
				continue;
			}
			XSSFCellStyle cellStyle = (XSSFCellStyle) wb.createCellStyle();
			if (null != config) {
				if (!config.containsKey("align")) {
					cellStyle.setAlignment(HorizontalAlignment.LEFT);
				} else {
					// The align text in upper case must name a HorizontalAlignment constant, so
					// "center" becomes CENTER; any other word makes valueOf throw
					// IllegalArgumentException.
					cellStyle.setAlignment(HorizontalAlignment.valueOf(config.getString("align").toUpperCase()));
				}
				if (null != config && !config.containsKey("valign")) {
					cellStyle.setVerticalAlignment(VerticalAlignment.valueOf("center".toUpperCase()));
				} else {
					String string = config.getString("valign").toUpperCase();
					// The designer's "middle" is mapped to POI's CENTER. A missing valign also
					// gives CENTER.
					if ("MIDDLE".equals(string)) {
						string = "center".toUpperCase();
					}
					cellStyle.setVerticalAlignment(VerticalAlignment.valueOf(string));
				}
				if (null == config || config.containsKey("bgcolor")) {
					// The same colour is used for the foreground and background fill, and the fill
					// is shown with the BIG_SPOTS pattern.
					XSSFColor xssfColor = parseColor(config.getString("bgcolor"));
					if (ValueUtils.isNotEmpty(xssfColor)) {
						cellStyle.setFillForegroundColor(xssfColor);
						cellStyle.setFillBackgroundColor(xssfColor);
						cellStyle.setFillPattern(FillPatternType.BIG_SPOTS);
					}
				}
				// 字体和颜色设置
				if ((null != config && config.containsKey("font")) || config.containsKey("underline")
						|| config.containsKey("strike") || config.containsKey("color")) {
					// A font is made when any of font, underline, strike or color is present.
					// italic is switched on by the key's presence alone, while bold uses the key's
					// boolean value.
					XSSFFont cellFont = (XSSFFont) wb.createFont();
					JSONObject font = (JSONObject) config.get("font");
					Object underline = config.get("underline");
					Object strike = config.get("strike");
					if (null != font) {
						if (font.containsKey("name")) {
							cellFont.setFontName(font.getString("name"));
						}
						if (font.containsKey("italic")) {
							cellFont.setItalic(true);
						}
						if (font.containsKey("size")) {
							cellFont.setFontHeightInPoints(font.getShort("size"));
						}
						if (font.containsKey("bold")) {
							cellFont.setBold(font.getBoolean("bold"));
						}
					}

					// 下划线
					if (null != underline) {
						// Value 1 is a single underline; the underline and strike keys turn their
						// effect on by presence, whatever their value.
						cellFont.setUnderline((byte) 1);
					}
					// 删除线
					if (null != strike) {
						cellFont.setStrikeout(true);
					}

					// 字体颜色
					if (null != config && config.containsKey("color")) {
						cellFont.setColor(parseColor(config.getString("color")));
					}
					cellStyle.setFont(cellFont);
				}

				// 边框样式数据
				if (config.containsKey("border")) {
					// Each side is an array whose second element is the colour, such as ["thin",
					// "#000000"]. The line is always THIN whatever the first element says.
					JSONObject border = config.getJSONObject("border");
					JSONArray borderRight = border.getJSONArray("right");
					JSONArray borderTop = border.getJSONArray("top");
					JSONArray borderLeft = border.getJSONArray("left");
					JSONArray borderBottom = border.getJSONArray("bottom");
					// 边框内容
					if (null != borderTop && borderTop.size() > 1) {
						cellStyle.setBorderTop(BorderStyle.THIN);
						cellStyle.setTopBorderColor(toColor(borderTop.get(1).toString()));
					}

					if (null != borderBottom && borderBottom.size() > 1) {
						cellStyle.setBorderBottom(BorderStyle.THIN);
						cellStyle.setBottomBorderColor(toColor(borderBottom.get(1).toString()));
					}
					if (null != borderLeft && borderLeft.size() > 1) {
						cellStyle.setBorderLeft(BorderStyle.THIN);
						cellStyle.setLeftBorderColor(toColor(borderLeft.get(1).toString()));
					}
					if (null != borderRight && borderRight.size() > 1) {
						cellStyle.setBorderRight(BorderStyle.THIN);
						cellStyle.setRightBorderColor(toColor(borderRight.get(1).toString()));
					}
				}
				// 自动换行
				cellStyle.setWrapText(true);

				// 进入缓存
				cellStyleMap.put(entry.getKey(), cellStyle);
			}

		}
		// 当对象循环完毕后, 创建默认的样式
		XSSFCellStyle defaultStyle = (XSSFCellStyle) wb.createCellStyle();
		// "textwrap" is recreated on every call and replaces the previous one; cells without a
		// style key get it.
		defaultStyle.setWrapText(true);
		cellStyleMap.put("textwrap", defaultStyle);
	}

	/**
	 * 将颜色字符串转换为 poi 的XSSFColor对象
	 * 
	 * @param color 颜色字符串
	 */
	public XSSFColor parseColor(String color) {
		XSSFColor xssfColor = new XSSFColor();
		// The colour text must come back from ReportUtil2.parseColor as "r,g,b", for example
		// "255,0,0". The byte cast stores 255 as -1, which XSSFColor reads as 0xFF. An empty
		// result returns a colour with no RGB set.
		color = ReportUtil2.parseColor(color);
		if (ValueUtils.isNotEmpty(color)) {
			String[] strings = color.split(",");
			int r = Integer.parseInt(strings[0]);
			int g = Integer.parseInt(strings[1]);
			int b = Integer.parseInt(strings[2]);
			xssfColor.setRGB(new byte[] { (byte) r, (byte) g, (byte) b });
			return xssfColor;
		}
		return xssfColor;
	}

	/**
	 * 设置列宽度
	 * 
	 * @param sheet Excel的sheet页
	 * @param cols  Excel 列数组
	 */
	private void setColumnWidths(Sheet sheet, JSONObject cols) {
		// Columns absent from cols stay 12 characters wide.
		sheet.setDefaultColumnWidth(12);
		Set<String> colkeys = cols.keySet();
		for (String col : colkeys) {
			JSONObject colConfig = (JSONObject) cols.get(col);
			// Width units are 1/256 of a character. The cast happens before the multiply, so a
			// designer width of 100 gives 35 × (int) 100.8 = 3500.
			sheet.setColumnWidth(Integer.parseInt(col), 35 * (int) (colConfig.getInteger("width") + 0.8));
		}
	}

	/**
	 * 按 rowKeys 从小到大的顺序排序
	 */
	private JSONObject sortRowKeys(JSONObject rows) {
		// 1.创建一个list来存储key_string
		List<Integer> rowKeys = new ArrayList<Integer>();
		// Keys that are empty, "NaN", "len" or "cells" are left out, and other non-numeric keys
		// such as "isDrag" fail parseInt and are logged and skipped. For {"10", "2", "len",
		// "isDrag"} the result holds "2" then "10".
		Set<String> keys = rows.keySet();
		for (String k : keys) {
			try {
				if (ValueUtils.isNotEmpty(k) && !"NaN".equals(k) && !"len".equals(k) && !k.equals("cells")) {
					rowKeys.add(Integer.parseInt(k));
				}
			} catch (Exception e) {
				logger.error("数值转换异常");
			}
		}
		// Negative keys such as "-1" survive and sort first; callers skip them themselves.
		Collections.sort(rowKeys);
		// 2,rows按key重新排序
		JSONObject sortedRows = new JSONObject(true);
		for (Integer key : rowKeys) {
			JSONObject row = rows.getJSONObject(String.valueOf(key));
			sortedRows.put(String.valueOf(key), row);
		}
		return sortedRows;
	}

	/**
	 * 设置所有合并区域的边框, 并记录边框颜色
	 */
	private void applyMergeBorders(JSONObject rows, Sheet sheet, SXSSFWorkbook wb, Map styles, Map<String, String> merges,
			Map<String, JSONObject> colors) {
		// Unlike the row writers, this loop runs over the rows in JSON order; order does not
		// matter because each region is handled on its own.
		Set<String> rowKeys = rows.keySet();
		int startRow = 0, lastRow = 0, startCel = 0, lastCel = 0;
		for (String rowIndex : rowKeys) {
			if ("len".equals(rowIndex) || "cells".equals(rowIndex) || "isDrag".equals(rowIndex)
					|| "height".equals(rowIndex)) {
				continue;
			}
			// cells
			JSONObject cells = rows.getJSONObject(rowIndex).getJSONObject("cells");
			// A row without cells has nothing to border.
			if (null == cells) {
				continue;
			}
			Set<String> cellKeys = cells.keySet();
			for (String cellKey : cellKeys) {
				// json
				JSONObject cell = cells.getJSONObject(cellKey);
				// 判断是否存在合并信息
				if (!cell.containsKey("merge")) {
					continue;
				}

				String merge = cell.getString("merge");
				// 如果merge为空字符串,说明无合并
				if (merge == null || "".equals(merge)) {
					continue;
				}
				// 分割合并
				String[] strings = substringBetween(merge, "[", "]").split(",");
				// 合并的行数和列数
				lastRow = Integer.parseInt(strings[0]);
				lastCel = Integer.parseInt(strings[1]);
				// define borderColors
				JSONObject borderColors = new JSONObject();

				// 开始结束行和结束行
				startRow = Integer.parseInt(rowIndex);
				lastRow = Integer.parseInt(rowIndex) + lastRow;
				startCel = Integer.parseInt(cellKey);
				lastCel = Integer.parseInt(cellKey) + lastCel;
				// The region is built the same way as in writeCell: "[1,2]" on cell (3,2) gives
				// rows 3–4 and columns 2–4.
				CellRangeAddress merged = new CellRangeAddress(startRow, lastRow, startCel, lastCel);
				// 获取边框color
				if (!cell.containsKey("style")) {
					// A merged cell without a style gets neither borders nor a colour entry.
					continue;
				}
				JSONObject styleConfig = (JSONObject) styles.get(cell.getString("style"));
				if (null != styleConfig && styleConfig.containsKey("border")) {
					JSONObject border = styleConfig.getJSONObject("border");
					JSONArray right = border.getJSONArray("right");
					JSONArray top = border.getJSONArray("top");
					if (null != top && top.size() > 1) {
						RegionUtil.setBorderTop(BorderStyle.THIN, merged, sheet);
						borderColors.put("top", top.get(1).toString());
					}
					if (null != right && right.size() > 1) {
						RegionUtil.setBorderRight(BorderStyle.THIN, merged, sheet);
						borderColors.put("right", right.get(1).toString());
					}
					JSONArray left = border.getJSONArray("left");
					// 边框内容
					if (null != left && left.size() > 1) {
						RegionUtil.setBorderLeft(BorderStyle.THIN, merged, sheet);
						borderColors.put("left", left.get(1).toString());
					}
					JSONArray bottom = border.getJSONArray("bottom");
					if (null != bottom && bottom.size() > 1) {
						RegionUtil.setBorderBottom(BorderStyle.THIN, merged, sheet);
						borderColors.put("bottom", bottom.get(1).toString());
					}

				}
				// Key format "startRow,endRow,startCol,endCol", read back by applyBorderColors.
				// The entry is stored even when no side had a colour.
				colors.put(startRow + "," + lastRow + "," + startCel + "," + lastCel, borderColors);

			}

		}
	}

	/**
	 * @param str   原字符串
	 * @param open  分隔符
	 * @param close 分隔符
	 */
	public static String substringBetween(String str, String open, String close) {
		// index of [
		int openIndex = str.indexOf(open);
		// index of ]
		int closeIndex = str.indexOf(close);
		if (openIndex < 0) {
			return "";
		}
		if (closeIndex < 0) {
			return "";
		}
		// Uses the first open and the first close marker: "[1,2]" gives "1,2". When either marker
		// is missing, the result is an empty string.
		String value = str.substring(openIndex, closeIndex);
		value = value.substring(open.length());
		return value;
	}

	/**
	 * 画图片
	 */
	private void drawImages(Sheet sheet, XSSFWorkbook wb, JSONArray imgArr, Map<String, String> mergeMap,
			Map<String, Object> virtualMap) {
		// 创建画布
		Drawing<?> pt = sheet.createDrawingPatriarch();
		// 设置位置
		ClientAnchor anchor;
		try {
			// 遍历
			for (int i = 0; i < imgArr.size(); i++) {
				// 图片配置
				JSONObject obj = imgArr.getJSONObject(i);
				// 列数
				int col = Integer.valueOf(obj.getString("col"));
				// 行数
				int row = Integer.valueOf(obj.getString("row"));

				// Sizes arrive as text such as "200px"; the unit is removed below, and the numbers
				// must then be whole, because parseInt reads them.
				String width = (String) obj.get("width");
				String height = (String) obj.get("height");
				String img = (String) obj.get("src");
				String renderKey = obj.getString("layer_id");
				Object colspan = obj.get("colspan");
				Object rowspan = obj.get("rowspan");
				Object virtualPos = virtualMap.get(renderKey);
				// A picture whose layer_id was registered as a virtual cell is moved to that
				// cell's real position.
				if (null != virtualPos) {
					String[] posParts = String.valueOf(virtualPos).split(",");
					// 重新定位
					row = Integer.parseInt(posParts[0]);
					col = Integer.parseInt(posParts[1]);
				}

				// 删除单位
				if (height.contains("px") && width.contains("px")) {
					// "px" is removed only when both sizes carry it.
					height = height.substring(0, height.lastIndexOf("px"));
					width = width.substring(0, width.lastIndexOf("px"));
				}
				byte[] bytes = null;
				// A path containing "http" is fetched, through HttpsUtils when it contains "https"
				// and otherwise by a GET with a 50-second connect timeout. Any other path is read
				// from the upload directory.
				if (img.contains("http")) {
					URL url = new URL(img);
					HttpURLConnection connection;
					// 判断是否是https请求，单独处理
					if (img.contains("https")) {
						bytes = HttpsUtils.httpsGet(img);
					} else {
						connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("GET");
						connection.setConnectTimeout(50000);
						InputStream inputStream = connection.getInputStream();
						bytes = readStream(inputStream);
					}
				} else {
					// 取得本地图片字节数组
					bytes = readLocalFile(img);
				}
				// 合并信息
				String key = row + "," + col;
				String mergeRow = mergeMap.get(key);
				int rows = 0;
				int mergeCols = 0;
				int dCol;
				int dRow;
				// When the picture has both colspan and rowspan, its end is computed from them.
				// Otherwise rows come from the merge entry at its start cell or from height/25,
				// columns from width/100, and findRowIndexByHeight can replace the end row.
				// Example: height 100, width 300, no merge gives 4 rows and 3 columns.
				if (null != colspan && null != rowspan) {
					// 指定了跨行跨列时直接计算结束位置
					dRow = row + Integer.parseInt(rowspan.toString());
					dCol = col + Integer.parseInt(colspan.toString());
				} else {
					// 兼容合并后 重新赋值
					if (ValueUtils.isNotEmpty(mergeRow)) {
						String[] objects = mergeRow.split(",");
						rows = Integer.parseInt(objects[0]);
					} else {
						// rows 从0开始
						rows = Integer.parseInt(String.format("%.0f", (Float.parseFloat(height) / 25f)));
					}
					mergeCols = mergeCols + Integer.parseInt(String.format("%.0f", (Float.parseFloat(width) / 100f)));
					// 通过高度计算
					Integer calcRowCount = findRowIndexByHeight(sheet, row, Integer.parseInt(height));
					if (calcRowCount > 0) {
						dRow = calcRowCount;
					} else {
						dRow = row + rows;
					}
					dCol = col + mergeCols;
				}

				// isBackend 为 true 时作为背景图片添加
				Object isBackend = obj.get("isBackend");
				// isBackend true links the picture to every sheet in the plain workbook as a
				// background through a package relationship. If that fails, the picture is
				// anchored like any other image.
				if (null != isBackend) {
					boolean booleanValue = (Boolean) isBackend;
					if (booleanValue) {
						int addPicture = wb.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_PNG);
						List<XSSFPictureData> list = wb.getAllPictures();
						XSSFPictureData data = list.get(addPicture);
						try {
							for (int g = 0; g < wb.getNumberOfSheets(); g++) {
								XSSFSheet sheet2 = wb.getSheetAt(g);
								PackagePartName fileName = data.getPackagePart().getPartName();
								String relationship = XSSFRelation.IMAGES.getRelation();
								PackageRelationship addRelationship = sheet2.getPackagePart().addRelationship(fileName,
										TargetMode.INTERNAL, relationship, null);
								sheet2.getCTWorksheet().addNewPicture().setId(addRelationship.getId());
							}
						} catch (Exception e) {
							anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height), col,
									row, dCol, dRow);
							pt.createPicture(anchor, wb.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
						}
					} else {
						anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height), col, row,
								dCol, dRow);
						pt.createPicture(anchor, wb.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
					}
				} else {
					anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height), col, row,
							dCol, dRow);
					pt.createPicture(anchor, wb.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取本地文件数据
	 * 
	 * @param relativePath 上传目录下的相对路径
	 */
	private byte[] readLocalFile(String relativePath) {
		// The path is the upload directory plus a separator plus the given relative path.
		String basePath = jimuReportUploadConfig.getPath().getUpload() + File.separator;
		String realPath = basePath + relativePath; // 真实文件路径
		File file = new File(realPath);
		byte[] byteArray = null;
		try {
			Path baseDir = new File(basePath).getCanonicalFile().toPath();
			Path target = file.getCanonicalFile().toPath();
			// Both paths are made canonical first, so ".." segments are resolved before the check.
			// A target outside the upload directory returns null, and so does a read error.
			if (!target.startsWith(baseDir)) {
				logger.warn("文件路径不在上传目录内: " + relativePath);
				return null;
			}
			byteArray = Files.readAllBytes(target);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArray;
	}

	// 背景图片
	private void addBackgroundImage(Sheet sheet, XSSFWorkbook wb, JSONObject obj) {
		// Creates the drawing part on the sheet; the background itself is linked through
		// relationships below.
		sheet.createDrawingPatriarch();

		XSSFPictureData picture = null;
		byte[] bytes = loadImageBytes(obj.getString("path"));

		int pictureIdx = 0;
		try {
			// Missing image bytes make addPicture throw NullPointerException, which is logged and
			// leaves picture null, so no background is linked.
			pictureIdx = wb.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_PNG);
			List<XSSFPictureData> allPictures = wb.getAllPictures();
			picture = allPictures.get(pictureIdx);
		} catch (NullPointerException e) {
			logger.debug("数据为空", e.getMessage());
		}
		if (picture != null) {
			// The relationship is added to every sheet currently in the plain workbook, not only
			// the sheet being built.
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				XSSFSheet sheet2 = wb.getSheetAt(i);
				PackagePartName fileName = picture.getPackagePart().getPartName();
				String relationship = XSSFRelation.IMAGES.getRelation();
				PackageRelationship addRelationship = sheet2.getPackagePart().addRelationship(fileName,
						TargetMode.INTERNAL, relationship, null);
				sheet2.getCTWorksheet().addNewPicture().setId(addRelationship.getId());
			}
		}
	}

	/**
	 * 画图表
	 */
	private void drawImagesWithOffset(Sheet sheet, SXSSFWorkbook wb, JSONArray imgArr, Map<String, Object> virtualMap,
			JSONObject cols, JSONObject rows) {
		// 创建画布
		Drawing<?> pt = sheet.createDrawingPatriarch();
		// 设置位置
		ClientAnchor anchor;
		try {
			// 遍历
			for (int i = 0; i < imgArr.size(); i++) {
				int rowNum = 0;
				// 图表配置
				JSONObject obj = imgArr.getJSONObject(i);
				// 列数
				int col = Integer.valueOf(obj.getString("col"));
				// 行数
				int row = Integer.valueOf(obj.getString("row"));
				// 宽
				String width = String.valueOf(obj.get("width"));
				// 高
				String height = String.valueOf(obj.get("height"));
				// url is set by writeSheet only when a base64 entry matched the chart; charts
				// without one are skipped.
				String url = (String) obj.get("url");
				if (url == null) {
					continue;
				}

				// 虚拟单元格重新定位
				Object virtualPos = virtualMap.get(obj.getString("layer_id"));
				if (null != virtualPos) {
					String[] objects = String.valueOf(virtualPos).split(",");
					row = Integer.parseInt(objects[0]);
					col = Integer.parseInt(objects[1]);
				}
				// url holds only the base64 payload; writeSheet already cut the data-URL prefix
				// off.
				byte[] bytes = ValueUtils.decodeBase64(url);

				// Real row heights are taken off the chart height until it is used up, a row is
				// missing, or 99 rows have been counted. Example: height 300 over rows of 20 pt
				// gives rowNum 15 and nothing left over.
				float rowheight = Float.parseFloat(height);
				// only the rows the chart covers: stop once its height is used up
				for (int j = row; j < row + 99 && rowheight > 0; j++) {
					Row r = sheet.getRow(j);
					if (r == null) {
						break;
					} else {
						rowNum = rowNum + 1;
						rowheight = (rowheight - r.getHeightInPoints());
					}
				}

				Object colspan = obj.get("colspan");
				Object rowspan = obj.get("rowspan");
				int endRow = 0;
				int endCol = 0;
				if (null != colspan && null != rowspan) {
					// 指定了跨行跨列时直接计算结束位置
					endRow = row + Integer.parseInt(rowspan.toString());
					endCol = col + Integer.parseInt(colspan.toString());
				} else {
					// rows 从0开始
					endRow = row + rowNum + Integer.parseInt(String.format("%.0f", (Math.max(rowheight, 0) / 25f)));
					endCol = col + Integer.parseInt(String.format("%.0f", (Float.parseFloat(width) / 100f)));
				}

				int rowHeightVal = 0;
				for (int j = row; j < endRow; j++) {
					// Sums the designer heights of rows row through endRow-1, counting 25 for a
					// row without a height; the columns below count 100 for a missing width.
					Object rowObj = rows.get(j);
					if (ValueUtils.isNotEmpty(rowObj)) {
						JSONObject jsonObject = (JSONObject) rowObj;
						Object heightVal = jsonObject.get("height");
						if (ValueUtils.isNotEmpty(heightVal)) {
							rowHeightVal = rowHeightVal + Integer.parseInt(heightVal.toString());
						} else {
							rowHeightVal = rowHeightVal + 25;
						}
					} else {
						rowHeightVal = rowHeightVal + 25;
					}

				}
				int colWidthVal = 0;
				for (int j = col; j < endCol; j++) {
					Object colObj = cols.get(j);
					if (ValueUtils.isNotEmpty(colObj)) {
						JSONObject jsonObject = (JSONObject) colObj;
						colWidthVal = colWidthVal + Integer.valueOf(String.valueOf(jsonObject.get("width")));
					} else {
						colWidthVal = colWidthVal + 100;
					}

				}

				// The extra space the end cells add beyond the chart's own width is turned from
				// pixels to points (3/4) and then to EMU (12700 per point). Example: 400 px of
				// columns for a 360-wide chart gives 30 pt, so dx2 becomes -381000.
				int colOffset = 0;
				if (colWidthVal > Integer.parseInt(width)) {
					colOffset = colWidthVal - Integer.parseInt(width);
				}
				colOffset = colOffset * 3 / 4;

				int rowOffset = 0;
				if (rowHeightVal > Integer.parseInt(height)) {
					rowOffset = rowHeightVal - Integer.parseInt(height);
				}
				rowOffset = rowOffset * 3 / 4;
				// Negative dx2 and dy2 pull the bottom-right corner back into the end cell, so the
				// picture keeps the chart's own size.
				anchor = new XSSFClientAnchor(0, 0, 12700 * (-colOffset), 12700 * (-rowOffset), col, row, endCol, endRow);
				pt.createPicture(anchor, wb.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws barcode and QR code pictures. Each item's layer_id must be present, and its picture
	 * comes from the matching base64 entry; the last match wins.
	 */
	private void drawBase64Images(Sheet sheet, Workbook wb, JSONArray imgArr, List base64List, Map<String, Object> virtualMap) {
		// 创建画布
		Drawing<?> pt = sheet.createDrawingPatriarch();
		// 设置位置
		ClientAnchor anchor;
		// 遍历
		for (int i = 0; i < imgArr.size(); i++) {
			// 图片配置
			JSONObject obj = imgArr.getJSONObject(i);
			// 列数
			int col = Integer.valueOf(obj.getString("col"));
			// 行数
			int row = Integer.valueOf(obj.getString("row"));
			// 宽
			String width = String.valueOf(obj.get("width"));
			// 高
			String height = String.valueOf(obj.get("height"));

			String layer_id = (String) obj.get("layer_id");

			String base64 = "";

			// 虚拟单元格重新定位
			Object virtualPos = virtualMap.get(layer_id);
			if (null != virtualPos) {
				String[] objects = String.valueOf(virtualPos).split(",");
				row = Integer.parseInt(objects[0]);
				col = Integer.parseInt(objects[1]);
			}

			for (int j = 0; j < base64List.size(); j++) {
				Map<String, Object> map = (Map) base64List.get(j);
				if (layer_id.equals(map.get("id").toString())) {
					base64 = (String) map.get("base64");
				}
			}

			// Only the PNG data-URL prefix is removed before decoding. An item with no matching
			// entry decodes an empty string.
			byte[] bytes = ValueUtils.decodeBase64(base64.replace("data:image/png;base64,", ""));

			Object colspan = obj.get("colspan");
			Object rowspan = obj.get("rowspan");
			float rowheight = Float.parseFloat(height);
			int endRow = 0;
			int endCol = 0;
			// Without both spans, the end is row + height/25 and col + width/100, rounded half up
			// by "%.0f": a width of 150 gives 1.5, which rounds to 2 columns.
			if (null != colspan && null != rowspan) {
				// 指定了跨行跨列时直接计算结束位置
				endRow = row + Integer.parseInt(rowspan.toString());
				endCol = col + Integer.parseInt(colspan.toString());
			} else {
				// rows 从0开始
				endRow = row + Integer.parseInt(String.format("%.0f", (rowheight / 25f)));
				endCol = col + Integer.parseInt(String.format("%.0f", (Float.parseFloat(width) / 100f)));
			}

			// 可设置excel的像素宽度和高度
			anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height), col, row, endCol, endRow);
			pt.createPicture(anchor, wb.addPicture(bytes, XSSFWorkbook.PICTURE_TYPE_JPEG));
		}
	}

	/**
	 * Reads in 1 KiB chunks until end of stream, and closes the input even when a read fails.
	 */
	private static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// 创建一个Buffer字符串
		byte[] buffer = new byte[1024];
		// 每次读取的字符串长度，如果为-1，代表全部读取完毕
		int len = 0;
		try {
			// 使用一个输入流从buffer里把数据读取出来
			while ((len = inStream.read(buffer)) != -1) {
				// 用输出流往buffer里写入数据，中间参数代表从哪个位置开始读，len代表读取的长度
				outStream.write(buffer, 0, len);
			}
		} finally {
			// 关闭输入流
			inStream.close();
		}
		// 把outStream里的数据写入内存
		return outStream.toByteArray();
	}

	/**
	 * 
	 * 根据高度计算行数
	 * 
	 * @param height   需要的像素高度
	 * @param sheet    当前sheet对象
	 * @param rowCount 开始计算的行号
	 * @return excel行号
	 */
	public Integer findRowIndexByHeight(Sheet sheet, Integer rowCount, float height) {
		// 累计行高与目标高度相差不超过 10 时即返回当前行
		int count = 0;
		// count counts the sheet's physical rows, so it equals a row index only when rows are
		// contiguous from 0. Heights add up from the rowCount-th row on. Example: start 2, target
		// 60, rows of 20 pt: the sums are 20, 40 and then 60 at count 4, which is within 10, so 4
		// is returned.
		Double rowHeight = 0.0;
		for (Row row : sheet) {
			if(rowCount<=count) {
				rowHeight = rowHeight + row.getHeightInPoints();
			}
			if(rowHeight !=0&&height-rowHeight <= 10 && count > 0) {
				return count;
			}
			if (rowHeight >= height && count > 0) {
				return count;
			}
			count = count + 1;
		}
		// 0 means the target was not reached; callers treat 0 as "use the estimate".
		return 0;
	}

	/**
	 * 
	 * 根据宽度 计算列数
	 * 
	 * @param sheet     当前sheet对象
	 * @param countRow  行号
	 * @param countCell 开始计算的列号
	 * @param currWidth 目标宽度
	 * @return excel列号
	 */
	public Integer findColumnIndexByWidth(Sheet sheet, Integer countRow, Integer countCell, float currWidth) {

		// The row must exist. Only cells present in it are counted, starting at column countCell;
		// column widths in pixels are added until they reach the target or come within 30 of it,
		// and that column is returned, or 0 if never.
		float rowWidth = 0;
		for (Cell cell : sheet.getRow(countRow)) {
			if (cell.getColumnIndex() < countCell) {
				continue;
			}
			Float columnWidth = sheet.getColumnWidthInPixels(cell.getColumnIndex());
			rowWidth += columnWidth;
			if (rowWidth >= currWidth) {
				return cell.getColumnIndex();
			}
			if (currWidth - rowWidth < 30) {
				return cell.getColumnIndex();
			}
		}
		return 0;
	}

	/**
	 * 按样式中的日期格式格式化单元格文本
	 */
	public String formatCellText(JSONObject cellObject, Map styles, String text) throws Exception {
		// Returns "" when the cell has no style or its style JSON is missing; writeCell then
		// writes the raw text.
		String style = cellObject.getString("style");
		JSONObject styleJSONObject = (JSONObject) styles.get(style);
		if (null == styleJSONObject || ( style == null || "null".equals(style))) {
			return "";
		}
		Object formatStyle = styleJSONObject.get("format");
		if (null != formatStyle) {
			// A null formatter means the format is not a date format, so the text is left
			// unformatted.
			SimpleDateFormat formatter = CellImageUtil.getDateFormat(formatStyle.toString());
			if (null != formatter && ValueUtils.isNotEmpty(text)) {
				// Tried in order: a parsed date string, then a timestamp through ReportUtil2, then
				// the legacy Date(String) parser. Any of these failing gives "".
				Date date = CellImageUtil.parseDate(text);
				if (null != date) {
					try {
						String dateString = formatter.format(date);
						logger.debug("日期格式化之后的文本：" + dateString);
						return dateString;
					} catch (Exception e) {
						logger.debug("日期格式不正确：" + e.getMessage());
						return "";
					}
				}
				// 时间戳格式化
				String dateStringTmp = ReportUtil2.formatTimestamp(text, formatter);
				if (ValueUtils.isNotEmpty(dateStringTmp)) {
					return dateStringTmp;
				} else {
					try {
						return formatter.format(new Date(text));
					} catch (IllegalArgumentException e) {
						logger.debug("不合法的参数:" + e.getMessage());
						return "";
					}

				}
			}
		}
		return "";

	}

	/**
	 * 处理含竖线分隔文本的斜线表头单元格
	 */
	private void renderMergedTextCells(SXSSFWorkbook wb, Sheet sheet, Map textMergeLine, Map merges,
			Map textMergeLineBorder, Map colsMap) {
		// colsMap holds only "|" cells that had a lineStart, so every key here also has an entry
		// in textMergeLine.
		Set keySet = colsMap.keySet();
		for (Object key : keySet) {
			List<String> list = (List) colsMap.get(key);
			String rowKey = list.get(0);
			String cellKey = list.get(1);
			Row r = sheet.getRow(Integer.parseInt(rowKey));
			Cell cell = r.getCell(Integer.parseInt(cellKey));
			String cellString = CellImageUtil.cellToString(cell);
			// The text is read back from the cell because this runs after the rows are written.
			if (cellString.contains("|")) {
				String type = (String) textMergeLine.get(cell.getRowIndex() + "," + cell.getColumnIndex());
				String merge = (String) merges.get(cell.getRowIndex() + "," + cell.getColumnIndex());
				JSONObject style = (JSONObject) textMergeLineBorder.get(cell.getRowIndex() + "," + cell.getColumnIndex());
				Row row = sheet.getRow(Integer.parseInt(rowKey));
				// 获取宽度
				int width = (int) cell.getSheet().getColumnWidthInPixels(cell.getColumnIndex());
				// 获取高度
				int height = (int) row.getHeightInPoints();
				// type is the lineStart value, such as "lefttop", that decides the slant
				// direction.
				if (ValueUtils.isNotEmpty(type)) {
					// 合并行的高度
					int mergeRow = 0;
					// 合并列的宽度
					int mergeCol = 0;
					int startRow = Integer.parseInt(rowKey);
					int startCel = Integer.parseInt(cellKey);
					// For a merged cell the other rows' heights and the other columns' pixel
					// widths are added, so the image or text layout spans the whole region.
					// Example: end "4,4" from (3,2) adds row 4 and columns 3–4.
					if (ValueUtils.isNotEmpty(merge)) {
						String[] split = merge.split(",");// from 0
						startRow = Integer.parseInt(split[0]);
						startCel = Integer.parseInt(split[1]);
						for (int i = row.getRowNum() + 1; i < (startRow + 1); i++) {
							Row row1 = sheet.getRow(i);
							if (row1 != null) {
								mergeRow += (int) sheet.getRow(i).getHeightInPoints();
							}
						}
						for (int i = cell.getColumnIndex() + 1; i < (startCel + 1); i++) {
							mergeCol += (int) sheet.getColumnWidthInPixels(i);
						}
					}
					width += mergeCol;
					height += mergeRow;
					// The raw "a|b" text is cleared so only the drawn header shows.
					cell.setCellValue("");
					
					// Streaming sheets get the header drawn as one picture, inset by one point
					// (12700 EMU) on every side and stretched over the region's end cell.
					if(sheet instanceof SXSSFSheet) {
						try {
							byte[] renderTextImage = CellImageUtil.renderTextImage(cellString, type, width, height, style);
							// 以图片形式铺满合并区域, 四边各留一点偏移
							Drawing<?> pt = sheet.createDrawingPatriarch();
							ClientAnchor anchor = new XSSFClientAnchor(12700, 12700, -12700, -12700,
									Integer.parseInt(cellKey), Integer.parseInt(rowKey), startCel + 1, startRow + 1);
							anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
							pt.createPicture(anchor, wb.addPicture(renderTextImage, XSSFWorkbook.PICTURE_TYPE_JPEG));

						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					// Plain sheets get real text plus drawn lines instead of an image.
					if(sheet instanceof XSSFSheet) {
						try {
							renderSlantedHeader(cellString, wb, sheet, width, height, type, Integer.parseInt(rowKey),
									Integer.parseInt(cellKey), startRow + 1, startCel + 1, style);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}

		}
	}

	/**
	 * @param text   文本数据
	 * @param wb     工作簿
	 * @param sheet  当前sheet
	 * @param width  宽(像素)
	 * @param height 高(像素)
	 * @param type   斜杠的方向, lefttop 或其他
	 * @param row    合并单元格所在的起始行
	 * @param cell   合并单元格所在的起始单元格
	 * @param lastRow 合并单元格的结束行
	 * @param lastCel 合并单元格的结束单元格
	 * @param style  单元格样式
	 */
	public static void renderSlantedHeader(String text, Workbook wb, Sheet sheet, int width, int height, String type,
			int row, int cell, int lastRow, int lastCel, JSONObject style) {

		// Parts are split on "|": "Month|Item|Region" gives three parts, which means two slant
		// lines.
		String[] split = text.split("\\|");

		int lines = split.length;

		Cell headerCell = sheet.getRow(row).getCell(cell);

		CellStyle cellStyle = headerCell.getCellStyle();
		// 设置自动换行
		cellStyle.setWrapText(true);

		// The font at the cell style's font index is changed in place to the default font name at
		// 10 pt, then given back to the style.
		Font font = wb.getFontAt(cellStyle.getFontIndex());
		font.setFontName(ReportConstants.defaultFontName); // 字体名称
		font.setFontHeightInPoints((short) 10); // 字号
		// 创建创建者
		CreationHelper ce = wb.getCreationHelper();

		String color = "";
		if (null != style && style.containsKey("color")) {
			color = style.getString("color");
		}

		if (type.equals("lefttop")) {
			headerCell.setCellValue(buildLeftTopText(split, width, height));
			Drawing<?> pt = sheet.createDrawingPatriarch();
			// Two parts draw one diagonal across the whole region. Three parts draw two lines: one
			// whose end is lifted by height/2.5 points, and one whose end is pulled in by width/4
			// points. With height 50, dy2 is -20 × 12700.
			if (split.length == 2) {// 从 0开始计算坐标
				ClientAnchor anchor = pt.createAnchor(0, 0, 0, 0, cell, row, lastCel, lastRow);
				CellImageUtil.drawCellBorderShape(pt, anchor, type, color);
			} else if (split.length == 3) {
				ClientAnchor anchor = pt.createAnchor(0, 0, 0, -(int) (height / 2.5) * 12700, cell, row, lastCel, lastRow);
				CellImageUtil.drawCellBorderShape(pt, anchor, type, color);
				ClientAnchor anchor2 = pt.createAnchor(0, 0, -(width / 4) * 12700, 0, cell, row, lastCel, lastRow);
				CellImageUtil.drawCellBorderShape(pt, anchor2, type, color);
			}
		} else {
			headerCell.setCellValue(buildRightBottomText(split, width, height));
			// Other slant types use the right-bottom layout, with one line fewer than the number
			// of parts.
			addSlantedAnchors(sheet, ce, cell, row, lastCel, lastRow, height, width, lines - 1, type, color);
		}

		cellStyle.setFont(font);
		headerCell.setCellStyle(cellStyle);

	}

	/**
	 * 构建文本方法
	 */
	public static String buildLeftTopText(String[] split, int width, int height) {
		int len = split.length;

		// A single part is returned as is; an empty array gives "".
		if (len < 2) {
			return len == 1 ? split[0] : "";
		}
		String cellString = "";

		// The padding is width/4 spaces less the text length. Example "Name|Date", width 200: 50 −
		// 4 = 46. Narrow cells lose more, and a negative count simply gives no padding.
		int length = width / 4;
		int length2 = 0;

		if (len == 2) {
			// 原始文字
			length2 = length - split[1].length();
			if (width < 150) {
				length2 = length2 - split[1].length() * 3;
			}
		} else {

			if(width<186) {
				length=  length -  split[2].length();
			}
			if(width<160) {
				if(split[2].length() == 2) {
					length=  length - split[2].length()*2;
				}else if(split[2].length() >2) {
					length=  length - split[2].length();
				}
				
			}
			length2 = length - split[2].length();
			if (split[2].length() > 3) {
				length2 = length2 - split[2].length();
			}
		}

		String tag = "";
		for (int i = 0; i < length2; i++) {
			tag += " ";
		}

		// One line break for every 20 units of height: a height of 40 puts "Date" two lines above
		// "Name" in the example.
		int hei = height / 20;

		if (len == 2) {
			cellString += (tag + split[1]);
		} else {
			cellString += (tag + split[2]);
		}

		for (int i = 0; i < hei; i++) {
			cellString += "\n";
		}

		if (len == 2) {
			cellString += split[0];
		}
		// With three parts, the first and second parts share the bottom line, separated by width/4
		// spaces less their lengths, with further cuts for narrow cells and long words.
		if (len == 3) {
			cellString += split[0];

			length2 = (width / 4);

			if(width<270) {
				length2 = length2 - split[0].length()*2 - split[1].length()*2;
			}
			
			if(width<160) {
				length2 = length2 - split[0].length() - split[1].length();
			}
			
			length2 = length2 - split[0].length() - split[1].length();
			if (split[0].length() > 3) {
				length2 = length2 - split[0].length();
			}
			if (split[1].length() > 3) {
				if(width>270) {
					length2 = length2 - split[1].length()*2;
				}else {
					length2 = length2 - split[1].length();
				}
				
			}
			String space = "";
			for (int i = 0; i < length2; i++) {
				space += " ";
			}
			cellString += (space + split[1]);
		}
		return cellString;
	}

	/**
	 * 构建文本方法
	 */
	public static String buildRightBottomText(String[] split, int width, int height) {
		int len = split.length;
		// Same rules as the left-top layout for one or no parts.
		if (len < 2) {
			return len == 1 ? split[0] : "";
		}
		String cellString = "";
		// The padding starts at width/4 and is cut by the last part's length, and cut again when
		// the cell is under 240 wide.
		int length = width / 4;

		int length2 = 0;
		if (len == 2) {
			length2 = length - split[1].length();
			if (width < 240) {
				if (split[1].length() > 3) {
					length2 = length2 - split[1].length();
				}
				length2 = length2 - split[1].length();
			}
		} else {

			if (width < 240) {
				if (split[2].length() > 3) {
					length = length - split[2].length();
				}
				length = length - split[2].length();
			}

			length2 = length - split[2].length();

		}

		String tag = "";
		int hei = height / 20;
		// The first part always opens the text. With two parts: "A|B", width 300, height 60 gives
		// "A", three line breaks, 74 spaces, then "B".
		cellString += (tag + split[0]);
		if (len == 2) {
			for (int i = 0; i < hei; i++) {
				cellString += "\n";
			}
			for (int i = 0; i < length2; i++) {
				cellString += " ";
			}
			cellString += split[1];
		}
		if (len == 3) {
			// With three parts, the second part follows the first on the top line after this many
			// spaces (plus one), and the third part goes on the bottom line with the same padding.
			length2 = (width / 4) - split[0].length() * 2 - split[1].length() * 2;
			if (width < 150) {
				length2 = length2 - split[0].length() * 2 - split[1].length() * 2;
			}
			if (split[1].length() > 2) {
				if (width < 260) {
					length2 = length2 - split[1].length();
				}
				length2 = length2 - split[1].length();
			}

			if (split[0].length() > 3) {
				length2 = length2 - split[0].length();
			}
			String space = " ";
			for (int i = 0; i < length2; i++) {
				space += " ";
			}
			cellString += (space + split[1]);

			for (int i = 0; i < hei; i++) {
				cellString += "\n";
			}
			for (int i = 0; i < length2; i++) {
				cellString += " ";
			}
			cellString += (split[2]);
		}
		return cellString;

	}

	/**
	 * 添加 文本斜线
	 * 
	 * @param lineCount 斜线数量
	 */
	public static void addSlantedAnchors(Sheet sheet, CreationHelper ce, int startCel, int startRow, int lastCel,
			int lastRow, int height, int width, int lineCount, String type, String color) {

		// 画一条斜线
		if (lineCount == 1) {
			// 可设置excel的像素宽度和高度
			Drawing<?> pt = sheet.createDrawingPatriarch();
			// One line runs corner to corner over the whole region, from its start cell to the end
			// cell.
			ClientAnchor anchor = ce.createClientAnchor();

			anchor.setCol1(startCel);
			anchor.setRow1(startRow);
			anchor.setCol2(lastCel);
			anchor.setRow2(lastRow);

			CellImageUtil.drawCellBorderShape(pt, anchor, type, color);
		}
		// 画线需要两条
		else if (lineCount == 2) {
			// 第一条, 右侧偏移单元格宽度的四分之一
			Drawing<?> pt = sheet.createDrawingPatriarch();
			ClientAnchor anchor = ce.createClientAnchor();
			anchor.setCol1(startCel);
			anchor.setRow1(startRow);
			anchor.setCol2(lastCel);
			anchor.setRow2(lastRow);
			// dx2 is given in EMU, so width/4 points times 12700 pulls the first line's end left.
			anchor.setDx2(-(width / 4) * 12700);

			CellImageUtil.drawCellBorderShape(pt, anchor, type, color);
			// 第二条
			ClientAnchor anchor1 = ce.createClientAnchor();
			Drawing<?> pt1 = sheet.createDrawingPatriarch();
			anchor1.setCol1(startCel);
			anchor1.setRow1(startRow);
			anchor1.setCol2(lastCel);
			anchor1.setRow2(lastRow);
			// The second line starts height/2.5 points lower; a count other than 1 or 2 draws
			// nothing.
			anchor1.setDy1((int) (height / 2.5) * 12700);

			CellImageUtil.drawCellBorderShape(pt1, anchor1, type, color);

		}

	}

	private void drawPictureCells(Sheet sheet, SXSSFWorkbook wb, List<Map<String, Object>> imgRanderList,
			Map<String, String> merges, Map<String, Object> virtualMap) {
		// 创建画布
		Drawing<?> pt = sheet.createDrawingPatriarch();
		// 设置位置
		ClientAnchor anchor;
		// 遍历
		for (int i = 0; i < imgRanderList.size(); i++) {
			// 单元格图片信息
			Map<String, Object> obj = imgRanderList.get(i);
			// 列数
			int col = Integer.valueOf(obj.get("cell").toString());
			// 行数
			int row = Integer.valueOf(obj.get("row").toString());
			// 地址
			String text = obj.get("text").toString();
			String display = obj.get("display").toString();
			// 获取该单元格宽度和高度
			Map<String, Integer> cellSize = computeCellSize(sheet, merges, row, col);
			Integer width = cellSize.get("width");
			Integer height = cellSize.get("height");
			// 注册坐标映射关系
			Object virtualPos = virtualMap.get((String) obj.get("layer_id"));
			if (null != virtualPos) {
				String[] posParts = String.valueOf(virtualPos).split(",");
				// 重新定位
				row = Integer.parseInt(posParts[0]);
				col = Integer.parseInt(posParts[1]);
			}
			// 画布
			byte[] bytes = new byte[] {};
			// 渲染文本
			if (ValueUtils.isNotEmpty(text)) {
				// "img" cells load their text as a URL or path; barcode and QR code cells render
				// their text to an image at the cell's size.
				if ("img".equals(display)) {
					bytes = loadImageBytes(text);
				} else {
					bytes = CodeImageGenerator.createImage(text, display, width,
							height);
				}
				if (null != bytes) {
					String key = row + "," + col;
					// The merge lookup uses the position after any virtual move; a merge end "4,4"
					// makes the picture span to column 5 and row 5 (exclusive).
					String mergeRow = merges.get(key);
					// 处理跨度单元格
					if (ValueUtils.isNotEmpty(mergeRow)) {
						String[] rmRow = mergeRow.split(",");
						// 可设置excel的像素宽度和高度
						anchor = new XSSFClientAnchor(0, 0, width, height, col, row, Integer.parseInt(rmRow[1]) + 1,
								Integer.parseInt(rmRow[0]) + 1);
						pt.createPicture(anchor, wb.addPicture(bytes, SXSSFWorkbook.PICTURE_TYPE_JPEG));
					} else {
						// 不存在合并时占满当前单元格
						anchor = new XSSFClientAnchor(0, 0, width, height, col, row, col + 1, row + 1);
						pt.createPicture(anchor, wb.addPicture(bytes, SXSSFWorkbook.PICTURE_TYPE_JPEG));
					}
				}
			}
		}

	}

	/**
	 * 获取图片字节数组
	 * 
	 * @param path 在线地址或本地相对路径
	 */
	public byte[] loadImageBytes(String path) {
		// Returns null when a download fails or a local path resolves outside the upload
		// directory; drawPictureCells skips null bytes.
		byte[] bytes = null;
		HttpURLConnection connection = null;
		if (path.contains("http")) {
			URL url;
			// 在线地址
			try {
				url = new URL(path);
				if (path.contains("https")) {
					// HTTPS addresses are fetched through HttpsUtils; plain HTTP uses its own
					// connection, which is always disconnected in finally.
					return HttpsUtils.httpsGet(path);
				} else {
					connection = (HttpURLConnection) url.openConnection();
					// 设置URL请求方法
					connection.setRequestMethod("GET");
					// 设置URL连接超时50秒
					connection.setConnectTimeout(50000);
					// 得到输入流
					InputStream inputStream = connection.getInputStream();
					bytes = readStream(inputStream);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

		} else {
			bytes = readLocalFile(path);
		}

		return bytes;
	}

	/**
	 * 计算单元格(含合并区域)的宽度和高度
	 * 
	 * @param sheet            当前sheet对象
	 * @param merges           合并单元格信息
	 * @param rowIndex         当前行
	 * @param colIndex         当前列
	 */
	public Map<String, Integer> computeCellSize(Sheet sheet, Map<String, String> merges, Integer rowIndex,
			Integer colIndex) {

		// Width is in pixels and height in points, matching what the picture and code generators
		// are given.
		Map<String, Integer> size = new HashMap<String, Integer>();

		String key = rowIndex + "," + colIndex;

		String mergeKey = merges.get(key);

		// The row and the cell must already exist; writeCell created both.
		Row row = sheet.getRow(rowIndex);

		Cell cell = row.getCell(colIndex);

		// Clearing the text leaves only the picture visible in the cell.
		cell.setCellValue("");
		int width = (int) cell.getSheet().getColumnWidthInPixels(cell.getColumnIndex());
		int height = (int) row.getHeightInPoints();
		// 合并行的高度
		int mergeRow = 0;
		// 合并列的宽度
		int mergeCol = 0;
		int endRow = 0;
		int endCol = 0;
		if (ValueUtils.isNotEmpty(mergeKey)) {
			String[] split = mergeKey.split(",");
			// 合并的结束位置
			endRow = Integer.parseInt(split[0]);
			endCol = Integer.parseInt(split[1]);
			int lastRow = endRow;
			int lastCel = endCol;
			// Rows inside the merge that were never created add nothing to the height.
			for (int i = row.getRowNum() + 1; i < (lastRow + 1); i++) {
				Row row1 = sheet.getRow(i);
				if (row1 != null) {
					mergeRow += (int) sheet.getRow(i).getHeightInPoints();
				}
			}
			for (int i = cell.getColumnIndex() + 1; i < (lastCel + 1); i++) {
				mergeCol += (int) sheet.getColumnWidthInPixels(i);
			}
		}

		// 宽
		width = width + mergeCol;
		// 高
		height = height + mergeRow;

		size.put("width", width);
		size.put("height", height);

		return size;
	}

	/**
	 * @param color 颜色字符串
	 */
	public XSSFColor toColor(String color) {
		// Same conversion as parseColor, used for border colours.
		return parseColor(color);
	}

	/**
	 * The cache key is the pattern plus the style index, such as "#,##0.00,3". The clone leaves
	 * the shared style untouched. writeSheet gives each sheet its own cache, so clones are reused
	 * within a sheet only.
	 */
	public void applyDataFormat(Integer number ,String style, Workbook wb, Map<String, CellStyle> formatStyleMap, CellStyle cellStyle, String cellType, Cell cell) {
		// 格式随小数位与文本而变, 按格式缓存样式副本, 不改共用的样式
		String key = cellType + "," + style;
		CellStyle formatStyle = formatStyleMap.get(key);
		if(formatStyle == null) {
			formatStyle = wb.createCellStyle();
			formatStyle.cloneStyleFrom(cellStyle);
			formatStyleMap.put(key, formatStyle);
		}
		setDataFormatAndStyle(wb, formatStyle, cellType, cell);
	}
	/**
	 * createDataFormat().getFormat returns the existing index for a pattern already registered, or
	 * adds a new one.
	 */
	public void setDataFormatAndStyle(Workbook wb, CellStyle cellStyle, String cellType, Cell cell) {
		// 自定义数字格式
		cellStyle.setDataFormat(wb.createDataFormat().getFormat(cellType));
		// 应用样式到单元格
		cell.setCellStyle(cellStyle);
	}

	
}
