package com.taltevik.jss.support;

import org.joda.time.DateTime;

/**
 * An upload token rule: its id is the number of seconds a token stays valid.
 */
public class SignRules {

    private final int ruleId;

    public SignRules(int ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * The time at which a token made now expires.
     */
    public DateTime getExpress() {
        return new DateTime().plusSeconds(ruleId);
    }
}
