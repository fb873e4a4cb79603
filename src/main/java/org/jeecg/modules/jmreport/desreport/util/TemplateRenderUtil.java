/*
 * Renders FreeMarker template text held in strings against a data model, and can fill a model with
 * a small sample list for trying templates out. Each render builds a fresh Configuration with the
 * same version, empty string loader, UTF-8 default and restricted ?new class resolver that
 * ReportJsonResolver uses.
 */
package org.jeecg.modules.jmreport.desreport.util;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 模板文件解析工具类
 */

public class TemplateRenderUtil {


    /**
     * templateName only labels the template, for example in error messages. The source is compiled
     * again on every call with nothing cached, and the whole output is buffered in memory before
     * it is returned.
     */
    public static String render(String templateName, String templateSource, Object model) throws IOException, TemplateException {
        Configuration cfg = getConfiguration();
        Template template = new Template(templateName, templateSource, cfg);
        // 输出结果
        StringWriter out = new StringWriter();
        template.process(model, out);
        return out.toString();
    }


    /**
     * Puts five maps under the key "list", each holding "name" and "age" as strings. It replaces
     * any earlier "list" entry, so data must be a mutable map.
     */
    public static void putSampleList(Map<String, Object> data) {

        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> count1 = new HashMap<>();
        count1.put("name", "张三");
        count1.put("age", "12");
        list.add(count1);
        Map<String, String> count2 = new HashMap<>();
        count2.put("name", "李四");
        count2.put("age", "23");
        list.add(count2);
        Map<String, String> count3 = new HashMap<>();
        count3.put("name", "王五");
        count3.put("age", "16");
        list.add(count3);
        Map<String, String> count4 = new HashMap<>();
        count4.put("name", "赵大");
        count4.put("age", "33");
        list.add(count4);
        Map<String, String> count5 = new HashMap<>();
        count5.put("name", "钱九");
        count5.put("age", "55");
        list.add(count5);
        data.put("list", list);
    }

    private static Configuration getConfiguration() {
        // VERSION_2_3_28 fixes the incompatible-improvements level, so template behaviour follows
        // that level even on a newer FreeMarker library.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);
        cfg.setTemplateLoader(new StringTemplateLoader());
        cfg.setDefaultEncoding("UTF-8");
        // 模板中 ?new 不得创建 Execute、ObjectConstructor 等可执行任意代码的类（?api 保持默认关闭）
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        return cfg;
    }
}
