/*
 * Takes text starting with "=" and ending in a call on one cell, such as "=SUBSTR(A1)". The text
 * without "=" becomes the expression, and the cell becomes the only env key, with value "".
 */
package org.jeecg.modules.jmreport.desreport.express.analyser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.JmExpressSupport;

/**
 * 运行表达式分析
 */
public class SingleCellFunctionAnalyser extends JmExpressSupport {
    @Override
    public void analyseText(Script script) {
        boolean init = false;
        String text = script.getText();
        // =SUBSTR(A1)
        String regex = "^=.*\\(([A-Z]+[0-9]+)\\)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if(matcher.find()){
            init = true;
            script.setExpression(text.replace("=", ""));
            String field = matcher.group(1);
            Map<String, Object> env = new HashMap<>();
            env.put(field, "");
            script.setEnv(env);
        }
        script.setInit(init);
        if (!init && this.next != null)
            this.next.analyseText(script);
    }
}
