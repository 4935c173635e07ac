/*
 * Wraps the rule list that ReplicationRuleService.getReplicationRule returns; it stays null until
 * setRules or the field assigns it.
 */
package com.taltevik.jss.domain.result;

import com.taltevik.jss.domain.ReplicationRule;

import java.util.List;

public class GetReplicationRuleResult
{
    public List<ReplicationRule> rules;

    public List<ReplicationRule> getRules()
    {
        return rules;
    }

    public void setRules(List<ReplicationRule> rules)
    {
        this.rules = rules;
    }
}
