/*
 * Shared static helpers for reports: they normalize JDBC result rows, turn SQL templates with #{}
 * and ${} placeholders into runnable SQL, build search conditions, call remote HTTP APIs with
 * token headers, check downloaded images, generate INSERT scripts by reflection, and format
 * numbers, dates, colors and formulas. SQL building follows a fixed order: SqlUtil.validateSql
 * runs on the raw text, #{} values come in from the params map, optional custom queryParams go
 * through fillParams, and removeUnboundConditions then strips ${} conditions that received no
 * value. The only shared mutable state is the lazily looked-up tokenClient, which both HTTP
 * helpers reach through getTokenHeaders.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.drawing.BeanLocator;
import org.jeecg.modules.jmreport.common.drawing.CellImageUtil;
import org.jeecg.modules.jmreport.common.drawing.SqlUtil;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.dyndb.query.QueryBuilder;
import org.jeecg.modules.jmreport.dyndb.util.DbTableSql;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * @Description: 工具类
 */
public class ReportUtil2 {

    private static final Logger logger = LoggerFactory.getLogger(ReportUtil2.class);

    /**
     * Starts out null and is filled on the first getTokenHeaders call that finds a
     * JmReportTokenClient bean. httpGet and httpPost read it only after calling getTokenHeaders,
     * so the token fallback sees whatever that lookup left here.
     */
    private static JmReportTokenClient tokenClient;

    /**
     * Keyword constants carry surrounding spaces so that identifiers such as "brand" or "order"
     * never match. removeUnboundConditions lowercases the SQL keywords first so these lowercase
     * forms can be used for matching.
     */
    public static final String WHERE = " where ";
    public static final String AND = " and ";
    public static final String OR = " or ";
    public static final String ZERO = "0";

    /**
     * 是否不为空
     *
     * @param object object
     * @return boolean
     */
    public static boolean hasElements(List object)
    {
        // A null list and an empty list both count as having no elements.
        if (object == null || object.size() <= 0)
        {
            return false;
        }
        return true;
    }


    /**
     * 对JSONObject 对象的key的数字进行排序（注意:JSONObject 对象的key必须是 "1","2".. ）
     *
     * @param srcObj
     * @return JSONObject
     */
    public static JSONObject sortNumericKeys(JSONObject srcObj) {
        List<Integer> intKeys = new ArrayList<>();
        for (String key : srcObj.keySet()) {
            // Empty keys and the non-row keys "NaN", "len" and "cells" are skipped. Every other
            // key must parse as an int, otherwise parseInt throws NumberFormatException.
            if(ValueUtils.isNotEmpty(key) && !"NaN".equals(key) && !"len".equals(key) && !"cells".equals(key)){
                intKeys.add(Integer.parseInt(key));
            }
        }
        // Sorting is numeric, not textual. Keys "10", "2", "1" come out as 1, 2, 10, where string
        // order would give 1, 10, 2.
        Collections.sort(intKeys);
        JSONArray resultObj = new JSONArray();
        // An ordered JSONObject keeps insertion order, so the result iterates in the sorted
        // numeric order. The skipped keys do not appear in it.
        JSONObject destObj = new JSONObject(true);
        for(int i : intKeys) {
            JSONObject jsonObject = srcObj.getJSONObject(String.valueOf(i));
            resultObj.add(jsonObject);
            destObj.put(String.valueOf(i), jsonObject);
        }
        return destObj;
    }

    /**
     * 处理查询返回结果
     *
     * @param list
     * @return
     */
    public static List<Map<String, Object>> normalizeRecords(List<Map<String, Object>> list) {
        // Null or empty input returns null rather than an empty list, so callers must null-check
        // the result.
        if (ValueUtils.isEmpty(list)) {
            return null;
        } else {
            List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> map : list) {

                // Null rows are dropped, so the output can be shorter than the input.
                if (map == null)
                    continue;

                // A LinkedHashMap keeps the column order in which the source row iterates.
                Map<String, Object> newMap = new LinkedHashMap<String, Object>();
                for (String key : map.keySet()) {
                    Object value = map.get(key);

                    // 判断该字段是否为Clob字段
                    if (value instanceof Clob) {
                        // The whole CLOB is read into a String. If the read fails, readClob yields
                        // "".
                        value = readClob((Clob) value);
                    } else if (value instanceof byte[]) {
                        // Raw byte arrays are decoded with the platform default charset, while
                        // BLOBs below are decoded as UTF-8.
                        value = new String((byte[]) value);
                    } else if(value instanceof Blob) {   // 判断字段是否为blob字段
                        if (value != null) {
                            try {
                                Blob ImgBlob = (Blob) value;
                                // JDBC Blob positions start at 1, so this reads the full length
                                // from the first byte. If the read throws, the value stays the
                                // Blob object.
                                byte[] returnByte = ImgBlob.getBytes(1, (int) ImgBlob.length());
                                value = new String(returnByte,"UTF-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Keys are lowercased. Two columns differing only in case collapse into one,
                    // and the later one wins.
                    String strKey = key.toLowerCase();

                    // Any value whose text ends in a dot followed by zeros is stored as its String
                    // form. For example, BigDecimal 12.00 becomes "12.00" and Double 5.0 becomes
                    // "5.0", so the trailing zeros survive, but the value is no longer numeric.
                    if(value != null && value.toString().matches("^[\\s\\S]*\\.0+$")){
                        value = value.toString();
                    }
                    newMap.put(strKey, value);
                }
                newList.add(newMap);
            }
            return newList;
        }
    }

    /**
     * 读取clob类型字段
     *
     * @param clob
     * @return
     */
    public static String readClob(Clob clob) {
        // Stays "" if reading fails with an IOException or SQLException.
        String reString = "";
        // Try-with-resources closes the character stream even when reading fails.
        try (Reader is = clob.getCharacterStream()) {// 得到流，用后关闭
            // The buffer is sized from clob.length(), which counts characters.
            char[] c = new char[(int) clob.length()];
            // 一次 read 可能只读到一部分，读满或读到结尾为止
            int len = 0, n;
            // A single read may return fewer characters than asked, so the loop continues until
            // the buffer is full or the stream ends. For a 10-character CLOB that arrives as 6
            // then 4, len goes 6, then 10, and the loop stops.
            while (len < c.length && (n = is.read(c, len, c.length - len)) != -1) {
                len += n;
            }
            // Only the len characters actually read are used, so an early end of stream leaves no
            // trailing NUL characters.
            reString = new String(c, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reString;
    }

    /**
     *  封装查询sql条件
     * @param widgetType
     * @param val
     * @param dbType
     * @param sbSql
     */
    private static void appendSqlValue(String widgetType, String val, String dbType, StringBuffer sbSql) {
        // Number widgets are parsed into a BigDecimal and written with toPlainString. So " 1e3 "
        // becomes 1000, and non-numeric text raises JimuReportException instead of reaching the
        // SQL.
        if ("number".equals(widgetType)) {
            try {
                sbSql.append(new BigDecimal(val.trim()).toPlainString());
            } catch (NumberFormatException e) {
                throw new JimuReportException("数值格式错误: " + val);
            }
        } else if(DbTableSql.isOracle(dbType) && widgetType.toLowerCase().indexOf("date")>=0){
            sbSql.append(DateUtil2.toOracleDate(val));
        } else {
            // All other values are wrapped in single quotes, with embedded quotes doubled: O'Brien
            // becomes 'O''Brien'.
            sbSql.append("'" + val.replace("'", "''") + "'");
        }
    }

    /**
     * 查询请求参数,组装查询sql条件
     *
     * @param searchId  查询字段id
     * @param dbType    数据库类型
     * @param dbField   查询字段
     * @param searchObj 查询参数
     * @param sbSql     组装查询sql
     */
    public static void appendSearchCondition(String searchId, String dbType, JmReportDbField dbField, JSONObject searchObj, StringBuffer sbSql) {
        // Request parameters are keyed as searchId + "__" + fieldName. With searchId "s1" and
        // field "age", the key is "s1__age", and range mode reads "s1__age_begin" and
        // "s1__age_end".
        String fieldName = dbField.getFieldName();
        String key = searchId + "__" + fieldName;
        String widgetType = dbField.getWidgetType();
        // Range bounds are inclusive (>= and <=). A bound that is null or empty is skipped, so a
        // one-sided range is allowed.
        if(ReportConstants.SEARCH_MODE_RANGE.equals(dbField.getSearchMode())){
            Object beginValObj = searchObj.get(key + "_begin");
            if (beginValObj != null) {
                String beginValue = beginValObj.toString();
                if (!"".equals(beginValue)) {
                    // Every condition is appended with a leading " AND ", so the SQL already in
                    // sbSql must end inside a WHERE clause.
                    sbSql.append(" AND " + fieldName + ">=");
                    appendSqlValue(widgetType, beginValue, dbType, sbSql);
                }
            }
            Object endValObj = searchObj.get(key + "_end");
            if (endValObj != null) {
                String endValue = endValObj.toString();
                if (!"".equals(endValue)) {
                    sbSql.append(" AND " + fieldName + "<=");
                    appendSqlValue(widgetType, endValue, dbType, sbSql);
                }
            }
        } else {
            // Single-value mode uses the plain key with no suffix. Null and empty values add
            // nothing.
            Object val = searchObj.get(key);
            if (val != null) {
                String _val = val.toString();
                if (!"".equals(_val)) {
                    sbSql.append(" AND ");
                    // For an Oracle date widget, the value is matched by equality on the converted
                    // date. Every other case goes to QueryBuilder.buildCondition with the raw
                    // value, and the last argument is true for every widget except "number".
                    if (DbTableSql.isOracle(dbType) && widgetType.toLowerCase().indexOf("date") >= 0) {
                        sbSql.append(fieldName + "=" + DateUtil2.toOracleDate(_val));
                    }else {
                        sbSql.append(QueryBuilder.buildCondition(fieldName, "", val, !"number".equals(widgetType)));
                    }
                }
            }
        }
    }


    /**
     * 处理sql
     *
     * @param sql
     * @param params
     * @return
     */
    public static String buildSql(String sql, Map<String, Object> params) {
        if (sql == null || "".equals(sql)) {
            throw new JimuReportException("sql为空");
        }
        // Only one trailing semicolon is removed, and only when it is the very last character;
        // "...; " with a trailing space keeps it.
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        //安全校验
        SqlUtil.validateSql(sql);
        //替换#{}变量 并处理不带值的字符
        sql = replaceHashParams(sql,params);
        //替换${}变量 并处理不带值的字符
        sql = removeUnboundConditions(sql, "\\$");
        return sql;
    }

    /**
     * Follows the same steps as buildSql, with fillParams inserted. #{} substitution runs first,
     * and custom query params are applied before removeUnboundConditions, so supplied ${} values
     * are filled before unbound ones are stripped.
     */
    public static String buildSqlWithParams(String sql, Map<String, Object> params, JSONArray queryParams) {
        if (sql == null || "".equals(sql)) {
            throw new JimuReportException("sql为空");
        }
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        //安全校验
        SqlUtil.validateSql(sql);
        //替换#{}变量 并处理不带值的字符
        sql = replaceHashParams(sql,params);
        //处理自定义参数
        sql = fillParams(queryParams, sql);
        //替换${}变量 并处理不带值的字符
        sql = removeUnboundConditions(sql, "\\$");
        return sql;
    }

    /**
     * 该方法会把where条件中无用的内容移除掉：$\{\S+\}字符，and \s*$\{([^\}])*\}，or \s*$\{([^\}])*\}\s
     *
     * @param sql
     * @return
     */
    public static String removeUnboundConditions(String sql, String mark) {
        // Works on a copy; the caller's string is left unchanged.
        String sqlAnalysis = sql;
        //把 where、and、or 全部转换成小写
        sqlAnalysis = sqlAnalysis.replaceAll("(?i) where ", WHERE);
        sqlAnalysis = sqlAnalysis.replaceAll("(?i) and ", AND);
        sqlAnalysis = sqlAnalysis.replaceAll("(?i) or ", OR);

        // The pattern captures either a comma plus whitespace, or an identifier (word characters
        // and dots) followed by an operator-like token, then mark{name} and any non-space tail.
        // mark arrives already regex-escaped, as "\\$" or "\\#". In "where a=1 and b = ${x}", the
        // fragment found is " b = ${x}".
        Matcher matcher = Pattern.compile("(,\\s*|\\s*(\\w|\\.)+\\s*[^, ]+ *\\S*)"+ mark +"\\{\\w+\\}\\S*").matcher(sqlAnalysis);
        // The matcher scans the original text while replacements go into sqlAnalysis. Reassigning
        // the string therefore never disturbs the match positions.
        while (matcher.find()) {
            String fragment = matcher.group();
            logger.debug("${}匹配带参SQL片段 ==>" + fragment);
            // A fragment containing " where " is cut back to its start plus " where 1=1". For
            // example, " where b=${x}" becomes " where 1=1", which keeps the WHERE clause valid.
            int idx = fragment.indexOf(WHERE);
            if (idx != -1) {
                String start = fragment.substring(0, fragment.indexOf(WHERE));
                sqlAnalysis = sqlAnalysis.replace(fragment, start + " where 1=1");
            } else if (fragment.indexOf(AND) != -1) {
                // From the "and" onward the condition is replaced. "and b=${x}" becomes "and 1=1",
                // and the final cleanup removes that. With a parenthesis, as in "and (b=${x}",
                // only the text after "(" becomes " 1=1 ", which keeps the bracket balanced.
                String condition = fragment.substring(fragment.indexOf("and"));
                int parenIdx = condition.indexOf("(");
                if (parenIdx > 0) {
                    String afterParen = condition.substring(parenIdx + 1);
                    sqlAnalysis = sqlAnalysis.replace(afterParen, " 1=1 ");
                } else {
                    sqlAnalysis = sqlAnalysis.replace(condition, "and 1=1");
                }
            } else if (fragment.indexOf(OR) != -1) {
                String condition = fragment.substring(fragment.indexOf("or"));
                int parenIdx = condition.indexOf("(");
                if (parenIdx > 0) {
                    String afterParen = condition.substring(parenIdx + 1);
                    sqlAnalysis = sqlAnalysis.replace(afterParen, " 1=1 ");
                } else {
                    sqlAnalysis = sqlAnalysis.replace(condition, "or 1=1");
                }
            } else if (fragment.startsWith(",")) {
                // In a select list, ", ${col}" becomes " ,1 ", so "select a, ${col} from t" still
                // has a column there.
                sqlAnalysis = sqlAnalysis.replace(fragment, " ," + 1 + " ");
            } else {
                // A fragment with no keyword, such as " b = ${x}", becomes " 1=1 ". "where a=1 and
                // b = ${x}" then turns into "where a=1 and  1=1 ", and the cleanup reduces that to
                // "where a=1  ".
                String callSql = wrapCall(sqlAnalysis);
                //兼容content like '%${jimu_time1}%'：
                //1.先把content like '%${jimu_time1}%'替换成 1=1
                //2.再 替换case when
                //3.再移除所有1=1
                if(!sqlAnalysis.contains("case")&&ValueUtils.isEmpty(callSql)){
                    // When the SQL contains "case" or is a stored procedure call, the fragment is
                    // left unchanged.
                    sqlAnalysis = sqlAnalysis.replace(fragment, " 1=1 ");
                }
            }
            logger.debug("${}替换后结果 ==>" + sqlAnalysis);
        }
        // Final cleanup: "( 1=1 and" collapses to "(", and every "and 1=1" or "or 1=1" is dropped,
        // in any case. A bare "where 1=1" is kept so the clause stays valid.
        sqlAnalysis = sqlAnalysis.replaceAll("(?i)\\(\\s*1=1\\s*(AND|OR)", "(").replaceAll("(?i)(AND|OR)\\s*1=1", "");
        return sqlAnalysis;
    }

    /**
     * 处理sql中的替换符：sql中有：#{} 使用sql的查询参数进行替换
     *
     * @param sql
     * @param maps
     * @return
     */
    public static String replaceHashParams(String sql, Map<String, Object> maps) {

        // With a map, only placeholders whose value is non-null are replaced; a #{p} missing from
        // the map stays literally in the SQL. With a null map, every #{} condition is stripped
        // instead.
        if(maps != null){
            //替换#{}变量
           Set<String> paramList = extractHashParams(sql);
           if( null != paramList && paramList.size() > 0){
               for (String param : paramList) {
                   if(maps.get(param) != null){
                       String value = maps.get(param).toString();
                       // The value's toString is inserted verbatim, with no quoting or escaping,
                       // and String.replace substitutes every occurrence.
                       sql = sql.replace("#{" + param + "}",value);
                   }
               }
           }
        }else{
            sql = removeUnboundConditions(sql, "\\#");
        }
        return sql;
    }

    /**
     * 获取#{} 中的参数
     *
     * @param sql
     * @return
     */
    public static Set<String> extractHashParams(String sql) {
        // Empty input returns null, not an empty set.
        if(ValueUtils.isEmpty(sql)){
            return null;
        }
        // A Set removes duplicates. One replace per name is enough, because String.replace covers
        // all occurrences.
        Set<String> list = new HashSet<>();
        // Only word characters are allowed between the braces, so "#{ a }" and "#{a.b}" are not
        // captured.
        Matcher matcher = Pattern.compile("\\#\\{\\w+\\}").matcher(sql);
        while (matcher.find()) {
            String str = matcher.group();
            String param = str.substring(str.indexOf("{") + 1, str.indexOf("}"));
            list.add(param);
        }
        return list;
    }

    /**
     * 获取sql 中的参数
     *
     * @param sql
     * @return
     */
    public static List<String> extractDollarParams(String sql) {
        // Empty input returns null, not an empty list.
        if(ValueUtils.isEmpty(sql)){
            return null;
        }
        // Unlike extractHashParams, this keeps order and duplicates: "${a} ${b} ${a}" gives [a, b,
        // a].
        List<String> list = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\$\\{\\w+\\}").matcher(sql);
        while (matcher.find()) {
            String str = matcher.group();
            String param = str.substring(str.indexOf("{") + 1, str.indexOf("}"));
            list.add(param);
        }
        return list;
    }

    /**
     * super模式 使用xml链接（解析parameter）
     *
     * @param xml
     * @param params
     * @param sysBasePath
     * @return
     */
    public static String resolveSqlTemplate(String xml, Map<String, Object> params, String sysBasePath){
        //替换系统参数
        HttpServletRequest req = BeanLocator.getHttpServletRequest();
        // The base URL comes from the current request. It fills both {{domainURL}} and
        // #{sys_base_path}, while #{api_base_path} takes sysBasePath. Whitespace inside the braces
        // is tolerated.
        String baseUrl = getBaseUrl(req);
        xml = replaceIfFound(xml, "\\{\\{\\s*domainURL\\s*\\}\\}", baseUrl);
        xml = replaceIfFound(xml, "#\\{\\s*sys_base_path\\s*\\}", baseUrl);
        xml = replaceIfFound(xml, "#\\{\\s*api_base_path\\s*\\}", sysBasePath);
        //替换参数
        xml = replaceHashParams(xml, params);
        return xml;
    }

    /**
     * The replacement is passed to String.replaceAll, so a "$" or "\" in it carries regex
     * replacement meaning.
     */
    private static String replaceIfFound(String theString, String regex, String replacement){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(theString);
        if(matcher.find()){
            // Replaces every match, not just the one found by find().
            theString = theString.replaceAll(regex, replacement);
        }
        return theString;
    }


    /**
     * 获取根目录
     * @param request
     * @return String
     */
    public static String getBaseUrl(HttpServletRequest request) {
        String schema = request.getScheme();
        String host = request.getServerName();
        int port = request.getServerPort();
        String path = request.getContextPath();
        StringBuffer baseUrl = new StringBuffer();
        baseUrl.append(schema).append("://").append(host).append(":").append(port).append(path);
        return baseUrl.toString();
    }


    /**
     * 发送GET请求
     *
     * @param url
     * @param token
     * @return
     */
    public static String httpGet(String url, String token) {
        // When the token client provides custom headers, the token argument is ignored entirely.
        HttpHeaders headers = getTokenHeaders();
        if(headers == null){  // 未扩展自定义请求头时使用token
            headers = new HttpHeaders();
            // An empty token falls back to the client's token. The client can only be non-null
            // here after getTokenHeaders has tried the bean lookup just above.
            if (ValueUtils.isEmpty(token) && tokenClient != null) {
                token = tokenClient.getToken();
            }
            // The same token is sent under two header names.
            headers.add("X-Access-Token", token);
            headers.add("token", token);
        }
        ResponseEntity<String> response;
        // Any failure is logged and turned into a null return, so callers cannot tell a failed
        // call from an empty body.
        try {
            response = RestTemplateUtil.getWithHeaders(url, headers, String.class);
        } catch (Exception e) {
            logger.error("GET 请求url="+url+" , api调用专用 error: " + e.getMessage());
            return null;
        }
        return response.getBody();
    }

    /**
     * 发送POST请求
     *
     * @param url
     * @param token
     * @param param
     * @return
     */
    public static String httpPost(String url, String token, Map<String, Object> param) {
        // Header selection and token fallback work the same way as in httpGet.
        HttpHeaders headers = getTokenHeaders();
        if(headers == null){  // 未扩展自定义请求头时使用token
            headers = new HttpHeaders();
            if (ValueUtils.isEmpty(token) && tokenClient != null) {
                token = tokenClient.getToken();
            }
            headers.add("X-Access-Token", token);
            headers.add("token", token);
        }
        ResponseEntity<String> response;
        try {
            // Any exception is logged and yields null.
            response = RestTemplateUtil.postWithHeaders(url, headers, param, String.class);
        } catch (Exception e) {
            logger.error("POST请求 URL="+url+" , api调用专用 error: " + e.getMessage());
            return null;
        }
        return response.getBody();
    }

    /**
     * 发送POST请求
     *
     * @param url
     * @param token
     * @param param
     * @return
     */
    public static String httpPostJson(String url, String token, JSONObject param) {
        // A null param posts an empty map. Entries are copied into a HashMap, so key order is not
        // kept.
        Map<String, Object> map = new HashMap<>();
        if (param != null) {
            Set<Map.Entry<String, Object>> entrys = param.entrySet();
            for (Map.Entry<String, Object> entry : entrys) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return httpPost(url, token, map);
    }

    /**
     * 校验输入流是否为合法图片
     * @param inputStream
     * @return 如果是合法图片返回 true，非法图片返回 false
     */
    private static boolean isValidImage(InputStream inputStream) {
        // A null stream counts as invalid.
        if (inputStream == null) {
            return false;
        }

        // ImageIO.read returns null for formats it cannot decode, and any exception also counts as
        // invalid. Reading consumes the stream, so the caller has to reset it before reusing the
        // bytes.
        try {
            // 使用 ImageIO 读取输入流
            Image image = ImageIO.read(inputStream);
            if (image != null) {
                // 检查是否能成功读取图片的有效信息
                int width = image.getWidth(null);
                int height = image.getHeight(null);
                // The image must have positive width and height. A decodable header alone is not
                // enough.
                if (width > 0 && height > 0) {
                    // 如果成功读取到图片的宽度和高度信息，则认为是合法图片
                    return true;
                }
            }
        } catch (Exception e) {
            // 读取失败视为非法图片
        }

        // 如果无法读取或没有有效信息，则认为是非法图片
        return false;
    }

    /**
     * 下载图片到文件
     *
     * @param url 图片的url
     * @param file   输出文件
     */
    public static void downloadToFile(String url, File file) {
        InputStream input = null;
        OutputStream output = null;
        // The request runs before the try, so network errors propagate as they are and are not
        // wrapped in JimuReportException.
        ResponseEntity<byte[]> response = RestTemplateUtil.get(url, byte[].class);
        byte[] result = response.getBody();
        try {
            // A null response body makes ByteArrayInputStream throw NullPointerException.
            input = new ByteArrayInputStream(result);
            // 校验图片是否合法
            boolean validImage = isValidImage(input);
            // The check runs before the output file is opened, so bytes that are not an image
            // never create or overwrite the file.
            if (!validImage) {
                throw new JimuReportException("图片格式非法，存在安全漏洞风险！");
            }
            // 校验时已读取流，重新从头读取
            input.reset();
            // FileOutputStream truncates an existing file.
            output = new FileOutputStream(file);
            /** 每次读取1024字节，直至读取完全 */
            int len;
            byte[] buffer = new byte[1024];
            // Copies in chunks of up to 1024 bytes until the stream is exhausted.
            while ((len = input.read(buffer, 0, 1024)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } catch (IOException e) {
            throw new JimuReportException("图片写入文件失败: " + e.getMessage());
        } finally {
            /** 关闭流 */
            if (input != null) {
                try {
                    // Close failures on either stream are only printed, so they never hide an
                    // exception thrown from the try block.
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns early when "token" appears nowhere in the URL.
     */
    private static String extractTokenParam(String url) {
        if (url.indexOf("token") < 0) {
            return null;
        }
        // Only text after the first "?" is treated as the query.
        int index = url.indexOf("?");
        if (index < 0) {
            return null;
        }
        String strParameter = url.substring(index + 1);
        String[] params = strParameter.split("\\&");
        String token = null;
        for (String param : params) {
            String[] kv = param.split("\\=");
            // Returns the value of the first parameter named exactly "token". For
            // "a?x=1&token=abc&token=z" this gives "abc".
            if (kv[0].equals("token")) {
                token = kv[1];
                break;
            }
        }
        return token;
    }

    /**
     * @param type
     * @param name
     */
    public static Object createInstance(String type, String name) {
        // An empty name returns null for both instance types.
        if(!ValueUtils.isNotEmpty(name)){
            return null;
        }
        Object instance = null;
        // "java-class" instantiates the named class through its no-arg constructor. A missing
        // class throws RuntimeException from loadClass, which this method does not catch, while
        // instantiation errors are logged and give null.
        if ("java-class".equals(type)) {
            try {
                instance = loadClass(name).newInstance();
            } catch (InstantiationException e) {
                logger.error(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                logger.error(e.getMessage(), e);
            }
        } else if ("spring-key".equals(type)) {
            // "spring-key" looks up a bean by name. Any other type leaves the result null.
            instance = BeanLocator.getBean(name);
        }
        return instance;
    }


    /**
     * @param classPath 类路径
     * @return
     */
    public static Class loadClass(String classPath) {
        Class clazz;
        try {
            // The class is loaded through Class.forName, which also initializes it.
            clazz = Class.forName(classPath);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // ClassNotFoundException is rethrown as an unchecked exception whose message names the
            // class.
            throw new RuntimeException(classPath + " not found!");
        }
        return clazz;
    }

    /**
     * 获取数据集工厂
     *
     * @return
     */
    public static IDataSetFactory getDataSetFactory(String type, String id) {
        Object instance = ReportUtil2.createInstance(type, id);
        // Returns null both when nothing was created and when the object is not an
        // IDataSetFactory.
        if (instance != null && instance instanceof IDataSetFactory) {
            return (IDataSetFactory) instance;
        }
        return null;
    }

    /**
     * 构造字段信息
     *
     * @param dataSetFactory
     * @param params
     * @return
     */
    public static List<Map<String, Object>> buildFieldList(IDataSetFactory dataSetFactory, Map<String, Object> params, Boolean isPage) {
        List<Map<String, Object>> dataList;
        // isPage is unboxed here, so a null Boolean throws NullPointerException.
        if (isPage) {
            dataList = dataSetFactory.createPageData(params).getRecords();
        } else {
            dataList = dataSetFactory.createData(params);
        }
        // Stays null when the factory returns no rows, so callers get null rather than an empty
        // list.
        List<Map<String, Object>> fieldList = null;
        if (dataList != null && dataList.size() > 0) {
            fieldList = new ArrayList<>();
            int index = 1;
            // Fields are derived from the first row's keys only. Keys that appear only in later
            // rows are not listed.
            Map<String, Object> data = dataList.get(0);
            Set<Map.Entry<String, Object>> entries = data.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                String fieldName = entry.getKey();
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("fieldName", fieldName);
                field.put("fieldText", fieldName);
                field.put("widgetType", "String");
                // Every field gets type "String" and a 1-based order. A first row {id, name}
                // yields id with orderNum 1 and name with orderNum 2, and fieldText equals
                // fieldName.
                field.put("orderNum", index++);
                fieldList.add(field);
            }
        }
        return fieldList;
    }


    /**
     * JSONObject转map
     *
     * @param jsonObject
     * @return
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) {
        // The copy is shallow: nested JSON values are shared, not cloned. A HashMap does not keep
        // the JSON key order.
        Map<String, Object> map = new HashMap<>();
        Set<Map.Entry<String, Object>> entrys = jsonObject.entrySet();
        for (Map.Entry<String, Object> entry : entrys) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    /**
     * 获取扩展HttpHeaders
     * @return
     */
    private static HttpHeaders getTokenHeaders() {
        // A null return tells httpGet and httpPost to build the token headers themselves.
        HttpHeaders headers = null;
        if (tokenClient == null) {
            // While the field is null, every call tries the bean lookup again.
            tokenClient = BeanLocator.getBean(JmReportTokenClient.class);
        }
        if (tokenClient != null) {
            // Custom headers replace token handling entirely whenever the client returns a
            // non-null value.
            headers = tokenClient.customApiHeader();
        }
        return headers;
    }

    /**
     * 引号转换
     *
     * @param json
     * @return
     */
    public static String normalizeJsonQuotes(String json) {
        // Double quotes next to braces, colons and commas are first turned into single quotes,
        // marking them as structural. For example, {"a":"b"} becomes {'a':'b'}.
        json = json.replaceAll("\\{\"", "{\'");
        json = json.replaceAll("\":\"", "\':\'");
        json = json.replaceAll("\",\"", "\',\'");
        json = json.replaceAll("\":", "\':");
        json = json.replaceAll(",\"", ",\'");
        json = json.replaceAll("\"\\}", "\'}");
        // Any double quote still left sits inside a value and is deleted.
        json = json.replaceAll("\"", "");
        json= json.replaceAll(" ","");
        // Spaces are removed everywhere, including inside values, and then the structural single
        // quotes become double quotes again. A single quote that was already inside a value also
        // ends up as a double quote.
        json = json.replaceAll("'","\"");
        // Backslashes are stripped last, so any escape sequences are lost.
        json = json.replaceAll("\\\\","");
        return json;
    }

    /**
     * 格式化日期时间戳（含毫秒）
     *
     * @param timestamp
     * @param sdf
     * @return
     */
    public static String formatTimestamp(String timestamp, SimpleDateFormat sdf) {
        // Only strings made entirely of digits are treated as epoch milliseconds; a minus sign or
        // decimal point gives "".
        Pattern pattern = Pattern.compile("^[0-9]*$");
        if (pattern.matcher(timestamp).find()) {
            // "0" formats as the epoch start in sdf's time zone.
            Date date = new Date(Long.valueOf(timestamp));
            return sdf.format(date);
        }
        return "";
    }

    /**
     * 格式化数值
     *
     * @param value
     * @param scale
     * @return
     */
    public static String formatNumber(String value, Integer scale) {
        // The DecimalFormat pattern is built from the "###,##0" grouping base through
        // CellImageUtil.padToScale.
        String format = CellImageUtil.padToScale(scale, "###,##0", value);
        DecimalFormat df_other = new DecimalFormat(format);
        // Non-numeric input is formatted as 0 instead of failing.
        double dValue = 0;
        try {
            dValue = Double.parseDouble(value);
        } catch (Exception e) {
            // 非数值按0处理
        }
        // DecimalFormat rounds half-even. With the bare "###,##0" pattern, 1234567.8 becomes
        // "1,234,568".
        return df_other.format(dValue);
    }

    /**
     * 校验日期类型
     *
     * @param length
     * @param date
     * @param pattern
     * @return
     */
    public static boolean isValidDate(int length, String date, String pattern) {
        // The length must match exactly, which rules out unpadded forms such as "2023-2-3" for a
        // 10-character pattern.
        if (date != null && date.length() == length) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            try {
                // The parse-then-format round trip must reproduce the input. "2023-02-30" with
                // yyyy-MM-dd rolls over leniently to 2023-03-02, so it fails the comparison and
                // returns false.
                String resultDate = formatter.format(formatter.parse(date));
                return date.equals(resultDate);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 包装存储过程调用
     *
     * @param sql
     * @return
     */
    public static String wrapCall(String sql) {
        // call开头的存储过程调用用{}包裹
        if (sql.toLowerCase().trim().startsWith("call")) {
            // SQL starting with "call", in any case and after trimming, becomes the JDBC escape
            // form "{call ...}". Anything else returns null, which removeUnboundConditions treats
            // as not being a procedure call.
            StringBuilder sbCallSql = new StringBuilder(sql.length() + 10);
            sbCallSql.append("{");
            sbCallSql.append(sql.trim());
            sbCallSql.append("}");
            return sbCallSql.toString();
        }
        return null;
    }

    /**
     * 格式化金额，千位符
     *
     * @param value
     * @param scale
     * @return
     */
    public static String formatDecimal(String value, Integer scale) {
        // Behaves like formatNumber: same base pattern, padding and fallback to 0.
        String formatOther = "###,##0";
        formatOther = CellImageUtil.padToScale(scale, formatOther, value);
        DecimalFormat df_other = new DecimalFormat(formatOther);
        double dValue = 0;
        try {
            dValue = Double.parseDouble(value);
        } catch (Exception e) {
            // 非数值按0处理
        }
        return df_other.format(dValue);
    }

    /**
     * 格式化百分比
     *
     * @param value
     * @param digit
     * @return
     */
    public static String formatPercent(String value, Integer digit) {
        // The value is not multiplied by 100; "12" becomes "12%" with the bare pattern.
        String format = CellImageUtil.padToScale(digit, "###,##0", value);
        DecimalFormat df = new DecimalFormat(format);
        // There is no fallback here, unlike formatNumber: non-numeric text throws
        // NumberFormatException and null throws NullPointerException.
        BigDecimal bigDecimal = new BigDecimal(value);
        return df.format(bigDecimal) + "%";
    }

    /**
     * @param widget 控件
     * @param dateType 日期类型
     * @return
     */
    public static String mapDateFormat(String widget, String dateType) {
        // Only the "date" widget is mapped. Any other widget name is returned unchanged.
        if ("date".equals(widget)) {
            // A missing pattern defaults to a plain date.
            if (dateType == null || "".equals(dateType)) {
                return "date";
            }
            // The yyyy forms compare ignoring case, so "YYYY-MM-DD hh:mm:ss" also maps to
            // datetime.
            if ("yyyy-mm-dd HH:mm:ss".equalsIgnoreCase(dateType)) {
                return "datetime";
            } else if ("yyyy-mm-dd".equalsIgnoreCase(dateType)) {
                return "date";
            } else if ("yyyy".equalsIgnoreCase(dateType)) {
                return "year";
            } else if ("yyyy-mm".equalsIgnoreCase(dateType)) {
                return "month";
            } else if ("MM".equals(dateType)) {
                return "month";
            } else if ("dd".equals(dateType)) {
                return "date";
            } else if (Pattern.compile("^[Hms\\:]+$").matcher(dateType).find()) {
                return "time";
            } else {
                return "datetime";
            }

        } else {
            return widget;
        }
    }

    /**
     * 请求参数转json
     *
     * @param queryString
     * @return
     */
    public static JSONObject parseQueryString(String queryString) {
        // Always returns a JSONObject, which is empty when there is no query part.
        JSONObject json = new JSONObject();
        // A "?" at index 0 is not accepted, so "?a=1" yields an empty object.
        if (queryString != null && queryString.indexOf("?") > 0) {
            queryString = queryString.substring(queryString.indexOf("?") + 1);
            String[] parameters = queryString.split("&");
            for (String parameter : parameters) {
                // No URL decoding is done. A pair without "=" gets "", and so does a value
                // containing "=", because split gives more than two parts. "/r?x=1&y" gives
                // {x:"1", y:""}, and a repeated key keeps its last value.
                String[] keyAndValue = parameter.split("=");
                String value = "";
                if (keyAndValue.length == 2) {
                    value = keyAndValue[1];
                }
                json.put(keyAndValue[0], value);
            }

        }
        return json;
    }

    /**
     * 根据传进来的数据库表 单个 传出 sql脚本  insert into 表名(列1,列2....) values("值1","值2"......)
     *
     * @param obj
     * @param cls
     * @param tableName 表名
     * @param fieldMap
     */
    public static <T> String buildInsertStatement(T obj, Class<T> cls, String tableName, Map<String, String> fieldMap) {
        // Columns and values are collected in parallel and joined at the end.
        List<String> fields = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        // A null fieldMap is built from the class. buildInsertStatements passes a precomputed map
        // so reflection runs only once per batch.
        if (fieldMap == null) {
            fieldMap = getFieldGetterMap(cls);
        }
        Set<String> keys = fieldMap.keySet();
        for (String key : keys) {
            try {
                String typeAndField = fieldMap.get(key);
                // Entries are "type#column". "date#create_time" gives type "date" and column
                // "create_time".
                String[] fieldParams = typeAndField.split("#");
                String type = fieldParams[0];
                String fieldStr = fieldParams[1];
                fields.add(fieldStr);
                // Calls the getter named by the map key with no arguments.
                Object objVal = cls.getMethod(key).invoke(obj);
                // A null value becomes the SQL literal null, and an empty string becomes ''.
                if (objVal == null) {
                    vals.add("null");
                } else {
                    if ("".equals(objVal.toString())) {
                        vals.add("''");
                    } else {
                        // Date values are formatted with the shared datetime format from
                        // ExpressUtil and quoted.
                        if ("date".equals(type)) {
                            Date dateValue = (Date) objVal;
                            SimpleDateFormat sdf = ExpressUtil.getDatetimeFormat();
                            String value = sdf.format(dateValue);
                            vals.add("" + "'" + value + "'" + "");
                        } else if ("int".equals(type)) {
                            String value = objVal.toString();
                            vals.add(value);
                        } else {
                            String value = objVal.toString();
                            // In regex terms, each single quote is replaced by two, so O'Neil is
                            // written as 'O''Neil'.
                            value = value.replaceAll("\\'", "\\'\\'");
                            vals.add("" + "'" + value + "'" + "");
                        }
                    }
                }
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        String columns = String.join(",", fields);
        String values = String.join(",", vals);
        // Each statement ends with ";\r\n". Column order follows the map's iteration order, which
        // a HashMap does not tie to field declaration order.
        return "insert into " + tableName + "(" + columns + ") values (" + values + ");\r\n";
    }

    /**
     * Keys are getter names and values are "type#column" entries, in the format
     * buildInsertStatement splits on "#".
     */
    public static Map<String, String> getFieldGetterMap(Class cls) {
        // Only fields declared on cls itself are scanned, not inherited ones.
        Field[] fields = cls.getDeclaredFields();
        Map<String, String> methodMap = new HashMap<String, String>();
        for (Field field : fields) {
            if (isPersistableField(field)) {
                String fieldName = field.getName();
                String columnName = ValueUtils.camelToUnderline(fieldName);
                // The getter name is "get" plus the capitalised field name, so a field createTime
                // maps to getCreateTime.
                String fieldMethod = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                // The type is classified by substring on its lowercased toString, such as "class
                // java.util.date" or "int". Checking "date" first gives it priority.
                String typeStr = field.getType().toString().toLowerCase();
                // Date-like types become "date". Types containing "int" (int, Integer) become
                // "int" and are written unquoted. Everything else, such as Long or BigDecimal,
                // becomes "string" and is quoted.
                if (typeStr.indexOf("date") >= 0) {
                    methodMap.put(fieldMethod, "date#" + columnName);
                } else if (typeStr.indexOf("int") >= 0) {
                    methodMap.put(fieldMethod, "int#" + columnName);
                } else {
                    methodMap.put(fieldMethod, "string#" + columnName);
                }
            }
        }
        return methodMap;
    }

    /**
     * 根据传进来的数据库表  多个传出 sql脚本  insert into 表名(列1,列2....) values("值1","值2"......)
     *
     * @param list      数据库表集合
     * @param cls       实体类
     * @param tableName 表名
     */
    public static <T> String buildInsertStatements(List<T> list, Class<T> cls, String tableName) {
        // An empty list yields just the trailing blank line.
        StringBuffer sbSql = new StringBuffer();
        // The getter map is computed once and reused for every row.
        Map<String, String> fieldMap = getFieldGetterMap(cls);
        for (T obj : list) {
            String sql = buildInsertStatement(obj, cls, tableName, fieldMap);
            sbSql.append(sql);
        }
        // A blank line ends the batch.
        sbSql.append("\r\n");
        return sbSql.toString();
    }

    /**
     * 是否为持久化字段
     *
     * @param field
     * @return
     */
    private static boolean isPersistableField(Field field) {
        // Field types whose name contains "list" or "map" are excluded, which covers List and
        // HashMap and any other type with those letters in its name.
        String fieldType = field.getType().toString().toLowerCase();
        if (fieldType.indexOf("list") >= 0 || fieldType.indexOf("map") >= 0) {
            return false;
        }
        Annotation[] annotations = field.getAnnotations();
        if (annotations != null) {
            for (Annotation annon : annotations) {
                // An annotation whose text contains "transient" excludes the field.
                String annoStr = annon.toString().toLowerCase();
                if (annoStr.indexOf("transient") >= 0) {
                    return false;
                }
            }
        }
        // Fields with the transient or static modifier are excluded too.
        String modifiers = Modifier.toString(field.getModifiers()).toLowerCase();
        if (modifiers.indexOf("transient") >= 0) {
            return false;
        }
        if (modifiers.indexOf("static") >= 0) {
            return false;
        }
        return true;
    }


    /***
     *  替换 sql 中的params
     * @param queryParams
     * @param sql
     * @return
     */
    public static String fillParams(JSONArray queryParams, String sql) {
        // The variables map is built for the template rendering at the end.
        Map<String, Object> variables = new HashMap<String, Object>();

        // \S+ is greedy, so a placeholder must be followed by whitespace for the match to stop at
        // its own closing brace.
        Matcher matcher = Pattern.compile("\\$\\{(\\S+)\\}").matcher(sql);
        while (matcher.find()) {
            // Each name found is first mapped to its own placeholder text, so names with no query
            // param still have an entry that reproduces "${name}".
            variables.put(matcher.group().replace("${", "").replace("}", ""), matcher.group());
        }

        // Each param with both a name and a value has that value resolved through
        // ExpressUtil.resolveParamValue and substituted directly into the SQL.
        if (null != queryParams && queryParams.size() > 0) {
            for (int j = 0; j < queryParams.size(); j++) {
                JSONObject json = queryParams.getJSONObject(j);
                Object name = json.get("paramName");
                Object value = json.get("paramValue");
                if (ValueUtils.isNotEmpty(name) && ValueUtils.isNotEmpty(value)) {
                    String realValue = ExpressUtil.resolveParamValue(String.valueOf(value), null);
                    sql = sql.replace("${" + name + "}", realValue);
                    String quoted = "'${" + name + "}'";
                    sql = sql.replace(quoted, realValue);
                }
                // A named param with an empty value maps to "", which overrides the placeholder
                // entry made above.
                if (ValueUtils.isNotEmpty(name)) {
                    if (ValueUtils.isNotEmpty(value)) {
                        String realValue = ExpressUtil.resolveParamValue(String.valueOf(value), null);
                        variables.put(String.valueOf(name), realValue);
                    } else {
                        variables.put(String.valueOf(name), "");
                    }
                }
            }
        }
        // The SQL, with its values already substituted, is rendered once more by FreeMarker using
        // the variables map.
        return FreeMarkerUtils.parseTemplate(sql, variables);
    }

    /**
     * 公式重写: 按格式替换公式中单元格的行号
     *
     * @param formula
     * @param rowFormat
     * @return
     */
    public static String rewriteFormula(String formula, String rowFormat) {
        // Formulas that do not start with "=" are returned unchanged.
        String str_result = formula;

        if (formula.startsWith("=")) {

            // The arguments are the text between the first "(" and the last ")".
            int fo_start = formula.indexOf("(") + 1;
            int fo_end = formula.lastIndexOf(")");
            //取公式中的内容
            String args = formula.substring(fo_start, fo_end);

            String result;

            String[] split;
            // If a ":" appears anywhere, the arguments are treated as a range and split on ":";
            // otherwise they are split on ",".
            if (formula.contains(":")) {
                split = args.split(":");
            } else {
                split = args.split(",");
            }
            List<String> results = new ArrayList<>();

            for (String f : split) {
                // 抽取公式函数的行坐标参数，正则抽取 B6 W12
                Matcher matcher = Pattern.compile("([A-Z]+)([0-9]+)").matcher(f);
                // The first uppercase column letters followed by digits in each part are
                // rewritten. The row digits go through rowFormat, while parts without a match,
                // such as lowercase refs, are kept as they are.
                if (matcher.find()) {
                    String colName = matcher.group(1);
                    String ref = matcher.group(2);
                    // 每个单元格都按原格式替换，格式本身不被改写
                    String rowText = String.format(rowFormat, ref);
                    // With rowFormat "[%s]", the part "B6" becomes "B[6]", so "=SUM(B6:B12)" ends
                    // up as "=SUM(B[6]:B[12])".
                    ref = pickFormat(ref, rowText);
                    ref = colName + ref;
                    results.add(ref);
                } else {
                    results.add(f);
                }
            }

            // Parts are rejoined with the same separator they were split on.
            if (formula.contains(":")) {
                result = String.join(":", results);
            } else {
                result = String.join(",", results);
            }
            // The function name before "(" and everything from the last ")" on are kept.
            str_result = formula.substring(0, fo_start) + result + formula.substring(fo_end);

            System.out.println("result:" + str_result);
        }

        return str_result;
    }

    private static String pickFormat(String original, String formatted) {
        return formatted;
    }

    /**
     * 替换字符串中的反斜杠
     *
     * @param text
     * @return
     */
    public static String removeBackslashes(String text) {
        // The regex "\\\\" matches a single literal backslash, and every one of them is removed.
        return text.replaceAll("\\\\", "");
    }

    /**
     * 对url参数中的特殊字符（+、#、@）进行编码
     *
     * @param url
     * @return
     */
    public static String encodeUrlParams(String url) {
        // URLs without a "?" after position 0 are returned unchanged.
        if(ValueUtils.isNotEmpty(url)&&url.indexOf("?")>0) {
            // Only the query part, starting at the first "?", is encoded; the base path is not
            // touched.
            String paramsStr = url.substring(url.indexOf("?"), url.length());
            if (paramsStr.indexOf("+") != -1) {
                // "+" becomes %2B, so it is not read as an encoded space.
                paramsStr = paramsStr.replaceAll("\\+", "%2B");
            }
            if (paramsStr.indexOf("#") != -1) {
                // "#" becomes %23, so it is not taken as the start of a fragment.
                paramsStr = paramsStr.replaceAll("#", "%23");
            }
            if (paramsStr.indexOf("&") != -1) {
                paramsStr = paramsStr.replaceAll("@", "%26");
            }
            // The base is rejoined with the encoded query.
            String baseUrl = url.substring(0,url.indexOf("?"));
            url = baseUrl+paramsStr;
        }
        return url;
    }

    /**
     * 获取path 前方拼接http://url
     *
     * @param path
     * @return
     */
    public static String toAbsoluteUrl(String path) {
        // Any path containing "http" anywhere is treated as absolute and returned unchanged.
        if (path.indexOf("http") == -1) {
            HttpServletRequest req = BeanLocator.getHttpServletRequest();
            String baseUrl = getBaseUrl(req);
            return baseUrl + path;
        } else {
            return path;
        }
    }

    /**
     *
     * @param color 颜色值
     * @return
     */
    public static String parseColor(String color) {
        String newColor = "";
        // Input may contain only letters, digits and '#'. Anything else returns "".
        String regex = "^[a-z0-9A-Z#]+$";
        boolean flag = FunctionAnalysisUtils.matchesPattern(regex, color);
        if(!flag) return newColor;
        if(color.contains("rgb")){
            color = color.replace("rgb", "").replace("(", "").replace(")", "");
            if(color.split(",").length == 3 ){
                return color;
            }else{
                return "";
            }
        }
        // 判断字符串是否有#
        if(color.contains("#")){
            // 如果是#xxx 则将其转为 #xxxxxx
            if(color.length() == 4){
                // Three-digit shorthand is doubled digit by digit: "#abc" becomes "#aabbcc".
                String hex = color.replace("#", "");
                String colorStr = "";
                for (int i = 0; i < hex.length(); i++) {
                    char digit = hex.charAt(i);
                    colorStr = colorStr + digit + digit;
                }
                color = "#" + colorStr;
            }
            // A seven-character hex color becomes "R,G,B" text. "#aabbcc" yields "170,187,204".
            if(color.length() == 7){
                try {
                    int R  = Integer.parseInt(color.substring(1, 3), 16);
                    int G  = Integer.parseInt(color.substring(3, 5), 16);
                    int B  = Integer.parseInt(color.substring(5, 7), 16);
                    return R + "," + G + "," + B;
                }catch (NumberFormatException n){
                   // Non-hex digits are logged and give "". A '#' value of any other length falls
                   // through to "".
                   logger.info("颜色转换不了16进制，rgb:"+color);
                   return "";
                }
            }

        }else{
            // Values without '#' are converted by ColorUtil.toRgb.
            return ColorUtil.toRgb(color);
        }
        return newColor;
    }
}
