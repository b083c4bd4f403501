/*
 * One internet radio station from the Subsonic server: its name and the URL of its stream.
 */
package com.dalranix.car.music.model;

public class RadioStation {
    private final String id;
    private final String name;
    private final String streamUrl;

    public RadioStation(String id, String name, String streamUrl) {
        this.id = id;
        this.name = name;
        this.streamUrl = streamUrl;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }
}
