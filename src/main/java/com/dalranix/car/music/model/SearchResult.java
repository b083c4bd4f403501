/*
 * Holds a list of albums and a list of songs as one search result, keeping and returning the same
 * list objects given to the constructor.
 */
package com.dalranix.car.music.model;

import java.util.List;

public class SearchResult {
    private final List<Album> albums;
    private final List<Song> songs;

    public SearchResult(List<Album> albums, List<Song> songs) {
        this.albums = albums;
        this.songs = songs;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public List<Song> getSongs() {
        return songs;
    }
}
