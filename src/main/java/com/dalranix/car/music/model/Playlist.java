/*
 * One playlist from the Subsonic server, with the number of songs it holds.
 */
package com.dalranix.car.music.model;

public class Playlist {
    private final String id;
    private final String name;
    private final int songCount;

    public Playlist(String id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songCount;
    }
}
