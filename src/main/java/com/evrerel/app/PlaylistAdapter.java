package com.evrerel.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's list, one row per track from the screen's row layout:
 * the title, and on the current row whether it plays or is paused. A tap on a row reaches the
 * screen's ItemClickListener; a long press builds the row's context menu from the row actions
 * that apply to it and the screen's own entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Context-menu groups of the row actions; the screens' onContextItemSelected handles each.
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The row's track, null outside the list. */
    public AudioItem getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);

        AudioService.PlaybackState state = getRowState(position);
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setContentDescription(holder.state.getContext().getString(R.string.audio_row_playing));
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setContentDescription(holder.state.getContext().getString(R.string.audio_row_paused));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * The player's state on this row: the playlist's player state on its current row, null on
     * every other row.
     */
    private AudioService.PlaybackState getRowState(int position) {
        if (playlist != null && playlist.isCurrentIndex(position)) {
            return playlist.playerState;
        }
        return null;
    }

    /**
     * Adds the row actions that apply to the row: play, or pause or resume on the current row,
     * which also offers stop and (but for a live stream) restart. A file on a server offers, by
     * its state in the shared download cache: cancel while it is queued or downloading, delete the
     * downloaded copy once it is there, else download and play, and download.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);

        if (playlist.isSelectable(position)) {
            AudioService.PlaybackState state = getRowState(position);
            boolean active = (state == AudioService.PlaybackState.Playing
                    || state == AudioService.PlaybackState.Preparing
                    || state == AudioService.PlaybackState.Paused);

            if (state == AudioService.PlaybackState.Paused) {
                menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
            } else if (active) {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            }

            if (active) {
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                if (item.sourceMode == null || !item.sourceMode.isLiveStream()) {
                    menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
                }
            }
        }

        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            CacheItem.CacheState cacheState = (cache != null ? cache.getStatus(item.url) : null);

            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cache != null && cache.isDownloaded(item.url)) {
                menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (playlist != null && playlist.isValidIndex(position)) {
                addRowActions(menu, position);
            }
            menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
