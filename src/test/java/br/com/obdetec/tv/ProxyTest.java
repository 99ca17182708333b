package br.com.obdetec.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DohServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private HttpServer origin;

    // servidor em loopback que faz o papel da internet: os testes pedem enderecos de documentacao
    // (192.0.2.0/24 ...) e o http.proxyHost manda tudo para ele
    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for http.proxyPort.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            int code = 200;
            String body = "olá";
            // "../z" resolved against /x/y gives /z, whose body is "z", so following the redirect
            // gives 200 with "z".
            if (path.equals("/x/y")) { code = 302; x.getResponseHeaders().set("Location", "../z"); }
            else if (path.equals("/lan")) { code = 302; x.getResponseHeaders().set("Location", "http://10.0.0.1/"); }
            else if (path.equals("/z")) body = "z";
            else if (path.equals("/host")) body = x.getRequestHeaders().getFirst("Host");
            else if (!path.equals("/ok")) { code = 404; body = "nao achei"; }
            // The body is encoded in ISO-8859-1, the charset the header declares, and body()
            // decodes it the same way; the test expects the MIME type without the charset part.
            byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
            x.getResponseHeaders().set("Content-Type", "text/html; charset=iso-8859-1");
            x.sendResponseHeaders(code, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        origin.start();
        // These properties are JVM-wide, so stop() clears them to keep them out of other tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(origin.getAddress().getPort()));
    }

    @After public void stop() {
        origin.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // o que a WebView pede a http://devcat.local/?u=...
    static WebResourceResponse fetch(MainActivity a, String query) {
        WebView w = AppTest.web(a);
        final Uri u = Uri.parse("http://devcat.local/" + query);
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            // No request headers, so any Host the origin sees comes from the app's own connection.
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static WebResourceResponse get(MainActivity a, String target) {
        // Uri.encode keeps the target's own ?, & and / inside a single u parameter.
        return fetch(a, "?u=" + Uri.encode(target));
    }

    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = r.getData();
        in.transferTo(out);
        return out.toString("ISO-8859-1");
    }

    @Test public void proxyFetchesFollowsRedirectsAndKeepsErrors() throws Exception {
        MainActivity a = AppTest.behind().get();
        WebResourceResponse r = get(a, "http://192.0.2.10/ok");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("olá", body(r));
        r = get(a, "http://192.0.2.10/x/y");                 // redirect relativo
        assertEquals(200, r.getStatusCode());
        assertEquals("z", body(r));
        r = get(a, "http://192.0.2.10/nada");
        assertEquals(404, r.getStatusCode());
        assertEquals("nao achei", body(r));
        // With the origin gone the connection is refused: the proxy answers 502 and names the
        // exception class in X-Devcat-Error.
        origin.stop(0);
        r = get(a, "http://192.0.2.10/ok");
        assertEquals(502, r.getStatusCode());
        assertEquals("ConnectException", r.getResponseHeaders().get("X-Devcat-Error"));
    }

    @Test public void proxyRefusesBadTargetsAndInternalNetwork() throws Exception {
        MainActivity a = AppTest.behind().get();
        // A missing u and a non-http scheme both give 400.
        assertEquals(400, fetch(a, "").getStatusCode());
        assertEquals(400, get(a, "ftp://192.0.2.10/").getStatusCode());
        String[] lan = {"127.0.0.1", "10.1.2.3", "172.16.0.1", "172.31.255.1", "192.168.0.1", "100.64.0.1",
                "100.127.0.1", "169.254.1.1", "0.1.2.3", "224.0.0.1", "[::1]", "[fd00::1]", "[fe80::1]",
                "[::ffff:10.0.0.1]", "192.0.2.10/lan"};
        for (String h : lan) {
            // Entries that already carry a path are used as they are; the others get a trailing
            // slash.
            WebResourceResponse r = get(a, "http://" + (h.contains("/") ? h : h + "/"));
            assertEquals(h, 403, r.getStatusCode());
            assertEquals(h, "rede-interna", r.getResponseHeaders().get("X-Devcat-Error"));
        }
    }

    @Test public void dnsFixResolvesThroughDohAndCounts() throws Exception {
        // The stub is given one line pairing an address with tv.example; the test's doh_url points
        // Doh at it instead of the default server.
        HttpServer doh = DohServer.start(0, "203.0.113.7 tv.example\n");
        try {
            AppTest.prefs().edit().putString("doh_url",
                    "http://127.0.0.1:" + doh.getAddress().getPort() + "/dns-query").apply();
            MainActivity a = AppTest.behind().get();
            MainActivity.AppBridge b = AppTest.app(a);
            // This first call returns and zeroes the counters, so the later totals count only this
            // test's lookups.
            b.dnsStats();
            b.setDnsFix(true);
            WebResourceResponse r = get(a, "http://tv.example/host");
            assertEquals(200, r.getStatusCode());
            // The echoed Host shows the request went to the resolved IP while still carrying the
            // original name.
            assertEquals("tv.example", body(r));             // conectou no IP com o Host original
            r = get(a, "http://nao-existe.example/ok");
            assertEquals(502, r.getStatusCode());
            assertEquals("dns", r.getResponseHeaders().get("X-Devcat-Error"));
            // One lookup found an answer and one did not: ok 1, fail 1. A new activity still
            // reports on from the saved setting, with zero counts because the static counters were
            // just zeroed.
            assertEquals("{\"on\":true,\"ok\":1,\"fail\":1}", b.dnsStats());
            assertEquals("{\"on\":true,\"ok\":0,\"fail\":0}", AppTest.app(AppTest.behind().get()).dnsStats());
            b.setDnsFix(false);
            // With the fix off the name never reaches DoH, so the answer is no longer the dns 502.
            assertEquals(403, get(a, "http://nao-existe.example/ok").getStatusCode()); // sem DoH: DNS do sistema
        } finally {
            doh.stop(0);
        }
    }
}
