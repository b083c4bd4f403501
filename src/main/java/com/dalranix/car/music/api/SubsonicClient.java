/*
 * Speaks the Subsonic REST API (JSON) to the server saved in Prefs. The server, user and password
 * are read on every call, so a saved change takes effect at once; testConnection alone uses the
 * values it is given. Requests run on OkHttp's threads and every ApiCallback is called on the main
 * thread. A failed Subsonic answer reaches onError with the server's message.
 */
package com.dalranix.car.music.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalranix.car.music.model.Album;
import com.dalranix.car.music.model.Playlist;
import com.dalranix.car.music.model.RadioStation;
import com.dalranix.car.music.model.SearchResult;
import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.util.Prefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A single process-wide instance shares one OkHttpClient, so its connection pool and dispatcher
 * threads serve every call.
 */
public class SubsonicClient {
    /**
     * Sent as the v query parameter on every request; CLIENT_NAME is sent as c.
     */
    private static final String API_VERSION = "1.10.2";
    private static final String CLIENT_NAME = "CarMusic";

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static SubsonicClient instance;
    private final Context context;
    private final OkHttpClient httpClient;
    /**
     * Every callback is posted through this handler, so UI code can touch views directly in
     * onSuccess and onError.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(Exception e);
    }

    /**
     * Turns the "subsonic-response" object of a successful answer into the caller's result.
     */
    private interface Parser<T> {
        T parse(JsonObject response);
    }

    private SubsonicClient(Context context) {
        // Keeping the application context means the static instance does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);
        // On API levels 16 to 20 this swaps in a socket factory that enables TLS 1.2; on other
        // levels the builder is left unchanged.
        Tls12SocketFactory.enableTls12OnOkHttpClient(builder);
        httpClient = builder.build();
    }

    /**
     * synchronized so two threads calling at once cannot create two clients; the context passed on
     * any later call is ignored.
     */
    public static synchronized SubsonicClient getInstance(Context context) {
        if (instance == null) {
            instance = new SubsonicClient(context);
        }
        return instance;
    }

    public void testConnection(String server, String username, String password, ApiCallback<Boolean> callback) {
        // Any "ok" answer maps to true. A bad address, an HTTP error or a failed status goes to
        // onError instead, so onSuccess is never given false.
        call(buildUrl(server, username, password, "ping", new String[0]), r -> true, callback);
    }

    public void getAlbums(ApiCallback<List<Album>> callback) {
        // Asks for at most 500 albums sorted by name in one request, so a larger library returns
        // only its first 500.
        call(url("getAlbumList2", "type", "alphabeticalByName", "size", "500"),
                r -> parseAlbums(list(r, "albumList2", "album")), callback);
    }

    public void getAlbumSongs(String albumId, ApiCallback<List<Song>> callback) {
        call(url("getAlbum", "id", albumId), r -> parseSongs(list(r, "album", "song")), callback);
    }

    public void getPlaylists(ApiCallback<List<Playlist>> callback) {
        // A playlist without a songCount field gets 0.
        call(url("getPlaylists"), r -> {
            List<Playlist> playlists = new ArrayList<>();
            for (JsonElement e : list(r, "playlists", "playlist")) {
                JsonObject o = e.getAsJsonObject();
                playlists.add(new Playlist(str(o, "id"), str(o, "name"), num(o, "songCount")));
            }
            return playlists;
        }, callback);
    }

    public void getPlaylistSongs(String playlistId, ApiCallback<List<Song>> callback) {
        // Playlist tracks sit under playlist.entry rather than song, but they carry the same
        // fields that parseSongs reads.
        call(url("getPlaylist", "id", playlistId), r -> parseSongs(list(r, "playlist", "entry")), callback);
    }

    public void search(String query, ApiCallback<SearchResult> callback) {
        // One search3 request fills both lists, and a section the server leaves out becomes an
        // empty list through list().
        call(url("search3", "query", query), r -> new SearchResult(
                parseAlbums(list(r, "searchResult3", "album")),
                parseSongs(list(r, "searchResult3", "song"))), callback);
    }

    public void getRadioStations(ApiCallback<List<RadioStation>> callback) {
        call(url("getInternetRadioStations"), r -> {
            List<RadioStation> stations = new ArrayList<>();
            for (JsonElement e : list(r, "internetRadioStations", "internetRadioStation")) {
                JsonObject o = e.getAsJsonObject();
                stations.add(new RadioStation(str(o, "id"), str(o, "name"), str(o, "streamUrl")));
            }
            return stations;
        }, callback);
    }

    /**
     * Gives the server's lyric text for the artist and title, or "" when it has none.
     */
    public void getLyrics(String songId, String artist, String title, ApiCallback<String> callback) {
        // The lookup uses only the artist and title, and a missing lyrics object or value yields
        // an empty string rather than an error, so callers test for empty text.
        call(url("getLyrics", "artist", artist, "title", title), r -> {
            JsonObject lyrics = r.getAsJsonObject("lyrics");
            String value = lyrics != null ? str(lyrics, "value") : null;
            return value != null ? value : "";
        }, callback);
    }

    /**
     * Unlike the calls above, this builds the URL synchronously and returns it. The credentials
     * sit in its query, and an unparseable server address gives an empty string.
     */
    public String getStreamUrl(String songId) {
        HttpUrl url = url("stream", "id", songId);
        return url != null ? url.toString() : "";
    }

    /**
     * An empty string when the item has no cover art.
     */
    public String getCoverArtUrl(String coverArtId) {
        HttpUrl url = coverArtId == null || coverArtId.isEmpty() ? null : url("getCoverArt", "id", coverArtId);
        return url != null ? url.toString() : "";
    }

    /**
     * Reads the three saved values on every call, so a change in Settings applies to the next
     * request.
     */
    private HttpUrl url(String method, String... params) {
        return buildUrl(Prefs.getServerUrl(context), Prefs.getUsername(context), Prefs.getPassword(context), method, params);
    }

    /**
     * Adds the method and the auth parameters to the server address; the password goes as
     * enc:HEX of its UTF-8 bytes. Params are name, value pairs; null values are sent empty. An
     * address that is no http(s) URL gives null.
     */
    private static HttpUrl buildUrl(String server, String username, String password, String method, String[] params) {
        // Trailing slashes are stripped first, so a server saved as ".../sub/" still becomes
        // ".../sub/rest/ping.view" with no double slash.
        HttpUrl base = HttpUrl.parse(server.replaceAll("/+$", "") + "/rest/" + method + ".view");
        if (base == null) return null;
        StringBuilder hex = new StringBuilder("enc:");
        // Each byte becomes two lowercase hex digits; for example, the password "ab" gives
        // "enc:6162".
        for (byte b : password.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        HttpUrl.Builder builder = base.newBuilder()
                .addQueryParameter("u", username)
                .addQueryParameter("p", hex.toString())
                .addQueryParameter("v", API_VERSION)
                .addQueryParameter("c", CLIENT_NAME)
                .addQueryParameter("f", "json");
        // Stepping by two while i + 1 is below the length drops a trailing name that has no value,
        // instead of throwing.
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.addQueryParameter(params[i], params[i + 1] != null ? params[i + 1] : "");
        }
        return builder.build();
    }

    private <T> void call(HttpUrl url, Parser<T> parser, ApiCallback<T> callback) {
        if (url == null) {
            // The error is posted rather than called directly, so onError arrives on the main
            // thread after this method returns, as network results do.
            mainHandler.post(() -> callback.onError(new IOException("Invalid server address")));
            return;
        }
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an exception, so the single catch below reports it
                    // like every other failure.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    // Body JSON that is not an object, or that is not valid JSON, throws here and
                    // lands in the catch.
                    JsonObject root = JsonParser.parseString(response.body().string())
                            .getAsJsonObject().getAsJsonObject("subsonic-response");
                    if (root == null) throw new IOException("Not a Subsonic server");
                    // An HTTP success is not enough, because the status must be "ok". Otherwise
                    // the error object's message is thrown, or "Request failed" when there is no
                    // error object.
                    if (!"ok".equals(str(root, "status"))) {
                        JsonObject error = root.getAsJsonObject("error");
                        throw new IOException(error != null ? str(error, "message") : "Request failed");
                    }
                    // Parsing runs on the OkHttp thread, so parser lambdas must not touch views;
                    // only the finished result is posted.
                    T result = parser.parse(root);
                    mainHandler.post(() -> callback.onSuccess(result));
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onError(e));
                } finally {
                    // Closing in finally releases the response on every path, whether it succeeded
                    // or threw.
                    response.close();
                }
            }
        });
    }

    /**
     * The array at response.outer.inner; a missing key gives an empty array.
     */
    private static JsonArray list(JsonObject response, String outer, String inner) {
        JsonObject o = response.getAsJsonObject(outer);
        // Because of the empty-array fallback, the parsers simply produce empty lists, and no
        // caller needs a null check.
        return o != null && o.has(inner) ? o.getAsJsonArray(inner) : new JsonArray();
    }

    private static List<Album> parseAlbums(JsonArray array) {
        List<Album> albums = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            // The server's name field becomes the album title.
            albums.add(new Album(str(o, "id"), str(o, "name"), str(o, "artist"), str(o, "coverArt")));
        }
        return albums;
    }

    private static List<Song> parseSongs(JsonArray array) {
        List<Song> songs = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            songs.add(new Song(str(o, "id"), str(o, "title"), str(o, "artist"), str(o, "album"),
                    num(o, "duration"), str(o, "coverArt")));
        }
        return songs;
    }

    private static String str(JsonObject o, String key) {
        // An absent key and a JSON null both give null; getAsString also turns a JSON number into
        // its text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key) {
        // An absent or null number counts as 0.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }
}
