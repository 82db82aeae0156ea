/*
 * Runs a single-instance HTTP server for browser uploads. An accept thread starts one thread per
 * connection, and each connection is served by a Request. The Request parses the head out of a
 * sliding buffer, then streams the first multipart file part to disk until its boundary. Worker
 * threads never touch items or the listener directly: post hands each add, change or removal to
 * the main looper, which changes the list and then notifies. A TransferItem's state is the only
 * signal back: setting it to 3 makes the worker's next read throw, and the partial file is
 * deleted. start must come before any upload; stop ends the accept loop.
 */
package com.fc.share.ui.activity.webtransfer;

import android.os.Handler;
import android.os.Looper;

import com.fc.share.ui.activity.RecvFileActivity;
import com.fc.share.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The web share's HTTP side: GET serves a page with an upload form, a multipart POST saves the
 * file under the storage root in the folder of its type. Each upload is a TransferItem; changes
 * reach the listener on the main thread.
 */
public class WebRecvServer {
    public interface Listener {
        void onItemAdded(TransferItem item);

        void onItemChanged(TransferItem item);

        void onItemRemoved(TransferItem item);
    }

    /**
     * The blank line that ends both an HTTP head and a multipart part head; readHead searches for
     * it.
     */
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};
    /**
     * Four %s slots filled by reply: the title, the heading, the button text and the line naming
     * the last received file.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>%s</title></head><body>"
            + "<h3>%s</h3><form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">"
            + "<input type=\"file\" name=\"file\"> <input type=\"submit\" value=\"%s\"></form><p>%s</p></body></html>";
    private static WebRecvServer instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Grows for the life of the process; an item leaves it only when its upload fails or is
     * cancelled.
     */
    private final List<TransferItem> items = new ArrayList<>();
    private ServerSocket serverSocket;
    private Listener listener;
    /**
     * Numbers uploads so two files with the same name still get distinct keys, e.g. 1/a.txt and
     * 2/a.txt.
     */
    private int count;

    /**
     * Synchronized so two first callers can't each create a server.
     */
    public static synchronized WebRecvServer getInstance() {
        if (instance == null) {
            instance = new WebRecvServer();
        }
        return instance;
    }

    /** Listens on port (0 picks a free one) once; returns the port or -1. */
    public synchronized int start(int port) {
        // A second call while running binds nothing and returns the current port, whatever port is
        // asked for.
        if (serverSocket == null) {
            try {
                final ServerSocket ss = new ServerSocket(port);
                // The thread keeps its own reference ss, so after stop() nulls the field the loop
                // still sees the closed socket and ends.
                serverSocket = ss;
                new Thread("web-recv") {
                    public void run() {
                        while (!ss.isClosed()) {
                            try {
                                final Socket socket = ss.accept();
                                // A connection that stop() raced with is not served.
                                if (ss.isClosed()) {
                                    socket.close();
                                    break;
                                }
                                // One thread per connection, so a slow upload doesn't hold up the
                                // next accept.
                                new Thread() {
                                    public void run() {
                                        handle(socket);
                                    }
                                }.start();
                            } catch (IOException e) {
                                // closed by stop()
                            }
                        }
                    }
                }.start();
            } catch (IOException e) {
                // A bind failure, e.g. the port already in use, leaves serverSocket null so a
                // later call can try again.
                return -1;
            }
        }
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            // Nulled so a later start binds a fresh socket; the items list is kept.
            serverSocket = null;
        }
    }

    /** Every upload of this run; read and changed on the main thread only. */
    public List<TransferItem> getItems() {
        return items;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * what is 0 for add, 1 for change and 2 for removal. The list changes before the listener is
     * told, so getItems already reflects the event when it fires.
     */
    private void post(final int what, final TransferItem item) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (what == 0) {
                    items.add(item);
                } else if (what == 2) {
                    items.remove(item);
                }
                // With no screen listening the list still updates, so a screen opened later sees
                // every item.
                if (listener != null) {
                    if (what == 0) listener.onItemAdded(item);
                    else if (what == 1) listener.onItemChanged(item);
                    else listener.onItemRemoved(item);
                }
            }
        });
    }

    private void handle(Socket socket) {
        try {
            // Reads time out every 500 ms so more() can re-check the cancel flag even while the
            // browser sends nothing.
            socket.setSoTimeout(500);
            new Request(socket).serve();
        } catch (IOException e) {
            // the peer went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Per-connection parse state: buf[start, end) holds bytes read but not yet used, and callers
     * advance start as they consume them.
     */
    private class Request {
        final Socket socket;
        final InputStream in;
        final byte[] buf = new byte[64 * 1024];
        int start, end;
        /**
         * Body bytes still to come from the socket. It stays unlimited until Content-Length is
         * known, so the request head can be read first.
         */
        long left = Long.MAX_VALUE;
        /**
         * Set once receive starts, so more() can see a cancel.
         */
        TransferItem item;

        Request(Socket socket) throws IOException {
            this.socket = socket;
            in = socket.getInputStream();
        }

        /** Reads more bytes into buf, at most left; false at the end of the body. */
        boolean more() throws IOException {
            if (left <= 0) return false;
            // When the buffer is full, the unread bytes are shifted to the front. If nothing has
            // been consumed yet, the head alone exceeds 64 KB.
            if (end == buf.length) {
                if (start == 0) throw new IOException("header too long");
                System.arraycopy(buf, start, buf, 0, end - start);
                end -= start;
                start = 0;
            }
            while (true) {
                if (item != null && item.state == 3) throw new IOException("cancelled");
                try {
                    // Never reads past the body's end. The min is at most the free space, so the
                    // int cast is exact.
                    int n = in.read(buf, end, (int) Math.min(buf.length - end, left));
                    if (n < 0) return false;
                    end += n;
                    left -= n;
                    return true;
                } catch (SocketTimeoutException e) {
                    // look at the cancel flag again
                }
            }
        }

        /**
         * Plain scan of the unread window for p; a match that would run past end is not found
         * until more bytes arrive.
         */
        int indexOf(byte[] p) {
            outer:
            for (int i = start; i <= end - p.length; i++) {
                for (int j = 0; j < p.length; j++) {
                    if (buf[i + j] != p[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        /** Reads up to the next blank line; returns the text before it. */
        String readHead() throws IOException {
            int i;
            while ((i = indexOf(HEADER_END)) < 0) {
                if (!more()) throw new IOException("no header");
            }
            String s = new String(buf, start, i - start, StandardCharsets.UTF_8);
            // Skips the four bytes of the blank line, so start points at the first byte after the
            // head.
            start = i + 4;
            return s;
        }

        void serve() throws IOException {
            String head = readHead();
            String[] lines = head.split("\r\n");
            String contentType = "";
            long length = -1;
            // Header names are matched without regard to case. The value is cut from the original
            // line after the 13 or 15 characters of name and colon.
            for (String line : lines) {
                String l = line.toLowerCase(Locale.US);
                if (l.startsWith("content-type:")) contentType = line.substring(13).trim();
                if (l.startsWith("content-length:")) length = Long.parseLong(line.substring(15).trim());
            }
            int b = contentType.indexOf("boundary=");
            // Anything other than a POST with a multipart boundary and a length, a browser's plain
            // GET included, gets the upload page.
            if (!lines[0].startsWith("POST") || b < 0 || length < 0) {
                reply("200 OK", "");
                return;
            }
            // Takes the text after boundary= and removes quotes, e.g. boundary="xyz" gives xyz.
            String boundary = contentType.substring(b + 9).replace("\"", "");
            // Body bytes already buffered after the head are subtracted: Content-Length 10000 with
            // 1500 bytes buffered leaves 8500 to read.
            left = length - (end - start);
            // The part head starts with the --boundary line and ends at its own blank line;
            // afterwards start points at the file's first byte.
            String partHead = readHead();
            String name = filename(partHead);
            // A browser posting the form with no file chosen sends an empty filename, which gets a
            // 400 with the page.
            if (name == null || name.isEmpty()) {
                reply("400 Bad Request", "");
                return;
            }
            // The size estimate is the unread body minus the closing CRLF--boundary--CRLF, which
            // is the boundary length plus 8. With a 40-byte boundary and 1048 bytes left, that
            // gives 1000. The search delimiter is the leading CRLF plus the dash line.
            receive(name, left + end - start - boundary.length() - 8, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            // Reached only after the file is saved; any failure throws past this line, and the
            // socket closes with no reply.
            reply("200 OK", name);
        }

        String filename(String partHead) {
            int i = partHead.indexOf("filename=\"");
            if (i < 0) return null;
            String n = partHead.substring(i + 10, partHead.indexOf('"', i + 10));
            // Drops any folder path the browser sent, cutting at whichever of / or \ comes last.
            // With neither, lastIndexOf gives -1 and the whole name is kept.
            return n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
        }

        void receive(String name, long size, byte[] delim) throws IOException {
            // The folder is chosen from the file name by RecvFileActivity.getSaveDir.
            File dir = new File(RecvFileActivity.getSaveDir(name));
            dir.mkdirs();
            File file = new File(dir, name);
            // An existing file is never overwritten: FileUtils.numberedName is tried with 1, 2 and
            // so on until a free name turns up.
            for (int n = 1; file.exists(); n++) {
                file = new File(dir, FileUtils.numberedName(name, n));
            }
            item = new TransferItem();
            synchronized (WebRecvServer.this) {
                // Taken under the server's lock because uploads on several threads share count.
                item.key = (++count) + "/" + name;
            }
            item.name = file.getName();
            item.path = file.getPath();
            item.size = size;
            item.state = 1;
            // The item is posted with state 1 before any byte is written.
            post(0, item);
            long shown = 0;
            boolean done = false;
            OutputStream out = new FileOutputStream(file);
            try {
                while (true) {
                    int i = indexOf(delim);
                    // Without a match, the last delim.length-1 bytes are held back, since they may
                    // be the start of a delimiter split across reads. With a 44-byte delimiter and
                    // a full 64 KB window, 65493 bytes are written. The max keeps stop at or after
                    // start when the window is shorter than that.
                    int stop = i >= 0 ? i : Math.max(start, end - delim.length + 1);
                    out.write(buf, start, stop - start);
                    item.transferred += stop - start;
                    start = stop;
                    if (i >= 0) break;
                    // Progress is posted at most every 100 ms; shown starts at 0, so the first
                    // pass always posts.
                    if (System.currentTimeMillis() - shown > 100) {
                        shown = System.currentTimeMillis();
                        post(1, item);
                    }
                    if (!more()) throw new IOException("body ended early");
                }
                done = true;
            } finally {
                out.close();
                // Any exception, including a cancel, deletes the partial file and removes the item
                // before the exception leaves receive.
                if (!done) {
                    file.delete();
                    item.state = 3;
                    post(2, item);
                }
            }
            // Replaces the estimate with the bytes actually written; the rest of the body after
            // the first part is never read.
            item.size = item.transferred;
            item.state = 2;
            post(1, item);
        }

        void reply(String status, String received) throws IOException {
            String page = String.format(PAGE, "FC Share", "选择文件发送到手机", "发送", received.isEmpty() ? "" : "已发送：" + received);
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // The head is ASCII. Content-Length is the UTF-8 byte count of the page, not its
            // character count.
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }
    }
}
