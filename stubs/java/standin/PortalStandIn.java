package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the web portal and its bug-report service, which can't be had here: a small HTTP
 * server on a loopback port that answers the paths the app calls. The app reaches it through its
 * settings: MobileUrl {@link #mobileUrl()} and BugReportUrl {@link #bugReportUrl()}. The print
 * API serves the data files in stubs/portal/ (resolved from the working directory): the print
 * layout, the invoices queued per device and the images the layout names.
 */
public class PortalStandIn implements AutoCloseable {
    private final HttpServer server;
    private final List<String> bugReports = new CopyOnWriteArrayList<>();
    private final List<String> apiRequests = new CopyOnWriteArrayList<>();
    private final Path data = Paths.get("stubs", "portal");
    private final String printSettings = Files.readString(data.resolve("printsettings.json"));
    private final Map<String, JsonElement> invoices = new ConcurrentHashMap<>();
    private final Map<String, List<Long>> queues = new ConcurrentHashMap<>();

    /** Port 0 takes a free port. */
    public PortalStandIn(int port) throws IOException {
        JsonObject byDevice = JsonParser.parseString(Files.readString(data.resolve("invoices.json"))).getAsJsonObject();
        for (String device : byDevice.keySet()) {
            for (JsonElement invoice : byDevice.getAsJsonArray(device)) {
                invoices.put(invoice.getAsJsonObject().get("Number").getAsString(), invoice);
                queue(device).add(invoice.getAsJsonObject().get("Number").getAsLong());
            }
        }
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
        server.createContext("/mobil/api/", this::api);
        server.createContext("/mobil/images/", exchange -> {
            Path file = data.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            boolean found = file.toString().endsWith(".png") && Files.isRegularFile(file);
            answer(exchange, found ? 200 : 404, "image/png", found ? Files.readAllBytes(file) : new byte[0]);
        });
        server.start();
    }

    // GET PrintSetting, Invoice/InvoicesQueued/{device}, Invoice/InvoicesToPrint/{device},
    // Invoice/{number} and Invoice/SetInvoicePrinted/{device}/{number}, which takes it off the queue.
    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/mobil/api/".length());
        apiRequests.add(path);
        String[] part = path.split("/");
        List<Long> queue = part.length > 2 ? queue(part[2]) : List.of();
        if (path.equals("PrintSetting")) {
            answer(exchange, 200, "application/json", printSettings.replace("{mobileUrl}", mobileUrl()));
        } else if (part.length == 3 && part[1].equals("InvoicesQueued")) {
            answer(exchange, 200, "application/json", String.valueOf(queue.size()));
        } else if (part.length == 3 && part[1].equals("InvoicesToPrint")) {
            answer(exchange, 200, "application/json", queue.toString());
        } else if (part.length == 2 && part[0].equals("Invoice") && invoices.containsKey(part[1])) {
            answer(exchange, 200, "application/json", invoices.get(part[1]).toString());
        } else if (part.length == 4 && part[1].equals("SetInvoicePrinted") && invoices.containsKey(part[3])) {
            queue.remove(Long.valueOf(part[3]));
            answer(exchange, 200, "application/json", "true");
        } else {
            answer(exchange, 404, "text/plain", "");
        }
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

    /** The numbers of the invoices queued for that device, oldest first. */
    public List<Long> queue(String deviceId) {
        return queues.computeIfAbsent(deviceId, device -> new CopyOnWriteArrayList<>());
    }

    /** The paths under {@code <mobile url>api/} asked for so far, oldest first. */
    public List<String> apiRequests() {
        return apiRequests;
    }

    static void answer(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        answer(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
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
