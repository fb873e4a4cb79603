/*
 * Wraps one shared, statically built RestTemplate in static GET, POST, PUT and DELETE helpers. The
 * static block runs once, when the class is first used: it reads the connect timeout from the
 * JmReportBaseConfig bean, builds a request factory backed by Apache HttpClient and adjusts the
 * message converters. The overloads differ only in how they take headers, body and URI variables.
 * Map headers are copied into HttpHeaders, and body and headers are wrapped in an HttpEntity. Most
 * paths end in one of the two exchange methods, while a few call getForEntity or postForEntity
 * directly.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.jeecg.modules.jmreport.common.drawing.BeanLocator;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtil {
    /**
     * 初始化 RestTemplate
     */
    private static final RestTemplate restTemplate;

    static {
        // The bean lookup runs during class initialization; if it throws, the class fails to
        // initialize and every later call into it fails as well.
        Integer connectTimeout = BeanLocator.getBean(JmReportBaseConfig.class).getConnectTimeout();
        if (ValueUtils.isEmpty(connectTimeout)) {
            // An empty configured timeout falls back to 5000 milliseconds.
            connectTimeout = 5000;
        }
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(getHttpsClient());
        requestFactory.setConnectTimeout(connectTimeout);
        // The same millisecond value is used as both the connect timeout and the read timeout.
        requestFactory.setReadTimeout(connectTimeout);
        // The lines below edit RestTemplate's default converter list. Index 1 of that default list
        // is a StringHttpMessageConverter, which is replaced by one using UTF-8 instead of its
        // ISO-8859-1 default. The form converter is appended after all the defaults, so it is only
        // reached when no earlier converter handles the type.
        restTemplate = new RestTemplate(requestFactory);
        FormHttpMessageConverter formHttpMessageConverter = new FormHttpMessageConverter();
        restTemplate.getMessageConverters().add(formHttpMessageConverter);
        // 字符串转换使用 UTF-8
        restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }

    public static CloseableHttpClient getHttpsClient() {
        // createSystemDefault uses the JVM's default trust material and system SSL settings; each
        // call builds a new client, and the static block calls it once.
        SSLContext sslContext = SSLContexts.createSystemDefault();
        return HttpClients.custom().setSSLContext(sslContext).build();
    }

    /*****************************************************************************************
     *                          请求方式
     *****************************************************************************************/
    public static <T> ResponseEntity<T> get(String url, Class<T> responseType) {
        // Non-2xx responses follow RestTemplate's default error handling, which throws instead of
        // returning a ResponseEntity; this holds for every helper here.
        return restTemplate.getForEntity(url, responseType);
    }

    public static <T> ResponseEntity<T> get(String url, Class<T> type, Object... urlVariables) {
        // Object... variables fill URI template placeholders by position: for example,
        // "/report/{id}" with "7" requests "/report/7".
        return restTemplate.getForEntity(url, type, urlVariables);
    }

    public static <T> ResponseEntity<T> get(String url, Class<T> type, Map<String, ?> urlVariables) {
        // Map variables fill placeholders by name: for example, "/report/{id}" with the entry id=7
        // requests "/report/7".
        return restTemplate.getForEntity(url, type, urlVariables);
    }

    public static <T> ResponseEntity<T> getWithHeaders(String url, Map<String, String> headers, Class<T> type, Object... urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // setAll keeps one value per header name and replaces any value already set, so
        // multi-valued headers need the HttpHeaders overload.
        httpHeaders.setAll(headers);
        return getWithHeaders(url, httpHeaders, type, urlVariables);
    }

    public static <T> ResponseEntity<T> getWithHeaders(String url, HttpHeaders headers, Class<T> type, Object... urlVariables) {
        HttpEntity<?> entity = new HttpEntity<>(headers);
        // The entity carries only headers, so the GET has no body.
        return exchange(url, HttpMethod.GET, entity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> getWithHeaders(String url, Map<String, String> headers, Class<T> type, Map<String, ?> urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return getWithHeaders(url, httpHeaders, type, urlVariables);
    }

    public static <T> ResponseEntity<T> getWithHeaders(String url, HttpHeaders headers, Class<T> type, Map<String, ?> urlVariables) {
        HttpEntity<?> entity = new HttpEntity<>(headers);
        return exchange(url, HttpMethod.GET, entity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> post(String url, Class<T> type) {
        // HttpEntity.EMPTY sends a POST with neither a body nor extra headers.
        return restTemplate.postForEntity(url, HttpEntity.EMPTY, type);
    }

    public static <T> ResponseEntity<T> post(String url, Object body, Class<T> type) {
        // postForEntity takes either a plain body or an HttpEntity as the request.
        return restTemplate.postForEntity(url, body, type);
    }

    public static <T> ResponseEntity<T> post(String url, Object body, Class<T> type, Object... urlVariables) {
        return restTemplate.postForEntity(url,body,type,urlVariables);
    }

    public static <T> ResponseEntity<T> post(String url, Object body, Class<T> type, Map<String, ?> urlVariables){
        return restTemplate.postForEntity(url, body, type, urlVariables);
    }

    public static <T> ResponseEntity<T> postWithHeaders(String url, Map<String, String> headers, Object body, Class<T> type, Object... urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return postWithHeaders(url, httpHeaders, body, type, urlVariables);
    }

    public static <T> ResponseEntity<T> postWithHeaders(String url, HttpHeaders headers, Object body, Class<T> type, Object... urlVariables) {
        HttpEntity<?> anyEntity = new HttpEntity<>(body, headers);
        // anyEntity is statically an HttpEntity, so this resolves to the HttpEntity overload of
        // post, which goes through exchange rather than postForEntity.
        return post(url, anyEntity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> postWithHeaders(String url, Map<String, String> headers, Object body, Class<T> type, Map<String, ?> urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return postWithHeaders(url, httpHeaders, body, type, urlVariables);
    }

    public static <T> ResponseEntity<T> postWithHeaders(String url, HttpHeaders headers, Object body, Class<T> type, Map<String, ?> urlVariables) {
        HttpEntity<?> anyEntity = new HttpEntity<>(body, headers);
        return post(url, anyEntity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> post(String url, HttpEntity<?> anyEntity, Class<T> type, Object... urlVariables) {
        // All POST paths that take an HttpEntity meet here, and type is the class that the
        // response body is converted to.
        return exchange(url, HttpMethod.POST, anyEntity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> post(String url, HttpEntity<?> anyEntity, Class<T> type, Map<String, ?> urlVariables){
        return exchange(url, HttpMethod.POST, anyEntity, type, urlVariables);
    }

    /**
     * RestTemplate.put returns nothing, so every put helper goes through exchange in order to
     * return the response and its converted body.
     */
    public static <T> ResponseEntity<T> put(String url, Class<T> type, Object... urlVariables) {
        return put(url, HttpEntity.EMPTY, type, urlVariables);
    }

    public static <T> ResponseEntity<T> put(String url, Object body, Class<T> type, Object... urlVariables) {
        // The body is wrapped without headers, so the request content type comes from the
        // converter chosen for the body.
        return put(url, new HttpEntity<>(body), type, urlVariables);
    }

    public static <T> ResponseEntity<T> put(String url, Object body, Class<T> type, Map<String, ?> urlVariables){
        return put(url, new HttpEntity<>(body), type, urlVariables);
    }

    public static <T> ResponseEntity<T> putWithHeaders(String url, Map<String, String> headers, Object body, Class<T> type, Object... urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return putWithHeaders(url, httpHeaders, body, type, urlVariables);
    }

    public static <T> ResponseEntity<T> putWithHeaders(String url, HttpHeaders headers, Object body, Class<T> type, Object... urlVariables) {
        HttpEntity<?> anyEntity = new HttpEntity<>(body, headers);
        // Body and headers travel together in one entity.
        return put(url, anyEntity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> putWithHeaders(String url, Map<String, String> headers, Object body, Class<T> type, Map<String, ?> urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return putWithHeaders(url, httpHeaders, body, type, urlVariables);
    }

    public static <T> ResponseEntity<T> putWithHeaders(String url, HttpHeaders headers, Object body, Class<T> type, Map<String, ?> urlVariables) {
        HttpEntity<?> anyEntity = new HttpEntity<>(body, headers);
        return put(url, anyEntity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> put(String url, HttpEntity<?> anyEntity, Class<T> type, Object... urlVariables){
        return exchange(url, HttpMethod.PUT, anyEntity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> put(String url, HttpEntity<?> anyEntity, Class<T> type, Map<String, ?> urlVariables){
        return exchange(url, HttpMethod.PUT, anyEntity, type, urlVariables);
    }

    /**
     * RestTemplate.delete returns nothing, so the delete helpers use exchange and return the
     * response with its body mapped to type.
     */
    public static <T> ResponseEntity<T> delete(String url, Class<T> type, Object... urlVariables) {
        return delete(url, HttpEntity.EMPTY, type, urlVariables);
    }

    public static <T> ResponseEntity<T> delete(String url, Class<T> type, Map<String, ?> urlVariables){
        return delete(url, HttpEntity.EMPTY, type, urlVariables);
    }

    public static <T> ResponseEntity<T> delete(String url, Object body, Class<T> type, Object... urlVariables) {
        // The body rides in the DELETE request entity alongside no extra headers.
        return delete(url, new HttpEntity<>(body), type, urlVariables);
    }

    public static <T> ResponseEntity<T> delete(String url, Object body, Class<T> type, Map<String, ?> urlVariables){
        return delete(url, new HttpEntity<>(body), type, urlVariables);
    }

    public static <T> ResponseEntity<T> deleteWithHeaders(String url, Map<String, String> headers, Class<T> type, Object... urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return deleteWithHeaders(url, httpHeaders, type, urlVariables);
    }

    public static <T> ResponseEntity<T> deleteWithHeaders(String url, HttpHeaders headers, Class<T> type, Object... urlVariables) {
        // Only headers are sent; the entity body is null.
        return delete(url, new HttpEntity<>(headers), type, urlVariables);
    }

    public static <T> ResponseEntity<T> deleteWithHeaders(String url, Map<String, String> headers, Class<T> type, Map<String, ?> urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return deleteWithHeaders(url, httpHeaders, type, urlVariables);
    }

    public static <T> ResponseEntity<T> deleteWithHeaders(String url, HttpHeaders headers, Class<T> type, Map<String, ?> urlVariables) {
        return delete(url, new HttpEntity<>(headers), type, urlVariables);
    }

    public static <T> ResponseEntity<T> deleteWithHeaders(String url, Map<String, String> headers, Object body, Class<T> type, Object... urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return deleteWithHeaders(url, httpHeaders, body, type, urlVariables);
    }

    public static <T> ResponseEntity<T> deleteWithHeaders(String url, HttpHeaders headers, Object body, Class<T> type, Object... urlVariables) {
        // Body and headers travel together in the DELETE entity.
        return delete(url, new HttpEntity<>(body, headers), type, urlVariables);
    }

    public static <T> ResponseEntity<T> deleteWithHeaders(String url, Map<String, String> headers, Object body, Class<T> type, Map<String, ?> urlVariables) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(headers);
        return deleteWithHeaders(url, httpHeaders, body, type, urlVariables);
    }

    public static <T> ResponseEntity<T> deleteWithHeaders(String url, HttpHeaders headers, Object body, Class<T> type, Map<String, ?> urlVariables) {
        return delete(url, new HttpEntity<>(body, headers), type, urlVariables);
    }

    public static <T> ResponseEntity<T> delete(String url, HttpEntity<?> anyEntity, Class<T> type, Object... urlVariables){
        return exchange(url, HttpMethod.DELETE, anyEntity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> delete(String url, HttpEntity<?> anyEntity, Class<T> type, Map<String, ?> urlVariables){
        return exchange(url, HttpMethod.DELETE, anyEntity, type, urlVariables);
    }

    public static <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> anyEntity, Class<T> type, Object... uriVariables) {
        // All HttpEntity-based helpers with positional variables end here, and the Map overload
        // below serves named variables.
        return restTemplate.exchange(url, method, anyEntity, type, uriVariables);
    }

    public static <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> anyEntity, Class<T> type, Map<String, ?> uriVariables) {
        return restTemplate.exchange(url, method, anyEntity, type, uriVariables);
    }

    public static RestTemplate getRestTemplate() {
        // Returns the shared instance itself, so a converter or setting changed through it applies
        // to every helper in this class.
        return restTemplate;
    }
}
