/*
 * Builds the canonical text that request signatures are computed over, and computes Base64
 * HMAC-SHA1 tokens. getStringToSign joins with newlines the method, Content-MD5, Content-Type, a
 * date value, the sorted lowercase x-jss- headers when there are any, and the canonical resource,
 * writing null parts as empty lines. The resource is the bucket-scoped path plus a sorted query of
 * the listed sub-resources and non-empty response-override parameters. getUploadToken builds a
 * JSON upload policy and asks a StorageClient for its token.
 */
package com.taltevik.jss.auth;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.taltevik.jss.StorageClient;
import com.taltevik.jss.client.JsonMessageConverter;
import com.taltevik.jss.client.Request;
import com.taltevik.jss.http.HttpMethod;
import com.taltevik.jss.support.SignRules;
import com.quanorio.jss.transfer.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class RestSigner {

    private static final char NEW_LINE = '\n';
    private static final String EMPTY_STRING = "";
    private static final String FORWARD_SLASH = "/";
    private static final String QUESTION_MARK = "?";
    private static final String PARAMETER_ENTRY_SEPARATOR = "&";
    private static final String PARAMETER_KEY_VALUE_SEPARATOR = "=";

    /**
     * NEW_LINE_JOINER writes null elements as empty strings, so a missing Content-MD5 still keeps
     * its line; the map joiner writes one "key:value" per line.
     */
    private static final Joiner NEW_LINE_JOINER;
    private static final Joiner.MapJoiner NEW_LINE_MAP_JOINER;

    /**
     * Response-override parameter names, signed only when their value is non-empty.
     */
    private final List<String> RESPONSE_HEARDES =
            ImmutableList
                    .of(
                            "contentType", "contentLanguage", "cacheControl",
                            "contentDisposition", "contentEncoding");

    /**
     * Only these parameter names, plus non-empty response overrides, enter the signed resource;
     * any other query parameter is left out of it.
     */
    private final List<String> SUB_RESOURCES =
            ImmutableList.of("lifecycle", "location", "logging", "partNumber", "policy", "uploadId", "uploads",
                    "versionId", "versioning", "versions", "website", "acl", new String[0]);

    static {
        NEW_LINE_JOINER = Joiner.on(NEW_LINE).useForNull(EMPTY_STRING);
        NEW_LINE_MAP_JOINER = NEW_LINE_JOINER.withKeyValueSeparator(":");
    }

    /**
     * Example: a PUT of key "a.jpg" in bucket "b" with Content-Type image/jpeg, no Content-MD5,
     * header x-jss-meta-k: v and sub-resource acl gives "PUT", "", "image/jpeg", the date,
     * "x-jss-meta-k:v" and "/b/a.jpg?acl" on six lines.
     */
    public String getStringToSign(Request request) {
        List<String> toSign =
                Lists.newArrayList(request.getMethod().toString(), request.getHeaders().get("Content-MD5"), request
                        .getHeaders().get("Content-Type"), getDate(request));
        String jingdongHeaders = getJssHeaders(request);
        if (jingdongHeaders.length() > 0) {
            toSign.add(jingdongHeaders);
        }
        toSign.add(getResource(request));
        return NEW_LINE_JOINER.join(toSign);
    }

    private String getDate(Request request) {
        // Expires wins over tokenExpires, which wins over the Date header; every request built by
        // Request.Builder carries a Date header.
        String date = request.getParameters().get("Expires");
        if (date == null) {
            String tokenExpiration = request.getParameters().get("tokenExpires");
            if (tokenExpiration == null) {
                date = request.getHeaders().get("Date");
            } else {
                date = tokenExpiration;
            }
        }
        return date;
    }

    private String getJssHeaders(Request request) {
        final Map<String, String> jingdongHeaders = Maps.newTreeMap(Ordering.natural());
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
            // Names are lowercased before matching and sorting, so headers differing only in case
            // collide and the later one in iteration order is kept.
            final String header = entry.getKey().toLowerCase();
            if (header.startsWith("x-jss-")) {
                jingdongHeaders.put(header, entry.getValue());
            }
        }
        return NEW_LINE_MAP_JOINER.join(jingdongHeaders);
    }

    private String getResource(Request request) {
        String bucketName = request.getBucket();
        // Examples: no bucket and path "/" give "/"; bucket "b" and path "/" give "/b"; bucket "b"
        // and path "/x/y" give "/b/x/y".
        String bucketScope = bucketName != null ? FORWARD_SLASH + bucketName : EMPTY_STRING;
        if (!FORWARD_SLASH.equals(request.getURI().getPath())) {
            bucketScope += request.getURI().getPath();
        }
        String resourcePath = bucketScope.length() == 0 ? FORWARD_SLASH : bucketScope;
        StringBuilder toSign = new StringBuilder();
        toSign.append(resourcePath);
        String subResourceAndParameters = getSubResourceAndParameters(request.getParameters());
        if (!Strings.isNullOrEmpty(subResourceAndParameters)) {
            toSign.append(QUESTION_MARK).append(subResourceAndParameters);
        }
        return toSign.toString();
    }

    private String getSubResourceAndParameters(Map<String, String> parameters) {
        SortedMap<String, String> params =
                Maps.newTreeMap(Ordering.natural());
        // Both groups merge into one TreeMap, so keys sort in natural String order, e.g. "acl"
        // before "contentType" before "uploadId".
        params.putAll(getSubResources(parameters));
        params.putAll(getResponseOverridingParameters(parameters));
        return joinMap(params);
    }

    private Map<String, String> getSubResources(Map<String, String> parameters) {
        Map<String, String> subResources =
                Maps.newHashMap();
        for (String key : SUB_RESOURCES) {
            // Testing containsKey rather than the value keeps sub-resources added with a null
            // value, such as "acl".
            if (parameters.containsKey(key)) {
                subResources.put(key, parameters.get(key));
            }
        }
        return subResources;
    }

    private Map<String, String> getResponseOverridingParameters(Map<String, String> parameters) {
        Map<String, String> responseHeaders =
                Maps.newHashMap();
        for (String key : RESPONSE_HEARDES) {
            String value = parameters.get(key);
            if (!Strings.isNullOrEmpty(value)) {
                responseHeaders.put(key, value);
            }
        }
        return responseHeaders;
    }

    private String joinMap(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator =
                parameters.entrySet().iterator();
        if (iterator.hasNext()) {
            sb.append(toString(iterator.next()));
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                sb.append(PARAMETER_ENTRY_SEPARATOR);
                sb.append(toString(next));
            }
        }
        return sb.toString();
    }

    private String toString(Map.Entry<String, String> entry) {
        String key = entry.getKey();
        String value = entry.getValue();
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        // Key "uploadId" with value "123" gives "uploadId=123"; a null or empty value gives just
        // the key.
        if (!Strings.isNullOrEmpty(value)) {
            sb.append(PARAMETER_KEY_VALUE_SEPARATOR).append(value);
        }
        return sb.toString();
    }

    /**
     * Signs policy with secretKey using HMAC-SHA1 over UTF-8 bytes and returns the Base64 text;
     * any failure, including a null argument, is rethrown as IllegalStateException.
     */
    public static String createToken(String policy, String secretKey) {
        try {
            SecretKeySpec signingKey =
                    new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(policy.getBytes("UTF-8"));
            return new String(Base64.encodeBase64(rawHmac), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds an upload policy from the rule's expiration and the given JSON
     * conditions, then requests an upload token for it.
     */
    public String getUploadToken(int ruleId, String conditions, Request.Builder builder, StorageClient client) {
        // Null conditions fail here with NullPointerException, while an empty string yields an
        // empty conditions array.
        Preconditions.checkNotNull(conditions);
        SignRules signRule = new SignRules(ruleId);
        Map<String, Object> policy = new HashMap<String, Object>();
        List<Object> array = new ArrayList<Object>();
        policy.put("expiration", signRule.getExpress().toString(DateUtils.RFC1123_DATE_FORMAT));
        if (!Strings.isNullOrEmpty(conditions)) {
            // The conditions JSON is parsed as a HashMap, since that is policy's class, so it must
            // be a JSON object; it becomes the array's single element.
            array.add(JsonMessageConverter.read(policy.getClass(), conditions));
        }
        policy.put("conditions", array);
        // This mutates the caller's builder: it adds the policy parameter and then sets the method
        // to GET.
        builder.parameter("policy", JsonMessageConverter.write(policy));
        return client.excute(builder.method(HttpMethod.GET).build(), String.class);
    }

}
