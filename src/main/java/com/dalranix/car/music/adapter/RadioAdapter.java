/*
 * Internet radio station rows; a tap hands the station to the listener.
 */
package com.dalranix.car.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalranix.car.music.R;
import com.dalranix.car.music.model.RadioStation;

import java.util.List;

/**
 * Each row shows only the station name; the stream URL travels inside the RadioStation handed to
 * the listener.
 */
public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.ViewHolder> {

    public interface OnStationClickListener {
        void onStationClick(RadioStation station);
    }

    private final List<RadioStation> stations;
    private final OnStationClickListener listener;

    public RadioAdapter(List<RadioStation> stations, OnStationClickListener listener) {
        this.stations = stations;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_radio, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RadioStation station = stations.get(position);
        holder.title.setText(station.getName());
        // Rebinding replaces the click listener of a recycled row, so a tap reports the station
        // that row shows now.
        holder.itemView.setOnClickListener(v -> listener.onStationClick(station));
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.radio_title);
        }
    }
}
