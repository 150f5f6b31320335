package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the web portal and its bug-report service, which can't be had here: a small HTTP
 * server on a loopback port that answers the paths the app calls. The app reaches it through its
 * settings: MobileUrl {@link #mobileUrl()} and BugReportUrl {@link #bugReportUrl()}.
 */
public class PortalStandIn implements AutoCloseable {
    private final HttpServer server;
    private final List<String> bugReports = new CopyOnWriteArrayList<>();

    /** Port 0 takes a free port. */
    public PortalStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobil/login.aspx", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                answer(exchange, 200, "text/html", "<html><body>Anmeldung</body></html>");
            } else {
                answer(exchange, 405, "text/plain", "");
            }
        });
        server.createContext("/Bugreport", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, "text/plain", "");
                return;
            }
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bugReports.add(report);
            System.out.println("== Fehlerbericht: " + report);
            answer(exchange, 200, "text/plain", "OK");
        });
        server.start();
    }

    public String mobileUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobil/";
    }

    public String bugReportUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Bugreport";
    }

    /** The bodies of the bug reports received so far, oldest first. */
    public List<String> bugReports() {
        return bugReports;
    }

    static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
