/*
 * Takes any text that starts with "=(" and ends with ")" as a formula. Each cell name found
 * becomes an env key with default 0. Text that does not match is passed to the next analyser.
 */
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
public class ParenthesizedFormulaAnalyser extends JmExpressSupport {

    @Override
    public void analyseText(Script script) {
        boolean init = false;
        String text = script.getText();
        // The text must start with "=(" and end with ")". Only the "=" is dropped, so the brackets
        // stay paired: "=(A1+B1)/(B3-0.5)" gives "(A1+B1)/(B3-0.5)".
        if (text.startsWith("=(") && text.endsWith(")")) {
            init = true;
            String expression = text.replaceFirst("=", "");
            script.setExpression(expression);
            // Matches one or two letters and one to three digits without anchors, so "AB1234"
            // yields "AB123".
            String regex = "[A-Z]{1,2}[0-9]{1,3}";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expression);
            Map<String, Object> env = new HashMap<>();
            while(matcher.find()) {
                env.put(matcher.group(), 0);
            }
            // With no cell names, as in "=(1+2)", no env is set, but init is still true, so the
            // text is not passed on.
            if (ValueUtils.isNotEmpty(env)) {
                script.setEnv(env);
            }
        }
        script.setInit(init);
        if (!init && this.next != null)
            this.next.analyseText(script);
    }
}
