/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from a layout the caller chooses. Row
 * taps and context-menu creation go back to the two listeners, each with the row's adapter
 * position. The playlist is read on every count and bind, so rows show the list as it is when the
 * adapter is notified. setPlaylist sends that notice itself. With no playlist the adapter shows no
 * rows.
 */
package com.mivorio.dev781143.app1017844;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title, the current track stands out, a tap selects
 * the track and a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    /**
     * Receives the adapter position of a tapped row. Rows are bound one to one with list indexes,
     * so this is the track's index in the playlist.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Lets the host fill the menu of a long-pressed row; the index is the row's adapter position.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Holds the row's title view and acts as the row's own click and context-menu listener. Each
     * handler therefore reports the position the row has when the event happens, not the position
     * it had at bind time.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the data is being
            // replaced; the listener receives that value as given.
            if (selectedListener != null) selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain a TextView with id row_title.
     */
    private final int rowLayout;
    /**
     * Background colour of the current row, read once from the resources at construction.
     */
    private final int currentColor;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        currentColor = context.getResources().getColor(R.color.current_track);
    }

    /**
     * Replaces the whole list and redraws every row, since no finer change is known.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set or the index is out of range, because Playlist.getItem checks
     * bounds.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout's params are resolved.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The current row is bold on currentColor. Other rows get normal type and a background of
        // 0, which is fully transparent, so a recycled row that was current loses its highlight.
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? currentColor : 0);
    }
}
