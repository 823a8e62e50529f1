/*
 * Robolectric tests of MyVideoView, the activity that plays the engine's videos from the patch OBB
 * with subtitles. Each test writes the OBB, starts the game, launches the player with a video_name
 * extra and gives its SurfaceView an 800x480 surface. ShadowMediaPlayer reports every source as
 * 5000 ms long. Subtitles are read from the TextView as the main looper advances, and
 * MyVideoView.isVideoCompleted shows whether a video has ended, whether by a tap or by playing to
 * its end.
 */
package com.evvafen.mc3;

import static com.evvafen.mc3.AppProcess.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftM3HM.GloftM3HM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import video.MyVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Exercises the parser's tolerance: a leading byte order mark, CRLF line ends, a dot instead
     * of a comma and no spaces around the arrow in the second cue, and padding around a line; the
     * second cue spans two lines.
     */
    private static final String SRT = "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nCiao\r\n\r\n"
            + "2\r\n00:00:03.000-->00:00:04.000\r\n  Due  \r\nrighe\r\n";

    private final Locale device = Locale.getDefault();
    private MyVideoView video;

    @Before
    public void newProcess() throws Exception {
        AppProcess.fresh();
        // Every source reports 5000 ms, so a video ends after five seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void deviceLanguage() {
        Locale.setDefault(device);
    }

    /** Starts the player as the engine does, and gives it its surface. */
    private void play(String name) {
        video = Robolectric.buildActivity(MyVideoView.class,
                new Intent().putExtra("video_name", name)).setup().get();
        SurfaceView view = AppProcess.find(video.getWindow().getDecorView(), SurfaceView.class);
        AppProcess.giveSurface(view, 800, 480);
    }

    private String subtitleAt(long ms) {
        // Looper time accumulates across calls, so successive ms values add up to the playback
        // position.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return AppProcess.find(video.getWindow().getDecorView(), TextView.class).getText().toString();
    }

    @Test
    public void videoPlaysFromThePatchObbWithTheDevicesSubtitlesAndATapSkipsIt() throws Exception {
        Locale.setDefault(Locale.ITALY);
        // Both English and Italian subtitles are present; with the locale set to Italy, the
        // Italian ones are expected.
        AppProcess.writePatchObb("intro.mp4", "video", "intro_English.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\n",
                "intro_italian.srt", SRT);
        AppProcess.startGame();
        play("obb/intro.mp4");
        // Positions add up: at 10 ms nothing shows, 1510 ms is inside the first cue (1.0 to 2.5
        // s), 2710 ms falls between cues, and 3510 ms is inside the second cue, whose lines are
        // trimmed and joined by a newline.
        assertEquals("", subtitleAt(10));
        assertEquals("Ciao", subtitleAt(1500));
        assertEquals("", subtitleAt(1200));
        assertEquals("Due\nrighe", subtitleAt(800));
        assertEquals(0, MyVideoView.isVideoCompleted());

        // A down and an up at the same point form a tap that skips the video, sets the flag to 1
        // and logs SetFinished for the engine.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(video.isFinishing());
        assertEquals(1, MyVideoView.isVideoCompleted());
        assertTrue(logged("Engine", "MyVideoView.SetFinished()"));
    }

    @Test
    public void aLogoPlaysToItsEndWithoutSkipping() throws Exception {
        AppProcess.writePatchObb("LOGO_Studio.mp4", "video");
        AppProcess.startGame();
        play("LOGO_Studio.mp4");
        // A lone touch up doesn't end the logo; it finishes once its 5000 ms have played within
        // the six seconds idled.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(video.isFinishing());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(video.isFinishing());
        assertEquals(1, MyVideoView.isVideoCompleted());
    }

    @Test
    public void aCompressedVideoIsNotPlayed() throws Exception {
        File obb = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), GloftM3HM.PATCH_OBB);
        // ZipOutputStream deflates entries by default, so the video is stored compressed; the
        // player finishes at once and logs it as not found.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("intro.mp4"));
            zip.write(new byte[4096]);
        }
        AppProcess.startGame();
        play("intro.mp4");
        assertTrue(video.isFinishing());
        assertTrue(AppProcess.logged("MC3", "video intro.mp4 non trovato"));
    }
}
