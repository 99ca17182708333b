/*
 * Parses the hosts text once into a lowercase name-to-IP map, then answers every query from that
 * map.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a DNS-over-HTTPS server (JSON form), on loopback: GET /dns-query?name=N&type=A
 * answers the A record of N from a hosts-style table ("IP name [name ...]" per line) and Status 3
 * (NXDOMAIN) for a name the table doesn't hold.
 * Run: java stubs/DohServer.java HOSTS_FILE PORT
 */
public class DohServer {
    public static HttpServer start(int port, String hosts) throws Exception {
        final Map<String, String> table = new HashMap<>();
        for (String line : hosts.split("\n")) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < f.length; i++) table.put(f[i].toLowerCase(), f[0]);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/dns-query", x -> {
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String kv : (raw == null ? "" : raw).split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String name = q.getOrDefault("name", "").toLowerCase().replaceAll("\\.$", "");
            String ip = table.get(name);
            boolean typeA = "A".equalsIgnoreCase(q.getOrDefault("type", "A")) || "1".equals(q.get("type"));
            String body = ip == null ? "{\"Status\":3}"
                    : "{\"Status\":0,\"Answer\":" + (typeA ? "[{\"name\":\"" + name + ".\",\"type\":1,\"TTL\":60,\"data\":\"" + ip + "\"}]" : "[]") + "}";
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/dns-json");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        s.start();
        return s;
    }

    public static void main(String[] a) throws Exception {
        HttpServer s = start(Integer.parseInt(a[1]), new String(Files.readAllBytes(Paths.get(a[0])), StandardCharsets.UTF_8));
        System.out.println("DoH em http://127.0.0.1:" + s.getAddress().getPort() + "/dns-query");
    }
}
