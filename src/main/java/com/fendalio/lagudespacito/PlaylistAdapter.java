/*
 * Binds a Playlist to RecyclerView rows: each row inflates the given layout, and binding reads the
 * title, description, current index and the list's copied playback state. Beyond the playlist
 * reference the adapter keeps no state of its own. So after the current track or playbackState
 * changes, the owner must call a notify method or setPlaylist for the marker to move.
 */
package com.fendalio.lagudespacito;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist one row per track in the screen's row layout: title, description and, on the
 * current track, a playing or paused marker from the list's playback state. A tap hands the
 * position to the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter
        extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Inner rather than static, so its click and context-menu callbacks reach the adapter's
     * listeners.
     */
    public class ViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            indicator = itemView.findViewById(R.id.row_indicator);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at tap time, so it follows rows moved since binding. It is
            // RecyclerView.NO_POSITION (-1) when the row is no longer in the data set.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    /**
     * Kept to get a LayoutInflater for new rows.
     */
    private final Context context;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in size and content.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        // Null-safe, unlike onBindViewHolder, which relies on getItemCount being 0 when there is
        // no playlist.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        AudioService.PlaybackState state = playlist.playbackState;
        // For example, current index 2 with state Paused gives row 2 a visible pause icon. With
        // Stopped, no row shows a marker, whatever the index.
        boolean marked = playlist.getCurrentIndex() == position && state != AudioService.PlaybackState.Stopped;
        holder.indicator.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
        // INVISIBLE rather than GONE keeps the icon's space, so the text does not shift as the
        // marker moves between rows.
        holder.indicator.setVisibility(marked ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }
}
