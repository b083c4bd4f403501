/*
 * Stores and restores app settings and playback state in one private SharedPreferences file. Each
 * setter writes through its own editor with apply(), so the write reaches disk asynchronously, but
 * later getters in the same process see it at once. Each getter returns a fixed default until its
 * key has been written. The last song and the playlist are kept as Gson JSON text. Credentials,
 * FM, Wi-Fi, radio and display settings are kept as plain primitives.
 */
package com.dalranix.car.music.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalranix.car.music.model.Song;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Prefs {
    private static final String PREF_NAME = "CarMusicPrefs";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LAST_SONG = "last_song";
    private static final String KEY_SHOW_FLOATING_LYRICS = "show_floating_lyrics";
    private static final String KEY_FLOATING_X = "floating_x";
    private static final String KEY_FLOATING_Y = "floating_y";
    private static final String KEY_FM_ENABLED = "fm_enabled";
    private static final String KEY_FM_FREQUENCY = "fm_frequency";
    private static final String KEY_FM_GAIN = "fm_gain";
    private static final String KEY_AUTO_ENABLE_WIFI = "auto_enable_wifi";
    private static final String KEY_SHUFFLE_MODE = "shuffle_mode";
    private static final String KEY_PLAYLIST = "playlist";
    private static final String KEY_CURRENT_INDEX = "current_index";
    private static final String KEY_AUTO_PLAY_ON_BOOT = "auto_play_on_boot";
    private static final String KEY_IS_RADIO_MODE = "is_radio_mode";
    private static final String KEY_LAST_RADIO_NAME = "last_radio_name";
    private static final String KEY_LAST_RADIO_URL = "last_radio_url";
    private static final String KEY_SCREENSAVER_LYRIC_BRIGHTNESS = "screensaver_lyric_brightness";
    private static final String KEY_LYRIC_API_URL = "lyric_api_url";

    /**
     * Looks up the same file by name on every call and caches no instance, so every method below
     * shares one store.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes all three values in one edit, so they are committed together.
     */
    public static void saveCredentials(Context context, String serverUrl, String username, String password) {
        getPrefs(context).edit()
                .putString(KEY_SERVER_URL, serverUrl)
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    public static String getServerUrl(Context context) {
        // Falls back to a built-in server address rather than an empty string, so callers always
        // get a URL.
        return getPrefs(context).getString(KEY_SERVER_URL, "https://media-server.example:88");
    }

    public static String getUsername(Context context) {
        return getPrefs(context).getString(KEY_USERNAME, "");
    }

    public static String getPassword(Context context) {
        return getPrefs(context).getString(KEY_PASSWORD, "");
    }

    /**
     * True only when both username and password are non-empty; the server URL is not checked
     * because its getter always has a default.
     */
    public static boolean hasCredentials(Context context) {
        return !getUsername(context).isEmpty() && !getPassword(context).isEmpty();
    }

    /**
     * Removes every key in the file, not just the credentials, so afterwards each getter returns
     * its default; for example, the playlist reads back empty and the index reads -1.
     */
    public static void clear(Context context) {
        getPrefs(context).edit().clear().apply();
    }

    /**
     * A null song deletes the stored entry, so getLastSong then returns null rather than an older
     * track.
     */
    public static void saveLastSong(Context context, Song song) {
        if (song == null) {
            getPrefs(context).edit().remove(KEY_LAST_SONG).apply();
            return;
        }
        Gson gson = new Gson();
        String json = gson.toJson(song);
        getPrefs(context).edit().putString(KEY_LAST_SONG, json).apply();
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be turned into a
     * Song, so callers need only one null check.
     */
    public static Song getLastSong(Context context) {
        String json = getPrefs(context).getString(KEY_LAST_SONG, null);
        if (json == null) return null;
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, Song.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setShowFloatingLyrics(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(KEY_SHOW_FLOATING_LYRICS, show).apply();
    }

    public static boolean shouldShowFloatingLyrics(Context context) {
        // Defaults to true, so floating lyrics show until the user turns them off.
        return getPrefs(context).getBoolean(KEY_SHOW_FLOATING_LYRICS, true);
    }

    /**
     * Both coordinates go in one edit, so X and Y stay a matching pair.
     */
    public static void saveFloatingPosition(Context context, int x, int y) {
        getPrefs(context).edit()
                .putInt(KEY_FLOATING_X, x)
                .putInt(KEY_FLOATING_Y, y)
                .apply();
    }

    /**
     * The caller supplies the fallback, because no position exists until saveFloatingPosition has
     * run once.
     */
    public static int getFloatingX(Context context, int defaultValue) {
        return getPrefs(context).getInt(KEY_FLOATING_X, defaultValue);
    }

    public static int getFloatingY(Context context, int defaultValue) {
        return getPrefs(context).getInt(KEY_FLOATING_Y, defaultValue);
    }

    public static void saveFmEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_FM_ENABLED, enabled).apply();
    }

    public static boolean isFmEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_FM_ENABLED, false);
    }

    public static void saveFmFrequency(Context context, float frequency) {
        getPrefs(context).edit().putFloat(KEY_FM_FREQUENCY, frequency).apply();
    }

    public static float getFmFrequency(Context context) {
        return getPrefs(context).getFloat(KEY_FM_FREQUENCY, 96.5f);
    }

    public static void saveFmGain(Context context, float gain) {
        getPrefs(context).edit().putFloat(KEY_FM_GAIN, gain).apply();
    }

    public static float getFmGain(Context context) {
        return getPrefs(context).getFloat(KEY_FM_GAIN, 0.7f);
    }

    public static void saveAutoEnableWifi(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_AUTO_ENABLE_WIFI, enabled).apply();
    }

    public static boolean isAutoEnableWifi(Context context) {
        // Defaults to true; WifiHelper.enableWifiIfNeeded reads this flag to decide whether to
        // turn Wi-Fi on.
        return getPrefs(context).getBoolean(KEY_AUTO_ENABLE_WIFI, true);
    }

    public static void saveShuffleMode(Context context, boolean shuffle) {
        getPrefs(context).edit().putBoolean(KEY_SHUFFLE_MODE, shuffle).apply();
    }

    public static boolean isShuffleMode(Context context) {
        return getPrefs(context).getBoolean(KEY_SHUFFLE_MODE, false);
    }

    /**
     * The list and the index go in one edit, so a reader never sees a new list with an old index.
     * The index is stored as given and is not checked against the list size, and Gson writes a
     * null list as the text null.
     */
    public static void savePlaylist(Context context, List<Song> songs, int currentIndex) {
        Gson gson = new Gson();
        String json = gson.toJson(songs);
        getPrefs(context).edit()
                .putString(KEY_PLAYLIST, json)
                .putInt(KEY_CURRENT_INDEX, currentIndex)
                .apply();
    }

    /**
     * A missing key or unreadable JSON yields a new empty list, but stored JSON of null, as
     * written for a null list, makes Gson return null.
     */
    public static List<Song> getSavedPlaylist(Context context) {
        String json = getPrefs(context).getString(KEY_PLAYLIST, null);
        if (json == null) return new ArrayList<>();
        try {
            // The TypeToken carries the Song element type, which a plain class literal cannot
            // express. Without it, Gson would not know to build Song objects for the list entries.
            Type type = new TypeToken<List<Song>>() {}.getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static int getSavedCurrentIndex(Context context) {
        // -1 means no index has been saved yet.
        return getPrefs(context).getInt(KEY_CURRENT_INDEX, -1);
    }

    public static void saveAutoPlayOnBoot(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_AUTO_PLAY_ON_BOOT, enabled).apply();
    }

    public static boolean isAutoPlayOnBoot(Context context) {
        return getPrefs(context).getBoolean(KEY_AUTO_PLAY_ON_BOOT, true);
    }

    /**
     * A null name or URL is stored as an empty string, so the two radio getters never return null
     * for values written here.
     */
    public static void saveRadioMode(Context context, boolean isRadio, String name, String url) {
        getPrefs(context).edit()
                .putBoolean(KEY_IS_RADIO_MODE, isRadio)
                .putString(KEY_LAST_RADIO_NAME, name != null ? name : "")
                .putString(KEY_LAST_RADIO_URL, url != null ? url : "")
                .apply();
    }

    public static boolean isLastRadioMode(Context context) {
        return getPrefs(context).getBoolean(KEY_IS_RADIO_MODE, false);
    }

    public static String getLastRadioName(Context context) {
        return getPrefs(context).getString(KEY_LAST_RADIO_NAME, "");
    }

    public static String getLastRadioUrl(Context context) {
        return getPrefs(context).getString(KEY_LAST_RADIO_URL, "");
    }

    public static void saveScreensaverLyricBrightness(Context context, int brightness) {
        getPrefs(context).edit().putInt(KEY_SCREENSAVER_LYRIC_BRIGHTNESS, brightness).apply();
    }

    public static int getScreensaverLyricBrightness(Context context) {
        // Returns 60 until a brightness is saved; the stored value is not range-checked.
        return getPrefs(context).getInt(KEY_SCREENSAVER_LYRIC_BRIGHTNESS, 60);
    }

    /**
     * Base address of the self-built lyric API; each caller appends its own path.
     */
    public static String getLyricApiUrl(Context context) {
        return getPrefs(context).getString(KEY_LYRIC_API_URL, "https://lyrics-api.example");
    }
}
