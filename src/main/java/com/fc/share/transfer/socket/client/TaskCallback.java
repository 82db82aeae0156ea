/*
 * Receiver-side worker for one task. run walks the sub-tasks in order and skips completed ones.
 * For each of the rest it opens a new connection to the sender's port 2727 and sends a JSON
 * request with the bytes already on disk as the offset. Whatever arrives is appended to the save
 * file. The final state comes from the file length against the expected size. It is sent to the
 * Handler registered for the sub-task and stored through TransferDataStore.
 */
package com.fc.share.transfer.socket.client;

import android.os.Handler;
import android.os.Message;

import com.fc.share.data.TransferDataStore;
import com.fc.share.data.model.ModeFileInfor;
import com.fc.share.data.model.ModelCategoryItem;
import com.fc.share.data.model.ModelCategoryList;
import com.fc.share.data.model.ModelTask;
import com.fc.share.ui.event.TransferProgressEvent;
import com.fc.share.util.FileUtils;
import com.fc.share.util.Logger;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 接收一个任务: 对每个子任务向发送方的 :2727 发出 FileSendTask 读的请求，
 * 从同一文件上次没收完留下的字节续传，进度以 what=12 / TransferProgressEvent 通知
 */
public class TaskCallback implements Runnable {

    private final ModelTask task;
    private final String receiverId;
    //key: taskId+subTaskId+targetId
    private final HashMap<String, Handler> handlers = new HashMap<>();
    /**
     * Checked before each sub-task and before connecting. Once set, the remaining sub-tasks are
     * recorded as 3 without any connection.
     */
    private volatile boolean cancelled;
    /**
     * The socket of the current download, so cancel can close it from another thread.
     */
    private volatile Socket socket;

    TaskCallback(ModelTask task, String receiverId) {
        this.task = task;
        this.receiverId = receiverId;
    }

    public synchronized void registerSubTaskHandler(String taskId, String subTaskId, String targetId, Handler handler) {
        handlers.put(taskId + subTaskId + targetId, handler);
    }

    //取消: 断开当前下载，未完成的子任务记为取消
    public void cancel() {
        cancelled = true;
        Socket s = socket;
        if (s != null) {
            try {
                // Closing the socket makes the blocked read in download throw. That sub-task then
                // ends as 3, unless the file is already complete.
                s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //接收方保存的名字: 已被占用时换成 name(n)，除非那是同一发送者的这个文件上次没收完留下的部分(续传)
    public static void chooseSaveNames(ModelTask task) {
        List<ModelTask> history = TransferDataStore.getInstance().getHistory();
        Set<String> taken = new HashSet<>();
        for (ModelCategoryList cl : task.data.data) {
            for (ModelCategoryItem item : cl.dataList) {
                ModeFileInfor file = item.fileList.get(0);
                String name = FileUtils.getFileName(file.name);
                // Tries the current name, then numberedName with n = 1, 2 and so on. It stops at
                // the first name whose lower-cased path is new within this task and which either
                // has no file on disk or holds a resumable partial file. A path used earlier in
                // this task always forces the next number.
                for (int n = 1; !taken.add(file.getSavePath().toLowerCase(Locale.US))
                        || new File(file.getSavePath()).exists() && !isPartial(history, task.targetId, file); n++) {
                    file.name = FileUtils.numberedName(name, n);
                }
            }
        }
    }

    //保存位置上的文件比这个文件短，且是同一发送者(url 与大小相同)的接收任务没完成时留下的
    private static boolean isPartial(List<ModelTask> history, String senderId, ModeFileInfor file) {
        String path = file.getSavePath();
        // A file at least as long as expected is never treated as partial. A complete earlier copy
        // therefore gets a new name rather than being appended to.
        if (new File(path).length() >= file.size) {
            return false;
        }
        for (ModelTask old : history) {
            if (old.type != 9 || !senderId.equals(old.targetId)) {
                continue;
            }
            for (ModelCategoryList cl : old.data.data) {
                for (ModelCategoryItem item : cl.dataList) {
                    ModeFileInfor f = item.fileList.get(0);
                    // Resuming is allowed only for an entry that did not reach state 2 and has the
                    // same save path, url and size.
                    if (item.getStatus() != 2 && path.equals(f.getSavePath()) && file.url.equals(f.url) && file.size == f.size) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void run() {
        for (ModelCategoryList cl : task.data.data) {
            for (ModelCategoryItem item : cl.dataList) {
                if (item.getStatus() == 2) {
                    continue;
                }
                if (cancelled) {
                    finish(item, 3, item.getProgress());
                } else {
                    download(item);
                }
            }
        }
    }

    private void download(ModelCategoryItem item) {
        ModeFileInfor file = item.fileList.get(0);
        File saveFile = new File(file.getSavePath());
        saveFile.getParentFile().mkdirs();
        // The length on disk is the resume offset. File.length returns 0 for a missing file, so
        // the download then starts from the beginning.
        long received = saveFile.length();
        long startTime = System.currentTimeMillis();
        notifyState(item, 1, received);
        try {
            Socket s = new Socket();
            // Published before the check, so a cancel that arrives earlier is caught by the check,
            // and a later one closes this socket.
            socket = s;
            if (cancelled) {
                throw new java.io.IOException("cancelled");
            }
            s.connect(new InetSocketAddress(task.serverIp, 2727), 8000);
            JSONObject body = new JSONObject();
            body.put("taskId", task.taskId);
            body.put("receiverId", receiverId);
            body.put("subTaskId", item.subTaskId);
            body.put("url", file.url);
            body.put("receivedSize", received);
            body.put("position", received);
            OutputStream out = s.getOutputStream();
            out.write(new JSONObject().put("body", body).toString().getBytes("utf-8"));
            out.flush();
            InputStream in = s.getInputStream();
            // Append mode keeps the bytes of an earlier attempt in front of the resumed data.
            FileOutputStream fileOut = new FileOutputStream(saveFile, true);
            byte[] buffer = new byte[8192];
            // Progress is posted at most once per 100 ms, when the current time divided by 100
            // changes.
            long tenth = System.currentTimeMillis() / 100;
            int read;
            try {
                while ((read = in.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, read);
                    received += read;
                    if (System.currentTimeMillis() / 100 != tenth) {
                        tenth = System.currentTimeMillis() / 100;
                        notifyState(item, 1, received);
                    }
                }
            } finally {
                fileOut.close();
                s.close();
            }
        } catch (Exception e) {
            Logger.e("TaskCallback", file.url + " 接收中断 " + e);
        }
        // The state is judged from the file on disk, which counts bytes written before a failure.
        // E.g. total 1000 with 600 on disk gives 3 after a cancel and 4 otherwise.
        received = saveFile.length();
        int state = received == item.getTotalSize() ? 2 : (cancelled ? 3 : 4);
        // Speed is recorded only for completed downloads with elapsed time above zero, in seconds
        // and megabytes rounded to one decimal. E.g. 2500 ms and 5242880 bytes give 2.5 and 5.0.
        // Locale.US keeps the decimal point a dot, so Float.valueOf can parse the value back.
        if (state == 2 && System.currentTimeMillis() > startTime) {
            float costTime = Float.valueOf(String.format(Locale.US, "%.1f", (System.currentTimeMillis() - startTime) / 1000f));
            float size = Float.valueOf(String.format(Locale.US, "%.1f", received / (1024f * 1024f)));
            FileUtils.recordTransferSpeed(costTime, size);
        }
        finish(item, state, received);
    }

    private void finish(ModelCategoryItem item, int state, long received) {
        notifyState(item, state, received);
        TransferDataStore.getInstance().saveSubTaskResult(task.taskId, task.targetId, item.subTaskId, state, "");
    }

    private void notifyState(ModelCategoryItem item, int state, long progress) {
        // The item is updated even when no handler is registered, so a row shown later reads the
        // latest state.
        item.setStatus(state);
        item.setProgress(progress);
        Handler handler;
        synchronized (this) {
            handler = handlers.get(task.taskId + item.subTaskId + task.targetId);
        }
        if (handler != null) {
            TransferProgressEvent event = new TransferProgressEvent();
            event.taskId = task.taskId;
            event.subTaskId = item.subTaskId;
            event.targetId = task.targetId;
            event.status = state;
            event.progress = progress;
            Message msg = new Message();
            msg.what = 12;
            msg.obj = event;
            handler.sendMessage(msg);
        }
    }
}
