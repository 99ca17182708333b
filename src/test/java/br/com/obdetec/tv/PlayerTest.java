/*
 * Tests NativePlayer through the "AndroidPlayer" bridge object of an activity built with
 * AppTest.behind(). Bridge calls post their work to the UI thread, so playing() idles the main
 * looper before reading mp. Covers page play, pause, resume and stop with subtitles, suspend and
 * restore while the app is hidden, and release on reload and exit.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.TimedText;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static final String URL = "http://192.0.2.10/canal/index.m3u8";

    // o MediaPlayer do Robolectric so toca uma fonte descrita pelo teste
    @Before public void media() {
        // The source is 60000 ms long and has no preparation delay, so prepareAsync completes, and
        // start runs, as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static NativePlayer player(MainActivity a) {
        return (NativePlayer) shadowOf(AppTest.web(a)).getJavascriptInterface("AndroidPlayer");
    }

    static boolean playing(NativePlayer p) {
        // Runs the posted bridge work and the prepared callback before the state is read.
        AppTest.idle(0);
        return p.mp != null && p.mp.isPlaying();
    }

    @Test public void pagePlaysPausesResumesWithSubtitles() {
        MainActivity a = AppTest.behind().get();
        NativePlayer p = player(a);
        p.play(URL);
        assertTrue(playing(p));
        p.pause();
        assertFalse(playing(p));
        p.resume();
        assertTrue(playing(p));

        // Child 2 of the root is the subtitle view; non-empty timed text shows it, and stop's
        // release clears it through onTimedText(null, null), hiding it.
        TextView sub = (TextView) AppTest.root(a).getChildAt(2);
        p.onTimedText(p.mp, new TimedText("Olá, mundo", null));
        assertEquals("Olá, mundo", sub.getText().toString());
        assertEquals(View.VISIBLE, sub.getVisibility());
        p.stop();
        assertFalse(playing(p));
        assertNull(p.mp);
        assertEquals(View.GONE, sub.getVisibility());
    }

    @Test public void hiddenAppSuspendsAndRestoresOnlyWhatPlayed() {
        ActivityController<MainActivity> c = AppTest.behind();
        NativePlayer p = player(c.get());
        p.play(URL);
        assertTrue(playing(p));
        c.pause().stop();
        assertFalse(playing(p));
        c.restart().resume();
        assertTrue(playing(p));
        // suspend only marks a player it found playing, so after a page pause, hiding and showing
        // the app leaves playback paused.
        p.pause();                                         // pausado pela pagina: continua pausado
        c.pause().stop().restart().resume();
        assertFalse(playing(p));
    }

    @Test public void reloadAndExitReleasePlayer() {
        MainActivity a = AppTest.behind().get();
        NativePlayer p = player(a);
        p.play(URL);
        assertTrue(playing(p));
        // reload and exit each release the player, leaving mp null; a later play builds a new one.
        AppTest.app(a).reload();
        assertNull(p.mp);
        p.play(URL);
        assertTrue(playing(p));
        AppTest.app(a).exit();
        assertNull(p.mp);
    }
}
