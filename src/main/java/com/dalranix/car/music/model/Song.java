/*
 * One track from the Subsonic server. Prefs stores songs as Gson JSON, so the fields are plain
 * values: the duration is in whole seconds and coverArt is the server's cover art id.
 */
package com.dalranix.car.music.model;

import java.util.Locale;

public class Song {
    private final String id;
    private final String title;
    private final String artist;
    private final String album;
    private final int duration;
    private final String coverArt;

    public Song(String id, String title, String artist, String album, int duration, String coverArt) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.coverArt = coverArt;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public String getCoverArt() {
        return coverArt;
    }

    /**
     * Formats the duration as mm:ss; 215 seconds gives 03:35.
     */
    public String getDurationString() {
        return String.format(Locale.US, "%02d:%02d", duration / 60, duration % 60);
    }
}
