package com.quanorio.jss.transfer.utils;

import com.google.common.util.concurrent.RateLimiter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the bandwidth of a stream: every read takes as many permits from the limiter as the
 * bytes it returns, so a limiter created with N permits per second passes about N bytes a second.
 */
public class InputStreamFlow extends FilterInputStream {

    private final RateLimiter rateLimiter;

    public InputStreamFlow(InputStream inputStream, RateLimiter rateLimiter) {
        super(inputStream);
        this.rateLimiter = rateLimiter;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            rateLimiter.acquire(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            rateLimiter.acquire(n);
        }
        return n;
    }
}
