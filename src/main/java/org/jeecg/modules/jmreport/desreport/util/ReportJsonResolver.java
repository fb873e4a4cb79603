/*
 * Renders a FreeMarker-templated report JSON and, when the template holds <#list> directives,
 * rebuilds its "rows" object so that rows repeated by a list get new numeric keys. The constructor
 * records which row keys contain list start or end markers and wraps every row as a ReportRow.
 * render processes the whole template once. For list templates it then processes the rows alone a
 * second time through renderCircleRows, whose re-keyed result replaces "rows". The marker lists
 * and circleDiffList are instance state shared by these steps, and circleDiffList only ever grows.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.desreport.model.ReportRow;

/**
 * @Description 报表配置json解析器
 */
@Slf4j
@Data
public class ReportJsonResolver {

    /**
     * list循环标识开始
     */
    private static final String LIST_START = "<#list";
    /**
     * list循环标识结束
     */
    private static final String LIST_END = "</#list>";


    /**
     * 模板
     */
    private String templateName;
    /**
     * 报表配置json模板
     */
    private String jsonStr;
    /**
     * 是否含有list循环表达式
     */
    private boolean circle;
    /**
     * 入参
     */
    private Object model;
    /**
     * 含有freemarker循环表达式的行List
     */
    private List<String> circleList;
    /**
     * list循环过程中，实际新增含有freemarker循环表达式的行List
     */
    private List<String> circleDiffList;
    /**
     * circleList结束位置List
     */
    private List<String> circleEndList;

    /**
     * Every key of the template's "rows" object, filled by parseRows and left empty when circle is
     * false.
     */
    private List<String> rowKeyList;

    /**
     * One ReportRow per key of "rows"; its serialized form, markers included, is the template
     * source that renderCircleRows compiles.
     */
    private List<ReportRow> rowContentList;

    public ReportJsonResolver() {
    }

    public ReportJsonResolver(String templateName, String jsonStr, boolean circle) {
        this.templateName = templateName;
        this.jsonStr = jsonStr;
        this.circle = circle;
        this.circleList = new ArrayList<>();
        this.rowKeyList = new ArrayList<>();
        this.rowContentList = new ArrayList<>();
        this.circleEndList = new ArrayList<>();
        this.circleDiffList = new ArrayList<>();
        // Runs only after every list exists, since parseRows adds to them; with circle false it
        // does nothing.
        parseRows();
    }


    public ReportJsonResolver(String templateName, String jsonStr) {
        // circle is true when "<#list" appears anywhere in the raw JSON, not only inside "rows"; a
        // null jsonStr throws here.
        this(templateName, jsonStr, (jsonStr.indexOf(LIST_START) >= 0));
    }


    public void parseRows() {
        if (circle) {
            // The raw template must already parse as JSON with a "rows" object; if "rows" is
            // absent, the null result makes keySet throw.
            JSONObject rowsJson = JSON.parseObject(jsonStr).getJSONObject("rows");
            Set<String> rowKeys = rowsJson.keySet();
            for (String key : rowKeys) {
                String value = rowsJson.getString(key);
                // Each row is tested as its JSON text, so a marker in any cell of the row puts its
                // key in the list; one row can land in both circleList and circleEndList.
                if (value.indexOf(LIST_START) > 0) {
                    circleList.add(key);
                }
                if (value.indexOf(LIST_END) >= 0) {
                    circleEndList.add(key);
                }
                rowKeyList.add(key);
                if ("len".equals(key)) {
                    // The "len" entry is a plain count rather than a row object, so it is kept as
                    // an int.
                    rowContentList.add(new ReportRow(key, rowsJson.getIntValue(key)));
                } else {
                    rowContentList.add(new ReportRow(key, rowsJson.getJSONObject(key)));
                }
            }
        }
    }

    /**
     * 循环表达式行freemarker解析渲染
     */
    public JSONObject renderCircleRows(Object model) throws IOException, TemplateException {
        Configuration cfg = getConfiguration();
        JSONObject rowsJson = new JSONObject(true);
        rowsJson.put("rows", rowContentList);
        Template template = new Template("circle", rowsJson.toJSONString(), cfg);
        StringWriter out = new StringWriter();
        template.process(model, out);
        JSONObject result = JSON.parseObject(out.toString());
        log.debug("循环处理结果>>" + out.toString());
        // Rows are read back in rendered order, and the loop assigns new keys from that order: it
        // drops marker rows and shifts the rest by offset.
        List<ReportRow> renderedRows = JSONArray.parseArray(result.getString("rows"), ReportRow.class);
        JSONObject rowResult = new JSONObject(true);
        int start = -1;
        int offset = 0;
        for (ReportRow reportRow : renderedRows) {
            String index = reportRow.getIndex();
            if ("len".equals(index)) {
                rowResult.put(index, reportRow.getContent());
                continue;
            }
            int realIndex = Integer.parseInt(index);

            //判断是否含有freemarker语法标识
            if (circleEndList.indexOf(index) >= 0) {
                offset--;
            } else if (circleList.indexOf(index) >= 0) {
                // circleDiffList is never cleared, so only the first sighting of a list row on
                // this resolver lowers offset, even across calls.
                if (circleDiffList.indexOf(index) < 0) {
                    offset--;
                    circleDiffList.add(index);
                }
                start = realIndex + 1;
            } else {
                // Example: rendered indices 0, 1, 2, 2, 4 with 1 in circleList. Row 0 keeps key 0.
                // Row 1 is dropped with offset -1 and start 2. The two rows 2 get keys 1 and 2
                // while offset rises to 0, then 1. Row 4 gets key 5.
                rowResult.put(realIndex + offset + "", reportRow.getContent());
                if (start == realIndex) {
                    offset = offset + 1;
                }
            }
        }
        return rowResult;
    }

    public String render(Object model) throws IOException, TemplateException {

        Configuration cfg = getConfiguration();
        Template template = new Template(this.templateName, this.jsonStr, cfg);
        // 输出结果
        StringWriter out = new StringWriter();
        template.process(model, out);
        JSONObject result = JSON.parseObject(out.toString());
        //对列表循环展开的数据重新处理
        if (circle) {
            // The model is processed twice, first with the whole template and then for the rows
            // alone; the re-keyed rows replace the first pass's "rows".
            result.put("rows", renderCircleRows(model));
        }
        return result.toJSONString();
    }

    private Configuration getConfiguration() {
        // A new Configuration is built on every call; templates come only from the strings passed
        // to the Template constructor.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);
        cfg.setTemplateLoader(new StringTemplateLoader());
        cfg.setDefaultEncoding("UTF-8");
        // 模板中 ?new 不得创建 Execute、ObjectConstructor 等可执行任意代码的类（?api 保持默认关闭）
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        return cfg;
    }

}
