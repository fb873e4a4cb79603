// Stand-in for the sign-in service, which this program does not have: it reads the user name
// and token the request carries (header or parameter "username" and "token"), knows no user
// details and adds no custom API header.
package org.jeecg.modules.jmreport.config.client;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.drawing.BeanLocator;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

@Component
public class JmReportTokenClient {

    public String getUsername(HttpServletRequest request) {
        return read(request, "username");
    }

    /** The token of the current request, or null outside a request. */
    public String getToken() {
        // BeanLocator returns null when the current thread has no request, for example in
        // background work, and that null is passed on to the caller.
        HttpServletRequest request = BeanLocator.getHttpServletRequest();
        return request == null ? null : read(request, "token");
    }

    /**
     * The token argument is not read; every call returns a new, empty, mutable map.
     */
    public Map<String, Object> getUserInfo(String token) {
        return new HashMap<>();
    }

    public HttpHeaders customApiHeader() {
        return null;
    }

    private static String read(HttpServletRequest request, String name) {
        // A header wins whenever it is present, even if it is empty; the parameter is read only
        // when the header is missing entirely.
        String value = request.getHeader(name);
        return value != null ? value : request.getParameter(name);
    }
}
