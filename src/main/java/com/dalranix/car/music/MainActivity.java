/*
 * Drives the whole in-car music screen: a five-tab navigation rail swaps one inflated page at a
 * time into a shared container, and each page wires its own views and network loads when it is
 * shown. Playback runs in PlaybackService, which the activity starts so it keeps running on its
 * own, binds in onStart, unbinds in onStop, and listens to so progress, track, radio and lyric
 * events refresh the Now Playing page. Pages with server data fetch through SubsonicClient
 * callbacks and hand song lists plus a start position to the service. The Settings page persists
 * server, lyric-overlay, brightness, Wi-Fi, auto-play and FM transmitter options through Prefs,
 * and can push FM changes straight to FMController.
 */
package com.dalranix.car.music;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.car.systemfunc.FMController;
import com.dalranix.car.music.adapter.AlbumAdapter;
import com.dalranix.car.music.adapter.LyricCandidateAdapter;
import com.dalranix.car.music.adapter.PlaylistAdapter;
import com.dalranix.car.music.adapter.RadioAdapter;
import com.dalranix.car.music.adapter.SongAdapter;
import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.model.Album;
import com.dalranix.car.music.model.LyricLine;
import com.dalranix.car.music.model.Playlist;
import com.dalranix.car.music.model.RadioStation;
import com.dalranix.car.music.model.SearchResult;
import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.service.FloatingLyricService;
import com.dalranix.car.music.service.PlaybackService;
import com.dalranix.car.music.util.LrcParser;
import com.dalranix.car.music.util.LyricSearchHelper;
import com.dalranix.car.music.util.Prefs;
import com.dalranix.car.music.util.WifiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Receives PlaybackListener callbacks and sends each UI change through runOnUiThread, so the
 * handlers work no matter which thread the service reports from. Every page view field is only
 * meaningful while its tab is shown, so handlers check currentTab before touching them.
 */
public class MainActivity extends AppCompatActivity implements PlaybackService.PlaybackListener {

    private static final String TAG = "MainActivity";
    /**
     * Sent with the overlay-permission settings intent and matched again in onActivityResult to
     * know the result belongs to the floating-lyrics switch.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1234;

    // Navigation Rail UI views
    private FrameLayout contentContainer;
    /**
     * The five rail items, icons and labels are indexed 0 to 4 in the same order that switchTab
     * and updateNavigationRailUI use: Now Playing, Playlists, Library, Radio, Settings.
     */
    private LinearLayout navNowPlaying, navPlaylists, navLibrary, navRadio, navSettings;
    private ImageView iconNowPlaying, iconPlaylists, iconLibrary, iconRadio, iconSettings;
    private TextView textNowPlaying, textPlaylists, textLibrary, textRadio, textSettings;

    /**
     * Starts at -1 so the first switchTab(0) from onCreate is not swallowed by the early return
     * for an already-selected tab.
     */
    private int currentTab = -1;
    /**
     * Root of the page now in contentContainer; it is replaced on every tab switch, and all
     * findViewById calls for page widgets go through it.
     */
    private View currentPageView;

    // Playback Service
    private PlaybackService playbackService;
    /**
     * Set by the connection callbacks and cleared in onStop; every call into playbackService
     * checks it together with a null check on the service.
     */
    private boolean isBound = false;

    // Now Playing UI references
    private ImageView npAlbumArt, npBtnPrev, npBtnPlay, npBtnNext, npBtnShuffle;
    /**
     * These Now Playing references are filled only by initNowPlayingPage and keep pointing at the
     * old, detached views after another tab is chosen, which is why updates are gated on
     * currentTab being 0.
     */
    private TextView npTitle, npArtist, npCurrentTime, npTotalTime, npNoLyrics;
    private SeekBar npSeekBar;
    private ScrollView npLyricScroll;
    private LinearLayout npLyricContainer;
    private View npBtnSwitchLyric;

    /**
     * True while the user drags the seek bar, so service progress callbacks do not move the thumb
     * or time labels under the finger.
     */
    private boolean isUserSeeking = false;
    /**
     * Lyric lines currently rendered; LrcParser looks up the active line in this list using the
     * playback position.
     */
    private List<LyricLine> lyricsList = new ArrayList<>();
    /**
     * Holds one TextView per lyric line in the same order as lyricsList, so index i here is line i
     * there and child i + 1 of npLyricContainer because of the top spacer.
     */
    private final List<TextView> lyricTextViews = new ArrayList<>();
    /**
     * Index of the highlighted line, or -1 when none is highlighted; reset whenever the lyric
     * views are rebuilt so the next progress tick highlights fresh.
     */
    private int activeLyricIndex = -1;

    /**
     * Links bind and unbind to the activity state: on connect it keeps the service and registers
     * this activity as a listener; on an unexpected disconnect it drops the reference so the
     * guards elsewhere skip service calls.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            playbackService = binder.getService();
            isBound = true;
            // The listener registered here is removed in onStop before unbinding, so a stopped
            // activity no longer receives playback events.
            playbackService.addListener(MainActivity.this);
            Log.d(TAG, "Service Bound");
            
            // Refresh Now Playing UI once bound
            if (currentTab == 0) {
                // Binding usually finishes after onCreate has already shown Now Playing with no
                // service, so this redraw fills in the track, lyrics and shuffle state once the
                // service is available.
                updateNowPlayingUI();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the local state; the activity does not rebind here, it waits for the
            // next onStart.
            isBound = false;
            playbackService = null;
            Log.d(TAG, "Service Unbound");
        }
    };

    /**
     * Views must be found before the rail listeners are attached and before switchTab(0) inflates
     * the first page, since both read the rail fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        setupNavigationRail();

        // Start PlaybackService
        Intent intent = new Intent(this, PlaybackService.class);
        // Starting the service, not only binding it, keeps playback alive after onStop unbinds;
        // the bind itself happens later in onStart.
        startService(intent);

        // Start Floating Lyrics Service if enabled
        if (Prefs.shouldShowFloatingLyrics(this)) {
            // Android M and later need the draw-over-other-apps permission for the floating
            // lyrics, so without it the service is silently not started; older versions start it
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    startService(new Intent(this, FloatingLyricService.class));
                }
            } else {
                startService(new Intent(this, FloatingLyricService.class));
            }
        }

        // Default tab selection
        switchTab(0);

        // Enable Wi-Fi if configured
        enableWifiIfNeeded();

        // Restore FM Transmitter state if enabled
        try {
            // The whole FM restore sits in a catch of Throwable so any failure from FMController,
            // including errors from missing system support, only logs and never stops the activity
            // from starting.
            FMController fmController = FMController.getInstance();
            fmController.init(this);
            // The transmitter is switched on only when the user had enabled it and the hardware
            // reports support; the saved frequency is applied in the same call.
            if (Prefs.isFmEnabled(this) && fmController.isSupported()) {
                float savedFreq = Prefs.getFmFrequency(this);
                Log.d(TAG, "Restoring FM Transmitter frequency to: " + savedFreq + " MHz");
                fmController.turnOn(savedFreq);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error restoring FM Transmitter state", t);
        }
    }

    /**
     * Delegates to WifiHelper, which decides from the saved preference whether to act; it is also
     * called when the auto Wi-Fi switch is turned on.
     */
    private void enableWifiIfNeeded() {
        WifiHelper.enableWifiIfNeeded(this);
    }

    @Override
    protected void onStart() {
        // BIND_AUTO_CREATE would create the service if it were not running, but onCreate has
        // already started it; the connection callback then registers the listener.
        super.onStart();
        Intent intent = new Intent(this, PlaybackService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only if a bind had connected; isBound is cleared here because
        // onServiceDisconnected is not called for a normal unbind.
        if (isBound) {
            if (playbackService != null) {
                playbackService.removeListener(this);
            }
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Looks up the permanent rail widgets from activity_main; page widgets are looked up
     * separately each time a page is inflated.
     */
    private void initViews() {
        contentContainer = findViewById(R.id.content_container);

        navNowPlaying = findViewById(R.id.nav_now_playing);
        navPlaylists = findViewById(R.id.nav_playlists);
        navLibrary = findViewById(R.id.nav_library);
        navRadio = findViewById(R.id.nav_radio);
        navSettings = findViewById(R.id.nav_settings);

        iconNowPlaying = findViewById(R.id.icon_now_playing);
        iconPlaylists = findViewById(R.id.icon_playlists);
        iconLibrary = findViewById(R.id.icon_library);
        iconRadio = findViewById(R.id.icon_radio);
        iconSettings = findViewById(R.id.icon_settings);

        textNowPlaying = findViewById(R.id.text_now_playing);
        textPlaylists = findViewById(R.id.text_playlists);
        textLibrary = findViewById(R.id.text_library);
        textRadio = findViewById(R.id.text_radio);
        textSettings = findViewById(R.id.text_settings);
    }

    /**
     * Each rail item simply maps to a fixed tab index; switchTab ignores taps on the tab already
     * shown.
     */
    private void setupNavigationRail() {
        navNowPlaying.setOnClickListener(v -> switchTab(0));
        navPlaylists.setOnClickListener(v -> switchTab(1));
        navLibrary.setOnClickListener(v -> switchTab(2));
        navRadio.setOnClickListener(v -> switchTab(3));
        navSettings.setOnClickListener(v -> switchTab(4));
    }

    /**
     * Replaces the content with a freshly inflated page for the chosen tab and runs that page's
     * init method, which sets up listeners and starts any loads.
     */
    private void switchTab(int tabIndex) {
        // Returning here avoids rebuilding the page and reissuing its network loads when the
        // active tab is tapped again.
        if (currentTab == tabIndex) return;
        currentTab = tabIndex;

        // The rail is highlighted before inflation, so if an init method redirects to Settings the
        // later switchTab call repaints it again.
        updateNavigationRailUI();

        // Clear and inflate page
        contentContainer.removeAllViews();
        // Cleared before inflation so updateNowPlayingUI and the callbacks never touch the removed
        // page while the new one is being built.
        currentPageView = null;

        LayoutInflater inflater = LayoutInflater.from(this);

        switch (tabIndex) {
            case 0:
                // Inflating with attachToRoot false keeps the layout params from the container,
                // then addView attaches it before the init method looks up child views through
                // currentPageView.
                currentPageView = inflater.inflate(R.layout.layout_page_now_playing, contentContainer, false);
                contentContainer.addView(currentPageView);
                initNowPlayingPage();
                break;
            case 1:
                currentPageView = inflater.inflate(R.layout.layout_page_playlists, contentContainer, false);
                contentContainer.addView(currentPageView);
                initPlaylistsPage();
                break;
            case 2:
                currentPageView = inflater.inflate(R.layout.layout_page_library, contentContainer, false);
                contentContainer.addView(currentPageView);
                initLibraryPage();
                break;
            case 3:
                currentPageView = inflater.inflate(R.layout.layout_page_radio, contentContainer, false);
                contentContainer.addView(currentPageView);
                initRadioPage();
                break;
            case 4:
                currentPageView = inflater.inflate(R.layout.layout_page_settings, contentContainer, false);
                contentContainer.addView(currentPageView);
                initSettingsPage();
                break;
        }
    }

    /**
     * Repaints all five rail items from currentTab: the selected one gets the surface variant
     * background and primary tint, the rest have no background and the secondary tint.
     */
    private void updateNavigationRailUI() {
        LinearLayout[] tabs = {navNowPlaying, navPlaylists, navLibrary, navRadio, navSettings};
        ImageView[] icons = {iconNowPlaying, iconPlaylists, iconLibrary, iconRadio, iconSettings};
        TextView[] texts = {textNowPlaying, textPlaylists, textLibrary, textRadio, textSettings};

        for (int i = 0; i < tabs.length; i++) {
            if (i == currentTab) {
                // Active State
                tabs[i].setBackgroundResource(R.color.surface_variant);
                ImageViewCompat.setImageTintList(icons[i], ContextCompat.getColorStateList(this, R.color.primary));
                texts[i].setTextColor(ContextCompat.getColor(this, R.color.primary));
            } else {
                // Inactive State
                tabs[i].setBackground(null);
                ImageViewCompat.setImageTintList(icons[i], ContextCompat.getColorStateList(this, R.color.text_secondary));
                texts[i].setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            }
        }
    }

    // --- NOW PLAYING PAGE ---

    private void initNowPlayingPage() {
        // Rebinds every Now Playing field to the new page's views, since the previous page's views
        // were discarded by switchTab.
        npAlbumArt = currentPageView.findViewById(R.id.np_album_art);
        npTitle = currentPageView.findViewById(R.id.np_title);
        npArtist = currentPageView.findViewById(R.id.np_artist);
        npCurrentTime = currentPageView.findViewById(R.id.np_current_time);
        npTotalTime = currentPageView.findViewById(R.id.np_total_time);
        npNoLyrics = currentPageView.findViewById(R.id.np_no_lyrics);
        
        npBtnPrev = currentPageView.findViewById(R.id.np_btn_prev);
        npBtnPlay = currentPageView.findViewById(R.id.np_btn_play);
        npBtnNext = currentPageView.findViewById(R.id.np_btn_next);
        npBtnShuffle = currentPageView.findViewById(R.id.np_btn_shuffle);
        npSeekBar = currentPageView.findViewById(R.id.np_seekbar);
        
        npLyricScroll = currentPageView.findViewById(R.id.np_lyric_scroll);
        npLyricContainer = currentPageView.findViewById(R.id.np_lyric_container);

        npBtnSwitchLyric = currentPageView.findViewById(R.id.np_btn_switch_lyric);
        // The switch-lyric button, the no-lyrics label and the lyric scroll view are all optional
        // in the layout; each that exists opens the same lyric search dialog.
        if (npBtnSwitchLyric != null) {
            npBtnSwitchLyric.setOnClickListener(v -> showSwitchLyricDialog());
        }
        if (npNoLyrics != null) {
            npNoLyrics.setOnClickListener(v -> showSwitchLyricDialog());
        }
        if (npLyricScroll != null) {
            npLyricScroll.setOnLongClickListener(v -> {
                showSwitchLyricDialog();
                return true;
            });
        }

        // Setup Play / Pause / Next / Prev Listeners
        npBtnPlay.setOnClickListener(v -> {
            // Taps are ignored while the service is not bound; the button icon changes only when
            // the service reports onPlayStateChanged.
            if (isBound && playbackService != null) {
                playbackService.toggle();
            }
        });

        npBtnPrev.setOnClickListener(v -> {
            if (isBound && playbackService != null) {
                playbackService.previous();
            }
        });

        npBtnNext.setOnClickListener(v -> {
            if (isBound && playbackService != null) {
                playbackService.next();
            }
        });

        npBtnShuffle.setOnClickListener(v -> {
            if (isBound && playbackService != null) {
                // The shuffle flag lives in the service; the button tint is refreshed right away
                // since no listener callback reports shuffle changes.
                boolean newShuffle = !playbackService.isShuffleMode();
                playbackService.setShuffleMode(newShuffle);
                updateShuffleButtonUI();
            }
        });

        // Setup SeekBar Listener
        npSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only previews the target time while dragging; the actual seek waits until the
                // finger is lifted. Example: progress 25 on a 240000 ms track gives 60000 ms,
                // shown as 01:00.
                if (fromUser && isBound && playbackService != null) {
                    int duration = playbackService.getDuration();
                    int targetMs = (int) ((progress / 100f) * duration);
                    npCurrentTime.setText(formatTime(targetMs / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // From here until onStopTrackingTouch, service progress ticks are ignored for the
                // seek bar and time labels.
                isUserSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isBound && playbackService != null) {
                    int duration = playbackService.getDuration();
                    // The bar runs from 0 to 100 percent, so the position is scaled by the current
                    // duration; for progress 50 on a 180000 ms song the service seeks to 90000 ms.
                    int targetMs = (int) ((seekBar.getProgress() / 100f) * duration);
                    playbackService.seekTo(targetMs);
                }
                // Cleared after the seek request so the next progress callback resumes updating
                // the bar from the service.
                isUserSeeking = false;
            }
        });

        // Force initial sync with active playing state
        updateNowPlayingUI();
    }

    /**
     * Rebuilds Now Playing from the service: live radio, the current song, or, if nothing is
     * loaded, the last song saved in Prefs shown as paused. It does nothing when the page is not
     * shown or the service is not bound.
     */
    private void updateNowPlayingUI() {
        // The Now Playing fields may point at detached views from an earlier visit, so the call is
        // dropped unless that page is the one on screen.
        if (currentPageView == null || currentTab != 0) return;

        if (isBound && playbackService != null) {
            // Radio streams have no track list, duration or lyrics, so previous and next are
            // hidden, the seek bar is disabled and the total time reads LIVE.
            if (playbackService.isRadioMode()) {
                npTitle.setText(playbackService.getRadioName());
                npArtist.setText("网络电台");
                npAlbumArt.setImageResource(R.drawable.ic_radio);
                npBtnPlay.setImageResource(playbackService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
                npBtnPrev.setVisibility(View.GONE);
                npBtnNext.setVisibility(View.GONE);
                npSeekBar.setProgress(0);
                npSeekBar.setEnabled(false);
                npCurrentTime.setText("00:00");
                npTotalTime.setText("LIVE");
                // An empty list makes setupLyricsUI show the no-lyrics state instead of leftover
                // lines from a previous song.
                setupLyricsUI(new ArrayList<>());
            } else {
                Song currentSong = playbackService.getCurrentSong();
                if (currentSong != null) {
                    npTitle.setText(currentSong.getTitle());
                    npArtist.setText(currentSong.getArtist());
                    npBtnPlay.setImageResource(playbackService.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
                    npBtnPrev.setVisibility(View.VISIBLE);
                    npBtnNext.setVisibility(View.VISIBLE);
                    // Song mode restores the controls that radio mode hides, as the same page
                    // views are reused when switching between the two.
                    npSeekBar.setEnabled(true);

                    // Load album art
                    String coverUrl = SubsonicClient.getInstance(this).getCoverArtUrl(currentSong.getCoverArt());
                    // An empty cover URL means the client had no art to offer, so the logo is set
                    // directly instead of asking Glide to load nothing.
                    if (!coverUrl.isEmpty()) {
                        Glide.with(this)
                                .load(coverUrl)
                                .placeholder(R.drawable.ic_music_logo)
                                .error(R.drawable.ic_music_logo)
                                .into(npAlbumArt);
                    } else {
                        npAlbumArt.setImageResource(R.drawable.ic_music_logo);
                    }

                    // Show lyrics
                    setupLyricsUI(playbackService.getCurrentLyrics());

                    // Set current time / Total
                    onProgressChanged(playbackService.getCurrentPosition(), playbackService.getDuration());
                } else {
                    // With no active song, the last played one from Prefs is shown as a preview;
                    // its lyrics are not loaded and progress stays at zero.
                    Song lastSong = Prefs.getLastSong(this);
                    if (lastSong != null) {
                        npTitle.setText(lastSong.getTitle());
                        npArtist.setText(lastSong.getArtist());
                        npBtnPlay.setImageResource(R.drawable.ic_play); // Paused state initially
                        npBtnPrev.setVisibility(View.VISIBLE);
                        npBtnNext.setVisibility(View.VISIBLE);
                        npSeekBar.setProgress(0);
                        npSeekBar.setEnabled(true);
                        npCurrentTime.setText("00:00");
                        // The total time comes from the saved song metadata because the service
                        // has no duration for a track it has not loaded.
                        npTotalTime.setText(lastSong.getDurationString());

                        // Load album art
                        String coverUrl = SubsonicClient.getInstance(this).getCoverArtUrl(lastSong.getCoverArt());
                        if (!coverUrl.isEmpty()) {
                            Glide.with(this).load(coverUrl).into(npAlbumArt);
                        } else {
                            npAlbumArt.setImageResource(R.drawable.ic_music_logo);
                        }
                    }
                }
            }
            // Applied in every bound branch, including radio, so the shuffle tint always reflects
            // the service flag when the page is rebuilt.
            updateShuffleButtonUI();
        }
    }

    /**
     * Tints the shuffle icon from the service flag; when unbound the tint is left unchanged.
     */
    private void updateShuffleButtonUI() {
        // Null until the Now Playing page has been inflated at least once, since this can be
        // called from the shuffle handler or updateNowPlayingUI.
        if (npBtnShuffle == null) return;
        if (isBound && playbackService != null) {
            if (playbackService.isShuffleMode()) {
                npBtnShuffle.setColorFilter(0xFF00E5FF); // Cyan highlight when active
            } else {
                npBtnShuffle.setColorFilter(0x80FFFFFF); // Standard white with alpha
            }
        }
    }

    /**
     * Rebuilds the lyric column from the given lines: a top spacer, one centered TextView per
     * line, and a bottom spacer, or the no-lyrics label when the list is null or empty.
     */
    private void setupLyricsUI(List<LyricLine> lyrics) {
        // Without an inflated Now Playing page there is no container to fill, so the lyrics are
        // not stored either.
        if (npLyricContainer == null) return;
        // Keeps the list itself, not a copy, because updateLyricsHighlight uses it for time
        // lookups against the same indices as the views.
        lyricsList = lyrics;
        npLyricContainer.removeAllViews();
        lyricTextViews.clear();
        // Indices from the old lines are meaningless for the new views, so the next progress tick
        // must highlight from scratch.
        activeLyricIndex = -1;

        if (lyrics == null || lyrics.isEmpty()) {
            // The no-lyrics label is a child of the container, so removeAllViews above detached it
            // and it has to be added back to be visible.
            npNoLyrics.setVisibility(View.VISIBLE);
            npLyricScroll.setVisibility(View.VISIBLE);
            // Re-add the no-lyrics view to container
            npLyricContainer.addView(npNoLyrics);
        } else {
            npNoLyrics.setVisibility(View.GONE);
            npLyricScroll.setVisibility(View.VISIBLE);

            // Spacer to start active centering
            View topSpacer = new View(this);
            // The 80 here and the 10 px margins below are raw pixels, since LayoutParams sizes are
            // in pixels, giving space so the first line can be scrolled toward the middle.
            topSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));
            npLyricContainer.addView(topSpacer);

            for (LyricLine line : lyrics) {
                TextView tv = new TextView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 10, 0, 10);
                tv.setLayoutParams(lp);
                tv.setText(line.getText());
                tv.setTextSize(15f);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                // A long press on any line opens the lyric search dialog, matching the long press
                // on the scroll view.
                tv.setOnLongClickListener(v -> {
                    showSwitchLyricDialog();
                    return true;
                });
                npLyricContainer.addView(tv);
                // Added after the spacer, so this list's index i lines up with container child i +
                // 1.
                lyricTextViews.add(tv);
            }

            // Spacer to end active centering
            View bottomSpacer = new View(this);
            bottomSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));
            npLyricContainer.addView(bottomSpacer);
        }
    }

    /**
     * Highlights the lyric line for the playback position and scrolls it to the vertical middle of
     * the lyric view; nothing changes while the position stays within the same line.
     */
    private void updateLyricsHighlight(int positionMs) {
        // Skips work when lyrics are absent, as after radio mode or a song without lyrics.
        if (lyricTextViews.isEmpty() || lyricsList == null || lyricsList.isEmpty()) return;

        // LrcParser returns the line whose time the position has reached; a negative result, such
        // as before the first timestamp, leaves the highlight untouched.
        int index = LrcParser.getLineIndexForTime(lyricsList, positionMs);
        // The size check guards against the lookup returning an index beyond the views, and the
        // inequality avoids restyling and rescrolling on every progress tick.
        if (index >= 0 && index < lyricTextViews.size() && index != activeLyricIndex) {
            // Remove highlight from previous
            if (activeLyricIndex >= 0 && activeLyricIndex < lyricTextViews.size()) {
                // The old line is restored to the default color, weight and 15 sp size so only one
                // line is emphasized at a time.
                TextView prevTv = lyricTextViews.get(activeLyricIndex);
                prevTv.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                prevTv.setTypeface(null, Typeface.NORMAL);
                prevTv.setTextSize(15f);
            }

            // Highlight active
            TextView activeTv = lyricTextViews.get(index);
            activeTv.setTextColor(ContextCompat.getColor(this, R.color.primary));
            activeTv.setTypeface(null, Typeface.BOLD);
            activeTv.setTextSize(17f);

            // Stored before the scroll is posted so the next tick sees the new index even if the
            // scroll has not run yet.
            activeLyricIndex = index;

            // Smooth scroll to center line (index + 1 since top spacer is added at index 0)
            npLyricScroll.post(() -> {
                // Posted so measurement has finished and getTop and getHeight are valid; the child
                // index is shifted by one for the top spacer.
                View targetView = npLyricContainer.getChildAt(index + 1);
                if (targetView != null) {
                    // Centers the line in the viewport. Example: line top 500, scroll view height
                    // 400, line height 40 gives 500 - 200 + 20 = 320.
                    int scrollY = targetView.getTop() - (npLyricScroll.getHeight() / 2) + (targetView.getHeight() / 2);
                    npLyricScroll.smoothScrollTo(0, scrollY);
                }
            });
        }
    }

    /**
     * Opens a dialog to search online lyric candidates for the playing song, preview one, and then
     * apply it, rematch automatically, or clear lyrics through the service.
     */
    private void showSwitchLyricDialog() {
        // Each refusal shows a toast and returns: no bound service, live radio, or no current
        // song.
        if (!isBound || playbackService == null) {
            Toast.makeText(this, "播放服务未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        if (playbackService.isRadioMode()) {
            Toast.makeText(this, "网络电台模式不支持切换歌词", Toast.LENGTH_SHORT).show();
            return;
        }

        // Captured once, so apply, rematch and clear all act on the song that was playing when the
        // dialog opened, even if the track changes meanwhile.
        final Song currentSong = playbackService.getCurrentSong();
        if (currentSong == null) {
            Toast.makeText(this, "当前无播放歌曲", Toast.LENGTH_SHORT).show();
            return;
        }

        // Inflated without a parent because the dialog window becomes the parent through setView.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_switch_lyric, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the dialog layout draw its own background
            // shape.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView tvSongInfo = dialogView.findViewById(R.id.dialog_song_info);
        EditText etTitle = dialogView.findViewById(R.id.et_search_title);
        EditText etArtist = dialogView.findViewById(R.id.et_search_artist);
        Button btnSearch = dialogView.findViewById(R.id.btn_do_search);
        RecyclerView rvCandidates = dialogView.findViewById(R.id.rv_candidates);
        ProgressBar pbLoading = dialogView.findViewById(R.id.pb_search_loading);
        TextView tvEmpty = dialogView.findViewById(R.id.tv_empty_hint);
        TextView tvLyricPreview = dialogView.findViewById(R.id.tv_lyric_preview);
        Button btnApply = dialogView.findViewById(R.id.btn_apply_lyric);
        Button btnAutoRematch = dialogView.findViewById(R.id.btn_auto_rematch);
        Button btnClear = dialogView.findViewById(R.id.btn_clear_lyric);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

        // Set song info and default search parameters
        tvSongInfo.setText("当前: " + currentSong.getTitle() + " - " + currentSong.getArtist() + " (" + currentSong.getDurationString() + ")");
        // Search fields start with the cleaned title and artist from LyricSearchHelper; the user
        // can edit them before searching again.
        etTitle.setText(LyricSearchHelper.cleanTitle(currentSong.getTitle()));
        etArtist.setText(LyricSearchHelper.cleanArtist(currentSong.getArtist()));

        rvCandidates.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a candidate fetches its full lyric text for the preview; Apply is enabled only
        // once that fetch succeeds.
        LyricCandidateAdapter adapter = new LyricCandidateAdapter(new LyricCandidateAdapter.OnCandidateSelectedListener() {
            @Override
            public void onCandidateSelected(LyricSearchHelper.LyricCandidate candidate, int position) {
                // Apply stays disabled while the new preview loads so an older preview cannot be
                // applied to the newly chosen row.
                btnApply.setEnabled(false);
                tvLyricPreview.setText("正在加载歌词预览...");
                LyricSearchHelper.fetchCandidateLyric(candidate, new LyricSearchHelper.LyricFetchCallback() {
                    @Override
                    public void onSuccess(String lyricText) {
                        tvLyricPreview.setText(LyricSearchHelper.getPreviewText(lyricText, 8));
                        btnApply.setEnabled(true);
                    }

                    @Override
                    public void onError(String message) {
                        tvLyricPreview.setText("获取失败: " + message);
                        btnApply.setEnabled(false);
                    }
                });
            }
        });
        rvCandidates.setAdapter(adapter);

        // Search method
        Runnable searchAction = new Runnable() {
            @Override
            public void run() {
                // The runnable is shared by the search button, both keyboard actions and the
                // automatic search after show, so every path resets and fills the dialog the same
                // way.
                String searchTitle = etTitle.getText().toString().trim();
                String searchArtist = etArtist.getText().toString().trim();
                // A title is required, while an empty artist is still passed on to the search.
                if (searchTitle.isEmpty()) {
                    Toast.makeText(MainActivity.this, "请输入歌曲名", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The list, preview and Apply state are cleared before the request so results from
                // an earlier search cannot be applied during a new one.
                pbLoading.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
                adapter.setCandidates(new ArrayList<>());
                btnApply.setEnabled(false);
                tvLyricPreview.setText("点击候选查看预览");

                LyricSearchHelper.searchLyrics(MainActivity.this, currentSong, searchTitle, searchArtist, new LyricSearchHelper.SearchCallback() {
                    @Override
                    public void onCandidatesLoaded(List<LyricSearchHelper.LyricCandidate> candidates) {
                        // Results arriving after the dialog is closed or the activity is finishing
                        // are dropped to avoid touching dead views.
                        if (!dialog.isShowing() || isFinishing() || isDestroyed()) return;
                        pbLoading.setVisibility(View.GONE);
                        if (candidates == null || candidates.isEmpty()) {
                            tvEmpty.setText("未找到匹配歌词，请修改关键词后重试");
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                            adapter.setCandidates(candidates);
                            // The first candidate is selected and fetched automatically so a
                            // preview appears without another tap.
                            adapter.selectPosition(0);
                            
                            // Auto-trigger load for first candidate
                            LyricSearchHelper.LyricCandidate first = candidates.get(0);
                            tvLyricPreview.setText("正在加载歌词预览...");
                            LyricSearchHelper.fetchCandidateLyric(first, new LyricSearchHelper.LyricFetchCallback() {
                                @Override
                                public void onSuccess(String lyricText) {
                                    // Only the dialog state is checked here; when it has been
                                    // closed the preview text and Apply button are left alone.
                                    if (!dialog.isShowing()) return;
                                    tvLyricPreview.setText(LyricSearchHelper.getPreviewText(lyricText, 8));
                                    btnApply.setEnabled(true);
                                }

                                @Override
                                public void onError(String message) {
                                    if (!dialog.isShowing()) return;
                                    // On a failed preview fetch, Apply stays disabled from the
                                    // reset before the search.
                                    tvLyricPreview.setText("预览获取失败: " + message);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (!dialog.isShowing() || isFinishing() || isDestroyed()) return;
                        pbLoading.setVisibility(View.GONE);
                        tvEmpty.setText(message != null ? message : "搜索失败");
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        // Any editor action on either field, whatever its action id, runs the search and consumes
        // the event.
        btnSearch.setOnClickListener(v -> searchAction.run());
        etTitle.setOnEditorActionListener((v, actionId, event) -> {
            searchAction.run();
            return true;
        });
        etArtist.setOnEditorActionListener((v, actionId, event) -> {
            searchAction.run();
            return true;
        });

        btnApply.setOnClickListener(v -> {
            // Applying requires a selected candidate carrying lyric text; the service then stores
            // it for the captured song.
            LyricSearchHelper.LyricCandidate selected = adapter.getSelectedCandidate();
            if (selected != null && selected.getLyricText() != null) {
                playbackService.updateSongLyrics(currentSong, selected.getLyricText());
                dialog.dismiss();
            } else {
                Toast.makeText(MainActivity.this, "请先选择候选歌词", Toast.LENGTH_SHORT).show();
            }
        });

        btnAutoRematch.setOnClickListener(v -> {
            // Asks the service to run its own automatic lyric lookup again, leaving the choice of
            // candidate to it.
            playbackService.reloadLyrics(currentSong);
            dialog.dismiss();
        });

        btnClear.setOnClickListener(v -> {
            // The service drops the lyrics for the captured song, so Now Playing moves to its
            // no-lyrics state when the service reports back.
            playbackService.clearSongLyrics(currentSong);
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // The window is sized after show() so the width applies to the created window.
        dialog.show();
        if (dialog.getWindow() != null) {
            // Set dialog width to 85% of the screen
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
            // Width is 85 percent of the screen width; on a 1280 px wide display that is 1088 px,
            // with height wrapping the content. The initial search then runs with the prefilled
            // fields.
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Auto-run initial search
        searchAction.run();
    }

    // --- PLAYLISTS PAGE ---

    private void initPlaylistsPage() {
        // Without saved credentials the page cannot load anything, so control jumps to Settings;
        // returning right after is required because switchTab has already replaced currentPageView
        // with the Settings page.
        if (!Prefs.hasCredentials(this)) {
            Toast.makeText(this, "请先配置服务器连接和登录凭据", Toast.LENGTH_LONG).show();
            switchTab(4); // Switch to Settings tab
            return;
        }

        // Holds a list view and a detail view in one page; only one of the two containers is
        // visible at a time.
        RecyclerView rvPlaylists = currentPageView.findViewById(R.id.playlists_recycler);
        ProgressBar loading = currentPageView.findViewById(R.id.playlists_loading);
        LinearLayout detailContainer = currentPageView.findViewById(R.id.playlist_detail_container);
        LinearLayout gridContainer = currentPageView.findViewById(R.id.playlists_grid_container);
        TextView detailTitle = currentPageView.findViewById(R.id.playlist_detail_title);
        Button btnBack = currentPageView.findViewById(R.id.playlist_detail_btn_back);
        RecyclerView rvPlaylistSongs = currentPageView.findViewById(R.id.playlist_songs_recycler);

        Button btnPlayAll = currentPageView.findViewById(R.id.playlist_detail_btn_play_all);
        Button btnShufflePlay = currentPageView.findViewById(R.id.playlist_detail_btn_shuffle_play);

        rvPlaylists.setLayoutManager(new LinearLayoutManager(this));
        rvPlaylistSongs.setLayoutManager(new LinearLayoutManager(this));

        // Going back only flips visibility; the song list adapter and the loaded data stay as they
        // were.
        btnBack.setOnClickListener(v -> {
            detailContainer.setVisibility(View.GONE);
            gridContainer.setVisibility(View.VISIBLE);
        });

        loading.setVisibility(View.VISIBLE);
        // Loads the playlist list on every visit to this tab since the page is rebuilt each time.
        SubsonicClient.getInstance(this).getPlaylists(new SubsonicClient.ApiCallback<List<Playlist>>() {
            @Override
            public void onSuccess(List<Playlist> result) {
                loading.setVisibility(View.GONE);
                // Opening a playlist switches to the detail view before its songs arrive, using
                // the shared loading indicator.
                PlaylistAdapter adapter = new PlaylistAdapter(result, playlist -> {
                    // Open Playlist Details
                    detailTitle.setText(playlist.getName());
                    gridContainer.setVisibility(View.GONE);
                    detailContainer.setVisibility(View.VISIBLE);

                    // Load playlist tracks
                    loading.setVisibility(View.VISIBLE);
                    SubsonicClient.getInstance(MainActivity.this).getPlaylistSongs(playlist.getId(), new SubsonicClient.ApiCallback<List<Song>>() {
                        @Override
                        public void onSuccess(List<Song> songs) {
                            loading.setVisibility(View.GONE);
                            // A tapped song starts the whole playlist from that row, so the
                            // service can go on to the following songs.
                            SongAdapter songAdapter = new SongAdapter(songs, (song, position) -> {
                                // Play song
                                if (isBound && playbackService != null) {
                                    playbackService.setPlaylist(songs, position);
                                    switchTab(0); // Automatically switch to Now Playing screen
                                }
                            });
                            rvPlaylistSongs.setAdapter(songAdapter);

                            // These listeners are reattached every time a playlist is opened,
                            // replacing the ones for the previously opened list.
                            btnPlayAll.setOnClickListener(v -> {
                                if (isBound && playbackService != null && !songs.isEmpty()) {
                                    // Shuffle is switched off before loading, so Play All starts
                                    // at the first song.
                                    playbackService.setShuffleMode(false);
                                    playbackService.setPlaylist(songs, 0);
                                    switchTab(0);
                                }
                            });

                            btnShufflePlay.setOnClickListener(v -> {
                                if (isBound && playbackService != null && !songs.isEmpty()) {
                                    playbackService.setShuffleMode(true);
                                    // The start index is uniform over the list; for 12 songs it is
                                    // one of 0 to 11, after shuffle mode has been turned on.
                                    int randomStart = new Random().nextInt(songs.size());
                                    playbackService.setPlaylist(songs, randomStart);
                                    switchTab(0);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed song load only hides the spinner and toasts; the detail
                            // view stays open with whatever adapter it had.
                            loading.setVisibility(View.GONE);
                            Toast.makeText(MainActivity.this, "加载歌曲失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                rvPlaylists.setAdapter(adapter);
            }

            @Override
            public void onError(Exception e) {
                loading.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "加载歌单失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // --- LIBRARY (ALBUMS & SEARCH) PAGE ---

    private void initLibraryPage() {
        // Same credential check and redirect as the playlists page, including the early return
        // after switching to Settings.
        if (!Prefs.hasCredentials(this)) {
            Toast.makeText(this, "请先配置服务器连接和登录凭据", Toast.LENGTH_LONG).show();
            switchTab(4); // Switch to Settings tab
            return;
        }

        RecyclerView rvAlbums = currentPageView.findViewById(R.id.albums_recycler);
        ProgressBar loading = currentPageView.findViewById(R.id.library_loading);
        LinearLayout detailContainer = currentPageView.findViewById(R.id.album_detail_container);
        LinearLayout gridContainer = currentPageView.findViewById(R.id.albums_grid_container);
        TextView detailTitle = currentPageView.findViewById(R.id.album_detail_title);
        Button btnBack = currentPageView.findViewById(R.id.album_detail_btn_back);
        RecyclerView rvAlbumSongs = currentPageView.findViewById(R.id.album_songs_recycler);

        Button albumPlayAll = currentPageView.findViewById(R.id.album_detail_btn_play_all);
        Button albumShufflePlay = currentPageView.findViewById(R.id.album_detail_btn_shuffle_play);

        // Search fields and result lists share this page with the album list; the default content
        // and the results container are shown one at a time.
        EditText searchInput = currentPageView.findViewById(R.id.library_search_input);
        Button searchBtn = currentPageView.findViewById(R.id.library_search_btn);
        Button searchClearBtn = currentPageView.findViewById(R.id.library_search_clear);
        LinearLayout defaultContent = currentPageView.findViewById(R.id.default_library_content);
        LinearLayout searchResultsContainer = currentPageView.findViewById(R.id.search_results_container);
        RecyclerView rvSearchAlbums = currentPageView.findViewById(R.id.search_albums_recycler);
        RecyclerView rvSearchSongs = currentPageView.findViewById(R.id.search_songs_recycler);

        // All four lists are vertical, including the album list.
        rvAlbums.setLayoutManager(new LinearLayoutManager(this));
        rvAlbumSongs.setLayoutManager(new LinearLayoutManager(this));
        rvSearchAlbums.setLayoutManager(new LinearLayoutManager(this));
        rvSearchSongs.setLayoutManager(new LinearLayoutManager(this));

        btnBack.setOnClickListener(v -> {
            detailContainer.setVisibility(View.GONE);
            gridContainer.setVisibility(View.VISIBLE);
        });

        // An empty query shows a toast and sends no request.
        searchBtn.setOnClickListener(v -> {
            String query = searchInput.getText().toString().trim();
            if (query.isEmpty()) {
                Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
                return;
            }

            loading.setVisibility(View.VISIBLE);
            SubsonicClient.getInstance(this).search(query, new SubsonicClient.ApiCallback<SearchResult>() {
                @Override
                public void onSuccess(SearchResult result) {
                    loading.setVisibility(View.GONE);
                    // Results replace the default album list until the clear button restores it.
                    defaultContent.setVisibility(View.GONE);
                    searchResultsContainer.setVisibility(View.VISIBLE);

                    // Albums
                    List<Album> albums = result.getAlbums();
                    // Albums from search open the same detail container and song list as albums
                    // from the main list, so both paths share the back button and play buttons.
                    AlbumAdapter albumAdapter = new AlbumAdapter(albums, album -> {
                        detailTitle.setText(album.getTitle());
                        gridContainer.setVisibility(View.GONE);
                        detailContainer.setVisibility(View.VISIBLE);

                        loading.setVisibility(View.VISIBLE);
                        SubsonicClient.getInstance(MainActivity.this).getAlbumSongs(album.getId(), new SubsonicClient.ApiCallback<List<Song>>() {
                            @Override
                            public void onSuccess(List<Song> songs) {
                                loading.setVisibility(View.GONE);
                                SongAdapter songAdapter = new SongAdapter(songs, (song, position) -> {
                                    if (isBound && playbackService != null) {
                                        playbackService.setPlaylist(songs, position);
                                        switchTab(0);
                                    }
                                });
                                rvAlbumSongs.setAdapter(songAdapter);

                                albumPlayAll.setOnClickListener(v -> {
                                    if (isBound && playbackService != null && !songs.isEmpty()) {
                                        playbackService.setShuffleMode(false);
                                        playbackService.setPlaylist(songs, 0);
                                        switchTab(0);
                                    }
                                });

                                albumShufflePlay.setOnClickListener(v -> {
                                    if (isBound && playbackService != null && !songs.isEmpty()) {
                                        playbackService.setShuffleMode(true);
                                        int randomStart = new Random().nextInt(songs.size());
                                        playbackService.setPlaylist(songs, randomStart);
                                        switchTab(0);
                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                                loading.setVisibility(View.GONE);
                                Toast.makeText(MainActivity.this, "加载专辑歌曲失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                    rvSearchAlbums.setAdapter(albumAdapter);

                    // Songs
                    List<Song> songs = result.getSongs();
                    // Songs found by search become the play queue as a whole, starting at the
                    // tapped one.
                    SongAdapter songAdapter = new SongAdapter(songs, (song, position) -> {
                        if (isBound && playbackService != null) {
                            playbackService.setPlaylist(songs, position);
                            switchTab(0);
                        }
                    });
                    rvSearchSongs.setAdapter(songAdapter);
                }

                @Override
                public void onError(Exception e) {
                    loading.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "搜索失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });

        // Clearing only empties the input and swaps the containers back; the old result adapters
        // remain set but hidden.
        searchClearBtn.setOnClickListener(v -> {
            searchInput.setText("");
            searchResultsContainer.setVisibility(View.GONE);
            defaultContent.setVisibility(View.VISIBLE);
        });

        // The full album list loads on every visit, independently of any search.
        loading.setVisibility(View.VISIBLE);
        SubsonicClient.getInstance(this).getAlbums(new SubsonicClient.ApiCallback<List<Album>>() {
            @Override
            public void onSuccess(List<Album> result) {
                loading.setVisibility(View.GONE);
                // Album rows follow the same open, load and play flow as albums from search
                // results.
                AlbumAdapter adapter = new AlbumAdapter(result, album -> {
                    // Navigate into album
                    detailTitle.setText(album.getTitle());
                    gridContainer.setVisibility(View.GONE);
                    detailContainer.setVisibility(View.VISIBLE);

                    loading.setVisibility(View.VISIBLE);
                    SubsonicClient.getInstance(MainActivity.this).getAlbumSongs(album.getId(), new SubsonicClient.ApiCallback<List<Song>>() {
                        @Override
                        public void onSuccess(List<Song> songs) {
                            loading.setVisibility(View.GONE);
                            SongAdapter songAdapter = new SongAdapter(songs, (song, position) -> {
                                if (isBound && playbackService != null) {
                                    playbackService.setPlaylist(songs, position);
                                    switchTab(0);
                                }
                            });
                            rvAlbumSongs.setAdapter(songAdapter);

                            albumPlayAll.setOnClickListener(v -> {
                                if (isBound && playbackService != null && !songs.isEmpty()) {
                                    playbackService.setShuffleMode(false);
                                    playbackService.setPlaylist(songs, 0);
                                    switchTab(0);
                                }
                            });

                            albumShufflePlay.setOnClickListener(v -> {
                                if (isBound && playbackService != null && !songs.isEmpty()) {
                                    playbackService.setShuffleMode(true);
                                    int randomStart = new Random().nextInt(songs.size());
                                    playbackService.setPlaylist(songs, randomStart);
                                    switchTab(0);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            loading.setVisibility(View.GONE);
                            Toast.makeText(MainActivity.this, "加载专辑歌曲失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                rvAlbums.setAdapter(adapter);
            }

            @Override
            public void onError(Exception e) {
                loading.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "加载专辑失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // --- RADIO PAGE ---

    private void initRadioPage() {
        // Radio also needs credentials, since stations come from the server.
        if (!Prefs.hasCredentials(this)) {
            Toast.makeText(this, "请先配置服务器连接和登录凭据", Toast.LENGTH_LONG).show();
            switchTab(4); // Switch to Settings tab
            return;
        }

        RecyclerView rvRadio = currentPageView.findViewById(R.id.radio_recycler);
        ProgressBar loading = currentPageView.findViewById(R.id.radio_loading);
        TextView emptyTv = currentPageView.findViewById(R.id.radio_empty_text);

        rvRadio.setLayoutManager(new LinearLayoutManager(this));

        loading.setVisibility(View.VISIBLE);
        SubsonicClient.getInstance(this).getRadioStations(new SubsonicClient.ApiCallback<List<RadioStation>>() {
            @Override
            public void onSuccess(List<RadioStation> result) {
                loading.setVisibility(View.GONE);
                // An empty station list shows the empty label and sets no adapter.
                if (result.isEmpty()) {
                    emptyTv.setVisibility(View.VISIBLE);
                } else {
                    emptyTv.setVisibility(View.GONE);
                    RadioAdapter adapter = new RadioAdapter(result, station -> {
                        if (isBound && playbackService != null) {
                            // The service switches to radio mode with the station name and stream
                            // URL; updateNowPlayingUI then shows the radio layout after the tab
                            // switch.
                            playbackService.playRadio(station.getName(), station.getStreamUrl());
                            switchTab(0); // Auto-switch to Now Playing
                        }
                    });
                    rvRadio.setAdapter(adapter);
                }
            }

            @Override
            public void onError(Exception e) {
                loading.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "获取电台列表失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // --- SETTINGS PAGE ---

    private void initSettingsPage() {
        // Builds all settings controls: server credentials, floating lyrics, screensaver lyric
        // brightness, auto play, auto Wi-Fi, and FM transmitter controls when the device supports
        // them.
        EditText editServer = currentPageView.findViewById(R.id.settings_edit_server);
        EditText editUsername = currentPageView.findViewById(R.id.settings_edit_username);
        EditText editPassword = currentPageView.findViewById(R.id.settings_edit_password);
        Button btnTest = currentPageView.findViewById(R.id.settings_btn_test);
        Button btnSave = currentPageView.findViewById(R.id.settings_btn_save);
        SwitchCompat switchLyrics = currentPageView.findViewById(R.id.settings_switch_lyrics);

        // Load saved values
        editServer.setText(Prefs.getServerUrl(this));
        editUsername.setText(Prefs.getUsername(this));
        editPassword.setText(Prefs.getPassword(this));

        // Verify if service is currently active
        boolean serviceRunning = isServiceRunning(FloatingLyricService.class);
        // The switch mirrors whether the floating lyrics service is actually running, not the
        // saved preference, and is set before its listener is attached so this does not start or
        // stop anything.
        switchLyrics.setChecked(serviceRunning);

        btnTest.setOnClickListener(v -> {
            String server = editServer.getText().toString().trim();
            String username = editUsername.getText().toString().trim();
            String password = editPassword.getText().toString().trim();

            // Test and Save both require all three fields after trimming.
            if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请填写完整的连接配置", Toast.LENGTH_SHORT).show();
                return;
            }

            // The button is disabled with a progress label until the callback restores it,
            // preventing overlapping tests.
            btnTest.setEnabled(false);
            btnTest.setText("测试中...");

            // Tests the values typed in the fields, which may differ from the saved ones; passing
            // the test saves nothing.
            SubsonicClient.getInstance(this).testConnection(server, username, password, new SubsonicClient.ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    btnTest.setEnabled(true);
                    btnTest.setText("测试连接");
                    Toast.makeText(MainActivity.this, "连接成功！", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Exception e) {
                    btnTest.setEnabled(true);
                    btnTest.setText("测试连接");
                    Toast.makeText(MainActivity.this, "连接失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        });

        btnSave.setOnClickListener(v -> {
            String server = editServer.getText().toString().trim();
            String username = editUsername.getText().toString().trim();
            String password = editPassword.getText().toString().trim();

            if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请填写完整的连接配置", Toast.LENGTH_SHORT).show();
                return;
            }

            // Saving does not test the connection first; the data pages read these credentials
            // through Prefs the next time they open.
            Prefs.saveCredentials(this, server, username, password);
            Toast.makeText(this, "配置保存成功！", Toast.LENGTH_SHORT).show();
        });

        switchLyrics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(MainActivity.this)) {
                            // Sends the user to the overlay permission screen for this package;
                            // the outcome is handled in onActivityResult with the same request
                            // code.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                            Toast.makeText(MainActivity.this, "请开启悬浮窗权限以显示桌面歌词", Toast.LENGTH_LONG).show();
                            // Unchecking here fires this listener again with false, which stops
                            // the floating service, leaving the switch off until permission is
                            // granted.
                            buttonView.setChecked(false);
                            return;
                        }
                    }
                    // With permission, or below Android M, turning the switch on starts the
                    // service and turning it off stops it.
                    startService(new Intent(MainActivity.this, FloatingLyricService.class));
                } else {
                    // The service records "on" when it starts; "off" is recorded here.
                    Prefs.setShowFloatingLyrics(MainActivity.this, false);
                    stopService(new Intent(MainActivity.this, FloatingLyricService.class));
                }
            }
        });

        // Setup screensaver lyrics brightness control SeekBar & buttons
        TextView textBrightness = currentPageView.findViewById(R.id.settings_text_brightness);
        SeekBar seekbarBrightness = currentPageView.findViewById(R.id.settings_seekbar_brightness);
        Button btnBrightnessMinus = currentPageView.findViewById(R.id.settings_btn_brightness_minus);
        Button btnBrightnessPlus = currentPageView.findViewById(R.id.settings_btn_brightness_plus);
        
        // Brightness controls are optional in the layout; nothing is wired when the bar or its
        // label is missing.
        if (seekbarBrightness != null && textBrightness != null) {
            // The saved value is shown as progress and percent text before the listener is
            // attached, so loading it does not save or broadcast.
            int currentBrightness = Prefs.getScreensaverLyricBrightness(this);
            seekbarBrightness.setProgress(currentBrightness);
            textBrightness.setText(currentBrightness + "%");

            seekbarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Keeps brightness at 10 or above: setProgress(10) re-enters this callback
                    // with 10, not from the user, so it only refreshes the label.
                    if (progress < 10) {
                        progress = 10;
                        seekBar.setProgress(10);
                    }
                    textBrightness.setText(progress + "%");
                    // Only user drags save and announce the value, so programmatic changes from
                    // the buttons or clamping do not broadcast here.
                    if (fromUser) {
                        Prefs.saveScreensaverLyricBrightness(MainActivity.this, progress);
                        // Broadcast update
                        Intent intent = new Intent("com.dalranix.car.music.ACTION_UPDATE_LYRICS_BRIGHTNESS");
                        // An app-defined broadcast action tells listeners to reread the brightness
                        // from Prefs; the intent carries no value.
                        sendBroadcast(intent);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saves the final value once more with the same floor of 10, in case the last
                    // drag tick was below it.
                    int progress = Math.max(10, seekBar.getProgress());
                    Prefs.saveScreensaverLyricBrightness(MainActivity.this, progress);
                    // Broadcast update on stop
                    Intent intent = new Intent("com.dalranix.car.music.ACTION_UPDATE_LYRICS_BRIGHTNESS");
                    sendBroadcast(intent);
                }
            });

            if (btnBrightnessMinus != null) {
                btnBrightnessMinus.setOnClickListener(v -> {
                    // Steps down by 5 with a floor of 10; from 12 it goes to max(10, 7) = 10, then
                    // saves and broadcasts directly.
                    int p = Math.max(10, seekbarBrightness.getProgress() - 5);
                    seekbarBrightness.setProgress(p);
                    Prefs.saveScreensaverLyricBrightness(MainActivity.this, p);
                    Intent intent = new Intent("com.dalranix.car.music.ACTION_UPDATE_LYRICS_BRIGHTNESS");
                    sendBroadcast(intent);
                });
            }

            if (btnBrightnessPlus != null) {
                btnBrightnessPlus.setOnClickListener(v -> {
                    // Steps up by 5 capped at 100; from 98 it goes to 100.
                    int p = Math.min(100, seekbarBrightness.getProgress() + 5);
                    seekbarBrightness.setProgress(p);
                    Prefs.saveScreensaverLyricBrightness(MainActivity.this, p);
                    Intent intent = new Intent("com.dalranix.car.music.ACTION_UPDATE_LYRICS_BRIGHTNESS");
                    sendBroadcast(intent);
                });
            }
        }

        // Setup Auto Play Switch
        SwitchCompat switchAutoPlay = currentPageView.findViewById(R.id.settings_switch_auto_play);
        // Only stores the boot auto-play preference; nothing happens right away.
        if (switchAutoPlay != null) {
            switchAutoPlay.setChecked(Prefs.isAutoPlayOnBoot(this));
            switchAutoPlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Prefs.saveAutoPlayOnBoot(this, isChecked);
            });
        }

        // Setup Auto Enable Wi-Fi Switch
        SwitchCompat switchAutoWifi = currentPageView.findViewById(R.id.settings_switch_auto_wifi);
        if (switchAutoWifi != null) {
            switchAutoWifi.setChecked(Prefs.isAutoEnableWifi(this));
            // Turning the switch on also tries to enable Wi-Fi at once; turning it off only saves
            // the preference.
            switchAutoWifi.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Prefs.saveAutoEnableWifi(this, isChecked);
                if (isChecked) {
                    enableWifiIfNeeded();
                }
            });
        }

        // Setup FM Transmitter UI Controls
        try {
            // The entire FM section is wrapped so any failure in it only logs and leaves the rest
            // of the settings page working.
            SwitchCompat switchFm = currentPageView.findViewById(R.id.settings_switch_fm);
            SeekBar seekbarFm = currentPageView.findViewById(R.id.settings_seekbar_fm);
            TextView textFmFreq = currentPageView.findViewById(R.id.settings_text_fm_freq);
            Button btnFmMinus = currentPageView.findViewById(R.id.settings_btn_fm_minus);
            Button btnFmPlus = currentPageView.findViewById(R.id.settings_btn_fm_plus);
            SeekBar seekbarFmGain = currentPageView.findViewById(R.id.settings_seekbar_fm_gain);
            TextView textFmGain = currentPageView.findViewById(R.id.settings_text_fm_gain);
            TextView textUnsupported = currentPageView.findViewById(R.id.settings_fm_unsupported_text);
            View fmControlContainer = currentPageView.findViewById(R.id.settings_fm_control_container);

            // All core FM views must exist, while the gain bar and its label are optional and
            // checked separately.
            if (switchFm != null && seekbarFm != null && textFmFreq != null && btnFmMinus != null && btnFmPlus != null && textUnsupported != null && fmControlContainer != null) {
                boolean fmSupported = false;
                try {
                    // If the support check throws, FM is treated as unsupported and the controls
                    // are disabled.
                    fmSupported = FMController.getInstance().isSupported();
                } catch (Throwable t) {
                    Log.e(TAG, "Failed to check if FM is supported", t);
                }

                if (!fmSupported) {
                    // Not supported: show warning and disable controls
                    textUnsupported.setVisibility(View.VISIBLE);
                    switchFm.setEnabled(false);
                    seekbarFm.setEnabled(false);
                    btnFmMinus.setEnabled(false);
                    btnFmPlus.setEnabled(false);
                    if (seekbarFmGain != null) {
                        seekbarFmGain.setEnabled(false);
                    }
                    // The container is dimmed so the disabled controls also look unavailable.
                    fmControlContainer.setAlpha(0.5f);
                } else {
                    // Supported: load saved states
                    textUnsupported.setVisibility(View.GONE);
                    boolean fmEnabled = Prefs.isFmEnabled(this);
                    float fmFreq = Prefs.getFmFrequency(this);

                    switchFm.setChecked(fmEnabled);

                    // Map 87.5-108.0 MHz to 0-205 progress bar (0.1 MHz step size: (87.5 + progress * 0.1) MHz)
                    int progress = Math.round((fmFreq - 87.5f) * 10.0f);
                    // Clamp progress to protect against invalid ranges
                    progress = Math.max(0, Math.min(205, progress));
                    // Maps 87.5 to 108.0 MHz onto 0 to 205 in 0.1 MHz steps; 98.3 MHz gives
                    // round(10.8 × 10) = 108, and out-of-band saved values are clamped to the
                    // ends.
                    seekbarFm.setProgress(progress);
                    // The label shows the saved frequency itself, not the clamped bar value.
                    textFmFreq.setText(String.format(Locale.getDefault(), "%.1f MHz", fmFreq));

                    // Frequency and gain controls follow the saved on state, matching what the FM
                    // switch listener later toggles.
                    seekbarFm.setEnabled(fmEnabled);
                    btnFmMinus.setEnabled(fmEnabled);
                    btnFmPlus.setEnabled(fmEnabled);

                    if (seekbarFmGain != null) {
                        seekbarFmGain.setEnabled(fmEnabled);
                    }

                    // Setup Gain SeekBar
                    if (seekbarFmGain != null && textFmGain != null) {
                        // Gain 0.3 to 1.0 maps to bar 0 to 70; a saved 0.65 gives round(65 - 30) =
                        // 35, and the label shows 65%.
                        float currentGain = Prefs.getFmGain(this);
                        // Map 0.3-1.0 to 0-70 SeekBar progress
                        int gainProgress = Math.round(currentGain * 100.0f - 30.0f);
                        gainProgress = Math.max(0, Math.min(70, gainProgress));
                        seekbarFmGain.setProgress(gainProgress);
                        textFmGain.setText(Math.round(currentGain * 100.0f) + "%");

                        seekbarFmGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Reverses that mapping: bar 35 gives 65%, saved as 0.65 when the
                                // user drags.
                                int gainPercent = progress + 30;
                                try {
                                    textFmGain.setText(gainPercent + "%");
                                    if (fromUser) {
                                        float newGain = gainPercent / 100.0f;
                                        Prefs.saveFmGain(MainActivity.this, newGain);
                                        // Immediately update FM gain via PlaybackService
                                        if (playbackService != null) {
                                            // Only a non-null service reference is checked; the
                                            // service applies the new gain from Prefs.
                                            playbackService.updateFmVolume();
                                        }
                                    }
                                } catch (Throwable t) {
                                    Log.e(TAG, "Error updating FM gain on Seekbar change", t);
                                }
                            }

                            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                    }

                    // Switch change listener
                    switchFm.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        try {
                            // The preference is saved first so updateFmVolume and the frequency
                            // read below see the new state.
                            Prefs.saveFmEnabled(this, isChecked);
                            float freq = Prefs.getFmFrequency(this);
                            seekbarFm.setEnabled(isChecked);
                            btnFmMinus.setEnabled(isChecked);
                            btnFmPlus.setEnabled(isChecked);
                            if (seekbarFmGain != null) {
                                seekbarFmGain.setEnabled(isChecked);
                            }

                            // Update FM gain for the new on/off state
                            if (playbackService != null) {
                                // The service is told about the on or off change before
                                // FMController is switched.
                                playbackService.updateFmVolume();
                            }

                            if (isChecked) {
                                // A false return means the transmitter did not start; the switch
                                // and saved preference stay on, and only a toast reports it.
                                boolean success = FMController.getInstance().turnOn(freq);
                                if (!success) {
                                    Toast.makeText(this, "启动 FM 发射失败", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                FMController.getInstance().turnOff();
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Error checking/unchecking FM Switch", t);
                            Toast.makeText(this, "操作FM发射失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Seekbar change listener
                    SeekBar.OnSeekBarChangeListener fmFrequencyListener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Inverse of the progress mapping: bar 108 gives 87.5 + 10.8 = 98.3
                            // MHz.
                            float freq = 87.5f + (progress / 10.0f);
                            try {
                                textFmFreq.setText(String.format(Locale.getDefault(), "%.1f MHz", freq));
                                if (fromUser) {
                                    // Save to prefs
                                    Prefs.saveFmFrequency(MainActivity.this, freq);
                                    // If FM is ON, apply new frequency immediately
                                    if (switchFm.isChecked()) {
                                        // Frequency reaches the hardware only while the FM switch
                                        // is on; otherwise it is only saved for the next time.
                                        FMController.getInstance().setFrequency(freq);
                                    }
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "Error updating frequency on Seekbar progress change", t);
                            }
                        }

                        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                    };
                    seekbarFm.setOnSeekBarChangeListener(fmFrequencyListener);

                    // +/- Button listeners
                    btnFmMinus.setOnClickListener(v -> {
                        // Both buttons step from the saved frequency, not the bar, and stop at the
                        // band edges 87.5 and 108.0.
                        try {
                            float currentFreq = Prefs.getFmFrequency(this);
                            if (currentFreq > 87.5f) {
                                // Rounding to one decimal removes float drift; 98.3 - 0.1 rounds
                                // back to exactly 98.2 instead of a long fraction.
                                float newFreq = Math.round((currentFreq - 0.1f) * 10.0f) / 10.0f;
                                // The helper moves the bar programmatically, so the bar listener
                                // only refreshes the label and does not save twice.
                                updateFmFrequency(newFreq, textFmFreq, seekbarFm);
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Error on FM minus button click", t);
                        }
                    });

                    btnFmPlus.setOnClickListener(v -> {
                        try {
                            float currentFreq = Prefs.getFmFrequency(this);
                            if (currentFreq < 108.0f) {
                                // Plus mirrors minus: from 107.9 it rounds to 108.0, and at 108.0
                                // the button does nothing.
                                float newFreq = Math.round((currentFreq + 0.1f) * 10.0f) / 10.0f;
                                updateFmFrequency(newFreq, textFmFreq, seekbarFm);
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "Error on FM plus button click", t);
                        }
                    });
                }
            } else {
                // A layout without the FM views skips the section and only logs.
                Log.e(TAG, "FM transmitter UI elements not found in settings layout. Continuing without FM settings.");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to setup FM UI settings panel", t);
        }
    }

    /**
     * Applies a button-chosen frequency everywhere: bar position, label, saved preference and,
     * when enabled and supported, the transmitter.
     */
    private void updateFmFrequency(float freq, TextView textFmFreq, SeekBar seekbarFm) {
        try {
            // Update seekbar progress
            int progress = Math.round((freq - 87.5f) * 10.0f);
            progress = Math.max(0, Math.min(205, progress));
            // Uses the same clamped 0 to 205 mapping as the initial setup; 108.0 MHz lands on 205.
            seekbarFm.setProgress(progress);

            // Update text
            textFmFreq.setText(String.format(Locale.getDefault(), "%.1f MHz", freq));

            // Save to prefs
            Prefs.saveFmFrequency(this, freq);

            // If FM is ON, update FMController
            if (Prefs.isFmEnabled(this) && FMController.getInstance().isSupported()) {
                // Decides from the saved preference, not the switch view, and checks support again
                // before retuning.
                FMController.getInstance().setFrequency(freq);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error in updateFmFrequency", t);
        }
    }


    /**
     * Handles the return from the overlay permission screen opened by the floating-lyrics switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    // Permission granted: sync switch and start
                    if (currentTab == 4) {
                        // Checking the switch when granted fires its listener, which starts the
                        // service too; the explicit start below also covers the case where
                        // Settings is not the shown tab.
                        SwitchCompat sw = findViewById(R.id.settings_switch_lyrics);
                        if (sw != null) sw.setChecked(true);
                    }
                    startService(new Intent(this, FloatingLyricService.class));
                } else {
                    Toast.makeText(this, "未授予悬浮窗权限，无法显示桌面歌词", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reports whether a service with this class name appears in ActivityManager's running services
     * list; a null manager counts as not running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Formats whole seconds as minutes and seconds; 125 gives 02:05, and minutes are not wrapped
     * into hours.
     */
    private String formatTime(int totalSeconds) {
        int m = totalSeconds / 60;
        int s = totalSeconds % 60;
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Converts scale-independent pixels to pixels using the display's scaled density.
     */
    private float spToPx(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    // --- PLAYBACK INTERFACE CALLBACKS ---

    @Override
    public void onSongChanged(Song song) {
        // Rebuilds the whole Now Playing page, since title, art, controls and lyrics may all
        // differ for the new song.
        runOnUiThread(this::updateNowPlayingUI);
    }

    @Override
    public void onRadioChanged(String name, String url) {
        // Radio changes go through the same full refresh, which switches the page into its live
        // layout.
        runOnUiThread(this::updateNowPlayingUI);
    }

    /**
     * Only the play icon changes; the check avoids using views from an earlier Now Playing visit.
     */
    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        runOnUiThread(() -> {
            if (currentPageView != null && currentTab == 0 && npBtnPlay != null) {
                npBtnPlay.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
            }
        });
    }

    /**
     * Called by the service during playback and directly by updateNowPlayingUI; it sets both time
     * labels, the percent bar and the lyric highlight, unless the user is dragging the bar.
     */
    @Override
    public void onProgressChanged(int currentPosition, int duration) {
        runOnUiThread(() -> {
            if (currentPageView != null && currentTab == 0 && !isUserSeeking) {
                npCurrentTime.setText(formatTime(currentPosition / 1000));
                npTotalTime.setText(formatTime(duration / 1000));

                // A zero duration, for example before the track is prepared, resets the bar
                // instead of dividing by zero.
                if (duration > 0) {
                    // Progress is a percent; 90000 ms of 240000 ms gives 37 after truncation.
                    int pct = (int) ((currentPosition / (float) duration) * 100);
                    npSeekBar.setProgress(pct);
                } else {
                    npSeekBar.setProgress(0);
                }

                // The lyric highlight follows the same position and also pauses while the user
                // drags.
                updateLyricsHighlight(currentPosition);
            }
        });
    }

    /**
     * Lyrics may arrive after the song change, so the lyric views are rebuilt whenever the service
     * reports them for the shown page.
     */
    @Override
    public void onLyricsLoaded(List<LyricLine> lyrics) {
        runOnUiThread(() -> {
            if (currentPageView != null && currentTab == 0) {
                setupLyricsUI(lyrics);
            }
        });
    }
}
