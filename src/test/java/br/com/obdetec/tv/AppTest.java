package br.com.obdetec.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    // comeca atras da checagem de assinatura: o PackageManager falha para o pacote do app
    static ActivityController<MainActivity> behind() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        return c.setup();
    }

    static ViewGroup root(MainActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) {
        ViewGroup r = root(a);
        for (int i = 0; i < r.getChildCount(); i++) if (r.getChildAt(i) instanceof WebView) return (WebView) r.getChildAt(i);
        return null;
    }

    static String js(MainActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    static MainActivity.AppBridge app(MainActivity a) {
        return (MainActivity.AppBridge) shadowOf(web(a)).getJavascriptInterface("AndroidApp");
    }

    @Test public void startShowsWarningWithoutOfficialSignatureAndPageBehindCheck() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(web(a));
        assertTrue(((TextView) root(a).getChildAt(0)).getText().toString().contains("não é o StreamBox original"));

        a = behind().get();
        WebView w = web(a);
        assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getJavascriptInterface("AndroidApp") instanceof MainActivity.UpdBridge);
        assertTrue(shadowOf(w).getJavascriptInterface("AndroidPlayer") instanceof NativePlayer);
        ViewGroup r = root(a);
        assertTrue(r.getChildAt(0) instanceof SurfaceView);
        assertSame(w, r.getChildAt(1));
        assertTrue(r.getChildAt(2) instanceof TextView);
        int f = a.getWindow().getAttributes().flags;
        assertTrue((f & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 && (f & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, a.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
