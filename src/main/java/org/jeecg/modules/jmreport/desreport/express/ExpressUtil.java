/*
 * Evaluates report cell formulas and parameter values that begin with '='. Each formula goes
 * through two steps that must run in order. First, createScript passes the text down a fixed chain
 * of analysers that prepare a Script. Then execute runs the Script's expression on a private
 * Aviator instance, stores the raw value and formats it as plain number text. calculateFormulas
 * applies this to a whole report: it parses jsonStr, lets ExpressHandler change it in place and
 * writes it back. The custom functions registered below read their arguments from the per-call
 * env, where execute also places the Script so that color can annotate it.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Options;
import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorNil;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.drawing.CellImageUtil;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.express.analyser.AggregateFunctionAnalyser;
import org.jeecg.modules.jmreport.desreport.express.analyser.ArithmeticCellAnalyser;
import org.jeecg.modules.jmreport.desreport.express.analyser.CaseFunctionAnalyser;
import org.jeecg.modules.jmreport.desreport.express.analyser.MultiArgFunctionAnalyser;
import org.jeecg.modules.jmreport.desreport.express.analyser.ParenthesizedFormulaAnalyser;
import org.jeecg.modules.jmreport.desreport.express.analyser.RoundFloorFunctionAnalyser;
import org.jeecg.modules.jmreport.desreport.express.analyser.RowFunctionAnalyser;
import org.jeecg.modules.jmreport.desreport.express.analyser.SingleCellFunctionAnalyser;
import org.jeecg.modules.jmreport.desreport.util.ChineseAmountConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单元格公式：分析（createScript）、计算（execute）、整张报表的公式计算（calculateFormulas），
 * 以及查询参数、默认值里 "=" 开头的表达式（evaluate）。
 */
public class ExpressUtil {

    private static final Logger log = LoggerFactory.getLogger(ExpressUtil.class);

    /** env 中由 ExpressHandler 放入的合计行单元格名，聚合函数跳过它们 */
    public static final String ENV_IGNORE = "ignore";
    /** env 中 execute 放入的当前 Script，color 函数经它设定颜色 */
    private static final String ENV_SCRIPT = "JM_EXP_SCRIPT";
    /** 没有给定小数位时，结果最多保留的小数位 */
    private static final int MAX_SCALE = 10;
    /**
     * Tied to the first entry of ReportConstants.dateFormats, so reordering that array changes how
     * Date results are printed.
     */
    private static final String DATETIME_FORMAT = ReportConstants.dateFormats[0];
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Matches #{name}, where the name is letters, digits or underscores; group 1 is the key looked
     * up in the user info.
     */
    private static final Pattern USER_PARAM = Pattern.compile("#\\{(\\w+)\\}");

    /**
     * 分析器链，只在这里建一次。顺序由各分析器的匹配方式决定：
     * row()、case(...) 先认；round/floor 的字面参数形式在多参数函数之前；
     * 多参数函数（含逗号，如 round(A1,2)）在聚合函数之前，聚合函数（展开 A1:A3、设 JM_EXP_ARG_SIZE）
     * 在单格函数和四则运算之前；四则运算在整体带括号的公式之前（两者都认 =(A1+B1)）。
     */
    private static final JmExpressSupport CHAIN = buildChain();

    /** 本类专用的 Aviator 实例，与 FunctionAnalysisUtils 在全局实例上注册的 sum/max 等互不干扰 */
    private static final AviatorEvaluatorInstance AVIATOR = buildAviator();

    private static JmExpressSupport buildChain() {
        JmExpressSupport head = new RowFunctionAnalyser();
        head.setNext(new CaseFunctionAnalyser())
                .setNext(new RoundFloorFunctionAnalyser())
                .setNext(new MultiArgFunctionAnalyser())
                .setNext(new AggregateFunctionAnalyser())
                .setNext(new SingleCellFunctionAnalyser())
                .setNext(new ArithmeticCellAnalyser())
                .setNext(new ParenthesizedFormulaAnalyser());
        return head;
    }

    // ------------------------------------------------------------------ 报表公式

    /**
     * 计算报表中所有 "=" 开头的单元格，结果写回 jsonStr
     */
    public static void calculateFormulas(Result<JimuReport> result) {
        // A null result, a null report or an empty jsonStr all leave the report untouched.
        if (result == null || result.getResult() == null || ValueUtils.isEmpty(result.getResult().getJsonStr())) {
            return;
        }
        JimuReport report = result.getResult();
        // OrderedField keeps keys in the order they were parsed, so the rewritten jsonStr keeps
        // the row and cell order of the original.
        JSONObject json = JSON.parseObject(report.getJsonStr(), Feature.OrderedField);
        // Without a rows object there are no cells to compute, and jsonStr is not rewritten.
        if (json.getJSONObject("rows") == null) {
            return;
        }
        // Adding an empty array means the written jsonStr always carries styles, even when the
        // report had none.
        if (json.getJSONArray("styles") == null) {
            json.put("styles", new JSONArray());
        }
        // ExpressHandler 改动 json 里的 rows 与 styles
        new ExpressHandler(json);
        // Serialised only after the handler returns, so every change it made ends up in the stored
        // text.
        report.setJsonStr(json.toJSONString());
    }

    /**
     * 分析公式文本：经分析器链填好 expression、env、init。
     * 认不得的文本（init 为 false）由 execute 原样保留。
     */
    public static Script createScript(String row, String col, String text) {
        Script script = new Script(row, col, text);
        // 单元格值按数值参与运算，否则 =A1+B1 成了字符串拼接；SUM 等由分析器另行设定
        script.setArgIsNumber(true);
        // Any runtime error during analysis is caught here. A bad formula then passes through
        // execute as literal text instead of failing the whole report.
        try {
            CHAIN.analyseText(script);
        } catch (RuntimeException e) {
            log.warn("公式无法解析: {} ({})", text, e.toString());
            script.setInit(false);
            script.setExpression(null);
        }
        return script;
    }

    /**
     * 计算 script：设定 val（原始结果）、content（按小数位、格式整理的文本）、resolve。
     * 计算出错时 val 为 null、content 为空串，不影响其他单元格。
     */
    public static void execute(Script script) {
        if (!script.isInit() || ValueUtils.isEmpty(script.getExpression())) {
            // 不是可计算的公式（如 "==标题=="），保持原文
            script.setVal(script.getText());
            script.setContent(script.getText());
            script.setResolve(true);
            return;
        }
        Object val = null;
        try {
            // A fresh map is built for each run, so adding the script entry never leaves it in the
            // Script's own env.
            Map<String, Object> env = new HashMap<>();
            if (script.getEnv() != null) {
                env.putAll(script.getEnv());
            }
            env.put(ENV_SCRIPT, script);
            // With cached set to true, Aviator compiles each distinct expression text once and
            // reuses the compiled form on later calls.
            val = AVIATOR.execute(script.getExpression(), env, true);
        } catch (Exception e) {
            // Errors such as a non-numeric round argument or a non-date date_str value leave val
            // null, which formats to an empty cell.
            log.warn("公式计算失败: {} ({})", script.getText(), e.toString());
        }
        script.setVal(val);
        script.setContent(formatContent(script, val));
        script.setResolve(true);
    }

    /**
     * 结果文本。数值保持可解析的纯数字（不加千分位、不加 % 或货币符号：
     * 单元格的格式由前端和导出按 style.format 再显示），只按小数位取舍：
     * 先用单元格的 decimalPlaces，没有则用 env 的 decimal_scale；percent 多留两位（与 ExpressHandler.formatCellText 一致）。
     */
    private static String formatContent(Script script, Object val) {
        if (val == null) {
            return "";
        }
        // Dates are always printed as yyyy-MM-dd HH:mm:ss, whatever the cell format is.
        if (val instanceof Date) {
            return getDatetimeFormat().format((Date) val);
        }
        // Booleans, strings and other non-numbers are returned through toString, so true becomes
        // "true"; NaN also takes this path.
        BigDecimal number = val instanceof Number ? toDecimal(val) : null;
        if (number == null) {
            return val.toString();
        }
        Integer scale = script.getDecimalPlaces();
        // The env fallback reads decimal_scale and accepts an Integer or numeric text through
        // toInteger.
        if (scale == null && script.getEnv() != null) {
            scale = ValueUtils.toInteger(script.getEnv().get("decimal_scale"));
        }
        if (scale != null) {
            // Example: 0.12345 with decimalPlaces 2 and format percent is rounded to 4 places,
            // giving "0.1235".
            if ("percent".equals(script.getFormat())) {
                scale += 2;
            }
            return number.setScale(scale, RoundingMode.HALF_UP).toPlainString();
        }
        return toPlainText(number);
    }

    /**
     * 没有给定小数位时数值的文本：不用科学计数法，去掉末尾的 0，最多保留 10 位小数（如 111、10.1666666667）。
     * FunctionAnalysisUtils 的结果也用它。
     */
    public static String toPlainText(BigDecimal number) {
        // Only scales above 10 are rounded here, with HALF_UP; a value like 2.50 keeps its scale
        // and then loses the trailing zero.
        if (number.scale() > MAX_SCALE) {
            number = number.setScale(MAX_SCALE, RoundingMode.HALF_UP);
        }
        // stripTrailingZeros turns 100 into 1E+2, so toPlainString is still needed to print "100".
        return number.stripTrailingZeros().toPlainString();
    }

    // ------------------------------------------------------------------ 参数与默认值

    /**
     * 参数值：以 "=" 开头的按公式计算（如 "=sum(1,2,3)" 为 "6"，"=date_str('yyyy-MM-dd')" 为今天），
     * 其余原样返回；算不出结果时也原样返回。
     *
     * @param params 额外的变量，可为 null
     */
    public static String evaluate(String value, Map<String, Object> params) {
        // Trimming only decides whether the value is a formula; a value that does not start with
        // '=' is returned exactly as given, spaces included.
        if (value == null || !value.trim().startsWith("=")) {
            return value;
        }
        String text = value.trim();
        Script script = createScript(null, null, text);
        // Example: if the chain cannot read "=abc", the text "abc" is tried as a bare Aviator
        // expression instead.
        if (!script.isInit() || ValueUtils.isEmpty(script.getExpression())) {
            // 不是单元格公式，当作 Aviator 表达式试算
            script.setExpression(text.substring(1));
            script.setInit(true);
        }
        // params are added after analysis, so they can supply variables the expression uses but
        // cannot change how the text was analysed.
        if (params != null) {
            script.getEnv().putAll(params);
        }
        execute(script);
        // A null result returns the original value untrimmed; otherwise the formatted content is
        // returned, so a Date comes back as yyyy-MM-dd HH:mm:ss text.
        return script.getVal() == null ? value : script.getContent();
    }

    /** 参数值的实际值，同 evaluate */
    public static String resolveParamValue(String value, Map<String, Object> params) {
        return evaluate(value, params);
    }

    /**
     * 查询条件的默认值：#{name} 换成用户信息中的值，再按 evaluate 计算
     */
    public static String getDefaultValue(String value, Integer searchMode, Map<String, Object> userInfo) {
        // Null or blank values are returned unchanged, before any substitution.
        if (ValueUtils.isEmpty(value)) {
            return value;
        }
        // Example: with userInfo {username: admin}, "#{username}" becomes "admin", and since it
        // has no '=' it is returned as is.
        return evaluate(replaceUserParams(value, userInfo), null);
    }

    private static String replaceUserParams(String text, Map<String, Object> userInfo) {
        // Without user info, the placeholders stay in the text literally.
        if (userInfo == null || userInfo.isEmpty()) {
            return text;
        }
        Matcher matcher = USER_PARAM.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            Object v = userInfo.get(matcher.group(1));
            // Unknown keys put the original #{name} back; quoteReplacement stops a '$' or '\' in a
            // value from being read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(v == null ? matcher.group() : v.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** 日期时间格式 yyyy-MM-dd HH:mm:ss（每次新建，SimpleDateFormat 不能共用） */
    public static SimpleDateFormat getDatetimeFormat() {
        return new SimpleDateFormat(DATETIME_FORMAT);
    }

    /** 是否为 BigDecimal 能解析的数字文本 */
    public static boolean isNumber(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        try {
            // BigDecimal accepts forms like "+5" and "1e3" but rejects surrounding spaces, so
            // callers trim first.
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ Aviator 函数

    private static AviatorEvaluatorInstance buildAviator() {
        AviatorEvaluatorInstance aviator = AviatorEvaluator.newInstance();
        // Float literals become BigDecimal, so 0.1+0.2 gives exactly 0.3 instead of a double with
        // rounding noise.
        aviator.setOption(Options.ALWAYS_PARSE_FLOATING_POINT_NUMBER_INTO_DECIMAL, true);
        // DECIMAL128 keeps 34 significant digits, so a division such as 1.0/3 is rounded instead
        // of failing on a non-terminating decimal.
        aviator.setOption(Options.MATH_CONTEXT, MathContext.DECIMAL128);
        register(aviator, "sum", (env, args) -> aggregate(env, args, "sum"));
        register(aviator, "average", (env, args) -> aggregate(env, args, "average"));
        register(aviator, "max", (env, args) -> aggregate(env, args, "max"));
        register(aviator, "min", (env, args) -> aggregate(env, args, "min"));
        register(aviator, "row", (env, args) -> args.length == 0 ? null : args[0].getValue(env));
        register(aviator, "round", (env, args) -> scale(env, args, RoundingMode.HALF_UP));
        register(aviator, "floor", (env, args) -> scale(env, args, RoundingMode.FLOOR));
        register(aviator, "ceil", (env, args) -> scale(env, args, RoundingMode.CEILING));
        register(aviator, "case", ExpressUtil::caseWhen);
        register(aviator, "concat", ExpressUtil::concat);
        register(aviator, "color", ExpressUtil::color);
        register(aviator, "date_str", ExpressUtil::dateStr);
        // cnmoney returns an empty string for empty or non-numeric input instead of failing.
        register(aviator, "cnmoney", (env, args) -> {
            BigDecimal amount = args.length == 0 ? null : toDecimal(args[0].getValue(env));
            return amount == null ? "" : ChineseAmountConverter.toChineseAmount(amount.toPlainString());
        });
        return aviator;
    }

    /** 以小写名和大写名各注册一次：分析器保留公式里的大小写（SUM(...)、sum(...)） */
    private static void register(AviatorEvaluatorInstance aviator, String name,
                                 BiFunction<Map<String, Object>, AviatorObject[], Object> body) {
        // Only these two spellings are registered, so a mixed-case call such as Sum(...) is an
        // unknown function.
        aviator.addFunction(new CellFunction(name, body));
        aviator.addFunction(new CellFunction(name.toUpperCase(), body));
    }

    /**
     * Adapter that lets a plain Java lambda act as a variadic Aviator function under a fixed name.
     */
    private static class CellFunction extends AbstractVariadicFunction {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final BiFunction<Map<String, Object>, AviatorObject[], Object> body;

        CellFunction(String name, BiFunction<Map<String, Object>, AviatorObject[], Object> body) {
            this.name = name;
            this.body = body;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public AviatorObject variadicCall(Map<String, Object> env, AviatorObject... args) {
            Object result = body.apply(env, args);
            // A null from the body becomes Aviator nil; any other value is wrapped as a runtime
            // Java value.
            return result == null ? AviatorNil.NIL : AviatorRuntimeJavaType.valueOf(result);
        }
    }

    /**
     * SUM/AVERAGE/MAX/MIN：只取数值（数字或数字文本），空格、非数字文本不计；
     * env "ignore" 中列出的合计行单元格不计。AVERAGE 除以计入的个数，没有可计的值时为空。
     */
    private static Object aggregate(Map<String, Object> env, AviatorObject[] args, String kind) {
        // The ignore list is optional; when env has none, or holds something other than a
        // Collection, every argument counts.
        Collection<?> ignore = env.get(ENV_IGNORE) instanceof Collection ? (Collection<?>) env.get(ENV_IGNORE) : null;
        BigDecimal result = null;
        int count = 0;
        for (AviatorObject arg : args) {
            // Only direct variable arguments can be skipped, matched by variable name; literals
            // and nested calls are never skipped.
            if (ignore != null && arg instanceof AviatorJavaType && ignore.contains(((AviatorJavaType) arg).getName())) {
                continue;
            }
            // Blank text and non-numeric text give null here and are skipped without being
            // counted.
            BigDecimal v = toDecimal(arg.getValue(env));
            if (v == null) {
                continue;
            }
            count++;
            if (result == null) {
                result = v;
            } else if ("max".equals(kind)) {
                result = result.max(v);
            } else if ("min".equals(kind)) {
                result = result.min(v);
            } else {
                result = result.add(v);
            }
        }
        // Example: average(2, "4", " ") counts two values and returns 3; input with nothing
        // countable returns nil.
        if ("average".equals(kind)) {
            return count == 0 ? null : result.divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
        }
        // sum, max and min of no countable values all give 0, not nil.
        return result == null ? BigDecimal.ZERO : result;
    }

    /** round/floor/ceil(值[, 小数位])：空值按 0，小数位缺省为 0 */
    private static Object scale(Map<String, Object> env, AviatorObject[] args, RoundingMode mode) {
        Object raw = args.length == 0 ? null : args[0].getValue(env);
        BigDecimal value = toDecimal(raw);
        if (value == null) {
            // An empty argument is rounded as 0, but non-empty non-numeric text throws, and
            // execute turns that into an empty result.
            if (ValueUtils.isNotEmpty(raw)) {
                throw new IllegalArgumentException("不是数值: " + raw);
            }
            value = BigDecimal.ZERO;
        }
        Integer digits = args.length > 1 ? ValueUtils.toInteger(args[1].getValue(env)) : null;
        // Example: round(2.345, 2) gives 2.35, floor(-1.5) gives -2 and ceil(-1.5) gives -1; a
        // non-numeric digit count falls back to 0.
        return value.setScale(digits == null ? 0 : digits, mode);
    }

    /** case(条件1, 值1, 条件2, 值2, ..., [否则的值])：第一个成立的条件对应的值 */
    private static Object caseWhen(Map<String, Object> env, AviatorObject[] args) {
        int i = 0;
        // Arguments are read in pairs while two remain. Example: case(a>0,'pos',a<0,'neg','zero')
        // with a = 0 stops at index 4 and returns 'zero'.
        for (; i + 1 < args.length; i += 2) {
            // Only a Boolean true matches; any other condition value, such as a number, counts as
            // false.
            if (Boolean.TRUE.equals(args[i].getValue(env))) {
                return args[i + 1].getValue(env);
            }
        }
        // With an even argument count and no match, i equals the length and the result is nil.
        return i < args.length ? args[i].getValue(env) : null;
    }

    /** concat(a, b, ...)：依次连接，空值略过 */
    private static Object concat(Map<String, Object> env, AviatorObject[] args) {
        StringBuilder sb = new StringBuilder();
        for (AviatorObject arg : args) {
            Object v = arg.getValue(env);
            if (v != null) {
                // A BigDecimal is appended with toPlainString, so 1E+3 appears as 1000.
                sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
            }
        }
        return sb.toString();
    }

    /**
     * color(值, 文字颜色[, 背景色[, 范围]])：返回值本身，并给单元格设定颜色；
     * 范围为 "row" 时整行着色，缺省只着色本单元格。颜色为空串时不设。
     */
    private static Object color(Map<String, Object> env, AviatorObject[] args) {
        // Outside execute there is no Script in env, and color only returns its first argument.
        Object script = env.get(ENV_SCRIPT);
        if (script instanceof Script) {
            Script s = (Script) script;
            // Missing arguments give null, so color(A1, 'red') leaves the background null and the
            // scope "cell".
            s.setColor(stringArg(env, args, 1));
            s.setBackground(stringArg(env, args, 2));
            String level = stringArg(env, args, 3);
            s.setStyleLevel(ValueUtils.isEmpty(level) ? "cell" : level);
        }
        return args.length == 0 ? null : args[0].getValue(env);
    }

    /**
     * date_str(值, 格式)：把日期、毫秒时间戳或日期文本按格式输出；格式缺省为 yyyy-MM-dd。
     * date_str(格式)：当前时间按格式输出。值为空时为空串。
     */
    private static Object dateStr(Map<String, Object> env, AviatorObject[] args) {
        if (args.length == 0) {
            return new SimpleDateFormat(DATE_FORMAT).format(new Date());
        }
        Object value = args[0].getValue(env);
        // A single string that is not a date becomes the pattern for the current time; a single
        // string that parses as a date is formatted as yyyy-MM-dd instead.
        if (args.length == 1 && value instanceof String && toDate(value) == null) {
            return new SimpleDateFormat((String) value).format(new Date());
        }
        if (ValueUtils.isEmpty(value)) {
            return "";
        }
        String pattern = args.length > 1 ? stringArg(env, args, 1) : DATE_FORMAT;
        Date date = toDate(value);
        // Non-date input throws; execute turns that into an empty cell, and evaluate into the
        // original value.
        if (date == null) {
            throw new IllegalArgumentException("不是日期: " + value);
        }
        return new SimpleDateFormat(ValueUtils.isEmpty(pattern) ? DATE_FORMAT : pattern).format(date);
    }

    /** 日期、毫秒时间戳、或 CellImageUtil.parseDate 认得的日期文本；都不是时为 null */
    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // Any number, even a decimal one, is taken as epoch milliseconds and truncated by
        // longValue.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        // Digit-only text of nine or more characters is read as epoch milliseconds; shorter runs
        // of digits go to parseDate.
        if (text.matches("^\\d{9,}$")) {
            return new Date(Long.parseLong(text));
        }
        return CellImageUtil.parseDate(text);
    }

    private static String stringArg(Map<String, Object> env, AviatorObject[] args, int index) {
        if (args.length <= index) {
            return null;
        }
        Object v = args[index].getValue(env);
        return v == null ? null : v.toString();
    }

    /** 数字或数字文本转 BigDecimal；空值、非数字为 null */
    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Integer types convert exactly through their long value.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Floating values go through toString, so 0.1d becomes 0.1 rather than its full binary
            // expansion; NaN and infinities give null.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return isNumber(text) ? new BigDecimal(text) : null;
        }
        return null;
    }
}
