/*
 * Stand-in for the IP-location service that aaa.aaa.bbb.IpUtil asks (an outside server that cannot
 * be reached here). GET /ip answers the location of the caller's address, looked up by longest
 * matching address prefix in its own table; an unknown address gets empty text.
 * Run: java stubserver.IpLocationServer PORT TABLE_FILE (lines "prefix=location").
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class IpLocationServer {
    private final Map<String, String> table;
    private HttpServer server;

    public IpLocationServer(Map<String, String> table) {
        this.table = table;
    }

    public String locate(String address) {
        String best = "";
        String location = "";
        for (Map.Entry<String, String> e : table.entrySet()) {
            if (address.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                best = e.getKey();
                location = e.getValue();
            }
        }
        return location;
    }

    /** Starts on the loopback address; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ip", exchange -> {
            byte[] body = locate(exchange.getRemoteAddress().getAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> table = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) {
                table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        int port = new IpLocationServer(table).start(Integer.parseInt(args[0]));
        System.out.println("IP-location stand-in on http://127.0.0.1:" + port + "/ip");
    }
}
