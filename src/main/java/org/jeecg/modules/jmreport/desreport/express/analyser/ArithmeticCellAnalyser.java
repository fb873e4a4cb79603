/*
 * Recognises plain arithmetic on cell names and digits, such as "=A1+B2*3", and keeps the text
 * without "=" as the expression. Each term becomes an env key with a default: 1 when it directly
 * follows "/", else 0. Text that fails the pattern is passed to the next analyser.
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
public class ArithmeticCellAnalyser extends JmExpressSupport {

    @Override
    public void analyseText(Script script) {
        boolean init = false;
        String formulaPrefix = "=";
        String text = script.getText().replace(formulaPrefix, "");
        // The leading "+" lets the operator-then-term pattern match the first term too. Brackets
        // are dropped only for this check, so "=(A1+B1)/2" is tested as "+A1+B1/2".
        String textClone = "+" + text.replaceAll("\\(", "").replaceAll("\\)", "");
        // The whole text must be operator and term pairs, where a term is a cell name or digits,
        // so "0.5" or a function name fails here.
        String regex = "^(\\s*[\\+\\-\\*\\/]{1}\\s*([A-Z]+[0-9]|[0-9])+)+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(textClone);
        if(matcher.find()){
            init = true;
            script.setExpression(text);
            String split = "\\s*[\\+\\-\\*\\/\\(]{1}\\s*";
            // The leading "+" yields an empty first term, skipped below; number terms such as "3"
            // become keys too.
            String[] terms = textClone.split(split);
            Map<String, Object> env = new HashMap<>();
            for (String s : terms) {
                if (s != null && !"".equals(s)) {
                    // For "=A1/B1", "/B1" is found, so B1 gets 1 while A1 stays 0.
                    pattern = Pattern.compile(split + s);
                    Matcher cellMatcher = pattern.matcher(text);
                    while(cellMatcher.find()){
                        // 紧跟在除号后的单元格（除数）默认值为 1, 其余默认值为 0
                        if(cellMatcher.group(0).indexOf("/") >= 0 ){
                            env.put(s, 1);
                        }
                    }
                    if (env.get(s) == null)
                        env.put(s, 0);
                }
            }
            script.setEnv(env);
        }
        script.setInit(init);
        if (!init && this.next != null)
            this.next.analyseText(script);
    }
}
