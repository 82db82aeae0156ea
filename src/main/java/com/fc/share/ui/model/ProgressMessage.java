/*
 * Carries one progress update: the task, sub-task and receiver it belongs to, its state and the
 * amount transferred.
 */
package com.fc.share.ui.model;

/**
 * 发送方子任务的进度（what=12）
 */
public class ProgressMessage {
    public Object taskInfo;
    public int state;
    public long transferredSize;
    public String receiverId;
    public String taskId;
    public String subTaskId;
}
