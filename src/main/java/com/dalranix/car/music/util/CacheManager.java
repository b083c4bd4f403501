/*
 * Stores downloaded songs and lyric text as files in one cache folder, which is chosen once when
 * the shared instance is built and prefers a secondary volume over primary external storage. Every
 * entry is named by the song id plus a suffix: .mp3 for audio, .lrc for lyrics and .tmp for a
 * download in progress. Lookups treat a missing or zero-length file as not cached and return null.
 * Song downloads run on a single background thread. Each one streams the Subsonic stream URL into
 * the .tmp file and renames it to .mp3 only when the file is non-empty, so a partial download
 * never carries the .mp3 name. Lyric reads and writes run on the caller's thread.
 */
package com.dalranix.car.music.util;

import android.content.Context;
import android.util.Log;

import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.model.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CacheManager {

    private static final String TAG = "CacheManager";
    /**
     * Created lazily by getInstance and shared by the whole process.
     */
    private static CacheManager instance;
    private final Context context;
    private final ExecutorService executorService;
    /**
     * Set once by initCacheDir during construction; every path built later resolves against it.
     */
    private File cacheDir;

    private CacheManager(Context context) {
        // Keeps the application context, not the caller's, because the singleton outlives any
        // Activity or Service passed in.
        this.context = context.getApplicationContext();
        // One worker thread, so queued downloads run one at a time in the order they were
        // submitted.
        this.executorService = Executors.newSingleThreadExecutor();
        initCacheDir();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Only the first call's
     * context is used; the context passed on later calls is ignored.
     */
    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    /**
     * Picks the cache folder in three tiers and stops at the first that exists or can be created.
     * First it tries the second entry of getExternalCacheDirs, then any directory under /storage
     * other than self and emulated, then the primary external cache dir. An exception in one tier
     * is logged and the next tier is tried.
     */
    private void initCacheDir() {
        // 1. Try standard way first
        try {
            File[] cacheDirs = context.getExternalCacheDirs();
            // Index 0 is primary storage, so a secondary volume needs a length of at least 2. An
            // entry can be null when its volume is unavailable.
            if (cacheDirs != null && cacheDirs.length > 1 && cacheDirs[1] != null) {
                cacheDir = new File(cacheDirs[1], "songs");
                if (cacheDir.exists() || cacheDir.mkdirs()) {
                    Log.d(TAG, "Use external SD cache dir: " + cacheDir.getAbsolutePath());
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting external cache dirs", e);
        }

        // 2. Scan /storage for other mounted volumes
        try {
            File storage = new File("/storage");
            if (storage.exists() && storage.isDirectory()) {
                File[] files = storage.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // self and emulated both map to primary storage, which tier 3 already
                        // covers.
                        if (file.isDirectory() && !file.getName().equals("self") && !file.getName().equals("emulated")) {
                            // Builds the app-specific cache path by hand on that volume. If mkdirs
                            // fails, for example on a volume the app cannot write, the loop moves
                            // on to the next entry.
                            File sdPath = new File(file, "Android/data/" + context.getPackageName() + "/cache/songs");
                            if (sdPath.exists() || sdPath.mkdirs()) {
                                cacheDir = sdPath;
                                Log.d(TAG, "Use scanned /storage cache dir: " + cacheDir.getAbsolutePath());
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error scanning /storage", e);
        }

        // 3. Fallback to primary external (after all detections fail)
        cacheDir = new File(context.getExternalCacheDir(), "songs");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        Log.d(TAG, "Fallback to primary external cache dir: " + cacheDir.getAbsolutePath());
    }

    /**
     * Check if song is already cached
     * @param song Song object
     * @return cached File if exists, null otherwise
     */
    public File getCachedFile(Song song) {
        if (song == null) {
            return null;
        }
        // A zero-length file counts as absent, so an empty leftover never passes as a cached song.
        File file = new File(cacheDir, song.getId() + ".mp3");
        if (file.exists() && file.isFile() && file.length() > 0) {
            return file;
        }
        return null;
    }

    /**
     * Get cached lyric file
     * @param song Song object
     * @return cached lyric File if exists, null otherwise
     */
    public File getCachedLyricFile(Song song) {
        if (song == null) {
            return null;
        }
        File file = new File(cacheDir, song.getId() + ".lrc");
        if (file.exists() && file.isFile() && file.length() > 0) {
            return file;
        }
        return null;
    }

    /**
     * Save lyric text to cache
     */
    public void saveLyricFile(Song song, String lyricText) {
        // Empty text is never written, so this method cannot leave a zero-length .lrc behind.
        if (song == null || lyricText == null || lyricText.isEmpty()) {
            return;
        }
        File file = new File(cacheDir, song.getId() + ".lrc");
        FileOutputStream fos = null;
        try {
            // Opens without append, so saving again replaces any earlier lyric for the same id.
            fos = new FileOutputStream(file);
            // Encoded as UTF-8 to match the decoding in getCachedLyric.
            fos.write(lyricText.getBytes("UTF-8"));
            fos.flush();
            Log.d(TAG, "Successfully cached lyric for: " + song.getTitle());
        } catch (IOException e) {
            Log.e(TAG, "Error saving lyric file", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Delete cached lyric file
     */
    public boolean deleteLyricFile(Song song) {
        if (song == null) {
            return false;
        }
        // Returns false both when no file exists and when deletion fails; true means a file was
        // removed.
        File file = new File(cacheDir, song.getId() + ".lrc");
        if (file.exists()) {
            boolean success = file.delete();
            Log.d(TAG, "Deleted cached lyric file for: " + song.getTitle() + ", success: " + success);
            return success;
        }
        return false;
    }

    /**
     * Get cached lyric text
     */
    public String getCachedLyric(Song song) {
        // Goes through getCachedLyricFile, so a null song or a missing or empty .lrc yields null.
        File file = getCachedLyricFile(song);
        if (file == null) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Sizes the buffer from the file length and decodes the buffer as UTF-8.
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            return new String(data, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Error reading lyric file", e);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Cache song in background
     * @param song Song object to cache
     */
    public void cacheSongAsync(Song song) {
        // The already-cached check runs on the caller's thread before queuing. Two quick calls for
        // the same uncached song therefore both queue a download, and the single worker runs them
        // one after the other.
        if (song == null) {
            return;
        }

        // Check if already cached
        File cachedFile = getCachedFile(song);
        if (cachedFile != null) {
            Log.d(TAG, "Song already cached: " + song.getTitle());
            return;
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Resolves the stream URL on the worker thread; an empty URL ends the task without
                // writing anything.
                String streamUrl = SubsonicClient.getInstance(context).getStreamUrl(song.getId());
                if (streamUrl.isEmpty()) {
                    return;
                }

                // The download goes to <id>.tmp, so an interrupted transfer never takes the
                // <id>.mp3 name that getCachedFile checks.
                File tempFile = new File(cacheDir, song.getId() + ".tmp");
                File finalFile = new File(cacheDir, song.getId() + ".mp3");

                Log.d(TAG, "Starting cache for: " + song.getTitle() + " to " + tempFile.getAbsolutePath());

                // A new client is built for every download, with OkHttp's default timeouts.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(streamUrl)
                        .build();

                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    Response response = client.newCall(request).execute();
                    // A non-2xx status ends the task before any file is created.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Failed to download song: HTTP " + response.code());
                        response.close();
                        return;
                    }

                    is = response.body().byteStream();
                    fos = new FileOutputStream(tempFile);

                    // Copies the body in 8192-byte chunks until read returns -1 at the end of the
                    // stream.
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    // Both streams are closed before the rename, so the .tmp file is complete on
                    // disk when it is renamed.
                    fos.flush();
                    fos.close();
                    is.close();

                    // Rename to final file
                    if (tempFile.exists() && tempFile.length() > 0) {
                        if (tempFile.renameTo(finalFile)) {
                            Log.d(TAG, "Successfully cached song: " + song.getTitle());
                        } else {
                            Log.e(TAG, "Failed to rename temp file for: " + song.getTitle());
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error caching song: " + song.getTitle(), e);
                } finally {
                    try {
                        if (is != null) is.close();
                        if (fos != null) fos.close();
                    } catch (IOException ignored) {
                    }
                    // After a successful rename the .tmp no longer exists. After an I/O error, a
                    // failed rename or an empty body, the leftover .tmp is deleted here.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
            }
        });
    }
}
