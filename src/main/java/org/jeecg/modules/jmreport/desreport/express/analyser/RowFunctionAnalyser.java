/*
 * Recognises "row()" or "row(d)" with any "=" removed. It sets the expression "row(index)" with
 * index 1 in the env and stores a row number key on the script. Text that does not match is passed
 * to the next analyser.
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
public class RowFunctionAnalyser extends JmExpressSupport {

    @Override
    public void analyseText(Script script) {
        boolean init = false;
        String text = script.getText().replace("=", "");
        // The argument is at most one digit, so "row(12)" fails here.
        String regex = "^(row|ROW)\\((\\d?)\\)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if(matcher.find()){
            init = true;
            script.setExpression("row(index)");
            // "=ROW(2)" gives key "2", while "=row()" yields an empty group and gets key "row".
            String rowNumKey = matcher.group(2);
            if(rowNumKey == null || "".equals(rowNumKey)) {
                rowNumKey = "row";
            }
            Map<String, Object> env = new HashMap<>();
            env.put("index", 1);
            script.setEnv(env);
            script.setRowNumKey(rowNumKey);
        }
        script.setInit(init);
        if (!init && this.next != null)
            this.next.analyseText(script);
    }
}
