/*
 * Keeps one process-wide registry of receive tasks. startTask builds a TaskCallback, files it
 * under taskId + targetId and runs it on its own thread, and getTaskCallback later finds it by the
 * same two ids. Both methods lock the manager, so a registration and a lookup never interleave.
 */
package com.fc.share.transfer.socket.client;

import com.fc.share.data.model.ModelTask;

import java.util.HashMap;

/**
 * 接收方的任务: 每个任务一个 TaskCallback，逐个从发送方的 :2727 下载子任务
 */
public class TransferTaskManager {

    private static TransferTaskManager instance;

    //key: taskId+targetId
    private final HashMap<String, TaskCallback> callbacks = new HashMap<>();

    /**
     * Synchronized on the class, so two threads making the first call at the same time still
     * create a single instance.
     */
    public static synchronized TransferTaskManager getInstance() {
        if (instance == null) {
            instance = new TransferTaskManager();
        }
        return instance;
    }

    //开始接收一个任务; task.targetId 是发送者, receiverId 是发送方称呼本机的 id
    public synchronized TaskCallback startTask(ModelTask task, String receiverId) {
        TaskCallback callback = new TaskCallback(task, receiverId);
        // A second start under the same key replaces this entry; the earlier callback's thread is
        // not stopped here.
        callbacks.put(task.taskId + task.targetId, callback);
        // The thread starts after the put, so the entry is already in the map by the time the
        // callback runs.
        new Thread(callback).start();
        return callback;
    }

    public synchronized TaskCallback getTaskCallback(String taskId, String targetId) {
        // Returns null when no task was started under these ids.
        return callbacks.get(taskId + targetId);
    }
}
