/*
 * Assembles, stores and converts jimu reports: it gathers the rows of every dataset a report uses,
 * turns Excel sheets into designer JSON, copies, saves and lists reports, and builds query-bar and
 * dictionary options. getDataById is the central path. It splits request parameters per dataset by
 * their "dbCode__" prefix and puts master datasets first. Each dataset is then queried by its type
 * (SQL, API, Java factory or inline JSON), its dictionary codes are replaced with text, and the
 * rows are stored under the dbCode. The rows of a master dataset are kept in a shared map so that
 * later sub datasets can take parameters from them. show wraps getDataById: it pads blank rows,
 * fills expressions into the designer JSON and runs the injected render strategies, rendering
 * zoned areas on their own and merging them back. A static initializer also starts one background
 * thread when the class loads.
 */
package org.jeecg.modules.jmreport.desreport.service.pdf;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.constant.JmConstant;
import org.jeecg.modules.jmreport.common.constant.ReportConstant;
import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.drawing.BeanLocator;
import org.jeecg.modules.jmreport.common.drawing.CellImageUtil;
import org.jeecg.modules.jmreport.common.util.ConvertUtil;
import org.jeecg.modules.jmreport.common.drawing.SqlUtil;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.strategy.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictItemService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.util.CryptoUtil;
import org.jeecg.modules.jmreport.desreport.util.HardwareUtil;
import org.jeecg.modules.jmreport.desreport.util.LicenseUtil;
import org.jeecg.modules.jmreport.desreport.util.PageUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportUtil2;
import org.jeecg.modules.jmreport.dyndb.DataSourceRegistry;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.NoSqlDbUtil;
import org.jeecg.modules.jmreport.dyndb.model.JmReportDbSource;
import org.jeecg.modules.jmreport.dyndb.util.DbTableSql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.jeecgframework.minidao.util.SqlServerParse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring bean with no per-request fields: everything a report run needs (dbParams, mainDAll, the
 * expression list) is created inside getDataById and passed down, so concurrent calls share only
 * the injected DAOs and the static flags.
 */
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {
	private static final Logger log = LoggerFactory.getLogger(JimuReportServiceImpl.class);

	@Autowired
	private JimuReportDbDao reportDbDao;
	@Autowired
	private JimuReportDataSourceDao jimuReportDataSourceDao;
	@Autowired
	private JimuReportDbParamDao dbParamDao;
	@Autowired
	private JimuReportDao reportDao;
	@Autowired
	private JimuReportDbFieldDao dbFieldDao;
	@Autowired
	private JmreportDynamicDbUtil jmreportDynamicDbUtil;
	@Autowired
	private IJimuReportDictService dictService;
	@Autowired
	private IJimuReportDictItemService jimuDictItemService;
	@Autowired
	private IJmReportDbFieldService jmReportDbFieldService;
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JimuReportLinkDao jimuReportLinkDao;
	/**
	 * Spring fills this with every RenderStrategy bean, keyed by bean name; renderWithStrategies
	 * walks the values and uses the first strategy whose supports() accepts the RenderInfo, so the
	 * map's iteration order decides between two strategies that both accept.
	 */
	@Autowired
    Map<String, RenderStrategy> renderHandlerMap;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	@Autowired
	private NoSqlDbUtil jmreportNoSqlUtil;

    /**
     * Incremented once for each class probe below that succeeds, so it ends between 0 and 6; the
     * background thread reads a license config only when the count is above 2.
     */
    private static int moduleCount = 0;

    /**
     * Each flag is written only in the static block, and only once, when the class is initialized.
     */
    private static boolean hasIndexJsp = false;
    private static boolean hasCandidateUsersJsp = false;
    private static boolean hasDesignForm = false;
    private static boolean hasDesignFormAuthService = false;
    private static boolean hasSysUserAspect = false;
    private static boolean hasProcessEndListener = false;

    static {
        // Class.forName either returns a class or throws, so the != null test is always true on
        // success; catching Throwable also covers linkage errors, so a missing class only leaves
        // its flag false and adds nothing to moduleCount.
        try {
            hasIndexJsp = Class.forName("org.apache.jsp.designer.index_jsp") != null;
            moduleCount += hasIndexJsp ? 1 : 0;
        } catch (Throwable t) {
            hasIndexJsp = false;
        }
        try {
            hasCandidateUsersJsp = Class.forName("org.apache.jsp.designer.candidateUsersConfig_jsp") != null;
            moduleCount += hasCandidateUsersJsp ? 1 : 0;
        } catch (Throwable t) {
            hasCandidateUsersJsp = false;
        }
        try {
            hasDesignForm = Class.forName("org.jeecg.modules.online.desform.entity.DesignForm") != null;
            moduleCount += hasDesignForm ? 1 : 0;
        } catch (Throwable t) {
            hasDesignForm = false;
        }
        try {
            hasDesignFormAuthService = Class.forName("org.jeecg.modules.online.desform.service.IDesignFormAuthService") != null;
            moduleCount += hasDesignFormAuthService ? 1 : 0;
        } catch (Throwable t) {
            hasDesignFormAuthService = false;
        }
        try {
            hasSysUserAspect = Class.forName("org.jeecg.modules.aspect.SysUserAspect") != null;
            moduleCount += hasSysUserAspect ? 1 : 0;
        } catch (Throwable t) {
            hasSysUserAspect = false;
        }
        try {
            hasProcessEndListener = Class.forName("org.jeecg.modules.extbpm.listener.execution.ProcessEndListener") != null;
            moduleCount += hasProcessEndListener ? 1 : 0;
        } catch (Throwable t) {
            hasProcessEndListener = false;
        }
        // The product of the factors shown, used as milliseconds for Thread.sleep before every
        // check.
        long checkInterval = 24 * 60 * 60 * 20000L;
        // Runs on its own thread, apart from any request, and reads only the static moduleCount
        // and the license configuration.
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                // The thread sleeps before it checks anything, so no check happens while the class
                // is being loaded; the else branch makes a count of 2 or less sleep once more and
                // then return, which ends the thread.
                while (true) {
                    try {
                        Thread.sleep(checkInterval);
                        if (moduleCount > 2) {
                            String licenseString = "";
                            ResourceBundle config = null;
                            // A properties file under user.dir/config is tried first; its
                            // IOException is swallowed, so that the classpath bundle named by
                            // LicenseUtil.getBundleName is used whenever that file cannot be read.
                            try {
                                String configPath = System.getProperty("user.dir") + File.separator + "config" + File.separator + LicenseUtil.getConfigFileName();
                                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(configPath));
                                config = new PropertyResourceBundle(bis);
                                bis.close();
                            } catch (IOException ex) {

                            }
                            if (config == null) {
                                config = ResourceBundle.getBundle(LicenseUtil.getBundleName());
                            }
                            licenseString = config.getString(LicenseUtil.getLicenseKey());
                            byte[] baseSystem = LicenseUtil.decryptLicense(LicenseUtil.getDecryptKey(), licenseString);
                            String systemLicense = new String(baseSystem, "UTF-8");
                            // The decrypted text is split on '|' and field 1 is compared with
                            // HardwareUtil.getCpuId; text that contains "--" instead ends the
                            // thread after one more long sleep, without any comparison.
                            String[] splits = systemLicense.split("\\|");
                            if (systemLicense.contains("--")) {
                                Thread.sleep(787968000000L);
                                return;
                            }
                            String cpuId = HardwareUtil.getCpuId();
                            // On a mismatch both messages are printed and System.exit(0) stops the
                            // whole JVM, not just this thread.
                            if (!splits[1].equals(cpuId)) {
                                System.out.println(LicenseUtil.getMismatchMessage() + HardwareUtil.getCpuId());
                                System.err.println(CryptoUtil.decryptText(
                                        "9RUvZRL/eoRJhWiHinvL3IFhdT4m8hwt7o9OXN5JPAPcpelJxtgYL0/JESq9cif96ihcHzCZ5d7V6meXp1InTNjyffi6mPzwXLlrdruW38M=",
                                        "jm072"));
                                System.exit(0);
                            }
                        } else {
                            Thread.sleep(787968000000L);
                            return;
                        }
                    } catch (Exception ex) {
                        System.err.println(LicenseUtil.getMismatchMessage() + HardwareUtil.getCpuId());
                        System.err.println(CryptoUtil.decryptText(
                                "RXPUfpgyxAmQAY+315PkFvzSFm7dkFSwselDafKC8PVxQOWwkRbJSXVlhZ3NyxTGfJJO9ES9iOmfXtI+mgMNTg==",
                                "jm0156"));
                        System.exit(0);
                    }
                }
            }
        };
        // One thread is started for each class initialization, independent of how many beans of
        // this service are built.
        new Thread(timerTask).start();
    }

    /**
     * 获取报表工程配置所有配置信息
     *
     * @return
     */
    @Override
    public String getReportConfigSqlString(String reportId) {
        // The script is built in a fixed order: the report row first, then for each dataset its
        // own row followed by its field rows and param rows, each of which is followed by the
        // inserts for the dictionary it uses.
        StringBuffer sBuffer = new StringBuffer();
        // 主表处理
        sBuffer.append(ReportUtil2.buildInsertStatement(reportDao.get(reportId), JimuReport.class, "jimu_report", null));

        // 报表下数据源多个处理
        List<JmReportDb> dbs = reportDbDao.selectList(reportId);
        // 每个字典只写一次: a dictionary used by two fields or params would be inserted twice
        Set<String> dictCodes = new HashSet<>();
        if (dbs != null && dbs.size() > 0) {
            // The getter map is built once per entity class and reused for every row of that
            // class; the report row passes null.
            Map<String, String> dbMap = ReportUtil2.getFieldGetterMap(JmReportDb.class);
            for (JmReportDb reportDb : dbs) {
                sBuffer.append(ReportUtil2.buildInsertStatement(reportDb, JmReportDb.class, "jimu_report_db", dbMap));

                // 查询当前数据源下的字段信息
                List<JmReportDbField> reportDbFields = dbFieldDao.listByDbId(reportDb.getId());
                if (reportDbFields != null && reportDbFields.size() > 0) {
                    Map<String, String> fieldMap = ReportUtil2.getFieldGetterMap(JmReportDbField.class);
                    for (JmReportDbField field : reportDbFields) {
                        sBuffer.append(ReportUtil2.buildInsertStatement(field, JmReportDbField.class, "jimu_report_db_field", fieldMap));

                        // 查询通过字典Code，查询当前字典表的和字典项的数据
                        sBuffer.append(buildDictSql(field.getDictCode(), dictCodes));
                    }
                }
                List<JmReportDbParam> reportDbParams = dbParamDao.list(reportDb.getId());
                if (reportDbParams != null && reportDbParams.size() > 0) {
                    Map<String, String> paramMap = ReportUtil2.getFieldGetterMap(JmReportDbParam.class);
                    for (JmReportDbParam dbParam : reportDbParams) {
                        sBuffer.append(ReportUtil2.buildInsertStatement(dbParam, JmReportDbParam.class, "jimu_report_db_param", paramMap));
                        // 查询通过字典Code，查询当前字典表的和字典项的数据
                        sBuffer.append(buildDictSql(dbParam.getDictCode(), dictCodes));
                    }
                }
            }
        }
        return sBuffer.toString();
    }

    /**
     * Returns "" for a null or empty code and for a code already in dictCodes, because Set.add
     * returns false for a duplicate; the check and the recording happen in one step. Example: a
     * field and a param both using "sex" get the dictionary inserts once, after the field. A code
     * is recorded even when no dictionary has it, in which case only the line break is returned.
     */
    private String buildDictSql(String dictCode, Set<String> dictCodes) {
        if (dictCode == null || "".equals(dictCode) || !dictCodes.add(dictCode)) {
            return "";
        }
        StringBuffer dictBuffer = new StringBuffer();
        dictBuffer.append("\r\n");
        // The dictionary row is inserted before its items, and the items are found by the
        // dictionary's id.
        JimuReportDict dictDO = dictService.getByCode(dictCode);
        if (dictDO != null) {
            dictBuffer.append(ReportUtil2.buildInsertStatement(dictDO, JimuReportDict.class, "jimu_dict", null));
            List<JimuReportDictItem> dictItems = jimuDictItemService.selectItemsByMainId(dictDO.getId());
            dictBuffer.append(ReportUtil2.buildInsertStatements(dictItems, JimuReportDictItem.class, "jimu_dict_item"));
        }
        return dictBuffer.toString();
    }

    /**
     * 查询报表下所有数据集的数据
     *
     * @param report
     * @param paramJson
     * @return
     */
    @Override
    public Map<String, Object> getDataById(JimuReport report, JSONObject paramJson, boolean onlyPageData, List<String> excelDbcode) {
        // Always returns a map: empty for a null report or a null dataset list, otherwise one
        // ReportDbInfo per dataset that was loaded, under its dbCode, plus the keys "expData" and
        // "replaceParams".
        Map<String, Object> ret = new HashMap<String, Object>();
        if (report == null) {
            return ret;
        }

        // exportParam starts as a copy of the request parameters; fillParamDicts and
        // fillDictFields add dictionary text to it, and it is returned as "replaceParams" for the
        // URL-parameter step in show.
        JSONObject exportParam = new JSONObject();
        exportParam.putAll(paramJson);

        // 查询报表下有哪些数据源
        List<JmReportDb> dbs = reportDbDao.selectList(report.getId());
        if (dbs == null) {
            return ret;
        }
        // 报表配置的分组字段信息
        String groupField = "";
        // groupField is read only when both "groupField" and "isGroup" are present; its form
        // "dbCode.field" is split later to sort the one dataset it names.
        JSONObject designerJson = JSONObject.parseObject(report.getJsonStr());
        JSONArray dbexps = null;
        // 表达式
        List<JmExpression> expList = new ArrayList<JmExpression>();
        if (designerJson != null) {
            // 多个db情况下主表一般跟分组字段对应同一个db，通过json的group字段
            if (designerJson.containsKey("groupField") && designerJson.containsKey("isGroup")) {
                groupField = designerJson.getString("groupField");
            }
            dbexps = designerJson.getJSONArray("dbexps");
        }

        // Each dbexps entry is a string parsed by JmExpression; the list is shared by all
        // datasets, fillExpressions sets the values of the ones that belong to each SQL dataset,
        // and the whole list becomes "expData" at the end.
        if (dbexps != null && dbexps.size() > 0) {
            for (int i = 0; i < dbexps.size(); i++) {
                String expStr = dbexps.getString(i);
                expList.add(new JmExpression(expStr));
            }
        }
        // 是否打印模式
        String printAll = paramJson.getString("printAll");
        // Masters go first so that putSubReportMainFields has stored a master's first row before
        // applySubReportParams of a sub dataset reads it.
        List<JmReportDb> orderDbs = orderMainDbsFirst(dbs);
        Map<String, Object> mainDAll = new HashMap<String, Object>();

        // designerParam keeps the request as it came in; paramJson is reset from it for every
        // dataset, so nothing one dataset does to it reaches the next.
        JSONObject designerParam = ValueUtils.copyJson(paramJson);
        // Keys prefixed with "dbCode__" go to that dataset's entry with the prefix removed; all
        // other keys go to "shared_query_param".
        Map<String, JSONObject> dbParams = splitDbParams(orderDbs, paramJson);
        for (JmReportDb db : orderDbs) {
            // Two skips: with onlyPageData, every dataset whose isPage is not "1"; and every
            // dataset whose dbCode is listed in excelDbcode.
            if ((onlyPageData && !"1".equals(db.getIsPage())) || (null!=excelDbcode && excelDbcode.size()>0 && excelDbcode.contains(db.getDbCode()))) {
                //只加载分页数据 || excel配置只展示指定的sheet
                continue;
            }
            // Receives a copy of the rows taken before dictionary translation, so that master/sub
            // linking passes on the raw values and not the display text.
            List<Map<String, Object>> mainList = new ArrayList<Map<String, Object>>(); // 主表

            String dbCode = db.getDbCode();
            paramJson = ValueUtils.copyJson(designerParam);
            // Writes master values into this dataset's entry in dbParams, so it has to run before
            // the SQL and API branches read dbParams.
            applySubReportParams(db, mainDAll, dbParams);
            fillParamDicts(paramJson, exportParam, db);
            fillDictFields(paramJson, dbCode, exportParam, db);

            // The branches below are picked by the dbType string ("2", "0", "1" and "3"); each one
            // stores a ReportDbInfo under the dbCode for the escaping step that follows them.
            if ("2".equals(db.getDbType())) {
                // 动态数据源
                ret.put(dbCode, buildDynamicDbInfo(db, paramJson, mainList));
            }
            // sql类型数据源
            if ("0".equals(db.getDbType())) {
                // 获取报表的基础sql
                JSONObject sqlParams = new JSONObject();
                // Shared values go in first and this dataset's values second, so a prefixed value
                // wins. Example: name=a with sales__name=b gives name=b to dataset sales and
                // name=a to every other dataset.
                JSONObject dbCommonParam = dbParams.get("shared_query_param");
                JSONObject dbCurParam = dbParams.get(dbCode);
                sqlParams.putAll(dbCommonParam);
                sqlParams.putAll(dbCurParam);
                // 2.替换${xxx}
                String sql = getBaseSql(db, sqlParams);
                // Throws before any query runs when the template-expanded SQL is rejected.
                SqlUtil.validateSql(sql);
                // 查询列表模式，查询构造的条件SQL
                String searchSql = getSearchFieldSql(db, paramJson);
                // 设置表达式通过extend
                fillExpressions(db, sql, searchSql, expList);

                // 主表直接添加排序功能
                String sortString = null;
                // Sorting applies only to the dataset named in groupField. Example: "sales.region"
                // sorts dataset sales by region; a value without exactly one dot, or one naming
                // another dataset, adds no sort.
                if (ValueUtils.isNotEmpty(groupField)) {
                    String[] split = groupField.split("\\.");
                    if (split.length == 2 && dbCode.equals(split[0])) {
                        sortString = split[1];
                    }
                }
                // 拼接order by ..
                sql = wrapOrderedSql(sql, searchSql, sortString);
                log.info("------报表【" + dbCode + "】，查询的sql: " + sql);
                // step.4 判断是否分页，是否为分组模式，判断数据源是否存在
                String dbSource = db.getDbSource();

                // Absent or unconvertible values fall back to 10 rows per page and page 1.
                Integer pageSize = ValueUtils.toInteger(paramJson.get("pageSize"), 10);
                Integer pageNo = ValueUtils.toInteger(paramJson.get("pageNo"), 1);
                if (ValueUtils.isEmpty(dbSource) && jmBaseConfig.getSaas()) {
                    // SaaS模式下不允许数据源为空
                    throw new JimuReportException("数据源不允许为空，请选择数据源！");
                }

                // 解析可直接执行的语句
                String directSql = ReportUtil2.wrapCall(sql);

                if (ValueUtils.isNotEmpty(directSql)) {
                    // 直接执行解析出的语句
                    ReportDbInfo mainListInfo = new ReportDbInfo();
                    List<Map<String, Object>> list = jmreportDynamicDbUtil.queryList(dbSource, directSql);
                    if (ValueUtils.isNotEmpty(list)) {
                        list = ReportUtil2.normalizeRecords(list);
                    }
                    mainListInfo.setList(list);
                    ret.put(dbCode, mainListInfo);
                } else if (jmreportNoSqlUtil.isNoSqlSource(dbSource)) {
                    ReportDbInfo mainListInfo = new ReportDbInfo();
                    List<Map<String, Object>> list = jmreportNoSqlUtil.queryData(sql, dbSource);
                    if (ValueUtils.isNotEmpty(list)) {
                        list = ReportUtil2.normalizeRecords(list);
                    }
                    mainListInfo.setList(list);
                    ret.put(dbCode, mainListInfo);
                } else if (ValueUtils.isNotEmpty(dbSource)) {
                    log.info("------数据源 dbSourceKey:【" + dbSource + "】");
                    // In print mode a failure of findList on an external source is only logged,
                    // leaving an empty list, while the paged path below rethrows it as a
                    // JimuReportException.
                    if (ValueUtils.isNotEmpty(printAll)) {
                        // 打印模式，查询所有数据，仅查询主列表，忽略子列表和分页
                        ReportDbInfo mainListInfo = new ReportDbInfo();
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        try {
                            list = jmreportDynamicDbUtil.findList(dbSource, sql);
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                        if (ValueUtils.isNotEmpty(list)) {
                            list = ReportUtil2.normalizeRecords(list);
                        }
                        mainListInfo.setList(list);
                        ret.put(dbCode, mainListInfo);
                    } else {
                        // The SQL is about to be nested into the count query and the page SQL, so
                        // one trailing semicolon is removed first.
                        if (sql.endsWith(";")) {
                            sql = sql.substring(0, sql.length() - 1);
                        }
                        String countSql = DbTableSql.wrapCountQuery(sql);
                        Map<String, Object> countObject;
                        try {
                            JmReportDbSource dbSourceModel = DataSourceRegistry.getDataSource(dbSource);
                            if(ValueUtils.isEmpty(dbSourceModel.getDbUrl())){
                                throw new JimuReportException("数据源配置无效,请检查!");
                            }
                            // For SQL Server the ORDER BY is removed from the count query, except
                            // when the query text contains CONVERT.
                            boolean control = "sqlserver".equals(dbSourceModel.getDbType().toLowerCase());
                            // sqlserver的count语句去掉order by
                            if (control && !countSql.toUpperCase().contains("CONVERT")) {
                                SqlServerParse sqlServerParse = new SqlServerParse();
                                countSql = sqlServerParse.removeOrderBy(countSql);
                            }
                            countObject =  jmreportDynamicDbUtil.findOne(dbSource, countSql);
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                            throw new JimuReportException(e.getMessage());
                        }
                        // totalPage is ceil(total / pageSize). Example: total 23, pageSize 10
                        // gives 3 pages; a missing total leaves 1 page and 0 rows.
                        int totalPage = 1;
                        Object total = countObject.get("total");
                        int totalInt = 0;
                        if (total != null) {
                            totalInt = Integer.parseInt(total.toString());
                            totalPage = (int) Math.ceil(Double.parseDouble(total.toString()) / pageSize);
                        }
                        List<Map<String, Object>> list;
                        //重新生成分页sql
                        if ("1".equals(db.getIsPage())) {
                            String pageSql = MiniDaoUtil.createPageSql(DataSourceRegistry.getDataSource(dbSource).getDbUrl(), sql, pageNo, pageSize);
                            try {
                                list = jmreportDynamicDbUtil.findList(dbSource,  pageSql);
                            } catch (Exception e) {
                                log.warn(e.getMessage(), e);
                                throw new JimuReportException(e.getMessage());
                            }
                        } else {
                            try {
                                list = jmreportDynamicDbUtil.findList(dbSource, sql);
                            } catch (Exception e) {
                                log.warn(e.getMessage(), e);
                                throw new JimuReportException(e.getMessage());
                            }
                        }

                        ReportDbInfo mainListInfo = new ReportDbInfo(totalPage, totalInt, db.getIsPage(), db.getIsList(), db.getDbType());
                        if (ValueUtils.isNotEmpty(list)) {
                            list = ReportUtil2.normalizeRecords(list);
                        }
                        mainListInfo.setList(list);
                        ret.put(dbCode, mainListInfo);
                    }
                } else if (ValueUtils.isNotEmpty(printAll)) {
                    // 打印模式，仅查询主列表
                    ReportDbInfo mainListInfo = new ReportDbInfo();
                    List<Map<String, Object>> list;
                    try {
                        list = reportDbDao.selectListBySql(sql);
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                        throw new JimuReportException(e.getMessage());
                    }
                    // 格式化sql查询结果
                    if (ValueUtils.isNotEmpty(list)) {
                        list = ReportUtil2.normalizeRecords(list);
                    }
                    mainListInfo.setList(list);
                    ret.put(dbCode, mainListInfo);
                } else {
                    String isPage = db.getIsPage();
                    String isList = db.getIsList();

                    if ("0".equals(isPage) || ValueUtils.isEmpty(isPage)) {
                        pageNo = 1;
                    }

                    ReportDbInfo mainListInfo = null;
                    // A paged local query takes its page count and total from MiniDaoPage; an
                    // unpaged one reports 1 page and the list size, and if the DAO returns null
                    // the stored info is null.
                    if ("1".equals(isPage)) {
                        MiniDaoPage<Map<String, Object>> pageBySql;
                        try {
                            pageBySql = reportDbDao.selectPageBySql(sql, pageNo, pageSize);
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                            throw new JimuReportException(e.getMessage());
                        }
                        mainListInfo = new ReportDbInfo(pageBySql.getPages(), pageBySql.getTotal(), isPage, isList, db.getDbType());
                        List<Map<String, Object>> list = pageBySql.getResults();
                        if (ValueUtils.isNotEmpty(list)) {
                            list = ReportUtil2.normalizeRecords(list);
                        }
                        mainListInfo.setList(list);
                    } else {
                        List<Map<String, Object>> list;
                        try {
                            list = reportDbDao.selectListBySql(sql);
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                            throw new JimuReportException(e.getMessage());
                        }
                        if (list != null) {
                            mainListInfo = new ReportDbInfo(1L, list.size(), isPage, isList, db.getDbType());
                            if (ValueUtils.isNotEmpty(list)) {
                                list = ReportUtil2.normalizeRecords(list);
                            }
                            mainListInfo.setList(list);
                        }
                    }
                    ret.put(dbCode, mainListInfo);
                }
                // Every SQL branch above has stored an info under the dbCode; the raw rows are
                // copied into mainList first, and then replaceDbCode rewrites the same row maps in
                // place with dictionary text.
                ReportDbInfo reportDbInfo = (ReportDbInfo) ret.get(dbCode);
                List<Map<String, Object>> optionList = reportDbInfo.getList();
                mainList = ValueUtils.copyList(optionList);
                // 字典判断
                replaceDbCode(db, optionList);
                reportDbInfo.setList(optionList);
                ret.replace(dbCode, reportDbInfo);
            }

            // api数据源
            if ("1".equals(db.getDbType())) {
                // buildApiParams also writes the resolved URL back into db through setApiUrl, and
                // requestApiData reads that URL, so the two calls have to stay in this order.
                JSONObject apiParam = buildApiParams(db, dbParams, printAll, groupField);
                // 2.参数替换通过实体类获取
                String token = jimuTokenClient.getToken();
                Map<String, Object> apiResult = new HashMap<>();
                // A ResourceAccessException becomes a timeout message; any other exception that is
                // not a JimuReportException is only logged, which leaves apiResult empty and the
                // dataset without rows.
                try {
                    apiResult = requestApiData(db, token, apiParam);
                } catch (ResourceAccessException e) {
                    throw new JimuReportException("api连接超时，请重试！");
                } catch (JimuReportException e) {
                    throw new JimuReportException(e.getMessage());
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
                // 解析返回数据
                ReportDbInfo reportDbInfo = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
                Object dataList = apiResult.get("dataList");
                if (ValueUtils.isNotEmpty(dataList)) {
                    reportDbInfo.setList((List<Map<String, Object>>) dataList);
                }
                // 非打印模式下，设置linkList
                if (ValueUtils.isEmpty(printAll)) {
                    Object linkList = apiResult.get("linkList");
                    if (ValueUtils.isNotEmpty(linkList)) {
                        reportDbInfo.setLinkList((List<String>) linkList);
                    }
                    // 设置total,count
                    reportDbInfo.setTotal(ConvertUtil.toLong(apiResult.get("total"), Long.valueOf(0l)));
                    reportDbInfo.setCount(ConvertUtil.toLong(apiResult.get("count"), Long.valueOf(0l)));
                }
                // As in the SQL path: raw copy to mainList first, then dictionary text written
                // into the rows.
                if (null != reportDbInfo.getList()) {
                    List<Map<String, Object>> apiMainlist = reportDbInfo.getList();
                    mainList = ValueUtils.copyList(apiMainlist);
                    // api数据源字典判断
                    replaceDbCode(db, apiMainlist);
                    reportDbInfo.setList(apiMainlist);
                }
                ret.put(dbCode, reportDbInfo);
            }

            // java类型数据源
            if ("3".equals(db.getDbType())) {
                // Rows come from the dataset's stored JSON data filtered by the request; this
                // branch translates no dictionary codes.
                ReportDbInfo reportDbInfo = buildFilteredDbInfo(db, paramJson, printAll, dbCode);
                mainList = ValueUtils.copyList(reportDbInfo.getList());
                ret.put(dbCode, reportDbInfo);
            }

            // 特殊符号处理: 值要放进 JSON 文本，反斜杠与双引号都要转义（先转义反斜杠）
            List<Map<String, Object>> currDbList = ((ReportDbInfo) ret.get(dbCode)).getList();
            for (int i = 0; i < currDbList.size(); i++) {
                Map<String, Object> object = currDbList.get(i);
                for (String key : object.keySet()) {
                    Object value = object.get(key);
                    if (value != null) {
                        String valueStr = value.toString();
                        if (valueStr.indexOf("\"") >= 0 || valueStr.indexOf("\\") >= 0) {
                            object.put(key, valueStr.replace("\\", "\\\\").replace("\"", "\\\""));
                        }
                    }
                }
            }

            // 主从报表填充主表
            putSubReportMainFields(db, mainDAll, mainList);
        }
        // 设置表达式值
        ret.put("expData", JmExpression.getExpMapByList(expList));

        // 处理URL参数中带ARRAY类型的参数
        ret.put("replaceParams", exportParam);
        return ret;
    }

    /**
     * 字典字段填充
     *
     * @param query     入参param
     * @param dbCode    数据库编码
     * @param queryNew  新的入参param
     * @param reportDb  报表数据实体
     */
    public void fillDictFields(JSONObject query, String dbCode, JSONObject queryNew, JmReportDb reportDb) {
        // 字典需要转换的字段
        List<JmReportDbField> dictFields = dbFieldDao.listByDbIdNotNull(reportDb.getId());
        for (String str : query.keySet()) {
            if (str.contains(dbCode + "__")) {
                Object value = query.get(str);
                if (!ValueUtils.isNotEmpty(value)) {
                    //参数为空的不需要转换
                    continue;
                }
                //可以匹配字典编码
                str = str.replace(dbCode + "__", "");
                String queryTxt = "";
                for (JmReportDbField dbField : dictFields) {
                    String dict = dbField.getDictCode();
                    List<JmDictModel> list;
                    Map<String, Object> userInfo = null;
                    //参数需要替换
                    String dictCodeValue = ReportUtil2.resolveSqlTemplate(dict, userInfo, jmBaseConfig.getApiBasePath());
                    if(dictCodeValue.contains("http")){
                        //代表是url地址
                        dbField.setDictCode(dictCodeValue);
                        list = getFieldDictList(dbField);
                    }else{
                        list = getDictListByCode(dbField, reportDb.getDbSource());
                    }
                    if (null != list) {
                        queryTxt = joinDictTexts(list, value.toString());
                    }
                }
                if (ValueUtils.isNotEmpty(queryTxt)) {
                    // joinDictTexts leaves a trailing comma, and lastIndexOf(",") removes exactly
                    // that last one: "Male,Female," becomes "Male,Female".
                    queryNew.put(str, queryTxt.substring(0, queryTxt.lastIndexOf(",")));
                } else {
                    queryNew.put(str, value);
                }
            }
        }
    }

    /**
     * 复杂多选参数值替换
     *
     * @param query    报表入参
     * @param queryNew 入参
     * @param reportDb 报表数据实体
     */
    public void fillParamDicts(JSONObject query, JSONObject queryNew, JmReportDb reportDb) {
        // 复杂多选参数值替换
        List<JmReportDbParam> reportDbParams = dbParamDao.list(reportDb.getId());
        for (String str : query.keySet()) {
            Object value = query.get(str);
            String queryTxt = "";
            if (ValueUtils.isNotEmpty(value)) {
                // queryParam的key和dictCode一致的情况下才转换
                for (JmReportDbParam dbParam : reportDbParams) {
                    List<JmDictModel> dictModels = queryDictListByCode(dbParam.getDictCode(), dbParam.getParamName(), null, reportDb.getDbSource(), dbParam.getExtJson());
                    if (ValueUtils.isNotEmpty(dbParam.getDictCode())) {
                        if (dbParam.getDictCode().equals(str)) {
                            queryTxt = joinDictTexts(dictModels, value.toString());
                        }
                    }
                }
            }
            if (ValueUtils.isNotEmpty(queryTxt)) {
                queryNew.put(str, queryTxt.substring(0, queryTxt.lastIndexOf(",")));
            } else {
                // The raw value is added only for a key queryNew lacks; queryNew was filled from
                // the request, so an earlier value or an earlier translation is kept.
                if(!queryNew.containsKey(str)){
                    queryNew.put(str, value);
                }
            }
        }
    }

    /**
     * 根据字典数组与字典值拼接字典文本
     *
     * @param dictList
     * @param value
     * @return
     */
    private String joinDictTexts(List<JmDictModel> dictList, String value) {
        String queryTxt = "";
        List<JmDictModel> items = new ArrayList<>();
        if (null != dictList) {
            items = dictList;
        }
        String[] values = String.valueOf(value).split(",");
        for (String dictValue : values) {
            List<JmDictModel> filterItems = items.stream().filter(i -> dictValue.equals(i.getValue())).collect(Collectors.toList());
            if (0 < filterItems.size()) {
                queryTxt += filterItems.get(0).getText() + ",";
            }
        }
        return queryTxt;
    }

    /**
     * 主从报表，从表填充主表的值
     *
     * @param db
     * @param mainDAll
     * @param dbParams
     */
    public void applySubReportParams(JmReportDb db, Map<String, Object> mainDAll, Map<String, JSONObject> dbParams) {
        // 主从报表，从表填充主表的值
        String dbCode = db.getDbCode();
        List<JimuReportLink> linkList = jimuReportLinkDao.getLinkDataByReportId(db.getJimuReportId());
        if (null != linkList && linkList.size() > 0) {
            for (JimuReportLink link : linkList) {
                Object parameterObj = link.getParameter();
                if (null != parameterObj && "4".equals(link.getLinkType())) {
                    JSONObject param = JSONObject.parseObject(parameterObj.toString());
                    if (null != param && param.containsKey("subReport") ) {
                        JSONArray subArr = param.getJSONArray("subReport");
                        String sub = param.getString("sub");
                        String main = param.getString("main");
                        if(dbCode.equals(sub)){
                            //从表和当前数据集匹配
                            for(int i = 0; i< subArr.size();i++){
                                JSONObject dev = subArr.getJSONObject(i);
                                if(dev.containsKey("subParam")){
                                    String subParam = dev.getString("subParam");
                                    String mainField = dev.getString("mainField");
                                    String key = main+"_"+mainField;
                                    Map<String, Object> data = (Map<String, Object>) mainDAll.get(key);
                                    if(ValueUtils.isNotEmpty(data)){
                                        Object mainValue = data.get(mainField);
                                        // splitDbParams made an entry for every dataset, so the
                                        // get returns an object that is changed in place; the put
                                        // writes the same object back.
                                        JSONObject params = dbParams.get(dbCode);
                                        params.put(subParam, mainValue);
                                        dbParams.put(dbCode, params);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 主表优先排序
     *
     * @param dbs
     * @return
     */
    private List<JmReportDb> orderMainDbsFirst(List<JmReportDb> dbs) {
        List<JmReportDb> dbListMain = new ArrayList<JmReportDb>();
        List<JmReportDb> dbListFrom = new ArrayList<JmReportDb>();
        if(dbs.size() > 0){
            JmReportDb firstDb = dbs.get(0);
            String jimuReportId = firstDb.getJimuReportId();
            List<JimuReportLink> linkList = jimuReportLinkDao.getLinkDataByReportId(jimuReportId);
            if(null != linkList && linkList.size() > 0){
                for(JmReportDb db:dbs){
                    boolean isMain = false;
                    for(JimuReportLink link:linkList){
                        Object parameterObj = link.getParameter();
                        if(null != parameterObj && "4".equals(link.getLinkType())){
                            JSONObject param = JSONObject.parseObject(parameterObj.toString());
                            String main = param.getString("main");
                            if(main.equals(db.getDbCode())){
                                isMain = true;
                            }
                        }
                    }
                    if(isMain == true){
                        dbListMain.add(db);
                    }else{
                        dbListFrom.add(db);
                    }
                }
                if(null != dbListMain && dbListMain.size() > 0){
                    for(JmReportDb fromDO : dbListFrom){
                        dbListMain.add(fromDO);
                    }
                    return dbListMain;
                }
            }
        }
        return dbs;
    }

    /**
     * 填充主从报表主表数据
     *
     * @param db
     * @param mainDAll
     * @param mainList
     */
    private void putSubReportMainFields(JmReportDb db, Map<String, Object> mainDAll, List<Map<String, Object>> mainList) {
        String dbCode = db.getDbCode();
        String jimuReportId = db.getJimuReportId();
        List<JimuReportLink> linkList = jimuReportLinkDao.getLinkDataByReportId(jimuReportId);
        for(JimuReportLink link:linkList){
            Object parameterObj = link.getParameter();
            if(null != parameterObj && "4".equals(link.getLinkType())){
                JSONObject param = JSONObject.parseObject(parameterObj.toString());
                if(null != param && param.containsKey("subReport")){
                    if(param.getString("main").equals(dbCode)){
                        JSONArray subArr = param.getJSONArray("subReport");
                        for(int i = 0; i< subArr.size();i++) {
                            JSONObject dev = subArr.getJSONObject(i);
                            if(dev.containsKey("mainField")){
                                String mainField = dev.getString("mainField");
                                if(ValueUtils.isNotEmpty(mainList)){
                                    Map<String, Object> firstRow = mainList.get(0);//取第一个
                                    //根据关联id和关联字段可以唯一定位取值
                                    mainDAll.put(dbCode+"_"+mainField, firstRow);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 构建返回数据(java数据类型)
     *
     * @param db
     * @param paramJson
     * @param printAll
     * @param dbCode
     * @return
     */
    public ReportDbInfo buildFilteredDbInfo(JmReportDb db, JSONObject paramJson, String printAll, String dbCode) {
        // java类型数据源
        Iterator<String> iteratorJava = paramJson.keySet().iterator();
        JSONObject jsonObject = new JSONObject();
        while (iteratorJava.hasNext()) {
            String paramKey = iteratorJava.next();
            String paramValue = paramJson.getString(paramKey);
            if (paramKey.contains(dbCode)) {
                paramKey = paramKey.replace(dbCode + "__", "");
            }
            jsonObject.put(paramKey, paramValue);
        }

        List<JmReportDbField> dbFieldList = dbFieldDao.listByDbId(db.getId());
        Map<String, JmReportDbField> searchMap = new HashMap<String, JmReportDbField>();
        if (dbFieldList != null && dbFieldList.size() > 0) {
            for (JmReportDbField dbField : dbFieldList) {
                if (ReportConstant.JAVA_FILTER_SEARCH_FLAG == dbField.getSearchFlag()) {
                    searchMap.put(dbField.getFieldName(), dbField);
                }
            }
        }
        ReportDbInfo reportDbInfo = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
        // The rows are the "data" array inside the dataset's stored JSON; no query is made.
        JSONObject jsonObjectJava = JSONObject.parseObject(db.getJsonData());
        Object data = jsonObjectJava.get("data");
        Map<String, Object> mapResult = filterPageList(data, jsonObject, searchMap);
        List<Map<String, Object>> pageList = (List<Map<String, Object>>) mapResult.get("pageList");
        reportDbInfo.setList(pageList);
        return reportDbInfo;
    }

    /**
     * java接口类型数据源需要对查询条件和list做数据过滤
     *
     * @param list
     * @param textMap
     * @param searchMap
     * @return
     */
    public static Map<String, Object> filterPageList(Object list, JSONObject textMap, Map<String, JmReportDbField> searchMap) {
        Map<String, Object> map = new HashMap<String, Object>();
        List<Map<String, Object>> listObject = (List<Map<String, Object>>) list;
        List<Map<String, Object>> pageList = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> object : listObject) {
            boolean canAdd = matchesSearchFilters(textMap, searchMap, object);
            if (canAdd) {
                pageList.add(object);
            }
        }
        map.put("pageList", pageList);
        return map;
    }

    /**
     * Checks each column of the row: a filter applies when the request has a non-null value for
     * that column, or a "_begin" key for it, and the column is a search field and the row value is
     * non-null. canAdd is never changed, so the result is true unless a test returns false.
     */
    public static boolean matchesSearchFilters(JSONObject textMap, Map<String, JmReportDbField> searchMap, Map<String, Object> object) {
        JmReportDbField dbField;
        boolean canAdd = true;
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            Object objectValue = entry.getValue();
            String textKey = entry.getKey();
            Object textValue = textMap.get(textKey);

            if ((null != textValue && textMap.containsKey(textKey)) || textMap.containsKey(textKey + "_begin")) {
                dbField = searchMap.get(textKey);
                Object searchValueBegin = textMap.get(textKey + "_begin");
                Object searchValueEnd = textMap.get(textKey + "_end");

                if (null != dbField && null != objectValue) {
                    Integer searchMode = dbField.getSearchMode();
                    String widgetType = dbField.getWidgetType();
                    String dictText = dbField.getDictCode();
                    // objectValueStr 一条数据对象值
                    // textValueStr 等于查询的值
                    String objectValueStr = String.valueOf(objectValue);
                    String textValueStr = String.valueOf(textValue);

                    // With a dictionary, modes 1, 2 and 3 need the row value to equal the request
                    // value as strings; without one, modes 1 and 3 do, and the range mode is
                    // handled below.
                    if (ValueUtils.isNotEmpty(dictText)) {
                        // 此种情况进行sql数据过滤，且查询条件为相等的情况
                        if ((1 == searchMode || 2 == searchMode || 3 == searchMode) && !objectValueStr.equals(textValueStr)) {
                            return false;
                        }
                    } else if( (1 == searchMode || 3 == searchMode) && !objectValueStr.equals(textValueStr)) {
                        // 查询条件为相等的情况
                        return false;
                    } else if (ReportConstants.SEARCH_MODE_RANGE.intValue() == searchMode) {
                        textValueStr = String.valueOf(searchValueBegin);
                        String textValueStrEnd = String.valueOf(searchValueEnd);

                        // 空的起止值不限制该端
                        boolean hasBegin = ValueUtils.isNotEmpty(searchValueBegin);
                        boolean hasEnd = ValueUtils.isNotEmpty(searchValueEnd);
                        if (!"number".equals(widgetType) && ((hasBegin && textValueStr.compareTo(objectValueStr) > 0) || (hasEnd && objectValueStr.compareTo(textValueStrEnd) > 0))) {
                            return false;
                        } else if ("number".equals(widgetType)) {
                            Double dObjectValueStr = Double.valueOf(objectValueStr);
                            Double dTextValueStr = hasBegin ? Double.valueOf(textValueStr) : null;
                            Double dTextValueStrEnd = hasEnd ? Double.valueOf(textValueStrEnd) : null;

                            if ((hasBegin && dTextValueStr > dObjectValueStr) || (hasEnd && dObjectValueStr > dTextValueStrEnd)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return canAdd;
    }

    /**
     * 导入报表excel
     *
     * @return
     * @throws IOException
     */
    @Override
    public Map importExcel(MultipartFile file)
            throws IOException {
        // 以流的形式获取上传文件
        InputStream in = file.getInputStream();
        // 创建Excel工作薄
        Workbook workbook = WorkbookFactory.create(in);
        // 得到第一个工作表
        Sheet sheet = workbook.getSheetAt(0);
        // 行
        Row row;
        // IdentityHashMap compares keys by reference; the string-literal keys used with mapAll are
        // interned, so each repeated put of "rows", "styles" and so on replaces the one before.
        Map rowMap = new IdentityHashMap();
        Map mapAll = new IdentityHashMap();
        List<Map<String, Object>> styles = new ArrayList<>();
        List merges = new ArrayList();
        List mergesStr = new ArrayList();
        Map cols_width = new HashMap();
        MergedResult mergedResult;
        // 样式下标
        int rowStyle = 0;

        // 处理excel样式和数据
        for (Iterator<Row> rows = sheet.iterator(); rows.hasNext(); ) {
            row = rows.next();
            int rowIndex = row.getRowNum();

            Map<String, Object> rows_per = new IdentityHashMap();
            Map cellMap = new IdentityHashMap();

            // 获取excel每一行的每一个单元格
            for (Iterator<Cell> cells = row.iterator(); cells.hasNext(); ) {
                Cell cellS = cells.next();
                String formatExcel = "";
                Map<String, Object> cellIn = new IdentityHashMap();
                Map<String, Object> cols_in = new IdentityHashMap();
                // 过滤空字段和无内容样式的单元格
                if (cellS.getCellTypeEnum() != CellType.BLANK) {
                    // excel字段类型处理
                    switch (cellS.getCellTypeEnum()) {
                        case NUMERIC:// 数字
                            // 判断excel单元格是否是日期类型
                            String value = cellS.getCellStyle().getDataFormatString();
                            // Non-date numbers go through BigDecimal to avoid exponent notation
                            // and to drop trailing zeros: 1.0E7 becomes "10000000" and 12.50
                            // becomes "12.5".
                            if (!DateUtil.isCellDateFormatted(cellS)) {
                                formatExcel = "number";
                                // 取出指定单元格中的内容，利用toPlainString() 转换getNumericCellValue()获取的double类型数据，避免出现科学计数法的问题
                                BigDecimal bigDecimal = BigDecimal.valueOf(cellS.getNumericCellValue());
                                String plainCellValue = bigDecimal.stripTrailingZeros().toPlainString();
                                cellIn.put("text", plainCellValue);
                            } else {
                                Date date = cellS.getDateCellValue();
                                String dateToString;
                                if (ValueUtils.isNotEmpty(value)) {
                                    // the date format comes back in dateFormat[0]: an assignment to a String parameter is lost
                                    String[] dateFormat = {formatExcel};
                                    dateToString = formatExcelDate(value, date, dateFormat);
                                    formatExcel = dateFormat[0];
                                } else {
                                    // With an empty data format, Date.toString() is stored and no
                                    // format tag is set.
                                    dateToString = cellS.getDateCellValue().toString();
                                }
                                cellIn.put("text", dateToString);

                            }
                            break;
                        case STRING:// 字符串
                            if (ValueUtils.isNotEmpty(cellS.getRichStringCellValue().getString())) {
                                cellIn.put("text", cellS.getRichStringCellValue().getString());
                            }
                            break;
                        case BOOLEAN:// 布尔
                            cellIn.put("text", String.valueOf(cellS.getBooleanCellValue()));
                            break;
                        default:
                            break;

                    }
                    int cellIndex = cellS.getColumnIndex();// 下标
                    // 获取每列对应宽度
                    int colWidth = (int) sheet.getColumnWidthInPixels(cellIndex);
                    // Besides locating the region, findMergedRegion appends the region's A1 text,
                    // for example "A1:C2", to merges, which becomes the "merges" list.
                    mergedResult = this.findMergedRegion(sheet, rowIndex, cellIndex, merges);

                    if (mergedResult.isMerged()) { // 处理是否有合并单元格
                        int startRow = mergedResult.getStartRow(); // 合并开始行
                        int endRow = mergedResult.getEndRow(); // 合并结束行
                        int startCol = mergedResult.getStartCol(); // 合并开始列
                        int endCol = mergedResult.getEndCol(); // 合并结束列

                        // Spans are last minus first: a region over rows 0–1 and columns 0–2 gives
                        // [1, 2]. The key holds all four bounds, so only the first cell of a
                        // region that the loop reaches gets "merge".
                        int rowSpan = endRow - startRow;
                        int colSpan = endCol - startCol;

                        // 合并单元格格式为 [行跨度, 列跨度]
                        int[] merges_row = new int[]{rowSpan, colSpan};
                        String rowAndCol = endRow+","+startRow+","+endCol+","+startCol;
                        if (!mergesStr.contains(rowAndCol)){
                            cellIn.put("merge", merges_row);
                            mergesStr.add(rowAndCol);
                        }
                    }
                    // 获取样式
                    CellStyle cellStyle = cellS.getCellStyle();
                    // 样式
                    Map<String, Object> cell_styleS = new HashMap<>();
                    // Only one of the two style converters applies, chosen by the concrete POI
                    // style class: HSSF for .xls, XSSF for .xlsx.
                    if (cellStyle instanceof XSSFCellStyle) {
                        XSSFCellStyle xssfStyle = (XSSFCellStyle) cellStyle;
                        cell_styleS = xssfStyleMap(xssfStyle, cellS, mergedResult.isMerged());
                    }
                    if (cellStyle instanceof HSSFCellStyle) {
                        HSSFCellStyle hssfStyle = (HSSFCellStyle) cellStyle;
                        cell_styleS = hssfStyleMap(hssfStyle, cellS, mergedResult.isMerged(), (HSSFWorkbook) workbook);
                    }

                    // The format tag comes from the numeric branch: "number", or a date tag set by
                    // formatExcelDate.
                    if (ValueUtils.isNotEmpty(formatExcel)) {
                        cell_styleS.put("format", formatExcel);
                    }
                    styles.add(cell_styleS);

                    // 处理列信息
                    cols_in.put("width", colWidth);
                    cols_width.put(cellIndex, cols_in);

                    cellIn.put("style", rowStyle);
                    cellMap.put(cellIndex, cellIn);
                    rowStyle++;
                } else {
                    // Blank cells are still visited, so that borders and fills of empty cells
                    // survive.
                    int cellIndex = cellS.getColumnIndex();// 下标
                    mergedResult = this.findMergedRegion(sheet, rowIndex, cellIndex, merges);
                    if (mergedResult.isMerged()) { // 处理是否有合并单元格
                        int startRow = mergedResult.getStartRow(); // 合并开始行
                        int endRow = mergedResult.getEndRow(); // 合并结束行
                        int startCol = mergedResult.getStartCol(); // 合并开始列
                        int endCol = mergedResult.getEndCol(); // 合并结束列

                        int rowSpan = endRow - startRow;
                        int colSpan = endCol - startCol;
                        if (!mergesStr.contains(rowSpan+","+colSpan)) {
                            // 合并单元格格式为 [行跨度, 列跨度]
                            int[] merges_row = new int[]{rowSpan, colSpan};
                            cellIn.put("merge", merges_row);
                            mergesStr.add(rowSpan+","+colSpan);
                        }
                    }

                    // A blank cell inside a merged region adds nothing to cellMap or styles, so
                    // the merge values prepared for it are dropped.
                    if(!mergedResult.isMerged()) {//是合并单元格则不需要此样式
                        CellStyle cellStyle = cellS.getCellStyle();
                        // 设置单元格样式
                        Map<String, Object> cell_styleS = new HashMap<>();
                        if (cellStyle instanceof XSSFCellStyle) {
                            XSSFCellStyle xssfStyle = (XSSFCellStyle) cellStyle;
                            cell_styleS = xssfStyleMap(xssfStyle, cellS, mergedResult.isMerged());
                        }
                        if (cellStyle instanceof HSSFCellStyle) {
                            HSSFCellStyle hssfStyle = (HSSFCellStyle) cellStyle;
                            cell_styleS = hssfStyleMap(hssfStyle, cellS, mergedResult.isMerged(), (HSSFWorkbook) workbook);
                        }
                        styles.add(cell_styleS);
                        cellIn.put("style", rowStyle);
                        cellMap.put(cellIndex, cellIn);
                        rowStyle++;
                    }
                }
                mapAll.put("styles", styles);
                rows_per.put("cells", cellMap);
                // The row height stored is the height in points plus the fixed 9.5 added here; it
                // is written only when the row has at least one cell, otherwise rows_per stays
                // empty and the row is left out.
                rows_per.put("height", row.getHeightInPoints() + 9.5);
            }

            if (ValueUtils.isNotEmpty(rows_per)) {
                rowMap.put(rowIndex, rows_per);
            }

            mapAll.put("rows", rowMap);
            mapAll.put("merges", merges);
            mapAll.put("cols", cols_width);
        }
        // The workbook is closed before the upload stream; neither is closed when reading throws.
        workbook.close();
        in.close();
        return mapAll;
    }

    /**
     * Converts an .xls cell style into designer keys: font name, bold, italic and size in "font";
     * strike, underline, align, border, color and bgcolor at the top level. Only THIN borders are
     * reported, each as [style, color]; colors are looked up in the workbook's custom palette.
     */
    private Map<String, Object> hssfStyleMap(HSSFCellStyle style, Cell cell, boolean isMerged, HSSFWorkbook wb) {
        Map<String, Object> cell_style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        Map<String, Object> font_in = new HashMap<>();
        String name = ((HSSFCell) cell).getCellStyle().getFont(wb).getFontName();
        if (ValueUtils.isNotEmpty(name)) {
            font_in.put("name", name);
        }
        // 加粗
        if (((HSSFCell) cell).getCellStyle().getFont(wb).getBold()) {
            font_in.put("bold", true);
        }
        // 斜体
        if (((HSSFCell) cell).getCellStyle().getFont(wb).getItalic()) {
            font_in.put("italic", true);
        }

        // 删除线
        if (((HSSFCell) cell).getCellStyle().getFont(wb).getStrikeout()) {
            cell_style.put("strike", true);
        }

        // 下划线
        if (((HSSFCell) cell).getCellStyle().getFont(wb).getUnderline() > 0) {
            cell_style.put("underline", true);
        }

        // 加粗
        if (((HSSFCell) cell).getCellStyle().getFont(wb).getBold()) {
            font_in.put("bold", true);
        }
        // 文字大小
        short size = ((HSSFCell) cell).getCellStyle().getFont(wb).getFontHeightInPoints();
        font_in.put("size", size);
        // 底边框
        if (style.getBorderBottomEnum() == BorderStyle.THIN) {
            // 获取样式和颜色
            String styled = "thin";
            // 边框颜色
            short s = style.getBottomBorderColor();
            String colorStr = hssfColorHex(s, wb);
            String[] borderBottom = {styled, colorStr};
            border.put("bottom", borderBottom);
        }
        // 左边框
        if (style.getBorderLeftEnum() == BorderStyle.THIN) {
            // 获取样式和颜色
            String styled = "thin";
            // 边框颜色
            short s = style.getLeftBorderColor();
            String colorStr = hssfColorHex(s, wb);
            String[] borderLeft = {styled, colorStr};
            border.put("left", borderLeft);
        }
        // 右边框
        if (style.getBorderRightEnum() == BorderStyle.THIN) {
            // 获取样式和颜色
            String styled = "thin";
            // 边框颜色
            short s = style.getRightBorderColor();
            String colorStr = hssfColorHex(s, wb);
            String[] borderRight = {styled, colorStr};
            border.put("right", borderRight);
        }
        // 上边框
        if (style.getBorderTopEnum() == BorderStyle.THIN) {
            // 获取样式和颜色
            String styled = "thin";
            // 边框颜色
            short s = style.getTopBorderColor();
            String colorStr = hssfColorHex(s, wb);
            String[] borderTop = {styled, colorStr};
            border.put("top", borderTop);
        }
        // 居中
        if (style.getAlignmentEnum() == HorizontalAlignment.CENTER) {
            cell_style.put("align", "center");
        }

        //合并右侧边框
        if (style.getBorderBottomEnum() == BorderStyle.THIN && style.getBorderLeftEnum() == BorderStyle.THIN && style.getBorderTopEnum() == BorderStyle.THIN && isMerged) {
            // 获取样式和颜色
            short s = style.getLeftBorderColor();
            String colorStr = hssfColorHex(s, wb);
            String[] borderLeft = {"thin", colorStr};
            border.put("right", borderLeft);
        }

        // The border map is attached when any side is not NONE, so a cell whose borders are all
        // non-thin gets an empty border map.
        if (style.getBorderRightEnum() != BorderStyle.NONE || style.getBorderBottomEnum() != BorderStyle.NONE || style.getBorderLeftEnum() != BorderStyle.NONE || style.getBorderTopEnum() != BorderStyle.NONE) {
            cell_style.put("border", border);
        }
        // 文字颜色
        short fontColor = ((HSSFCell) cell).getCellStyle().getFont(wb).getColor();
        String fontColorStr = hssfColorHex(fontColor, wb);
        cell_style.put("color", fontColorStr);

        // 背景颜色
        short color = style.getFillForegroundColor();
        String colorStr;
        // Fill color index 64 is mapped to white instead of being looked up in the palette.
        if (color == (short) 64) {
            colorStr = "#ffffff";
        } else {
            colorStr = hssfColorHex(color, wb);

        }
        cell_style.put("bgcolor", colorStr);
        cell_style.put("font", font_in);
        return cell_style;
    }

    /**
     * Four exact Excel formats map to fixed patterns and to the format tags date2, date, time and
     * datetime. Any other format builds a pattern from its letters and leaves formatExcel[0] as it
     * was, which is also the pattern's starting text.
     */
    private String formatExcelDate(String value, Date date, String[] formatExcel) {
        String dateToString;
        if ("yyyy\"年\"m\"月\"d\"日\";@".equals(value)) {// yyyy年MM月dd日
            dateToString = CellImageUtil.formatDate(date, "yyyy年MM月dd日");
            formatExcel[0] = "date2";
        } else if ("yyyy/m/d;@".equals(value)) {// yyyy/MM/dd
            dateToString = CellImageUtil.formatDate(date, "yyyy/MM/dd");
            formatExcel[0] = "date";
        } else if ("h:mm:ss;@".equals(value)) {// time类型
            dateToString = CellImageUtil.formatDate(date, "HH:mm:ss");
            formatExcel[0] = "time";
        } else if ("yyyy/m/d\\ h:mm:ss".equals(value)) {
            // datetime类型
            dateToString = CellImageUtil.formatDate(date, "yyyy/MM/dd HH:mm:ss");
            formatExcel[0] = "datetime";

        } else {
            String pattern = formatExcel[0];
            // m and mm are minutes only beside h or s: "yyyy-mm-dd" has the month, "h:mm" does not
            boolean time = value.contains("h") || value.contains("s");
            if (value.contains("y")) {
                pattern = pattern + "yyyy";
            }
            if (value.contains("m")) {
                int mNum = CellImageUtil.countOccurrences(value, "m");
                if (mNum != 2 || !time) {
                    if (ValueUtils.isNotEmpty(pattern)) {
                        pattern = pattern + "-MM";
                    } else {
                        pattern = pattern + "MM";
                    }
                }
            }
            if (value.contains("d")) {
                pattern = pattern + "-dd";
            }
            if (value.contains("h")) {
                pattern = pattern + " HH";
            }
            if (time && value.contains("mm")) {
                if (ValueUtils.isNotEmpty(pattern)) {
                    pattern = pattern + ":mm";
                } else {
                    pattern = pattern + "mm";
                }
            }
            if (value.contains("s")) {
                pattern = pattern + ":ss";
            }
            dateToString = CellImageUtil.formatDate(date, pattern);
        }
        return dateToString;
    }

    /**
     * The .xlsx version of hssfStyleMap, reading colors as RGB bytes instead of palette indexes.
     * The font color is set only when the font has an XSSFColor with at least three bytes; with
     * %02X a negative byte prints as its unsigned value, so bytes {-1, 0, 0} give "#FF0000".
     */
    private Map<String, Object> xssfStyleMap(XSSFCellStyle style, Cell cell, boolean isMerged) {
        // 设置样式通用--------------
        Map<String, Object> cell_style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        Map<String, Object> font_in = new HashMap<>();
        String name = ((XSSFCell) cell).getCellStyle().getFont().getFontName();
        if (ValueUtils.isNotEmpty(name)) {
            font_in.put("name", name);
        }
        // 加粗
        if (((XSSFCell) cell).getCellStyle().getFont().getBold()) {
            font_in.put("bold", true);
        }
        // 斜体
        if (((XSSFCell) cell).getCellStyle().getFont().getItalic()) {
            font_in.put("italic", true);
        }

        // 删除线
        if (((XSSFCell) cell).getCellStyle().getFont().getStrikeout()) {
            cell_style.put("strike", true);
        }

        // 下划线
        if (((XSSFCell) cell).getCellStyle().getFont().getUnderline() > 0) {
            cell_style.put("underline", true);
        }
        // 文字大小
        short size = ((XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints();
        font_in.put("size", size);
        // 底边框
        if (style.getBorderBottomEnum() == BorderStyle.THIN) {
            // 获取样式和颜色
            String styled = "thin";
            // 边框颜色
            String colorStr = xssfColorHex(style.getBottomBorderXSSFColor());
            String[] borderBottom = {styled, colorStr};
            border.put("bottom", borderBottom);
        }
        // 左边框
        if (style.getBorderLeftEnum() == BorderStyle.THIN) {
            // 获取样式和颜色
            String styled = "thin";
            // 边框颜色
            String colorStr = xssfColorHex(style.getLeftBorderXSSFColor());
            String[] borderLeft = {styled, colorStr};
            border.put("left", borderLeft);
        }
        // 右边框
        if (style.getBorderRightEnum() == BorderStyle.THIN) {
            // 获取样式和颜色
            String styled = "thin";
            // 边框颜色
            String colorStr = xssfColorHex(style.getRightBorderXSSFColor());
            String[] borderRight = {styled, colorStr};
            border.put("right", borderRight);
        }
        // 上边框
        if (style.getBorderTopEnum() == BorderStyle.THIN) {
            // 获取样式和颜色
            String styled = "thin";
            // 边框颜色
            String colorStr = xssfColorHex(style.getTopBorderXSSFColor());
            String[] borderTop = {styled, colorStr};
            border.put("top", borderTop);
        }
        // 居中
        if (style.getAlignmentEnum() == HorizontalAlignment.CENTER) {
            cell_style.put("align", "center");
        }

        //合并右侧边框
        if (style.getBorderBottomEnum() == BorderStyle.THIN && style.getBorderLeftEnum() == BorderStyle.THIN && style.getBorderTopEnum() == BorderStyle.THIN && isMerged) {
            // 获取样式和颜色
            String colorStr = xssfColorHex(style.getLeftBorderXSSFColor());
            String[] borderLeft = {"thin", colorStr};
            border.put("right", borderLeft);
        }

        // As in the .xls version: the border map is attached when any side is not NONE, even if no
        // side is THIN and the map is empty.
        if (style.getBorderRightEnum() != BorderStyle.NONE || style.getBorderBottomEnum() != BorderStyle.NONE || style.getBorderLeftEnum() != BorderStyle.NONE || style.getBorderTopEnum() != BorderStyle.NONE) {
            cell_style.put("border", border);
        }
        // 文字颜色
        XSSFFont font = ((XSSFCell) cell).getCellStyle().getFont();
        if (font.getXSSFColor() != null) {
            byte[] rgb = font.getXSSFColor().getRGB();
            if (rgb.length > 2) {
                String colorStr = String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
                cell_style.put("color", colorStr);
            }
        }

        // 设置背景颜色
        XSSFColor color = style.getFillForegroundXSSFColor();
        // The fill color is set only when the color and its RGB are both present; unlike the .xls
        // version there is no white default.
        if (null != color) {
            byte[] rgb = color.getRGB();
            if (null != rgb) {
                String colorStr = xssfColorHex(color);
                cell_style.put("bgcolor", colorStr);
            }
        }

        cell_style.put("font", font_in);
        return cell_style;

    }

    /**
     * Looks the index up in the workbook's custom palette; a palette triplet {255, 0, 0} gives
     * "#FF0000". An index missing from the palette, or a triplet of another length, gives
     * "#000000".
     */
    public String hssfColorHex(short c, HSSFWorkbook wb) {
        HSSFColor color = wb.getCustomPalette().getColor(c);
        if (color != null) {
            short[] rgbTriplet = color.getTriplet();
            if (rgbTriplet.length == 3) {
                return "#" + String.format("%02X", rgbTriplet[0]) + String.format("%02X", rgbTriplet[1]) + String.format("%02X", rgbTriplet[2]);
            } else {
                return "#000000";
            }
        } else {
            return "#000000";
        }
    }

    /**
     * A null color or null RGB gives "#000000"; otherwise the first three bytes are formatted as
     * unsigned hex pairs.
     */
    public String xssfColorHex(XSSFColor color) {
        if (color != null) {
            byte[] rgb = color.getRGB();
            if (null != rgb) {
                return "#" + String.format("%02X", rgb[0]) + String.format("%02X", rgb[1]) + String.format("%02X", rgb[2]);
            } else {
                return "#000000";
            }
        } else {
            return "#000000";
        }
    }


    @Override
    public boolean excelQueryName(JimuReport excelConfig) {
        boolean canCreate = false;
        Integer nameCount = 0;
        if (ValueUtils.isNotEmpty(excelConfig.getId())) {
            JimuReport excelConfigDb = reportDao.get(excelConfig.getId());
            if(null!=excelConfigDb && excelConfigDb.getName()!=null){
                // 如果不一致,说明修改了名字
                if (!excelConfigDb.getName().equals(excelConfig.getName())) {
                    nameCount = reportDao.excelQueryName(excelConfig.getName());
                    if (nameCount == 0) {
                        canCreate = true;
                    }
                } else {
                    canCreate = true;
                }
            }else{
                nameCount = reportDao.excelQueryName(excelConfig.getName());
                if (nameCount == 0) {
                    canCreate = true;
                }
            }
        } else {
            nameCount = reportDao.excelQueryName(excelConfig.getName());
            if (nameCount == 0) {
                canCreate = true;
            }
        }
        return canCreate;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void reportCopy(JimuReport excelConfig) {
        JimuReport excelConfig1 = reportDao.get(excelConfig.getId());
        if (excelConfig1 != null) {
            excelConfig1.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            Random rand = new Random();
            int add = rand.nextInt(9999);
            String format = String.format("%04d", add);
            String name;
            String code;
            if (excelConfig1.getName().indexOf("副本") == -1) {
                code = excelConfig1.getCode() + format;
                name = excelConfig1.getName() + "副本" + format;
            } else {
                code = excelConfig1.getCode().substring(0, 14) + format;
                name = excelConfig1.getName().substring(0, excelConfig1.getName().indexOf("副本")) + "副本" + format;
            }
            excelConfig1.setName(name);
            excelConfig1.setCode(code);
            excelConfig1.setTemplate(ReportConstant.TEMPLATE_NO);
            excelConfig1.setCreateBy(excelConfig.getCreateBy());
            excelConfig1.setCreateTime(excelConfig.getCreateTime());
            excelConfig1.setViewCount(0l);
            excelConfig1.setUpdateTime(null);
            excelConfig1.setUpdateBy(null);
            reportDao.insert(excelConfig1);
        }
        //查询报表chartList
        JSONObject jsonObject = JSONObject.parseObject(excelConfig1.getJsonStr());
        Object objChart = jsonObject.get("chartList");
        // Datasets are read with the source report's id; their fields and params are read before
        // the dataset's id is replaced, because they are looked up by the old id.
        List<JmReportDb> dbList = reportDbDao.selectList(excelConfig.getId());
        if (dbList.size()>0){
            for (JmReportDb db : dbList){
                List<JmReportDbField> dbFields = dbFieldDao.listByDbId(db.getId());
                List<JmReportDbParam> dbParams = dbParamDao.list(db.getId());
                String oldDbId = db.getId();
                db.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                db.setJimuReportId(excelConfig1.getId());
                //对应chart里的extData里的dataId对应上新的dbId
                if (ValueUtils.isNotEmpty(objChart)) {
                    objChart = replaceDataIds((JSONArray) objChart, oldDbId, db.getId());
                }
                reportDbDao.insert(db);
                //db字段
                if (dbFields.size()>0){
                    for (JmReportDbField dbField : dbFields){
                        dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                        dbField.setJimuReportDbId(db.getId());
                        dbFieldDao.insert(dbField);
                    }
                }
                //db参数
                if (dbParams.size()>0){
                    for (JmReportDbParam dbParam : dbParams){
                        dbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                        dbParam.setJimuReportHeadId(db.getId());
                        dbParamDao.insert(dbParam);
                    }
                }
            }

        }
        //链接
        copyLinks(excelConfig.getId(), excelConfig1.getId());
        //报表更新
        if (ValueUtils.isNotEmpty(objChart)) {
            jsonObject.put("chartList", objChart);
            excelConfig1.setJsonStr(jsonObject.toString());
            reportDao.update(excelConfig1);
        }
    }

    /**
     * Each chart is read from "expData" when that is non-empty, otherwise from "extData"; a
     * changed object is always written back under "extData". Charts with other dataIds stay as
     * they are.
     */
    private JSONArray replaceDataIds(JSONArray dataArray, String oldId, String newId) {
        int count = 0;
        for (Object data : dataArray){
            JSONObject chart = (JSONObject) data;
            Object chartData = ValueUtils.isNotEmpty(chart.get("expData")) ? chart.get("expData") : chart.get("extData");
            if (ValueUtils.isNotEmpty(chartData)) {
                JSONObject chartDataJson = (JSONObject) chartData;
                Object dataId = chartDataJson.get("dataId");
                if (ValueUtils.isNotEmpty(dataId)) {
                    if (oldId.equals(dataId)) {
                        chartDataJson.put("dataId", newId);
                        chart.put("extData", chartDataJson);
                        dataArray.set(count,chart);
                    }
                }
            }
            count++;
        }
        return dataArray;
    }

    /**
     * Only type-4 (master/sub) links are copied to the new report; other link types stay with the
     * source report.
     */
    private void copyLinks(String excelConfigId, String id) {
        List<JimuReportLink> linkDataList = jimuReportLinkDao.getLinkDataByReportId(excelConfigId);
        if (!ValueUtils.isEmpty(linkDataList)) {
            for (JimuReportLink link : linkDataList) {
                if ("4".equals(link.getLinkType())) {
                    link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                    link.setReportId(id);
                    jimuReportLinkDao.insert(link);
                }
            }
        }
    }

    /**
     * 根据excel坐标，获取合并单元格
     *
     * @param sheet 当前工作表
     * @param row
     * @param col
     * @return
     */
    private MergedResult findMergedRegion(Sheet sheet, int row, int col, List<String> mergesStr) {
        int startRow; // 合并开始行
        int endRow; // 合并结束行
        int startCol; // 合并开始列
        int endCol; // 合并结束列
        int sheetMergeCount = sheet.getNumMergedRegions(); // 获取sheet的合并单元数

        for (int i = 0; i < sheetMergeCount; i++) {
            // 遍历合并的单元格, 获得合并的区域
            CellRangeAddress ca = sheet.getMergedRegion(i);
            startCol = ca.getFirstColumn();
            endCol = ca.getLastColumn();
            startRow = ca.getFirstRow();
            endRow = ca.getLastRow();
            // 当前单元格位于合并区域的行列范围内
            if (row >= startRow && row <= endRow) {
                if (col >= startCol && col <= endCol) {
                    String rowAndCol = ca.formatAsString();
                    if (!mergesStr.contains(rowAndCol)){
                        mergesStr.add(rowAndCol);
                    }
                    // 如果命中, 返回
                    return new MergedResult(true, startRow, endRow, startCol, endCol);
                }
            }
        }

        // 如果没有命中, 返回空
        return new MergedResult(false, 0, 0, 0, 0);
    }

    /**
     * The URL is resolved with the user's info and the API base path, backslashes are removed, and
     * any ${...} left over is blanked. The pattern is greedy, so "a=${x}&b=${y}" loses everything
     * from the first "${" to the last "}".
     */
    private Map<String, Object> requestApiData(JmReportDb db, String token, JSONObject apiParam) {
        String apiUrl = db.getApiUrl();
        String apiMethod = db.getApiMethod(); // 0-get,1-post

        Map<String, Object> userInfo = new HashMap<String, Object>();
        if (ValueUtils.isNotEmpty(token)) {
            // 获取用户信息
            userInfo = jimuTokenClient.getUserInfo(token);
        }
        // 1.参数替换通过实体类获取
        apiUrl = ReportUtil2.removeBackslashes(ReportUtil2.resolveSqlTemplate(apiUrl, userInfo, jmBaseConfig.getApiBasePath()));
        // 过滤掉所有${XXX}，直接替换为空
        log.info("  原始 apiUrl=" + apiUrl);
        apiUrl = apiUrl.replaceAll("\\$\\{.*\\}", "");
        log.info("  替换${} apiUrl=" + apiUrl);

        // 改用http工具类发送请求
        String result;
        // apiMethod "0" (GET) appends every parameter whose "key=" is not yet in the URL, then
        // encodes the URL; any other value POSTs apiParam. Example: "list?type=1" with {pageNo:1,
        // type:2} gets "&pageNo=1", and type keeps 1.
        if ("0".equals(apiMethod)) {
            for (String mapKey : apiParam.keySet().toArray(new String[0])) {
                String value = apiParam.getString(mapKey);

                if (apiUrl.indexOf(mapKey + "=") < 0) {
                    if (apiUrl.indexOf("?") > 0) {
                        apiUrl += "&" + mapKey + "=" + value;
                    } else {
                        apiUrl += "?" + mapKey + "=" + value;
                    }
                }

            }
            apiUrl = ReportUtil2.encodeUrlParams(apiUrl);
            result = ReportUtil2.httpGet(apiUrl, token);
        } else {
            result = ReportUtil2.httpPost(apiUrl, token, apiParam);
        }
        // 3.返回的数据解析
        Map<String, Object> reportDbInfo = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = RegexMatches.parseJson(result);
            String dataListString = "";
            String dbMainLinkListString = "";
            String totalString = "";
            String countString = "";
            String apiConvert = db.getApiConvert();
            // Without a converter the response's data, links, total and count keys are read; a
            // present but null total or count becomes "0" and an absent one stays "". With a
            // converter, apiConvert names a bean that must implement ApiDataConvertAdapter.
            if (ValueUtils.isEmpty(apiConvert)) {
                if (jsonObject.containsKey("data")) {
                    dataListString = jsonObject.get("data").toString();
                }
                if (jsonObject.containsKey("links")) {
                    dbMainLinkListString = jsonObject.get("links").toString();

                }
                if (jsonObject.containsKey("total")) {
                    if (jsonObject.get("total") != null) {
                        totalString = jsonObject.get("total").toString();
                    } else {
                        totalString = "0";
                    }
                }
                if (jsonObject.containsKey("count")) {
                    if (jsonObject.get("count") != null) {
                        countString = jsonObject.get("count").toString();
                    } else {
                        countString = "0";
                    }
                }
            } else {
                Object object = BeanLocator.getBean(apiConvert);
                if (object == null || !(object instanceof ApiDataConvertAdapter)) {
                    throw new JimuReportException("api转换器不识别，请确认!");
                }
                ApiDataConvertAdapter apiDataConvert = (ApiDataConvertAdapter) object;
                dataListString = apiDataConvert.getData(jsonObject);
                dbMainLinkListString = apiDataConvert.getLinks(jsonObject);
                totalString = apiDataConvert.getTotal(jsonObject);
                countString = apiDataConvert.getCount(jsonObject);
            }
            List<Map<String, Object>> dataList = JSONArray.parseObject(dataListString, List.class);
            List<String> dbMainLinkList = JSONArray.parseObject(dbMainLinkListString, List.class);
            reportDbInfo.put("dataList", dataList);
            reportDbInfo.put("linkList", dbMainLinkList);
            reportDbInfo.put("total", totalString);
            reportDbInfo.put("count", countString);
        } catch (JimuReportException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportDbInfo;
    }

    /**
     * 动态sql替换，mybatis没有转义的情况，单独处理
     *
     * @param db
     * @param paramMap
     * @return
     */
    private String replaceDynSqlParams(JmReportDb db, Map<String, String[]> paramMap) {
        String sql = db.getDbDynSql().replace("\n", " ");
        if (sql.contains("$")) {
            List<JmReportDbParam> reportDbParams = dbParamDao.list(db.getId());
            if (paramMap.size() > 0 && !paramMap.isEmpty()) {
                for (String key : paramMap.keySet()) {
                    String[] values = paramMap.get(key);

                    String result = StringUtils.join(values, null, 0, values.length);
                    sql = sql.replace("${" + key + "}", result);
                }
            } else {

                for (JmReportDbParam dbParam : reportDbParams) {
                    sql = sql.replace("${" + dbParam.getParamName() + "}", dbParam.getParamValue());
                }

            }
        }

        return sql;
    }

    /**
     * key重命名
     *
     * @param jsonObject
     * @param oldToNewKeyMap
     * @return
     */
    private JSONObject renameKeys(JSONObject jsonObject, Map<String, String> oldToNewKeyMap) {
        //创建一个有序的新对象
        JSONObject renamedJson = new JSONObject(true);

        //遍历旧键名到新键名的映射
        oldToNewKeyMap.forEach((oldKey, newKey) -> {
            //获取旧键名对应的值
            Object value = jsonObject.get(oldKey);

            //将新键名和对应的值放入新对象中
            renamedJson.put(newKey, value);
        });

        //删除原JSONObject中的旧键名
        oldToNewKeyMap.forEach((oldKey, newKey) -> {
            jsonObject.remove(oldKey);
        });

        // 将新对象中的键值对复制到原始JSONObject中
        renamedJson.keySet().forEach(key -> {
            jsonObject.put(key, renamedJson.get(key));
        });
        return jsonObject;
    }

    /**
     * Keys are column indexes as strings; empty keys and "NaN" are skipped and any other
     * non-numeric key throws NumberFormatException. Sorting as numbers gives "1", "2", "10" where
     * string order would give "1", "10", "2".
     */
    private JSONObject sortColumnsByIndex(JSONObject cols) {
        // 收集所有列索引
        List<Integer> keyList = new ArrayList<>();
        for (String s : cols.keySet()) {
            if (ValueUtils.isNotEmpty(s) && !"NaN" .equals(s)) {
                keyList.add(Integer.parseInt(s));
            }
        }
        // 排序
        Collections.sort(keyList);

        // 根据 keyList 进行排序
        JSONArray jsonArray = new JSONArray();
        JSONObject newCols = new JSONObject(true);
        for (Integer k : keyList) {
            JSONObject object = cols.getJSONObject(k + "");
            jsonArray.add(object);
            newCols.put(k + "", object);
        }
        return newCols;
    }

    /**
     * map中key值变大写转小写
     *
     * @param map key为大写map
     * @return 返回key为小写的map
     */
    public static Map<String, Object> lowerCaseKeys(Map<String, Object> map) {
        Map<String, Object> keyMap = new HashMap<>();
        if (map != null && !map.isEmpty()) {
            for (String key : map.keySet()) {
                keyMap.put(key.toLowerCase(), map.get(key));
            }
            return keyMap;
        }
        return keyMap;
    }

    /**
     * getLastCellNum is one past the last cell and is -1 for a row with no cells, so such a row
     * counts as blank without a single cell check.
     */
    public static boolean isBlankRow(Row row) {
        if (row == null) {
            return true;
        }
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if (cell != null && cell.getCellTypeEnum() != CellType.BLANK) {
                // 如果单元格不为空，直接返回false，表示该行不是空白行
                return false;
            }
        }
        return true;
    }

    @Override
    public List<JmReportDbParam> queryReportParam(String reportId) {
        return reportDao.queryReportParam(reportId);
    }

    /**
     * Builds the query-bar entries: search fields of every dataset first, then search params. A
     * field name used by more than one dataset marks every entry with that name as duplicate, the
     * first included. Params are unique by name across datasets, so only the first is kept.
     * Returns null when the report has no datasets; the list is sorted with QueryVO's natural
     * order.
     */
    @Override
    public List<QueryVO> getReportQueryInfo(String headId, String data) {
        List<QueryVO> query = null;
        boolean dupliMark = false;
        // 上次查询的查询条件
        List<String> dbCodeList = new ArrayList<String>();
        // 重复的查询条件
        Set<String> dbFieldList = new HashSet<String>();
        // step.1 查询数据源
        List<JmReportDb> dbs = reportDbDao.selectList(headId);
        String token = jimuTokenClient.getToken();
        Map<String, Object> userInfo = new HashMap<String, Object>();
        if(ValueUtils.isNotEmpty(token)){
            userInfo = jimuTokenClient.getUserInfo(token);
        }
        if (dbs != null && dbs.size() > 0) {
            query = new ArrayList<QueryVO>();
            // step.2 list集合模式查询
            List<JmReportDbField> dbFields;
            // 参数字段去重
            Set<String> paramS = new HashSet<String>();
            for (JmReportDb jmReportDb : dbs) {
                String dbCode = jmReportDb.getDbCode();
                String dbChName = jmReportDb.getDbChName();
                // 查询当前源下有哪些查询字段
                dbFields = dbFieldDao.listByDbId(jmReportDb.getId());
                if (dbFields != null && dbFields.size() > 0) {
                    String fieldName;
                    String fieldText;
                    Integer searchMode;
                    String widgetType;
                    for (JmReportDbField field : dbFields) {
                        if (ReportConstant.QUERY_SEARCH_FLAG.equals(field.getSearchFlag())) {
                            fieldName = field.getFieldName();
                            // 如果查询字段相同，则标记为重复
                            if (dbCodeList.contains(fieldName)) {
                                dbFieldList.add(fieldName);
                            }
                            dbCodeList.add(fieldName);
                            fieldText = field.getFieldText();
                            searchMode = field.getSearchMode();
                            widgetType = field.getWidgetType();
                            QueryVO temp = new QueryVO(fieldName, fieldText, widgetType, searchMode, dbCode, dbChName);
                            temp.setDefaultValue(ExpressUtil.getDefaultValue(field.getSearchValue(), searchMode, userInfo));
                            temp.setSort(field.getOrderNum());
                            temp.setFormat(field.getSearchFormat());
                            String view = ReportUtil2.mapDateFormat(widgetType, field.getSearchFormat());
                            temp.setRealType(view);
                            temp.setDictList(queryQueryDictList(jmReportDb, field, null, data));
                            temp.setDictCode(field.getDictCode());
                            setLoadTreeFromExt(temp, field.getExtJson());
                            query.add(temp);
                        }
                    }
                }
                // step. 3 参数查询
                List<JmReportDbParam> dbParams = dbParamDao.querySearchParam(jmReportDb.getId());
                if (dbParams != null && dbParams.size() > 0) {
                    Integer searchMode;
                    String widgetType;
                    String fieldName;
                    String paramTxt;
                    String dictCode;
                    for (JmReportDbParam dbParam : dbParams) {
                        Integer searchFlag = dbParam.getSearchFlag();
                        if (searchFlag == ReportConstant.QUERY_SEARCH_FLAG) {
                            fieldName = dbParam.getParamName();
                            // 判断参数名称是否存在
                            if (paramS.contains(fieldName)) {
                                continue;
                            }
                            paramS.add(fieldName);
                            paramTxt = dbParam.getParamTxt();
                            dictCode = dbParam.getDictCode();
                            searchMode = dbParam.getSearchMode();
                            // A param with no search mode is treated as mode 1 and one with no
                            // widget type as "String".
                            if (searchMode == null) {
                                searchMode = 1;
                            }
                            widgetType = dbParam.getWidgetType();
                            if (widgetType == null || "".equals(widgetType)) {
                                widgetType = "String";
                            }

                            QueryVO temp = new QueryVO(fieldName, paramTxt, widgetType, searchMode, jmReportDb.getDbCode(), dbChName);
                            temp.setDefaultValue(ExpressUtil.getDefaultValue(dbParam.getParamValue(), searchMode, userInfo));
                            temp.setParamSearch(true);
                            temp.setSort(dbParam.getOrderNum());
                            temp.setFormat(dbParam.getSearchFormat());
                            String viewType = ReportUtil2.mapDateFormat(widgetType, dbParam.getSearchFormat());
                            temp.setRealType(viewType);
                            temp.setDictList(queryDictListByCode(dictCode, fieldName, null, jmReportDb.getDbSource(), dbParam.getExtJson()));
                            temp.setDictCode(dbParam.getDictCode());
                            setLoadTreeFromExt(temp, dbParam.getExtJson());
                            query.add(temp);
                        }
                    }
                }
            }
            // dbFieldList holds only names seen twice, so datasets that share a field are flagged
            // on every one of their entries.
            if (query.size() > 0) {
                for (QueryVO q : query) {
                    if (dbFieldList.contains(q.getName())) {
                        dupliMark = true;
                        q.setDuplicate(dupliMark);
                    }
                }
            }
        }
        if (query != null && query.size() > 0) {
            Collections.sort(query);
        }
        return query;
    }


    /**
     * 查询字段参数值
     * @param headId
     * @return
     */
    public List<Map<String, String>> querySearchParamValues(String headId) {
        // Only params with a non-empty value are returned, as {paramName, paramValue};
        // queryQueryDictList uses them to fill parameters in the dataset SQL.
        List<JmReportDbParam> dbParams = dbParamDao.querySearchParam(headId);
        List<Map<String, String>> res = new ArrayList<>();
        for (JmReportDbParam p : dbParams) {
            Map<String, String> m = new HashMap<>();
            String paramValue = p.getParamValue();
            if (ValueUtils.isNotEmpty(paramValue)) {
                m.put("paramName", p.getParamName());
                m.put("paramValue", paramValue);
                res.add(m);
            }
        }
        return res;
    }

    /**
     * A non-empty "loadTree" in the ext JSON is template-resolved without user info and passed to
     * the query entry.
     */
    private void setLoadTreeFromExt(QueryVO temp, String extJson) {
        if (ValueUtils.isNotEmpty(extJson)) {
            Object loadTree = JSONObject.parseObject(extJson).get("loadTree");
            if (ValueUtils.isNotEmpty(loadTree)) {
                String load = ReportUtil2.resolveSqlTemplate(loadTree.toString(), null, jmBaseConfig.getApiBasePath());
                temp.setLoadTree(load);
            }
        }
    }

    /**
     * sql拼接模式根据类型查询
     * @param dictCode
     * @param fieldName
     * @param text
     * @param dbSource
     * @param extJson
     * @return
     */
    @Override
    public List<JmDictModel> queryDictListByCode(String dictCode, String fieldName, String text, String dbSource, String extJson) {
        List<JmDictModel> list = null;
        if(dictCode == null ||"".equals(dictCode)){
            return list;
        }
        Map<String, Object> userInfo = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
        //参数需要替换
        dictCode = ReportUtil2.resolveSqlTemplate(dictCode, userInfo, jmBaseConfig.getApiBasePath());

        if (dictCode.contains("http")) {
            // 请求后台url
            list = fetchDictFromUrl(dictCode, fieldName);
        } else if (dictCode.toLowerCase().indexOf("select")>=0 && dictCode.toLowerCase().indexOf("from")>=0){
            // sql
            dictCode = "SELECT  dict.text,dict.value FROM ("+dictCode+") dict";
            if(ValueUtils.isNotEmpty(text)){
                // 转义单引号，避免查询文本破坏sql
                dictCode+=" WHERE dict."+"value"+" "+ "like '%" + text.replace("'", "''") + "%'";
            }
    		int pageSize = getSelectPageSize(extJson);
            if (ValueUtils.isNotEmpty(dbSource)) {
                String pageSql = MiniDaoUtil.createPageSql(DataSourceRegistry.getDataSource(dbSource).getDbUrl(), dictCode, 1, pageSize);
                list = toDictModels(jmreportDynamicDbUtil.findList(dbSource, pageSql));

            } else {
                list = reportDao.queryDictBySqlPage(dictCode, 1, pageSize).getResults();
            }
        } else {
            // 数据字典或者字典表
            list = dictService.queryDictItemsByCode(dictCode);
        }
		return list;
	}

	/**
	 * 查询下拉默认数量。 默认10， 通过extendJson 设置selectSearchPageSize控制数量
	 *
	 * @param extJson
	 * @return
	 */
	private int getSelectPageSize(String extJson) {
		if (ValueUtils.isNotEmpty(extJson)) {
			Object size = JSONObject.parseObject(extJson).get("selectSearchPageSize");
			if (ValueUtils.isNotEmpty(size)) {
				return Integer.valueOf(size.toString());
			}
		}
		return 10;
    }

    /**
     * 查询字段的下拉选项和字典选项
     *
     * @param temp
     * @param text
     * @param data query入参信息
     * @return
     */
    @Override
    public List<JmDictModel> queryQueryDictList(JmReportDb reportDb, JmReportDbField temp, String text, String data) {
        String dictCode = temp.getDictCode();
        String widgetType = temp.getWidgetType();
        // 如果表单存在字典，查询并返回字典
        List<JmDictModel> list = null;
        Integer searchMode = temp.getSearchMode();
        if (dictCode != null && !"".equals(dictCode)) {
            // 判断是否存在dict或select
            list = queryDictListByCode(dictCode, temp.getFieldName(), text, reportDb.getDbSource(), temp.getExtJson());
        } else if (searchMode != null && (searchMode == 3 || searchMode == 4)) {
            List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
            String sql1 = reportDb.getDbDynSql();
            if (ValueUtils.isNotEmpty(sql1)) {
                JSONObject jsonObj = new JSONObject();
                if (ValueUtils.isNotEmpty(data)) {
                    jsonObj = JSONObject.parseObject(data);
                }
                for (String key : jsonObj.keySet()) {
                    // 替换sql参数
                    String expParam = "${" + key + "}";
                    // A key is replaced only when its name occurs in the SQL; the quoted form is
                    // replaced first, so where type='${type}' with type=a'b becomes where
                    // type='a''b'.
                    if (sql1.contains(key)) {
                        Object object = jsonObj.get(key);
                        // 转义单引号，避免参数值破坏sql
                        String paramValue = object == null ? "" : object.toString().replace("'", "''");
                        sql1 = sql1.replace("\'${" + key + "}\'", "'" + paramValue + "'").replace(expParam, paramValue);
                    }
                }
                SqlUtil.validateSql(sql1);
                // 定制化处理，用户信息参数替换
                Map<String, Object> userInfo = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
                sql1 = ReportUtil2.replaceHashParams(sql1, userInfo);

                List<Map<String, String>> res = querySearchParamValues(reportDb.getId());
                //提交修改的字段值
                sql1 = ReportUtil2.fillParams((JSONArray) JSONArray.toJSON(res), sql1);
                // 定制化处理，解决mybatis只识别一个$的问题
                sql1 = ReportUtil2.removeUnboundConditions(sql1, "\\$");

                String sql2 = "SELECT  dict." + temp.getFieldName() + " FROM (" + sql1 + ") dict ";
                // 如果需要进行过滤
                if (ValueUtils.isNotEmpty(text)) {
                    // 转义单引号，避免查询文本破坏sql
                    sql2 = sql2 + " WHERE dict." + temp.getFieldName() + " like '%" + text.replace("'", "''") + "%'";
                }
                int pageSize =  getSelectPageSize(temp.getExtJson());
                if (ValueUtils.isNotEmpty(reportDb.getDbSource())) {
                    try {
                        String pageSql = MiniDaoUtil.createPageSql(DataSourceRegistry.getDataSource(reportDb.getDbSource()).getDbUrl(), sql2, 1, pageSize);
                        mapList = jmreportDynamicDbUtil.findList(reportDb.getDbSource(), pageSql);
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                } else {
                    MiniDaoPage<Map<String, Object>> mapMiniDaoPage = reportDbDao.selectPageBySql(sql2, 1, pageSize);
                    mapList = mapMiniDaoPage.getResults();
                }


                // Date and datetime options are cut to 19 characters, after the null check,
                // because buildDictFromRows returns null unless the field is a dictionary search
                // field.
                list = buildDictFromRows(temp, mapList);
                if (null != list && ("date".equals(widgetType) || "datetime".equals(widgetType))) {
                    trimDateDictValues(list);
                }
            }
        }
        return list;
    }

    /**
     * Both value and text are cut to 19 characters when longer, for example dropping a ".0" after
     * the seconds of a timestamp string; shorter values are unchanged.
     */
    private void trimDateDictValues(List<JmDictModel> dictList) {
        for (JmDictModel vo : dictList) {
            if (vo.getValue().length() > 19) {
                String tmp = vo.getValue();
                vo.setValue(tmp.substring(0, 19));
                vo.setText(tmp.substring(0, 19));
            }
        }
    }

    /**
     * 通过字典Code,获取当前字典表和字典项
     *
     * @param dbField
     * @param dbSource
     * @return
     */
	@Override
	public List<JmDictModel> getDictListByCode(JmReportDbField dbField, String dbSource) {
		String dictCode = dbField.getDictCode();
		List<JmDictModel> dictModels;
        // 数据判断sql
        if (dictCode.toLowerCase().indexOf("select")>=0 && dictCode.toLowerCase().indexOf("from")>=0) {
            try {
                SqlUtil.validateSql(dictCode);
            } catch (Exception e) {
                throw new JimuReportException(1001, "字典配置错误：" + e.getMessage());
            }
            if (ValueUtils.isNotEmpty(dbSource)) {
                dictModels = toDictModels(jmreportDynamicDbUtil.findList(dbSource, dictCode));
            } else {
                dictModels = reportDao.queryDictBySql(dictCode);
            }
        } else {
            dictModels = dictService.queryDictItemsByCode(dictCode);
        }
		return dictModels;
	}

	/**
	 * 获取图表的配置信息,动态插入时需要
	 *
	 * @param text
	 * @return
	 */
	@Override
	public JSONObject addChart(String text) {
        // 设置图表的配置
        JSONObject object = null;
        try {
            String s = "static/jmreport/desreport_/chartjson/" + text + ".json";
            ClassPathResource resource = new ClassPathResource(s);
            byte[] bytes = FileCopyUtils.copyToByteArray(resource.getInputStream());
            String json = new String(bytes, "UTF-8");
            object = JSON.parseObject(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return object;
	}

	@Override
	public JimuReport excelCreate(JimuReport excelConfig) {
		Date date = new Date();
		excelConfig.setDelFlag(CommonConstants.DEL_FLAG_NORMAL);
		excelConfig.setUpdateTime(date);
		if (ValueUtils.isNotEmpty(excelConfig.getId())) {
			excelConfig.setUpdateBy(excelConfig.getCreateBy());
			reportDao.update(excelConfig);
		} else {
			excelConfig.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			excelConfig.setCreateTime(date);
			reportDao.insert(excelConfig);
		}
		return excelConfig;

	}

    @Override
    public Result<JimuReport> show(String id, String data, List<String> excelDbcode) {
        JSONObject json = new JSONObject();
        // 查询是否只显示带分页的数据
        boolean onlyPageData = false;
        if (ValueUtils.isNotEmpty(data)) {
            json = JSON.parseObject(data);
            onlyPageData = "1".equals(json.getString("onlyPageData"));
        }
        log.debug("============EXCEL JSON数据查询==========");
        JimuReport excelConfig = reportDao.get(id);
        String jsonString = excelConfig.getJsonStr();

        // 参数中有jmViewFirstLoad=1时，查询第一页数据使用配置的每页条数
        if (json.containsKey("jmViewFirstLoad") && "1".equals(json.getString("jmViewFirstLoad"))) {
            JSONObject jsonObject = JSONObject.parseObject(jsonString);
            if (jsonObject.containsKey("rpbar")) {
                JSONObject rpbar = jsonObject.getJSONObject("rpbar");
                if (rpbar.containsKey("pageSize")) {
                    Integer pageSize = rpbar.getInteger("pageSize");
                    if (pageSize != null && !"" .equals(pageSize)) {
                        // 替换查询json中的pageSize
                        json.put("pageSize", pageSize);
                    }
                }
            }
        }
        Map<String, Object> dataMap = getDataById(excelConfig, json, onlyPageData, excelDbcode);
        JSONObject dataJson = JSON.parseObject(jsonString);
        // For each dataset with a completeBlankRowList entry, rows are padded to a multiple of
        // "rows". Example: rows 10 with 23 records adds 7 (3 on the last page); 0 records adds 10;
        // 20 records adds none. The same JSONObject, with the first row's keys set to "", is added
        // each time, so changing one blank row changes all of them. The "expData" and
        // "replaceParams" entries fail the instanceof test and are skipped.
        if (dataJson.containsKey("completeBlankRowList")) {
            JSONArray blankRowList = dataJson.getJSONArray("completeBlankRowList");
            if (blankRowList.size() > 0) {
                for (String dbCode : dataMap.keySet()) {
                    JSONObject blankRowConfig = null;
                    for (int i = 0; i < blankRowList.size(); i++) {
                        JSONObject config = blankRowList.getJSONObject(i);
                        if (config.getString("db").equals(dbCode)) {
                            blankRowConfig = config;
                            break;
                        }
                    }
                    if (blankRowConfig != null) {
                        Integer rows = blankRowConfig.getInteger("rows");
                        if (rows != null && rows > 0) {
                            Object object = dataMap.get(dbCode);
                            if (object instanceof ReportDbInfo) {
                                ReportDbInfo reportDbInfo = (ReportDbInfo) object;
                                List<Map<String, Object>> list = reportDbInfo.getList();
                                int size = list.size();
                                // 最后一行的空数据
                                JSONObject blankRow = new JSONObject();
                                if (list == null) {
                                    list = new ArrayList<Map<String, Object>>();
                                } else if (size != 0) {
                                    Map<String, Object> firstRow = list.get(0);
                                    for (String key : firstRow.keySet()) {
                                        blankRow.put(key, "" );
                                    }
                                }
                                // 判断是否需要补满空白行
                                int lastSize = size % rows;
                                if (lastSize > 0 || size == 0) {
                                    // 需要补满， 最后一页的行数
                                    int needBlankSize = rows - lastSize;
                                    for (int i = needBlankSize; i > 0; i--) {
                                        list.add(blankRow);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        excelConfig.setDataList(dataMap);

        log.debug("====配置的json字符串===" + excelConfig.getJsonStr());
        // 表达式替换
        String jsonStr = ReportUtil.replaceUrlParams(ReportUtil.replaceDataExpressions(dataMap, jsonString), (JSONObject) dataMap.get("replaceParams"));
        excelConfig.setJsonStr(jsonStr);
        RenderInfo info = new RenderInfo(excelConfig);
        info.setStrategyName(BaseRenderStrategy.class.getSimpleName());
        Result<JimuReport> ret = renderWithStrategies(info);

        // 提前计算公式
        ExpressUtil.calculateFormulas(ret);
		return ret;
	}

    /**
     * For each supporting strategy, the zoned areas are cut out, the report is prepared and
     * rendered, and the zones are rendered separately and merged back. The first non-empty result
     * is returned; otherwise the report is returned unrendered, wrapped in Result.OK.
     */
    private Result<JimuReport> renderWithStrategies(RenderInfo info) {
        Result<JimuReport> result;
        if (ValueUtils.isNotEmpty(renderHandlerMap)) {
            for (RenderStrategy strategy : renderHandlerMap.values()) {
                if (strategy.supports(info)) {
                    JimuReport report = info.getReport();
                    JSONObject json = JSONObject.parseObject(report.getJsonStr(), Feature.OrderedField);
                    JSONArray zonedArray = collectZonedRows(info, json, report);
                    strategy.prepare(info);
                    result = strategy.render(info);
                    mergeZonedRows(zonedArray, result, strategy, info, json, report);
                    if (ValueUtils.isNotEmpty(result)) {
                        return result;
                    }
                    Result.OK(info.getReport());
                }
            }
        }
        return Result.OK(info.getReport());
    }

    /**
     * Moves every zone's cells, rows sri..eri and columns sci..eci, out of the main rows and into
     * the zone's "jsons" string, so the main render does not see them. Example: sri 2, eri 3, sci
     * 0, eci 1 move cells "0" and "1" of rows "2" and "3". A row with no cells object still gets
     * an empty cells entry, and a negative sri moves nothing.
     */
    private JSONArray collectZonedRows(RenderInfo info, JSONObject json, JimuReport report) {
        JSONArray zonedEditionList = json.getJSONArray("zonedEditionList");
        if (ValueUtils.isNotEmpty(zonedEditionList)) {
            JSONObject rows = json.getJSONObject("rows");
            for (Object zonedEdition : zonedEditionList) {
                JSONObject zonedRowList_ = new JSONObject(true);
                JSONObject jsonObject = (JSONObject) zonedEdition;
                Integer sri = jsonObject.getInteger("sri");
                Integer eri = jsonObject.getInteger("eri");
                Integer sci = jsonObject.getInteger("sci");
                Integer eci = jsonObject.getInteger("eci");
                if (sri >= 0) {
                    for (int i = sri; i <= eri; i++) {
                        JSONObject row = rows.getJSONObject(i + "" );
                        if (ValueUtils.isNotEmpty(row)) {
                            JSONObject cells_ = new JSONObject(true);
                            for (int j = sci; j <= eci; j++) {
                                JSONObject cells = row.getJSONObject("cells" );
                                if (ValueUtils.isNotEmpty(cells)) {
                                    JSONObject cell = cells.getJSONObject(j + "" );
                                    cells_.put(j + "" , cell);
                                    cells.remove(j + "" );
                                }
                            }
                            JSONObject row_ = new JSONObject(true);
                            row_.put("cells", cells_);
                            zonedRowList_.put(i + "" , row_);
                        }
                    }
                }
                jsonObject.put("jsons", JSONUtils.toJSONString(zonedRowList_));
            }
            // The report JSON is rewritten only when zones exist; the zone list is stored on info
            // in every case, null included.
            json.put("rows", rows);
            report.setJsonStr(JSONUtils.toJSONString(json));
            info.setReport(report);
        }
        info.setZonedEditionList(zonedEditionList);
        return zonedEditionList;
    }

    /**
     * Each zone is rendered on a copy of the report whose rows are replaced by the zone's JSON
     * string. Rendered zone cells are added into the matching rows of the main result, and rows
     * the result lacks are added whole. The merged rows are written into report's JSON, and info
     * is pointed back at report.
     */
    private void mergeZonedRows(JSONArray zonedArray, Result<JimuReport> result, RenderStrategy strategy, RenderInfo info, JSONObject json, JimuReport report) {
        if (ValueUtils.isNotEmpty(zonedArray)) {
            JimuReport renderedReport = result.getResult();
            JSONObject renderedJson = JSONObject.parseObject(renderedReport.getJsonStr(), Feature.OrderedField);
            JSONObject resultRows = renderedJson.getJSONObject("rows");
            for (Object o : zonedArray) {
                JSONObject jsonObject = (JSONObject) o;
                String jsons = jsonObject.getString("jsons");
                JimuReport report_ = new JimuReport();
                // The copy keeps the zone render from changing the report that the main render
                // used.
                BeanUtils.copyProperties(report, report_);
                JSONObject row_ = JSONObject.parseObject(report_.getJsonStr(), Feature.OrderedField);
                row_.put("rows", jsons);
                report_.setJsonStr(row_.toString());
                info.setReport(report_);
                strategy.prepare(info);
                Result<JimuReport> result_ = strategy.render(info);
                JimuReport excelConfig_ = result_.getResult();
                JSONObject zoneJson = JSONObject.parseObject(excelConfig_.getJsonStr(), Feature.OrderedField);
                JSONObject rows_ = zoneJson.getJSONObject("rows");
                if (ValueUtils.isNotEmpty(rows_)) {
                    for (Map.Entry<String, Object> entry : rows_.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value instanceof JSONObject) {
                            JSONObject zoneRow = (JSONObject) value;
                            JSONObject cells_ = zoneRow.getJSONObject("cells");
                            JSONObject resultRow = resultRows.getJSONObject(key);
                            if (ValueUtils.isNotEmpty(resultRow)) {
                                resultRow.getJSONObject("cells" ).putAll(cells_);
                            } else {
                                resultRows.put(key, value);
                            }
                        }
                    }
                    json.put("rows", resultRows);
                    report.setJsonStr(JSONUtils.toJSONString(json));
                    info.setReport(report);
                }

            }
        }
    }

    /**
     * 保存设计器设计的报表
     *
     * @param excelConfig
     */
    @Override
    public JimuReport saveReport(JSONObject excelConfig, HttpServletRequest req) {
        String username = jimuTokenClient.getUsername(req);
        log.debug("============EXCEL JSON数据正在保存==========");
        String id = excelConfig.getString("excel_config_id");
        JimuReport excelConfig1 = new JimuReport();
        if (ValueUtils.isEmpty(id)) {
            id = String.valueOf(SnowflakeIdWorker.generateId());
            excelConfig1.setId(id);
            excelConfig1.setIsRefresh(false);
            return excelConfig1;
    	} else {
    	    excelConfig1 = reportDao.get(id);
            JSONObject json = excelConfig.getJSONObject("designerObj");
            String
                    name = "", type = "";
            if (json != null) {
                name = json.getString("name");
                type = json.getString("type");
                excelConfig.remove("designerObj");
            }
            // 删除excel字段: before the JSON is stored, so that it does not name this report
            excelConfig.remove("excel_config_id");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String code = simpleDateFormat.format(new Date());
            if (null == excelConfig1) {
                excelConfig1 = new JimuReport();
                excelConfig1.setId(id);
                excelConfig1.setCode(code);
                excelConfig1.setViewCount(0l);
                excelConfig1.setDelFlag(CommonConstants.DEL_FLAG_NORMAL);
                excelConfig1.setTemplate(ReportConstant.TEMPLATE_NO);
                excelConfig1.setJsonStr(excelConfig.toJSONString());
                excelConfig1.setName(name);
                excelConfig1.setType(type);
                excelConfig1.setCreateBy(username);
                Date date = new Date();
                excelConfig1.setCreateTime(date);
                excelConfig1.setUpdateTime(date);
                reportDao.insert(excelConfig1);
                // 返回isRefresh字段，前端进行刷新
                excelConfig1 = new JimuReport();
                excelConfig1.setIsRefresh(true);
            } else {
                excelConfig1.setName(name);
                excelConfig1.setType(type);
                excelConfig1.setUpdateBy(username);
                excelConfig1.setUpdateTime(new Date());
                excelConfig1.setJsonStr(excelConfig.toJSONString());
                log.info("保存设计，saas: " + jmBaseConfig.getSaas());
                // In SaaS mode with a token, only the creator may update; another user gets an
                // exception and nothing is written.
                if (jmBaseConfig.getSaas() && ValueUtils.isNotEmpty(jimuTokenClient.getToken())) {
                    // saas模式只允许创建人保存
                    String username1 = jimuTokenClient.getUsername(req);
                    if (!excelConfig1.getCreateBy().equals(username1)) {
                        throw new JimuReportException("保存失败！");
                    } else {
                        reportDao.update(excelConfig1);
                    }
                } else {
                    reportDao.update(excelConfig1);
                }
                excelConfig1.setIsRefresh(false);
            }
            return excelConfig1;
    	}
	}

    /**
     * 字典翻译
     *
     * @param reportDb
     * @param prepareData
     */
    @Override
    public void replaceDbCode(JmReportDb reportDb, List<Map<String, Object>> prepareData) {
        String reportDbId = reportDb.getId();
        if (ValueUtils.isNotEmpty(reportDbId)) {
            List<JmReportDbField> fieldList = dbFieldDao.listByDbIdNotNull(reportDbId);
			for (JmReportDbField temp : fieldList) {
				// 需要选择字典 数据库查询支持字典动态拼接
				List<JmDictModel> dictModels;

				// User info is fetched again for each dictionary field to resolve placeholders in
				// its code.
				Map<String, Object> userInfo = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
				// 参数需要替换
                String dictCodeValue = ReportUtil2.resolveSqlTemplate(temp.getDictCode(), userInfo, jmBaseConfig.getApiBasePath());
				if (dictCodeValue.contains("http")) {
					// 代表是url地址
					temp.setDictCode(dictCodeValue);
					dictModels = getFieldDictList(temp);
				} else {
					dictModels = getDictListByCode(temp, reportDb.getDbSource());
				}
				for (Map<String, Object> maps : prepareData) {
					// 转换所有字典字段
					Object object = maps.get(temp.getFieldName());
					String dicTemp = object == null ? null : object.toString();
					List<JmDictModel> list = new ArrayList<>();
					if (ValueUtils.isNotEmpty(dicTemp) && null != dictModels) {
						list = dictModels.stream().filter(item -> dicTemp.equals(item.getValue())).collect(Collectors.toList());
					}
					if (list.size() > 0) {
						// 只针对单个值
						maps.replace(temp.getFieldName(), list.get(0).getText());
                    }
                }
            }
        }

    }

    /**
     * 根据用户,获取授权的报表
     *
     * @param username
     * @param reportId
     * @return
     */
    @Override
    public List<JimuReport> getReportByUser(String username, String reportId) {
		return reportDao.getReportByUser(username, reportId);
	}

    /**
     * 获取图表的查询结果,动态获取数据,目前只在图表组件使用
     *
     * @param id
     * @param chartId
     * @param token
     * @return
     */
    @Override
    public JSONObject getCharData(String id, String chartId, String dataParam, String token) {
        JSONObject returnJson = new JSONObject();
        JimuReport excelConfig = reportDao.get(id);
        Object chartListObj = JSONObject.parseObject(excelConfig.getJsonStr()).get("chartList");
        JSONObject extData = new JSONObject();

        if (null != chartListObj) {
            JSONArray chartArray = JSONArray.parseArray(chartListObj.toString());
            // 获取指定的图表json对象
            for (int i = 0; i < chartArray.size(); i++) {
                Object layerId = chartArray.getJSONObject(i).get("layer_id");
                if (null != layerId) {
                    if (chartId.equals(layerId.toString())) {
                        extData = chartArray.getJSONObject(i);
                    }
                }
            }
        }
        if (null != extData) {
            Object config = extData.get("config");
            Object extDataObject = extData.get("extData");
            returnJson.put("config", config);
            returnJson.put("extData", extDataObject);
            if (null != extDataObject) {
                // 获取查询结果
                String dataList = querySqlResult(id, String.valueOf(JSONObject.parseObject(extDataObject.toString()).get("dbCode")), dataParam, token);
                returnJson.put("dataList", dataList);
                return returnJson;
            }
        }
        return null;
    }

    @Override
    public JimuReport getById(String id) {
        return reportDao.get(id);
    }

    @Override
    public Integer updateById(JimuReport report) {
        return reportDao.update(report);
    }

    /**
     * 增加阅读次数
     *
     * @param reportId
     * @return
     */
    @Override
    public int updateViewCount(String reportId) {
        return this.reportDao.updateViewCount(reportId);
    }

    /**
     * @param id
     * @param code
     * @param data
     * @param token
     * @return
     */
    private String querySqlResult(String id, String code, String data, String token) {
        JmReportDb db = reportDbDao.getReportDb(id, code);
        // 解析入参
        JSONArray paramSearch = JSONArray.parseArray(data);
        Map<String, Object> paramValueMap = new HashMap<>();
        JSONObject param = new JSONObject();
        for (Object object : paramSearch) {
            if (object instanceof JSONObject) {
                JSONObject json = JSONObject.parseObject(object.toString());
                for (String s : json.keySet()) {
                    String value = json.getString(s);
                    paramValueMap.put(s, value);
                    param.put(s, value);
                }
            }
        }
        List<Map<String, Object>> result;
        // 区分sql和api
        if (db.getDbType().equals("0")) {
            String sql = getBaseSql(db, param);
            SqlUtil.validateSql(sql);
            if (ValueUtils.isNotEmpty(db.getDbSource())) {
                List<Map<String, Object>> tmp = new ArrayList<>();
                try {
                    tmp = jmreportDynamicDbUtil.findList(db.getDbSource(), sql);
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
                result = tmp;
            } else {
                result = reportDbDao.selectListBySql(sql);
            }
            return toJsonList(result);
        } else {
            // api 数据源查询
            // 参数替换${xxx}
            JSONObject jsonObject = new JSONObject();
            String apiUrl = FreeMarkerUtils.parseTemplate(db.getApiUrl(), paramValueMap).replace("\'", "");
            db.setApiUrl(apiUrl);
            Map<String, Object> reportDbInfo = requestApiData(db, token, jsonObject);
            Object object = reportDbInfo.get("dataList");
            if (ValueUtils.isNotEmpty(object)) {
                return String.valueOf(object);
            }
        }
        return null;

	}

	/**
	 * Sets the value of each expression of this dataset. For a direct statement, the value is
	 * computed from the returned rows. Otherwise the full SQL from getFullSql is run and its askey
	 * column read. An external failure is logged and leaves "".
	 */
	private void fillExpressions(JmReportDb db, String finalSql, String searchSql, List<JmExpression> expList) {
		for (JmExpression exp : expList) {
			String expDbCode = exp.getDbCode();
			if (db.getDbCode().equals(expDbCode)) {
				String exp_sql = ReportUtil2.wrapCall(finalSql);
				if (ValueUtils.isNotEmpty(exp_sql)) {
					// 特殊处理
					String v = queryExpressionValue(exp_sql, db.getDbSource(), exp);
					if (ValueUtils.isNotEmpty(v)) {
						exp.setValue(v);
					}
					continue;
				}
				// sql类型
				String sqlFull = exp.getFullSql(finalSql, searchSql);
				log.info("---表达式sql:" + sqlFull);
				if (ValueUtils.isEmpty(db.getDbSource())) {
					// 本地数据源
					JmExpBacker expBacker = reportDao.queryExpValue(sqlFull);
					exp.setValue(expBacker == null ? "" : expBacker.getAskey());
				} else {
					// 外部数据源
					Map<String, Object> map = new HashMap<>();
					try {
						map = jmreportDynamicDbUtil.findOne(db.getDbSource(), sqlFull);
					} catch (Exception e) {
						log.warn(e.getMessage(), e);
					}

					exp.setValue(map.get("askey") == null ? "" : map.get("askey").toString());
				}

			}
		}
	}

	/**
	 * Gathers the non-empty values of the expression's field from every row and evaluates them as
	 * a formula. Example: sum over 3, 4 and 5 evaluates "=sum(3,4,5)". No rows, or an empty
	 * result, gives "".
	 */
	private String queryExpressionValue(String directSql, String dbSource, JmExpression exp) {
		List<Map<String, Object>> list = jmreportDynamicDbUtil.queryList(dbSource, directSql);
		if (ValueUtils.isNotEmpty(list)) {
			list = ReportUtil2.normalizeRecords(list);
			List<String> valueList = new ArrayList<>();
			for (Map<String, Object> map : list) {
				if (map.containsKey(exp.getField())) {
					Object object = map.get(exp.getField());
					if (ValueUtils.isNotEmpty(object)) {
						valueList.add(object.toString());
					}
				}
			}
			String v = ExpressUtil.evaluate(expressionPrefix(exp.getType().toUpperCase()) + String.join(",", valueList) + ")",
					null);
			if (ValueUtils.isNotEmpty(v)) {
				return v;
			} else {
				return "";
			}
		} else {
			return "";
		}

	}

    /**
     * Maps the first four EXP_TYPES to the sum, max, min and average formulas; the caller
     * upper-cases the type before calling.
     */
    private String expressionPrefix(String type) {
        String prefix = "";
        if (JmExpression.EXP_TYPES[0].equals(type)) {
            prefix = "=sum(";
        } else if (JmExpression.EXP_TYPES[1].equals(type)) {
            prefix = "=max(";
        } else if (JmExpression.EXP_TYPES[2].equals(type)) {
            prefix = "=min(";
        } else if (JmExpression.EXP_TYPES[3].equals(type)) {
            prefix = "=average(";
        }
        return prefix;
    }

    /**
     * Search conditions wrap the SQL in a subquery after "where 1=1". The sort field is added to a
     * lowercase "order by" already present, or a new one is appended. Example: "select * from t
     * order by id" with sort region gives "select * from t order by  id,region".
     */
    private String wrapOrderedSql(String sql, String searchJson, String sortString) {
        // sql 构造，拼接查询条件
        if (searchJson != null && !"".equals(searchJson)) {
            // 先查询，再根据查询条件，过滤数据
            sql = "select * from (" + sql + ") jeecg_rp_temp  " + "where 1=1 " + searchJson;
        }
        // sql 排序字段
        if (ValueUtils.isNotEmpty(sortString)) {
            String orderby = "order by";
            if (!sql.contains(orderby)) {
                sql += " " + orderby + " " + sortString;
            } else {
                int i = sql.indexOf(orderby);
                String orderFields = sql.substring(i + orderby.length());
                orderFields += "," + sortString;
                sql = sql.substring(0, sql.indexOf(" " + orderby + " "));
                sql += " " + orderby + " " + orderFields;
            }
        }
        return sql;
    }

    /**
     * The database type comes from the data source's JDBC URL when the dataset names a source that
     * is found, otherwise from the dataset itself. Each search field appends its condition, and
     * null means there are no search fields.
     */
    private String getSearchFieldSql(JmReportDb jmReportDb, JSONObject paramObj) {
        // 数据源的类型
        String dbCode = jmReportDb.getDbCode();
        // 数据库类型
        String dbType = jmReportDb.getDbSourceType();
        // 动态数据源类型
        if (ValueUtils.isNotEmpty(jmReportDb.getDbSource())) {
            JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.get(jmReportDb.getDbSource());
            if (jmReportDataSource != null) {
                dbType = MiniDaoUtil.getDbType(jmReportDataSource.getDbUrl());
            }
        }

        List<JmReportDbField> searchField = dbFieldDao.listByDbIdFlag(jmReportDb.getId());
        // 2.2 根据查询字段解析，查询条件SQL
        String filterSqlParams = null;
        if (searchField != null && searchField.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (JmReportDbField field : searchField) {
                ReportUtil2.appendSearchCondition(dbCode, dbType, field, paramObj, sb);
            }
            filterSqlParams = sb.toString();
        }
        return filterSqlParams;
    }

    @Override
    public String getBaseSql(JmReportDb jmReportDb, JSONObject paramObj) {
        String headId = jmReportDb.getId();
        // 获取参数化配置信息
        String dynSql = jmReportDb.getDbDynSql();
        JSONObject allSqlParam = new JSONObject();
        // 如果sql有where条件，需要判断查询参数配置，默认值或自定义值 (WHERE in any case)
        if (dynSql.toLowerCase().contains("where")) {
            // 1.1 先执行配置的参数
            List<JmReportDbParam> reportDbParams = dbParamDao.list(headId);
            if (reportDbParams != null || reportDbParams.size() > 0) {
                // 1.2 遍历参数值
                String paramName;
                String paramValue;
                Integer searchFlag;
                Object tmparamValue;
                for (JmReportDbParam param : reportDbParams) {
                    paramName = param.getParamName();
                    searchFlag = param.getSearchFlag();
                    if (searchFlag.intValue() == ReportConstant.QUERY_SEARCH_FLAG) {
                        tmparamValue = paramObj.get(param.getParamName());
                        if (tmparamValue == null) {
                            tmparamValue = "";
                        }
                        allSqlParam.put(paramName, tmparamValue);
                        paramObj.remove(paramName);
                    } else {
                        paramValue = param.getParamValue();
                        allSqlParam.put(paramName, paramValue);
                    }
                }
            }
        }

        allSqlParam.putAll(paramObj);
        String token = jimuTokenClient.getToken();
        String sqlTemp;
        if(ValueUtils.isNotEmpty(token)){
            Map<String, Object> userMap = jimuTokenClient.getUserInfo(token);
            sqlTemp = ReportUtil2.replaceHashParams(dynSql, userMap);
        }else{
            sqlTemp = ReportUtil2.replaceHashParams(dynSql, (Map<String, Object>)null);
        }

        Map<String, Object> inputData = new HashMap<>();
        for (String key : allSqlParam.keySet()) {
            String value = allSqlParam.getString(key);
            if (ValueUtils.isEmpty(value)) {
                value = "";
            }
            inputData.put(key, ExpressUtil.evaluate(value, null));
        }
        sqlTemp = FreeMarkerUtils.parseTemplate(sqlTemp, inputData);
        return sqlTemp;
    }

    @Override
    public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest req, Integer pageNo, Integer pageSize) {
        String username = jimuTokenClient.getUsername(req);
        JimuReport query = new JimuReport();
        if (ValueUtils.isNotEmpty(username) && jmBaseConfig.getSaas()) {
            query.setCreateBy(username);
        }
        if (ValueUtils.isNotEmpty(type)) {
            query.setType(type);
        }
        if (ValueUtils.isNotEmpty(name)) {
            query.setName("%" + name + "%");
        }
        query.setDelFlag(CommonConstants.DEL_FLAG_NORMAL);
        query.setTemplate(ReportConstant.TEMPLATE_NO);
        MiniDaoPage<JimuReport> pageList = reportDao.pageList(query, pageNo, pageSize);
        return Result.OK(PageUtil.toJmPage(pageList));
    }

    @Override
    public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest req, Integer pageNo, Integer pageSize) {
        JimuReport query = new JimuReport();
        if (ValueUtils.isNotEmpty(type)) {
            query.setType(type);
        }
        if (ValueUtils.isNotEmpty(name)) {
            query.setName("%" + name + "%");
        }
        query.setDelFlag(CommonConstants.DEL_FLAG_NORMAL);
        query.setTemplate(ReportConstant.TEMPLATE_YES);
        MiniDaoPage<JimuReport> pageList = reportDao.pageList(query, pageNo, pageSize);
        return Result.OK(PageUtil.toJmPage(pageList));
    }

	/**
	 * 设计配置的字典，通过url查询
	 *
	 * @param temp
	 * @return
	 */
	public List<JmDictModel> getFieldDictList(JmReportDbField temp) {
		return fetchDictFromUrl(temp.getDictCode(),temp.getFieldName());
	}

	/**
	 * 通过url查询字典
	 *
	 * @param dictCode
	 * @param fieldName
	 * @return
	 */
	public List<JmDictModel> fetchDictFromUrl(String dictCode, String fieldName) {
		Map<String, Object> userInfo;
		String token = jimuTokenClient.getToken();
		userInfo = jimuTokenClient.getUserInfo(token);
		// 参数需要替换
		String dictUrl = ReportUtil2.resolveSqlTemplate(dictCode, userInfo, jmBaseConfig.getApiBasePath());

		if (dictUrl.contains("'")) {
			dictUrl = dictUrl.replace("'", "");
		}
		// 请求后台url
		if (fieldName != null && !"".equals(fieldName)) {
			if (dictUrl.contains("?")) {
				dictUrl = dictUrl + "&" + "dictCode" + "=" + fieldName;
			} else {
				dictUrl = dictUrl + "?" + "dictCode" + "=" + fieldName;
			}
		}

		String result = ReportUtil2.httpGet(dictUrl, (String) null);
		try {
			JSONArray json = JSONObject.parseArray(result);

			// 将 json数组 转 字典对象
			List<JmDictModel> dictModels = new ArrayList<>();
			for (int i = 0; i < json.size(); i++) {
				JSONObject object = json.getJSONObject(i);
				Object text = object.get("text");
				Object value = object.get("value");
				if (ValueUtils.isEmpty(text) || ValueUtils.isEmpty(value)) {
					return null;
				}
				JmDictModel dictModel = new JmDictModel();
				dictModel.setText(text.toString());
				dictModel.setValue(value.toString());
				dictModels.add(dictModel);
			}
			return dictModels;
		} catch (Exception e) {
			log.info("获取数据失败，原因：" + e.getMessage());
		}
		return null;
	}

	/**
	 * 通过数据库查询构造字典
	 *
	 * @param temp
	 * @param mapList
	 * @return
	 */
	public List<JmDictModel> buildDictFromRows(JmReportDbField temp, List<Map<String, Object>> mapList) {
		Integer searchFlag = temp.getSearchFlag();
		Integer searchMode = temp.getSearchMode();
		List<JmDictModel> dictModels = null;
		String fieldName = temp.getFieldName();
		if (searchFlag == JmConstant.DICT_SEARCH_FLAG && searchMode != JmConstant.DICT_EXCLUDED_SEARCH_MODE) {
			dictModels = new ArrayList<>();
			for (Map<String, Object> map : mapList) {
				for (String string : map.keySet()) {
					if (string.toLowerCase().equals(fieldName)) {
						String name = String.valueOf(map.get(string));
						if (ValueUtils.isNotEmpty(name)) {
							JmDictModel dictModel = new JmDictModel();
							dictModel.setText(name);
							dictModel.setValue(name);
							dictModels.add(dictModel);
						}
					}
				}

			}
		}
		return dictModels;
	}

	/**
	 * 将返回结果返回实体类
	 *
	 * @param mapList
	 * @return
	 */
	public List<JmDictModel> toDictModels(List<Map<String, Object>> mapList) {
		List<JmDictModel> list = new ArrayList<>();
		for (Map<String, Object> map : mapList) {
			JmDictModel dictModel = new JmDictModel();
			Object text = map.get("text");
			Object value = map.get("value");
			if (ValueUtils.isNotEmpty(text) && ValueUtils.isNotEmpty(value)) {
				dictModel.setText(text.toString());
				dictModel.setValue(value.toString());
				list.add(dictModel);
			}
		}
		return list;
	}

	/**
	 * Only keys are lower-cased; each row keeps its column order. The result is List.toString of
	 * the JSON strings, for example [{"a":1}, {"b":2}], and an empty input gives null.
	 */
	public String toJsonList(List<Map<String, Object>> mapList) {
		List<String> list = new ArrayList<String>();
		for (Map<String, Object> map : mapList) {
			// 将json 字段转小写: the field names only, the values stay as they are
			JSONObject json = new JSONObject(true);
			map.forEach((key, value) -> json.put(key.toLowerCase(), value));
			list.add(json.toJSONString());
		}
		if (list.size() > 0) {
			return list.toString();
		}
		return null;
	}

    /**
     * 构造java类型数据集数据
     *
     * @param db
     * @param paramJson
     * @param mainList
     * @return
     */
    private ReportDbInfo buildDynamicDbInfo(JmReportDb db, JSONObject paramJson, List<Map<String, Object>> mainList) {
        ReportDbInfo reportDbInfo = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
        String dbCode = db.getDbCode();
        Map<String, Object> tempParams = new HashMap<String, Object>();
        List<JmReportDbParam> params = dbParamDao.list(db.getId());
        List<String> paramNameList = new ArrayList<>();
        paramNameList.add("pageNo");
        paramNameList.add("pageSize");
        paramNameList.add("printAll");
        if (ReportUtil2.hasElements(params)) {
            // 1.2 遍历参数值
            String paramName;
            String paramValue;
            for (JmReportDbParam param : params) {
                paramName = param.getParamName();
                paramNameList.add(paramName);
                paramValue = param.getParamValue();
                // 参数值配置值不为空，则放入参数
                if (paramValue != null && !"" .equals(paramValue)) {
                    tempParams.put(param.getParamName(), paramValue);
                }
            }
        }
        // 如果传参和配置参数名称重复，则使用传参
        for (String queryParam : paramJson.keySet()) {
            Object object = paramJson.get(queryParam);
            // 对象为空，不需要校验
            if (object != null) {
                // 如果字段中存在dbCode
                if (queryParam.startsWith(dbCode)) {
                    tempParams.put(queryParam.replace(dbCode + "__" , "" ), object);
                } else {
                    if (paramNameList.indexOf(queryParam) >= 0) {
                        tempParams.put(queryParam, object);
                    }
                }
            }
        }
        IDataSetFactory dataSet = ReportUtil2.getDataSetFactory(db.getJavaType(), db.getJavaValue());
        if (dataSet == null) {
            // 判断实现类是否存在
            return reportDbInfo;
        }
        // isPage "1" asks the factory for a page and keeps its total; otherwise it asks for all
        // rows.
        if ("1".equals(db.getIsPage())) {
            JmPage page = dataSet.createPageData(tempParams);
            Long totalCount = page.getTotal();
            reportDbInfo.setList(page.getRecords());
            reportDbInfo.setTotal(totalCount);
        } else {
            reportDbInfo.setList(dataSet.createData(tempParams));
        }
        // 主从报表：主表数据放入调用方的列表
        mainList.addAll(ValueUtils.copyList(reportDbInfo.getList()));
        if (null != reportDbInfo.getList()) {
            List<Map<String, Object>> javamainlist = reportDbInfo.getList();
            replaceDbCode(db, javamainlist);
            reportDbInfo.setList(javamainlist);
        }
        return reportDbInfo;
    }

    /**
     * 动态添加查询参数值
     * @param queryUrl
     * @param printAll
     * @param param
     * @return
     */
    private String appendQueryParam(String queryUrl, String printAll, String param) {
        if (ValueUtils.isNotEmpty(printAll)) {
            if (queryUrl.contains("?")) {
                queryUrl += "&" + param;
            } else {
                queryUrl += "?" + param;
            }
        }
        return queryUrl;
    }

    /**
     * Page keys come from the shared params; an unpaged dataset always asks for page 1 with 10000
     * rows, and a paged one without pageSize asks for 10. For each configured param the configured
     * value is overridden by a shared value and then by a dataset value. The URL is filled and
     * written back into db, and the dataset's own params are copied in last.
     */
    private JSONObject buildApiParams(JmReportDb db, Map<String, JSONObject> dbParams, String printAll, String groupField) {
        String dbCode = db.getDbCode();
        String queryUrl = db.getApiUrl();
        JSONObject tempParams = new JSONObject();
        JSONObject paramObject = new JSONObject();
        JSONObject paramJsonCommon = dbParams.get("shared_query_param");
        JSONObject paramJsonDb = dbParams.get(dbCode);
        String isPage = db.getIsPage();
        String[] pagekeys = {"pageNo", "pageSize", "currentPageNo", "currentPageSize"};
        for (String pageKey : pagekeys) {
            if (paramJsonCommon.containsKey(pageKey)) {
                paramObject.put(pageKey, paramJsonCommon.get(pageKey));
            }
        }
        // 1.1 不分页的情况下,设置pageNo,pageSize
        if ("0".equals(isPage) || ValueUtils.isEmpty(isPage)) {
            paramObject.put("pageNo", 1);
            paramObject.put("pageSize", 10000);
        }

        if ("1".equals(isPage) && !paramObject.containsKey("pageSize")) {
            paramObject.put("pageSize", 10);
        }

        // 1.2 参数化配置
        List<JmReportDbParam> params = dbParamDao.list(db.getId());
        // 1.3 是否存在参数化配置
        if (ReportUtil2.hasElements(params)) {
            // 1.4 遍历参数值，优先级：配置值 < 公共参数 < 当前数据集参数
            String paramName;
            String paramValue;
            for (JmReportDbParam param : params) {
                paramName = param.getParamName();
                paramValue = param.getParamValue();
                if (paramJsonCommon.containsKey(paramName)) {
                    paramValue = paramJsonCommon.getString(paramName);
                }
                if (paramJsonDb.containsKey(paramName)) {
                    paramValue = paramJsonDb.getString(paramName);
                }
                tempParams.put(paramName, paramValue);
                paramObject.put(paramName, paramValue);
            }
        }
        // 特殊符号处理
        Iterator<String> iterator = tempParams.keySet().iterator();
        String paramApiMethod = db.getApiMethod();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // an absent value (no default, none given) is empty: replace(..., null) throws
            String value = java.util.Objects.toString(tempParams.getString(key), "");
            // 统一动态API参数处理(带有单引号的查询参数)
            if (queryUrl.indexOf(key) > 0) {
                queryUrl = queryUrl.replace("'${" + key + "}'", value).replace("${" + key + "}", value);
                // get请求需要删除其他参数
                if ("0".equals(paramApiMethod)) {
                    paramObject.remove(key);
                }
            }
        }
        // 2.动态API打印模式参数处理
        queryUrl = appendQueryParam(queryUrl, printAll, "printAll=true");
        queryUrl = appendQueryParam(queryUrl, groupField, "groupField=" + groupField);
        // 3.动态api,参数映射
        db.setApiUrl(queryUrl);
        JSONObject dbParamJson = dbParams.get(dbCode);
        for (String key : dbParamJson.keySet()) {
            paramObject.put(key, dbParamJson.get(key));
        }
        return paramObject;
    }

    /**
     * Example: {name:"a", sales__name:"b", pageNo:1} with datasets sales and hr gives sales
     * {name:"b"}, hr {} and shared {name:"a", pageNo:1}. Prefixed keys are removed from the shared
     * copy, so they reach only their own dataset.
     */
    private Map<String, JSONObject> splitDbParams(List<JmReportDb> jmReportDbList, JSONObject paramJson) {
        Map<String, JSONObject> dbParams = new HashMap<>();
        // 参数处理,每个数据源要对应的参数子对象
        JSONObject jsonParamCommon = ValueUtils.copyJson(paramJson);
        for (JmReportDb db : jmReportDbList) {
            // 数据源编码
            String dbCode = db.getDbCode();
            // 子对象
            JSONObject jsonParamDb = new JSONObject();
            for (String key : paramJson.keySet()) {
                String paramDbCode = dbCode + "__";
                // 如果字段中存在dbCode
                if (key.startsWith(paramDbCode)) {
                    String keyValue = key.replace(paramDbCode, "");
                    jsonParamDb.put(keyValue, paramJson.get(key));
                    // 已经放到这里,不用再共用了
                    jsonParamCommon.remove(key);
                }
            }
            dbParams.put(dbCode, jsonParamDb);
        }
        dbParams.put("shared_query_param", jsonParamCommon);
        return dbParams;
    }
}
