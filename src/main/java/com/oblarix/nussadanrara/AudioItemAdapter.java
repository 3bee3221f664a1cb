/*
 * Turns a Playlist's files, titles and descriptions arrays into AudioItems and shows each as a
 * padded, full-width TextView holding its title. setPlaylist replaces the whole list and redraws
 * it. A click on a row hands that row's AudioItem to the listener given at construction.
 */
package com.oblarix.nussadanrara;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a player screen's track list: one text row per track of the playlist. A tap on a
 * row tells the screen which track it was.
 */
final class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.Row> {

    /**
     * Told the track of a tapped row.
     */
    interface OnItemClickListener {
        void onItemClick(AudioItem item);
    }

    private final List<AudioItem> items = new ArrayList<>();
    private final OnItemClickListener listener;

    AudioItemAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }


    /*
     * Lists the tracks of the playlist; none when there is no playlist or it has no tracks yet.
     */
    void setPlaylist(Playlist playlist) {
        items.clear();
        if (playlist != null && playlist.files != null) {
            for (int i = 0; i < playlist.files.length; i++) {
                // titles and descriptions are read at each index of files, so both arrays must be
                // at least as long as files.
                items.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.descriptions[i]));
            }
        }
        // A full redraw is signalled, since any number of rows can be added or removed.
        notifyDataSetChanged();
    }


    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 16 dp converted to pixels; for example, density 2.0 gives 32 pixels on each side.
        int padding = Math.round(16 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return new Row(view);
    }


    @Override
    public void onBindViewHolder(Row row, int position) {
        final AudioItem item = items.get(position);
        row.text.setText(item.name);
        // The item is captured at bind time, so a recycled row reports the track it shows now.
        row.itemView.setOnClickListener(view -> listener.onItemClick(item));
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    static final class Row extends RecyclerView.ViewHolder {
        final TextView text;

        Row(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
