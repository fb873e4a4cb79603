package org.jeecg.modules.jmreport.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 报表基础配置，取自 application.yml 的 jeecg.jmreport
 */
@Data
@Component
@ConfigurationProperties(prefix = "jeecg.jmreport")
public class JmReportBaseConfig {
    /** SaaS 模式：按创建人隔离数据 */
    private Boolean saas = false;
    /** #{api_base_path} 的值 */
    private String apiBasePath;
    /** http 连接与读取超时（毫秒） */
    private Integer connectTimeout;
    /** 分页导出 excel 时每页条数 */
    private Integer pageSizeNumber;
    /** excel 导出模式：fast 流式，primary 普通 */
    private String exportExcelPattern;
    /** 行数达到此值后 excel 导出使用通用样式 */
    public int excelStyleRow = 2000;
}
