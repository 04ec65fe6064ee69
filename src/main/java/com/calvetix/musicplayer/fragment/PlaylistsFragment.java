/*
 * Lists the device's playlists and lets the user open, rename, delete or shuffle one. A tap shows
 * that playlist's songs in place of this screen. A long press stores the row in selectedPosition
 * and opens PlaylistOptionsDialog with this fragment as its listener. renamePlaylist,
 * deletePlaylist, shuffleAndPlaySongs and loadPlaylistSongs all read playlists at
 * selectedPosition, so each acts on the row of the latest long press, or on row 0 if there has
 * been none. loadPlaylists refills the playlists list, and showLoading and hideLoading switch the
 * screen between the loading view, the empty message and the list.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetix.musicplayer.adapter.PlaylistAdapter;
import com.calvetix.musicplayer.listener.RecyclerItemTouchListener;
import com.calvetix.musicplayer.model.Playlist;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.DialogHelper;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.ToastUtils;
import com.nu.musicfm.ofline.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsFragment extends BaseListFragment {

    private RecyclerView playlistsView;
    private PlaylistAdapter playlistsAdapter;

    private List<Playlist> playlists;
    private TextView emptyText;
    private View loadingLayout;
    /**
     * Row of the most recent long press. It starts at 0 and is the index every option callback
     * uses into playlists.
     */
    private int selectedPosition;

    public static PlaylistsFragment newInstance() {
        return new PlaylistsFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlists, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setupViews(View view) {
        playlists = new ArrayList<>();
        // The adapter is built over the playlists list, which later code clears, refills or
        // removes from in place, so notifyDataSetChanged is enough to redraw it.
        playlistsAdapter = new PlaylistAdapter(getActivity(), playlists, 1, null);

        playlistsView = view.findViewById(R.id.recycler_view);
        playlistsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlistsView.setAdapter(playlistsAdapter);
        playlistsView.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), playlistsView,
                new RecyclerItemTouchListener.OnPlaylistItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap uses the tapped position directly and leaves selectedPosition as it is.
                openPlaylist(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Stored before the dialog opens so that whichever option the dialog calls back
                // acts on this row.
                selectedPosition = position;
                PlaylistOptionsDialog.newInstance(true, PlaylistsFragment.this)
                        .show(getActivity().getSupportFragmentManager(), null);
            }
        }));
        emptyText = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    @Override
    protected void shuffleAndPlaySongs() {
        // Shuffles and plays the songs in items for the selected playlist.
        MediaQueries.shuffleAndPlay(getActivity(), items,
                playlists.get(selectedPosition).getId(), AppConstants.LIST_TYPE_PLAYLIST);
    }

    @Override
    protected void loadPlaylistSongs() {
        // items comes from the base class; clearing it first keeps songs of an earlier selected
        // playlist from piling up with this one's.
        items.clear();
        items.addAll(MediaQueries.getPlaylistSongs(getActivity(),
                playlists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        playlistsView.setVisibility(View.GONE);
    }

    @Override
    protected void loadPlaylists() {
        // Cleared and refilled in place so the list object the adapter holds stays the same.
        playlists.clear();
        playlists.addAll(MediaQueries.getPlaylists(getActivity()));
    }

    @Override
    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);

        // With no playlists only the message is shown, and the list keeps the visibility it had,
        // which is GONE after showLoading.
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            playlistsView.setVisibility(View.VISIBLE);
            // The adapter is told of the new contents only on this path, when there is something
            // to draw.
            playlistsAdapter.notifyDataSetChanged();
        }
    }

    private void openPlaylist(int position) {
        long playlistId = playlists.get(position).getId();
        String playlistName = playlists.get(position).getName();

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content_layout, PlaylistSongsFragment.newInstance(playlistId, playlistName));
        // Adding the swap to the back stack lets Back return to this list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void renamePlaylist() {
        DialogHelper.showEditDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty),
                new DialogHelper.InputCallback() {
                    @Override
                    public void onInput(String newName) {
                        int rows = MediaQueries.renamePlaylist(getActivity(),
                                playlists.get(selectedPosition).getId(), newName);
                        // The in-memory name changes only after the store reports at least one
                        // changed row, so a failed rename leaves the row showing the old name.
                        if (rows > 0) {
                            playlists.get(selectedPosition).setName(newName);
                            playlistsAdapter.notifyDataSetChanged();
                            ToastUtils.show(getActivity(), getString(R.string.msg_rename_playlist_success),
                                    Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.show(getActivity(), getString(R.string.msg_rename_playlist_failed),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    @Override
    public void deletePlaylist() {
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete), getString(R.string.msg_confirm_delete_playlist),
                new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        int rows = MediaQueries.deletePlaylist(getActivity(),
                                playlists.get(selectedPosition).getId());
                        // The in-memory entry is dropped only when the delete reports rows > 0.
                        // With 0 rows the list is unchanged and only the failure toast shows.
                        if (rows > 0) {
                            // Removing by index shifts every later row up, so the whole list is
                            // redrawn rather than one item.
                            playlists.remove(selectedPosition);
                            playlistsAdapter.notifyDataSetChanged();
                            ToastUtils.show(getActivity(), getString(R.string.msg_delete_playlist_success),
                                    Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.show(getActivity(), getString(R.string.msg_delete_playlist_failed),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                });
    }
}
