// Stand-in for the ad server, which is an outside service and not part of this SDK.
// Run from the project's root: java stubs/AdServer.java PORT
// (0 takes a free port; the first line printed names it)
// It answers the SDK's ad requests from stubs/inventory.properties, serves each ad's page and
// prints one line for each ad request and each tracking hit.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    static final Properties inventory = new Properties();

    public static void main(String[] args) throws IOException {
        try (FileReader reader = new FileReader("stubs/inventory.properties")) {
            inventory.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ad", AdServer::ad);
        server.createContext("/page/", AdServer::page);
        server.createContext("/track/", AdServer::track);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static void ad(HttpExchange exchange) throws IOException {
        String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("ad request " + payload);
        String appId = field(payload, "app_id");
        String placement = field(payload, "placement_id");
        if (appId.isEmpty() || placement.isEmpty()) {
            reply(exchange, 400, "application/json", "{\"error\":\"app_id and placement_id are required\"}");
            return;
        }
        String entry = inventory.getProperty(placement);
        if (entry == null) {
            reply(exchange, 200, "application/json", "{}");
            return;
        }
        String[] f = entry.trim().split("\\s+");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String track = base + "/track/%s?app_id=" + appId + "&placement=" + placement;
        String ad = String.format("{\"html_url\":\"%s/page/%s.html\",\"width\":%s,\"height\":%s,"
                        + "\"landing_url\":\"%s\",\"package_name\":\"%s\",\"download_url\":\"%s\","
                        + "\"replay_url\":\"%s\",\"click_url\":\"%s\",\"end_url\":\"%s\",\"fail_url\":\"%s\",\"close_url\":\"%s\"}",
                base, placement, f[0], f[1], none(f[4]), none(f[5]), none(f[6]),
                String.format(track, "replay"), String.format(track, "click"), String.format(track, "end"),
                String.format(track, "fail"), String.format(track, "close"));
        reply(exchange, 200, "application/json", String.format(
                "{\"ad\":%s,\"download_state_url\":\"%s\",\"retry_interval\":%s,\"fail_retry_interval\":%s}",
                ad, String.format(track, "download_state"), f[2], f[3]));
    }

    static String none(String value) {
        return value.equals("-") ? "" : value;
    }

    static void page(HttpExchange exchange) throws IOException {
        String placement = exchange.getRequestURI().getPath().replaceAll("^/page/|\\.html$", "");
        if (inventory.getProperty(placement) == null) {
            reply(exchange, 404, "text/plain", "no such ad");
            return;
        }
        reply(exchange, 200, "text/html", "<!DOCTYPE html><html><body style=\"margin:0\">"
                + "<div style=\"position:fixed;inset:0;background:#1e88e5\"></div><script>"
                + "var timer;"
                + "function startAd(){clearTimeout(timer);timer=setTimeout(function(){"
                + "if(window.atmosplay){atmosplay.videoDidEndPlaying();}},5000);}"
                + "function pauseVideoAudio(){}function resumeVideoAudio(){}"
                + "</script></body></html>");
    }

    static void track(HttpExchange exchange) throws IOException {
        System.out.println("track " + exchange.getRequestURI());
        reply(exchange, 200, "text/plain", "");
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
