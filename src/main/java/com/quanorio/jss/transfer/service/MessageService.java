/*
 * Contract for handling one object, given its audit record, url, key and size, three Guava
 * RateLimiters and a Closuer named onComplete.
 */
package com.quanorio.jss.transfer.service;

import com.google.common.util.concurrent.RateLimiter;

public interface MessageService {

  public void onMessage(AuditLog auditLog, String url, String key, long objectSize, final RateLimiter qpsLimiter,
                        final RateLimiter getMethodPSLimiter, final RateLimiter putMethodPSLimiter, Closuer onComplete);
}
