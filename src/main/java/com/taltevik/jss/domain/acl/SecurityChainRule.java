/*
 * Maps each security-chain rule to a fixed integer code and a display text, and get(int) turns a
 * code back into its rule.
 */
package com.taltevik.jss.domain.acl;

public enum SecurityChainRule {

    WHITELIST(0, "域名白名单"),
    BLACKLIST(1, "域名黑名单");

    private int value;

    private String text;

    private SecurityChainRule(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Scans all constants in declaration order; codes other than 0 or 1 throw
     * IllegalArgumentException instead of returning null.
     */
    public static SecurityChainRule get(int value) {
        for (SecurityChainRule rule : SecurityChainRule.values()) {
            if (rule.getValue() == value) {
                return rule;
            }
        }
        throw new IllegalArgumentException("unknown value:" + value);
    }

}
