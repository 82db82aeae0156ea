/*
 * One category of a task, with its subtasks; it computes subtask totals from file sizes and sums
 * them for the category.
 */
package com.fc.share.data.model;

import java.util.List;

/**
 * 任务中一个分类的文件: 1 文档 2 应用 3 图片 4 音乐 5 视频 6 联系人
 */
public class ModelCategoryList {
    public int type;
    public List<ModelCategoryItem> dataList;

    /**
     * Sums the stored item totals, so the result is 0 until setSubTaskSize has run.
     */
    public long getTypeTaskSize() {
        long size = 0;
        for (ModelCategoryItem item : dataList) {
            size += item.getTotalSize();
        }
        return size;
    }

    //由文件大小算出每个子任务的大小
    public void setSubTaskSize() {
        for (ModelCategoryItem item : dataList) {
            long size = 0;
            // For example, files of 100 and 250 bytes give the item a total of 350; an item with
            // an empty file list gets 0.
            for (ModeFileInfor file : item.fileList) {
                size += file.size;
            }
            item.setTotalSize(size);
        }
    }
}
