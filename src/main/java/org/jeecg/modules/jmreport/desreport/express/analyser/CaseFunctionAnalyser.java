/*
 * Recognises "=case(condition, value, ...)" text and rewrites it to "case(...)", filling an empty
 * side of the first comparison with nil. Cell names outside quotes become env keys with null
 * values. Text that does not match is passed to the next analyser.
 */
package org.jeecg.modules.jmreport.desreport.express.analyser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.JmExpressSupport;

public class CaseFunctionAnalyser extends JmExpressSupport {

    @Override
    public void analyseText(Script script) {
        boolean init = false;
        String text = script.getText();
        // case(A1>80, "优", "非优")
        // =case(A1>80, "优", "非优")
        // =case(A1=="女", "妹妹", "小哥")
        // =case(A1=="性别", "哥哥", "妹妹", A1=="女", "妹妹")
        // =case(性别=="女", "妹妹", "小哥")
        String regex = "=case(\\(.*\\s*,\\s*.*\\s*,*\\s*.*\\))";
        // The match is unanchored and needs at least one comma and a closing ")", so "=case(A1)"
        // is not taken here.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        String newText = text;
        if(matcher.find()){
            newText = normalizeCaseArgs(newText);
            init = true;
            script.setExpression(newText);
            // 引号外的单元格名作为 env 参数（默认 null），由 ExpressHandler 填入单元格的值
            Map<String, Object> env = new HashMap<>();
            // Quoted text is blanked first, so in case(A1=="B2", "x", "y") only A1 becomes a key;
            // Chinese field names such as 性别 are not matched.
            Matcher cellMatcher = Pattern.compile("\\b[A-Z]+[0-9]+\\b").matcher(newText.replaceAll("\"[^\"]*\"|'[^']*'", "''"));
            while (cellMatcher.find()) {
                env.put(cellMatcher.group(), null);
            }
            script.setEnv(env);
        }
        script.setInit(init);
        if (!init && this.next != null)
            this.next.analyseText(script);
    }

    /**
     * Only the first condition is changed, taken between the first "(" and the first ","; later
     * conditions, as in the four-argument example above, are left as written.
     */
    private static String normalizeCaseArgs(String text) {
        // =case(A1>80, "优", "非优")
        String normalizedResult = text.replace("=case", "case");
        int leftIndex = normalizedResult.indexOf("(");
        int rightIndex = normalizedResult.indexOf(",");
        // A1>80
        String conditionExpression = normalizedResult.substring(leftIndex + 1, rightIndex);
        // 处理条件表达式, 比较符一侧为空时补 nil
        String regex = "([^=!><]*)([=!><]{1,2})([^=!><]*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(conditionExpression);
        // A condition with no comparison sign is kept as it is. For "A1==", left is "A1" and right
        // is empty, so it becomes "A1==nil".
        if (matcher.find() && matcher.groupCount() == 3) {
            String left = matcher.group(1);
            if (left.length() == 0)
                left = "nil";
            String compare = matcher.group(2);
            String right = matcher.group(3);
            if (right.length() == 0)
                right = "nil";
            conditionExpression = left + compare + right;
        }
        // The prefix keeps "case(" and the suffix starts at the first comma, so the values are
        // kept as written.
        String prefix = normalizedResult.substring(0, leftIndex + 1);
        String suffix = normalizedResult.substring(rightIndex);
        normalizedResult = prefix + conditionExpression + suffix;
        return normalizedResult;
    }
}
