/*
 * Performs HTTPS GET and POST requests and returns the whole response body as bytes. Each request
 * opens a connection whose TLS context has no client key managers and null trust managers, so the
 * JDK default trust store checks the server. Hostnames go through the default verifier. POST
 * writes its JSON body in UTF-8 and closes the output before reading the response. The stream
 * helpers copy in 1024-byte chunks and close the streams they are given.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {    
    /**
     * 从输入流中读取数据
     * @param inStream
     * @return
     * @throws IOException
     */
    private static byte[] readInputStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream bops = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        // Reads until end of stream and closes the input afterwards, so callers must not reuse it.
        while ((len = inStream.read(data)) != -1) {
            bops.write(data, 0, len);
        }
        data = bops.toByteArray();
        bops.close();
        inStream.close();
        return data;
    }
    
    private static void inputStreamCopy(OutputStream output,byte[] bts) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(bts);
        byte[] data = new byte[1024];
        int len = 0;
        while ((len = stream.read(data)) != -1) {
        	output.write(data, 0, len);
        }
        output.flush();
        // Closing the request body here completes it before the caller asks for the response
        // stream.
        output.close();
        stream.close();
    }
    /**
     * https
     * @param urlStr
     * @return
     * @throws IOException
     */
    private static HttpsURLConnection openHttpsConnection(String urlStr,String requestMethod) throws IOException{
        SSLContext sc = null;
        try {
			sc = SSLContext.getInstance("TLS");
			// 使用 JDK 默认的证书信任库校验服务器证书
			sc.init(new KeyManager[0], null, new SecureRandom());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        SSLSocketFactory ssf = sc.getSocketFactory();

        URL url =new URL(urlStr);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(ssf);
        // Looks up the default verifier on each check, so later changes to the JVM default apply.
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
        connection.setRequestMethod(requestMethod);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        
        return connection;
    }
    private static final class TrustAllManager implements X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }
    }
    /**
     * httpsGet
     * @param url
     * @return
     * @throws IOException
     */
    public static byte[] httpsGet(String url)throws IOException {
    	HttpsURLConnection connection = openHttpsConnection(url,"GET");
    	// The request is actually sent here. For HttpsURLConnection, an error status usually
    	// surfaces as an IOException from getInputStream.
    	InputStream reader = connection.getInputStream();
        return readInputStream(reader);
    }
    /**
     * httpsPost
     * @param url
     * @return
     * @throws IOException
     */
    public static byte[] httpsPost(String url,String json)throws IOException {
    	HttpsURLConnection connection = openHttpsConnection(url,"POST");
        OutputStream output = connection.getOutputStream();
        
        // The body is copied as UTF-8 bytes and the output stream is flushed and closed before the
        // response is read at the next step.
        inputStreamCopy(output,json.getBytes(StandardCharsets.UTF_8));
        
        InputStream reader = connection.getInputStream();
        return readInputStream(reader);
    }
}
