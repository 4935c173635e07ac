/*
 * Sends storage requests through an Apache HttpClient built from the config and turns each reply
 * into the type the caller asks for. The two-argument constructor makes the thread pool and calls
 * build, which creates the client that excute uses. Each excute signs the request with the stored
 * credential, passes the reply to the error handler, and then picks a result by the requested
 * class. destroy closes the connections and sets the flag that later excute calls check.
 */
package com.taltevik.jss.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.taltevik.jss.Credential;
import com.taltevik.jss.StorageClient;
import com.taltevik.jss.http.HttpClientFactory;
import com.taltevik.jss.http.HttpRequestBuild;
import com.taltevik.jss.http.ResponseErrorHandler;
import com.taltevik.jss.http.StorageHttpResponse;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class StorageHttpClient implements StorageClient {
    private static Log log = LogFactory.getLog(StorageHttpClient.class);
    private HttpClient client;
    private boolean isShutDown;
    private HttpClientFactory httpClientFactory = new HttpClientFactory();
    private ClientConfig config;
    private Credential credential;
    /**
     * Consulted on every reply. handleError runs only when hasError reports a problem, and the
     * reply is still converted afterwards unless it throws.
     */
    private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();
    private ThreadPoolExecutor threadPool;
    /**
     * Only stored and returned here; excute does not read it when building requests.
     */
    private String uploadToken;

    /**
     * Leaves config, credential, client and thread pool unset.
     */
    public StorageHttpClient() {

    }


    public ClientConfig getConfig() {
        return config;
    }

    public StorageHttpClient(ClientConfig config, Credential credential) {
        this.config = config;
        this.credential = credential;
        // Core and maximum size are both half of maxConnections, e.g. 128 gives 64 threads. At
        // most 256 tasks wait in the queue. A maxConnections below 2 gives size 0, and the
        // constructor throws IllegalArgumentException.
        this.threadPool = new ThreadPoolExecutor(config.getMaxConnections() / 2, config.getMaxConnections() / 2, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(256));
        this.build();
    }

    public String getToken() {
        return uploadToken;
    }

    public void setToken(String upToken) {
        this.uploadToken = upToken;
    }

    @Override
    public ThreadPoolExecutor getThreadPool() {
        return this.threadPool;
    }

    @Override
    public void destroy() {
        // Connections close first, and the flag makes later excute calls fail their state check.
        client.getConnectionManager().shutdown();
        this.isShutDown = true;
        threadPool.shutdown();
        if (!threadPool.isShutdown()) {
            threadPool.shutdown();
        }
        log.info("JSSHttpClient connection pool is destroy");
    }

    @Override
    public <T> T excute(Request request, Class<T> clazz) {
        HttpResponse response = null;
        Preconditions.checkState(!isShutDown, "JSSHttpClient is destory!");
        // A new builder is made for each call, so the only state shared between calls is the
        // credential.
        HttpRequestBuild builder = new HttpRequestBuild(credential);
        HttpRequestBase httpRequest = builder.build(request);
        try {
            response = client.execute(httpRequest);
            if (errorHandler.hasError(request, response)) {
                int code = response.getStatusLine().getStatusCode();
                log.warn("Unexpected response," + request + " http code [" + code + "]");
                errorHandler.handleError(response);
            }
            // The order matters because the cases are tested top to bottom. Response reads the
            // body itself, StorageHttpResponse wraps the live reply, and any other non-null class
            // is read from JSON. A null class falls through every test and returns null, and its
            // entity is still drained in finally.
            if (clazz != null && clazz == Response.class) {
                return (T) Response.create(response);
            } else if (clazz != null && clazz != StorageHttpResponse.class) {
                // The converter reads the body before the finally block drains the entity.
                return JsonMessageConverter.read(clazz, response);
            } else if (clazz == StorageHttpResponse.class) {
                return (T) new StorageHttpResponse(response);
            }
            return null;
        } catch (IOException e) {
            // propagate always throws; the return only satisfies the compiler.
            Throwables.propagate(e);
            return null;
        } finally {
            // A StorageHttpResponse still owns the live entity for its caller, so only other
            // results are drained and their request aborted.
            if (clazz != StorageHttpResponse.class && response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
                httpRequest.abort();
            }
        }
    }


    @Override
    public void build() {
        // Calling this again after destroy makes a fresh client and clears the flag, but the
        // thread pool is not recreated.
        this.client = httpClientFactory.create(config);
        this.isShutDown = false;
        log.debug("JSSHttpClient initialization is complete");
    }


    @Override
    public Credential getCredential() {
        return credential;
    }


}
