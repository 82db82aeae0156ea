/*
 * Plain request data; receivedSize and position let a download restart partway through the file.
 */
package com.fc.share.data.model;

/**
 * 接收方请求下载（或续传）一个子任务时发给 :2727 的数据
 */
public class ModelResumeDownloadData {
    public String taskId;
    public String receiverId;
    public String subTaskId;
    public String url;
    //接收方已有的字节数
    public long receivedSize;
    //从文件的这个位置开始读
    public long position;
}
