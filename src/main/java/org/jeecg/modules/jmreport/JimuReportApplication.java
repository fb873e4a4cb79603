/*
 * Boots the Spring Boot application; component scanning covers both this module's package and the
 * org.jeecgframework.minidao package.
 */
package org.jeecg.modules.jmreport;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = {"org.jeecg.modules.jmreport", "org.jeecgframework.minidao"})
public class JimuReportApplication {
    public static void main(String[] args) {
        SpringApplication.run(JimuReportApplication.class, args);
    }
}
