package com.calvetix.musicplayer.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.model.Song;
import com.nu.musicfm.ofline.R;

import java.util.List;

/**
 * Song rows (title, artist, menu button) over the caller's list. The playing song, matched by
 * PlaybackState.currentSongId, has its title in the accent colour. Grid cells are the default
 * (list rows in the player); setLayoutMode switches.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    /**
     * Taps on a row's menu button, reported by adapter position.
     */
    public interface SongItemClickListener {
        void onMenuClick(int position);
    }

    private final Activity activity;
    private final List<Song> songs;
    private final boolean inPlayer;
    private final ItemClickListener itemClickListener;
    /**
     * Set after construction; while it is null the menu button stays hidden.
     */
    private SongItemClickListener menuClickListener;
    /**
     * Read only in onCreateViewHolder, so a change reaches only holders created afterwards.
     * Holders that already exist keep their layout.
     */
    private boolean listMode;

    public SongAdapter(Activity activity, List<Song> songs, ItemClickListener itemClickListener) {
        this(activity, songs, false, itemClickListener);
    }

    /** In the player (inPlayer true) rows are list rows with both lines white, over the player's background. */
    public SongAdapter(Activity activity, List<Song> songs, boolean inPlayer, ItemClickListener itemClickListener) {
        this.activity = activity;
        this.songs = songs;
        this.inPlayer = inPlayer;
        this.itemClickListener = itemClickListener;
        // The player's list always starts with list rows.
        this.listMode = inPlayer;
    }

    /** Without a menu listener the rows show no menu button. */
    public void setOnMenuClickListener(SongItemClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    /** True: list rows; false: grid cells. */
    public void setLayoutMode(boolean listMode) {
        this.listMode = listMode;
    }

    /**
     * Called with the row of the song that has just become current. Every row is redrawn, since
     * the previously marked one may have moved (sorting, reloading) since it was marked.
     */
    public void setPlayingPosition(int position) {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is picked once per holder, when it is created, not on each bind.
        View view = LayoutInflater.from(activity)
                .inflate(listMode ? R.layout.item_song : R.layout.item_song_grid, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SongViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());
        // The colour is set on every bind and in both cases. Holders are recycled and would
        // otherwise keep the accent from an earlier song.
        holder.title.setTextColor(ContextCompat.getColor(activity,
                song.getId() == PlaybackState.currentSongId ? R.color.accent : R.color.white));
        // Outside the player the artist colour is left as the layout sets it.
        if (inPlayer) {
            holder.artist.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens so it still matches the row after the
                // list changes.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Visibility is set on every bind because holders are recycled. The handler is attached
        // even when the button is GONE, and a GONE view gets no taps.
        holder.menu.setVisibility(menuClickListener == null ? View.GONE : View.VISIBLE);
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuClickListener.onMenuClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongViewHolder extends RecyclerView.ViewHolder {
        final TextView title, artist, menu;

        SongViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.text_title);
            artist = view.findViewById(R.id.text_artist);
            menu = view.findViewById(R.id.btn_menu);
        }
    }
}
