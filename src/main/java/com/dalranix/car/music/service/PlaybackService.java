/*
 * Runs audio playback as a started and bound service with two modes: a song playlist, played from
 * the local cache or streamed through SubsonicClient, and an internet radio stream that reconnects
 * on its own after growing delays. Control arrives as start intents from the notification buttons
 * and from boot, or as direct calls from bound clients and getInstance(). Every path ends in
 * playSong or startRadioStream, which reset the single MediaPlayer and prepare it asynchronously;
 * onPrepared then starts it through play(). The shared flags isRadioMode, isPreparing and
 * isPrepared decide which calls act, and Prefs keeps the mode, playlist, index and last song so
 * that onCreate can restore them. State changes go out to registered PlaybackListeners, to a
 * foreground notification and to system broadcasts carrying status, track data and the current
 * lyric line, which a 500 ms ticker refreshes.
 */
package com.dalranix.car.music.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.dalranix.car.music.MainActivity;
import com.dalranix.car.music.R;
import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.model.LyricLine;
import com.dalranix.car.music.model.MusicFileInfo;
import com.dalranix.car.music.model.RadioStation;
import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.util.CacheManager;
import com.dalranix.car.music.util.LrcParser;
import com.dalranix.car.music.util.Prefs;
import com.dalranix.car.music.util.WifiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Core background playback service.
 * Uses Android MediaPlayer for native streaming with support for caching downloaded songs.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "PlaybackService";

    /**
     * Actions handled in onStartCommand. The notification buttons send them through
     * getServicePendingIntent, and ACTION_AUTO_PLAY_BOOT resumes the restored song.
     */
    public static final String ACTION_PLAY = "com.dalranix.car.music.PLAY";
    public static final String ACTION_PAUSE = "com.dalranix.car.music.PAUSE";
    public static final String ACTION_NEXT = "com.dalranix.car.music.NEXT";
    public static final String ACTION_PREV = "com.dalranix.car.music.PREV";
    public static final String ACTION_STOP = "com.dalranix.car.music.STOP";
    public static final String ACTION_TOGGLE = "com.dalranix.car.music.TOGGLE";
    public static final String ACTION_AUTO_PLAY_BOOT = "com.dalranix.car.music.AUTO_PLAY_BOOT";

    /**
     * The channel is created only on Android O and later. Every startForeground call reuses
     * NOTIFICATION_ID, so each call replaces the one playback notification instead of adding
     * another.
     */
    private static final String CHANNEL_ID = "car_music_playback";
    private static final String CHANNEL_NAME = "Car Music Playback";
    private static final int NOTIFICATION_ID = 999;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not alive.
     */
    private static PlaybackService instance;
    /**
     * Returned from onBind, so a client gets this service object through LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Created once in onCreate and reused for every song and station through reset(). It is
     * released and set to null only in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private List<Song> playlist = new ArrayList<>();
    /**
     * -1 means no song is selected. Starting radio mode always forces it to -1, so getCurrentSong
     * has nothing to return.
     */
    private int currentSongIndex = -1;
    /**
     * isPreparing is true from prepareAsync until onPrepared or onError. isPrepared is true only
     * after a successful prepare. play() uses the two flags to choose between start() and a fresh
     * prepare.
     */
    private boolean isPreparing = false;
    private boolean isPrepared = false;
    /**
     * Set first in onDestroy so that late prepare, completion and retry callbacks do nothing while
     * the player is being released.
     */
    private boolean isDestroying = false;
    private boolean isRadioMode = false;
    /**
     * The station URL and name are kept while music plays, so the last station can be resumed.
     * startRadioStream and retryRadio refuse to run when the URL is empty.
     */
    private String radioStreamUrl = "";
    private String radioName = "";
    /**
     * Song position in ms, captured when a prepared song gives way to radio. onPrepared seeks back
     * to it on the next music prepare and then zeroes it. setPlaylist also zeroes it, so a new
     * list starts at the beginning.
     */
    private int savedMusicPosition = 0;
    /**
     * Station list used for stepping to the next or previous station. currentRadioIndex stays -1
     * until the current stream URL matches an entry.
     */
    private List<RadioStation> cachedRadioStations = new ArrayList<>();
    private int currentRadioIndex = -1;
    // Shuffle mode & play history
    private boolean isShuffleMode = false;
    /**
     * Stack of playlist indexes visited in shuffle mode. next() pushes onto it and previous() pops
     * from it. setPlaylist clears it because the indexes refer to the list they came from.
     */
    private final List<Integer> playbackHistory = new ArrayList<>();


    // Lyrics tracking
    private List<LyricLine> currentLyrics = new ArrayList<>();
    /**
     * Raw LRC text stored alongside the parsed lines.
     */
    private String currentLyricsRaw = "";
    /**
     * The last lyric line and status sent by sendSystemBroadcasts, kept to skip repeats. The start
     * value -1 differs from every status code, so the first status broadcast always goes out.
     */
    private String lastSentLyric = "";
    private int lastSentStatus = -1;

    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs every 500 ms on the main thread for the whole life of the service and reposts itself
     * even when nothing plays. It reports progress only for a song that is actually playing, never
     * in radio mode. Each report also refreshes the system broadcasts through notifyProgress.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying() && !isPreparing && !isRadioMode) {
                int pos = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                notifyProgress(pos, duration);
            }
            // Reposted unconditionally; only onDestroy removes this callback.
            progressHandler.postDelayed(this, 500);
        }
    };

    private final Handler radioRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs once for each scheduled retry.
     */
    private final Runnable radioRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Mode and URL are checked again because the user may have gone back to music, or the
            // service may be shutting down, during the delay.
            if (isRadioMode && !radioStreamUrl.isEmpty() && !isDestroying) {
                Log.d(TAG, "Executing auto-retry for radio: " + radioName);
                startRadioStream();
            }
        }
    };

    /**
     * Callbacks for UI clients. addListener replays the current state into a new listener straight
     * away.
     */
    public interface PlaybackListener {
        void onSongChanged(Song song);
        void onRadioChanged(String name, String url);
        void onPlayStateChanged(boolean isPlaying);
        void onProgressChanged(int positionMs, int durationMs);
        void onLyricsLoaded(List<LyricLine> lyrics);
    }

    private final List<PlaybackListener> listeners = new ArrayList<>();
    /**
     * Number of radio retries since the last successful prepare or the last user action.
     * retryRadio uses it to choose the delay.
     */
    private int radioRetryCount = 0;

    public class LocalBinder extends Binder {
        public PlaybackService getService() { return PlaybackService.this; }
    }

    public static PlaybackService getInstance() { return instance; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The shuffle setting survives restarts through Prefs.
        isShuffleMode = Prefs.isShuffleMode(this);
        initMediaPlayer();
        createNotificationChannel();
        // Starts the progress ticker, which keeps running until onDestroy.
        progressHandler.post(progressRunnable);
        
        // Preload radio stations cache
        loadCachedRadioStations();
        
        // A restored radio mode only sets the fields and plays nothing. A later play() sees
        // isPrepared false and calls playRadio with these values.
        if (Prefs.isLastRadioMode(this)) {
            isRadioMode = true;
            radioName = Prefs.getLastRadioName(this);
            radioStreamUrl = Prefs.getLastRadioUrl(this);
            // Keep standby radio status loaded without automatically calling playRadio()
            currentSongIndex = -1;
            Log.d(TAG, "Restored standby radio mode: " + radioName);
        } else {
            List<Song> savedList = Prefs.getSavedPlaylist(this);
            int savedIndex = Prefs.getSavedCurrentIndex(this);
            // The saved playlist is used only when its index is in range. A stale index leaves the
            // empty list and -1.
            if (!savedList.isEmpty() && savedIndex >= 0 && savedIndex < savedList.size()) {
                playlist = savedList;
                currentSongIndex = savedIndex;
            }
        }
        
        // The floating lyric window starts together with the service when its preference is on. A
        // failure to start it is logged and does not stop the rest of onCreate.
        if (Prefs.shouldShowFloatingLyrics(this)) {
            try {
                Intent lyricIntent = new Intent(this, FloatingLyricService.class);
                startService(lyricIntent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to auto-start FloatingLyricService on PlaybackService creation", e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, such as a plain start, changes nothing here.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.d(TAG, "onStartCommand Action: " + action);
            switch (action) {
                case ACTION_TOGGLE:
                    toggle();
                    break;
                case ACTION_PLAY:
                    play();
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_NEXT:
                    next();
                    break;
                case ACTION_PREV:
                    previous();
                    break;
                case ACTION_STOP:
                    stopPlayback();
                    break;
                // Turns Wi-Fi on if configured, then resumes the restored song. If the song has no
                // cached copy, there is no network and auto Wi-Fi is enabled, playback waits 3.5
                // seconds for the connection; otherwise it starts at once.
                case ACTION_AUTO_PLAY_BOOT:
                    WifiHelper.enableWifiIfNeeded(this);
                    // In restored radio mode currentSongIndex is -1, so boot auto-play does
                    // nothing.
                    if (!playlist.isEmpty() && currentSongIndex >= 0 && currentSongIndex < playlist.size()) {
                        Song songToPlay = playlist.get(currentSongIndex);
                        boolean isCached = CacheManager.getInstance(this).getCachedFile(songToPlay) != null;
                        if (!isCached && !isNetworkAvailable() && Prefs.isAutoEnableWifi(this)) {
                            Log.d(TAG, "Boot auto-play: Waiting 3.5s for Wi-Fi to establish connection...");
                            new Handler(Looper.getMainLooper()).postDelayed(() -> playSong(songToPlay), 3500);
                        } else {
                            playSong(songToPlay);
                        }
                    }
                    break;
            }
        }
        // The system will not recreate the service by itself after killing it. Playback comes back
        // only through a new start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The flag is raised first so that callbacks arriving during teardown are ignored.
        isDestroying = true;
        cancelRadioRetry();
        savedMusicPosition = 0;
        super.onDestroy();
        progressHandler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            try {
                // Listeners are detached before release so the player cannot call back into this
                // object afterwards.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing MediaPlayer in onDestroy", e);
            }
            mediaPlayer = null;
        }
        // Clears the static reference so getInstance no longer hands out a destroyed service.
        instance = null;
    }

    private void initMediaPlayer() {
        // Builds the one MediaPlayer, with this service as its prepared, completion and error
        // listener.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // The info listener only logs buffering and returns false, which leaves the event
        // unhandled.
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                Log.d(TAG, "MediaPlayer buffering start");
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                Log.d(TAG, "MediaPlayer buffering end");
            }
            return false;
        });
        // Applied at creation so the first song already plays at the FM gain.
        applyVolumeGain();
    }

    /**
     * Applies the current FM transmitter volume gain to the MediaPlayer instance.
     */
    public void applyVolumeGain() {
        if (mediaPlayer == null) return;
        try {
            // With FM on, the stored gain is limited to the range 0.1 to 1.0 and applied to both
            // channels. For example, 1.5 becomes 1.0 and 0.05 becomes 0.1. With FM off, full
            // volume 1.0 is restored. Any exception from the player is only logged.
            if (Prefs.isFmEnabled(this)) {
                float gain = Prefs.getFmGain(this);
                // Clamp volume value between 0.1f and 1.0f
                gain = Math.max(0.1f, Math.min(1.0f, gain));
                mediaPlayer.setVolume(gain, gain);
                Log.d(TAG, "Applied FM transmitter volume gain: " + gain);
            } else {
                mediaPlayer.setVolume(1.0f, 1.0f);
                Log.d(TAG, "FM disabled, restored normal volume (1.0f)");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error applying volume gain to MediaPlayer", e);
        }
    }

    /**
     * Instant public callback to update fm volume immediately.
     */
    public void updateFmVolume() {
        // Delegates to applyVolumeGain so a settings screen can change the level while a song
        // plays.
        applyVolumeGain();
    }

    /**
     * Replaces the playlist and starts startIndex at once, leaving radio mode and saving both the
     * mode and the list. A null or empty list is ignored. startIndex is used as given, so callers
     * must pass an index inside songs.
     */
    public void setPlaylist(List<Song> songs, int startIndex) {
        if (songs == null || songs.isEmpty()) return;
        cancelRadioRetry();
        savedMusicPosition = 0;
        isRadioMode = false;
        Prefs.saveRadioMode(this, false, radioName, radioStreamUrl);
        this.playlist = songs;
        this.currentSongIndex = startIndex;
        // History is cleared because its indexes belong to the old list.
        playbackHistory.clear();
        Prefs.savePlaylist(this, songs, startIndex);
        playSong(playlist.get(currentSongIndex));
    }

    /**
     * Switches to a station. If a prepared song was playing in music mode, its position is saved
     * first so resumeMusic can continue from it. The method then clears the song selection and
     * lyrics, tells listeners about the station and the empty lyric list, saves the station and
     * starts connecting. Calling it again with the same station restarts the stream.
     */
    public void playRadio(String name, String streamUrl) {
        // This check runs before isRadioMode is set, so moving between stations never overwrites
        // the saved song position.
        if (!isRadioMode && mediaPlayer != null && isPrepared) {
            try {
                savedMusicPosition = mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
        }
        // Drops any pending retry for the previous station and resets the retry count to zero.
        cancelRadioRetry();
        this.isRadioMode = true;
        this.radioName = name;
        this.radioStreamUrl = streamUrl;
        this.currentSongIndex = -1;
        this.currentLyrics = new ArrayList<>();
        this.currentLyricsRaw = "";
        // Finds the new station in the cached list so that next and previous step from it.
        updateCurrentRadioIndex();
        
        Prefs.saveRadioMode(this, true, name, streamUrl);
        // Listeners hear of the station before the stream connects; the play state follows from
        // startRadioStream and onPrepared.
        notifyRadioChanged(name, streamUrl);
        notifyLyricsLoaded(this.currentLyrics);
        startRadioStream();
    }

    /**
     * Resets the player and prepares the stream asynchronously; onPrepared starts it. Until then
     * listeners see paused and the notification shows a connecting text.
     */
    private void startRadioStream() {
        if (isDestroying || !isRadioMode || radioStreamUrl == null || radioStreamUrl.isEmpty()) return;
        try {
            isPreparing = true;
            isPrepared = false;
            mediaPlayer.reset();
            mediaPlayer.setDataSource(radioStreamUrl);
            mediaPlayer.prepareAsync();
            notifyPlayStateChanged(false);
            showNotification(radioName, "网络电台 (连接中...)", null);
        } catch (Exception e) {
            // An exception from reset, setDataSource or prepareAsync schedules a retry instead of
            // reaching the caller.
            Log.e(TAG, "Error starting radio stream", e);
            isPreparing = false;
            retryRadio();
        }
    }

    /**
     * Schedules one reconnect and removes any pending one first, so retries never pile up.
     */
    private void retryRadio() {
        if (!isRadioMode || isDestroying || radioStreamUrl == null || radioStreamUrl.isEmpty()) return;
        radioRetryHandler.removeCallbacks(radioRetryRunnable);
        // The delay grows with each call. The first retry waits 5000 ms, the second 8000 ms, and
        // every later one 10000 ms. The count returns to 0 in onPrepared and in cancelRadioRetry.
        long delayMs = (radioRetryCount == 0) ? 5000 : (radioRetryCount == 1) ? 8000 : 10000;
        radioRetryCount++;
        Log.d(TAG, "Scheduling radio retry #" + radioRetryCount + " in " + delayMs + "ms for: " + radioName);
        radioRetryHandler.postDelayed(radioRetryRunnable, delayMs);
    }

    /**
     * Asks SubsonicClient for stations and replaces the cache only with a non-empty result. A
     * failed or empty fetch keeps the old list.
     */
    public void loadCachedRadioStations() {
        SubsonicClient.getInstance(this).getRadioStations(new SubsonicClient.ApiCallback<List<RadioStation>>() {
            @Override
            public void onSuccess(List<RadioStation> stations) {
                if (stations != null && !stations.isEmpty()) {
                    cachedRadioStations = stations;
                    updateCurrentRadioIndex();
                }
            }
            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Failed to preload radio stations: " + e.getMessage());
            }
        });
    }

    public List<RadioStation> getCachedRadioStations() { return cachedRadioStations; }

    /**
     * Lets a client supply a station list it has already fetched. The index is then matched
     * against the new list.
     */
    public void setCachedRadioStations(List<RadioStation> stations) {
        this.cachedRadioStations = stations;
        updateCurrentRadioIndex();
    }

    /**
     * Stores the index of the first station whose stream URL equals the current one. If nothing
     * matches, the old index is kept.
     */
    private void updateCurrentRadioIndex() {
        if (radioStreamUrl == null || radioStreamUrl.isEmpty()) return;
        for (int i = 0; i < cachedRadioStations.size(); i++) {
            if (radioStreamUrl.equals(cachedRadioStations.get(i).getStreamUrl())) {
                currentRadioIndex = i;
                break;
            }
        }
    }

    /**
     * With no cached list, fetches the stations and plays the first. Otherwise steps forward and
     * wraps round. With 4 stations, index 3 becomes (3 + 1) % 4 = 0, and from the start value -1
     * the first step lands on 0.
     */
    public void playNextRadio() {
        if (cachedRadioStations.isEmpty()) {
            SubsonicClient.getInstance(this).getRadioStations(new SubsonicClient.ApiCallback<List<RadioStation>>() {
                @Override
                public void onSuccess(List<RadioStation> stations) {
                    if (stations != null && !stations.isEmpty()) {
                        cachedRadioStations = stations;
                        currentRadioIndex = 0;
                        RadioStation station = cachedRadioStations.get(currentRadioIndex);
                        playRadio(station.getName(), station.getStreamUrl());
                    }
                }
                @Override
                public void onError(Exception e) { Log.e(TAG, "Failed to load radio stations on next", e); }
            });
            return;
        }
        currentRadioIndex = (currentRadioIndex + 1) % cachedRadioStations.size();
        RadioStation station = cachedRadioStations.get(currentRadioIndex);
        playRadio(station.getName(), station.getStreamUrl());
    }

    /**
     * Mirror of playNextRadio. A fresh fetch starts at the last station. Otherwise the size is
     * added before the modulo so the index never goes negative: with 4 stations, 0 becomes (0 - 1
     * + 4) % 4 = 3.
     */
    public void playPrevRadio() {
        if (cachedRadioStations.isEmpty()) {
            SubsonicClient.getInstance(this).getRadioStations(new SubsonicClient.ApiCallback<List<RadioStation>>() {
                @Override
                public void onSuccess(List<RadioStation> stations) {
                    if (stations != null && !stations.isEmpty()) {
                        cachedRadioStations = stations;
                        currentRadioIndex = cachedRadioStations.size() - 1;
                        RadioStation station = cachedRadioStations.get(currentRadioIndex);
                        playRadio(station.getName(), station.getStreamUrl());
                    }
                }
                @Override
                public void onError(Exception e) { Log.e(TAG, "Failed to load radio stations on prev", e); }
            });
            return;
        }
        currentRadioIndex = (currentRadioIndex - 1 + cachedRadioStations.size()) % cachedRadioStations.size();
        RadioStation station = cachedRadioStations.get(currentRadioIndex);
        playRadio(station.getName(), station.getStreamUrl());
    }

    /**
     * Picks a station in this order: the last station saved in Prefs, then the first cached
     * station, then the first station of a fresh fetch. An empty or failed fetch only shows a
     * toast and stays in music mode.
     */
    public void switchToRadio() {
        String lastUrl = Prefs.getLastRadioUrl(this);
        String lastName = Prefs.getLastRadioName(this);
        if (lastUrl != null && !lastUrl.isEmpty() && lastName != null && !lastName.isEmpty()) {
            playRadio(lastName, lastUrl);
            return;
        }
        if (!cachedRadioStations.isEmpty()) {
            RadioStation first = cachedRadioStations.get(0);
            playRadio(first.getName(), first.getStreamUrl());
            return;
        }
        SubsonicClient.getInstance(this).getRadioStations(new SubsonicClient.ApiCallback<List<RadioStation>>() {
            @Override
            public void onSuccess(List<RadioStation> stations) {
                if (stations != null && !stations.isEmpty()) {
                    cachedRadioStations = stations;
                    RadioStation first = stations.get(0);
                    playRadio(first.getName(), first.getStreamUrl());
                } else Toast.makeText(PlaybackService.this, "暂无可用网络电台", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onError(Exception e) {
                Toast.makeText(PlaybackService.this, "获取电台失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Leaves radio mode and plays the current playlist song again, or the last song from Prefs
     * when the index is not valid. If the playlist is empty, that song becomes a one-item playlist
     * so that next and previous have something to index. onPrepared applies the position that
     * playRadio saved, once the song has prepared.
     */
    public void resumeMusic() {
        cancelRadioRetry();
        isRadioMode = false;
        Prefs.saveRadioMode(this, false, radioName, radioStreamUrl);
        // playRadio cleared the index; the saved one still belongs to this playlist.
        if (currentSongIndex < 0) currentSongIndex = Prefs.getSavedCurrentIndex(this);
        Song song = (!playlist.isEmpty() && currentSongIndex >= 0 && currentSongIndex < playlist.size()) ? playlist.get(currentSongIndex) : Prefs.getLastSong(this);
        if (song != null) {
            if (playlist.isEmpty()) {
                List<Song> list = new ArrayList<>();
                list.add(song);
                this.playlist = list;
                this.currentSongIndex = 0;
            }
            playSong(song);
        }
        else Toast.makeText(this, "无可用歌曲", Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches between the two modes: from radio back to music, or from music to the preferred
     * station.
     */
    public void toggleAudioSource() {
        if (isRadioMode) resumeMusic();
        else switchToRadio();
    }

    /**
     * Resets the retry count and removes any pending retry. Every action that changes or stops the
     * source calls it.
     */
    private void cancelRadioRetry() {
        radioRetryCount = 0;
        radioRetryHandler.removeCallbacks(radioRetryRunnable);
    }

    /**
     * Looks for lyrics in three places in turn: the local cache, a POST to a lyrics web endpoint,
     * then SubsonicClient.getLyrics. The lyrics are cleared and listeners notified first, so the
     * previous song's lyrics disappear at once. A cache hit finishes synchronously. Otherwise the
     * work moves to a new thread because the HTTP call blocks, and each result is posted to the
     * main looper before it touches the lyric fields or listeners, which it leaves alone once
     * another song has become current.
     */
    private void loadLyrics(Song song) {
        currentLyrics = new ArrayList<>();
        currentLyricsRaw = "";
        notifyLyricsLoaded(currentLyrics);
        CacheManager cacheManager = CacheManager.getInstance(this);
        String cachedLrc = cacheManager.getCachedLyric(song);
        if (cachedLrc != null && !cachedLrc.isEmpty()) {
            Log.d(TAG, "Loaded lyrics from local cache for: " + song.getTitle());
            currentLyricsRaw = cachedLrc;
            currentLyrics = LrcParser.parse(cachedLrc);
            notifyLyricsLoaded(currentLyrics);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request body describes the song. When an audio file is cached, its embedded
                // tags are preferred, with Song fields used for a missing title, artist or album.
                MusicFileInfo info = new MusicFileInfo();
                File cachedSongFile = cacheManager.getCachedFile(song);
                if (cachedSongFile != null) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(cachedSongFile.getAbsolutePath());
                        String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        String author = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
                        String compilation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION);
                        String composer = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
                        String writer = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
                        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        info.setTitle(title != null && !title.isEmpty() ? title : song.getTitle());
                        info.setArtist(artist != null && !artist.isEmpty() ? artist : song.getArtist());
                        info.setAlbum(album != null && !album.isEmpty() ? album : song.getAlbum());
                        info.setAuthor(author);
                        info.setCompilation(compilation);
                        info.setComposer(composer);
                        info.setWriter(writer);
                        // Durations are in milliseconds. The retriever already reports ms, and the
                        // Song value is multiplied by 1000, so 215 becomes 215000.
                        info.setDuration(duration != null ? duration : String.valueOf(song.getDuration() * 1000));
                    } catch (Exception e) {
                        Log.e(TAG, "Error extracting metadata from cached file", e);
                        info.setTitle(song.getTitle());
                        info.setArtist(song.getArtist());
                        info.setAlbum(song.getAlbum());
                        info.setDuration(String.valueOf(song.getDuration() * 1000));
                    } finally {
                        // The retriever is released in every case; an error while releasing it is
                        // ignored.
                        try { mmr.release(); } catch (Exception e) {}
                    }
                } else {
                    info.setTitle(song.getTitle());
                    info.setArtist(song.getArtist());
                    info.setAlbum(song.getAlbum());
                    info.setDuration(String.valueOf(song.getDuration() * 1000));
                }
                String lrcResult = null;
                try {
                    // Gson turns the info object into JSON and OkHttp sends it synchronously. Only
                    // a successful status with a non-blank body counts as lyrics. Any exception,
                    // including having no network, leads to the fallback below.
                    String jsonPayload = new Gson().toJson(info);
                    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(mediaType, jsonPayload);
                    Request request = new Request.Builder().url(Prefs.getLyricApiUrl(PlaybackService.this) + "/tool/musicLyric").post(body).build();
                    OkHttpClient client = new OkHttpClient();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String responseBody = response.body().string();
                        if (responseBody != null && !responseBody.trim().isEmpty()) lrcResult = responseBody;
                    }
                    response.close();
                } catch (Exception e) { Log.e(TAG, "Failed to download lyrics from custom API", e); }
                // Downloaded text is cached before the UI update, so the next load of this song is
                // a cache hit.
                if (lrcResult != null) {
                    String finalLyric = lrcResult;
                    cacheManager.saveLyricFile(song, finalLyric);
                    // Fields and listeners are updated only on the main looper, and only while the
                    // song is still the current one.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PlaybackService.this, song.getTitle() + " 歌词下载完成", Toast.LENGTH_SHORT).show();
                            Song cur = getCurrentSong();
                            if (cur == null || !cur.getId().equals(song.getId())) return;
                            currentLyricsRaw = finalLyric;
                            currentLyrics = LrcParser.parse(finalLyric);
                            notifyLyricsLoaded(currentLyrics);
                        }
                    });
                } else {
                    Log.d(TAG, "Custom lyric API did not return lyrics. Falling back to Subsonic API...");
                    // Fallback source. A non-blank result is cached, and applied while the song is
                    // still current. A blank result or an error only shows a toast and leaves the
                    // cleared lyrics in place.
                    SubsonicClient.getInstance(PlaybackService.this).getLyrics(song.getId(), song.getArtist(), song.getTitle(), new SubsonicClient.ApiCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            if (result != null && !result.trim().isEmpty()) {
                                cacheManager.saveLyricFile(song, result);
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Song cur = getCurrentSong();
                                        if (cur == null || !cur.getId().equals(song.getId())) return;
                                        currentLyricsRaw = result;
                                        currentLyrics = LrcParser.parse(result);
                                        notifyLyricsLoaded(currentLyrics);
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PlaybackService.this, song.getTitle() + " 没找到歌词", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "Failed to load lyrics from Subsonic API", e);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PlaybackService.this, song.getTitle() + " 歌词下载失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Saves LRC text supplied for a song. When that song is the current one, matched by id, it is
     * applied straight away.
     */
    public void updateSongLyrics(Song song, String lrcContent) {
        if (song == null || lrcContent == null) return;
        CacheManager.getInstance(this).saveLyricFile(song, lrcContent);
        Song cur = getCurrentSong();
        if (cur != null && cur.getId().equals(song.getId())) {
            currentLyricsRaw = lrcContent;
            currentLyrics = LrcParser.parse(lrcContent);
            // Listener notification and the toast are posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyLyricsLoaded(currentLyrics);
                    Toast.makeText(PlaybackService.this, "歌词已切换", Toast.LENGTH_SHORT).show();
                }
            });
            // Passing null makes sendSystemBroadcasts pick the line for the current position from
            // the new lyrics. Status 1 is sent while playing, 2 otherwise.
            sendSystemBroadcasts(isPlaying() ? 1 : 2, null);
        }
    }

    /**
     * Deletes the cached lyrics and, for the current song, empties the lines in memory.
     */
    public void clearSongLyrics(Song song) {
        if (song == null) return;
        CacheManager.getInstance(this).deleteLyricFile(song);
        Song cur = getCurrentSong();
        if (cur != null && cur.getId().equals(song.getId())) {
            currentLyricsRaw = "";
            currentLyrics = new ArrayList<>();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyLyricsLoaded(currentLyrics);
                    Toast.makeText(PlaybackService.this, "歌词已清除", Toast.LENGTH_SHORT).show();
                }
            });
            // An empty string is passed so the lyric line is blanked instead of looked up.
            sendSystemBroadcasts(isPlaying() ? 1 : 2, "");
        }
    }

    /**
     * Deleting the cached copy first forces loadLyrics past the cache check and on to the network
     * sources.
     */
    public void reloadLyrics(Song song) {
        if (song == null) return;
        CacheManager.getInstance(this).deleteLyricFile(song);
        loadLyrics(song);
    }

    /**
     * Fetches lyrics again for the current song. When there is no current song, as in radio mode
     * or with an empty playlist, it only shows a toast.
     */
    public void cycleNextLyric() {
        Song song = getCurrentSong();
        if (song == null) {
            Toast.makeText(this, "当前无播放歌曲", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "正在重新向自建API匹配歌词...", Toast.LENGTH_SHORT).show();
        reloadLyrics(song);
    }

    /**
     * Central entry point for music. It leaves radio mode, announces the song, saves it as the
     * last song, starts loading lyrics and broadcasts the playing state before the audio is ready.
     * The source is the cached file when there is one. Otherwise it is the stream URL from
     * SubsonicClient, with a background cache download started alongside. onPrepared starts
     * playback once the asynchronous prepare finishes. Any exception only clears isPreparing, so
     * the next play() prepares again.
     */
    private void playSong(Song song) {
        if (song == null) return;
        cancelRadioRetry();
        isRadioMode = false;
        Prefs.saveRadioMode(this, false, radioName, radioStreamUrl);
        notifySongChanged(song);
        Prefs.saveLastSong(this, song);
        loadLyrics(song);
        // Status 1 with a blank lyric line, because the new song's lyrics are not loaded yet.
        sendSystemBroadcasts(1, "");
        try {
            isPreparing = true;
            isPrepared = false;
            // reset() returns the player to idle from whatever state it is in, which setDataSource
            // needs.
            mediaPlayer.reset();
            File cachedFile = CacheManager.getInstance(this).getCachedFile(song);
            if (cachedFile != null) {
                Log.d(TAG, "Playing from cache: " + cachedFile.getAbsolutePath());
                mediaPlayer.setDataSource(cachedFile.getAbsolutePath());
            } else {
                // With neither a cached file nor a network, the song is skipped: after 2 seconds
                // next() moves on by its normal rules, unless another source is current by then.
                if (!isNetworkAvailable()) {
                    Log.d(TAG, "No network and no cache: " + song.getTitle());
                    isPreparing = false;
                    Toast.makeText(this, "无网络且无本地缓存，2秒后播放下一首", Toast.LENGTH_SHORT).show();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() { if (getCurrentSong() == song) next(); }
                    }, 2000);
                    return;
                }
                Log.d(TAG, "Playing online and caching: " + song.getTitle());
                String url = SubsonicClient.getInstance(this).getStreamUrl(song.getId());
                mediaPlayer.setDataSource(url);
                CacheManager.getInstance(this).cacheSongAsync(song);
            }
            mediaPlayer.prepareAsync();
            // Listeners see paused until onPrepared calls play().
            notifyPlayStateChanged(false);
            // Without a cover URL or network, the notification appears at once with the default
            // icon. With art, it appears once Glide has delivered the bitmap.
            String coverArtUrl = SubsonicClient.getInstance(this).getCoverArtUrl(song.getCoverArt());
            if (!coverArtUrl.isEmpty() && isNetworkAvailable()) {
                Glide.with(this).asBitmap().load(coverArtUrl).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        showNotification(song.getTitle(), song.getArtist(), resource);
                    }
                });
            } else showNotification(song.getTitle(), song.getArtist(), null);
        } catch (Exception e) {
            Log.e(TAG, "Error preparing media player", e);
            isPreparing = false;
        }
    }

    /**
     * True only when the active network reports itself connected. A missing ConnectivityManager
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }

    /**
     * Does nothing while already playing or while a prepare is running, so repeated presses during
     * buffering are ignored. A prepared player resumes in place with the current gain. Otherwise
     * the current source is prepared again: the station, the current song, or the last song from
     * Prefs as a new one-item playlist. onPrepared calls play() again once isPrepared is true, and
     * that call takes the start() branch.
     */
    public void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying() && !isPreparing) {
            applyVolumeGain();
            if (isPrepared) {
                mediaPlayer.start();
                notifyPlayStateChanged(true);
                updateNotificationState();
                sendSystemBroadcasts(1, null);
            } else {
                if (isRadioMode) playRadio(radioName, radioStreamUrl);
                else {
                    Song song = getCurrentSong();
                    if (song != null) playSong(song);
                    else {
                        Song lastSong = Prefs.getLastSong(this);
                        if (lastSong != null) {
                            List<Song> singleList = new ArrayList<>();
                            singleList.add(lastSong);
                            setPlaylist(singleList, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Also cancels radio retries, so pausing while a station reconnects stops further attempts.
     * The player calls run only when something is actually playing.
     */
    public void pause() {
        cancelRadioRetry();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            notifyPlayStateChanged(false);
            updateNotificationState();
            sendSystemBroadcasts(2, null);
        }
    }

    /**
     * Chooses by the player's actual state, so a station or song that is still preparing counts as
     * not playing and goes to play().
     */
    public void toggle() { if (isPlaying()) pause(); else play(); }

    /**
     * In radio mode, steps to the next station. Otherwise, in shuffle mode the current index is
     * pushed onto history and a different index is drawn at random; a one-song list stays at 0. In
     * order mode the index wraps: the fifth of 5 songs, index 4, gives (4 + 1) % 5 = 0. The index
     * is saved before playing so a restart resumes here.
     */
    public void next() {
        if (isRadioMode) {
            playNextRadio();
            return;
        }
        if (playlist.isEmpty()) return;
        if (isShuffleMode) {
            if (currentSongIndex >= 0 && currentSongIndex < playlist.size()) {
                playbackHistory.add(currentSongIndex);
            }
            if (playlist.size() > 1) {
                Random random = new Random();
                int randIndex;
                // Draws again until the pick differs from the current song. The size is at least 2
                // here, so this ends. With index -1 any pick is accepted.
                do {
                    randIndex = random.nextInt(playlist.size());
                } while (randIndex == currentSongIndex);
                currentSongIndex = randIndex;
            } else {
                currentSongIndex = 0;
            }
        } else {
            currentSongIndex = (currentSongIndex + 1) % playlist.size();
        }
        Prefs.savePlaylist(this, playlist, currentSongIndex);
        playSong(playlist.get(currentSongIndex));
    }

    /**
     * In shuffle mode, goes back through history while it has entries, and a popped index outside
     * the list falls back to 0. Otherwise, and once history is empty, the index steps back with
     * wrap: index 0 of 5 songs gives 4.
     */
    public void previous() {
        if (isRadioMode) {
            playPrevRadio();
            return;
        }
        if (playlist.isEmpty()) return;
        if (isShuffleMode && !playbackHistory.isEmpty()) {
            currentSongIndex = playbackHistory.remove(playbackHistory.size() - 1);
            if (currentSongIndex < 0 || currentSongIndex >= playlist.size()) {
                currentSongIndex = 0;
            }
        } else {
            currentSongIndex = (currentSongIndex - 1 + playlist.size()) % playlist.size();
        }
        Prefs.savePlaylist(this, playlist, currentSongIndex);
        playSong(playlist.get(currentSongIndex));
    }

    /**
     * Seeking is ignored during a prepare and in radio mode. In those cases getCurrentPosition and
     * getDuration below return 0.
     */
    public void seekTo(int progressMs) { if (mediaPlayer != null && !isPreparing && !isRadioMode) mediaPlayer.seekTo(progressMs); }
    public boolean isPlaying() { return mediaPlayer != null && mediaPlayer.isPlaying(); }
    /**
     * Returns null in radio mode even though the playlist is kept, so callers treat radio as
     * having no current song.
     */
    public Song getCurrentSong() { if (isRadioMode || playlist.isEmpty() || currentSongIndex < 0 || currentSongIndex >= playlist.size()) return null; return playlist.get(currentSongIndex); }
    public boolean isRadioMode() { return isRadioMode; }
    public boolean isShuffleMode() { return isShuffleMode; }
    /**
     * Saves the choice to Prefs; history is left as it is.
     */
    public void setShuffleMode(boolean shuffle) {
        this.isShuffleMode = shuffle;
        Prefs.saveShuffleMode(this, shuffle);
    }

    public String getRadioName() { return radioName; }
    public List<LyricLine> getCurrentLyrics() { return currentLyrics; }
    public int getCurrentPosition() { return (mediaPlayer != null && !isPreparing && !isRadioMode) ? mediaPlayer.getCurrentPosition() : 0; }
    public int getDuration() { return (mediaPlayer != null && !isPreparing && !isRadioMode) ? mediaPlayer.getDuration() : 0; }

    /**
     * Pauses, marks the player unprepared so a later play() prepares again, broadcasts status 3,
     * removes the notification and stops the service.
     */
    public void stopPlayback() {
        pause();
        isPrepared = false;
        sendSystemBroadcasts(3, "");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Registers a listener only once, then pushes the current station or song, play state and
     * lyrics into it. The push also happens for a listener that was already registered.
     */
    public void addListener(PlaybackListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        if (isRadioMode) listener.onRadioChanged(radioName, radioStreamUrl);
        else {
            Song song = getCurrentSong();
            if (song != null) listener.onSongChanged(song);
        }
        listener.onPlayStateChanged(isPlaying());
        listener.onLyricsLoaded(currentLyrics);
    }

    public void removeListener(PlaybackListener listener) { listeners.remove(listener); }

    /**
     * Listeners are called in the order they registered, on the calling thread.
     */
    private void notifySongChanged(Song song) { for (PlaybackListener l : listeners) l.onSongChanged(song); }
    private void notifyRadioChanged(String name, String url) { for (PlaybackListener l : listeners) l.onRadioChanged(name, url); }
    private void notifyPlayStateChanged(boolean isPlaying) { for (PlaybackListener l : listeners) l.onPlayStateChanged(isPlaying); }
    /**
     * Called by the ticker. Passing null for the lyric lets sendSystemBroadcasts follow the lyric
     * line as the position moves.
     */
    private void notifyProgress(int pos, int dur) {
        for (PlaybackListener l : listeners) l.onProgressChanged(pos, dur);
        sendSystemBroadcasts(isPlaying() ? 1 : 2, null);
    }

    private void notifyLyricsLoaded(List<LyricLine> lyrics) { for (PlaybackListener l : listeners) l.onLyricsLoaded(lyrics); }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Clears isPreparing before calling play(), because play() ignores calls while a prepare
        // is running. A successful prepare also resets the radio retry count. For music, a
        // position saved when radio took over is restored once and then cleared.
        if (isDestroying) return;
        isPreparing = false;
        isPrepared = true;
        radioRetryCount = 0;
        applyVolumeGain();
        if (!isRadioMode && savedMusicPosition > 0) {
            try {
                mp.seekTo(savedMusicPosition);
            } catch (Exception e) {}
            savedMusicPosition = 0;
        }
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // In radio mode, the end of the stream is treated as a dropped connection and retried
        // after a delay. For music, playback moves on with next() unless the service is shutting
        // down.
        if (isRadioMode) {
            Log.d(TAG, "onCompletion in radio mode: stream ended or disconnected, auto-retrying...");
            isPreparing = false;
            isPrepared = false;
            notifyPlayStateChanged(false);
            retryRadio();
            return;
        }
        if (!isDestroying) next();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Clears both prepare flags and reports paused. In radio mode a reconnect is scheduled.
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        Log.e(TAG, "MediaPlayer Error: " + what + ", " + extra);
        isPreparing = false;
        isPrepared = false;
        notifyPlayStateChanged(false);
        if (isRadioMode) {
            Log.d(TAG, "onError in radio mode, auto-retrying...");
            retryRadio();
            return true;
        }
        return true;
    }

    private void createNotificationChannel() {
        // Channels exist only on Android O and later. Low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Background playback controls");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the custom notification layout and posts it through startForeground, which shows it
     * and keeps the service in the foreground. Every state change calls this again with the same
     * id. Prev and next are hidden in radio mode. The notification is ongoing only while playing,
     * so it can be swiped away when paused.
     */
    private void showNotification(String title, String artist, Bitmap cover) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_playback);
        contentView.setTextViewText(R.id.notification_title, title);
        contentView.setTextViewText(R.id.notification_artist, artist);
        if (cover != null) contentView.setImageViewBitmap(R.id.notification_album_art, cover);
        else contentView.setImageViewResource(R.id.notification_album_art, R.drawable.ic_music_logo);
        // The play button icon shows the player state at the moment the notification is built.
        boolean playing = isPlaying();
        contentView.setImageViewResource(R.id.notification_btn_play, playing ? R.drawable.ic_pause : R.drawable.ic_play);
        if (isRadioMode) {
            contentView.setViewVisibility(R.id.notification_btn_prev, View.GONE);
            contentView.setViewVisibility(R.id.notification_btn_next, View.GONE);
        } else {
            contentView.setViewVisibility(R.id.notification_btn_prev, View.VISIBLE);
            contentView.setViewVisibility(R.id.notification_btn_next, View.VISIBLE);
        }
        contentView.setOnClickPendingIntent(R.id.notification_btn_play, getServicePendingIntent(ACTION_TOGGLE));
        contentView.setOnClickPendingIntent(R.id.notification_btn_next, getServicePendingIntent(ACTION_NEXT));
        contentView.setOnClickPendingIntent(R.id.notification_btn_prev, getServicePendingIntent(ACTION_PREV));
        contentView.setOnClickPendingIntent(R.id.notification_btn_close, getServicePendingIntent(ACTION_STOP));
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is added on Android M and later.
        int pIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, pIntentFlags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_music_logo)
                .setContent(contentView)
                .setContentIntent(pendingIntent)
                .setOngoing(playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Rebuilds the notification for the current source. Song cover art is loaded again through
     * Glide when there is a URL and a network. With no current song in music mode, nothing is
     * shown.
     */
    private void updateNotificationState() {
        if (isRadioMode) showNotification(radioName, "网络电台", null);
        else {
            Song song = getCurrentSong();
            if (song != null) {
                String coverUrl = SubsonicClient.getInstance(this).getCoverArtUrl(song.getCoverArt());
                if (!coverUrl.isEmpty() && isNetworkAvailable()) {
                    Glide.with(this).asBitmap().load(coverUrl).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            showNotification(song.getTitle(), song.getArtist(), resource);
                        }
                    });
                } else showNotification(song.getTitle(), song.getArtist(), null);
            }
        }
    }

    /**
     * Each action gets its own request code from its hashCode, so the four buttons hold separate
     * PendingIntents that start this service with their own action.
     */
    private PendingIntent getServicePendingIntent(String action) {
        Intent intent = new Intent(this, PlaybackService.class);
        intent.setAction(action);
        int pIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getService(this, action.hashCode(), intent, pIntentFlags);
    }

    /**
     * Sends playback state to other apps as broadcasts. playingState is 1 for playing, 2 for
     * paused and 3 for stopped. A null lyricText means the line for the current position is looked
     * up; any other value is sent as given. Track fields come from the station in radio mode and
     * from the current song otherwise, and stay empty when there is neither.
     */
    private void sendSystemBroadcasts(int playingState, String lyricText) {
        Song song = getCurrentSong();
        String title = "";
        String artist = "";
        String album = "";
        int duration = 0;
        int position = 0;

        if (isRadioMode) {
            title = radioName;
            artist = "网络电台";
            album = "网络电台";
        } else if (song != null) {
            title = song.getTitle();
            artist = song.getArtist();
            album = song.getAlbum();
            duration = song.getDuration() * 1000;
            position = getCurrentPosition();
        }

        // The lookup uses the song position in ms. In radio mode, or when there are no lyrics, the
        // line stays blank.
        if (lyricText == null) {
            lyricText = "";
            if (!isRadioMode && !currentLyrics.isEmpty()) {
                int index = LrcParser.getLineIndexForTime(currentLyrics, position);
                if (index >= 0 && index < currentLyrics.size()) {
                    lyricText = currentLyrics.get(index).getText();
                }
            }
        }

        // 1. Send lyric change broadcast if changed
        if (lyricText != null && !lyricText.equals(lastSentLyric)) {
            // The same text goes out under two actions and several extra keys, so receivers
            // listening for either one get it.
            Log.d(TAG, "Broadcasting lyric line: " + lyricText);
            
            // Car system custom standard
            Intent lyricIntent = new Intent("sdk.music.lyric");
            lyricIntent.putExtra("lyric", lyricText);
            lyricIntent.putExtra("lyricLine", lyricText);
            sendBroadcast(lyricIntent);

            // Generic Android standard
            Intent genericLyricIntent = new Intent("com.android.music.lrcchanged");
            genericLyricIntent.putExtra("lrc", lyricText);
            genericLyricIntent.putExtra("lyric", lyricText);
            sendBroadcast(genericLyricIntent);

            // Remembered so that later ticks repeat nothing until the line changes.
            lastSentLyric = lyricText;
        }

        // 2. Send status/track broadcast if status changed or a song with a title is current
        if (playingState != lastSentStatus || (song != null && !title.isEmpty())) {
            // During music playback a titled song is always current, so this block runs again on
            // every 500 ms tick. In radio mode getCurrentSong is null, so it runs only when the
            // status changes.
            Log.d(TAG, "Broadcasting playback state status=" + playingState + ", title=" + title + ", artist=" + artist);

            // Car system custom standard
            Intent carStateIntent = new Intent("sdk.music.play.status.change");
            carStateIntent.putExtra("status", playingState); // 1 = PLAYING, 2 = PAUSED, 3 = STOPPED
            carStateIntent.putExtra("playStatus", playingState);
            carStateIntent.putExtra("title", title);
            carStateIntent.putExtra("artist", artist);
            carStateIntent.putExtra("album", album);
            // Duration and position are sent as long values in milliseconds.
            carStateIntent.putExtra("duration", (long) duration);
            carStateIntent.putExtra("position", (long) position);
            sendBroadcast(carStateIntent);

            // TXZ custom mapping
            Intent txzStateIntent = new Intent("com.txznet.music.action.PLAY_STATUS_CHANGE");
            // This receiver uses its own codes: playing 1 becomes 2, paused 2 becomes 1, and
            // stopped 3 or any other value becomes 0.
            int txzStatus = 0;
            if (playingState == 1) txzStatus = 2;
            else if (playingState == 2) txzStatus = 1;
            txzStateIntent.putExtra("status", txzStatus);
            sendBroadcast(txzStateIntent);

            // TXZ audio sync broadcast
            Intent txzAudioIntent = new Intent("com.txznet.music.action.PLAY_AUDIO");
            txzAudioIntent.putExtra("title", title);
            txzAudioIntent.putExtra("artists", artist);
            txzAudioIntent.putExtra("status", txzStatus);
            sendBroadcast(txzAudioIntent);

            // KuWo car format
            Intent kuwoStateIntent = new Intent("cn.kuwo.kwmusicauto.action.PLAYER_STATUS");
            // This format sends the raw status code and also carries the lyric line.
            kuwoStateIntent.putExtra("PLAYERSTATUS", playingState);
            kuwoStateIntent.putExtra("title", title);
            kuwoStateIntent.putExtra("artist", artist);
            kuwoStateIntent.putExtra("album", album);
            kuwoStateIntent.putExtra("lyric", lyricText);
            sendBroadcast(kuwoStateIntent);

            // Generic Android format
            Intent playStateIntent = new Intent("com.android.music.playstatechanged");
            // Generic receivers get only a boolean, true for status 1.
            playStateIntent.putExtra("playing", playingState == 1);
            playStateIntent.putExtra("track", title);
            playStateIntent.putExtra("artist", artist);
            playStateIntent.putExtra("album", album);
            sendBroadcast(playStateIntent);

            Intent metaIntent = new Intent("com.android.music.metachanged");
            metaIntent.putExtra("playing", playingState == 1);
            metaIntent.putExtra("track", title);
            metaIntent.putExtra("artist", artist);
            metaIntent.putExtra("album", album);
            sendBroadcast(metaIntent);

            // Recorded after all the sends, so a changed status always triggers one full round of
            // broadcasts.
            lastSentStatus = playingState;
        }
    }
}
