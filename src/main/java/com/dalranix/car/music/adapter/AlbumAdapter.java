/*
 * Album rows (cover, title, artist) for the Library list and the search results; a tap hands the
 * album to the listener. Covers load through Glide from SubsonicClient's cover art URL.
 */
package com.dalranix.car.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalranix.car.music.R;
import com.dalranix.car.music.api.SubsonicClient;
import com.dalranix.car.music.model.Album;

import java.util.List;

/**
 * Keeps the caller's list itself rather than a copy, so binding and getItemCount always read it as
 * it is now, and the caller must notify this adapter after changing it.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    public interface OnAlbumClickListener {
        void onAlbumClick(Album album);
    }

    private final List<Album> albums;
    private final OnAlbumClickListener listener;

    public AlbumAdapter(List<Album> albums, OnAlbumClickListener listener) {
        this.albums = albums;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while the
        // parent's layout params still apply.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Album album = albums.get(position);
        holder.title.setText(album.getTitle());
        holder.artist.setText(album.getArtist());
        // getCoverArtUrl returns an empty string when the album has no cover art id or the saved
        // server address does not parse, and that empty string picks the first branch below.
        String coverUrl = SubsonicClient.getInstance(holder.itemView.getContext()).getCoverArtUrl(album.getCoverArt());
        // An empty URL skips Glide and shows the logo straight away; otherwise the logo shows
        // while the cover loads and stays if the load fails.
        if (coverUrl.isEmpty()) {
            holder.cover.setImageResource(R.drawable.ic_music_logo);
        } else {
            Glide.with(holder.cover).load(coverUrl).placeholder(R.drawable.ic_music_logo)
                    .error(R.drawable.ic_music_logo).into(holder.cover);
        }
        // The listener is set again on every bind because rows are recycled, and the lambda
        // captures this bind's album, so a reused row never reports the album it showed before.
        holder.itemView.setOnClickListener(v -> listener.onAlbumClick(album));
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView artist;

        ViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.album_cover);
            title = itemView.findViewById(R.id.album_title);
            artist = itemView.findViewById(R.id.album_artist);
        }
    }
}
