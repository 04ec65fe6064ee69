/*
 * Loads every song once in onCreate and filters that list in memory on each text change, refilling
 * results in place and notifying the adapter. A tap replaces PlaybackState.queue with the current
 * results, points the state at the tapped row, resets the play order and starts playback through
 * PlaybackController. The first search runs only after the adapter exists, because search notifies
 * it. An empty query matches every song, since every string contains the empty string.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvetix.musicplayer.adapter.SongAdapter;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackController;
import com.nu.musicfm.ofline.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds songs whose title or artist holds the typed text, ignoring case; a tap plays the song with
 * the results as the queue.
 */
public class SearchFragment extends Fragment implements ItemClickListener {
    /**
     * Filled once per fragment instance, so songs added to the device later appear only in a new
     * SearchFragment.
     */
    private List<Song> allSongs;
    /**
     * Kept as one instance because the adapter was built with it; it is also the source of the new
     * queue on a tap.
     */
    private final List<Song> results = new ArrayList<>();
    private SongAdapter adapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allSongs = MediaQueries.getSongsWhere(getActivity(), null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SongAdapter(getActivity(), results, this);
        adapter.setLayoutMode(true);
        RecyclerView resultsView = view.findViewById(R.id.rv_search_results);
        resultsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsView.setAdapter(adapter);

        EditText searchText = view.findViewById(R.id.edit_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        // Fills the list straight away: every song for an empty field, or the matches for any text
        // already in it.
        search(searchText.getText().toString());
    }

    private void search(String text) {
        // Both the query and each field are lower-cased with the default locale, so "BEAT" matches
        // a title "Beat It".
        String query = text.toLowerCase(Locale.getDefault());
        results.clear();
        for (Song song : allSongs) {
            if (song.getTitle().toLowerCase(Locale.getDefault()).contains(query)
                    || song.getArtist().toLowerCase(Locale.getDefault()).contains(query)) {
                results.add(song);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        PlaybackState.queue.clear();
        // The queue receives the results' elements, so a later search that clears results leaves
        // the queue as it is.
        PlaybackState.queue.addAll(results);
        // After the copy, a row's position in results is also its index in the queue.
        PlaybackState.currentPosition = position;
        PlaybackState.currentSongId = results.get(position).getId();
        PlaybackState.listType = AppConstants.LIST_TYPE_ALL;
        PlaybackState.listId = AppConstants.ID_ALL;
        PlaybackState.paused = false;
        // Called only after the queue and position have been replaced.
        PlaybackState.resetPlayOrder();
        PlaybackController.play(getActivity());
        // Marks the tapped row as the one playing.
        adapter.setPlayingPosition(position);
    }
}
