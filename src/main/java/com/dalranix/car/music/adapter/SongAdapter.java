/*
 * Song rows (title, artist, duration); a tap hands the song and its position in the list to the
 * listener, so the caller can play the whole list from there.
 */
package com.dalranix.car.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalranix.car.music.R;
import com.dalranix.car.music.model.Song;

import java.util.List;

/**
 * The listener gets both the song and its index, so the caller can start the whole list at that
 * index.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {

    public interface OnSongClickListener {
        void onSongClick(Song song, int position);
    }

    private final List<Song> songs;
    private final OnSongClickListener listener;

    public SongAdapter(List<Song> songs, OnSongClickListener listener) {
        this.songs = songs;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        // The duration arrives from the server in whole seconds, and a song without one shows
        // 00:00.
        holder.duration.setText(song.getDurationString());
        // The index is read from the holder when the row is tapped, not taken from bind, so it
        // matches the row's place at tap time. The song is the one captured at bind.
        holder.itemView.setOnClickListener(v -> listener.onSongClick(song, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;
        final TextView duration;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            artist = itemView.findViewById(R.id.song_artist);
            duration = itemView.findViewById(R.id.song_duration);
        }
    }
}
