package br.com.obdetec.tv;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Native video for the page (bridge AndroidPlayer): a MediaPlayer on a SurfaceView behind the
 * transparent WebView, with the stream's timed text in a TextView above it. Bridge methods run
 * on a WebView thread and post their work to the UI thread.
 */
public class NativePlayer implements SurfaceHolder.Callback, MediaPlayer.OnTimedTextListener {
    private final Activity act;
    private final View web;
    private SurfaceHolder holder;
    private TextView sub;
    MediaPlayer mp;
    private boolean suspended; // pausado pelo suspend(), nao pela pagina

    NativePlayer(Activity act, FrameLayout root, View web) {
        this.act = act;
        this.web = web;
        // adicionada antes da WebView: fica atras dela
        SurfaceView sv = new SurfaceView(act);
        sv.getHolder().addCallback(this);
        root.addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // legenda nativa: embaixo, no centro, por cima de tudo
    void attachSubtitles(FrameLayout root) {
        sub = new TextView(act);
        sub.setTextColor(Color.WHITE);
        sub.setBackgroundColor(0xAA000000);
        sub.setTextSize(22);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(24, 8, 24, 8);
        sub.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = 48;
        root.addView(sub, lp);
    }

    @Override public void onTimedText(MediaPlayer p, TimedText t) {
        String s = t == null ? null : t.getText();
        if (sub == null) return;
        sub.setText(s == null ? "" : s);
        sub.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @JavascriptInterface public void play(final String url) {
        web.post(new Runnable() { @Override public void run() {
            release(); // troca o que estiver tocando
            mp = new MediaPlayer();
            try {
                mp.setDataSource(url);
                if (holder != null) mp.setDisplay(holder);
                mp.setOnTimedTextListener(NativePlayer.this);
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override public void onPrepared(MediaPlayer p) {
                        // primeira faixa de texto do stream vira a legenda
                        try {
                            MediaPlayer.TrackInfo[] ti = p.getTrackInfo();
                            for (int i = 0; i < ti.length; i++)
                                if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                                    p.selectTrack(i);
                                    break;
                                }
                        } catch (Exception ignore) {}
                        p.start();
                    }
                });
                mp.prepareAsync();
            } catch (Exception e) {
                release();
            }
        }});
    }

    @JavascriptInterface public void pause() {
        web.post(new Runnable() { @Override public void run() {
            if (mp != null && mp.isPlaying()) mp.pause();
        }});
    }

    @JavascriptInterface public void resume() {
        web.post(new Runnable() { @Override public void run() {
            try { if (mp != null) mp.start(); } catch (IllegalStateException ignore) {} // ainda preparando
        }});
    }

    @JavascriptInterface public void stop() {
        web.post(new Runnable() { @Override public void run() { release(); } });
    }

    // app oculto: pausa e lembra que estava tocando
    void suspend() {
        if (mp != null && mp.isPlaying()) {
            mp.pause();
            suspended = true;
        }
    }

    // volta a tocar so o que o suspend() pausou
    void restore() {
        if (suspended && mp != null) mp.start();
        suspended = false;
    }

    void release() {
        suspended = false;
        if (mp != null) {
            mp.release();
            mp = null;
        }
        onTimedText(null, null);
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        if (mp != null) mp.setDisplay(h);
    }

    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hh) {}

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        holder = null;
        if (mp != null) mp.setDisplay(null);
    }
}
