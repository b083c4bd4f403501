/*
 * Collects lyric candidates for a song from an HTTP lyric service queried by POST and from the
 * Subsonic server, then hands them to the UI on the main thread. searchLyrics runs on a two-thread
 * pool and cleans the title and artist. It then queries the HTTP service and Subsonic one after
 * the other, adding matches to a shared synchronized list. Results arrive once through
 * SearchCallback, either as a copy of the list or as an error message when nothing matched. Each
 * candidate already carries its full LRC text, so fetchCandidateLyric and getPreviewText work
 * locally without further requests.
 */
package com.dalranix.car.music.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.api.Tls12SocketFactory;
import com.dalranix.car.music.model.MusicFileInfo;
import com.dalranix.car.music.model.Song;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Music lyric candidates search and content fetching helper
 */
public class LyricSearchHelper {
    private static final String TAG = "LyricSearchHelper";
    /**
     * Shared by all searches; at most two run at once and later ones wait in the queue.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final OkHttpClient httpClient;

    static {
        // One client serves every HTTP lyric query, with 6 s to connect and 8 s per read. The
        // builder is passed to Tls12SocketFactory.enableTls12OnOkHttpClient before the client is
        // built.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS);
        Tls12SocketFactory.enableTls12OnOkHttpClient(builder);
        httpClient = builder.build();
    }

    /**
     * One lyric match from either source, holding the full raw LRC text. durationSec stays 0 for
     * Subsonic results.
     */
    public static class LyricCandidate implements Serializable {
        private String id;
        private String title;
        private String artist;
        private String source; // "Subsonic" or "自建API"
        private int durationSec;
        private String lyricText; // Raw LRC text

        public LyricCandidate() {}

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getArtist() {
            return artist;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public int getDurationSec() {
            return durationSec;
        }

        public void setDurationSec(int durationSec) {
            this.durationSec = durationSec;
        }

        public String getLyricText() {
            return lyricText;
        }

        public void setLyricText(String lyricText) {
            this.lyricText = lyricText;
        }

        /**
         * Formats seconds as zero-padded mm:ss, so 185 gives 03:05. Minutes are not capped, so
         * 3725 gives 62:05.
         */
        public String getDurationFormatted() {
            if (durationSec <= 0) return "";
            int m = durationSec / 60;
            int s = durationSec % 60;
            return String.format("%02d:%02d", m, s);
        }
    }

    public interface SearchCallback {
        void onCandidatesLoaded(List<LyricCandidate> candidates);
        void onError(String errorMsg);
    }

    public interface LyricFetchCallback {
        void onSuccess(String rawLyrics);
        void onError(String errorMsg);
    }

    /**
     * Clean raw filename for more flexible API searching
     */
    public static String cleanTitle(String rawFileName) {
        // Null becomes an empty string, which makes searchCustomApi skip its request.
        if (rawFileName == null) return "";
        // The extension is removed before the track number, so "02 - Track.flac" becomes "02 -
        // Track" and then "Track".
        String cleaned = rawFileName.trim();
        // Strip extensions
        cleaned = cleaned.replaceAll("(?i)\\.(mp3|flac|wav|aac|m4a|ogg|ape)$", "").trim();
        // Strip leading track numbers like "01. " or "02 - "
        cleaned = cleaned.replaceAll("^\\d{1,3}\\.?\\s*[-_]?\\s*", "").trim();
        return cleaned;
    }

    public static String cleanArtist(String rawArtist) {
        if (rawArtist == null) return "";
        return rawArtist.trim();
    }

    /**
     * Searches both self-built API and Subsonic API
     */
    public static void searchLyrics(final Context context, final Song currentSong, final String searchTitle, final String searchArtist, final SearchCallback callback) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Synchronized because the Subsonic callback may add entries from a thread other
                // than this worker.
                final List<LyricCandidate> results = Collections.synchronizedList(new ArrayList<LyricCandidate>());
                final String cleanedTitle = cleanTitle(searchTitle);
                final String cleanedArtist = cleanArtist(searchArtist);

                // 1. Search Self-Built API
                try {
                    // The HTTP service is queried first, so its candidate, when present, comes
                    // before the Subsonic one.
                    searchCustomApi(context, currentSong, cleanedTitle, cleanedArtist, results);
                } catch (Exception e) {
                    Log.e(TAG, "Error querying self-built API", e);
                }

                // 2. Search Subsonic (if a song is given)
                if (currentSong != null) {
                    // Subsonic is queried only when a song is given, because the query needs the
                    // song id.
                    try {
                        searchSubsonic(context, currentSong, cleanedTitle, cleanedArtist, results);
                    } catch (Exception e) {
                        Log.e(TAG, "Error querying Subsonic", e);
                    }
                }

                // 3. Dispatch back to Main thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback gets a copy of results, not the shared list itself.
                        if (results.isEmpty()) {
                            callback.onError("未找到匹配的歌词");
                        } else {
                            callback.onCandidatesLoaded(new ArrayList<LyricCandidate>(results));
                        }
                    }
                });
            }
        });
    }

    private static void searchCustomApi(Context context, Song currentSong, String title, String artist, List<LyricCandidate> results) {
        // An empty cleaned title means no request is sent and nothing is added.
        if (title.isEmpty()) return;

        try {
            MusicFileInfo info = new MusicFileInfo();
            info.setTitle(title);
            info.setArtist(artist);
            if (currentSong != null) {
                info.setAlbum(currentSong.getAlbum());
                // getDuration() is multiplied by 1000 and sent as a string, while the candidate
                // below keeps the unscaled value in durationSec.
                info.setDuration(String.valueOf(currentSong.getDuration() * 1000));
            }

            Gson gson = new Gson();
            // The body is MusicFileInfo serialized by Gson. Fields that were never set are left
            // out, because Gson skips nulls by default.
            String jsonBody = gson.toJson(info);

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, jsonBody);

            Request request = new Request.Builder()
                    .url(Prefs.getLyricApiUrl(context) + "/musicLyric")
                    .post(body)
                    .build();

            // A synchronous call on the search worker thread. Failures, including timeouts, are
            // logged by the catch below and are not rethrown.
            Response response = httpClient.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                String lrc = response.body().string();
                // The body counts as lyrics if it is non-blank and contains a [ or a :. This loose
                // test also accepts plain text that has a colon.
                if (lrc != null && !lrc.trim().isEmpty() && (lrc.contains("[") || lrc.contains(":"))) {
                    LyricCandidate candidate = new LyricCandidate();
                    candidate.setTitle(title);
                    candidate.setArtist(artist);
                    candidate.setSource("自建API");
                    if (currentSong != null) {
                        candidate.setDurationSec(currentSong.getDuration());
                    }
                    candidate.setLyricText(lrc);
                    results.add(candidate);
                }
            }
            response.close();
        } catch (Exception e) {
            Log.e(TAG, "Self-built API lyric query failed", e);
        }
    }

    private static void searchSubsonic(Context context, final Song currentSong, final String title, final String artist, final List<LyricCandidate> results) {
        // Subsonic API is asynchronous via callback, block and await it with a latch (up to 3 seconds)
        final CountDownLatch latch = new CountDownLatch(1);
        // Both callback paths count down the latch, so a reply ends the wait early. If 3 seconds
        // pass first, the method returns and searchLyrics posts whatever results holds at that
        // moment.
        try {
            SubsonicClient.getInstance(context).getLyrics(currentSong.getId(), artist, title, new SubsonicClient.ApiCallback<String>() {
                @Override
                public void onSuccess(String lyrics) {
                    // Uses the same loose check as the HTTP path, and no duration is set on the
                    // candidate.
                    if (lyrics != null && !lyrics.trim().isEmpty() && (lyrics.contains("[") || lyrics.contains(":"))) {
                        LyricCandidate candidate = new LyricCandidate();
                        candidate.setTitle(title);
                        candidate.setArtist(artist);
                        candidate.setSource("Subsonic");
                        candidate.setLyricText(lyrics);
                        results.add(candidate);
                    }
                    latch.countDown();
                }

                @Override
                public void onError(Exception e) {
                    latch.countDown();
                }
            });
            latch.await(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "Subsonic lyric search error", e);
        }
    }

    /**
     * Retrieves raw lyric content for a selected candidate
     */
    public static void fetchCandidateLyric(final LyricCandidate candidate, final LyricFetchCallback callback) {
        // Calls back synchronously on the caller's thread without any request; null or empty text
        // goes to onError.
        if (candidate.getLyricText() != null && !candidate.getLyricText().isEmpty()) {
            callback.onSuccess(candidate.getLyricText());
        } else {
            callback.onError("无歌词内容");
        }
    }

    /**
     * Cleanly generate textual preview from raw LRC file
     */
    public static String getPreviewText(String raw, int maxLines) {
        // Null or empty input returns a placeholder message instead of null.
        if (raw == null || raw.isEmpty()) return "无歌词预览";
        String[] lines = raw.split("\\r?\\n");
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String line : lines) {
            // Strip bracket tags like [00:12.34]
            String clean = line.replaceAll("\\[[^\\]]*\\]", "").trim();
            // Lines that are blank or contain only tags are skipped and do not count toward
            // maxLines.
            if (!clean.isEmpty()) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(clean);
                count++;
                // The limit is checked after appending, so a maxLines of 0 or less still gives one
                // line. With maxLines 2, the lines [ti:X], [00:01.00]A, [00:02.00]B, [00:03.00]C
                // give "A\nB".
                if (count >= maxLines) break;
            }
        }
        // Returned when every line is empty after its tags are stripped.
        return sb.length() > 0 ? sb.toString() : "无有效歌词文本";
    }
}
