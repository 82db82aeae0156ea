/*
 * Carries the task, subtask and target ids along with a status code and a progress value.
 */
package com.fc.share.ui.event;

/**
 * 接收方子任务的进度（what=12）
 */
public class TransferProgressEvent {
    public String taskId;
    public String subTaskId;
    public String targetId;
    public int status;
    public long progress;
}
