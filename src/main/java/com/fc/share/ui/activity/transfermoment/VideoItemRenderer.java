/*
 * A received-task file row: it reuses PhotoItemRenderer's layout and progress display, but takes
 * progress from the receiving side's TaskCallback. At status 2 it shows the operate button that
 * the adapter sets up for the category and the saved file.
 */
package com.fc.share.ui.activity.transfermoment;

import android.os.Handler;
import android.view.View;

import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelTask;
import com.fc.share.transfer.socket.client.TaskCallback;
import com.fc.share.transfer.socket.client.TransferTaskManager;

/**
 * 接收任务中的一个文件(一行): 进度来自 TaskCallback，收完后按类型打开、安装、运行或播放
 */
public class VideoItemRenderer extends PhotoItemRenderer {

    public VideoItemRenderer(TransferDoorListAdapter adapter, TransferDoorActivity activity) {
        super(adapter, activity);
    }

    @Override
    protected void register(ModelTask task, ModelCategoryItem item, Handler handler) {
        // If there is no callback for the task and target, nothing is registered and the row shows
        // no live progress.
        TaskCallback callback = TransferTaskManager.getInstance().getTaskCallback(task.taskId, task.targetId);
        if (callback != null) {
            callback.registerSubTaskHandler(task.taskId, item.subTaskId, task.targetId, handler);
        }
    }

    @Override
    protected void bind(RowHolder holder) {
        // super.bind hides the operate button first, so a recycled row shows it only when its
        // current item is at status 2.
        super.bind(holder);
        if (holder.item.getStatus() == 2) {
            holder.operate.setVisibility(View.VISIBLE);
            // The button uses the first file's saved path, with an empty extra argument.
            adapter.updateOperateButton(holder.categoryType, holder.operate, holder.item.fileList.get(0).getSavePath(), "");
        }
    }
}
