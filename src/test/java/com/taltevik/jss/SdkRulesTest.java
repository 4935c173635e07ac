package com.taltevik.jss;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.taltevik.jss.auth.RestSigner;
import com.taltevik.jss.client.DefaultResponseErrorHandler;
import com.taltevik.jss.client.Request;
import com.taltevik.jss.exception.StorageClientException;
import com.taltevik.jss.exception.StorageServerException;
import com.taltevik.jss.http.HttpMethod;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

/**
 * The rules requests are built, signed and judged by.
 */
class SdkRulesTest {

    private static HttpResponse response(int code, String json) {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, "status");
        if (json != null) {
            response.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        response.addHeader("x-jss-request-id", "req-1");
        return response;
    }

    @Test
    void buildsBucketHostsAndObjectPaths() {
        Request request = Request.builder().endpoint("jss.local:8080").bucket("b").key("dir/a b.txt").method(HttpMethod.GET)
                .parameter("prefix", null).subResource("acl").parameter("marker", "m").build();

        assertThat(request.getURI().toString()).isEqualTo("http://b.jss.local:8080/dir/a%20b.txt?acl&marker=m");
    }

    @Test
    void signsTheExpiryInPlaceOfTheDateAndKeepsOnlySubResources() {
        Request request = Request.builder().endpoint("jss.local").bucket("b").key("k").method(HttpMethod.GET)
                .parameter("Expires", "1700000000").parameter("uploadId", "u").parameter("marker", "m")
                .header("x-jss-meta-a", "1").build();

        assertThat(new RestSigner().getStringToSign(request)).isEqualTo("GET\n\n\n1700000000\nx-jss-meta-a:1\n/b/k?uploadId=u");
    }

    @Test
    void judgesErrorResponses() {
        DefaultResponseErrorHandler handler = new DefaultResponseErrorHandler();
        Request copy = Request.builder().endpoint("jss.local").bucket("b").key("k").method(HttpMethod.PUT)
                .header("x-jss-copy-source", "/a/b").build();
        Request get = Request.builder().endpoint("jss.local").bucket("b").method(HttpMethod.GET).build();

        assertThat(handler.hasError(copy, response(200, "{\"code\":\"NoSuchKey\"}"))).isTrue();
        assertThat(handler.hasError(get, response(200, "{\"code\":\"NoSuchKey\"}"))).isFalse();
        assertThat(handler.hasError(get, response(567, null))).isFalse();
        assertThatThrownBy(() -> handler.handleError(response(404, "{\"code\":\"NoSuchKey\",\"message\":\"gone\"}")))
                .isInstanceOf(StorageClientException.class).hasMessage("404 NoSuchKey: gone");
        assertThatThrownBy(() -> handler.handleError(response(400, "{\"code\":\"InternalError\",\"requestId\":\"r9\"}")))
                .isInstanceOf(StorageServerException.class).hasMessageContaining("r9");
        assertThatThrownBy(() -> handler.handleError(response(500, null)))
                .isInstanceOf(StorageServerException.class).hasMessageContaining("req-1");
    }
}
