/*
 * Checks the pure rules under lyrics and server access: LRC parsing and line lookup, title cleanup
 * and lyric previews for search, SubsonicClient URL building and error reporting, and the cache's
 * refusal of empty files. Each test feeds edge cases directly to the static helpers or singletons,
 * needing no UI.
 */
package com.dalranix.car.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.model.LyricLine;
import com.dalranix.car.music.util.CacheManager;
import com.dalranix.car.music.util.LrcParser;
import com.dalranix.car.music.util.LyricSearchHelper;
import com.dalranix.car.music.util.Prefs;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The rules the lyric and server jobs rest on, with their edge cases. */
public class RulesTest extends AppTest {

    @Test
    public void lrcParserOrdersTagsAndFindsTheCurrentLine() {
        // From this text only four lines survive: the "ar" tag, the tag with a one-digit fraction
        // and the untagged line are dropped, while the line with two time tags yields one line per
        // tag.
        List<LyricLine> lines = LrcParser.parse("[ar:Someone]\n[00:05.5]skipped odd tag\r\n"
                + "[00:03.50][00:09.123]Twice\n[01:00]Minute\n[00:01.00]\nplain text");
        assertEquals(4, lines.size());
        // Lines are sorted by time; "[00:01.00]" gives 1000 ms with empty text, ".50" counts as
        // 500 ms, ".123" as 123 ms and "[01:00]" as 60000 ms.
        assertEquals(1000, lines.get(0).getTime());
        assertEquals("", lines.get(0).getText());
        assertEquals(3500, lines.get(1).getTime());
        assertEquals(9123, lines.get(2).getTime());
        assertEquals("Twice", lines.get(2).getText());
        assertEquals(60000, lines.get(3).getTime());
        // The lookup returns the last line starting at or before the time, with 0 for times before
        // the first line; 9122 ms still falls in the 3500 ms line and 9123 ms begins the next.
        assertEquals(0, LrcParser.getLineIndexForTime(lines, 200));
        assertEquals(1, LrcParser.getLineIndexForTime(lines, 9122));
        assertEquals(2, LrcParser.getLineIndexForTime(lines, 9123));
        assertEquals(3, LrcParser.getLineIndexForTime(lines, 999999));
        // Text with no timed lines parses to an empty list, for which the lookup returns -1.
        assertEquals(-1, LrcParser.getLineIndexForTime(LrcParser.parse(" "), 0));
    }

    @Test
    public void lyricSearchCleansNamesAndPreviewsText() {
        // Cleanup trims spaces, a leading track number with its "-" or "." separator, and the file
        // extension whatever its case.
        assertEquals("Night Drive", LyricSearchHelper.cleanTitle(" 02 - Night Drive.FLAC "));
        assertEquals("Open Road", LyricSearchHelper.cleanTitle("01. Open Road.mp3"));
        assertEquals("", LyricSearchHelper.cleanTitle(null));
        // The preview skips tag lines and blank lines and keeps the first n lyric lines joined by
        // newlines; text with only tags and a null text get two different fixed messages.
        assertEquals("A\nB", LyricSearchHelper.getPreviewText("[ti:X]\n[00:01.00]A\n\n[00:02.00]B\n[00:03.00]C", 2));
        assertEquals("无有效歌词文本", LyricSearchHelper.getPreviewText("[ti:X]\n[00:01.00]", 8));
        assertEquals("无歌词预览", LyricSearchHelper.getPreviewText(null, 8));
    }

    @Test
    public void clientUrlsAndFailures() {
        // The trailing slash of the server URL is dropped, and the password is sent as "enc:" plus
        // the hex of its UTF-8 bytes: p is 70 and ä is c3a4.
        Prefs.saveCredentials(app, "http://127.0.0.1:1/", "u", "pä");
        SubsonicClient client = SubsonicClient.getInstance(app);
        assertEquals("", client.getCoverArtUrl(null));
        assertEquals("http://127.0.0.1:1/rest/getCoverArt.view?u=u&p=enc%3A70c3a4&v=1.10.2&c=CarMusic&f=json&id=7",
                client.getCoverArtUrl("7"));
        String[] error = new String[1];
        client.getAlbums(new SubsonicClient.ApiCallback<List<com.dalranix.car.music.model.Album>>() {
            @Override
            public void onSuccess(List<com.dalranix.car.music.model.Album> result) {
                error[0] = "answered";
            }

            @Override
            public void onError(Exception e) {
                error[0] = e.getClass().getSimpleName();
            }
        });
        // Port 1 on the loopback address refuses connections, and the failure arrives through
        // onError as the original ConnectException.
        idleUntil("refused connection", () -> error[0] != null);
        assertEquals("ConnectException", error[0]);

        Prefs.saveCredentials(app, "not a server", "u", "p");
        // An address that is not a URL yields an empty stream URL.
        assertEquals("", client.getStreamUrl("1"));
        error[0] = null;
        client.testConnection("ftp://x", "u", "p", new SubsonicClient.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                error[0] = "answered";
            }

            @Override
            public void onError(Exception e) {
                error[0] = e.getMessage();
            }
        });
        idle();
        // A non-http scheme is rejected with this message by the time the main looper has idled,
        // without any network wait.
        assertEquals("Invalid server address", error[0]);
    }

    @Test
    public void cacheIgnoresEmptyFilesAndEmptyLyrics() throws Exception {
        CacheManager cache = CacheManager.getInstance(app);
        com.dalranix.car.music.model.Song song = new com.dalranix.car.music.model.Song("9", "T", "A", "B", 1, null);
        // Saving an empty lyric leaves nothing cached, so the lookup returns null.
        cache.saveLyricFile(song, "");
        assertNull(cache.getCachedLyric(song));
        cache.saveLyricFile(song, "[00:01.00]歌词");
        assertEquals("[00:01.00]歌词", cache.getCachedLyric(song));
        assertTrue(cache.deleteLyricFile(song));
        File dir = new File(app.getExternalCacheDir(), "songs");
        // A zero-length song file in the songs cache directory, under the same id-plus-".mp3" name
        // a download uses, is not counted as cached.
        new FileOutputStream(new File(dir, "9.mp3")).close();
        assertNull(cache.getCachedFile(song));
    }
}
