/*
 * Turns a client Request into an Apache request ready to send. The method picks the request class
 * and every header is copied. An Authorization header is added when a credential exists, and the
 * entity is attached only to methods that carry a body. The signature takes RestSigner's
 * string-to-sign for the request, builds a token keyed with the secret, and formats it with the
 * access key id. Without a credential the request goes unsigned and a warning is logged on each
 * build.
 */
package com.taltevik.jss.http;

import com.taltevik.jss.Credential;
import com.taltevik.jss.auth.RestSigner;
import com.taltevik.jss.client.Request;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestBuild {

    private static Log log = LogFactory.getLog(HttpRequestBuild.class);
    /**
     * May be null, in which case build skips signing.
     */
    private Credential credential;

    public HttpRequestBuild(Credential credential) {
        this.credential = credential;
    }

    public HttpRequestBase build(Request request) {
        HttpRequestBase httpRequest = HttpCreate(request.getURI(), request.getMethod());
        setHeaders(httpRequest, request.getHeaders());
        if (credential != null) {
            // A non-blank uploadToken parameter suppresses the Authorization header.
            if (StringUtils.isBlank(request.getParameters().get("uploadToken"))) {
                RestSigner restSigner = new RestSigner();
                String stringToSign = restSigner.getStringToSign(request);
                // This is added after the copied headers. Since addHeader appends rather than
                // replaces, an Authorization entry already in the request headers would be sent as
                // well.
                httpRequest.addHeader("Authorization", this.sign(stringToSign));
            }
        } else {
            log.warn("This client NOT set credential,Only public resources maybe access.");
        }

        // For GET, HEAD and DELETE any entity is dropped without notice.
        setEntity(httpRequest, request.getEntity());
        return httpRequest;
    }

    private HttpRequestBase HttpCreate(URI uri, HttpMethod method) {
        // A null method throws NullPointerException from the switch; the default branch catches
        // any constant not listed.
        switch (method) {
            case GET:
                return new HttpGet(uri);
            case POST:
                return new HttpPost(uri);
            case PUT:
                return new HttpPut(uri);
            case DELETE:
                return new HttpDelete(uri);
            case HEAD:
                return new HttpHead(uri);
            default:
                throw new IllegalArgumentException("Unsupport http method:" + method);
        }
    }

    private void setHeaders(HttpRequest httpRequest, Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpRequest.addHeader(entry.getKey(), entry.getValue());
        }
    }

    private String sign(String stringToSign) {
        // Example: access key id AK and token T give "jingdong AK:T".
        String signatureFormat = "jingdong %s:%s";
        String signature = RestSigner.createToken(stringToSign, this.credential.getSecretAccessKeyId());
        signature = String.format(signatureFormat, this.credential.getAccessKeyId(), signature);
        return signature;
    }

    private void setEntity(HttpUriRequest httpUriRequest, HttpEntity entity) {
        if (!(httpUriRequest instanceof HttpEntityEnclosingRequest))
            return;
        HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) httpUriRequest;
        enclosingRequest.setEntity(entity);
    }
}
