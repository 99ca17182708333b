/*
 * Robolectric tests that drive MainActivity through its lifecycle, key and touch events, window
 * insets and its "AndroidApp" bridge, and check the results through the WebView shadow's last
 * loaded URL and last evaluated script, the "app" preferences and the requested orientation. Most
 * tests start from behind(), whose activity shows the WebView screen instead of the warning text.
 * The helpers find the root layout, the WebView inside it and its bridge object. idle advances the
 * main looper clock so that delayed work, such as the 700 ms recreation, runs on demand.
 * Preferences written before behind() are what the new activity reads.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    // comeca atras da checagem de assinatura: o PackageManager falha para o pacote do app
    static ActivityController<MainActivity> behind() {
        // The package is removed before setup() runs create, start and resume, so the activity
        // already meets the failing PackageManager when it first builds its screen; the first test
        // shows that with the package present no WebView appears.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        return c.setup();
    }

    static ViewGroup root(MainActivity a) {
        // The first child of the content view is the activity's own root layout; every other view
        // helper searches inside it.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) {
        ViewGroup r = root(a);
        // Scans the children instead of using a fixed index, and returns null when only the
        // warning text is shown, which the first test relies on.
        for (int i = 0; i < r.getChildCount(); i++) if (r.getChildAt(i) instanceof WebView) return (WebView) r.getChildAt(i);
        return null;
    }

    /**
     * The same "app" preferences file that Doh reads; a value written here before behind() is what
     * the activity finds on creation.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    static void feature(String name, boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, on);
    }

    static void idle(long ms) {
        // idleFor moves the fake clock forward and runs whatever was posted within that span: 699
        // ms leaves the activity in place and one more millisecond recreates it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // tecla pressionada no instante t (ms)
    static boolean key(MainActivity a, int code, long t) {
        // Down time and event time are both t, so each test sets the gaps exactly; for example, a
        // back press at 20000 followed by one at 20399 is 399 ms apart.
        return a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
    }

    /**
     * The exact script expected for a page key code, guarded so that it does nothing when the page
     * has not defined window.__androidKey.
     */
    static String key(int js) { return "window.__androidKey&&window.__androidKey(" + js + ")"; }

    /**
     * Only the last evaluated script is kept, so a key that goes to the system leaves the previous
     * value in place; it stays null until a script is evaluated.
     */
    static String js(MainActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    static MainActivity.AppBridge app(MainActivity a) {
        // Returns the registered object as an AppBridge so that tests can call its bridge methods
        // directly on the test thread.
        return (MainActivity.AppBridge) shadowOf(web(a)).getJavascriptInterface("AndroidApp");
    }

    @Test public void startShowsWarningWithoutOfficialSignatureAndPageBehindCheck() {
        // No behind() here: the package is present, so the root's first child is the warning
        // TextView and no WebView exists.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(web(a));
        assertTrue(((TextView) root(a).getChildAt(0)).getText().toString().contains("não é o StreamBox original"));

        a = behind().get();
        WebView w = web(a);
        assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getJavascriptInterface("AndroidApp") instanceof MainActivity.UpdBridge);
        assertTrue(shadowOf(w).getJavascriptInterface("AndroidPlayer") instanceof NativePlayer);
        // Z-order by index: video surface at 0 behind the WebView at 1, and the subtitle TextView
        // at 2 above both.
        ViewGroup r = root(a);
        assertTrue(r.getChildAt(0) instanceof SurfaceView);
        assertSame(w, r.getChildAt(1));
        assertTrue(r.getChildAt(2) instanceof TextView);
        int f = a.getWindow().getAttributes().flags;
        assertTrue((f & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 && (f & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, a.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation()); // celular
    }

    @Test public void keysReachPageWithBackDebounceAndSystemPaths() {
        prefs().edit().putString("ui", "mobile").apply();
        MainActivity a = behind().get();
        // Trace: up at 10000 sends 38; back at 20000 sends 10009; up at 20100 sends 38; back at
        // 20399 is consumed (true) but not sent, so 38 stays as the last script. In the mobile
        // layout, digit 5 and volume up both go to the system and also leave 38.
        assertTrue(key(a, KeyEvent.KEYCODE_DPAD_UP, 10000));
        assertEquals(key(38), js(a));
        key(a, KeyEvent.KEYCODE_BACK, 20000);
        assertEquals(key(10009), js(a));
        key(a, KeyEvent.KEYCODE_DPAD_UP, 20100);
        assertTrue(key(a, KeyEvent.KEYCODE_BACK, 20399)); // segundo voltar em menos de 400 ms
        assertEquals(key(38), js(a));
        key(a, KeyEvent.KEYCODE_5, 30000);                 // celular: numero segue o sistema
        key(a, KeyEvent.KEYCODE_VOLUME_UP, 30100);         // sem mapa: segue o sistema
        assertEquals(key(38), js(a));
    }

    @Test public void keyMapGivesPageCodes() {
        prefs().edit().putString("ui", "tv").apply();
        MainActivity a = behind().get();
        int[][] map = {{KeyEvent.KEYCODE_DPAD_UP, 38}, {KeyEvent.KEYCODE_DPAD_DOWN, 40},
                {KeyEvent.KEYCODE_DPAD_LEFT, 37}, {KeyEvent.KEYCODE_DPAD_RIGHT, 39},
                {KeyEvent.KEYCODE_DPAD_CENTER, 13}, {KeyEvent.KEYCODE_BUTTON_A, 13},
                {KeyEvent.KEYCODE_ESCAPE, 10009}, {KeyEvent.KEYCODE_SPACE, 32},
                {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 10252}, {KeyEvent.KEYCODE_INFO, 457},
                {KeyEvent.KEYCODE_MEDIA_PLAY, 415}, {KeyEvent.KEYCODE_MEDIA_PAUSE, 19},
                {KeyEvent.KEYCODE_MEDIA_STOP, 413}, {KeyEvent.KEYCODE_MEDIA_REWIND, 412},
                {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 417}, {KeyEvent.KEYCODE_CHANNEL_UP, 427},
                {KeyEvent.KEYCODE_PAGE_DOWN, 428}, {KeyEvent.KEYCODE_0, 48}, {KeyEvent.KEYCODE_9, 57},
                {KeyEvent.KEYCODE_NUMPAD_0, 48}, {KeyEvent.KEYCODE_NUMPAD_9, 57}};
        long t = 10000;
        // Keys are a second apart, from 11000 up, so no timing rule can swallow one; in the tv
        // layout digits and numpad digits reach the page as 48 to 57.
        for (int[] m : map) {
            key(a, m[0], t += 1000);
            assertEquals(key(m[1]), js(a));
        }
    }

    @Test public void arrowOnUntouchedPhoneSwitchesToTvOnce() {
        ActivityController<MainActivity> c = behind();
        MainActivity a = c.get();
        // Fresh preferences with no "ui": the first arrow is consumed without any script, "tv" is
        // saved, landscape is requested and the activity is recreated exactly 700 ms later.
        assertTrue(key(a, KeyEvent.KEYCODE_DPAD_DOWN, 10000));
        assertNull(js(a));
        assertEquals("tv", prefs().getString("ui", ""));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        idle(699);
        assertSame(a, c.get());
        idle(1);
        assertNotSame(a, c.get());

        MainActivity b = behind().get();

        // Second activity b: a stored mode or an earlier touch each stop the switch, so the arrows
        // go to the page as 40 and 38 and "ui" stays empty.
        prefs().edit().putString("ui", "mobile").apply(); // modo escolhido: nao troca
        key(b, KeyEvent.KEYCODE_DPAD_DOWN, 20000);
        assertEquals(key(40), js(b));
        prefs().edit().putString("ui", "").apply();        // depois de um toque: nao troca
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key(b, KeyEvent.KEYCODE_DPAD_UP, 30000);
        assertEquals(key(38), js(b));
        assertEquals("", prefs().getString("ui", ""));
    }

    @Test public void layoutModeFromPreferenceOrTvHeuristic() {
        Application app = RuntimeEnvironment.getApplication();
        // Heuristic trace, with isTv re-evaluated on each call: touchscreen plus battery gives
        // mobile; a television UI mode, leanback or d-pad navigation each give tv; with none of
        // these, smallest width 600 with a battery gives mobile, 600 without a battery gives tv,
        // 320 gives mobile, and losing the touchscreen gives tv.
        feature(PackageManager.FEATURE_TOUCHSCREEN, true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true));
        ActivityController<MainActivity> c = behind();
        MainActivity.AppBridge b = app(c.get());
        assertFalse(b.isTv());
        assertEquals("mobile", b.uiMode());

        UiModeManager um = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(um).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(b.isTv());
        shadowOf(um).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        feature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(b.isTv());
        feature(PackageManager.FEATURE_LEANBACK, false);
        // The activity's live Configuration object is edited in place, so later isTv calls read
        // the new navigation and width values without any recreation.
        Configuration cfg = c.get().getResources().getConfiguration();
        cfg.navigation = Configuration.NAVIGATION_DPAD;
        assertTrue(b.isTv());
        cfg.navigation = Configuration.NAVIGATION_NONAV;
        cfg.smallestScreenWidthDp = 600;                   // tela grande com bateria: celular
        assertFalse(b.isTv());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, false));
        assertTrue(b.isTv());
        cfg.smallestScreenWidthDp = 320;
        assertFalse(b.isTv());
        feature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertTrue(b.isTv());
        assertEquals("tv", b.uiMode());

        // An explicit "mobile" overrides the heuristic; reload requests portrait at once and
        // recreates the activity after 700 ms. An unknown value falls back to the heuristic, which
        // still says tv because the touchscreen is off.
        b.setUiMode("mobile");
        assertEquals("mobile", b.uiMode());
        b.reload();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, c.get().getRequestedOrientation());
        MainActivity old = c.get();
        idle(700);
        assertNotSame(old, c.get());
        b.setUiMode("outro");                              // valor desconhecido: heuristica
        assertEquals("tv", b.uiMode());
    }

    @Test public void orientationAskedByPage() {
        MainActivity a = behind().get();
        String[] modes = {"portrait", "free", "landscape"};
        // Matched by index to the strings in modes.
        int[] want = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
        for (int i = 0; i < modes.length; i++) {
            app(a).setOrientation(modes[i]);
            assertEquals(want[i], a.getRequestedOrientation());
        }
    }

    @Test public void deviceFactsForPage() {
        MainActivity a = behind().get();
        MainActivity.AppBridge b = app(a);
        // deviceId is an empty string while ANDROID_ID is unset; model joins manufacturer, model
        // and release as "maker model (Android release)".
        assertEquals("", b.deviceId());
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", b.deviceId());
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Box 4K");
        ShadowBuild.setVersionRelease("15");
        assertEquals("Acme Box 4K (Android 15)", b.model());
        // versionCode falls back to 0 while behind()'s removed package makes the lookup fail, and
        // reads 42 once a PackageInfo with that value is installed.
        assertEquals(0, b.versionCode());                  // PackageManager falhou
        PackageInfo pi = new PackageInfo();
        pi.packageName = a.getPackageName();
        pi.versionCode = 42;
        shadowOf(a.getPackageManager()).installPackage(pi);
        assertEquals(42, b.versionCode());
    }

    @Test public void linksLeaveAppOnlyOverHttp() {
        MainActivity a = behind().get();
        WebViewClient wc = shadowOf(web(a)).getWebViewClient();
        assertFalse(wc.shouldOverrideUrlLoading(web(a), "file:///android_asset/www/index.html"));
        assertTrue(wc.shouldOverrideUrlLoading(web(a), "https://streambox.example/ajuda"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://streambox.example/ajuda", i.getDataString());
        assertTrue(wc.shouldOverrideUrlLoading(web(a), "intent://x#Intent;end"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void pipOnlyInMobileLayoutAndReportedToPage() {
        feature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        prefs().edit().putString("ui", "tv").apply();
        ActivityController<MainActivity> c = behind();
        MainActivity a = c.get();
        // PiP support depends on the layout: false in tv, true after switching to mobile. Leaving
        // the app enters PiP only after setPipAuto(true).
        assertFalse(app(a).pipSupported());
        app(a).setUiMode("mobile");
        assertTrue(app(a).pipSupported());
        c.userLeaving();
        assertFalse(a.isInPictureInPictureMode());
        app(a).setPipAuto(true);
        c.userLeaving();
        assertTrue(a.isInPictureInPictureMode());
        // The callback is invoked by hand to check that each PiP change is forwarded to
        // window.__androidPip.
        a.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("window.__androidPip&&window.__androidPip(true)", js(a));
        c.pause();                                         // em PiP a janela segue visivel
        assertEquals("window.__androidPip&&window.__androidPip(true)", js(a));
        // While in PiP, pause neither reports the page hidden nor pauses the WebView.
        assertFalse(shadowOf(web(a)).wasOnPauseCalled());
        a.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals("window.__androidPip&&window.__androidPip(false)", js(a));
    }

    @Test public void hiddenAndBackTellPage() {
        ActivityController<MainActivity> c = behind();
        MainActivity a = c.get();
        c.pause();
        assertEquals("window.__androidVisible&&window.__androidVisible(false)", js(a));
        assertTrue(shadowOf(web(a)).wasOnPauseCalled());
        // The play key replaces the last script with key(415), so the assertion after stop proves
        // stop sent no second hidden notice; resume then reports the page visible again.
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY, 10000);
        c.stop();                                          // ja oculto: nao avisa de novo
        assertEquals(key(415), js(a));
        c.restart().resume();
        assertEquals("window.__androidVisible&&window.__androidVisible(true)", js(a));
    }

    @Test public void cutoutSetsWebViewMargins() {
        MainActivity a = behind().get();
        // Cutout insets become WebView margins in left, top, right, bottom order; insets without a
        // cutout reset all four to zero.
        root(a).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(10, 20, 30, 40), null, null, null, null)).build());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web(a).getLayoutParams();
        assertArrayEquals(new int[]{10, 20, 30, 40}, new int[]{lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin});
        root(a).dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        lp = (FrameLayout.LayoutParams) web(a).getLayoutParams();
        assertArrayEquals(new int[4], new int[]{lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin});
    }

    @Test public void exitFinishes() {
        MainActivity a = behind().get();
        // Calling exit on the page bridge finishes the activity.
        app(a).exit();
        assertTrue(a.isFinishing());
    }
}
