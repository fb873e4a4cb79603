/*
 * Recognises "=round(x,n)" and "=floor(x,n)", where x is a literal number and n is a single digit,
 * and keeps the text without "=" as the expression. An empty x is filled with 0. No env is set. If
 * neither name matches, the text is passed to the next analyser.
 */
package org.jeecg.modules.jmreport.desreport.express.analyser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.JmExpressSupport;

/**
 * 运行表达式分析
 */
public class RoundFloorFunctionAnalyser extends JmExpressSupport {

    /**
     * "EXP" is replaced by each function name. The first argument may only be digits and dots, or
     * empty, so cell names fail here.
     */
    public static final String functionPatternTemplate = "^=EXP\\(([0-9\\.]*)\\s*,\\s*[0-9]{1}\\)$";
    public static final String[] roundingFunctionNames = new String[]{"round", "floor"};

    @Override
    public void analyseText(Script script) {
        boolean init = false;
        String text = script.getText();
        for (String roundingFunctionName : roundingFunctionNames) {
            String currentFunctionPattern = RoundFloorFunctionAnalyser.functionPatternTemplate.replace("EXP", roundingFunctionName);
            Pattern pattern = Pattern.compile(currentFunctionPattern);
            Matcher matcher = pattern.matcher(text);
            if(!matcher.find()){
                continue;
            }
            init = true;
            String expression = text.replace("=", "");
            // For "=round(,1)" the split gives "round(" and "1)", which are joined into
            // "round(0,1)".
            if (matcher.group(1).length() == 0) {
                String[] splitted = expression.split(",");
                expression = splitted[0] + "0," + splitted[1];
                script.setExpression(expression);
            } else {
                script.setExpression(expression);
            }
            // The first matching name wins.
            break;
        }
        script.setInit(init);
        if (!init && this.next != null) {
            this.next.analyseText(script);
        }
    }
}
