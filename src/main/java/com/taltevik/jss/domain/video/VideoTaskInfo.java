/*
 * A transcoding task's id and status, returned by a single-task lookup or inside a
 * VideoListResult.
 */
package com.taltevik.jss.domain.video;

/**
 * A video transcoding task.
 */
public class VideoTaskInfo {

    private String taskId;
    /**
     * A plain string; no set of allowed values is checked here.
     */
    private String status;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
