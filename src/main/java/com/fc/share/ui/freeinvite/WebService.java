/*
 * Binds a server socket on FileUtils.WEB_PORT the first time the service starts, and an accept
 * thread gives each connection its own thread. Each connection gets one response, chosen by the
 * request path: an HTML page naming the app and its package size, the installed package file as an
 * attachment, or a 404. The socket is then closed. A failed bind leaves serverSocket null, so a
 * later start tries again. onDestroy closes the socket, which ends the accept loop.
 */
package com.fc.share.ui.freeinvite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fc.share.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The free web invite's HTTP server: on FileUtils.WEB_PORT (the port of getWebAddress()), "/" answers a page
 * linking this app's package file and that link streams it, so a phone on the hotspot can install
 * the app from a browser. Started once; stopped with the service.
 */
public class WebService extends Service {
    /**
     * The only path besides / that gets a real answer; the page links to it.
     */
    private static final String APK_PATH = "/app.apk";

    private ServerSocket serverSocket;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands reuse the running socket; only the first one binds.
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket();
                // Set before bind so the port can be bound again right after an earlier socket on
                // it has closed.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(FileUtils.WEB_PORT));
                // Captured so the thread keeps this socket even after closeServer nulls the field.
                final ServerSocket socket = serverSocket;
                new Thread("WebService") {
                    @Override
                    public void run() {
                        accept(socket);
                    }
                }.start();
            } catch (IOException e) {
                // Leaves serverSocket null, so the next start command tries to bind again.
                closeServer();
            }
        }
        // If the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeServer();
        super.onDestroy();
    }

    private void closeServer() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        serverSocket = null;
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread("WebService-client") {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }.start();
            } catch (IOException e) {
                // A closed socket makes accept throw, and that ends the loop.
                return;
            }
        }
    }

    private void serve(Socket client) {
        // try-with-resources closes the connection after its single response.
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            // A request line such as GET / HTTP/1.1 splits into method, path and version; an empty
            // stream gives no path and therefore a 404.
            String[] request = line == null ? new String[0] : line.split(" ");
            // Headers are read and dropped only to reach the blank line that ends the request
            // head.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            OutputStream out = s.getOutputStream();
            String path = request.length > 1 ? request[1] : "";
            // The installed package file of this app; its length goes into both the page and the
            // download headers.
            File apk = new File(getApplicationInfo().sourceDir);
            // Paths are compared exactly, so /?x or /app.apk?x gets the 404.
            if ("/".equals(path)) {
                String name = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
                byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + name + "</title></head>"
                        + "<body><h3>" + name + "</h3><p><a href=\"" + APK_PATH + "\">" + name + " (" + FileUtils.formatFileSize(apk.length())
                        + ")</a></p></body></html>").getBytes(StandardCharsets.UTF_8);
                header(out, "200 OK", "text/html; charset=utf-8", page.length, null);
                out.write(page);
            } else if (APK_PATH.equals(path) && apk.isFile()) {
                // Sent as an attachment named after the package, so a browser saves it rather than
                // showing it.
                header(out, "200 OK", "application/vnd.android.package-archive", apk.length(), getPackageName() + ".apk");
                try (InputStream file = new FileInputStream(apk)) {
                    byte[] buf = new byte[64 * 1024];
                    // Streams 64 KB chunks straight to the socket; Content-Length was already sent
                    // from apk.length().
                    for (int n; (n = file.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
            } else {
                header(out, "404 Not Found", "text/plain", 0, null);
            }
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the status line and headers ending with Connection: close; a null fileName omits
     * Content-Disposition.
     */
    private static void header(OutputStream out, String status, String type, long length, String fileName) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + (fileName == null ? "" : "\r\nContent-Disposition: attachment; filename=\"" + fileName + "\"")
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }
}
