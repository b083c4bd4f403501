/*
 * One album from the Subsonic server; coverArt is the server's cover art id, or null.
 */
package com.dalranix.car.music.model;

public class Album {
    private final String id;
    private final String title;
    private final String artist;
    private final String coverArt;

    public Album(String id, String title, String artist, String coverArt) {
        this.id = id;
        this.title = title;
        this.artist = artist;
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

    public String getCoverArt() {
        return coverArt;
    }
}
