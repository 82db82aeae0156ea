/*
 * Runs a singleton TCP listener for file transfers. start spawns a thread that accepts
 * connections, wraps each in a FileSendTask, keeps it in clients while a cached thread pool runs
 * it, and removes it afterwards. Two Handler maps connect transfers to the UI: task handlers keyed
 * by taskId+receiverId get the finish and cancel messages, and sub-task handlers keyed by
 * taskId+subTaskId+receiverId get the progress messages FileSendTask posts. stop closes the
 * listener and clears the singleton, so the next getInstance builds a new server.
 */
package com.fc.share.transfer.socket;

import android.os.Handler;
import android.os.Message;

import com.fc.share.task.manager.TransferStateManager;
import com.fc.share.ui.model.ProgressMessage;
import com.fc.share.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//tcp通讯,用于文件传输
public class FileSocketServer implements Runnable {

    /**
     * Created lazily inside the synchronized getInstance and reset to null by stop.
     */
    private static FileSocketServer instance;

    private ServerSocket serverSocket;
    /**
     * Volatile so that stop, called from another thread, ends the accept loop.
     */
    private volatile boolean running;

    //等待连接的任务 key:taskId+receiverId
    private ConcurrentHashMap<String, Handler> handlersByKey = new ConcurrentHashMap<>();
    //等待传输的子任务 key:taskId+subTaskId+receiverId
    private ConcurrentHashMap<String, Handler> subTaskHandlers = new ConcurrentHashMap<>();

    /**
     * A plain ArrayList. Every access synchronizes on the list itself, because the accept thread,
     * the worker threads and cancelTask or stop callers all touch it.
     */
    private List<FileSendTask> clients = new ArrayList<>();
    private ExecutorService executor;

    //私有构造函数
    private FileSocketServer() {
        // Starts a new thread for each concurrent connection and reuses idle ones.
        this.executor = Executors.newCachedThreadPool();
        try {
            // If binding fails, serverSocket stays null and start returns without listening.
            serverSocket = new ServerSocket(2727);
            Logger.i("SocketFileServer", "创建文件服务器成功");
        } catch (IOException e) {
            Logger.e("SocketFileServer", "创建文件服务器失败");
            e.printStackTrace();
        }
    }

    //得到实例
    public static synchronized FileSocketServer getInstance() {

        if (instance == null) {
            instance = new FileSocketServer();
        }
        return instance;
    }

    //通知任务被取消了
    public void notifyCancelled(String taskId, String receiverId) {
        Handler handler = getHandler(taskId, receiverId);
        if (handler != null) {
            Message msg = new Message();
            msg.what = 11;
            // The arg1 values 3 here and 2 in notifyFinished match the cancelled and finished
            // state codes used by FileSendTask.
            msg.arg1 = 3;
            msg.obj = taskId+receiverId;
            handler.sendMessage(msg);
        }
    }

    //注册任务的handler
    public void registerHandler(String taskId, String receiverId, Handler handler) {
        // A later registration for the same task and receiver replaces the earlier handler.
        handlersByKey.put(taskId+receiverId, handler);
    }

    //取消子任务
    public synchronized void cancelTask(String taskId,String subTaskId, String receiverId) {
        // The synchronized method serializes cancels. The clients lock is held only while
        // searching for the task.
        boolean taskIsDoing=false;
        //连接状态的文件发送
        synchronized (clients) {
            for (FileSendTask task : clients) {
                // A task that has not parsed its request yet has an empty key and never matches,
                // so it falls through to the branch below.
                if (task.getKey().equals(taskId+subTaskId+receiverId)) {
                    task.cancel();
                    taskIsDoing=true;
                    break;
                }
            }
        }

        //没有处于刚好连接状态
        if(!taskIsDoing){
            // No live connection matched, so the cancelled state is written directly, where
            // FileSendTask.notifyState picks it up, and the UI gets a progress message with size
            // 0.
            TransferStateManager.getInstance().setSubTaskState(taskId,receiverId,subTaskId, 3);
            //更新正在发送的任务信息
            TransferStateManager.getInstance().updateSendingTask(taskId, receiverId);
            Handler handler=getSubTaskHandler(taskId,subTaskId,receiverId);
            if (handler != null) {
                Message msg = new Message();
                msg.what = 12;
                ProgressMessage progressMsg=new ProgressMessage();
                progressMsg.taskInfo = TransferStateManager.getInstance().getTaskInfo(taskId,receiverId);
                progressMsg.state = 3;
                progressMsg.transferredSize = 0;
                progressMsg.receiverId = receiverId;
                progressMsg.taskId = taskId;
                progressMsg.subTaskId=subTaskId;
                msg.obj = progressMsg;
                handler.sendMessage(msg);
            }
        }
    }

    //注册文件的handler,用于进度通知
    public void registerSubTaskHandler(String taskId, String subTaskId, String receiverId, Handler handler) {
        subTaskHandlers.put(taskId+subTaskId+receiverId, handler);
    }

    //得到指定发送者的文件的handler
    public Handler getSubTaskHandler(String taskId,String subTaskId, String receiverId) {
        return subTaskHandlers.get(taskId+subTaskId+receiverId);
    }

    //启动文件服务器
    public void start() {
        // Does nothing if the socket could not be created. running is set before the thread
        // starts, so a repeated call does not start a second loop.
        if (serverSocket == null) {
            return;
        }
        if (!running) {
            Thread thread = new Thread(this);
            running = true;
            thread.start();
        }
    }

    //发送任务已完成
    public void notifyFinished(String taskId, String receiverId) {
        Handler handler = getHandler(taskId, receiverId);
        if (handler != null) {
            Message msg = new Message();
            msg.what = 11;
            msg.arg1 = 2;
            msg.obj = taskId+receiverId;
            handler.sendMessage(msg);
        }

    }

    //通过sender得到它的handler
    public Handler getHandler(String taskId, String receiverId) {
        return handlersByKey.get(taskId+receiverId);
    }

    //关闭服务
    public void stop() {
        // running is cleared before the socket closes, so the accept that the close interrupts
        // leads the loop to exit.
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        synchronized (clients) {
            for (FileSendTask client : clients) {
                client.cancelIfConnected();
            }
            // Clearing the list means later removals by finishing workers find nothing, which is
            // harmless.
            clients.clear();
        }
        instance = null;
    }

    @Override
    public void run () {
        while (running) {
            try {
                Logger.i("SocketFileServer", "开始监听文件客户端的请求");
                // Blocks until a client connects or the server socket is closed.
                final Socket socket = serverSocket.accept();
                Logger.i("SocketFileServer", "one file client is connected");
                FileSendTask sendFileTask = new FileSendTask(socket);
                synchronized (clients) {
                    clients.add(sendFileTask);
                }
                //结束的任务移出列表，取消时只找到正在发送的那个
                executor.execute(() -> {
                    sendFileTask.run();
                    synchronized (clients) {
                        clients.remove(sendFileTask);
                    }
                });
            } catch (IOException e) {
                // Accept failures, including the one caused by stop closing the socket, are
                // logged, and the loop checks running again.
                e.printStackTrace();
            }
        }
    }

}
