/*
 * Describes one HTTP request as method, URI, optional entity, query parameters, headers and
 * bucket, assembled through the nested Builder. Builder.build() stamps a current Date header and
 * hands itself to the private constructor. That constructor requires a method and endpoint,
 * derives the URI once from scheme, bucket, endpoint, key and parameters, and wraps the builder's
 * maps read-only. RestSigner reads these accessors, including the URI path and the raw parameter
 * and header maps, to produce the string to sign.
 */
package com.taltevik.jss.client;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.taltevik.jss.http.HttpMethod;
import com.taltevik.jss.http.Scheme;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.protocol.HttpDateGenerator;

public class Request {

    private final HttpMethod method;
    private final URI uri;
    private final HttpEntity entity;
    private final Map<String, String> parameters;
    private final Map<String, String> headers;
    private final String bucket;

    public static Builder builder() {
        return new Builder();
    }

    private Request(Request.Builder builder) {
        Preconditions.checkNotNull(builder.method, "method is null");
        Preconditions.checkNotNull(builder.endpoint, "endpoint is null");
        // The URI is fixed here; later changes to the builder's parameters do not alter it.
        this.uri = buildURI(builder);
        this.method = builder.method;
        this.bucket = builder.bucket;
        this.entity = builder.entity;
        // These are read-only views of the builder's own maps, not copies, so reusing the same
        // Builder (another build() rewrites Date, for instance) changes what this request's
        // getters return.
        this.parameters = Collections.unmodifiableMap(builder.parameters);
        this.headers = Collections.unmodifiableMap(builder.headers);
    }

    private URI buildURI(Request.Builder builder) {
        Preconditions.checkNotNull(builder.endpoint);
        // The bucket becomes a host prefix, e.g. bucket "b" on "s.taltevik.com" gives host
        // "b.s.taltevik.com". A null scheme falls back to the default.
        String bucketPrefix = builder.bucket != null ? builder.bucket + "." : "";
        String host = bucketPrefix + builder.endpoint;
        URIBuilder uriBuilder = new URIBuilder().setScheme(Scheme.nullToDefault(builder.scheme).toString()).setHost(host);
        String path = buildPath(builder.bucket, builder.key);
        uriBuilder.setPath(path);
        // Query parameters are added in the LinkedHashMap's insertion order; sub-resources carry a
        // null value.
        for (Map.Entry<String, String> entry : builder.parameters.entrySet()) {
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }
        try {
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public HttpMethod getMethod() {
        return method;
    }

    public URI getURI() {
        return uri;
    }

    public String getBucket() {
        return bucket;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * For example, key "/docs/a.txt" and key "docs/a.txt" both give "/docs/a.txt", and a null key
     * gives "/".
     */
    private String buildPath(String bucket, String key) {
        StringBuilder result = new StringBuilder();
        result.append("/");
        // The result always starts with a single "/", which a key's own leading "/" stands for.
        if (key != null) {
            result.append(key.startsWith("/") ? key.substring(1) : key); // The object name
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("URI", uri).add("Method", method).toString();
    }

    public static class Builder {

        private Scheme scheme;
        private String endpoint;
        private HttpMethod method;
        private HttpEntity entity;
        private String bucket;
        private String key;
        private Map<String, String> parameters = Maps.newLinkedHashMap();
        private Map<String, String> headers = Maps.newLinkedHashMap();
        /**
         * One static generator shared by every Builder formats the Date header.
         */
        private static HttpDateGenerator dateGenerator = new HttpDateGenerator();

        private Builder() {
        }

        public Request build() {
            // Date is put last, so it overrides any Date supplied through header() or headers();
            // RestSigner falls back to it when no expiry parameter is present.
            headers.put("Date", dateGenerator.getCurrentDate());
            return new Request(this);
        }

        public Request.Builder scheme(Scheme scheme) {
            this.scheme = scheme;
            return this;
        }

        public Request.Builder endpoint(final String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Request.Builder bucket(final String bucket) {
            this.bucket = bucket;
            return this;
        }

        public Request.Builder key(final String key) {
            this.key = key;
            return this;
        }

        public Request.Builder subResource(String name) {
            // Stores the name with a null value, unlike parameter(), which drops nulls; if the
            // name is a known sub-resource, RestSigner signs it as the bare name, e.g. "acl".
            this.parameters.put(name, null);
            return this;
        }

        public Request.Builder parameter(final String name, final String value) {
            Preconditions.checkNotNull(name);
            if (value != null) {
                parameters.put(name, value);
            }
            return this;
        }

        public Request.Builder parameters(final Map<String, String> parameters) {
            Preconditions.checkNotNull(parameters);
            // putAll copies entries as given, including null values, and overwrites earlier ones
            // with the same name.
            this.parameters.putAll(parameters);
            return this;
        }

        public Request.Builder header(final String name, final String value) {
            Preconditions.checkNotNull(name);
            if (value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public Request.Builder headers(final Map<String, String> headers) {
            Preconditions.checkNotNull(headers);
            this.headers.putAll(headers);
            return this;
        }

        public Request.Builder method(final HttpMethod method) {
            this.method = method;
            return this;
        }

        public Request.Builder entity(HttpEntity entity) {
            this.entity = entity;
            return this;
        }

        public Map<String, String> getHeaders() {
            // Returns the live mutable map, so callers can add or inspect entries before build().
            return headers;
        }

        public HttpEntity getEntity() {
            return entity;
        }

        public Map<String, String> getParameters() {
            return parameters;
        }

    }
}
