package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvetix.musicplayer.data.AppConstants;
import com.nu.musicfm.ofline.R;

/**
 * The songs of one playlist, album or artist under a toolbar with its name. The song list is a
 * child fragment in layout_list_song, where MainActivity looks for it.
 */
public class PlaylistSongsFragment extends Fragment {
    private static final String ARG_LIST_ID = "list_id";
    private static final String ARG_NAME = "name";
    private static final String ARG_LIST_TYPE = "list_type";

    public static PlaylistSongsFragment newInstance(long playlistId, String name) {
        // A plain playlist; albums and artists use the three-argument form.
        return newInstance(playlistId, name, AppConstants.LIST_TYPE_PLAYLIST);
    }

    /** listType is LIST_TYPE_PLAYLIST, LIST_TYPE_ALBUM or LIST_TYPE_ARTIST; listId the matching id. */
    public static PlaylistSongsFragment newInstance(long listId, String name, int listType) {
        PlaylistSongsFragment fragment = new PlaylistSongsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LIST_ID, listId);
        args.putString(ARG_NAME, name);
        args.putInt(ARG_LIST_TYPE, listType);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist_songs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String name = args.getString(ARG_NAME);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the activity's back stack, which holds this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Song list menu; its clicks go to the child list below.
        toolbar.inflateMenu(R.menu.menu_song_list);

        // The list survives a return from the back stack, so it is only created the first time.
        SongListFragment songList = (SongListFragment) getChildFragmentManager()
                .findFragmentById(R.id.layout_list_song);
        // A list restored by the child fragment manager is reused, so a second copy is never
        // added.
        if (songList == null) {
            songList = SongListFragment.newInstance(args.getInt(ARG_LIST_TYPE), name, args.getLong(ARG_LIST_ID));
            getChildFragmentManager().beginTransaction().add(R.id.layout_list_song, songList).commit();
        }
        // Set on every view creation, because the toolbar is new each time while the list may be
        // the restored one.
        toolbar.setOnMenuItemClickListener(songList);
    }
}
