/*
 * Binds the rows of a Playlist to RecyclerView rows and sends taps back out by adapter position.
 * Each bind reads the row's item, whether it is the playlist's current index, and the playlist's
 * playerState. A change to any of these appears only once the row is bound again, as setPlaylist
 * does for every row. RowHolder finds its three views once per inflated row and forwards clicks
 * and context-menu creation to the listeners given at construction.
 */
package com.mivorio.dev845013.app1028284;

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
 * The rows of a Playlist, in the row layout a screen passes in (views row_title, row_description
 * and row_state). The current row has a bold title and, while the list plays or pauses, the play
 * or pause mark. Clicks and context menus go back to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final and may be null; getItem and getItemCount then behave as for an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new lists may differ in both length and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // There is no null check here: binding only happens for positions below getItemCount,
        // which is 0 while playlist is null.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playerState;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty or null description is GONE rather than INVISIBLE, so the row closes up to the
        // title alone.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Paused shows the pause icon and any other state the play icon; the next line decides
        // whether it is seen at all.
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Shown only on the current row and only while not Stopped; INVISIBLE keeps the icon's
        // space in the layout on every other row.
        holder.state.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position in the adapter at the time of the click,
            // not the one it was bound with.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
