/*
 * Playlist rows (name, song count); a tap hands the playlist to the listener.
 */
package com.dalranix.car.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalranix.car.music.R;
import com.dalranix.car.music.model.Playlist;

import java.util.List;

/**
 * Keeps the caller's list reference, so changes to that list only show after the caller notifies
 * this adapter.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnPlaylistClickListener {
        void onPlaylistClick(Playlist playlist);
    }

    private final List<Playlist> playlists;
    private final OnPlaylistClickListener listener;

    public PlaylistAdapter(List<Playlist> playlists, OnPlaylistClickListener listener) {
        this.playlists = playlists;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Playlist playlist = playlists.get(position);
        holder.name.setText(playlist.getName());
        // The count is followed by the character 首, so 12 shows as "12 首". SubsonicClient passes 0
        // when the server sends no count, which shows as "0 首".
        holder.songsCount.setText(playlist.getSongCount() + " 首");
        // Set on each bind because views are recycled; the lambda holds the playlist for this
        // position only.
        holder.itemView.setOnClickListener(v -> listener.onPlaylistClick(playlist));
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView songsCount;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.playlist_name);
            songsCount = itemView.findViewById(R.id.playlist_songs_count);
        }
    }
}
