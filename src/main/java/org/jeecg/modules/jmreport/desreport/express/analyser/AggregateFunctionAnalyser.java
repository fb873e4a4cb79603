package org.jeecg.modules.jmreport.desreport.express.analyser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.ExpressHandler;
import org.jeecg.modules.jmreport.desreport.express.JmExpressSupport;
import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;

/**
 * 运行表达式分析
 */
public class AggregateFunctionAnalyser extends JmExpressSupport {

    /**
     * The first name in array order that occurs in the text wins, because of the break below.
     */
    public static final String[] aggregateNames = new String[]{"SUM", "MAX", "MIN", "AVERAGE", "average",
            "min", "max", "sum"};
    /**
     * Groups are the start column, start row, end column and end row, as in "A1:C3". Not
     * anchored, so a range is found among other arguments, as in "SUM(A1:B1,E1)*2".
     */
    public static final String rangePattern = "([A-Z]+)([0-9]+):([A-Z]+)([0-9]+)";

    @Override
    public void analyseText(Script script) {
        String text = script.getText();
        boolean init = false;
        for (String aggregateName : aggregateNames) {
            // The test is "> 0", not ">= 0", so a name at index 0 is skipped. With a leading "="
            // the name sits at index 1.
            if (text.indexOf(aggregateName) > 0) {
                if (aggregateName.equalsIgnoreCase("sum")) {
                    script.setArgIsNumber(false);
                }
                String expression = text.replace("=", "");
                while (expression.indexOf(":") > 0) {
                    // Each range is expanded before the argument names are collected, so each cell
                    // becomes its own env key.
                    expression = expandRange(expression);
                }
                script.setExpression(expression);
                text = expression.replace(aggregateName, "");
                text = text.replace("(", "");
                text = text.replace(")", "");
                Map<String, Object> env = new HashMap<>();
                String[] variables = text.split(",");
                int size = variables.length;
                // The env keys are the cell names alone: "B1*2" in "SUM(A1,B1)*2" gives B1.
                Matcher cell = Pattern.compile(ExpressHandler.cellRefPattern).matcher(text);
                while (cell.find()) {
                    String v = cell.group();
                    // AVERAGE arguments default to null, and the other aggregates default to 0.
                    if(aggregateName.equalsIgnoreCase("AVERAGE")) {
                        env.put(v.trim(), null);
                    }else {
                        env.put(v.trim(), 0);
                    }
                }
                // split drops trailing empty strings, so a trailing comma is counted here. For
                // example "A1,B1," gives 3.
                if (text.trim().endsWith(",")) {
                    ++size;
                }
                // The argument count sits in the same map as the cell names.
                env.put("JM_EXP_ARG_SIZE", size);
                script.setEnv(env);
                init = true;
                break;
            }
        }
        script.setInit(init);
        if (!init && this.next != null)
            this.next.analyseText(script);
    }

    /**
     * Expands the first range in place, column by column. For example "SUM(A1:B2)*2" becomes
     * "SUM(A1,A2,B1,B2)*2". Text with a ":" but no range throws IllegalStateException.
     */
    private static String expandRange(String expression) {
        Pattern pattern = Pattern.compile(rangePattern);
        Matcher matcher = pattern.matcher(expression);
        String startColumn = "", startRow = "", endColumn = "", endRow = "";
        if (matcher.find()) {
            startColumn = matcher.group(1);
            startRow = matcher.group(2);
            endColumn = matcher.group(3);
            endRow = matcher.group(4);
        }
        List<String> cellNames = new ArrayList<>();
        int columnStart = ExcelColumn.columnToNumber(startColumn, startColumn.length());
        int columnEnd = ExcelColumn.columnToNumber(endColumn, endColumn.length());
        int rowStart = Integer.parseInt(startRow);
        int rowEnd = Integer.parseInt(endRow);
        // If the end is before the start, no cells are added: "SUM(B1:A1)" becomes "SUM()".
        for (int column = columnStart; column <= columnEnd; ++column) {
            String columnName = ExcelColumn.toColumnName(column);
            for (int row = rowStart; row <= rowEnd; ++row) {
                String cellName = columnName + row;
                cellNames.add(cellName);
            }
        }
        return expression.replace(matcher.group(), String.join(",", cellNames));
    }
}
