/*
 * Sender-side registry of outgoing tasks, keyed by task id concatenated with receiver id. Each
 * sub-task also has a state and a start time, keyed by the further concatenated sub-task id. Every
 * lookup takes the instance monitor. updateSendingTask reads the states to tell FileSocketServer
 * whether a task finished or was cancelled. cancelTask asks it to stop the open sub-tasks, and
 * offersFile limits peer reads to files of registered tasks.
 */
package com.fc.share.task.manager;

import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.transfer.socket.FileSocketServer;

import java.util.HashMap;

/**
 * 发送方的任务和子任务状态: 0 等待 1 发送中 2 完成 3 取消 4 失败
 */
public class TransferStateManager {

    private static TransferStateManager instance;

    //key: taskId+receiverId
    private final HashMap<String, ModelTask> tasks = new HashMap<>();
    //key: taskId+receiverId+subTaskId
    private final HashMap<String, Integer> states = new HashMap<>();
    private final HashMap<String, Long> startTimes = new HashMap<>();

    public static synchronized TransferStateManager getInstance() {
        if (instance == null) {
            instance = new TransferStateManager();
        }
        return instance;
    }

    //登记一个发送任务, task.targetId 是接收者
    public synchronized void addTask(ModelTask task) {
        // Keys are plain concatenations with no separator, so callers' ids must not collide, e.g.
        // "12"+"3" and "1"+"23" both give "123". Registering the same pair again replaces the
        // earlier task.
        tasks.put(task.taskId + task.targetId, task);
    }

    public synchronized ModelTask getTaskInfo(String taskId, String receiverId) {
        return tasks.get(taskId + receiverId);
    }

    //同时记在任务的子任务上，不在屏幕上的行也有结果
    public synchronized void setSubTaskState(String taskId, String receiverId, String subTaskId, int state) {
        states.put(taskId + receiverId + subTaskId, state);
        // The state is kept in the map even when no registered sub-task matches; the item is
        // updated only when found.
        ModelCategoryItem item = findSubTask(taskId, receiverId, subTaskId);
        if (item != null) {
            item.setStatus(state);
        }
    }

    public synchronized int getSubTaskState(String taskId, String receiverId, String subTaskId) {
        Integer state = states.get(taskId + receiverId + subTaskId);
        // An unrecorded sub-task reads as 0 (waiting), so updateSendingTask and cancelTask treat
        // it as unfinished.
        return state == null ? 0 : state;
    }

    //子任务的大小，未登记的子任务返回 -1
    public synchronized long getSubTaskSize(String taskId, String receiverId, String subTaskId) {
        ModelCategoryItem item = findSubTask(taskId, receiverId, subTaskId);
        return item == null ? -1 : item.getTotalSize();
    }

    public synchronized void setSubTaskStartTime(String taskId, String receiverId, String subTaskId, long time) {
        startTimes.put(taskId + receiverId + subTaskId, time);
    }

    public synchronized long getSubTaskStartTime(String taskId, String receiverId, String subTaskId) {
        Long time = startTimes.get(taskId + receiverId + subTaskId);
        return time == null ? 0 : time;
    }

    //子任务是否发送这个文件: 对方只能读到任务里的文件
    public synchronized boolean offersFile(String taskId, String receiverId, String subTaskId, String url) {
        ModelCategoryItem item = findSubTask(taskId, receiverId, subTaskId);
        return item != null && holds(item, url);
    }

    //是否有发送任务发送这个文件(缩略图只给这些文件)
    public synchronized boolean offersFile(String url) {
        for (ModelTask task : tasks.values()) {
            for (ModelCategoryList cl : task.data.data) {
                for (ModelCategoryItem item : cl.dataList) {
                    if (holds(item, url)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean holds(ModelCategoryItem item, String url) {
        for (ModeFileInfor file : item.fileList) {
            // Exact string match on url.
            if (file.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    //子任务结束后调用: 全部结束时通知任务完成或取消
    public void updateSendingTask(String taskId, String receiverId) {
        // Stays true only if every sub-task is in state 3. E.g. states 3, 3, 4 leave it false and
        // lead to notifyFinished.
        boolean allCancelled = true;
        // States are scanned under the monitor, but FileSocketServer is notified only after the
        // lock is released.
        synchronized (this) {
            ModelTask task = tasks.get(taskId + receiverId);
            if (task == null) {
                return;
            }
            for (ModelCategoryList cl : task.data.data) {
                for (ModelCategoryItem item : cl.dataList) {
                    int state = getSubTaskState(taskId, receiverId, item.subTaskId);
                    // A waiting or sending sub-task means the task is not over, so nothing is
                    // notified yet.
                    if (state == 0 || state == 1) {
                        return;
                    }
                    allCancelled &= state == 3;
                }
            }
        }
        if (allCancelled) {
            FileSocketServer.getInstance().notifyCancelled(taskId, receiverId);
        } else {
            FileSocketServer.getInstance().notifyFinished(taskId, receiverId);
        }
    }

    //取消任务中未结束的子任务
    public void cancelTask(String taskId, String receiverId) {
        // Not synchronized as a whole: each lookup takes the lock briefly, so a state may change
        // between the check and the cancel call.
        ModelTask task = getTaskInfo(taskId, receiverId);
        if (task == null) {
            return;
        }
        for (ModelCategoryList cl : task.data.data) {
            for (ModelCategoryItem item : cl.dataList) {
                int state = getSubTaskState(taskId, receiverId, item.subTaskId);
                if (state == 0 || state == 1) {
                    FileSocketServer.getInstance().cancelTask(taskId, item.subTaskId, receiverId);
                }
            }
        }
    }

    /**
     * Only called from synchronized methods. Returns the first item with a matching subTaskId, or
     * null when the task or the item is unknown.
     */
    private ModelCategoryItem findSubTask(String taskId, String receiverId, String subTaskId) {
        ModelTask task = tasks.get(taskId + receiverId);
        if (task == null) {
            return null;
        }
        for (ModelCategoryList cl : task.data.data) {
            for (ModelCategoryItem item : cl.dataList) {
                if (item.subTaskId.equals(subTaskId)) {
                    return item;
                }
            }
        }
        return null;
    }
}
