package com.calvetix.musicplayer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of song collections (playlists, albums, artists) loaded off the main thread, with the
 * options dialog's play, play next and add to queue acting on the songs of the row picked last.
 */
public abstract class BaseListFragment extends Fragment
        implements PlaylistOptionsDialog.PlaylistOptionsListener {

    /** The songs of the row picked last, filled by loadPlaylistSongs. */
    protected final List<Song> items = new ArrayList<>();

    protected abstract void setupViews(View view);

    protected abstract void showLoading();

    /** Runs on a worker thread. */
    protected abstract void loadPlaylists();

    protected abstract void hideLoading();

    /** Runs on a worker thread. */
    protected abstract void loadPlaylistSongs();

    /** Shuffles and plays items. */
    protected abstract void shuffleAndPlaySongs();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views come first, because showLoading and hideLoading use what setupViews looks up.
        setupViews(view);
        loadList();
    }

    /** Loads the rows again; HomeFragment calls it each time the tab is shown. */
    public void loadList() {
        // Runs on the main thread before the work starts.
        showLoading();
        runInBackground(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread only after loadPlaylists has returned.
                hideLoading();
            }
        });
    }

    @Override
    public void playPlaylist() {
        // The songs are loaded on a worker thread. Playback starts on the main thread once they
        // are in items.
        loadSongsThen(new Runnable() {
            @Override
            public void run() {
                shuffleAndPlaySongs();
            }
        });
    }

    @Override
    public void playPlaylistNext() {
        loadSongsThen(new Runnable() {
            @Override
            public void run() {
                MediaQueries.playNext(getActivity(), items);
            }
        });
    }

    @Override
    public void addPlaylistToQueue() {
        loadSongsThen(new Runnable() {
            @Override
            public void run() {
                MediaQueries.addToQueue(getActivity(), items);
            }
        });
    }

    /** Does nothing here; lists whose rows can be renamed override it. */
    @Override
    public void renamePlaylist() {
    }

    /** Does nothing here; lists whose rows can be deleted override it. */
    @Override
    public void deletePlaylist() {
    }

    /**
     * then runs on the main thread only after loadPlaylistSongs has returned.
     */
    private void loadSongsThen(Runnable then) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                loadPlaylistSongs();
            }
        }, then);
    }

    /** Runs work on a worker thread, then done on the main thread. */
    private static void runInBackground(final Runnable work, final Runnable done) {
        // The thread pool lets loads run side by side instead of waiting behind other AsyncTasks
        // on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                work.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
