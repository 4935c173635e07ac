/*
 * Holds a bucket's referer settings: the security-chain rule, a referer flag and two string forms
 * of the chain value. Every field starts as null and changes only through its setter.
 */
package com.taltevik.jss.domain.result;

import com.taltevik.jss.domain.acl.SecurityChainRule;

public class BucketReferResult {
    private SecurityChainRule securityChainRule;

    /**
     * Boxed Boolean, so it reads null until setIsRefer is called rather than defaulting to false.
     */
    private Boolean isRefer;

    private String securityChainValue;

    /**
     * Kept apart from securityChainValue; the two strings are set and read independently.
     */
    private String strSecurityChainValue;

    public SecurityChainRule getSecurityChainRule() {
        return securityChainRule;
    }

    public void setSecurityChainRule(
            SecurityChainRule securityChainRule) {
        this.securityChainRule = securityChainRule;
    }

    public Boolean getIsRefer() {
        return isRefer;
    }

    public void setIsRefer(Boolean isRefer) {
        this.isRefer = isRefer;
    }

    public String getSecurityChainValue() {
        return securityChainValue;
    }

    public void setSecurityChainValue(String securityChainValue) {
        this.securityChainValue = securityChainValue;
    }

    public String getStrSecurityChainValue() {
        return strSecurityChainValue;
    }

    public void setStrSecurityChainValue(String strSecurityChainValue) {
        this.strSecurityChainValue = strSecurityChainValue;
    }
}
