/*
 * Defines one link in a chain of formula analysers, where each analyseText either handles the
 * Script or passes it along next.
 */
package org.jeecg.modules.jmreport.desreport.express;

/**
 * 单元格公式分析器的基类。分析器连成一条链（由 ExpressUtil 建一次）：
 * 认得公式的分析器填好 Script 的 expression、env，并把 init 置为 true；认不得则交给 next。
 */
public abstract class JmExpressSupport {

    /** 链上的下一个分析器，链尾为 null */
    protected JmExpressSupport next;

    /**
     * 接上下一个分析器
     *
     * @return 接上的分析器，便于连写 a.setNext(b).setNext(c)
     */
    public JmExpressSupport setNext(JmExpressSupport next) {
        this.next = next;
        // Any earlier successor is replaced; the chain ends where next stays null.
        return next;
    }

    /**
     * 分析公式文本 script.getText()
     */
    public abstract void analyseText(Script script);
}
