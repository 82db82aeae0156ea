/*
 * Singleton whose cancelTask marks the task cancelled through the task.manager state manager, and
 * then cancels any live transfer callback for the same task and target.
 */
package com.fc.share.core.transfer;

import com.fc.share.transfer.socket.client.TaskCallback;
import com.fc.share.transfer.socket.client.TransferTaskManager;

/**
 * 同一个状态管理的另一个入口，由 task.manager.TransferStateManager 完成
 */
public class TransferStateManager {

    private static TransferStateManager instance;

    public static synchronized TransferStateManager getInstance() {
        if (instance == null) {
            instance = new TransferStateManager();
        }
        return instance;
    }

    //取消任务(发送或接收), reason 6: 用户取消
    public void cancelTask(String taskId, String targetId, int reason) {
        // The state is updated first; a task with no registered callback is only marked as
        // cancelled.
        com.fc.share.task.manager.TransferStateManager.getInstance().cancelTask(taskId, targetId);
        TaskCallback callback = TransferTaskManager.getInstance().getTaskCallback(taskId, targetId);
        if (callback != null) {
            callback.cancel();
        }
    }
}
