/*
 * Wraps an Apache HttpClient response as a closeable result. The status code, request id, error
 * text and content hash are read once at creation, while headers, status and body stay readable
 * from the live response. create only inspects the body when the Content-Type header equals the
 * JSON type, ignoring case. For those responses it reads the whole entity, keeps it as the error
 * text on status 400 and above, or decodes it and takes the hash from the ETag on status 200.
 * Callers that read the body stream should close the response afterwards so the rest of the entity
 * is consumed.
 */
package com.taltevik.jss.client;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltevik.jss.constant.JssHeaders;
import com.taltevik.jss.domain.video.StringMap;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * {@link Response} is http response handler class ,provide http status code ,
 * headers and entity stream.
 */
public final class Response implements Closeable {

    /**
     * Status code captured in create; getStatus reads the same value again from the live status
     * line.
     */
    public final int statusCode;
    public final String error;
    public final String reqId;
    public final String hash;

    private HttpResponse response;
    /**
     * Re-serialized JSON body, set by create only for status 200 JSON responses and null
     * otherwise; jsonToMap parses it.
     */
    private String msg;

    public Response(HttpResponse response, int statusCode, String reqId, String error, String hash) {
        this.response = response;
        this.statusCode = statusCode;
        this.error = error;
        this.reqId = reqId;
        this.hash = hash;
    }

    public HttpEntity getEntity() {
        return response.getEntity();
    }

    public InputStream getInput() {
        try {
            // If the entity content cannot be opened, the entity is consumed before the exception
            // is rethrown; Throwables.propagate wraps checked exceptions in a RuntimeException.
            return response.getEntity().getContent();
        } catch (Exception e) {
            close();
            throw Throwables.propagate(e);
        }
    }

    public int getStatus() {
        return response.getStatusLine().getStatusCode();
    }

    public Map<String, String> getHeades() {
        return adaptHeaders(response.getAllHeaders());

    }

    /**
     * Keys keep the exact header name spelling, so lookups are case-sensitive, and when a name
     * repeats the last value wins.
     */
    private static Map<String, String> adaptHeaders(Header[] headers) {
        final Map<String, String> map = Maps.newHashMap();
        for (Header header : headers) {
            map.put(header.getName(), header.getValue());
        }
        return ImmutableMap.copyOf(map);
    }

    /**
     * 关闭response
     */

    public void close() {
        // consumeQuietly reads out any remaining content and closes the stream, ignoring
        // IOException.
        EntityUtils.consumeQuietly(response.getEntity());
    }

    static Response create(HttpResponse res) {
        String error = null;
        int code = res.getStatusLine().getStatusCode();
        String hash = "";
        String reqId = null;
        String msg = null;
        //判断返回类型
        String contentType = adaptHeaders(res.getAllHeaders()).get(JssHeaders.CONTENT_TYPE);
        // Whole-value match ignoring case: application/json;charset=utf-8 passes, but
        // application/json alone or with a space after the semicolon does not, and then error
        // stays null and hash stays empty.
        if (contentType != null && JssHeaders.JSON_TYPE.toLowerCase().equals(contentType.toLowerCase())) {
            reqId = adaptHeaders(res.getAllHeaders()).get(JssHeaders.X_JSS_REQUETS_ID);

            try {
                //解析response 错误
                String errMsg = getEntityString(res.getEntity());
                // For status 300 to 399 the body is neither kept as error nor decoded, so error is
                // set only if parsing throws.
                if (code >= 400) {
                    error = errMsg;
                }
                if (code == 200) {
                    //解析json
                    decode(errMsg);
                    msg = errMsg;
                    //get Etag

                    String responseETag = adaptHeaders(res.getAllHeaders()).get(JssHeaders.ETAG);
                    Preconditions.checkNotNull(responseETag, "put object return etag is NULL.");
                    // The ETag is expected as a quoted 32-character value, and substring(1, 33)
                    // drops the opening quote and keeps the next 32 characters. A null ETag fails
                    // the check, and a shorter one makes the substring call throw. The catch turns
                    // either failure into the error text because 200 is below 300.
                    hash = responseETag.substring(1, 33);
                }
            } catch (Exception e) {
                // Failures are reported for codes below 300, and for other codes that have no
                // error text yet, such as an error body that does not parse.
                if (code < 300 || error == null) {
                    error = e.getMessage();
                }
            }
        }
        Response response = new Response(res, code, reqId, error, hash);
        response.msg = msg;
        return response;
    }

    /**
     * json解析
     */
    private static String getEntityString(HttpEntity entity) throws IOException {
        // Round-trips the body through fastjson, so text that is not a JSON object throws into
        // create's catch; the entity is fully read here.
        JSONObject jsonObject = JSONObject.parseObject(EntityUtils.toString(entity));

        return jsonObject.toJSONString();
    }


    /**
     * 将此响应的json消息转换为StringMap
     */

    public StringMap jsonToMap() throws Exception {
        // Parses this response's own JSON body, kept when create decoded it.
        return decode(msg);
    }


    private static class MsgBody {
        public static String getMsg() {
            return msg;
        }

        public MsgBody(String msg) {
            this.msg = msg;
        }

        private static String msg;
    }

    /**
     * Gson maps the JSON into a Map<String, Object>, where JSON numbers arrive as Double.
     */
    public static StringMap decode(String msg) {

        new MsgBody(msg);
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();

        Map<String, Object> map = new Gson().fromJson(msg, type);
        return new StringMap(map);
    }

}
