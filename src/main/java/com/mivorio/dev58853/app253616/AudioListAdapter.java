/*
 * Adapts a Playlist to a RecyclerView. It inflates one row per track from the given layout and
 * binds the title and the activated state of the current track. Row clicks and context-menu
 * requests go to the two listeners with the row's adapter position. Nothing here observes the
 * playlist, so the owner must call setPlaylist or a notify method when tracks or the current index
 * change.
 */
package com.mivorio.dev58853.app253616;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row of the given layout each (its row_title shows the track's
 * title; the current track's row is activated). A tap on a row hands its index to the click
 * listener; a long press opens the row's context menu, which the context-menu listener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void playItem(int which);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int which);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener,
                            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // All rows are rebound, since no finer change is known.
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist or the position is not a valid index.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Only the current track's row is activated. When the current index changes, the old and
        // new rows keep their old state until they are rebound.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        /**
         * Listeners are set once per row view. The position is read when an event happens, so a
         * recycled row reports the track it shows at that moment.
         */
        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending;
            // that value is passed on to the listener as it is.
            clickListener.playItem(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
