/*
 * Extends Client with access to the credential, a settable token, the config and a thread pool,
 * plus excute, which runs a Request and returns the given type.
 */
package com.taltevik.jss;

import com.taltevik.jss.client.ClientConfig;
import com.taltevik.jss.client.Request;

import java.util.concurrent.ThreadPoolExecutor;

public interface StorageClient extends Client {

    Credential getCredential();

    String getToken();
    
    void setToken(String token);
    
    ClientConfig getConfig();

    ThreadPoolExecutor getThreadPool();

    <T> T excute(Request request, Class<T> clazz);

}
