/*
 * Tests the app-update path of MainActivity. The bridge refuses URLs that are off the allowed
 * domain or not HTTPS. A download from a local HTTPS server reports progress and is then rejected
 * on signature. ApkProvider serves the saved file to the installer once the unknown-sources
 * permission is granted. Each state reaches the page as a window.__upd call, which upds reads back
 * through AppTest.js.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    // roda a fila da UI uma tarefa por vez e junta o que foi para window.__upd, ate o estado final
    static List<String> upds(MainActivity a) throws Exception {
        List<String> got = new ArrayList<>();
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        // Starting from the script already present keeps a call made before this method from being
        // counted.
        String seen = AppTest.js(a);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // An idle looper only means the download thread has not posted yet, so the loop sleeps
            // and waits; the 20 s deadline bounds it.
            if (l.isIdle()) { Thread.sleep(5); continue; }
            l.runOneTask();
            String js = AppTest.js(a);
            // Only a new script string counts as a new call, and scripts other than window.__upd
            // are ignored.
            if (js == seen || !js.startsWith("window.__upd")) continue;
            seen = js;
            // For window.__upd&&window.__upd("permitir"), indexOf skips the first __upd, which is
            // followed by &&, and lands on the second; +7 skips __upd(" and length-2 drops "),
            // leaving permitir.
            String s = js.substring(js.indexOf("__upd(\"") + 7, js.length() - 2);
            got.add(s);
            // Digit-only strings are progress percentages; the first other string is the final
            // state and ends collection.
            if (!s.matches("\\d+")) return got;
        }
        // Reached only when the deadline passes without a final state.
        fail("sem estado final: " + got);
        return got;
    }

    static MainActivity.UpdBridge upd(MainActivity a) { return (MainActivity.UpdBridge) AppTest.app(a); }

    @Test public void updateOnlyFromOfficialDomainOverHttps() throws Exception {
        MainActivity a = AppTest.behind().get();
        // The three URLs are plain http, the allowed name used as a prefix of a longer host, and
        // the name with a prefix glued on; each must yield just the single refusal.
        for (String url : new String[]{"http://streambox.example/app.apk", "https://streambox.example.evil.example/app.apk",
                "https://evilstreambox.example/app.apk"}) {
            upd(a).update(url);
            assertEquals(url, List.of("erro: endereço de atualização não permitido"), upds(a));
        }
    }

    @Test public void updateDownloadsWithProgressThenRefusesApkNotSignedOfficially() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // One keystore is both the server key and the trust store, so the client accepts the
        // server's certificate.
        try (InputStream in = new FileInputStream("target/upd.p12")) { ks.load(in, "senha123".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "senha123".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // streambox.example aponta para 127.0.0.1 (src/test/hosts)
        HttpsServer srv = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.setHttpsConfigurator(new HttpsConfigurator(ctx));
        srv.createContext("/", x -> {
            // /r answers 302 to /app.apk, so the update must follow a redirect on the same host.
            if (x.getRequestURI().getPath().equals("/r")) {
                x.getResponseHeaders().set("Location", "/app.apk");
                x.sendResponseHeaders(302, -1);
                x.close();
                return;
            }
            // Every other path gets 200000 zero bytes with a declared length, enough for many
            // progress steps; zero bytes are not a validly signed APK.
            x.sendResponseHeaders(200, 200000);
            try (OutputStream o = x.getResponseBody()) { o.write(new byte[200000]); }
        });
        srv.start();
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection uses this factory by default, so the update trusts the test server;
        // the finally block restores the old one for other tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        try {
            MainActivity a = AppTest.behind().get();
            upd(a).update("https://streambox.example:" + srv.getAddress().getPort() + "/r");
            List<String> got = upds(a);
            assertTrue(got.toString(), got.size() >= 2);
            int last = -1;
            // All entries but the final state must be multiples of 5, strictly rising and ending
            // at 100, for example 5, 10, …, 100.
            for (String s : got.subList(0, got.size() - 1)) {
                int pct = Integer.parseInt(s);
                assertTrue(got.toString(), pct % 5 == 0 && pct > last);
                last = pct;
            }
            assertEquals(100, last);
            assertTrue(got.get(got.size() - 1).startsWith("erro: assinatura do APK não confere"));
            // A rejected download must leave no file behind for the provider.
            assertFalse(ApkProvider.file(a).exists());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
            srv.stop(0);
        }
    }

    @Test public void providerHandsFileToInstallerAfterPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three known bytes written to the provider's file must come back unchanged through a
        // content URI built from the provider authority.
        try (FileOutputStream o = new FileOutputStream(ApkProvider.file(app))) { o.write(new byte[]{1, 2, 3}); }
        Uri uri = Uri.parse("content://" + ApkProvider.auth(app) + "/update.apk");
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(app.getContentResolver().openFileDescriptor(uri, "r"))) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(uri));

        // o install() so roda depois do apkOurs: o teste comeca atras dele
        MainActivity a = AppTest.behind().get();
        // install is private, so the test reaches it by reflection.
        Method install = MainActivity.class.getDeclaredMethod("install");
        install.setAccessible(true);
        // Without install permission, install posts permitir and opens the unknown-sources
        // settings screen for this package.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        install.invoke(a);
        assertEquals("window.__upd&&window.__upd(\"permitir\")", AppTest.js(a));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:" + a.getPackageName(), i.getDataString());
        // Once permission is granted, install posts instalar and starts ACTION_VIEW on the
        // provider URI with the APK type and a read grant.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        install.invoke(a);
        assertEquals("window.__upd&&window.__upd(\"instalar\")", AppTest.js(a));
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(uri, i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
