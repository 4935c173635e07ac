/*
 * Request to set a bucket's referer settings, holding a BucketReferer and a SecurityChainRule. The
 * constructors fill only the bucket name and referer. The rule is set through its setter alone, so
 * it stays null unless setSecurityChainRule is called.
 */
package com.taltevik.jss.domain.request;

import com.taltevik.jss.domain.acl.BucketReferer;
import com.taltevik.jss.domain.acl.SecurityChainRule;

/**
 * 为Bucket设置 referer 请求
 *
 */
public class SetBucketRefererRequest extends BaseRequest {
    private BucketReferer referer;
    
    /**
     * No constructor or with-method assigns this, unlike referer.
     */
    private SecurityChainRule securityChainRule;

    public SetBucketRefererRequest(String bucketName) {
        // Delegates with a null referer, to be filled later by setReferer or withReferer.
        this(bucketName, null);
    }

    public SetBucketRefererRequest(String bucketName, BucketReferer referer) {
        super(bucketName);
        this.referer = referer;
    }

    
    public BucketReferer getReferer() {
        return referer;
    }

    
    public void setReferer(BucketReferer referer) {
        this.referer = referer;
    }
    
    public SecurityChainRule getSecurityChainRule() {
        return securityChainRule;
    }

    public void setSecurityChainRule(SecurityChainRule securityChainRule) {
        this.securityChainRule = securityChainRule;
    }

    
    /**
     * Same effect as setReferer but returns this for chaining.
     */
    public SetBucketRefererRequest withReferer(BucketReferer referer) {
        this.setReferer(referer);
        return this;
    }
}
