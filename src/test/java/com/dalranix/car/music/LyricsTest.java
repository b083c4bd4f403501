/*
 * Checks where the playing song's lyrics come from and how the Now Playing page shows and changes
 * them, using the server's Highway Songs album. play selects a song through the service the way
 * the Library does. firstLine reads the service's parsed lyrics, and lyricViews reads the page's
 * rendered lines, so each check compares the service, the page and the CacheManager files. API and
 * server answers are awaited with idleUntil, while cached lyrics are checked straight after play.
 */
package com.dalranix.car.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalranix.car.music.model.LyricLine;
import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.CacheManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Lyrics of the playing song from the cache, the lyric API and the server, and the switch dialog. */
public class LyricsTest extends AppTest {
    /**
     * Set by start; every other helper needs start to have run first.
     */
    private MainActivity activity;
    private PlaybackService service;

    /**
     * Returns the chosen song so tests can look up its cache file; the title must be in the album,
     * or get throws once index passes the end of the list.
     */
    private Song play(String album, String title) {
        List<Song> songs = serverSongs(album);
        int index = 0;
        while (!songs.get(index).getTitle().equals(title)) index++;
        // Picked from another page, as the Library does, then Now Playing is opened.
        activity.findViewById(R.id.nav_settings).performClick();
        service.setPlaylist(songs, index);
        activity.findViewById(R.id.nav_now_playing).performClick();
        return songs.get(index);
    }

    private void start() {
        saveServer();
        activity = launch();
        // The service is the one launch created and bound, not a new instance.
        service = playbackController.get();
    }

    /**
     * Null rather than an empty string when the service holds no lyrics, which the clear and
     * no-lyrics checks rely on.
     */
    private String firstLine() {
        List<LyricLine> lyrics = service.getCurrentLyrics();
        return lyrics.isEmpty() ? null : lyrics.get(0).getText();
    }

    private List<TextView> lyricViews() {
        LinearLayout container = activity.findViewById(R.id.np_lyric_container);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Skips non-text children and the no-lyrics placeholder, so index 0 is the first lyric
            // line.
            if (container.getChildAt(i) instanceof TextView && container.getChildAt(i).getId() != R.id.np_no_lyrics) {
                views.add((TextView) container.getChildAt(i));
            }
        }
        return views;
    }

    @Test
    public void playingSongTakesLyricsFromCacheThenApiThenServer() {
        start();
        Song openRoad = play("Highway Songs", "Open Road");
        idleUntil("API lyrics", () -> "API lyric: the open road calls".equals(firstLine()));
        // Open Road has no cache file at first, so the lyric API answers; its four lines are shown
        // and written to the cache.
        assertEquals(4, lyricViews().size());
        assertEquals("API lyric: wheels on the line", lyricViews().get(1).getText().toString());
        assertTrue(CacheManager.getInstance(app).getCachedLyric(openRoad).contains("API lyric: sun on the hood"));

        // The line for the playback position (2.1 to 2.6 s at the last 500 ms tick) is highlighted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        TextView active = lyricViews().get(2);

        // The active line uses the primary colour in bold, while the line before uses the
        // secondary colour.
        assertEquals(ContextCompat.getColor(app, R.color.primary), active.getCurrentTextColor());
        assertEquals(Typeface.BOLD, active.getTypeface().getStyle());
        assertEquals(ContextCompat.getColor(app, R.color.text_secondary), lyricViews().get(1).getCurrentTextColor());

        // Night Drive's lyrics are awaited from the server and cached the same way.
        Song nightDrive = play("Highway Songs", "Night Drive");
        idleUntil("server lyrics", () -> "Server lyric: headlights on".equals(firstLine()));
        assertEquals("Server lyric: night drive home", lyricViews().get(1).getText().toString());
        assertTrue(CacheManager.getInstance(app).getCachedLyric(nightDrive).contains("Server lyric: engine hum"));

        // With a cache file saved, playing Open Road shows the cached lines at once, with no wait
        // for any other source.
        CacheManager.getInstance(app).saveLyricFile(openRoad, "[00:00.00]Cached line one\n[00:02.00]Cached line two");
        play("Highway Songs", "Open Road");
        assertEquals("Cached line one", firstLine());
        assertEquals("Cached line two", lyricViews().get(1).getText().toString());

        // A download that ends after the user has moved on leaves the next song's lyrics alone.
        CacheManager.getInstance(app).deleteLyricFile(openRoad);
        ShadowToast.reset();
        List<Song> songs = serverSongs("Highway Songs");
        activity.findViewById(R.id.nav_settings).performClick();
        service.setPlaylist(songs, 0);
        // next runs before the Open Road download can answer, so Night Drive is current when it
        // arrives; the download's toast still shows, but the service keeps Night Drive's lines.
        service.next();
        activity.findViewById(R.id.nav_now_playing).performClick();
        idleUntil("late API lyrics", () -> ShadowToast.showedToast("Open Road 歌词下载完成"));
        assertEquals("Server lyric: headlights on", firstLine());

        // Coastline has lyrics in no source: a toast says so, the placeholder shows, no lines
        // render and nothing is cached.
        Song coastline = play("Highway Songs", "Coastline");
        idleUntil("no-lyrics toast", () -> "Coastline 没找到歌词".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(firstLine());
        assertTrue(activity.findViewById(R.id.np_no_lyrics).isShown());
        assertTrue(lyricViews().isEmpty());
        assertNull(CacheManager.getInstance(app).getCachedLyric(coastline));
    }

    @Test
    public void switchDialogSearchesPreviewsAppliesRematchesAndClears() {
        start();
        Song openRoad = play("Highway Songs", "Open Road");
        idleUntil("API lyrics", () -> firstLine() != null);

        // The dialog's search fields start from the playing song's title and artist, and
        // candidates load without pressing search.
        Dialog dialog = openDialog(R.id.np_btn_switch_lyric);
        View root = dialog.getWindow().getDecorView();
        assertEquals("Open Road", ((EditText) find(root, R.id.et_search_title)).getText().toString());
        assertEquals("Nora Vale", ((EditText) find(root, R.id.et_search_artist)).getText().toString());
        RecyclerView candidates = find(root, R.id.rv_candidates);
        TextView preview = find(root, R.id.tv_lyric_preview);
        Button apply = find(root, R.id.btn_apply_lyric);
        // Two candidates come back, the lyric API first with a 00:03 duration and the server
        // second; the first is previewed and Apply is enabled.
        idleUntil("candidates", () -> rows(candidates).size() == 2);
        assertEquals("自建API", ((TextView) rows(candidates).get(0).findViewById(R.id.candidate_source)).getText().toString());
        assertEquals("00:03", ((TextView) rows(candidates).get(0).findViewById(R.id.candidate_duration)).getText().toString());
        assertEquals("Subsonic", ((TextView) rows(candidates).get(1).findViewById(R.id.candidate_source)).getText().toString());
        assertTrue(preview.getText().toString().startsWith("API lyric: the open road calls\nAPI lyric: wheels on the line"));
        assertTrue(apply.isEnabled());

        // Picking the server row swaps the preview; Apply closes the dialog, replaces the playing
        // lyrics and caches them with a title tag before the first timed line.
        rows(candidates).get(1).performClick();
        assertEquals("Server lyric: open road begins\nServer lyric: miles ahead", preview.getText().toString());
        apply.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Server lyric: open road begins", firstLine());
        assertEquals("Server lyric: miles ahead", lyricViews().get(1).getText().toString());
        assertTrue(CacheManager.getInstance(app).getCachedLyric(openRoad).startsWith("[ti:Open Road]\n[00:00.00]Server lyric"));

        // A long press on a lyric line opens the same dialog; Clear drops the service's lyrics and
        // the cache file.
        lyricViews().get(0).performLongClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), R.id.btn_clear_lyric).performClick();
        idle();
        assertNull(firstLine());
        assertTrue(activity.findViewById(R.id.np_no_lyrics).isShown());
        assertNull(CacheManager.getInstance(app).getCachedLyric(openRoad));

        // With no lyrics, the placeholder opens the dialog; auto rematch closes it and the API
        // lyrics come back.
        dialog = openDialog(R.id.np_no_lyrics);
        find(dialog.getWindow().getDecorView(), R.id.btn_auto_rematch).performClick();
        assertFalse(dialog.isShowing());
        idleUntil("rematched lyrics", () -> "API lyric: the open road calls".equals(firstLine()));

        dialog = openDialog(R.id.np_btn_switch_lyric);
        root = dialog.getWindow().getDecorView();
        RecyclerView again = find(root, R.id.rv_candidates);
        idleUntil("candidates", () -> rows(again).size() == 2);
        ((EditText) find(root, R.id.et_search_title)).setText("  ");
        find(root, R.id.btn_do_search).performClick();
        assertEquals("请输入歌曲名", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(again).size());
        // Cancel closes the dialog and leaves the lyrics as they were.
        find(root, R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("API lyric: the open road calls", firstLine());
    }

    /**
     * Clicks the opener, takes the newest dialog and asserts that it is on screen.
     */
    private Dialog openDialog(int opener) {
        activity.findViewById(opener).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
