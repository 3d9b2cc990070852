/*
 * Stand-in for the app's server (GW_SVR), which can't be had here: a small HTTP server on loopback
 * (JDK com.sun.net.httpserver), started by the launcher and the tests. Its settings come from
 * stubs/server/appserver.properties: the port and contexts the app config names (GW_SVR, GW_TRADE), and the
 * list of allowed signing-certificate hashes, which it serves as {"body":{"hashlist":[{"hash":...}]}}.
 * It records the GPS posts (GpsPosReg, VehicleGpsInfoReg) it takes.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class AppServer {

    public static final String SETTINGS = "stubs/server/appserver.properties";

    private final HttpServer server;
    private final Properties settings;
    /** path and body of each GPS post, in arrival order */
    public final List<String[]> gpsPosts = Collections.synchronizedList(new ArrayList<>());

    public AppServer(Properties settings) throws IOException {
        this.settings = settings;
        int port = Integer.parseInt(settings.getProperty("port"));
        String[] contexts = settings.getProperty("contexts").split(",");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(contexts[0] + "api/common/HashList", this::hashList);
        for (String context : contexts) {
            NetworkEndpoints.register(server, context, new java.io.File(settings.getProperty("files")));
            server.createContext(context + "api/common/GpsPosReg", this::recordGps);
            server.createContext(context + "api/common/VehicleGpsInfoReg", this::recordGps);
        }
    }

    public static Properties loadSettings() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            p.load(in);
        }
        return p;
    }

    public AppServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void hashList(HttpExchange exchange) throws IOException {
        StringBuilder list = new StringBuilder();
        for (String hash : settings.getProperty("hashes", "").split(",")) {
            if (hash.trim().isEmpty()) {
                continue;
            }
            if (list.length() > 0) {
                list.append(',');
            }
            list.append("{\"hash\":\"").append(hash.trim()).append("\"}");
        }
        send(exchange, 200, "{\"body\":{\"hashlist\":[" + list + "]}}");
    }

    private void recordGps(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        gpsPosts.add(new String[] {exchange.getRequestURI().getPath(), body});
        send(exchange, 200, "{\"head\":{\"result_code\":\"200\"}}");
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
