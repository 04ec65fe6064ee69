/*
 * Hosts six tab pages in a ViewPager whose child fragments are made by HomePagerAdapter in PAGE_
 * order and found again by the tag FragmentPagerAdapter gives them. Selecting a tab swaps the
 * toolbar menu and reloads that tab's data. Menu clicks and the public highlight, refresh and
 * update calls are forwarded to whichever SongListFragment pages exist. The pager keeps all pages
 * alive, so each forward reaches every song list the pager has made.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.model.Song;
import com.nu.musicfm.ofline.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a toolbar over the tabs Songs, Playlists, Albums, Artists, Favourites and
 * History. The toolbar's menu belongs to the song list tabs and goes to the one shown.
 */
public class HomeFragment extends Fragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Page indices; getItem, PAGE_TITLES and the tag lookup all rely on this order.
     */
    private static final int PAGE_SONGS = 0;
    private static final int PAGE_PLAYLISTS = 1;
    private static final int PAGE_ALBUMS = 2;
    private static final int PAGE_ARTISTS = 3;
    private static final int PAGE_FAVORITES = 4;
    private static final int PAGE_HISTORY = 5;
    private static final int[] PAGE_TITLES = {R.string.lists_tab_songs, R.string.lists_tab_playlists,
            R.string.lists_tab_albums, R.string.lists_tab_artists, R.string.lists_tab_favorites,
            R.string.lists_tab_history};
    /**
     * The tabs that are SongListFragment pages; songLists() visits only these.
     */
    private static final int[] SONG_LIST_PAGES = {PAGE_SONGS, PAGE_FAVORITES, PAGE_HISTORY};

    private Toolbar toolbar;
    private ViewPager pager;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        view.findViewById(R.id.btn_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });
        toolbar.setOnMenuItemClickListener(this);

        pager = view.findViewById(R.id.home_pager);
        // Every tab stays created, so the playing song can be marked in all song lists.
        pager.setOffscreenPageLimit(PAGE_TITLES.length - 1);
        // Child fragment manager, as the pages are nested in this fragment; findPage searches the
        // same manager.
        pager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showMenuFor(position);
                // Liking, playing and the song actions change these lists after they were created,
                // so they reload when shown.
                Fragment page = findPage(position);
                // Favourites and History reload their songs, Playlists, Albums and Artists reload
                // their rows, and the Songs tab is not reloaded here.
                if (position == PAGE_FAVORITES || position == PAGE_HISTORY) {
                    ((SongListFragment) page).loadSongs();
                } else if (page instanceof BaseListFragment) {
                    ((BaseListFragment) page).loadList();
                }
            }
        });
        // onPageSelected is not called for the page shown first, so its menu is set here.
        showMenuFor(pager.getCurrentItem());
    }

    private void showMenuFor(int position) {
        // Cleared each time, otherwise inflating adds the song list items again on top of the old
        // ones; other tabs end with an empty menu.
        toolbar.getMenu().clear();
        if (isSongList(position)) {
            toolbar.inflateMenu(R.menu.menu_song_list);
            // Of the song lists, only History shows delete.
            toolbar.getMenu().findItem(R.id.action_delete).setVisible(position == PAGE_HISTORY);
        }
    }

    /**
     * Must agree with SONG_LIST_PAGES, which lists the same three tabs.
     */
    private static boolean isSongList(int position) {
        return position == PAGE_SONGS || position == PAGE_FAVORITES || position == PAGE_HISTORY;
    }

    /** Passes the toolbar's menu clicks to the song list shown. */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Fragment page = findPage(pager.getCurrentItem());
        // False when the shown tab is not a song list, so the click counts as unhandled.
        return page instanceof SongListFragment && ((SongListFragment) page).onMenuItemClick(item);
    }

    /**
     * Each of these goes to every song list the pager has made; ones not made yet are skipped by
     * songLists().
     */
    public void highlightPlaying() {
        for (SongListFragment songList : songLists()) songList.highlightPlaying();
    }

    public void refreshPlaying() {
        for (SongListFragment songList : songLists()) songList.refreshPlaying();
    }

    /** The song is gone (deleted): it leaves every song list. */
    public void updateSong(Song song) {
        for (SongListFragment songList : songLists()) songList.removeSong(song);
    }

    private List<SongListFragment> songLists() {
        List<SongListFragment> songLists = new ArrayList<>();
        // Pages the pager has not yet created are not found and are left out.
        for (int position : SONG_LIST_PAGES) {
            Fragment page = findPage(position);
            if (page instanceof SongListFragment) songLists.add((SongListFragment) page);
        }
        return songLists;
    }

    /** The page at position, or null before the pager has created it; tagged by FragmentPagerAdapter. */
    private Fragment findPage(int position) {
        // The tag is android:switcher:, the pager id and the position joined by colons; position 4
        // is found by the tag ending in :4.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_pager + ":" + position);
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when no fragment with this page's tag exists yet; position 5 and
            // anything else fall to History.
            switch (position) {
                case PAGE_SONGS:
                    return SongListFragment.newInstance(AppConstants.LIST_TYPE_ALL,
                            getString(R.string.lists_tab_songs), AppConstants.ID_ALL);
                case PAGE_PLAYLISTS:
                    return PlaylistsFragment.newInstance();
                case PAGE_ALBUMS:
                    return AlbumsArtistsFragment.newInstance(AppConstants.LIST_TYPE_ALBUM);
                case PAGE_ARTISTS:
                    return AlbumsArtistsFragment.newInstance(AppConstants.LIST_TYPE_ARTIST);
                case PAGE_FAVORITES:
                    return SongListFragment.newInstance(AppConstants.LIST_TYPE_FAVORITES,
                            getString(R.string.lists_tab_favorites), AppConstants.ID_FAVORITES);
                default:
                    return SongListFragment.newInstance(AppConstants.LIST_TYPE_HISTORY,
                            getString(R.string.lists_tab_history), AppConstants.ID_HISTORY);
            }
        }

        @Override
        public int getCount() {
            // Six pages, one per title.
            return PAGE_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from PAGE_TITLES by the same index as getItem.
            return getString(PAGE_TITLES[position]);
        }
    }
}
