package com.taltevik.jss.domain.video;

/**
 * The conditions of a video task search; a null condition is not sent.
 */
public class VideoTaskQuery {

    private String bucket;
    private String status;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
