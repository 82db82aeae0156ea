package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's HTTP API server (the host the code names api.example), which cannot be
 * reached here. It serves the calls the app makes under /api/app/v1/ from a small JSON data file:
 * <pre>{"pageSize":10,
 *  "share":{"IDShare":1,"Title":"..","Content":"..","Icon":"..","UrlQQHy":"..","UrlQQZone":"..",
 *           "UrlWeixinHY":"..","UrlWeixinPYQ":".."},
 *  "messages":[{"title":"..","time":1700000000000,"content":"<b>..</b>"}]}</pre>
 * message_list pages the stored messages (newest first), share_succ records a share of the
 * configured share id (result 1) and refuses any other id (result 0 with errmsg), share_config
 * answers the share block. POST /stub/data replaces the data (same JSON); GET /stub/shares lists
 * the recorded shares. Run: ApiServer [port] [data file].
 */
public class ApiServer {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final File dataFile;
    private JsonObject data = new JsonObject();
    private final List<Map<String, String>> shares = new ArrayList<>();
    private HttpServer server;

    public ApiServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File file = new File(args.length > 1 ? args[1] : "stubs/stubserver/api-data.json");
        ApiServer s = new ApiServer(file);
        s.start(port);
        System.out.println("API stand-in on http://127.0.0.1:" + s.getPort() + " with " + file);
    }

    /** Starts on 127.0.0.1; port 0 picks a free port (see getPort). */
    public synchronized ApiServer start(int port) throws IOException {
        if (dataFile != null && dataFile.exists()) {
            setData(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void setData(String json) {
        data = JsonParser.parseString(json).getAsJsonObject();
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = params(body);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            params.putAll(params(query));
        }
        Object reply;
        synchronized (this) {
            if (path.endsWith("/message_list")) {
                reply = messageList(params);
            } else if (path.endsWith("/share_succ")) {
                reply = shareSucc(params);
            } else if (path.endsWith("/share_config")) {
                JsonObject o = result(1);
                JsonObject d = new JsonObject();
                d.add("share", data.get("share"));
                o.add("data", d);
                reply = o;
            } else if (path.equals("/stub/data") && "POST".equals(ex.getRequestMethod())) {
                setData(body);
                reply = result(1);
            } else if (path.equals("/stub/shares")) {
                reply = shares;
            } else {
                reply = null;
            }
        }
        byte[] out = reply == null ? new byte[0] : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject messageList(Map<String, String> params) {
        List<JsonElement> all = new ArrayList<>();
        JsonArray stored = data.has("messages") ? data.getAsJsonArray("messages") : new JsonArray();
        stored.forEach(all::add);
        all.sort((a, b) -> Long.compare(time(b), time(a)));
        int size = data.has("pageSize") ? Math.max(1, data.get("pageSize").getAsInt()) : 10;
        int page = Math.max(1, toInt(params.get("page"), 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            list.add(all.get(i));
        }
        JsonObject d = new JsonObject();
        d.addProperty("Page", page);
        d.addProperty("PageNum", (all.size() + size - 1) / size);
        d.add("List", list);
        JsonObject o = result(1);
        o.add("data", d);
        return o;
    }

    private JsonObject shareSucc(Map<String, String> params) {
        JsonObject share = data.has("share") && data.get("share").isJsonObject() ? data.getAsJsonObject("share") : null;
        if (share == null || !share.has("IDShare") || toInt(params.get("shareId"), -1) != share.get("IDShare").getAsInt()) {
            JsonObject o = result(0);
            o.addProperty("errmsg", "unknown share id " + params.get("shareId"));
            return o;
        }
        Map<String, String> record = new HashMap<>(params);
        record.put("time", "" + System.currentTimeMillis());
        shares.add(record);
        return result(1);
    }

    private static JsonObject result(int result) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        return o;
    }

    private static long time(JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        return o.has("time") ? o.get("time").getAsLong() : 0;
    }

    private static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Form fields, a JSON object body, or a form field "data" holding a JSON object. */
    private static Map<String, String> params(String body) {
        Map<String, String> map = new HashMap<>();
        String text = body.trim();
        if (!text.startsWith("{")) {
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                }
            }
            if (map.size() != 1 || !map.containsKey("data") || !map.get("data").trim().startsWith("{")) {
                return map;
            }
            text = map.remove("data").trim();
        }
        try {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                map.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
        } catch (RuntimeException ignored) {
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
