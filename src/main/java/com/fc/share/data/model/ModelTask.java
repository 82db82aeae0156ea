/*
 * One transfer task: ids, sender address, type code and the category lists. It also counts
 * categories and the rows the list UI needs.
 */
package com.fc.share.data.model;

import java.util.List;

/**
 * 一次传输任务
 */
public class ModelTask {
    public String taskId;
    //发送方: 接收者的 id; 接收方: 发送者的 id
    public String targetId;
    //发送方的地址，接收方从这里下载
    public String serverIp;
    //9 接收的任务 10 文件就在 url 上
    public int type;
    public TaskData data;

    public static class TaskData {
        public List<ModelCategoryList> data;
    }

    public int fileTypeCount() {
        return data.data.size();
    }

    //列表中的行数: 多个分类时每类一行标题，图片每行 4 张，联系人一行
    public int getUIChildrenCount() {
        int count = 0;
        for (ModelCategoryList cl : data.data) {
            int size = cl.dataList.size();
            // For example, 10 pictures give (10+3)/4 = 3 rows, contacts always give 1 row, and 5
            // documents give 5 rows.
            count += cl.type == 3 ? (size + 3) / 4 : (cl.type == 6 ? 1 : size);
        }
        // With those three categories, 3 title rows are added, for 3+1+5+3 = 12 in all; a single
        // category gets no title row.
        if (data.data.size() > 1) {
            count += data.data.size();
        }
        return count;
    }
}
