/*
 * Exercises PlaybackService by calling it directly, tapping MainActivity's Now Playing views,
 * pressing the buttons of its foreground notification and sending the boot broadcast, then
 * checking the player source, position, current song and broadcast intents. Timed behaviour is
 * driven by idling the main looper for exact spans of simulated time, so delays such as the 2 s
 * skip, the radio reconnect schedule and song completion are checked at their boundaries. Each
 * test gets the service from startPlaybackService or launch and leaves it in playbackController
 * for the shared base class.
 */
package com.dalranix.car.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.model.RadioStation;
import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.CacheManager;
import com.dalranix.car.music.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** PlaybackService's jobs, driven as the app and the system drive it. */
public class PlaybackTest extends AppTest {

    /**
     * Runs every main-looper task due within the next ms of simulated time, which is how playback
     * progress, scheduled skips and reconnects advance in these tests.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the resource id the button's drawable was built from, so the play/pause state can be
     * compared with R.drawable ids; the view must be an ImageView whose drawable came from a
     * resource.
     */
    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects, in send order, every broadcast the app has sent with the given action; other
     * actions are ignored.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) found.add(i);
        return found;
    }

    /**
     * Fails the test when the action was never broadcast, otherwise returns the most recent one,
     * which carries the current state.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        assertFalse("no " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    @Test
    public void nowPlayingControlsDriveTheService() throws Exception {
        // The song lengths used below come from the media server saved here: "Highway Songs" holds
        // Open Road, Night Drive and Coastline in that order, and the total time reads 00:04 for
        // Open Road.
        saveServer();
        MainActivity activity = launch();
        PlaybackService service = playbackController.get();
        List<Song> songs = serverSongs("Highway Songs");
        // The playlist is set while another tab is shown, so the checks after the Now Playing
        // click test what that tab shows when it is opened on an already playing service.
        activity.findViewById(R.id.nav_settings).performClick();
        service.setPlaylist(songs, 0);
        activity.findViewById(R.id.nav_now_playing).performClick();
        idle();
        View play = activity.findViewById(R.id.np_btn_play);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(play));

        play.performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play, icon(play));
        play.performClick();
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(play));

        // Progress moves the times and the bar; the bar seeks.
        advance(1600);
        assertEquals("00:01", text(activity, R.id.np_current_time));
        assertEquals("00:04", text(activity, R.id.np_total_time));
        SeekBar bar = activity.findViewById(R.id.np_seekbar);
        // The bar runs 0 to 100 over the 4000 ms song: 25 is 1000 ms (the "00:01" shown) and 40 is
        // 1600 ms, the most time that has passed.
        assertTrue(bar.getProgress() >= 25 && bar.getProgress() <= 40);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(75);
        seek.onStopTrackingTouch(bar);
        idle();
        // Progress 75 of 100 on a 4000 ms song seeks to 3000 ms when the touch ends.
        assertEquals(3000, service.getCurrentPosition());

        // Next and previous step and wrap round; the song's end plays the next.
        activity.findViewById(R.id.np_btn_prev).performClick();
        // Previous from index 0 wraps to the last song, and next from there wraps back to index 0.
        assertEquals("Coastline", service.getCurrentSong().getTitle());
        assertEquals("Coastline", text(activity, R.id.np_title));
        activity.findViewById(R.id.np_btn_next).performClick();
        assertEquals("Open Road", service.getCurrentSong().getTitle());
        idle();
        // 4100 ms passes the 4000 ms end of Open Road, so completion moves to index 1, and that
        // index is persisted.
        advance(4100);
        assertEquals("Night Drive", service.getCurrentSong().getTitle());
        assertEquals(1, Prefs.getSavedCurrentIndex(app));

        // Shuffle draws another song and previous walks back through those drawn.
        activity.findViewById(R.id.np_btn_shuffle).performClick();
        assertTrue(service.isShuffleMode());
        List<String> visited = new ArrayList<>();
        // Each next in shuffle mode must land on a different song than the one before it; the four
        // titles are kept to check the way back.
        for (int i = 0; i < 4; i++) {
            visited.add(service.getCurrentSong().getTitle());
            service.next();
            assertNotEquals(visited.get(i), service.getCurrentSong().getTitle());
        }
        // Previous undoes the shuffle draws in reverse: four taps visit the recorded titles from
        // the last drawn back to the first.
        for (int i = 3; i >= 0; i--) {
            activity.findViewById(R.id.np_btn_prev).performClick();
            assertEquals(visited.get(i), service.getCurrentSong().getTitle());
        }
    }

    @Test
    public void streamedSongIsCachedAndPlayedFromTheCacheWithoutNetworkItIsSkipped() throws Exception {
        saveServer();
        PlaybackService service = startPlaybackService();
        List<Song> songs = serverSongs("City Lights");
        Song song = songs.get(0);
        CacheManager cache = CacheManager.getInstance(app);
        service.setPlaylist(songs, 0);
        // The first play streams from the server's stream URL while the song is downloaded in the
        // background.
        assertSource(SubsonicClient.getInstance(app).getStreamUrl(song.getId()), service);
        idleUntil("download", () -> cache.getCachedFile(song) != null);
        File file = cache.getCachedFile(song);
        // A finished download is named after the song id with ".mp3" and leaves no ".tmp" partial
        // file beside it.
        assertEquals(song.getId() + ".mp3", file.getName());
        assertTrue(file.length() > 1000);
        assertFalse(new File(file.getParentFile(), song.getId() + ".tmp").exists());

        service.setPlaylist(songs, 0);
        // Playing the same song again uses the cached file's path instead of the stream URL.
        assertSource(file.getAbsolutePath(), service);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, index 1 has no cached file, so the service shows a toast, stays
        // paused and schedules a skip.
        shadowOf(cm).setActiveNetworkInfo(null);
        service.setPlaylist(songs, 1);
        assertEquals("无网络且无本地缓存，2秒后播放下一首", ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());
        // 1900 ms is just before and 2100 ms just after the 2 s skip; the next index wraps from 1
        // to 0, which is cached and so plays without network.
        advance(1900);
        assertEquals(songs.get(1).getId(), service.getCurrentSong().getId());
        advance(200);
        assertEquals(song.getId(), service.getCurrentSong().getId());
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void newServiceRestoresPlaylistShuffleOrStandbyRadio() {
        List<Song> songs = new ArrayList<>();
        songs.add(new Song("s1", "First", "A", "X", 100, null));
        songs.add(new Song("s2", "Second", "B", "X", 200, null));
        // Index 1 of two songs is restored as the current song, together with shuffle, but nothing
        // starts playing.
        Prefs.savePlaylist(app, songs, 1);
        Prefs.saveShuffleMode(app, true);
        PlaybackService service = startPlaybackService();
        assertEquals("Second", service.getCurrentSong().getTitle());
        assertTrue(service.isShuffleMode());
        assertFalse(service.isPlaying());
        playbackController.destroy();

        // Index 5 lies outside the two saved songs, so the new service restores no current song.
        Prefs.savePlaylist(app, songs, 5);
        service = startPlaybackService();
        assertNull(service.getCurrentSong());
        playbackController.destroy();

        // Saved radio mode wins over the saved playlist: the station name is restored and playback
        // stays stopped.
        Prefs.saveRadioMode(app, true, "Drive FM", "http://127.0.0.1:1/radio");
        service = startPlaybackService();
        assertTrue(service.isRadioMode());
        assertEquals("Drive FM", service.getRadioName());
        assertFalse(service.isPlaying());
        playbackController.destroy();

        // Nothing loaded: Now Playing previews the last song, paused.
        Prefs.saveRadioMode(app, false, "", "");
        Prefs.savePlaylist(app, new ArrayList<>(), -1);
        Prefs.saveLastSong(app, songs.get(0));
        playbackController = null;
        MainActivity activity = launch();
        assertEquals("First", text(activity, R.id.np_title));
        assertEquals("A", text(activity, R.id.np_artist));
        // The saved song's duration is 100 seconds, shown as 01:40; the play icon means the
        // preview is paused.
        assertEquals("01:40", text(activity, R.id.np_total_time));
        assertEquals(R.drawable.ic_play, icon(activity.findViewById(R.id.np_btn_play)));
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsControlTheService() throws Exception {
        saveServer();
        PlaybackService service = startPlaybackService();
        List<Song> songs = serverSongs("City Lights");
        service.setPlaylist(songs, 0);
        idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification's RemoteViews are inflated into a throwaway parent so their texts and
        // buttons can be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Neon Rain", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Milo Grant", ((TextView) view.findViewById(R.id.notification_artist)).getText().toString());

        assertEquals(PlaybackService.ACTION_TOGGLE, press(service, R.id.notification_btn_play));
        assertFalse(service.isPlaying());
        assertEquals(PlaybackService.ACTION_NEXT, press(service, R.id.notification_btn_next));
        // Next from Neon Rain, index 0 of City Lights, gives Last Exit; previous returns to Neon
        // Rain and restarts playback.
        assertEquals("Last Exit", service.getCurrentSong().getTitle());
        assertEquals(PlaybackService.ACTION_PREV, press(service, R.id.notification_btn_prev));
        assertEquals("Neon Rain", service.getCurrentSong().getTitle());
        idle();
        assertTrue(service.isPlaying());
        assertEquals(PlaybackService.ACTION_STOP, press(service, R.id.notification_btn_close));
        assertFalse(service.isPlaying());
        // The close button's stop action both stops the service and removes it from the
        // foreground.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Taps a button of the posted notification and delivers what it sends to the service. */
    private String press(PlaybackService service, int button) {
        // The latest foreground notification is used, because its buttons carry the pending
        // intents for the current state.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(button).performClick();
        Intent sent;
        // Robolectric records started-service intents instead of delivering them, so intents for
        // other services are skipped until one addressed to PlaybackService is found.
        do {
            sent = shadowOf(app).getNextStartedService();
        } while (!sent.getComponent().getClassName().equals(PlaybackService.class.getName()));
        // The intent is handed to onStartCommand by hand, which is where the service acts on the
        // button's action.
        service.onStartCommand(sent, 0, 1);
        return sent.getAction();
    }

    @Test
    public void carBroadcastsCarryStatusTrackAndLyricLine() {
        saveServer();
        PlaybackService service = startPlaybackService();
        List<Song> songs = serverSongs("Highway Songs");
        service.setPlaylist(songs, 0);
        // Lyrics load asynchronously; the wait makes sure the lyric broadcasts below have lines to
        // send.
        idleUntil("lyrics", () -> !service.getCurrentLyrics().isEmpty());
        advance(1600);
        // Each car-side broadcast family uses its own status numbers: while playing, the "sdk"
        // action sends 1 and the txznet action sends 2, and the two values swap on pause.
        Intent status = lastBroadcast("sdk.music.play.status.change");
        assertEquals(1, status.getIntExtra("status", 0));
        assertEquals("Open Road", status.getStringExtra("title"));
        assertEquals("Nora Vale", status.getStringExtra("artist"));
        assertEquals("Highway Songs", status.getStringExtra("album"));
        assertEquals(3000L, status.getLongExtra("duration", 0));
        assertEquals(2, lastBroadcast("com.txznet.music.action.PLAY_STATUS_CHANGE").getIntExtra("status", 0));
        assertTrue(lastBroadcast("com.android.music.metachanged").getBooleanExtra("playing", false));
        // At 1600 ms into Open Road the current lyric line is sent under both lyric actions; 1000
        // ms later the next line is sent.
        assertEquals("API lyric: wheels on the line", lastBroadcast("sdk.music.lyric").getStringExtra("lyric"));
        assertEquals("API lyric: wheels on the line", lastBroadcast("com.android.music.lrcchanged").getStringExtra("lrc"));
        advance(1000);
        assertEquals("API lyric: sun on the hood", lastBroadcast("sdk.music.lyric").getStringExtra("lyric"));

        service.pause();
        assertEquals(2, lastBroadcast("sdk.music.play.status.change").getIntExtra("status", 0));
        assertEquals(1, lastBroadcast("com.txznet.music.action.PLAY_STATUS_CHANGE").getIntExtra("status", 0));
        assertFalse(lastBroadcast("com.android.music.playstatechanged").getBooleanExtra("playing", true));
        // Stopping sends a stop status on the status actions and an empty lyric, clearing what a
        // head unit shows.
        service.stopPlayback();
        assertEquals(3, lastBroadcast("sdk.music.play.status.change").getIntExtra("status", 0));
        assertEquals(3, lastBroadcast("cn.kuwo.kwmusicauto.action.PLAYER_STATUS").getIntExtra("PLAYERSTATUS", 0));
        assertEquals("", lastBroadcast("sdk.music.lyric").getStringExtra("lyric"));
    }

    @Test
    public void radioStepsThroughStationsSwitchesSourcesAndReconnects() throws Exception {
        saveServer();
        PlaybackService service = startPlaybackService();
        // Stations are fetched in the background when the service starts; the server is expected
        // to hold two.
        idleUntil("stations", () -> service.getCachedRadioStations().size() == 2);
        List<RadioStation> stations = service.getCachedRadioStations();
        List<Song> songs = serverSongs("Highway Songs");
        service.setPlaylist(songs, 1);
        idle();
        // Night Drive plays for 1.5 s so the resume position can be checked after switching back
        // from radio.
        advance(1500);

        // Music to the first station (none played yet), keeping the song's position.
        service.toggleAudioSource();
        assertTrue(service.isRadioMode());
        assertEquals(stations.get(0).getName(), service.getRadioName());
        assertSource(stations.get(0).getStreamUrl(), service);
        // In radio mode next and previous step through the cached stations and wrap at both ends.
        service.next();
        assertEquals(stations.get(1).getName(), service.getRadioName());
        service.next();
        assertEquals(stations.get(0).getName(), service.getRadioName());
        service.previous();
        assertEquals(stations.get(1).getName(), service.getRadioName());
        idle();
        assertTrue(service.isPlaying());

        service.toggleAudioSource();
        assertFalse(service.isRadioMode());
        assertEquals("Night Drive", service.getCurrentSong().getTitle());
        idle();
        int resumedAt = service.getCurrentPosition();
        // Switching back resumes Night Drive near the 1.5 s it had reached; the window 1000 to
        // 2000 ms allows for the seek.
        assertTrue("resumed at " + resumedAt, resumedAt >= 1000 && resumedAt < 2000);
        service.toggleAudioSource();
        // Switching to radio again returns to the last played station, index 1, rather than the
        // first.
        assertEquals(stations.get(1).getName(), service.getRadioName());

        // A failing stream reconnects after 5, 8, then 10 seconds.
        String url = stations.get(0).getStreamUrl();
        int[] attempts = {0};
        // Each preparation of the station's URL is counted; a 600000 ms preparation delay keeps
        // the stream from ever becoming prepared during the test, so only retries are seen.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (source.equals(DataSource.toDataSource(url))) attempts[0]++;
            return new ShadowMediaPlayer.MediaInfo(4000, 600000);
        });
        service.playRadio(stations.get(0).getName(), url);
        // After each error the retry comes after 5, 8, then 10 s and stays at 10 s: nothing 100 ms
        // before the delay, exactly one new attempt at it.
        for (int delay : new int[]{5000, 8000, 10000, 10000}) {
            int before = attempts[0];
            player(service).invokeErrorListener(1, 0);
            assertFalse(service.isPlaying());
            advance(delay - 100);
            assertEquals(before, attempts[0]);
            advance(100);
            assertEquals(before + 1, attempts[0]);
        }
    }

    @Test
    public void bootResumesTheSavedSongOnlyWhenAutoPlayIsOn() throws Exception {
        saveServer();
        List<Song> songs = serverSongs("City Lights");
        Prefs.savePlaylist(app, songs, 1);
        Prefs.saveAutoPlayOnBoot(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With auto-play on boot off, the boot broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        Prefs.saveAutoPlayOnBoot(app, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off first so the check at the end shows the boot start turning it back
        // on.
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.ACTION_AUTO_PLAY_BOOT, start.getAction());
        // The service is built from the very intent the boot receiver started, so onStartCommand
        // sees the boot action.
        playbackController = Robolectric.buildService(PlaybackService.class, start).create().startCommand(0, 1);
        PlaybackService service = playbackController.get();
        // Boot resumes the saved index 1, Last Exit, from its stream URL and starts playing.
        assertSource(SubsonicClient.getInstance(app).getStreamUrl(songs.get(1).getId()), service);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Last Exit", service.getCurrentSong().getTitle());
        assertTrue(wifi.isWifiEnabled());
    }
}
