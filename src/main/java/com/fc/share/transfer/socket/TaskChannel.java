/*
 * A session of line-delimited JSON over one TCP connection. listen makes the receiver accept
 * exactly one connection on the task port, and connect makes the sender dial the peer with
 * retries. The background thread in run sets up the socket and publishes it under the monitor to
 * release queued writers. It then parses each received line and posts it to the listener on the
 * main thread. send queues writes on a single thread that waits for the socket. When reading ends
 * for any reason, the channel closes itself and posts onClosed.
 */
package com.fc.share.transfer.socket;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.fc.share.util.Logger;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务的交接: 发送方连到接收方的这个端口，交给它一个任务，之后双方在同一连接上互发任务状态。
 * 每条消息是一行 JSON:
 * {"cmd":"task","receiverId":..,"task":{ModelTask}} 发送方到接收方
 * {"cmd":"status","taskId":..,"status":"6","extra":..} 双向
 * {"cmd":"subStatus","taskId":..,"subTaskId":..,"status":..,"progress":..} 双向
 * 连接断开即会话结束。
 */
public class TaskChannel implements Runnable {

    public interface Listener {
        //在主线程回调
        void onMessage(TaskChannel channel, JSONObject message);

        void onClosed(TaskChannel channel);
    }

    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private ServerSocket serverSocket;
    /**
     * Set only by connect. run picks the side from serverSocket, not from this field.
     */
    private Context context;
    private volatile Socket socket;
    private volatile boolean closed;

    private TaskChannel(Listener listener) {
        this.listener = listener;
    }

    //交接端口: 系统属性 fc.share.taskPort，默认 2929
    public static int getPort() {
        // Integer.getInteger reads a JVM system property and falls back to 2929 when it is absent
        // or not a number.
        return Integer.getInteger("fc.share.taskPort", 2929);
    }

    //对方(接收方)的地址: 系统属性 fc.share.peerHost，否则是所连热点的网关，都没有时是本机
    public static String getPeerHost(Context context) {
        String host = System.getProperty("fc.share.peerHost");
        if (host != null) {
            return host;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        // A gateway of 0 means none is known, so the loopback address is used.
        if (dhcp != null && dhcp.gateway != 0) {
            int ip = dhcp.gateway;
            // DhcpInfo keeps the first octet in the lowest byte, and each mask keeps an octet in
            // 0..255 even for a negative int. E.g. 0x0101A8C0 prints as 192.168.1.1.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }
        return "127.0.0.1";
    }

    //接收方: 等待一个发送方连接
    public static TaskChannel listen(Listener listener) throws IOException {
        TaskChannel channel = new TaskChannel(listener);
        // Binding here means a busy port throws to the caller instead of failing on the thread.
        channel.serverSocket = new ServerSocket(getPort());
        new Thread(channel).start();
        return channel;
    }

    //发送方: 连到接收方(刚加入对方热点时连接还没建好，重试几次)
    public static TaskChannel connect(Context context, Listener listener) {
        TaskChannel channel = new TaskChannel(listener);
        channel.context = context.getApplicationContext();
        new Thread(channel).start();
        return channel;
    }

    //对方的地址
    public String getPeerIp() {
        Socket s = socket;
        return s == null ? null : s.getInetAddress().getHostAddress();
    }

    //发一条消息(在连接建立后按顺序发出); 关闭后(如界面已销毁时才到的进度)不再发送
    public synchronized void send(final JSONObject message) {
        if (closed) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (TaskChannel.this) {
                        // Queued writes block here until run publishes the socket or close wakes
                        // them. The loop re-checks after every wakeup.
                        while (socket == null && !closed) {
                            TaskChannel.this.wait();
                        }
                    }
                    if (closed) {
                        return;
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write((message.toString() + "\n").getBytes("utf-8"));
                    out.flush();
                } catch (Exception e) {
                    Logger.e("TaskChannel", "发送失败 " + e);
                }
            }
        });
    }

    /**
     * Called by the owner and again by run when the session ends. Closing the sockets makes a
     * blocked accept or readLine in run throw, so run ends and posts onClosed.
     */
    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        closeQuietly(serverSocket);
        closeQuietly(socket);
        writer.shutdown();
    }

    @Override
    public void run() {
        try {
            Socket s;
            if (serverSocket != null) {
                s = serverSocket.accept();
                // Only one sender is accepted; the listening socket is closed right after.
                closeQuietly(serverSocket);
            } else {
                s = null;
                // Up to ten attempts, each with an 8 second connect timeout and a one second pause
                // after a failure. The tenth failure, or any failure after close, is rethrown.
                for (int i = 0; s == null; i++) {
                    try {
                        s = new Socket();
                        s.connect(new InetSocketAddress(getPeerHost(context), getPort()), 8000);
                    } catch (IOException e) {
                        s = null;
                        if (i == 9 || closed) {
                            throw e;
                        }
                        Thread.sleep(1000);
                    }
                }
            }
            synchronized (this) {
                socket = s;
                notifyAll();
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "utf-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // A line that is not valid JSON throws here and ends the whole session.
                final JSONObject message = new JSONObject(line);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(TaskChannel.this, message);
                    }
                });
            }
        } catch (Exception e) {
            Logger.e("TaskChannel", "连接结束 " + e);
        }
        // Runs after both a normal end and an exception, so writers still waiting for the socket
        // are released.
        close();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onClosed(TaskChannel.this);
            }
        });
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
