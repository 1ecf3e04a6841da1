/*
 * Turns a Playlist into list rows and sends row taps and context-menu requests back out as adapter
 * positions. The playlist is the only state that changes, and it may be null. getItemCount and
 * getItem treat null as no rows, so RecyclerView never asks to bind while it is null. Each
 * TrackHolder looks up its position only when the event arrives, which keeps a recycled row from
 * reporting a stale index.
 */
package com.zennerel.lagunatalpilihan;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a Playlist, inflated from the screen's row layout (views track_title,
 * track_description and now_playing_indicator). The current track's row is activated, its title
 * bold and its indicator shown. A tap reports the row to the OnTrackClickListener. A long press
 * opens the row's context menu, which the OnTrackContextListener fills; the chosen item then
 * reaches the activity's onContextItemSelected, as for any context menu of its window.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextListener {
        void populateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * Replace this only through setPlaylist, so the change notification goes out with it.
     */
    private Playlist playlist;

    /**
     * The playlist may be null; the list is then empty until setPlaylist.
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or none) and redraws the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call RecyclerView keeps showing and recycling rows built from the old
        // playlist, with their old count.
        notifyDataSetChanged();
    }

    /**
     * The track of that row, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows when there is no playlist, so onBindViewHolder runs only when the playlist is
        // set.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params are kept.
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // No null check is needed on playlist: binding needs a position below getItemCount, which
        // is 0 when playlist is null.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        // Both the bold and normal styles are set, like every state below, because holders are
        // reused. A row that was current and is rebound to another track would otherwise stay
        // bold, show its indicator and stay activated.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        holder.indicator.setVisibility(current ? View.VISIBLE : View.GONE);
        // Activation lets a state-list background in the row layout mark the current track.
        holder.itemView.setActivated(current);
    }

    /**
     * Row views. The row listens for its own taps and builds its own context menu, so the activity
     * registers nothing; the long press that View handles for a view with a context-menu listener
     * shows the menu.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_title);
            description = (TextView) row.findViewById(R.id.track_description);
            indicator = (ImageView) row.findViewById(R.id.now_playing_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taken at tap time rather than stored at bind time, so it follows inserts and
            // removals. It is NO_POSITION while a data change is still waiting for layout, and
            // such a tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Gets the same adapter position rule as onClick, so the menu is never filled for
                // a row whose position is unknown.
                contextListener.populateTrackContextMenu(menu, position);
            }
        }
    }
}
