/*
 * The nested Path object is created eagerly, so path is non-null by default and upload keeps
 * "upload" unless a property overrides it.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 本地上传目录，报表中的相对图片路径以它为根；取自 application.yml 的 jeecg.path.upload
 */
@Data
@Component
@ConfigurationProperties(prefix = "jeecg")
public class JmReportUploadConfig {
    private Path path = new Path();

    @Data
    public static class Path {
        /** 上传目录 */
        private String upload = "upload";
    }
}
