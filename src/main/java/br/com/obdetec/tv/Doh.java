package br.com.obdetec.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * DNS fix for the devcat.local proxy: when on, plain-http host names are resolved by a
 * DNS-over-HTTPS server (JSON form) instead of the system resolver. The "doh_url" setting points
 * it at another server.
 */
public final class Doh {
    private static final String SERVER = "https://cloudflare-dns.com/dns-query";
    private static Context ctx;
    private static volatile boolean on;
    private static int ok, fail; // consultas desde o ultimo takeStats

    private Doh() {}

    private static SharedPreferences prefs() {
        return ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    // guarda o contexto e le o estado salvo: a escolha vale entre aberturas do app
    static void init(Context c) {
        ctx = c.getApplicationContext();
        on = prefs().getBoolean("dns_fix", false);
    }

    static void setOn(boolean v) {
        on = v;
        prefs().edit().putBoolean("dns_fix", v).apply();
    }

    /**
     * Address for host, or null to let the system resolve it: fix off, IP literal, or https (a
     * bare address can't present the host name to the certificate).
     */
    static String ipFor(String host, boolean http) throws UnknownHostException {
        if (!on || !http || host.indexOf(':') >= 0 || host.matches("[0-9.]+")) return null;
        try {
            URL q = new URL(prefs().getString("doh_url", SERVER)
                    + "?name=" + URLEncoder.encode(host, "UTF-8") + "&type=A");
            HttpURLConnection c = (HttpURLConnection) q.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Accept", "application/dns-json");
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            JSONObject r = new JSONObject(read(c.getInputStream()));
            c.disconnect();
            JSONArray ans = r.getInt("Status") == 0 ? r.optJSONArray("Answer") : null;
            for (int i = 0; ans != null && i < ans.length(); i++) {
                JSONObject a = ans.getJSONObject(i);
                if (a.getInt("type") == 1) { count(true); return a.getString("data"); }
            }
        } catch (Exception ignore) {}
        count(false);
        throw new UnknownHostException(host);
    }

    // conexao direto no IP, com o Host original no cabecalho
    static HttpURLConnection viaIp(URL u, String ip) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL(u.getProtocol(), ip, u.getPort(), u.getFile()).openConnection();
        c.setRequestProperty("Host", u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort());
        return c;
    }

    // estado e contagens em JSON; zera as contagens
    static synchronized String takeStats() {
        String s = "{\"on\":" + on + ",\"ok\":" + ok + ",\"fail\":" + fail + "}";
        ok = fail = 0;
        return s;
    }

    private static synchronized void count(boolean good) {
        if (good) ok++; else fail++;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
