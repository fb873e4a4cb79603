package org.jeecg.modules.jmreport.desreport.express.analyser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.JmExpressSupport;

/**
 * 运行表达式分析
 */
public class MultiArgFunctionAnalyser extends JmExpressSupport {

    /**
     * Names are matched case-sensitively, so each is listed in lower and upper case.
     */
    public static final String[] functionNames = new String[]{"concat", "color", "CONCAT", "COLOR",
            "ceil", "CEIL",
            "floor", "FLOOR",
            "round", "ROUND",
            "cnmoney", "CNMONEY",
            "date_str", "DATE_STR", "round", "ROUND"
    };


    @Override
    public void analyseText(Script script) {
        boolean init = false;
        String text = script.getText();
        for (String functionName : functionNames) {
            // The text must start with the function, as "=round(", and hold a comma.
            if (text.startsWith("=" + functionName + "(") && text.contains(",")) {
                String argText = text.replace("=" + functionName + "(", "");
                argText = argText.replace(")", "");
                script.setExpression(text.replace("=", ""));
                // Example: "=round(A1,2)" gives the parts "A1" and "2". Only "A1" becomes an env
                // key, with the value "".
                String[] args = argText.split(",");
                Map<String, Object> env = new HashMap<>();
                String regex = "^[A-Z]+[0-9]+$";
                Pattern pattern = Pattern.compile(regex);
                Matcher cellMatcher;
                for (String arg : args) {
                    // Inside a nested call the part after its "(" is taken: "SUM(A1" in
                    // "=round(SUM(A1,B1),2)" gives "A1".
                    cellMatcher = pattern.matcher(arg.substring(arg.lastIndexOf("(") + 1).trim());
                    if (cellMatcher.find()) {
                        env.put(cellMatcher.group(0), "");
                    }
                }
                if (ValueUtils.isNotEmpty(env)) {
                    init = true;
                    script.setEnv(env);
                }
            }
        }
        // The next analyser runs once, after all names, and only when none of them matched.
        script.setInit(init);
        if (!init && this.next != null)
            this.next.analyseText(script);
    }
}
