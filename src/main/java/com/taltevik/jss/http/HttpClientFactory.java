/*
 * Builds the Apache HttpClient used for storage calls from a ClientConfig. Timeouts, keep-alive
 * and an HTTP/1.1 user agent go into shared parameters, and a pooled connection manager caps how
 * many connections are open. One logging interceptor sees every request and response. Retries come
 * in two layers: the inner client retries I/O failures up to the configured count, and the outer
 * AutoRetryHttpClient separately retries the responses its service-unavailable strategy selects.
 * Each call to create builds its own pool and interceptor.
 */
package com.taltevik.jss.http;

import com.google.common.base.Preconditions;
import com.taltevik.jss.client.ClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AutoRetryHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    /**
     * Upper bound of one minute on how long a pooled connection may stay idle.
     * SdkConnectionKeepAliveStrategy uses a shorter keep-alive when the server advertises one.
     */
    private static final long DEFAULT_CONNECTION_MAX_IDLE_MILLIS = 60 * 1000;

    public HttpClient create(ClientConfig config) {
        // Fails fast with NullPointerException before any config value is read.
        Preconditions.checkNotNull(config, "can not create HttpClient without ClientConfiguration");
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, config.getConnectionTimeout());
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, config.getSocketTimeout());
        params.setParameter(CoreConnectionPNames.SO_KEEPALIVE, true);
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        params.setParameter(CoreProtocolPNames.USER_AGENT, buildUserAgent());

        PoolingClientConnectionManager connMgr = new PoolingClientConnectionManager();
        connMgr.setMaxTotal(config.getMaxConnections());
        // The per-route limit is fixed at 64 whatever the config says, so one host gets at most 64
        // connections even when getMaxConnections is larger.
        connMgr.setDefaultMaxPerRoute(64);


        DefaultHttpClient httpClient = new DefaultHttpClient(connMgr, params);
        final LogInterceptor logInterceptor = new LogInterceptor();
        httpClient.addRequestInterceptor(logInterceptor);
        httpClient.addResponseInterceptor(logInterceptor);


        httpClient.setKeepAliveStrategy(new SdkConnectionKeepAliveStrategy(DEFAULT_CONNECTION_MAX_IDLE_MILLIS));
        // Because the second argument is false, a request that was already fully sent is retried
        // only if the handler treats its method as idempotent.
        httpClient.setHttpRequestRetryHandler(new StandardHttpRequestRetryHandler(config.getMaxErrorRetry(), false));

        // The wrapper adds retries on responses chosen by DefaultServiceUnavailableRetryStrategy
        // (status 503 by default). These are separate from the I/O-error retries set above.
        return new AutoRetryHttpClient(httpClient, new DefaultServiceUnavailableRetryStrategy());
    }


    private String buildUserAgent() {
        StringBuilder userAgent = new StringBuilder();
        // The result has the shape: product token, then "(Java <version>; Vendor <vendor>; <os
        // name> <os version>; HttpClient <release>)". A property that could not be read shows up
        // as "null".
        userAgent.append("JFS-TALTEVIK-SDK-JAVA/1.0.8").append(" (").append("Java ").append(systemProperty("java.version"))
                .append("; ").append("Vendor ").append(systemProperty("java.vendor")).append("; ")
                .append(systemProperty("os.name")).append(" ").append(systemProperty("os.version")).append("; ")
                .append("HttpClient ").append(httpClientVersion()).append(")");
        return userAgent.toString();
    }

    private String systemProperty(String property) {
        try {
            // System.getProperty can throw SecurityException under a security manager; any such
            // failure yields null.
            return System.getProperty(property);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Reads the release from the properties file bundled with HttpClient, through the context
     * class loader. Any failure returns "Unknown", including a missing resource, where load(null)
     * throws.
     */
    private String httpClientVersion() {
        InputStream in = null;
        try {
            Properties props = new Properties();
            in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("org/apache/http/version.properties");
            props.load(in);
            return props.getProperty("info.release");
        } catch (Throwable e) {
            return "Unknown";
        } finally {
            // Errors on close are ignored so they cannot replace the value already chosen.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
