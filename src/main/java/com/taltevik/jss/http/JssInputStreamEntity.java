/*
 * Non-repeatable streaming HTTP entity over a caller's InputStream with a declared length. writeTo
 * copies the stream and throws EOFException when fewer bytes than declared arrive. A short source
 * then surfaces as an error instead of a silently truncated upload.
 */
package com.taltevik.jss.http;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class JssInputStreamEntity extends AbstractHttpEntity {

    private final InputStream content;
    private final long length;

    public JssInputStreamEntity(InputStream inputStream, long length) {
        this.content = inputStream;
        this.length = length;
    }

    @Override
    public boolean isRepeatable() {
        // The stream can be read only once, so a retried request cannot resend this body.
        return false;
    }

    @Override
    public long getContentLength() {
        return this.length;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return this.content;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        Preconditions.checkNotNull(outstream, "Output stream may not be null");

        // Copies until the stream ends, not just length bytes, so a longer stream writes all of
        // its bytes and still passes the check.
        long copyLength = ByteStreams.copy(this.content, outstream);

        if (copyLength < this.length) {
            throw new EOFException("Reached the end of stream,expect " + this.length + " bytes, actual " + copyLength
                    + " bytes");
        }
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

}
