package com.dalranix.car.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.car.systemfunc.FMController;
import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.service.FloatingLyricService;
import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.CacheManager;
import com.dalranix.car.music.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Shared host set-up: Robolectric plays Android. Its part is done here as Android would do it:
 * services are created and bound when the app starts them, stream URLs get media info for the
 * player, and the process-wide singletons start fresh for every test as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String SERVER = System.getenv("MEDIA_SERVER_URL");
    protected static final String USER = System.getenv("MEDIA_USER");
    protected static final String PASSWORD = System.getenv("MEDIA_PASSWORD");
    protected static final String LYRICS_API = System.getenv("LYRICS_API_URL");

    protected Application app;
    protected ServiceController<PlaybackService> playbackController;
    protected ActivityController<MainActivity> activityController;

    @Before
    public void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{SubsonicClient.class, CacheManager.class, FMController.class, PlaybackService.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.resetStaticState();
        // The device decodes every stream and file it is given, each four seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        if (LYRICS_API != null) {
            app.getSharedPreferences("CarMusicPrefs", 0).edit().putString("lyric_api_url", LYRICS_API).commit();
        }
    }

    @After
    public void stopServices() {
        if (activityController != null) activityController.pause().stop().destroy();
        if (playbackController != null) playbackController.destroy();
        idle();
    }

    protected void saveServer() {
        Prefs.saveCredentials(app, SERVER, USER, PASSWORD);
    }

    /** Creates PlaybackService as Android does when the app starts it, and lets binds reach it. */
    protected PlaybackService startPlaybackService() {
        playbackController = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), playbackController.get().onBind(null));
        return playbackController.get();
    }

    protected FloatingLyricService startFloatingService() {
        return Robolectric.buildService(FloatingLyricService.class).create().startCommand(0, 1).get();
    }

    protected MainActivity launch() {
        if (playbackController == null) startPlaybackService();
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activityController.get();
    }

    /** The songs of one of the server's albums, as the Library lists them. */
    protected List<Song> serverSongs(String album) {
        List<Song> songs = new ArrayList<>();
        SubsonicClient client = SubsonicClient.getInstance(app);
        client.getAlbums(new Callback<>(albums -> albums.stream().filter(a -> a.getTitle().equals(album)).forEach(a ->
                client.getAlbumSongs(a.getId(), new Callback<>(songs::addAll)))));
        idleUntil("songs of " + album, () -> !songs.isEmpty());
        return songs;
    }

    /** Collects a SubsonicClient answer for a test's own set-up. */
    private static class Callback<T> implements SubsonicClient.ApiCallback<T> {
        private final Consumer<T> consumer;

        Callback(Consumer<T> consumer) {
            this.consumer = consumer;
        }

        @Override
        public void onSuccess(T result) {
            consumer.accept(result);
        }

        @Override
        public void onError(Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The service's player, as the device's media stack sees it. */
    protected static ShadowMediaPlayer player(PlaybackService service) throws Exception {
        java.lang.reflect.Field f = PlaybackService.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return shadowOf((android.media.MediaPlayer) f.get(service));
    }

    protected static void assertSource(String expected, PlaybackService service) throws Exception {
        org.junit.Assert.assertEquals(DataSource.toDataSource(expected), player(service).getDataSource());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: network answers arrive from other threads. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** The floating lyric window, if the window manager shows it. */
    protected View floatingWindow() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) if (view.findViewById(R.id.float_normal_layout) != null) return view;
        return null;
    }

    protected static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) fail("No view " + root.getResources().getResourceEntryName(id));
        return view;
    }

    /** Lays a list out so its rows exist, as a frame on the device would. */
    protected static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** All texts shown under a view, as a user would read them. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
