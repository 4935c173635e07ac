/*
 * Pairs a bucket and key with response headers and a body stream. Header getters read the supplied
 * map by exact header name. toFile copies the stream into a file and then closes the stream, so
 * the body can be read only once; after toFile or close, the stream is closed.
 */
package com.taltevik.jss.domain;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.taltevik.jss.constant.JssHeaders;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 表示一个存储对象
 */
public class StorageObject implements Closeable {

    private Map<String, String> header = new HashMap<String, String>();
    private String bucket;
    private String key;
    private InputStream input;

    public StorageObject(String bucket, String key, Map<String, String> header, InputStream inputStream) {
        this.bucket = bucket;
        this.key = key;
        // Replaces the empty default map with the caller's map, used without copying; a null map
        // makes every header getter throw.
        this.header = header;
        this.input = inputStream;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getHeaders() {
        return header;
    }

    public String getContentType() {
        return this.header.get(JssHeaders.CONTENT_TYPE);
    }

    public String getLastModified() {
        return this.header.get(JssHeaders.LAST_MODIFIED);
    }

    /**
     * 该方法不建议使用
     */
    @Deprecated
    public String getETag() {
        return this.header.get(JssHeaders.ETAG);
    }

    public String getContentMd5() {
        // Prefers Content-MD5; otherwise it strips the first and last character of the ETag, so a
        // quoted abc gives abc, and a missing or empty ETag gives null.
        String md5 = this.header.get(JssHeaders.CONTENT_MD5);
        if (md5 != null) {
            return md5;
        }
        String etag = this.getETag();
        return Strings.isNullOrEmpty(etag) ? null : etag.substring(1, etag.length() - 1);
    }

    public long getContentLength() {
        final String header = this.header.get(JssHeaders.CONTENT_LENGTH);
        // A missing header reads as 0; a non-numeric value throws NumberFormatException.
        return header != null ? Long.valueOf(header) : 0;
    }

    public InputStream getInputStream() {
        return this.input;
    }

    public void close() {
        try {
            // A failure to close is ignored.
            input.close();
        } catch (IOException e) {
        }
    }

    public void toFile(File file) throws IOException {
        FileOutputStream out = null;
        // Only the wrapped raw stream is closed later, through close(); the buffer holds no
        // resource of its own.
        InputStream input = new BufferedInputStream(getInputStream());
        try {
            out = new FileOutputStream(file);
            ByteStreams.copy(input, out);
            out.flush();
            this.close();
        } finally {
            this.close();
            if (out != null)
                out.close();
        }
    }

    public void toFile(File file, boolean append) throws IOException {
        FileOutputStream out = null;
        InputStream input = new BufferedInputStream(getInputStream());
        try {
            // With append true, bytes go after the file's existing contents; false truncates the
            // file, as the one-argument form does.
            out = new FileOutputStream(file, append);
            ByteStreams.copy(input, out);
            out.flush();
        } finally {
            // The input is closed even when the copy fails, and before the output stream is
            // closed.
            this.close();
            if (out != null)
                out.close();
        }
    }
}
