/*
 * Gives static code access to Spring beans and to the current servlet request. Spring calls
 * setApplicationContext once, when this component is created, and the context is kept in a static
 * field. Until that happens both bean lookups return null. The request lookup reads only the
 * thread-bound request attributes and does not need the context.
 */
package org.jeecg.modules.jmreport.common.drawing;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 静态方法中获取 Spring bean 与当前请求
 */
@Component
public class BeanLocator implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /** 按名称获取 bean，不存在时返回 null */
    public static Object getBean(String name) {
        // containsBean is checked first, so an unknown name yields null instead of the exception
        // that getBean would throw.
        return context != null && context.containsBean(name) ? context.getBean(name) : null;
    }

    /** 按类型获取 bean，不存在时返回 null */
    public static <T> T getBean(Class<T> type) {
        return context == null ? null : context.getBeanProvider(type).getIfAvailable();
    }

    /** 当前请求，请求之外返回 null */
    public static HttpServletRequest getHttpServletRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Threads with no bound request, or with non-servlet attributes, get null here rather than
        // an exception.
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }
}
