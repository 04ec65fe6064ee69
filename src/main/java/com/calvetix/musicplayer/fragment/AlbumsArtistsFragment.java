/*
 * Fills BaseListFragment's loading cycle with albums or artists from MediaQueries: setupViews
 * builds the views, showLoading hides all but the spinner, loadPlaylists refills groups on a
 * worker thread and hideLoading shows the list or the empty message on the main thread. A long
 * press records the row and opens PlaylistOptionsDialog; its play choices come back to
 * BaseListFragment, which loads that row's songs into items through loadPlaylistSongs and then
 * plays or queues them.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvetix.musicplayer.adapter.PlaylistAdapter;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.listener.RecyclerItemTouchListener;
import com.calvetix.musicplayer.model.Album;
import com.calvetix.musicplayer.model.Artist;
import com.nu.musicfm.ofline.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Albums tab (list type LIST_TYPE_ALBUM) or the Artists tab (LIST_TYPE_ARTIST): a tap opens
 * the album's or artist's songs, a long press shows play options for them.
 */
public class AlbumsArtistsFragment extends BaseListFragment {
    /**
     * Argument key for the list type, read back in onCreate.
     */
    private static final String ARG_LIST_TYPE = "list_type";

    private int listType;
    private boolean albums;
    /** Albums or Artists, depending on listType. */
    private List<Object> groups;
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private TextView emptyText;
    private View loadingLayout;
    /** Row of the last long press; the option callbacks work on it. */
    private int selectedPosition;

    public static AlbumsArtistsFragment newInstance(int listType) {
        AlbumsArtistsFragment fragment = new AlbumsArtistsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LIST_TYPE, listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listType = getArguments().getInt(ARG_LIST_TYPE);
        // Any list type other than LIST_TYPE_ALBUM is treated as artists.
        albums = listType == AppConstants.LIST_TYPE_ALBUM;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlists, container, false);
    }

    @Override
    protected void setupViews(View view) {
        groups = new ArrayList<>();
        // The adapter shares groups itself, so refilling groups and then calling
        // notifyDataSetChanged updates the rows; its own click listener is null because taps come
        // through the touch listener below.
        adapter = new PlaylistAdapter(getActivity(), groups,
                albums ? PlaylistAdapter.KIND_ALBUM : PlaylistAdapter.KIND_ARTIST, null);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), recyclerView,
                new RecyclerItemTouchListener.OnPlaylistItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        openSongs(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // Stored before the dialog opens because the option callbacks arrive later
                        // and take the row from here.
                        selectedPosition = position;
                        PlaylistOptionsDialog.newInstance(false, AlbumsArtistsFragment.this)
                                .show(getActivity().getSupportFragmentManager(), null);
                    }
                }));
        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadPlaylists() {
        // Runs on a worker thread; groups is cleared and refilled in place so the adapter keeps
        // the same list.
        groups.clear();
        groups.addAll(albums ? MediaQueries.getAlbums(getActivity()) : MediaQueries.getArtists(getActivity()));
    }

    @Override
    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        // The list stays hidden from showLoading when nothing was found; otherwise the empty
        // message stays hidden and the rows are refreshed.
        if (groups.isEmpty()) {
            emptyText.setText(albums ? R.string.lists_no_albums : R.string.lists_no_artists);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void loadPlaylistSongs() {
        // The row's id is appended to SongListFragment's album or artist filter to form the
        // query's where clause.
        String filter = albums ? SongListFragment.ALBUM_FILTER : SongListFragment.ARTIST_FILTER;
        // items is replaced, not added to, so each option acts on the latest row's songs only.
        items.clear();
        items.addAll(MediaQueries.getSongsWhere(getActivity(), filter + idAt(selectedPosition)));
    }

    @Override
    protected void shuffleAndPlaySongs() {
        // Runs on the main thread after loadPlaylistSongs, so items already holds the row's songs.
        MediaQueries.shuffleAndPlay(getActivity(), items, idAt(selectedPosition), listType);
    }

    private void openSongs(int position) {
        // Replaces the whole content area with the row's songs; the back stack entry brings the
        // tabs back on Back.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, PlaylistSongsFragment.newInstance(idAt(position), nameAt(position), listType))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Casts by the albums flag, so groups must hold only Album or only Artist; position must be in
     * range.
     */
    private long idAt(int position) {
        Object group = groups.get(position);
        return albums ? ((Album) group).getId() : ((Artist) group).getId();
    }

    private String nameAt(int position) {
        Object group = groups.get(position);
        return albums ? ((Album) group).getName() : ((Artist) group).getName();
    }
}
