/*
 * One subtask with its files and its mutable transfer state: status code, progress and total size.
 * The total is not derived here; ModelCategoryList.setSubTaskSize fills it from the file sizes.
 */
package com.fc.share.data.model;

import java.util.List;

/**
 * 一个子任务（一个文件）
 */
public class ModelCategoryItem {
    public String subTaskId;
    public List<ModeFileInfor> fileList;
    //0 等待 1 传输中 2 完成 3 取消 4 失败
    private int status;
    private long progress;
    private long totalSize;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
