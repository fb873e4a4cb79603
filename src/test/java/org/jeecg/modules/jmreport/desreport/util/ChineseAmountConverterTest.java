/*
 * Checks toChineseAmount on strings: whole amounts end in 元整, cents add 角 and 分, a skipped unit
 * shows as 零 (20500 gives 贰万零伍佰元整), and a minus sign becomes 负.
 */
package org.jeecg.modules.jmreport.desreport.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChineseAmountConverterTest {

    @Test
    void wholeAmount() {
        assertEquals("壹仟贰佰叁拾肆元整", ChineseAmountConverter.toChineseAmount("1234"));
        assertEquals("贰万零伍佰元整", ChineseAmountConverter.toChineseAmount("20500"));
    }

    @Test
    void jiaoAndFen() {
        assertEquals("壹仟贰佰叁拾肆元伍角陆分", ChineseAmountConverter.toChineseAmount("1234.56"));
        // A zero 角 before 5 分 shows as 零 after 元, with no 零角.
        assertEquals("壹仟元零伍分", ChineseAmountConverter.toChineseAmount("1000.05"));
    }

    @Test
    void negativeAmount() {
        assertEquals("负壹仟贰佰叁拾肆元伍角陆分", ChineseAmountConverter.toChineseAmount("-1234.56"));
        assertEquals("负伍元整", ChineseAmountConverter.toChineseAmount("-5"));
    }

    @Test
    void zero() {
        assertEquals("零元整", ChineseAmountConverter.toChineseAmount("0"));
        assertEquals("零元整", ChineseAmountConverter.toChineseAmount("0.00"));
    }
}
