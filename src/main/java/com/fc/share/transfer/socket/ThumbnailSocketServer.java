/*
 * Singleton TCP server on port 2828. It accepts connections on its own thread and hands each one
 * to a ThumbnailSendTask on a cached thread pool. If binding fails in the constructor,
 * serverSocket stays null and start does nothing.
 */
package com.fc.share.transfer.socket;

import com.fc.share.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//tcp通讯,用于向对方发送缩略图 (:2828)
public class ThumbnailSocketServer implements Runnable {

    private static ThumbnailSocketServer instance;

    private ServerSocket serverSocket;
    private volatile boolean running;
    private ExecutorService executor = Executors.newCachedThreadPool();

    private ThumbnailSocketServer() {
        try {
            serverSocket = new ServerSocket(2828);
        } catch (IOException e) {
            Logger.e("ThumbnailSocketServer", "创建缩略图服务器失败");
        }
    }

    public static synchronized ThumbnailSocketServer getInstance() {
        if (instance == null) {
            instance = new ThumbnailSocketServer();
        }
        return instance;
    }

    public void start() {
        if (serverSocket != null && !running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void stop() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clearing the instance lets the next getInstance build a new server and bind the port
        // again.
        instance = null;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(new ThumbnailSendTask(socket));
            } catch (IOException e) {
                // stop clears running and then closes the socket, so accept throws here and the
                // loop exits on its next check.
                e.printStackTrace();
            }
        }
    }
}
