/*
 * Mirrors the upcoming part of PlaybackState into two parallel lists: songs for the adapter and
 * indices for their queue positions. refresh rebuilds both when the view is created and after a
 * row is played. A tap maps the row back to its queue index, points PlaybackState at it, starts
 * playback through PlaybackController and then refreshes. refresh returns at once while no adapter
 * exists, so it can be called at any point in the fragment's life.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvetix.musicplayer.adapter.SongAdapter;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackController;
import com.nu.musicfm.ofline.R;

import java.util.ArrayList;
import java.util.List;

/**
 * First page of the player: the songs still to come, in the order they will play. With shuffle
 * on that is PlaybackState.playOrder, otherwise the queue after the current song.
 */
public class PlayQueueFragment extends Fragment {
    /**
     * Row i of this list is the queue song at indices.get(i); it is cleared and refilled in place
     * because the adapter was built with this instance.
     */
    private final List<Song> songs = new ArrayList<>();
    /** Queue index of each row of songs. */
    private final List<Integer> indices = new ArrayList<>();
    private SongAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_queue, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SongAdapter(getActivity(), songs, true, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The adapter position is a row number, so it is turned into a queue index before
                // playing.
                playAt(indices.get(position));
            }
        });
        RecyclerView list = view.findViewById(R.id.rv_play_queue);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    public void refresh() {
        if (adapter == null) {
            return;
        }
        indices.clear();
        if (PlaybackState.shuffle) {
            indices.addAll(PlaybackState.playOrder);
        } else {
            // With currentPosition 2 and a queue of 5 this adds 3 and 4; with currentPosition -1
            // it adds the whole queue, and on the last song it adds nothing.
            for (int i = PlaybackState.currentPosition + 1; i < PlaybackState.queue.size(); i++) {
                indices.add(i);
            }
        }
        songs.clear();
        for (int index : indices) {
            // Built from indices in the same order, which keeps each row paired with its queue
            // index.
            songs.add(PlaybackState.queue.get(index));
        }
        adapter.notifyDataSetChanged();
    }

    private void playAt(int index) {
        PlaybackState.currentPosition = index;
        PlaybackState.currentSongId = PlaybackState.queue.get(index).getId();
        PlaybackState.paused = false;
        // The cast makes this remove the element equal to index rather than the element at that
        // position; for example, playing index 3 drops the value 3 wherever it sits in playOrder.
        PlaybackState.playOrder.remove((Integer) index);
        PlaybackController.play(getActivity());
        // Rebuilt after the state change, so the song just started leaves the upcoming list.
        refresh();
    }
}
