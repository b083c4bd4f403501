package com.dalranix.car.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalranix.car.music.service.FloatingLyricService;
import com.dalranix.car.music.service.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Starts the app with Robolectric as its Android host (not part of the default test run; the
 * README's start command runs it). It does the host's part and no more: creates MainActivity from
 * the launcher, creates the services the app starts, lets the player decode any stream, runs the
 * main looper and prints the texts on screen. With MEDIA_SERVER_URL, MEDIA_USER and MEDIA_PASSWORD
 * set it types them into Settings and saves them, then opens the Library.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    private boolean floatingCreated;

    @Test
    public void run() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String lyricsApi = System.getenv("LYRICS_API_URL");
        if (lyricsApi != null) app.getSharedPreferences("CarMusicPrefs", 0).edit().putString("lyric_api_url", lyricsApi).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        createStartedServices();
        controller.start().resume().visible();
        MainActivity activity = controller.get();
        show(activity, "App started", 2);

        String server = System.getenv("MEDIA_SERVER_URL");
        if (server != null) {
            activity.findViewById(R.id.nav_settings).performClick();
            ((EditText) activity.findViewById(R.id.settings_edit_server)).setText(server);
            ((EditText) activity.findViewById(R.id.settings_edit_username)).setText(System.getenv("MEDIA_USER"));
            ((EditText) activity.findViewById(R.id.settings_edit_password)).setText(System.getenv("MEDIA_PASSWORD"));
            activity.findViewById(R.id.settings_btn_save).performClick();
            activity.findViewById(R.id.nav_library).performClick();
            show(activity, "Library", 5);
        }
        controller.pause().stop().destroy();
    }

    /** Android creates each service the app starts; here the host does it. */
    private void createStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(PlaybackService.class.getName()) && PlaybackService.getInstance() == null) {
                Service service = Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1).get();
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, PlaybackService.class), service.onBind(intent));
            } else if (name.equals(FloatingLyricService.class.getName()) && !floatingCreated) {
                floatingCreated = true;
                Robolectric.buildService(FloatingLyricService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private void show(MainActivity activity, String title, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            createStartedServices();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        System.out.println("=== " + title + " ===\n" + AppTest.texts(activity.getWindow().getDecorView()));
    }
}
