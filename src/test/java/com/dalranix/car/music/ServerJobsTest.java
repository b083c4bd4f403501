/*
 * Drives MainActivity through its settings, library, search, playlist and radio tabs against a
 * live media server, tapping views as a user would and waiting for the asynchronous lists to fill.
 * Rows are found by their text, taps on them are checked against PlaybackService's current song,
 * mode and player source, and toasts carry the user-facing outcome. The radio-empty test removes
 * the server's stations through the REST API and restores them afterwards.
 */
package com.dalranix.car.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs that read the media server, each through MainActivity as a user would do them. */
public class ServerJobsTest extends AppTest {

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.np_title)).getText().toString();
    }

    /**
     * Idles the main looper until the list has an adapter and at least one row, since lists are
     * filled after a server answer.
     */
    private List<View> awaitRows(MainActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        idleUntil("rows of " + listId, () -> list.getAdapter() != null && !rows(list).isEmpty());
        return rows(list);
    }

    /**
     * Picks the row whose text view shows exactly the given text and fails if none does.
     */
    private View row(List<View> rows, int textId, String text) {
        for (View row : rows) if (rowText(row, textId).equals(text)) return row;
        throw new AssertionError("No row " + text);
    }

    /** Opens a tab's list, taps the named row and waits for its songs. */
    private List<View> open(MainActivity activity, int tab, int list, int textId, String name, int songs) {
        // The tab is clicked again first so the list is shown afresh after a detail view or
        // another tab.
        activity.findViewById(tab).performClick();
        row(awaitRows(activity, list), textId, name).performClick();
        return awaitRows(activity, songs);
    }

    @Test
    public void settingsTestAndSaveTheTypedServer() {
        MainActivity activity = launch();
        activity.findViewById(R.id.nav_settings).performClick();
        EditText server = activity.findViewById(R.id.settings_edit_server);
        EditText user = activity.findViewById(R.id.settings_edit_username);
        EditText password = activity.findViewById(R.id.settings_edit_password);
        Button test = activity.findViewById(R.id.settings_btn_test);
        server.setText(SERVER);
        user.setText(USER);

        // With the password empty the test is refused at once, so the button never gets disabled,
        // and saving is refused the same way.
        test.performClick();
        assertEquals("请填写完整的连接配置", ShadowToast.getTextOfLatestToast());
        assertTrue(test.isEnabled());
        activity.findViewById(R.id.settings_btn_save).performClick();
        assertEquals("请填写完整的连接配置", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.hasCredentials(app));

        password.setText("wrong");
        test.performClick();
        // The button is disabled while a test is running and enabled again when the answer
        // arrives, which is what the waits below rely on.
        assertFalse(test.isEnabled());
        idleUntil("failed test", test::isEnabled);
        // A failed test shows the server's own error message after the prefix.
        assertEquals("连接失败: Wrong username or password.", ShadowToast.getTextOfLatestToast());

        password.setText(PASSWORD);
        test.performClick();
        idleUntil("successful test", test::isEnabled);
        assertEquals("连接成功！", ShadowToast.getTextOfLatestToast());
        // A successful test does not store the credentials; only the save button does.
        assertFalse(Prefs.hasCredentials(app));

        activity.findViewById(R.id.settings_btn_save).performClick();
        assertEquals("配置保存成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(SERVER, Prefs.getServerUrl(app));
        assertEquals(USER, Prefs.getUsername(app));
        assertEquals(PASSWORD, Prefs.getPassword(app));
    }

    @Test
    public void libraryListsAlbumsOpensOneAndPlaysItsSongs() throws Exception {
        saveServer();
        MainActivity activity = launch();
        PlaybackService service = playbackController.get();
        activity.findViewById(R.id.nav_library).performClick();
        List<View> albums = awaitRows(activity, R.id.albums_recycler);
        assertEquals(2, albums.size());
        assertEquals("Nora Vale", rowText(row(albums, R.id.album_title, "Highway Songs"), R.id.album_artist));

        row(albums, R.id.album_title, "Highway Songs").performClick();
        List<View> songs = awaitRows(activity, R.id.album_songs_recycler);
        assertTrue(activity.findViewById(R.id.album_detail_container).isShown());
        assertEquals("Highway Songs", ((TextView) activity.findViewById(R.id.album_detail_title)).getText().toString());
        assertEquals(3, songs.size());
        assertEquals("Night Drive", rowText(songs.get(1), R.id.song_title));
        // The album has three songs and Night Drive is the second, with its length shown as 00:04.
        assertEquals("00:04", rowText(songs.get(1), R.id.song_duration));

        songs.get(1).performClick();
        Song playing = service.getCurrentSong();
        assertEquals("Night Drive", playing.getTitle());
        // Tapping a song row plays it from the server's stream URL and updates Now Playing.
        assertSource(SubsonicClient.getInstance(app).getStreamUrl(playing.getId()), service);
        assertEquals("Night Drive", title(activity));
        assertEquals("Nora Vale", ((TextView) activity.findViewById(R.id.np_artist)).getText().toString());
        idle();
        assertTrue(service.isPlaying());

        open(activity, R.id.nav_library, R.id.albums_recycler, R.id.album_title, "Highway Songs", R.id.album_songs_recycler);
        // Shuffle is set beforehand to show that play-all turns it off and starts from the first
        // song.
        service.setShuffleMode(true);
        activity.findViewById(R.id.album_detail_btn_play_all).performClick();
        assertFalse(service.isShuffleMode());
        assertEquals("Open Road", service.getCurrentSong().getTitle());
        assertEquals("Open Road", title(activity));

        open(activity, R.id.nav_library, R.id.albums_recycler, R.id.album_title, "City Lights", R.id.album_songs_recycler);
        activity.findViewById(R.id.album_detail_btn_shuffle_play).performClick();
        assertTrue(service.isShuffleMode());
        // Shuffle play on City Lights turns shuffle on and plays one of that album's songs, all by
        // Milo Grant.
        assertEquals("Milo Grant", service.getCurrentSong().getArtist());
        assertEquals(service.getCurrentSong().getTitle(), title(activity));
    }

    @Test
    public void searchListsMatchesAndClearBringsAlbumsBack() {
        saveServer();
        MainActivity activity = launch();
        activity.findViewById(R.id.nav_library).performClick();
        awaitRows(activity, R.id.albums_recycler);
        EditText input = activity.findViewById(R.id.library_search_input);

        activity.findViewById(R.id.library_search_btn).performClick();
        // An empty query is refused with a toast and no search is run.
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

        input.setText("night");
        activity.findViewById(R.id.library_search_btn).performClick();
        List<View> songs = awaitRows(activity, R.id.search_songs_recycler);
        assertTrue(activity.findViewById(R.id.search_results_container).isShown());
        // Results replace the album list; "night" matches one song and no album.
        assertFalse(activity.findViewById(R.id.albums_recycler).isShown());
        assertEquals(1, songs.size());
        assertEquals("Night Drive", rowText(songs.get(0), R.id.song_title));
        assertTrue(rows(activity.findViewById(R.id.search_albums_recycler)).isEmpty());

        input.setText("city");
        activity.findViewById(R.id.library_search_btn).performClick();
        // The album results are waited on by their count, because the earlier search already
        // filled the song list.
        idleUntil("album match", () -> rows(activity.findViewById(R.id.search_albums_recycler)).size() == 1);
        assertEquals("City Lights", rowText(rows(activity.findViewById(R.id.search_albums_recycler)).get(0), R.id.album_title));

        activity.findViewById(R.id.library_search_clear).performClick();
        assertEquals("", input.getText().toString());
        // Clearing empties the input, hides the results and shows the albums again.
        assertFalse(activity.findViewById(R.id.search_results_container).isShown());
        assertTrue(activity.findViewById(R.id.albums_recycler).isShown());
    }

    @Test
    public void playlistOpensAndPlaysTheTappedSong() throws Exception {
        saveServer();
        MainActivity activity = launch();
        PlaybackService service = playbackController.get();
        activity.findViewById(R.id.nav_playlists).performClick();
        List<View> playlists = awaitRows(activity, R.id.playlists_recycler);
        assertEquals(1, playlists.size());
        assertEquals("Road Trip", rowText(playlists.get(0), R.id.playlist_name));
        // The song count label is the number followed by the "首" suffix.
        assertEquals("3 首", rowText(playlists.get(0), R.id.playlist_songs_count));

        playlists.get(0).performClick();
        List<View> songs = awaitRows(activity, R.id.playlist_songs_recycler);
        assertTrue(activity.findViewById(R.id.playlist_detail_container).isShown());
        assertEquals(3, songs.size());
        assertEquals("Neon Rain", rowText(songs.get(1), R.id.song_title));

        songs.get(1).performClick();
        assertEquals("Neon Rain", service.getCurrentSong().getTitle());
        assertSource(SubsonicClient.getInstance(app).getStreamUrl(service.getCurrentSong().getId()), service);
        assertEquals("Neon Rain", title(activity));

        open(activity, R.id.nav_playlists, R.id.playlists_recycler, R.id.playlist_name, "Road Trip", R.id.playlist_songs_recycler);
        activity.findViewById(R.id.playlist_detail_btn_play_all).performClick();
        // Play all starts from the playlist's first song, Open Road.
        assertEquals("Open Road", service.getCurrentSong().getTitle());
        open(activity, R.id.nav_playlists, R.id.playlists_recycler, R.id.playlist_name, "Road Trip", R.id.playlist_songs_recycler);
        activity.findViewById(R.id.playlist_detail_btn_shuffle_play).performClick();
        assertTrue(service.isShuffleMode());
    }

    @Test
    public void radioStationPlaysLiveInRadioMode() throws Exception {
        saveServer();
        MainActivity activity = launch();
        PlaybackService service = playbackController.get();
        activity.findViewById(R.id.nav_radio).performClick();
        List<View> stations = awaitRows(activity, R.id.radio_recycler);
        assertEquals(2, stations.size());
        assertFalse(activity.findViewById(R.id.radio_empty_text).isShown());

        View driveFm = row(stations, R.id.radio_title, "Drive FM");
        driveFm.performClick();
        assertTrue(service.isRadioMode());
        assertEquals("Drive FM", service.getRadioName());
        assertEquals("Drive FM", title(activity));
        // Radio mode shows "LIVE" instead of a total time and hides the next button.
        assertEquals("LIVE", ((TextView) activity.findViewById(R.id.np_total_time)).getText().toString());
        assertFalse(activity.findViewById(R.id.np_btn_next).isShown());
        idle();
        assertTrue(service.isPlaying());
        // The saved last-radio URL is a stream.view URL, and it is the player's source.
        assertTrue(Prefs.getLastRadioUrl(app).contains("/rest/stream.view"));
        assertSource(Prefs.getLastRadioUrl(app), service);
    }

    @Test
    public void radioWithoutStationsShowsTheEmptyLabel() throws Exception {
        saveServer();
        String saved = api("getInternetRadioStations", "");
        // Pulls id, name and stream URL from each station in the JSON answer; the keys must appear
        // in this order with no spaces between them.
        Matcher m = Pattern.compile("\"id\":\"([^\"]+)\",\"name\":\"([^\"]+)\",\"streamUrl\":\"([^\"]+)\"").matcher(saved);
        StringBuilder restore = new StringBuilder();
        while (m.find()) {
            api("deleteInternetRadioStation", "&id=" + m.group(1));
            // Each deleted station's name and stream URL are kept as a line of query parameters so
            // it can be recreated.
            restore.append("&name=").append(enc(m.group(2))).append("&streamUrl=").append(enc(m.group(3))).append('\n');
        }
        try {
            MainActivity activity = launch();
            activity.findViewById(R.id.nav_radio).performClick();
            idleUntil("empty label", () -> activity.findViewById(R.id.radio_empty_text).isShown());
            assertEquals(View.GONE, activity.findViewById(R.id.radio_loading).getVisibility());
        } finally {
            // The stations are recreated even when the test fails, so the server is left with its
            // stations for the other tests.
            for (String station : restore.toString().split("\n")) {
                if (!station.isEmpty()) api("createInternetRadioStation", station);
            }
        }
    }

    private static String enc(String s) throws Exception {
        // URL-encodes a value for a query parameter, as names and URLs may hold spaces and
        // slashes.
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String api(String method, String params) throws Exception {
        // Calls a REST method of the live server with the test account's plain password and JSON
        // output; params must start with "&".
        URL url = new URL(SERVER + "/rest/" + method + ".view?f=json&v=1.10.2&c=test&u=" + USER + "&p=" + PASSWORD + params);
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter makes the scanner return the whole response as one token.
            return s.useDelimiter("\\A").next();
        }
    }
}
