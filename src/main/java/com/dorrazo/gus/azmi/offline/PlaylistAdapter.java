/*
 * Rows are counted and filled from the playlist field, which setPlaylist swaps out. A null
 * playlist gives zero rows. Each TrackHolder registers itself for taps and context-menu creation
 * on its row and forwards both to the two listeners with the row's position. The playlist's
 * currentIndex decides which single row shows the mark.
 */
package com.dorrazo.gus.azmi.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the track's title, and a mark on the playlist's current track. A tap plays
 * the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackPlayListener {
        void onTrackClicked(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackPlayListener playListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Layout for every row; it must hold views with the ids title and current_mark, which
     * TrackHolder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackPlayListener playListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playListener = playListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in both size and order.
        notifyDataSetChanged();
    }

    /** The item at a position, or null where there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is 0, so the list binds no rows and onBindViewHolder
        // never reads the null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, but it is not attached, because
        // RecyclerView attaches rows itself.
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item blanks the title, so a recycled view doesn't keep showing the previous
        // row's text.
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE rather than GONE keeps the mark's space, so titles line up whether or not a
        // row is current.
        holder.currentMark.setVisibility(playlist.currentIndex() == position ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final View currentMark;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            currentMark = itemView.findViewById(R.id.current_mark);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, so it still matches the row after earlier
            // rows are inserted or removed without a rebind.
            playListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
