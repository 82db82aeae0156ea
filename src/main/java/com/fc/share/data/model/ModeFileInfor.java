/*
 * One file in a task: its name, the sender's path and its size, plus the save path the receiver
 * derives from the name.
 */
package com.fc.share.data.model;

import com.fc.share.util.FileUtils;

/**
 * 任务中的一个文件
 */
public class ModeFileInfor {
    public String name;
    //发送方的文件路径
    public String url;
    public long size;

    //接收方保存的位置: 存储根目录下按类型分的文件夹，用任务里的文件名
    public String getSavePath() {
        // The FileUtils.getFileName result is used twice: to choose the folder and as the file
        // name.
        return com.fc.share.ui.activity.RecvFileActivity.getSaveDir(FileUtils.getFileName(name)) + "/" + FileUtils.getFileName(name);
    }
}
