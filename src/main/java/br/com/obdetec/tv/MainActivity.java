/*
 * Hosts a full-screen web interface loaded from the bundled assets and connects it to native
 * features. onCreate first checks the installed APK's signing certificate; on a mismatch it shows
 * only a warning and leaves the WebView null, and the key, lifecycle and PiP handlers check for
 * that. Otherwise the page calls native code through two JavaScript bridges, and native code
 * answers by evaluating the window.__androidKey, __androidVisible, __androidPip and __upd
 * callbacks. Requests to the devcat.local host are fetched natively, resolved through Doh, and
 * refused for private addresses. A stored "ui" preference or a device heuristic picks TV or mobile
 * layout, which drives orientation, key routing and picture-in-picture.
 */
package br.com.obdetec.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    /**
     * Stays null when the signature check fails, so every handler that touches it tests for null
     * first.
     */
    private WebView web;
    /**
     * Created together with the WebView; it is exposed to the page as AndroidPlayer and is
     * suspended, restored and released by the lifecycle methods below.
     */
    private NativePlayer player;
    /**
     * Event time of the last accepted back press. It starts at 0, so the first press always passes
     * the 400 ms check.
     */
    private long lastBack;      // debounce da tecla voltar
    // SHA-256 do certificado de assinatura oficial
    private static final String CERT_SHA256 = "81688B1DDBDEA853734B5B059F867871451DCDC74BDA88B2C03F675571305492";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // tela cheia e tela sempre ligada
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Called here and again on focus gain and in onResume, because the system can clear the
        // immersive flags while the activity is in the background.
        hideBars();
        // celular: retrato com sensor; TV: paisagem com sensor
        setRequestedOrientation("mobile".equals(uiMode()) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Doh is initialised before any page loads, since devcatFetch can call Doh.ipFor as soon
        // as the page issues a request.
        Doh.init(this);

        // The black root holds the WebView, the player's views and, in blocked mode, only the
        // warning text.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // APK com outra assinatura: so mostra um aviso e a WebView nem abre
        if (!genuine()) {
            TextView aviso = new TextView(this);
            aviso.setText("Este aplicativo não é o StreamBox original.\n\nBaixe o app oficial em streambox.example/instalacao");
            aviso.setTextColor(0xFFFFFFFF);
            aviso.setTextSize(22);
            aviso.setGravity(Gravity.CENTER);
            aviso.setPadding(60, 60, 60, 60);
            root.addView(aviso, new FrameLayout.LayoutParams(-1, -1));
            setContentView(root);
            return;
        }

        // The player is built with both the root and the WebView, so it must come after the
        // WebView and before the bridge registration that exposes it.
        web = new WebView(this);
        player = new NativePlayer(this, root, web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);               // carrega file:///android_asset/www
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setTextZoom(100);                        // ignora o "ajuste de fonte" do sistema
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // WebView inspecionavel pelo Chrome (chrome://inspect) so em build debugavel
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        web.setBackgroundColor(Color.TRANSPARENT); // transparente: aparece o fundo preto do layout
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        // o host devcat.local e um proxy: a pagina busca a URL do parametro "u" por aqui
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning null lets the WebView load the request itself. Only the devcat.local
                // host is served natively, with the real target taken from the "u" query
                // parameter.
                if (u == null || !"devcat.local".equals(u.getHost())) return null;
                return devcatFetch(u.getQueryParameter("u"));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // leaveApp returns true for anything outside the assets, so the WebView never
                // navigates away from the bundled page.
                return leaveApp(url);
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        web.addJavascriptInterface(player, "AndroidPlayer");
        // AppBridge is never registered on its own; its methods reach the page through this
        // UpdBridge instance, which inherits them.
        web.addJavascriptInterface(new UpdBridge(), "AndroidApp");

        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Called after the WebView is added, so anything it adds to the root stacks above the
        // WebView in draw order.
        player.attachSubtitles(root); // legenda nativa por cima da WebView

        useCutout(root); // recorte de camera (notch/punch-hole): a WebView fica fora da area cortada
        setContentView(root);

        // Loaded last, after the bridges and clients are installed, so the page never runs without
        // AndroidPlayer and AndroidApp.
        web.loadUrl("file:///android_asset/www/index.html");
        web.requestFocus();
    }

    // ===================================================================
    // o app so abre se o APK instalado for assinado com o certificado oficial
    // ===================================================================
    private boolean genuine() {
        // The certificate check runs with GET_SIGNATURES on every API level, and ourCert passes if
        // any returned signature matches.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return ourCert(pi.signatures);
        } catch (Exception e) {
            return true; // PackageManager falhou: nao bloqueia
        }
    }

    // true se alguma das assinaturas bate com o certificado oficial
    private static boolean ourCert(android.content.pm.Signature[] sigs) throws Exception {
        // A missing or empty signature list counts as not matching.
        if (sigs == null || sigs.length == 0) return false;
        for (android.content.pm.Signature sig : sigs) {
            // Each signature is hashed with SHA-256 and written as uppercase hex with two digits
            // per byte, the form CERT_SHA256 is stored in, so a plain string comparison is enough.
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte x : d) hex.append(String.format("%02X", x));
            if (CERT_SHA256.equals(hex.toString())) return true;
        }
        return false;
    }

    // a atualizacao so instala se o APK baixado for deste pacote, de versao maior e com uma
    // unica assinatura, a oficial
    private boolean apkOurs(java.io.File apk) {
        // Any exception, including a reflection failure or an unreadable archive, ends in the
        // catch below and blocks installation.
        try {
            PackageManager pm = getPackageManager();
            boolean p9 = Build.VERSION.SDK_INT >= 28;
            int flags = p9 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo ai = pm.getPackageArchiveInfo(apk.getPath(), flags);
            // getPackageArchiveInfo returns null for a file that is not a parsable APK, which is
            // rejected here together with APKs of another package.
            if (ai == null || !getPackageName().equals(ai.packageName)) return false;
            // trava contra downgrade: versao menor ou igual nao instala
            if (ai.versionCode <= pm.getPackageInfo(getPackageName(), 0).versionCode) return false;
            android.content.pm.Signature[] sigs = ai.signatures;
            if (p9) {
                // Android 9+: assinantes lidos de signingInfo por reflexao
                Object si = android.content.pm.PackageInfo.class.getField("signingInfo").get(ai);
                sigs = si == null ? null : (android.content.pm.Signature[])
                        si.getClass().getMethod("getApkContentsSigners").invoke(si);
                // sem signingInfo: cai na leitura legada da assinatura
                if (sigs == null) {
                    PackageInfo legacy = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
                    // The legacy read must report the same package and versionCode as the first
                    // read, which ties both reads to the same archive.
                    if (legacy == null || !getPackageName().equals(legacy.packageName)
                            || legacy.versionCode != ai.versionCode) return false;
                    sigs = legacy.signatures;
                }
            }
            // Exactly one signer is required. An APK with two signers fails even if one of them
            // matches the official certificate.
            return sigs != null && sigs.length == 1 && ourCert(sigs);
        } catch (Exception e) {
            return false; // sem verificacao, sem instalacao
        }
    }

    // ===================================================================
    // URL fora dos assets nao carrega na WebView; http(s) abre em outro app
    // ===================================================================
    private boolean leaveApp(String url) {
        // Asset URLs return false so the WebView loads them. Every other URL returns true and is
        // never loaded in place.
        if (url == null || url.startsWith("file:///android_asset/")) return false;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Only http and https go to an external app. Other schemes are dropped silently, and a
            // missing handler is swallowed.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignore) {}
        }
        return true;
    }

    // true se o host resolve para endereco local, privado ou reservado: o proxy devcat nao
    // acessa a rede interna
    private static boolean lanAddress(String host) {
        // host may be a name or the IP string from Doh. Every resolved address is checked, and one
        // local address is enough to return true.
        try {
            for (java.net.InetAddress a : java.net.InetAddress.getAllByName(host)) {
                if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                        || a.isSiteLocalAddress() || a.isMulticastAddress()) return true;
                byte[] raw = a.getAddress();
                // IPv4 mapeado em IPv6 (::ffff:10.0.0.1) cai na mesma regra do IPv4
                if (raw.length == 16) {
                    boolean mapped = true;
                    for (int i = 0; i < 10; i++) if (raw[i] != 0) { mapped = false; break; }
                    if (mapped && (raw[10] & 0xFF) == 0xFF && (raw[11] & 0xFF) == 0xFF)
                        raw = new byte[]{raw[12], raw[13], raw[14], raw[15]};
                    else if ((raw[0] & 0xFE) == 0xFC) return true; // IPv6 ULA fc00::/7
                }
                if (raw.length == 4) {
                    int a0 = raw[0] & 0xFF, a1 = raw[1] & 0xFF;
                    // Covers 0/8, 10/8, 127/8, 224 and above, 169.254/16, 172.16–31, 192.168/16
                    // and 100.64–127 (the CGN range).
                    if (a0 == 0 || a0 == 10 || a0 == 127
                            || a0 >= 224                                      // multicast + reservados
                            || (a0 == 169 && a1 == 254)                       // link-local
                            || (a0 == 172 && a1 >= 16 && a1 <= 31)
                            || (a0 == 192 && a1 == 168)
                            || (a0 == 100 && a1 >= 64 && a1 <= 127)) return true; // CGN
                }
            }
            return false;
        } catch (Exception e) {
            // A lookup failure counts as local, so devcatFetch answers 403 instead of connecting.
            return true; // fecha quando nao deu pra afirmar que e publico
        }
    }

    // ===================================================================
    // recorte de camera (notch/punch-hole): modo shortEdges e margens da WebView pelos
    // insets seguros; a API e lida por reflexao
    // ===================================================================
    private void useCutout(final FrameLayout root) {
        // Below Android 9 the method does nothing, so the WebView keeps zero margins.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // layoutInDisplayCutoutMode is set by reflection; if the field is missing, the early
            // return also skips installing the insets listener.
            WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode")
                    .setInt(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);
        } catch (Throwable t) { return; } // sem o campo: sem tratamento do recorte
        root.setOnApplyWindowInsetsListener(new android.view.View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(android.view.View v, WindowInsets ins) {
                // Margins start at 0, so when there is no cutout, or a reflection call fails, the
                // WebView fills the whole window.
                int l = 0, t = 0, r = 0, btm = 0;
                try {
                    Object dc = ins.getClass().getMethod("getDisplayCutout").invoke(ins);
                    if (dc != null) {
                        Class<?> dcc = dc.getClass();
                        l = (int) dcc.getMethod("getSafeInsetLeft").invoke(dc);
                        t = (int) dcc.getMethod("getSafeInsetTop").invoke(dc);
                        r = (int) dcc.getMethod("getSafeInsetRight").invoke(dc);
                        btm = (int) dcc.getMethod("getSafeInsetBottom").invoke(dc);
                    }
                } catch (Throwable ignore) {}
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
                // Layout params are reassigned only when a margin actually changes, because
                // setLayoutParams requests a new layout and would otherwise run on every insets
                // pass.
                if (lp.leftMargin != l || lp.topMargin != t || lp.rightMargin != r || lp.bottomMargin != btm) {
                    lp.setMargins(l, t, r, btm);
                    web.setLayoutParams(lp);
                }
                // The insets are returned unconsumed, so other children of the root still receive
                // them.
                return ins;
            }
        });
    }

    // modo imersivo: esconde barra de status e de navegacao
    private void hideBars() {
        // The sticky immersive flag lets a swipe show the bars for a moment without clearing the
        // hidden state.
        getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        if (f) hideBars();
    }

    /**
     * The checks run in order and the first positive one wins: television UI mode, leanback
     * feature, D-pad navigation, a smallest width of 600 dp or more with no battery, and finally
     * the lack of a touchscreen.
     */
    private boolean isTvDevice() {
        // TV: modo de UI televisao, leanback, D-pad, tela grande sem bateria ou sem tela de toque
        try {
            UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                return true;
        } catch (Exception ignore) {}
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
        Configuration c = getResources().getConfiguration();
        if (c.navigation == Configuration.NAVIGATION_DPAD) return true;
        if (c.smallestScreenWidthDp >= 600 && !temBateria()) return true;
        return !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    // bateria presente; se a consulta falhar, assume que sim
    private boolean temBateria() {
        // registerReceiver with a null receiver returns the last sticky battery broadcast without
        // registering anything. A missing extra reads as no battery.
        try {
            Intent bat = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return bat != null && bat.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        } catch (Exception ignore) {
            return true;
        }
    }

    /**
     * Holds only the "ui" key, which uiMode, setUiMode and setaTrocaParaTv read and write.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("app", MODE_PRIVATE);
    }

    private String uiMode() {
        // preferencia salva ("tv" | "mobile"); sem ela, heuristica do device
        String m = prefs().getString("ui", "");
        // Any stored value other than "tv" or "mobile", including the empty default or an
        // arbitrary string passed to setUiMode, falls back to the device heuristic.
        if (!"tv".equals(m) && !"mobile".equals(m)) m = isTvDevice() ? "tv" : "mobile";
        return m;
    }

    /**
     * Keys that jsKey maps are consumed on both down and up, but only the down event is forwarded
     * to the page.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (web == null) return super.dispatchKeyEvent(e); // modo bloqueio: sem UI
        int js = jsKey(e.getKeyCode());
        // Keys that map to 0 keep the normal Android handling.
        if (js == 0) return super.dispatchKeyEvent(e);

        // seta num celular ainda nao tocado troca para a UI de TV
        if (setaTrocaParaTv(e)) return true;

        // mobile: espaco e numeros seguem o caminho padrao
        if ((js == 32 || (js >= 48 && js <= 57)) && "mobile".equals(uiMode()))
            return super.dispatchKeyEvent(e);

        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (js == 10009) {
                // voltar: ignora repeticao e segundo toque em menos de 400 ms
                if (e.getRepeatCount() > 0 || e.getEventTime() - lastBack < 400) return true;
                lastBack = e.getEventTime();
            }
            // js is always a plain integer from jsKey, so building the script by concatenation
            // yields a valid call.
            web.evaluateJavascript("window.__androidKey&&window.__androidKey(" + js + ")", null);
        }
        return true;
    }

    // houve toque na tela: seta nao troca mais para a UI de TV
    private boolean tocou;
    /**
     * Any touch sets tocou for the rest of this activity instance; recreate builds a new instance
     * where it starts false again.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        tocou = true;
        return super.dispatchTouchEvent(ev);
    }

    // seta sem toque previo, sem modo escolhido e com layout mobile: grava "tv" e recria a activity
    private boolean setaTrocaParaTv(KeyEvent e) {
        // Each condition below returns false early, so the arrow is handled normally unless all of
        // them hold.
        int code = e.getKeyCode();
        if (e.getAction() != KeyEvent.ACTION_DOWN || tocou) return false;
        if (code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN
                && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT)
            return false;
        // A non-empty stored mode, even an invalid one, means a mode was already chosen, and the
        // arrow never overrides it.
        if (!"".equals(prefs().getString("ui", ""))) return false; // ja escolheu modo nesta instalacao
        if (!"mobile".equals(uiMode())) return false; // device ja esta em TV
        // teclado editando texto: a seta nao troca o modo
        try {
            android.view.inputmethod.InputMethodManager im = (android.view.inputmethod.InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (im != null && im.isAcceptingText()) return false;
        } catch (Exception ignore) { return false; }
        prefs().edit().putString("ui", "tv").apply();
        // The player is released before recreate so the old instance's video session does not
        // outlive the activity.
        player.release();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The 700 ms delay gives the orientation request time to apply before the activity is
        // rebuilt. Returning true consumes the arrow key.
        web.postDelayed(new Runnable() { @Override public void run() { recreate(); } }, 700);
        return true;
    }

    // ===================================================================
    // Picture-in-Picture: so no layout mobile, Android 8+
    // onUserLeaveHint entra em PiP sozinho quando o site liga pipAuto
    // ===================================================================
    private volatile boolean pipAuto; // ligado pelo site

    /**
     * Requires Android 8, a mobile layout and the system PiP feature; a failing feature query
     * counts as unsupported.
     */
    private boolean pipSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !"mobile".equals(uiMode())) return false;
        try { return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE); }
        catch (Exception e) { return false; }
    }

    // consultado por reflexao (API 24+)
    private boolean inPip() {
        // Before Android 7 this returns false, so onPause always hides the app there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        try {
            return (Boolean) Activity.class.getMethod("isInPictureInPictureMode").invoke(this);
        } catch (Exception e) { return false; }
    }

    /**
     * Skips the call when PiP is unsupported or already active. The no-argument
     * enterPictureInPictureMode is invoked by reflection and any failure is ignored.
     */
    private void enterPip() {
        if (!pipSupported() || inPip()) return;
        try {
            Activity.class.getMethod("enterPictureInPictureMode").invoke(this);
        } catch (Exception ignore) {}
    }

    /**
     * Runs when the user leaves the app on purpose, for example with the home key, and enters PiP
     * only while the page has turned pipAuto on.
     */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (pipAuto) enterPip();
    }

    @Override public void onPictureInPictureModeChanged(boolean pip) {
        // pip is a boolean, so the script receives the literal true or false.
        if (web != null) web.evaluateJavascript("window.__androidPip&&window.__androidPip(" + pip + ")", null);
    }

    /**
     * Forwards to the one-argument version, so the page is notified by either callback.
     */
    @Override public void onPictureInPictureModeChanged(boolean pip, Configuration cfg) {
        onPictureInPictureModeChanged(pip);
    }

    // ===================================================================
    // app oculto: suspende o player e pausa a WebView; volta tudo no onResume
    // (em PiP a janela segue visivel: o onPause nao pausa)
    // ===================================================================
    private boolean hidden;

    /**
     * The hidden flag makes this run once even when onPause and onStop both call it; the null
     * check covers blocked mode.
     */
    private void goHidden() {
        if (hidden || web == null) return;
        hidden = true;
        player.suspend();
        web.evaluateJavascript("window.__androidVisible&&window.__androidVisible(false)", null);
        // The page hears about the change before web.onPause, while the WebView is still running
        // scripts.
        web.onPause();
    }

    @Override protected void onPause() {
        super.onPause();
        // In PiP the window stays visible, so playback continues; if the PiP window is then
        // closed, onStop still hides everything.
        if (!inPip()) goHidden();
    }

    @Override protected void onStop() {
        super.onStop();
        goHidden();
    }

    @Override protected void onResume() {
        super.onResume();
        hideBars();
        // Only undoes a real goHidden, so a plain resume does not restore the player twice. The
        // order mirrors goHidden in reverse.
        if (hidden && web != null) {
            hidden = false;
            web.onResume();
            web.evaluateJavascript("window.__androidVisible&&window.__androidVisible(true)", null);
            player.restore();
        }
    }

    @Override protected void onDestroy() {
        // Both are null in blocked mode, hence the checks.
        if (player != null) player.release();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // ===================================================================
    // Atualizacao automatica
    // UpdBridge.update(url) baixa o APK, confere versao e assinatura e abre o instalador nativo;
    // o site recebe o estado por window.__upd: 0-100, 'permitir', 'instalar', 'erro: ...'
    // ===================================================================
    private void upd(final String s) {
        // Called from the download thread, so the script is posted to the UI thread.
        // JSONObject.quote turns s into a quoted JavaScript string literal, escaping quotes in
        // error messages.
        runOnUiThread(new Runnable() { @Override public void run() {
            web.evaluateJavascript("window.__upd&&window.__upd(" + org.json.JSONObject.quote(s) + ")", null);
        }});
    }

    private void install() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = getPackageManager();
                // canRequestPackageInstalls is called by reflection. Without the permission the
                // page gets "permitir", the settings screen opens, and nothing is installed on
                // this call.
                if (!(Boolean) pm.getClass().getMethod("canRequestPackageInstalls").invoke(pm)) {
                    upd("permitir");
                    startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                    return;
                }
            }
            Intent it = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7+: APK servido pelo ApkProvider com permissao de leitura
                it.setDataAndType(Uri.parse("content://" + ApkProvider.auth(this) + "/update.apk"),
                        "application/vnd.android.package-archive");
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Before Android 7 the installer reads the file directly, so the APK is copied to
                // the external cache and made world-readable by copy.
                java.io.File local = new java.io.File(getExternalCacheDir(), "update.apk");
                copy(ApkProvider.file(this), local); // copia para o cache externo, legivel pelo instalador
                it.setDataAndType(Uri.fromFile(local), "application/vnd.android.package-archive");
            }
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            // "instalar" is sent once the installer has been launched, not after installation
            // finishes.
            upd("instalar");
        } catch (Exception e) {
            upd("erro: " + e.getMessage());
        }
    }

    /**
     * Streams in 64 KiB blocks until read returns -1, then makes the copy readable by all, since
     * the installer runs as another app.
     */
    private static void copy(java.io.File src, java.io.File dst) throws Exception {
        try (java.io.InputStream in = new java.io.FileInputStream(src);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        dst.setReadable(true, false);
    }

    // proxy do devcat.local: busca a URL com ate 5 redirects manuais, nunca na rede interna
    private WebResourceResponse devcatFetch(String target) {
        // These headers go on every response, errors included, so the page can read the result
        // across origins and nothing is cached.
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        // A missing target or one without an http(s) prefix gets 400 with an empty body.
        if (target == null || !(target.startsWith("http://") || target.startsWith("https://")))
            return new WebResourceResponse("text/plain", "utf-8", 400, "Bad Request", headers,
                    new ByteArrayInputStream(new byte[0]));
        // Up to five requests are made. If all five are redirects, the loop ends and the final 502
        // is returned.
        for (int hops = 0; hops < 5; hops++) {
            try {
                URL u = new URL(target);
                String proto = u.getProtocol();
                // Repeated on each hop because redirect Location values can point at another
                // scheme or at a URL with no host.
                if ((!"http".equals(proto) && !"https".equals(proto)) || u.getHost() == null) {
                    headers.put("X-Devcat-Error", "rede-interna");
                    return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", headers,
                            new ByteArrayInputStream(new byte[0]));
                }
                String ip;
                try {
                    // A null ip means no address came from Doh; the host name is then checked and
                    // connected to directly.
                    ip = Doh.ipFor(u.getHost(), "http".equals(proto));
                } catch (UnknownHostException e) {
                    headers.put("X-Devcat-Error", "dns");
                    return new WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", headers,
                            new ByteArrayInputStream(new byte[0]));
                }
                // The private-address check runs on every hop before connecting, so a redirect to
                // an internal host also gets 403.
                if (lanAddress(ip != null ? ip : u.getHost())) {
                    headers.put("X-Devcat-Error", "rede-interna");
                    return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", headers,
                            new ByteArrayInputStream(new byte[0]));
                }
                HttpURLConnection c = ip != null ? Doh.viaIp(u, ip) : (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(120000);
                // Redirects are followed by hand so that each Location passes the scheme and
                // address checks again.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "okhttp/4.9.0");
                c.setRequestProperty("Accept", "*/*");
                int code = c.getResponseCode();
                if (code >= 300 && code < 400 && c.getHeaderField("Location") != null) {
                    // The Location is resolved against the current URL, so relative redirects like
                    // "/next" work.
                    target = new URL(new URL(target), c.getHeaderField("Location")).toString();
                    c.disconnect();
                    continue;
                }
                // For error codes the error stream is used, so the page still receives the
                // server's error body.
                InputStream body = code >= 400 ? c.getErrorStream() : c.getInputStream();
                if (body == null) body = new ByteArrayInputStream(new byte[0]);
                String msg = c.getResponseMessage();
                if (msg == null || msg.length() == 0) msg = code >= 400 ? "Error" : "OK";
                String type = c.getContentType();
                // Parameters are cut from the type, so "text/html; charset=x" becomes "text/html".
                // The encoding passed on is always utf-8.
                if (type != null && type.indexOf(';') > 0) type = type.substring(0, type.indexOf(';')).trim();
                else if (type == null) type = "application/octet-stream";
                return new WebResourceResponse(type, "utf-8", code, msg, headers, body);
            } catch (Exception e) {
                // The exception's simple class name is sent in X-Devcat-Error, and the loop stops
                // with a 502.
                headers.put("X-Devcat-Error", e.getClass().getSimpleName());
                break;
            }
        }
        return new WebResourceResponse("text/plain", "utf-8", 502, "Bad Gateway", headers,
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Bridge methods run on the WebView's JavaScript thread, not the UI thread, which is why the
     * methods that touch views or the window post work with runOnUiThread.
     */
    public class AppBridge {
        @JavascriptInterface public String deviceId() {
            String id = android.provider.Settings.Secure.getString(
                    getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID is returned as an empty string, so the page always gets a string.
            return id == null ? "" : id;
        }

        @JavascriptInterface public String model() {
            return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
        }

        @JavascriptInterface public int versionCode() {
            // Returns 0 when the package lookup fails.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
            catch (Exception e) { return 0; }
        }

        @JavascriptInterface public boolean isTv() { return isTvDevice(); }

        // DNS alternativo (Doh)
        @JavascriptInterface public void setDnsFix(boolean on) { Doh.setOn(on); }

        @JavascriptInterface public String dnsStats() { return Doh.takeStats(); }

        // ===================================================================
        // Modo de layout ("tv" | "mobile"); trocar recria a activity pelo reload()
        // ===================================================================
        @JavascriptInterface public String uiMode() { return MainActivity.this.uiMode(); }

        // ===================================================================
        // Picture-in-Picture: so em layout mobile
        // ===================================================================
        @JavascriptInterface public boolean pipSupported() { return MainActivity.this.pipSupported(); }

        /**
         * Written from the bridge thread and read on the UI thread in onUserLeaveHint, which is
         * why pipAuto is volatile.
         */
        @JavascriptInterface public void setPipAuto(boolean on) { pipAuto = on; }

        @JavascriptInterface public void enterPip() {
            runOnUiThread(new Runnable() { @Override public void run() { MainActivity.this.enterPip(); } });
        }

        @JavascriptInterface public void setUiMode(final String m) {
            // Only stores the value; nothing changes until reload or a later launch reads it
            // through uiMode. A null is stored as "", which restores the heuristic.
            prefs().edit().putString("ui", m == null ? "" : m).apply();
        }

        // ===================================================================
        // Orientacao pedida pelo site: "portrait", "free" ou paisagem
        // ===================================================================
        @JavascriptInterface public void setOrientation(final String mode) {
            runOnUiThread(new Runnable() { @Override public void run() {
                // Any value other than "portrait" or "free", including null, requests sensor
                // landscape.
                setRequestedOrientation("portrait".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        : "free".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }});
        }

        /**
         * Orientation is taken from uiMode at call time, so calling setUiMode first makes the
         * rebuilt activity start in the new mode.
         */
        @JavascriptInterface public void reload() {
            runOnUiThread(new Runnable() { @Override public void run() {
                player.release(); // fecha a sessao de video antes da nova activity
                // reaplica a orientacao do modo antes do recreate
                setRequestedOrientation("mobile".equals(uiMode())
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                web.postDelayed(new Runnable() { @Override public void run() { recreate(); } }, 700);
            }});
        }

        @JavascriptInterface public void exit() {
            // The player is released before finish, on the UI thread.
            runOnUiThread(new Runnable() { @Override public void run() { player.release(); finish(); } });
        }
    }

    public class UpdBridge extends AppBridge {
        // so https no dominio oficial ou em subdominio dele
        private boolean updOk(URL u) {
            // Requires https and either the official domain or a subdomain. A host that only ends
            // with the domain text, without the leading dot, fails.
            String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
            return "https".equals(u.getProtocol())
                    && (h.equals("streambox.example") || h.endsWith(".streambox.example"));
        }

        /**
         * The download runs on a new thread because network access is not allowed on the UI
         * thread. Progress and errors reach the page through upd.
         */
        @JavascriptInterface public void update(final String url) {
            new Thread(new Runnable() { @Override public void run() {
                java.io.File apk = ApkProvider.file(MainActivity.this);
                try {
                    HttpURLConnection c = null;
                    URL target = new URL(url);
                    // redirect manual: cada destino passa pelo updOk
                    for (int hops = 0; hops < 5; hops++) {
                        if (!updOk(target)) {
                            throw new Exception("endereço de atualização não permitido"); }
                        c = (HttpURLConnection) target.openConnection();
                        c.setInstanceFollowRedirects(false);
                        c.setConnectTimeout(15000);
                        c.setReadTimeout(30000);
                        int code = c.getResponseCode();
                        // o quinto redirect nao e seguido: cai no erro HTTP abaixo
                        if (code >= 300 && code < 400 && c.getHeaderField("Location") != null && hops < 4) {
                            target = new URL(target, c.getHeaderField("Location"));
                            c.disconnect();
                            continue;
                        }
                        // Only 200 is accepted. The loop always ends by break or throw, so c is
                        // set afterwards.
                        if (code != 200) throw new Exception("HTTP " + code);
                        break;
                    }
                    long total = c.getContentLength();
                    try (java.io.InputStream in = c.getInputStream();
                         java.io.FileOutputStream out = new java.io.FileOutputStream(apk)) {
                        byte[] buf = new byte[65536];
                        long done = 0;
                        int last = -1, n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            // Progress is sent only when the integer percentage lands exactly on a
                            // multiple of 5. Example: a 1,310,720-byte file read in 65,536-byte
                            // blocks reports 5, 10, …, 100. An unknown length gives -1 and nothing
                            // is sent.
                            int pct = total > 0 ? (int) (done * 100 / total) : -1;
                            if (pct != last && pct % 5 == 0) { upd(String.valueOf(pct)); last = pct; }
                        }
                    } finally {
                        c.disconnect();
                    }
                    // so instala se versao e assinatura do APK conferem
                    if (!apkOurs(apk)) {
                        apk.delete();
                        throw new Exception("assinatura do APK não confere. Atualize pelo link streambox.example/download/streambox.apk");
                    }
                    apk.setReadable(true, false);
                    // install starts activities, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() { @Override public void run() { install(); } });
                } catch (Exception e) {
                    upd("erro: " + e.getMessage());
                }
            }}).start();
        }
    }

    // ===================================================================
    // Mapeia o keycode Android para o codigo de tecla do JS.
    // devolve 0 para as teclas que seguem o comportamento padrao.
    // ===================================================================
    private static int jsKey(int c) {
        // KEYCODE_DPAD_UP through KEYCODE_DPAD_CENTER is a contiguous range. Any code in it other
        // than the four arrows maps to 13, the same value as enter.
        if (c >= KeyEvent.KEYCODE_DPAD_UP && c <= KeyEvent.KEYCODE_DPAD_CENTER) {
            switch (c) {
                case KeyEvent.KEYCODE_DPAD_UP:     return 38;
                case KeyEvent.KEYCODE_DPAD_DOWN:   return 40;
                case KeyEvent.KEYCODE_DPAD_LEFT:   return 37;
                case KeyEvent.KEYCODE_DPAD_RIGHT:  return 39;
                default:                           return 13; // select/centro
            }
        }
        if (c == KeyEvent.KEYCODE_BACK || c == KeyEvent.KEYCODE_ESCAPE
                || c == KeyEvent.KEYCODE_BUTTON_B) return 10009;  // voltar
        if (c == KeyEvent.KEYCODE_ENTER || c == KeyEvent.KEYCODE_NUMPAD_ENTER
                || c == KeyEvent.KEYCODE_BUTTON_A) return 13;     // enter
        if (c == KeyEvent.KEYCODE_SPACE) return 32;
        if (c == KeyEvent.KEYCODE_HEADSETHOOK
                || c == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return 10252; // play/pause
        if (c == KeyEvent.KEYCODE_MENU || c == KeyEvent.KEYCODE_INFO) return 457;
        if (c == KeyEvent.KEYCODE_MEDIA_PLAY) return 415;
        if (c == KeyEvent.KEYCODE_MEDIA_PAUSE) return 19;
        if (c == KeyEvent.KEYCODE_MEDIA_STOP) return 413;
        if (c == KeyEvent.KEYCODE_MEDIA_REWIND) return 412;
        if (c == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) return 417;
        if (c == KeyEvent.KEYCODE_PAGE_UP || c == KeyEvent.KEYCODE_CHANNEL_UP) return 427;
        if (c == KeyEvent.KEYCODE_PAGE_DOWN || c == KeyEvent.KEYCODE_CHANNEL_DOWN) return 428;
        // KEYCODE_0 is 7, so adding 41 maps 7..16 onto 48..57.
        if (c >= KeyEvent.KEYCODE_0 && c <= KeyEvent.KEYCODE_9) return c + 41; // 7..16 -> 48..57
        // KEYCODE_NUMPAD_0 is 144, so subtracting 96 gives the same 48..57 as the top-row digits.
        if (c >= KeyEvent.KEYCODE_NUMPAD_0 && c <= KeyEvent.KEYCODE_NUMPAD_9) return c - 96; // 144..153 -> 48..57
        // A 0 tells dispatchKeyEvent to leave the key to the default handling.
        return 0;
    }
}
