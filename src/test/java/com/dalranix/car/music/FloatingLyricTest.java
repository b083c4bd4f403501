/*
 * Drives the floating lyric window through a real PlaybackService and the server's songs, and
 * reads the window back from the shadow window manager and its layout params. Each test calls
 * startWindow, which sets the shared window field that text and params read. Time moves only when
 * advance or idle runs the main looper, so lyric positions, fade timers and speed polling are
 * reached by moving the looper clock by set amounts. System and HUD broadcasts enter and leave the
 * screensaver, and speed comes from system properties or simulated GPS fixes, in the order the
 * test sets them.
 */
package com.dalranix.car.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.service.FloatingLyricService;
import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.Prefs;
import com.dalranix.car.music.util.SpeedHelper;
import com.dalranix.car.music.view.CompassView;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The floating lyric window and the screensaver it turns into. */
public class FloatingLyricTest extends AppTest {
    /**
     * Root of the floating window, set by startWindow; text and params read from it, so each test
     * calls startWindow before using them.
     */
    private View window;
    private PlaybackService service;

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due, which is how
     * playback position, lyric ticks and the fade timer advance in these tests.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A hidden TextView reads as an empty string, so asserting "" checks that a line or button is
     * not shown.
     */
    private String text(int id) {
        TextView view = window.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /**
     * Idles right after sending so the service's receiver has handled the intent before the test
     * reads the window.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /**
     * Starting the service is what adds the window; floatingWindow finds it by its normal layout,
     * and the attached check fails early if it was never added.
     */
    private ServiceController<FloatingLyricService> startWindow() {
        ServiceController<FloatingLyricService> floating = Robolectric.buildService(FloatingLyricService.class).create().startCommand(0, 1);
        window = floatingWindow();
        assertTrue(window.isAttachedToWindow());
        return floating;
    }

    /**
     * Down time and event time are the same instant; the event is recycled after dispatch because
     * MotionEvent.obtain takes it from a shared pool.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void windowFollowsTheSongItsButtonsDriveThePlayerAndDragSavesThePosition() {
        saveServer();
        // The preference is turned off first, so the next assertion shows that starting the
        // service turns it back on.
        Prefs.setShowFloatingLyrics(app, false);
        ServiceController<FloatingLyricService> floating = startWindow();
        assertTrue(Prefs.shouldShowFloatingLyrics(app));
        assertEquals("桌面歌词已开启", text(R.id.float_lyric_text));
        // With no saved position the window opens at x 100, y 300.
        assertEquals(100, params().x);
        assertEquals(300, params().y);

        service = startPlaybackService();
        List<Song> songs = serverSongs("Highway Songs");
        advance(1000);
        service.setPlaylist(songs, 0);
        idleUntil("lyrics", () -> !service.getCurrentLyrics().isEmpty());
        // At 1.6 s into the song the window shows the second API line as current and the third as
        // next.
        advance(1600);
        assertEquals("API lyric: wheels on the line", text(R.id.float_lyric_text));
        assertEquals("API lyric: sun on the hood", text(R.id.float_lyric_text_next));

        // The replacement lyrics have an empty line at 0 s, so the current line falls back to
        // title and artist, and the next line is the one at 9 s.
        service.updateSongLyrics(service.getCurrentSong(), "[00:00.00]\n[00:09.00]Much later");
        advance(500);
        assertEquals("Open Road - Nora Vale", text(R.id.float_lyric_text));
        assertEquals("Much later", text(R.id.float_lyric_text_next));

        // The player was playing, so the play button pauses it; next and previous then move
        // through the album's order.
        window.findViewById(R.id.float_btn_play).performClick();
        assertFalse(service.isPlaying());
        window.findViewById(R.id.float_btn_next).performClick();
        assertEquals("Night Drive", service.getCurrentSong().getTitle());
        window.findViewById(R.id.float_btn_prev).performClick();
        assertEquals("Open Road", service.getCurrentSong().getTitle());

        // Before the looper runs, the window shows the radio's paused status; after idle the
        // stream plays and the window names the station.
        service.playRadio("Drive FM", SERVER + "/radio");
        assertEquals("电台已暂停", text(R.id.float_lyric_text));
        idle();
        assertTrue(service.isPlaying());
        assertEquals("网络电台: Drive FM", text(R.id.float_lyric_text));

        // Down at (10,10) and up at (60,40) is a drag of 50 by 30, so the window moves from
        // (100,300) to (150,330), and that position is saved.
        touch(window, MotionEvent.ACTION_DOWN, 10, 10);
        touch(window, MotionEvent.ACTION_MOVE, 60, 40);
        touch(window, MotionEvent.ACTION_UP, 60, 40);
        assertEquals(150, params().x);
        assertEquals(330, params().y);
        assertEquals(150, Prefs.getFloatingX(app, 0));
        assertEquals(330, Prefs.getFloatingY(app, 0));

        // Close turns the preference off and stops the service itself; the window goes away only
        // once the service is destroyed.
        window.findViewById(R.id.float_btn_close).performClick();
        assertFalse(Prefs.shouldShowFloatingLyrics(app));
        assertTrue(shadowOf(floating.get()).isStoppedBySelf());
        floating.destroy();
        assertNull(floatingWindow());
    }

    @Test
    public void screensaverShowsLyricsSpeedAndCompassAndExitsWhereTheWindowWas() throws Exception {
        saveServer();
        // Location permission and an enabled GPS provider let the speed source register for fixes;
        // the car property is set before the window starts, so the first speed reading comes from
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSystemProperties.override("sys.current.gpsinfo", "3112:12130:1290");
        service = startPlaybackService();
        List<Song> songs = serverSongs("Highway Songs");
        startWindow();
        advance(1000);
        service.setPlaylist(songs, 0);
        idleUntil("lyrics", () -> !service.getCurrentLyrics().isEmpty());

        // Screen off, dreaming and HUD show each enter the full-width screensaver. The HUD pairs
        // with its own dismiss, and the other two leave on screen on. Leaving restores the wrapped
        // width and x 100.
        for (String enter : new String[]{"android.intent.action.SCREEN_OFF", "android.intent.action.DREAMING_STARTED", "com.car.hud.show"}) {
            broadcast(enter);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params().width);
            assertTrue(window.findViewById(R.id.float_dream_layout).isShown());
            assertFalse(window.findViewById(R.id.float_normal_layout).isShown());
            assertEquals("Open Road", text(R.id.dream_song_title));
            assertEquals("Nora Vale", text(R.id.dream_song_artist));
            String exit = enter.equals("com.car.hud.show") ? "com.car.hud.dismiss" : "android.intent.action.SCREEN_ON";
            broadcast(exit);
            assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params().width);
            assertEquals(100, params().x);
            assertTrue(window.findViewById(R.id.float_normal_layout).isShown());
        }

        // Paused at 1.5 s: the screensaver opens on the line for that position.
        service.pause();
        service.seekTo(1500);
        idle();
        broadcast("android.intent.action.SCREEN_OFF");
        LinearLayout lines = window.findViewById(R.id.dream_lyric_container);
        // The container holds six children; child 2 is the active line in the highlight colour,
        // and child 1, the line before it, is in the dimmer colour.
        assertEquals(6, lines.getChildCount());
        TextView active = (TextView) lines.getChildAt(2);

        assertEquals("API lyric: wheels on the line", active.getText().toString());
        assertEquals(0x9900E5FF, active.getCurrentTextColor());
        assertEquals(0x4DFFFFFF, ((TextView) lines.getChildAt(1)).getCurrentTextColor());

        // Speed and heading: the car's GPS property, then the DVR watermark, then GPS fixes.
        assertEquals("36", text(R.id.dream_tv_speed));
        // With the car property cleared, the poll 1 s later falls back to the DVR watermark, whose
        // 45km/h shows as 45.
        ShadowSystemProperties.override("sys.current.gpsinfo", "");
        ShadowSystemProperties.override("persist.dvr.gps.watermark", "2026-12-17 10:00,N31.2,E121.3,45km/h");
        advance(1000);
        assertEquals("45", text(R.id.dream_tv_speed));
        ShadowSystemProperties.override("persist.dvr.gps.watermark", "");
        // With both properties empty the speed comes from the fix: 20 m/s × 3.6 = 72 km/h.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(20f);
        fix.setBearing(90f);
        shadowOf(locations).simulateLocation(fix);
        advance(1000);
        assertEquals("72", text(R.id.dream_tv_speed));
        // The test waits 2 s more, then reads the compass's private currentDegree by reflection; a
        // bearing of 90 is expected to show as 270.
        advance(2000);
        java.lang.reflect.Field degree = CompassView.class.getDeclaredField("currentDegree");
        degree.setAccessible(true);
        assertEquals(270f, degree.getFloat(window.findViewById(R.id.dream_compass_view)), 0.01f);

        // The controls fade after 5 s without a touch and come back on one.
        View controls = window.findViewById(R.id.dream_control_layout);
        // Since the last SCREEN_OFF the clock has moved 1 + 1 + 2 + 2 = 6 s, so the controls sit
        // at alpha 0.1; a touch down and 300 ms bring them back to 1.
        advance(2000);
        assertEquals(0.1f, controls.getAlpha(), 0.01f);
        touch(window.findViewById(R.id.dream_btn_play), MotionEvent.ACTION_DOWN, 1, 1);
        advance(300);
        assertEquals(1f, controls.getAlpha(), 0.01f);

        // The lyric switch button starts a rematch and reports it in a toast.
        window.findViewById(R.id.dream_btn_switch_lyric).performClick();
        assertEquals("正在重新向自建API匹配歌词...", ShadowToast.getTextOfLatestToast());
        // The source button toggles radio mode: the button then shows the music label, the lyric
        // switch is hidden, and the no-lyrics text names the station.
        window.findViewById(R.id.dream_btn_switch_source).performClick();
        assertTrue(service.isRadioMode());
        assertEquals("音乐", text(R.id.dream_btn_switch_source));
        assertEquals("", text(R.id.dream_btn_switch_lyric));
        assertTrue(text(R.id.dream_no_lyrics).contains(service.getRadioName()));
        // A second click returns to music, and the label goes back to FM.
        window.findViewById(R.id.dream_btn_switch_source).performClick();
        assertFalse(service.isRadioMode());
        assertEquals("FM", text(R.id.dream_btn_switch_source));

        // Tapping the screensaver leaves it; the window is back at y 300 because nothing moved it.
        window.findViewById(R.id.float_dream_layout).performClick();
        idle();
        assertTrue(window.findViewById(R.id.float_normal_layout).isShown());
        assertEquals(300, params().y);
    }

    @Test
    public void gpsTurnedOnAfterAFirstStartStillGivesSpeed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The first start finds GPS disabled; starting again once it is enabled must still
        // register for fixes, so a 10 m/s fix reads as 10 × 3.6 = 36 km/h.
        SpeedHelper.startLocationUpdates(app);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SpeedHelper.startLocationUpdates(app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(10f);
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals(36, SpeedHelper.getVehicleSpeed());
        // SpeedHelper is used through static methods and is not among the singletons AppTest
        // resets, so its updates are stopped here.
        SpeedHelper.stopLocationUpdates();
    }
}
