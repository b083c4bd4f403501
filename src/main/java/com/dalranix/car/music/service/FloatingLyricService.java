/*
 * Shows the current lyric line and playback buttons in a draggable overlay window, and turns that
 * same window into a full-screen screensaver with a scrolling lyric list, speed and compass when
 * the screen goes off, dreaming starts or a show broadcast arrives. onCreate adds the overlay,
 * registers the broadcast receiver and polls until PlaybackService exists so it can listen to it.
 * PlaybackService callbacks then update both the small view and the screensaver list. The window's
 * LayoutParams are shared: enterDreamMode saves the normal geometry and exitDreamMode restores it.
 * Every timer runs on one main-looper handler, and onDestroy clears them all.
 */
package com.dalranix.car.music.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalranix.car.music.R;
import com.dalranix.car.music.model.LyricLine;
import com.dalranix.car.music.model.Song;
import com.dalranix.car.music.util.LrcParser;
import com.dalranix.car.music.util.Prefs;
import com.dalranix.car.music.util.SpeedHelper;
import com.dalranix.car.music.view.CompassView;

import java.util.ArrayList;
import java.util.List;

public class FloatingLyricService extends Service implements PlaybackService.PlaybackListener {
    private static final String TAG = "FloatingLyricService";

    private WindowManager windowManager;
    private View floatingView;
    /**
     * One LayoutParams object is reused for the whole life of the window; dragging, entering and
     * leaving screensaver mode all change it and then call updateViewLayout.
     */
    private WindowManager.LayoutParams params;

    private TextView tvLyric;
    private TextView tvLyricNext;
    private ImageView btnPrev;
    private ImageView btnPlay;
    private ImageView btnNext;
    private ImageView btnClose;

    private View normalLayout;
    private View dreamLayout;
    private TextView dreamSongTitle;
    private TextView dreamSongArtist;
    private ImageView dreamBtnPrev;
    private ImageView dreamBtnPlay;
    private ImageView dreamBtnNext;
    private View dreamBtnSwitchLyric;
    private TextView dreamBtnSwitchSource;
    private View dreamControlLayout;
    private View dreamSpeedLayout;
    private TextView dreamTvSpeed;
    private View dreamCompassLayout;
    private CompassView dreamCompassView;

    private ScrollView dreamLyricScroll;
    private LinearLayout dreamLyricContainer;
    private TextView dreamNoLyrics;
    /**
     * Holds one TextView per lyric line, in the same order as the list passed to
     * setupDreamLyricsUI, so a lyric index from LrcParser can be used directly as a position in
     * this list.
     */
    private final List<TextView> dreamLyricTextViews = new ArrayList<>();
    /**
     * Index of the highlighted screensaver line, or -1 when none is highlighted; it is reset
     * whenever the list is rebuilt.
     */
    private int dreamActiveLyricIndex = -1;

    private List<LyricLine> currentLyrics;
    private String songTitle = "";
    private String artistName = "";
    private boolean isPlaying = false;
    /**
     * True after onRadioChanged and false after onSongChanged; it hides the lyric-switch button,
     * skips lyric progress updates and changes what the screensaver shows in place of lyrics.
     */
    private boolean isRadio = false;

    /**
     * Geometry of the small window saved by enterDreamMode and written back by exitDreamMode;
     * these values only mean something after one entry into screensaver mode.
     */
    private int normalX, normalY, normalWidth, normalHeight, normalGravity;
    /**
     * Guards enterDreamMode and exitDreamMode so repeated broadcasts do not save full-screen
     * geometry over the saved normal geometry.
     */
    private boolean isDreamMode = false;

    private final BroadcastReceiver dreamingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "Received dreaming/screen broadcast: " + action);
            if ("android.intent.action.DREAMING_STARTED".equals(action)
                    || "android.intent.action.SCREEN_OFF".equals(action)
                    || "com.car.hud.show".equals(action)) {
                // A show broadcast can carry show=false to ask for exit; a missing extra counts as
                // true, so dream-start and screen-off intents, which carry no extra, always enter
                // screensaver mode.
                boolean show = intent.getBooleanExtra("show", true);
                if (show) {
                    enterDreamMode();
                } else {
                    exitDreamMode();
                }
            } else if ("android.intent.action.DREAMING_STOPPED".equals(action)
                    || "android.intent.action.SCREEN_ON".equals(action)
                    || "com.car.hud.dismiss".equals(action)) {
                exitDreamMode();
            } else if ("com.dalranix.car.music.ACTION_UPDATE_LYRICS_BRIGHTNESS".equals(action)) {
                // Re-reads the brightness preference and re-colors the screensaver text in place,
                // without rebuilding the lyric list.
                applyScreensaverBrightness();
            }
        }
    };

    /**
     * Bound to the main looper so every posted runnable, including the lyric rebuild in
     * onLyricsLoaded, touches views on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Becomes true only once this service has been added as a PlaybackService listener, so
     * onDestroy removes the listener only when it was added.
     */
    private boolean isRegistered = false;

    private final Runnable registerCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls once a second until PlaybackService.getInstance returns a service, then
            // registers and stops re-posting itself.
            if (!isRegistered) {
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.addListener(FloatingLyricService.this);
                    isRegistered = true;
                    Log.i(TAG, "Successfully registered to PlaybackService");
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    private final Runnable fadeControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // After five seconds with no touch the controls fade to 10% opacity over 800 ms
            // instead of hiding, so they can still be seen and tapped.
            if (isDreamMode && dreamControlLayout != null) {
                dreamControlLayout.animate().alpha(0.1f).setDuration(800).start();
            }
        }
    };

    private final Runnable speedUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the once-a-second refresh loop as soon as screensaver mode ends, even if a
            // callback was already queued.
            if (!isDreamMode) return;
            updateSpeedUI();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The overlay is built before the receiver is registered, so a broadcast never reaches
        // enterDreamMode while params and the views are still null.
        createFloatingView();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.DREAMING_STARTED");
        filter.addAction("android.intent.action.DREAMING_STOPPED");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("com.car.hud.show");
        filter.addAction("com.car.hud.dismiss");
        filter.addAction("com.dalranix.car.music.ACTION_UPDATE_LYRICS_BRIGHTNESS");
        registerReceiver(dreamingReceiver, filter);

        // Registration goes through the handler instead of happening here, since PlaybackService
        // may not have started yet; the runnable keeps retrying every second.
        handler.post(registerCheckRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service records that floating lyrics should be shown; the close button
        // records the opposite before stopping. START_STICKY asks the system to restart the
        // service if its process is killed.
        Prefs.setShowFloatingLyrics(this, true);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Pending runnables are removed first so none of them can fire against views that are
        // about to be detached.
        handler.removeCallbacks(registerCheckRunnable);
        handler.removeCallbacks(speedUpdateRunnable);
        handler.removeCallbacks(fadeControlsRunnable);
        
        SpeedHelper.stopLocationUpdates();
        
        try {
            // unregisterReceiver throws if the receiver is not registered, so a failure is logged
            // instead of stopping the rest of the cleanup.
            unregisterReceiver(dreamingReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering dreamingReceiver", e);
        }

        if (isRegistered) {
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) {
                service.removeListener(this);
            }
        }
        // removeView is also wrapped, because when addView failed in createFloatingView the view
        // was never attached and removing it throws.
        if (windowManager != null && floatingView != null) {
            try {
                windowManager.removeView(floatingView);
            } catch (Exception e) {
                Log.e(TAG, "Error removing floating view", e);
            }
        }
    }

    private void createFloatingView() {
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_lyric, null);

        boolean added = false;
        // The window type given here is always overwritten below, before addView, depending on the
        // SDK level. FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT
        );

        // TOP|START gravity makes x and y absolute offsets from the top-left corner, which the
        // drag handler and the saved position depend on.
        params.gravity = Gravity.TOP | Gravity.START;
        // Restores the last position saved on ACTION_UP; 100 and 300 are the defaults used when
        // nothing has been saved yet.
        params.x = Prefs.getFloatingX(this, 100);
        params.y = Prefs.getFloatingY(this, 300);

        tvLyric = floatingView.findViewById(R.id.float_lyric_text);
        tvLyricNext = floatingView.findViewById(R.id.float_lyric_text_next);
        btnPrev = floatingView.findViewById(R.id.float_btn_prev);
        btnPlay = floatingView.findViewById(R.id.float_btn_play);
        btnNext = floatingView.findViewById(R.id.float_btn_next);
        btnClose = floatingView.findViewById(R.id.float_btn_close);

        normalLayout = floatingView.findViewById(R.id.float_normal_layout);
        dreamLayout = floatingView.findViewById(R.id.float_dream_layout);
        dreamSongTitle = floatingView.findViewById(R.id.dream_song_title);
        dreamSongArtist = floatingView.findViewById(R.id.dream_song_artist);
        dreamLyricScroll = floatingView.findViewById(R.id.dream_lyric_scroll);
        dreamLyricContainer = floatingView.findViewById(R.id.dream_lyric_container);
        dreamNoLyrics = floatingView.findViewById(R.id.dream_no_lyrics);
        dreamBtnPrev = floatingView.findViewById(R.id.dream_btn_prev);
        dreamBtnPlay = floatingView.findViewById(R.id.dream_btn_play);
        dreamBtnNext = floatingView.findViewById(R.id.dream_btn_next);
        dreamBtnSwitchLyric = floatingView.findViewById(R.id.dream_btn_switch_lyric);
        dreamBtnSwitchSource = floatingView.findViewById(R.id.dream_btn_switch_source);
        dreamControlLayout = floatingView.findViewById(R.id.dream_control_layout);
        dreamSpeedLayout = floatingView.findViewById(R.id.dream_speed_layout);
        dreamTvSpeed = floatingView.findViewById(R.id.dream_tv_speed);
        dreamCompassLayout = floatingView.findViewById(R.id.dream_compass_layout);
        dreamCompassView = floatingView.findViewById(R.id.dream_compass_view);

        floatingView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false in screensaver mode lets touches reach the child click listeners
                // instead of dragging the full-screen window.
                if (isDreamMode) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Drag start: the window origin and the finger's screen position are
                        // stored so each move event can apply the total offset since the press.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // The position is saved only when the finger is lifted, not on every move
                        // event.
                        Prefs.saveFloatingPosition(FloatingLyricService.this, params.x, params.y);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // New position = start position + finger movement. For example, a window
                        // at x=100 pressed at rawX=200 and dragged to rawX=250 moves to x=150. Raw
                        // coordinates are used because the view itself moves under the finger.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                return false;
            }
        });

        // Each button looks up PlaybackService when clicked instead of keeping a reference, and
        // does nothing when no instance exists.
        btnPlay.setOnClickListener(v -> {
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) service.toggle();
        });
        btnPrev.setOnClickListener(v -> {
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) service.previous();
        });
        btnNext.setOnClickListener(v -> {
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) service.next();
        });
        btnClose.setOnClickListener(v -> {
            Prefs.setShowFloatingLyrics(this, false);
            stopSelf();
        });

        // Returns false so the button still gets its normal click handling; the listener only
        // restarts the fade timer as the finger goes down.
        View.OnTouchListener controlTouchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                resetControlFadeTimer();
            }
            return false;
        };
        dreamBtnPlay.setOnTouchListener(controlTouchListener);
        dreamBtnPrev.setOnTouchListener(controlTouchListener);
        dreamBtnNext.setOnTouchListener(controlTouchListener);
        if (dreamBtnSwitchLyric != null) dreamBtnSwitchLyric.setOnTouchListener(controlTouchListener);
        if (dreamBtnSwitchSource != null) {
            dreamBtnSwitchSource.setOnTouchListener(controlTouchListener);
            dreamBtnSwitchSource.setOnClickListener(v -> {
                resetControlFadeTimer();
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) service.toggleAudioSource();
            });
        }

        dreamBtnPlay.setOnClickListener(v -> {
            resetControlFadeTimer();
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) service.toggle();
        });
        dreamBtnPrev.setOnClickListener(v -> {
            resetControlFadeTimer();
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) service.previous();
        });
        dreamBtnNext.setOnClickListener(v -> {
            resetControlFadeTimer();
            PlaybackService service = PlaybackService.getInstance();
            if (service != null) service.next();
        });
        if (dreamBtnSwitchLyric != null) {
            dreamBtnSwitchLyric.setOnClickListener(v -> {
                resetControlFadeTimer();
                // Radio has no lyrics, so the switch-lyric action is ignored while a station is
                // playing.
                if (isRadio) return;
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.cycleNextLyric();
                }
            });
        }

        if (dreamNoLyrics != null) {
            // The "no lyrics" text also asks PlaybackService for the next lyric candidate, which
            // is why setupDreamLyricsUI tells the user to tap it.
            dreamNoLyrics.setOnClickListener(v -> {
                resetControlFadeTimer();
                if (isRadio) return;
                PlaybackService service = PlaybackService.getInstance();
                if (service != null) {
                    service.cycleNextLyric();
                }
            });
        }

        // 点击屏幕任何非控制区（主布局、时速/指南针）退出屏保/大屏模式
        View.OnClickListener dismissListener = v -> dismissScreensaver();
        // Taps on the background, the speed area or the compass area end the screensaver through
        // dismissScreensaver instead of calling exitDreamMode directly.
        dreamLayout.setOnClickListener(dismissListener);
        if (dreamSpeedLayout != null) dreamSpeedLayout.setOnClickListener(dismissListener);
        if (dreamCompassLayout != null) dreamCompassLayout.setOnClickListener(dismissListener);

        if (dreamControlLayout != null) {
            // Returning true consumes touches on the control bar's background, so they restart the
            // fade timer without reaching the background click listener that would end the
            // screensaver.
            dreamControlLayout.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    resetControlFadeTimer();
                }
                return true;
            });
        }
        dreamLyricScroll.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The bounds below are in dp, converted with density. At density 2 on an 800 px
                // tall view, a press below y=560 and left of x=840 only restarts the fade timer.
                float density = getResources().getDisplayMetrics().density;
                float touchY = event.getY();
                float touchX = event.getX();
                int scrollHeight = v.getHeight();

                // 左下控制区（距底部 120dp 内、距左侧 420dp 内）只重置控制栏淡出计时，不退出屏保
                if (touchY > scrollHeight - 120 * density && touchX < 420 * density) {
                    resetControlFadeTimer();
                    return true;
                }
                // 其它空白或中间歌词区，点击退出屏保
                dismissScreensaver();
                return true;
            }
            // Only ACTION_DOWN is consumed, so move events return false and the ScrollView can
            // still scroll by drag.
            return false;
        });

        // Before Android O the window types are tried in order until addView succeeds; from O
        // onward only TYPE_APPLICATION_OVERLAY can be used for an app overlay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int[] typesToTry = new int[] {
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.TYPE_PHONE
            };
            for (int type : typesToTry) {
                try {
                    params.type = type;
                    windowManager.addView(floatingView, params);
                    added = true;
                    Log.i(TAG, "Successfully added floating view with window type: " + type);
                    break;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to add floating view with type: " + type + ", trying next...", e);
                }
            }
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            try {
                windowManager.addView(floatingView, params);
                added = true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to add overlay view on O+", e);
            }
        }

        // When no window type worked there is nothing to display, so the service stops itself and
        // skips setting the initial text.
        if (!added) {
            Log.e(TAG, "Failed to add floating view with all window types, stopping service.");
            stopSelf();
            return;
        }

        tvLyric.setText("桌面歌词已开启");
    }

    @Override
    public void onSongChanged(Song song) {
        // A song resets radio mode and shows the loading text until onLyricsLoaded reports a
        // result.
        isRadio = false;
        songTitle = song.getTitle();
        artistName = song.getArtist();
        btnPrev.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
        if (dreamBtnPrev != null) dreamBtnPrev.setVisibility(View.VISIBLE);
        if (dreamBtnNext != null) dreamBtnNext.setVisibility(View.VISIBLE);
        updateLyricText("正在加载歌词...");
        if (dreamSongTitle != null) dreamSongTitle.setText(songTitle);
        if (dreamSongArtist != null) dreamSongArtist.setText(artistName);
        if (dreamBtnSwitchSource != null) dreamBtnSwitchSource.setText("FM");
        if (dreamBtnSwitchLyric != null) dreamBtnSwitchLyric.setVisibility(View.VISIBLE);
        // The screensaver list is emptied now; it is filled again when onLyricsLoaded delivers the
        // new lyrics.
        setupDreamLyricsUI(null);
    }

    @Override
    public void onRadioChanged(String name, String url) {
        isRadio = true;
        songTitle = name;
        artistName = "网络电台";
        btnPrev.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
        if (dreamBtnPrev != null) dreamBtnPrev.setVisibility(View.VISIBLE);
        if (dreamBtnNext != null) dreamBtnNext.setVisibility(View.VISIBLE);
        if (dreamBtnSwitchSource != null) dreamBtnSwitchSource.setText("音乐");
        if (dreamBtnSwitchLyric != null) dreamBtnSwitchLyric.setVisibility(View.GONE);
        updateLyricText("网络电台: " + name);
        if (dreamSongTitle != null) dreamSongTitle.setText(songTitle);
        if (dreamSongArtist != null) dreamSongArtist.setText(artistName);
        // With isRadio set, setupDreamLyricsUI ignores its argument and shows the station name
        // instead of a list.
        setupDreamLyricsUI(null);
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        this.isPlaying = isPlaying;
        btnPlay.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        if (dreamBtnPlay != null) {
            dreamBtnPlay.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        }
        // On pause a radio shows the paused text, and its name again once it plays; for a song the
        // current lyric stays, and the default title appears only when no song title is known yet.
        if (!isPlaying) {
            if (isRadio) {
                updateLyricText("电台已暂停");
            } else {
                if (songTitle.isEmpty()) {
                    updateLyricText("Car Music");
                }
            }
        } else if (isRadio) {
            // A station that has connected (or resumed) shows its name again.
            updateLyricText("网络电台: " + songTitle);
        }
    }

    @Override
    public void onProgressChanged(int currentPosition, int duration) {
        // A radio has no lyric timing, so progress updates are ignored while a station is playing.
        if (isRadio) return;

        if (currentLyrics != null && !currentLyrics.isEmpty()) {
            // LrcParser picks the line for the current playback position; an out-of-range result
            // leaves the small view unchanged, but the screensaver highlight is still updated.
            int index = LrcParser.getLineIndexForTime(currentLyrics, currentPosition);
            if (index >= 0 && index < currentLyrics.size()) {
                String text = currentLyrics.get(index).getText();
                String nextText = "";
                if (index + 1 < currentLyrics.size()) {
                    nextText = currentLyrics.get(index + 1).getText();
                }
                // An empty lyric line, such as an instrumental gap, shows "title - artist" so the
                // small window never goes blank.
                if (text.isEmpty()) {
                    updateLyricText(songTitle + " - " + artistName, nextText);
                } else {
                    updateLyricText(text, nextText);
                }
            }
            updateDreamLyricsHighlight(currentPosition);
        } else {
            updateLyricText(songTitle + " - " + artistName);
        }
    }

    @Override
    public void onLyricsLoaded(List<LyricLine> lyrics) {
        // Stored even while radio is playing, so entering screensaver mode later can rebuild the
        // list from it.
        this.currentLyrics = lyrics;
        if (!isRadio) {
            if (lyrics != null && !lyrics.isEmpty()) {
                updateLyricText("歌词加载完成");
            } else {
                updateLyricText(songTitle + " - " + artistName);
            }
        }
        // The list rebuild is posted to the main-looper handler, so it runs on the main thread
        // whichever thread delivered this callback.
        handler.post(() -> {
            setupDreamLyricsUI(lyrics);
        });
    }

    private void setupDreamLyricsUI(List<LyricLine> lyrics) {
        // Every call starts from an empty container and resets the highlight, so a previous song's
        // lines never remain after a rebuild.
        if (dreamLyricContainer == null) return;
        dreamLyricContainer.removeAllViews();
        dreamLyricTextViews.clear();
        dreamActiveLyricIndex = -1;

        if (isRadio) {
            if (dreamLyricScroll != null) dreamLyricScroll.setVisibility(View.GONE);
            if (dreamNoLyrics != null) {
                dreamNoLyrics.setVisibility(View.VISIBLE);
                // In radio mode the station name replaces the lyrics, falling back to the fixed
                // label when no name is known.
                dreamNoLyrics.setText("📻 " + (songTitle.isEmpty() ? "网络电台" : songTitle));
                dreamNoLyrics.setTextColor(0xFFFFFFFF);
            }
            return;
        }

        if (lyrics != null && !lyrics.isEmpty()) {
            if (dreamNoLyrics != null) dreamNoLyrics.setVisibility(View.GONE);
            if (dreamLyricScroll != null) dreamLyricScroll.setVisibility(View.VISIBLE);

            float density = getResources().getDisplayMetrics().density;
            // The 80 dp spacers at the top and bottom give the ScrollView room to bring the first
            // and last lines to the middle of the view.
            int paddingPx = (int) (80 * density);
            int marginPx = (int) (5 * density);

            View padTop = new View(this);
            padTop.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, paddingPx));
            // The top spacer is child 0 of the container, so lyric line i is child i+1;
            // updateDreamLyricsHighlight depends on this offset.
            dreamLyricContainer.addView(padTop);

            for (LyricLine line : lyrics) {
                TextView tv = new TextView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, marginPx, 0, marginPx);
                tv.setLayoutParams(lp);
                tv.setText(line.getText());
                tv.setTextSize(24);
                tv.setGravity(Gravity.CENTER);
                // Lines start with the inactive color from the current brightness preference; only
                // the highlighted line is changed later.
                tv.setTextColor(getInactiveLyricColor());
                dreamLyricContainer.addView(tv);
                dreamLyricTextViews.add(tv);
            }

            View padBottom = new View(this);
            padBottom.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, paddingPx));
            dreamLyricContainer.addView(padBottom);
        } else {
            if (dreamNoLyrics != null) {
                dreamNoLyrics.setVisibility(View.VISIBLE);
                dreamNoLyrics.setText("暂无歌词 (点击换歌词)");
                // Always the same faint color here; applyScreensaverBrightness overwrites it with
                // the brightness-based inactive color when it runs.
                dreamNoLyrics.setTextColor(0x4DFFFFFF);
            }
            if (dreamLyricScroll != null) dreamLyricScroll.setVisibility(View.GONE);
        }
    }

    private void updateDreamLyricsHighlight(int currentPosition) {
        // Does nothing while the list is empty, for example between onSongChanged clearing it and
        // onLyricsLoaded rebuilding it, even though currentLyrics still holds the previous song's
        // lines.
        if (dreamLyricTextViews.isEmpty() || currentLyrics == null || currentLyrics.isEmpty()) return;
        int index = LrcParser.getLineIndexForTime(currentLyrics, currentPosition);
        // Views are restyled only when the line changes, so frequent progress updates with the
        // same index cost nothing.
        if (index >= 0 && index < dreamLyricTextViews.size() && index != dreamActiveLyricIndex) {
            // The earlier line is reset to the normal 24 sp style before the new line is set to 34
            // sp bold in the active color.
            if (dreamActiveLyricIndex >= 0 && dreamActiveLyricIndex < dreamLyricTextViews.size()) {
                TextView prevTv = dreamLyricTextViews.get(dreamActiveLyricIndex);
                prevTv.setTextColor(getInactiveLyricColor());
                prevTv.setTypeface(null, Typeface.NORMAL);
                prevTv.setTextSize(24);
            }
            TextView activeTv = dreamLyricTextViews.get(index);
            activeTv.setTextColor(getActiveLyricColor());
            activeTv.setTypeface(null, Typeface.BOLD);
            activeTv.setTextSize(34);
            dreamActiveLyricIndex = index;

            if (dreamLyricScroll != null) {
                // Posted so the scroll is measured after the text size change has been laid out.
                dreamLyricScroll.post(() -> {
                    // index + 1 skips the top spacer view at child 0.
                    View targetView = dreamLyricContainer.getChildAt(index + 1);
                    if (targetView != null) {
                        // Centers the line in the viewport: top - half the scroll height + half
                        // the line height. For example, a line at top 500 and 60 px tall in a 400
                        // px view scrolls to 500 - 200 + 30 = 330.
                        int scrollY = targetView.getTop() - (dreamLyricScroll.getHeight() / 2) + (targetView.getHeight() / 2);
                        dreamLyricScroll.smoothScrollTo(0, scrollY);
                    }
                });
            }
        }
    }

    private void updateLyricText(String text) {
        updateLyricText(text, "");
    }

    private void updateLyricText(String current, String next) {
        if (tvLyric != null) {
            tvLyric.setText(current);
        }
        if (tvLyricNext != null) {
            // A null or empty second line hides the lower TextView instead of leaving a blank row.
            if (next == null || next.isEmpty()) {
                tvLyricNext.setVisibility(View.GONE);
            } else {
                tvLyricNext.setVisibility(View.VISIBLE);
                tvLyricNext.setText(next);
            }
        }
    }

    private void enterDreamMode() {
        // Returns early when already active, so the saved normal geometry is never overwritten
        // with full-screen values.
        if (isDreamMode) return;
        isDreamMode = true;
        Log.i(TAG, "enterDreamMode - showing fullscreen screensaver lyrics");

        // The small window's geometry is saved before params is changed to full screen, so
        // exitDreamMode can put it back.
        normalX = params.x;
        normalY = params.y;
        normalWidth = params.width;
        normalHeight = params.height;
        normalGravity = params.gravity;

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;

        if (floatingView != null) {
            floatingView.setVisibility(View.VISIBLE);
            if (normalLayout != null) normalLayout.setVisibility(View.GONE);
            if (dreamLayout != null) dreamLayout.setVisibility(View.VISIBLE);

            if (dreamSongTitle != null) {
                dreamSongTitle.setText(songTitle.isEmpty() ? "Car Music" : songTitle);
            }
            if (dreamSongArtist != null) {
                dreamSongArtist.setText(artistName);
            }

            if (dreamBtnSwitchSource != null) {
                dreamBtnSwitchSource.setText(isRadio ? "音乐" : "FM");
            }
            if (dreamBtnSwitchLyric != null) {
                dreamBtnSwitchLyric.setVisibility(isRadio ? View.GONE : View.VISIBLE);
            }

            // The list is rebuilt from the stored lyrics and the highlight is set straight away
            // from the player's position, so the correct line shows before the next progress
            // callback.
            setupDreamLyricsUI(currentLyrics);

            PlaybackService service = PlaybackService.getInstance();
            if (service != null) {
                updateDreamLyricsHighlight(service.getCurrentPosition());
            }

            // Location updates are started only for screensaver mode and stopped by exitDreamMode
            // and onDestroy. The refresh loop is removed before posting so only one copy ever
            // runs.
            SpeedHelper.startLocationUpdates(this);
            updateSpeedUI();
            handler.removeCallbacks(speedUpdateRunnable);
            handler.postDelayed(speedUpdateRunnable, 1000);

            if (dreamControlLayout != null) {
                // Any fade in progress is cancelled and the controls are made fully visible before
                // the five-second fade timer starts.
                dreamControlLayout.animate().cancel();
                dreamControlLayout.setAlpha(1.0f);
            }
            resetControlFadeTimer();

            // Brightness is applied after setupDreamLyricsUI, so the colors set by that rebuild
            // are replaced by those from the current preference.
            applyScreensaverBrightness();

            // Only this call makes the window take the new full-screen size and position.
            windowManager.updateViewLayout(floatingView, params);
        }
    }

    private int getActiveLyricColor() {
        int brightness = Prefs.getScreensaverLyricBrightness(this);
        float alpha = brightness / 100.0f;
        // The brightness percentage becomes an alpha byte limited to 10..255, so text never
        // becomes fully transparent. For example, 50 gives round(127.5) = 128, and 0 gives 10.
        int alphaInt = Math.min(255, Math.max(10, Math.round(alpha * 255)));
        // The alpha byte is shifted into bits 24-31 of an ARGB int, above the 24-bit RGB value.
        return (alphaInt << 24) | 0x00E5FF; // Cyan color
    }

    private int getInactiveLyricColor() {
        int brightness = Prefs.getScreensaverLyricBrightness(this);
        // Inactive lines use half the active alpha; for example, brightness 50 gives round(63.75)
        // = 64.
        float alpha = (brightness / 100.0f) * 0.5f;
        int alphaInt = Math.min(255, Math.max(10, Math.round(alpha * 255)));
        return (alphaInt << 24) | 0xFFFFFF; // White color
    }

    private void applyScreensaverBrightness() {
        int brightness = Prefs.getScreensaverLyricBrightness(this);
        float alpha = brightness / 100.0f;
        
        // Each element gets its own fraction of the brightness-based alpha, and each is limited to
        // 10..255 like the color helpers.
        int activeAlpha = Math.min(255, Math.max(10, Math.round(alpha * 255)));
        int inactiveAlpha = Math.min(255, Math.max(10, Math.round(alpha * 255 * 0.5f)));
        int titleAlpha = Math.min(255, Math.max(10, Math.round(alpha * 255 * 0.67f)));
        int artistAlpha = Math.min(255, Math.max(10, Math.round(alpha * 255 * 0.42f)));
        
        int activeColor = (activeAlpha << 24) | 0x00E5FF;
        int inactiveColor = (inactiveAlpha << 24) | 0xFFFFFF;
        int titleColor = (titleAlpha << 24) | 0xFFFFFF;
        int artistColor = (artistAlpha << 24) | 0xFFFFFF;
        
        if (dreamSongTitle != null) {
            dreamSongTitle.setTextColor(titleColor);
        }
        if (dreamSongArtist != null) {
            dreamSongArtist.setTextColor(artistColor);
        }
        if (dreamNoLyrics != null) {
            dreamNoLyrics.setTextColor(inactiveColor);
        }
        
        // Only the line at dreamActiveLyricIndex gets the active color; with -1 every line is
        // inactive.
        for (int i = 0; i < dreamLyricTextViews.size(); i++) {
            TextView tv = dreamLyricTextViews.get(i);
            if (i == dreamActiveLyricIndex) {
                tv.setTextColor(activeColor);
            } else {
                tv.setTextColor(inactiveColor);
            }
        }
    }

    private void resetControlFadeTimer() {
        // Has an effect only in screensaver mode; each touch cancels the pending fade, brings the
        // controls back to full opacity in 200 ms and schedules the fade again five seconds later.
        if (isDreamMode && dreamControlLayout != null) {
            handler.removeCallbacks(fadeControlsRunnable);
            dreamControlLayout.animate().cancel();
            dreamControlLayout.animate().alpha(1.0f).setDuration(200).start();
            handler.postDelayed(fadeControlsRunnable, 5000);
        }
    }

    private void updateSpeedUI() {
        if (dreamTvSpeed != null) {
            // Reads the latest speed and bearing from SpeedHelper; speedUpdateRunnable calls this
            // once a second while in screensaver mode.
            int speed = SpeedHelper.getVehicleSpeed();
            dreamTvSpeed.setText(String.valueOf(speed));
        }
        if (dreamCompassView != null) {
            float bearing = SpeedHelper.getVehicleBearing();
            dreamCompassView.setHeading(bearing);
        }
    }

    private void exitDreamMode() {
        if (!isDreamMode) return;
        isDreamMode = false;
        Log.i(TAG, "exitDreamMode - restoring floating lyric window");

        // Timers and location updates are stopped before the layout change, so no screensaver
        // refresh runs after the window is small again.
        handler.removeCallbacks(speedUpdateRunnable);
        handler.removeCallbacks(fadeControlsRunnable);
        SpeedHelper.stopLocationUpdates();
        if (dreamControlLayout != null) {
            dreamControlLayout.animate().cancel();
            dreamControlLayout.setAlpha(1.0f);
        }

        // Writes back the geometry saved by enterDreamMode; the isDreamMode check above ensures
        // those values were saved.
        params.width = normalWidth;
        params.height = normalHeight;
        params.gravity = normalGravity;
        params.x = normalX;
        params.y = normalY;

        if (floatingView != null) {
            floatingView.setVisibility(View.VISIBLE);
            if (normalLayout != null) normalLayout.setVisibility(View.VISIBLE);
            if (dreamLayout != null) dreamLayout.setVisibility(View.GONE);
            windowManager.updateViewLayout(floatingView, params);
        }
    }

    private void dismissScreensaver() {
        Log.i(TAG, "dismissScreensaver - sending broadcast to exit screensaver");
        // Sends the show action with show=false. This service's own receiver also gets it and
        // calls exitDreamMode, so a tap here and an external dismiss take the same path.
        Intent intent = new Intent("com.car.hud.show");
        intent.putExtra("show", false);
        sendBroadcast(intent);
    }
}
