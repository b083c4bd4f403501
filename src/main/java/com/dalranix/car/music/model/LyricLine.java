/*
 * One timed lyric line: its start time in milliseconds and its text. Lines order by time, so
 * Collections.sort puts a parsed LRC file in playing order.
 */
package com.dalranix.car.music.model;

public class LyricLine implements Comparable<LyricLine> {
    private final long time;
    private final String text;

    public LyricLine(long time, String text) {
        this.time = time;
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(LyricLine other) {
        return Long.compare(time, other.time);
    }
}
