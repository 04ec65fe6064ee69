/*
 * Binds playlists, albums or artists to two-line rows, reading each item as the type that kind
 * names. RecyclerView inflates item_playlist_row into a RowViewHolder, which looks up its two text
 * views once, and onBindViewHolder fills them on every bind. The list passed in is kept as the
 * same object, so a caller that changes it must then notify the adapter.
 */
package com.calvetix.musicplayer.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.model.Album;
import com.calvetix.musicplayer.model.Artist;
import com.calvetix.musicplayer.model.Playlist;
import com.nu.musicfm.ofline.R;

import java.util.List;

/**
 * Two-line rows for playlists (name, song count), albums (name, artist) or artists (name, track
 * count); kind says which of the three the list holds.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowViewHolder> {
    /**
     * Values for kind; any value other than KIND_ALBUM or KIND_ARTIST is bound as a playlist.
     */
    public static final int KIND_PLAYLIST = 1;
    public static final int KIND_ALBUM = 2;
    public static final int KIND_ARTIST = 3;

    private final Activity activity;
    private final List<?> items;
    private final int kind;
    private final ItemClickListener itemClickListener;

    /**
     * itemClickListener may be null: the list fragments take taps through a
     * RecyclerItemTouchListener instead.
     */
    public PlaylistAdapter(Activity activity, List<?> items, int kind, ItemClickListener itemClickListener) {
        this.activity = activity;
        this.items = items;
        this.kind = kind;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(activity)
                .inflate(R.layout.item_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RowViewHolder holder, int position) {
        // Every item must be of the class that kind stands for, or the cast below throws
        // ClassCastException.
        Object item = items.get(position);
        switch (kind) {
            case KIND_ALBUM:
                holder.name.setText(((Album) item).getName());
                holder.info.setText(((Album) item).getArtist());
                break;
            case KIND_ARTIST:
                holder.name.setText(((Artist) item).getName());
                holder.info.setText(songCount(((Artist) item).getNumberOfTracks()));
                break;
            default:
                holder.name.setText(((Playlist) item).getName());
                holder.info.setText(songCount(((Playlist) item).getCount()));
                break;
        }
        // The listener is only attached when one was given; a fresh one replaces the holder's old
        // one on each bind.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not bind time, so a row that moved since
                    // binding still reports where it is now.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * The count both picks the plural form and fills it, so in English 1 gives the singular string
     * with 1 in it and 5 the plural one with 5.
     */
    private String songCount(int count) {
        return activity.getResources().getQuantityString(R.plurals.lists_song_count, count, count);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        final TextView name, info;

        RowViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.text_name);
            info = view.findViewById(R.id.text_info);
        }
    }
}
