/*
 * Caps how long an idle pooled connection is kept. The server's Keep-Alive timeout is honoured
 * only when it is positive and shorter than the configured maximum.
 */
package com.taltevik.jss.http;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

public class SdkConnectionKeepAliveStrategy implements ConnectionKeepAliveStrategy {

    private final long maxIdleTime;
    private final DefaultConnectionKeepAliveStrategy defaultConnectionKeepAliveStrategy;

    public SdkConnectionKeepAliveStrategy(long maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
        this.defaultConnectionKeepAliveStrategy = new DefaultConnectionKeepAliveStrategy();
    }

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        long duration = defaultConnectionKeepAliveStrategy.getKeepAliveDuration(response, context);

        // The default strategy returns -1 when no timeout is advertised, and that or any longer
        // value falls back to maxIdleTime. Example with a 60000 ms cap: timeout=5 gives 5000, and
        // no header gives 60000.
        if (0 < duration && duration < maxIdleTime) {
            return duration;
        }
        return maxIdleTime;
    }

}
