/*
 * Registers an empty Spring bean for IJmReportDbFieldService, which declares no methods.
 */
package org.jeecg.modules.jmreport.desreport.service.pdf;

import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.springframework.stereotype.Service;

@Service("jmReportDbFieldServiceImpl")
public class JmReportDbFieldServiceImpl implements IJmReportDbFieldService {
}
