/*
 * Robolectric tests that drive MainActivity's Settings page and check what each control changes:
 * saved Prefs values, Settings.Global keys, started and stopped services, sent broadcasts, the
 * floating window's text colour and the player's volume. Each test first calls openSettings, which
 * stores the activity that the click and text helpers read, so those helpers only work after it.
 */
package com.dalranix.car.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalranix.car.music.service.FloatingLyricService;
import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The Settings page's switches and bars, through MainActivity. */
public class SettingsTest extends AppTest {
    /**
     * Null until openSettings runs; click and text look up views in it.
     */
    private MainActivity activity;

    private MainActivity openSettings() {
        activity = launch();
        activity.findViewById(R.id.nav_settings).performClick();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        // Explicit intents carry no action, so the component's class name stands in, letting one
        // list of strings be filtered for both kinds.
        for (Intent i : intents) actions.add(i.getAction() != null ? i.getAction() : i.getComponent().getClassName());
        return actions;
    }

    /**
     * Settings.Global.getInt without a default throws when the key was never written, so a missing
     * key fails the test instead of reading as zero.
     */
    private int global(String key) throws Exception {
        return Settings.Global.getInt(app.getContentResolver(), key);
    }

    @Test
    public void floatingLyricsSwitchAsksForOverlayPermissionThenStartsAndStopsTheService() {
        openSettings();
        SwitchCompat lyrics = activity.findViewById(R.id.settings_switch_lyrics);
        // Services started while the app was launched are cleared so the null check below sees
        // only what the switch itself started.
        shadowOf(app).clearStartedServices();
        lyrics.setChecked(true);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.dalranix.car.music", asked.getDataString());
        assertEquals("请开启悬浮窗权限以显示桌面歌词", ShadowToast.getTextOfLatestToast());
        // Without overlay permission the switch falls back to off and no service is started; the
        // user is sent to the permission screen instead.
        assertFalse(lyrics.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Permission is granted before the result arrives, so handling the result re-checks the
        // switch, which starts the service.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(lyrics.isChecked());
        assertEquals(FloatingLyricService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        lyrics.setChecked(false);
        assertEquals(FloatingLyricService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void brightnessStaysWithin10And100IsSavedAnnouncedAndRecoloursTheScreensaver() {
        openSettings();
        // Creating the lyric service and sending SCREEN_OFF brings up the floating window whose
        // title colour is checked after brightness changes.
        Robolectric.buildService(FloatingLyricService.class).create();
        app.sendBroadcast(new Intent("android.intent.action.SCREEN_OFF"));
        idle();
        SeekBar bar = activity.findViewById(R.id.settings_seekbar_brightness);
        assertEquals(60, bar.getProgress());
        assertEquals("60%", text(R.id.settings_text_brightness));

        // Eleven presses from 60 are enough to reach the floor of 10. The count of eleven
        // broadcasts below shows that every press announces, including any press that was clamped.
        for (int i = 0; i < 11; i++) click(R.id.settings_btn_brightness_minus);
        assertEquals(10, bar.getProgress());
        assertEquals(10, Prefs.getScreensaverLyricBrightness(app));
        assertEquals("10%", text(R.id.settings_text_brightness));
        long announced = actions(shadowOf(app).getBroadcastIntents()).stream()
                .filter("com.dalranix.car.music.ACTION_UPDATE_LYRICS_BRIGHTNESS"::equals).count();
        assertEquals(11, announced);
        idle();
        TextView dreamTitle = floatingWindow().findViewById(R.id.dream_song_title);
        // Only the alpha byte follows brightness: 0x11 at 10% and 0xAB at 100%, a tenfold ratio,
        // while the colour stays white.
        assertEquals(0x11FFFFFF, dreamTitle.getCurrentTextColor());

        for (int i = 0; i < 19; i++) click(R.id.settings_btn_brightness_plus);
        assertEquals(100, bar.getProgress());
        assertEquals(100, Prefs.getScreensaverLyricBrightness(app));
        idle();
        assertEquals(0xABFFFFFF, dreamTitle.getCurrentTextColor());

        // A user drag is replayed by hand: start, move to 5, stop. On release the bar snaps back
        // to the floor of 10, and 10 is what gets saved.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(5);
        drag.onProgressChanged(bar, 5, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(10, bar.getProgress());
        assertEquals(10, Prefs.getScreensaverLyricBrightness(app));
    }

    @Test
    public void autoPlayAndAutoWifiSwitchesSaveAndWifiIsTurnedOn() {
        openSettings();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        SwitchCompat autoPlay = activity.findViewById(R.id.settings_switch_auto_play);
        SwitchCompat autoWifi = activity.findViewById(R.id.settings_switch_auto_wifi);
        assertTrue(autoPlay.isChecked());
        autoPlay.setChecked(false);
        assertFalse(Prefs.isAutoPlayOnBoot(app));

        assertTrue(autoWifi.isChecked());
        autoWifi.setChecked(false);
        assertFalse(Prefs.isAutoEnableWifi(app));
        // Wi-Fi is turned off first, so switching auto Wi-Fi back on is seen to enable it.
        wifi.setWifiEnabled(false);
        autoWifi.setChecked(true);
        assertTrue(Prefs.isAutoEnableWifi(app));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void fmTransmitterSwitchFrequencyAndGain() throws Exception {
        openSettings();
        PlaybackService service = playbackController.get();
        SwitchCompat fm = activity.findViewById(R.id.settings_switch_fm);
        SeekBar frequency = activity.findViewById(R.id.settings_seekbar_fm);
        SeekBar gain = activity.findViewById(R.id.settings_seekbar_fm_gain);
        assertTrue(fm.isEnabled());
        assertFalse(frequency.isEnabled());
        // The bar counts tenths of a MHz above 87.5: progress 90 gives 87.5 + 9.0 = 96.5 MHz, and
        // progress 205 below gives 108.0.
        assertEquals("96.5 MHz", text(R.id.settings_text_fm_freq));
        assertEquals(90, frequency.getProgress());

        fm.setChecked(true);
        assertTrue(Prefs.isFmEnabled(app));
        // The frequency is written to Settings.Global as MHz times 100, so 96.5 becomes 9650.
        assertEquals(1, global("fm_enable"));
        assertEquals(9650, global("fm_freq"));
        assertTrue(frequency.isEnabled());

        click(R.id.settings_btn_fm_plus);
        assertEquals(96.6f, Prefs.getFmFrequency(app), 0.001f);
        assertEquals(91, frequency.getProgress());
        assertEquals("96.6 MHz", text(R.id.settings_text_fm_freq));
        assertEquals(9660, global("fm_freq"));
        click(R.id.settings_btn_fm_minus);
        click(R.id.settings_btn_fm_minus);
        assertEquals(96.4f, Prefs.getFmFrequency(app), 0.001f);
        assertEquals(9640, global("fm_freq"));

        shadowOf(frequency).getOnSeekBarChangeListener().onProgressChanged(frequency, 205, true);
        assertEquals(108.0f, Prefs.getFmFrequency(app), 0.001f);
        assertEquals(10800, global("fm_freq"));
        // At the top of the range the plus button leaves the frequency at 108.0, and at the bottom
        // the minus button leaves it at 87.5.
        click(R.id.settings_btn_fm_plus);
        assertEquals(108.0f, Prefs.getFmFrequency(app), 0.001f);
        Prefs.saveFmFrequency(app, 87.5f);
        click(R.id.settings_btn_fm_minus);
        assertEquals(87.5f, Prefs.getFmFrequency(app), 0.001f);

        // While FM is on, the player's volume follows the gain. A gain bar progress of 35 is saved
        // as 0.65, shown as 65% and applied to the player.
        assertEquals(0.7f, player(service).getLeftVolume(), 0.001f);
        shadowOf(gain).getOnSeekBarChangeListener().onProgressChanged(gain, 35, true);
        assertEquals(0.65f, Prefs.getFmGain(app), 0.001f);
        assertEquals("65%", text(R.id.settings_text_fm_gain));
        assertEquals(0.65f, player(service).getLeftVolume(), 0.001f);

        // Turning FM off writes 0, greys out the frequency bar and restores full volume. A later
        // bar change still saves 97.5 to Prefs, but fm_freq stays at 10800.
        fm.setChecked(false);
        assertEquals(0, global("fm_enable"));
        assertFalse(frequency.isEnabled());
        assertEquals(1.0f, player(service).getLeftVolume(), 0.001f);
        shadowOf(frequency).getOnSeekBarChangeListener().onProgressChanged(frequency, 100, true);
        assertEquals(97.5f, Prefs.getFmFrequency(app), 0.001f);
        assertEquals(10800, global("fm_freq"));
    }
}
