/*
 * The song description posted as JSON to the lyric API. Gson writes the fields under these names
 * and leaves out the ones never set; the duration is a string of milliseconds.
 */
package com.dalranix.car.music.model;

public class MusicFileInfo {
    private String title;
    private String artist;
    private String album;
    private String author;
    private String compilation;
    private String composer;
    private String writer;
    private String duration;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCompilation(String compilation) {
        this.compilation = compilation;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
