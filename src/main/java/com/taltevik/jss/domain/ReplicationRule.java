/*
 * Holds one replication rule as listed in GetReplicationRuleResult: source and target bucket with
 * their regions, timestamps kept as plain strings, and integer fields for history copying, status
 * and progress. Fields are public and also exposed through getters and setters, so either route
 * reads and writes the same state.
 */
package com.taltevik.jss.domain;

public class ReplicationRule
{
    public String id;

    public String sourceBucket;

    public String sourceRegion;

    public String targetBucket;

    public String targetRegion;

    /**
     * Time values are strings and are never parsed or compared here, so their format is whatever
     * the producer supplied.
     */
    public String createTime;

    public String newDataTime;

    public String startTime;

    public String endTime;

    public int copyHistory;

    /**
     * Integer status code; CopyStatus defines 1, 2 and 3, and its get method takes a byte, so this
     * value needs a cast before lookup.
     */
    public int copyStatus;

    /**
     * Progress has no getter or setter, so it is reached only through the public field and appears
     * in toString.
     */
    public int copyProgress;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getSourceBucket()
    {
        return sourceBucket;
    }

    public void setSourceBucket(String sourceBucket)
    {
        this.sourceBucket = sourceBucket;
    }

    public String getSourceRegion()
    {
        return sourceRegion;
    }

    public void setSourceRegion(String sourceRegion)
    {
        this.sourceRegion = sourceRegion;
    }

    public String getTargetBucket()
    {
        return targetBucket;
    }

    public void setTargetBucket(String targetBucket)
    {
        this.targetBucket = targetBucket;
    }

    public String getTargetRegion()
    {
        return targetRegion;
    }

    public void setTargetRegion(String targetRegion)
    {
        this.targetRegion = targetRegion;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }

    public String getNewDataTime()
    {
        return newDataTime;
    }

    public void setNewDataTime(String newDataTime)
    {
        this.newDataTime = newDataTime;
    }

    /**
     * Returns the raw int rather than a boolean, so callers decide which values count as set.
     */
    public int isCopyHistory()
    {
        return copyHistory;
    }

    public void setCopyHistory(int copyHistory)
    {
        this.copyHistory = copyHistory;
    }

    public int isCopyStatus()
    {
        return copyStatus;
    }

    public void setCopyStatus(int copyStatus)
    {
        this.copyStatus = copyStatus;
    }

    @Override
    public String toString()
    {
        return "ReplicationRule [id=" + id + ", sourceBucket=" + sourceBucket + ", sourceRegion=" + sourceRegion + ", targetBucket=" + targetBucket + ", targetRegion="
                + targetRegion + ", createTime=" + createTime + ", newDataTime=" + newDataTime + ", startTime=" + startTime + ", endTime=" + endTime + ", copyHistory="
                + copyHistory + ", copyStatus=" + copyStatus + ", copyProgress=" + copyProgress + "]";
    }

}
