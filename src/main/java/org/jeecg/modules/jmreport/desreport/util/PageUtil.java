/*
 * Copies a MiniDao page's result list and total into a JmPage, casting the total to long.
 */
package org.jeecg.modules.jmreport.desreport.util;

import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecgframework.minidao.pojo.MiniDaoPage;

public class PageUtil {

    public static <T> JmPage<T> toJmPage(MiniDaoPage<T> page) {
        JmPage<T> jmPage = new JmPage<>();
        jmPage.setRecords(page.getResults());
        jmPage.setTotal((long) page.getTotal());
        return jmPage;
    }
}
