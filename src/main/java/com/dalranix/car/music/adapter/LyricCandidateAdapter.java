/*
 * Rows of lyric candidates in the switch-lyrics dialog: title, artist, duration, source, and a
 * radio button on the selected row. A tap selects the row and tells the listener; selectPosition
 * selects without telling it.
 */
package com.dalranix.car.music.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalranix.car.music.R;
import com.dalranix.car.music.util.LyricSearchHelper.LyricCandidate;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection is a single index into candidates, -1 for none, and every change redraws all rows
 * so that the previously checked radio button clears.
 */
public class LyricCandidateAdapter extends RecyclerView.Adapter<LyricCandidateAdapter.ViewHolder> {

    public interface OnCandidateSelectedListener {
        void onCandidateSelected(LyricCandidate candidate, int position);
    }

    private final OnCandidateSelectedListener listener;
    /**
     * Starts as an empty list so getItemCount and getSelectedCandidate work before setCandidates
     * is first called; setCandidates then keeps the given list itself, not a copy.
     */
    private List<LyricCandidate> candidates = new ArrayList<>();
    private int selectedPosition = -1;

    public LyricCandidateAdapter(OnCandidateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the rows and clears the selection.
     */
    public void setCandidates(List<LyricCandidate> candidates) {
        this.candidates = candidates;
        // The selection is reset because an index into the old list would point at an unrelated
        // row in the new one.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void selectPosition(int position) {
        // There is no bounds check here: a position outside the list leaves no radio button
        // checked, and getSelectedCandidate then returns null.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Null when no row is selected.
     */
    public LyricCandidate getSelectedCandidate() {
        // The range check covers both -1 and an index left past the end of the list.
        return selectedPosition >= 0 && selectedPosition < candidates.size() ? candidates.get(selectedPosition) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lyric_candidate, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LyricCandidate candidate = candidates.get(position);
        holder.title.setText(candidate.getTitle());
        holder.artist.setText(candidate.getArtist());
        holder.duration.setText(candidate.getDurationFormatted());
        holder.source.setText(candidate.getSource());
        // Each bind sets the radio state both on and off, since a recycled row may still carry the
        // check from another position.
        holder.radio.setChecked(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the row is tapped, not captured at bind, because rows can
            // move after binding. The selection is set before the listener runs, so
            // getSelectedCandidate already returns the tapped row inside the callback.
            int pos = holder.getAdapterPosition();
            selectPosition(pos);
            listener.onCandidateSelected(candidates.get(pos), pos);
        });
    }

    @Override
    public int getItemCount() {
        return candidates.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton radio;
        final TextView title;
        final TextView artist;
        final TextView duration;
        final TextView source;

        ViewHolder(View itemView) {
            super(itemView);
            radio = itemView.findViewById(R.id.candidate_radio);
            title = itemView.findViewById(R.id.candidate_title);
            artist = itemView.findViewById(R.id.candidate_artist);
            duration = itemView.findViewById(R.id.candidate_duration);
            source = itemView.findViewById(R.id.candidate_source);
        }
    }
}
