/*
 * Result of a video processing task holding a persistent id and an MD5, both null until set.
 */
package com.taltevik.jss.domain.result;

/**
 * 视频处理任务执行结果
 *
 */
public class VideoTaskResult {

    /**
     * Filled only through setPersistentId.
     */
    private String persistentId;

    /** 存储对象的 MD5 */
    private String md5;

    public String getPersistentId() {
        return persistentId;
    }

    
    public void setPersistentId(String persistentId) {
        this.persistentId = persistentId;
    }

    
    public String getMd5() {
        return md5;
    }

    
    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
