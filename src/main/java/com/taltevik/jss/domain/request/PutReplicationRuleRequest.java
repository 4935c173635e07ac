/*
 * Describes a replication rule to create, from a source bucket and region to a target bucket and
 * region, with an integer history flag. ReplicationRuleService.createReplicationRule serializes
 * the whole object to JSON through its getters.
 */
package com.taltevik.jss.domain.request;

import java.util.UUID;

public class PutReplicationRuleRequest extends BaseRequest
{
    /**
     * Field initializers run before this body, so ruleId's empty default is replaced by a UUID
     * with its four hyphens removed, leaving 32 hex characters.
     */
    public PutReplicationRuleRequest()
    {
        this.ruleId = UUID.randomUUID().toString().replaceAll("-", "");
    }

    public String getRuleId()
    {
        return ruleId;
    }

    public void setRuleId(String ruleId)
    {
        this.ruleId = ruleId;
    }

    public String getTargetBucketName()
    {
        return targetBucketName;
    }

    public void setTargetBucketName(String targetBucketName)
    {
        this.targetBucketName = targetBucketName;
    }

    public String getTargetBucketRegion()
    {
        return targetBucketRegion;
    }

    public void setTargetBucketRegion(String targetBucketRegion)
    {
        this.targetBucketRegion = targetBucketRegion;
    }

    public int getEnableHisObjectReplication()
    {
        return enableHisObjectReplication;
    }

    public void setEnableHisObjectReplication(int enableHisObjectReplication)
    {
        this.enableHisObjectReplication = enableHisObjectReplication;
    }

    public String getSourceBucketRegion()
    {
        return sourceBucketRegion;
    }

    public void setSourceBucketRegion(String sourceBucketRegion)
    {
        this.sourceBucketRegion = sourceBucketRegion;
    }

    public String getSourceBucketName()
    {
        return sourceBucketName;
    }

    public void setSourceBucketName(String sourceBucketName)
    {
        this.sourceBucketName = sourceBucketName;
    }

    private String ruleId = "";

    private String sourceBucketRegion;

    private String sourceBucketName;

    private String targetBucketRegion;

    private String targetBucketName;

    /**
     * Zero unless set; the value goes into the JSON unchanged.
     */
    private int enableHisObjectReplication = 0;

}
