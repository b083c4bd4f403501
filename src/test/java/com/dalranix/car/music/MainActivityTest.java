/*
 * Launches MainActivity and checks what start-up does and how its tabs swap pages. Start-up
 * effects are read from the shadow application's started-service queue and bindings, from
 * Settings.Global and from WifiManager. Tab checks look at which page views are shown or gone,
 * with and without saved server credentials.
 */
package com.dalranix.car.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import com.dalranix.car.music.service.FloatingLyricService;
import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    /**
     * Drains the queue of started-service intents, so a later call sees only services started
     * after this one.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) names.add(intent.getComponent().getClassName());
        return names;
    }

    @Test
    public void startShowsNowPlayingStartsServicesAndRestoresFmAndWifi() throws Exception {
        // Saved FM state and Wi-Fi turned off before launch let the test see start-up restore
        // both.
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.saveFmEnabled(app, true);
        Prefs.saveFmFrequency(app, 99.1f);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);

        MainActivity activity = launch();

        assertNotNull(activity.findViewById(R.id.nav_settings));
        assertTrue(activity.findViewById(R.id.np_title).isShown());
        List<String> started = startedServices();
        assertTrue(started.contains(PlaybackService.class.getName()));
        assertTrue(started.contains(FloatingLyricService.class.getName()));
        // The activity holds exactly one service binding after launch.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The saved 99.1 is stored as an integer in hundredths: 99.1 × 100 = 9910.
        assertEquals(9910, Settings.Global.getInt(app.getContentResolver(), "fm_freq"));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "fm_enable"));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void floatingLyricsTurnedOffAreNotStarted() {
        // Overlay permission is granted, so only the turned-off preference keeps the floating
        // service from starting.
        ShadowSettings.setCanDrawOverlays(true);
        Prefs.setShowFloatingLyrics(app, false);
        launch();
        assertTrue(!startedServices().contains(FloatingLyricService.class.getName()));
    }

    @Test
    public void everyTabInflatesAndServerPagesWithoutCredentialsGoToSettings() {
        MainActivity activity = launch();
        // Without credentials each data tab shows a toast and sends the user to Settings; going
        // back to Now Playing first makes each click a new tab change.
        int[] dataTabs = {R.id.nav_playlists, R.id.nav_library, R.id.nav_radio};
        for (int tab : dataTabs) {
            activity.findViewById(R.id.nav_now_playing).performClick();
            activity.findViewById(tab).performClick();
            idle();
            assertEquals("请先配置服务器连接和登录凭据", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.findViewById(R.id.settings_edit_server).isShown());
        }

        saveServer();
        activity.findViewById(R.id.nav_playlists).performClick();
        assertTrue(activity.findViewById(R.id.playlists_recycler).isShown());
        activity.findViewById(R.id.nav_library).performClick();
        assertTrue(activity.findViewById(R.id.albums_recycler).isShown());
        activity.findViewById(R.id.nav_radio).performClick();
        assertTrue(activity.findViewById(R.id.radio_recycler).isShown());
        activity.findViewById(R.id.nav_settings).performClick();
        assertTrue(activity.findViewById(R.id.settings_btn_save).isShown());
        // The radio list is gone, not just hidden, once Settings is shown, so pages are replaced
        // rather than stacked.
        assertNull(activity.findViewById(R.id.radio_recycler));
        activity.findViewById(R.id.nav_now_playing).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.np_btn_play).getVisibility());
    }
}
