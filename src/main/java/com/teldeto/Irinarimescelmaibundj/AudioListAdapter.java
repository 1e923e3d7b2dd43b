/*
 * Binds a Playlist to RecyclerView rows. It reads size, items, the current index and playbackState
 * directly from the Playlist object, which AudioService writes, so rows only change after
 * setPlaylist or a notify call on this adapter. Click and context-menu listeners are attached once
 * per holder in onCreateViewHolder. They read the holder's adapter position when the event fires,
 * so they report where the row is at that moment rather than where it was first bound.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a Playlist: title (the url when empty), description (hidden when empty) and, on the
 * current track, an icon for the playback state. Clicks and context menus go to the listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    /** Adds the context-menu items for the row; the adapter adds none itself. */
    public interface OnTrackContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Both listeners are called without a null check, so callers must pass non-null ones.
     */
    private final OnTrackSelectedListener onSelected;
    private final OnTrackContextMenuListener onMenu;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener onSelected,
            OnTrackContextMenuListener onMenu, Playlist playlist, int rowLayoutResId) {
        this.onSelected = onSelected;
        this.onMenu = onMenu;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Replaces the playlist (null shows no rows) and redraws. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayoutResId, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position can be RecyclerView.NO_POSITION (-1) while the row is being removed
                // or before layout, so the listener must accept -1.
                onSelected.onTrackSelected(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Here too the position can be NO_POSITION, and the listener then receives -1.
                onMenu.buildTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // When there is no item, nothing is bound to the holder.
            return;
        }
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.url : item.title);
        boolean hasDescription = !TextUtils.isEmpty(item.description);
        // The text is cleared as well as hidden because holders are reused, and a hidden view
        // could otherwise keep another row's description.
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Both branches set the indicator's visibility because a reused holder may come from the
        // row that was current. INVISIBLE rather than GONE keeps the icon's space, so titles stay
        // aligned.
        if (playlist.isCurrentIndex(position)) {
            AudioService.PlayerState state = playlist.playbackState;
            int icon;
            // Preparing shows the same icon as Playing, so a track that is still loading already
            // looks started.
            if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                icon = android.R.drawable.ic_media_play;
            } else if (state == AudioService.PlayerState.Paused) {
                icon = android.R.drawable.ic_media_pause;
            } else {
                icon = android.R.drawable.presence_invisible; // neutral marker while stopped
            }
            holder.indicator.setImageResource(icon);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks the three views up once per row by the row_indicator, row_title and row_description
     * ids. The layout passed as rowLayoutResId must contain all three.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView indicator;
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            indicator = (ImageView) view.findViewById(R.id.row_indicator);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
        }
    }
}
