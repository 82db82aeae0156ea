/*
 * Shows picture cells for a received task by reusing DocumentItemRenderer and replacing two hooks.
 * register sends progress handlers to the receiving side's TaskCallback. loadImage chooses the
 * image source from the sub-task status: before status 2 it asks the sender's host for a thumbnail
 * cached under a per-sub-task key, and at status 2 it reads the saved file. onCellChanged reloads
 * a cell only when that cell is at status 2.
 */
package com.fc.share.ui.activity.transfermoment;

import android.os.Handler;
import android.widget.ImageView;

import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelTask;
import com.fc.share.data.thumbnail.ImageRequest;
import com.fc.share.transfer.socket.client.TaskCallback;
import com.fc.share.transfer.socket.client.TransferTaskManager;
import com.fc.share.util.FileUtils;

/**
 * 接收任务中的一行图片: 收完前向对方的 :2828 要缩略图，收完后显示保存的图片
 */
public class MusicItemRenderer extends DocumentItemRenderer {

    public MusicItemRenderer(TransferDoorListAdapter adapter, TransferDoorActivity activity) {
        super(adapter, activity);
    }

    @Override
    protected void register(ModelTask task, ModelCategoryItem item, Handler handler) {
        // If TransferTaskManager has no callback for this task and target, nothing is registered
        // and the cell gets no progress messages.
        TaskCallback callback = TransferTaskManager.getInstance().getTaskCallback(task.taskId, task.targetId);
        if (callback != null) {
            callback.registerSubTaskHandler(task.taskId, item.subTaskId, task.targetId, handler);
        }
    }

    @Override
    protected void loadImage(ModelTask task, ModelCategoryItem item, ImageView view) {
        ImageRequest request = new ImageRequest();
        request.fileType = 3;
        if (item.getStatus() == 2) {
            request.sourceType = 1;
            request.path = item.fileList.get(0).getSavePath();
        } else {
            request.sourceType = 3;
            request.host = task.serverIp;
            request.uri = item.fileList.get(0).url;
            // The key joins task id and sub-task id as strings, so task "100" with sub-task "3"
            // gives "1003"; the thumbnail's cache file name is built from the same key.
            request.key = task.taskId + item.subTaskId;
            request.thumbPath = FileUtils.getCacheDir() + "/" + FileUtils.getCacheFileName(request.key);
        }
        display(request, view);
    }

    @Override
    protected void onCellChanged(GridHolder holder, int col) {
        if (holder.items[col].getStatus() == 2) {
            loadImage(holder.task, holder.items[col], holder.photos[col]);
        }
    }
}
