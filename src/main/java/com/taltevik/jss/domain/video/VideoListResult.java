package com.taltevik.jss.domain.video;

import java.util.List;

/**
 * The video transcoding tasks that match a query.
 */
public class VideoListResult {

    private List<VideoTaskInfo> tasks;

    public List<VideoTaskInfo> getTasks() {
        return tasks;
    }

    public void setTasks(List<VideoTaskInfo> tasks) {
        this.tasks = tasks;
    }
}
