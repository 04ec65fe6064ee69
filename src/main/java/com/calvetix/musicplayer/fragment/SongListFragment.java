/*
 * Shows one list of songs, picked by the arguments (all songs, artist, album, history, favorites
 * or playlist), and lets the user play and manage them. onCreate reads the arguments and
 * preferences. onViewCreated loads the layout preference and then builds the views. SongLoadTask
 * then refills the songs list that the adapter shares. A tap on a row goes to playSongAt, which
 * either resumes the current song or uses SongPrepareTask to rebuild the global PlaybackState
 * queue and start playback. A row's menu sets selectedIndex before the ActionsDialog opens, and
 * every action callback then works on songs.get(selectedIndex).
 */
package com.calvetix.musicplayer.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvetix.musicplayer.adapter.SongAdapter;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.service.PlaybackController;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.DialogHelper;
import com.calvetix.musicplayer.data.MediaQueries;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.data.ToastUtils;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.view.LoadingDialogs;
import com.calvetix.ringdroid.RingdroidEditActivity;
import com.nu.musicfm.ofline.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Three listeners are handled here: the toolbar menu, the per-song actions dialog and the playlist
 * picker; the per-song actions all depend on selectedIndex having been set by the row menu click.
 */
public class SongListFragment extends Fragment
        implements Toolbar.OnMenuItemClickListener,
        ActionsDialog.ActionsListener, PlaylistPickerDialog.PlaylistPickerListener {
	public static final String MUSIC_LIST_KEY = "music_list";
	/**
	 * These are prefixes: the list id is appended to form a selection such as "album_id = 42",
	 * which is passed to MediaQueries.getSongsWhere.
	 */
	public static final String ALBUM_FILTER = "album_id = ";
	public static final String ARTIST_FILTER = "artist_id = ";

	/**
	 * The one list object shared with the adapter; after initViews creates it, it is only cleared,
	 * refilled, sorted or edited in place, so the fragment and every adapter built over it see the
	 * same data.
	 */
	private List<Song> songs;
	private View emptyView;
	private View loadingView;
	private RecyclerView songRecycler;
	private RecyclerView.LayoutManager layoutManager;
	private SongAdapter adapter;
	private SharedPreferences preferences;

	/**
	 * listType, chosen by the caller, decides which query SongLoadTask runs; sourceType records
	 * the type actually loaded (unknown values fall back to all songs) and is what gets copied
	 * into PlaybackState.listType.
	 */
	public int listType = 0;
	private long listId;
	private int sourceType = 0;
	private String title;
	/**
	 * Position of the row whose menu was opened last; every ActionsDialog callback reads the song
	 * at this index.
	 */
	private int selectedIndex = 0;
	/**
	 * True selects a vertical list and false a grid; the value is read from the "pref_is_grid"
	 * preference.
	 */
	private boolean listMode = false;
	private int columnCount;

	/**
	 * The arguments go under the keys that onCreate reads back; for example,
	 * newInstance(LIST_TYPE_ALBUM, title, 42) gives a fragment that loads album 42.
	 */
	public static SongListFragment newInstance(int type, String title, long listId) {
		SongListFragment fragment = new SongListFragment();

		Bundle args = new Bundle();
		args.putInt(MUSIC_LIST_KEY, type);
		args.putString("title", title);
		args.putLong("song_list_id", listId);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (getArguments() != null) {
            title = getArguments().getString("title");
			listId = getArguments().getLong("song_list_id");
			listType = getArguments().getInt(MUSIC_LIST_KEY);
		}
		preferences = AppUtils.getPreferences(getActivity());
		// The global shuffle flag is restored from preferences each time this fragment is created.
		PlaybackState.shuffle = preferences.getBoolean("pref_shuffle", false);
		// The column count from resources becomes the grid's span count when setListMode switches
		// to a grid.
		columnCount = getResources().getInteger(R.integer.num_of_cols);
    }

    @Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_musics, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// loadGridPref has to run first, because initViews picks the layout manager and the
		// adapter's layout mode from listMode.
		loadGridPref();
		initViews(view);
	}

    private void loadGridPref() {
        listMode = preferences.getBoolean("pref_is_grid", false);
    }

	public String getTitle() {
		return title;
	}

	/**
	 * Each call starts a new background load on the thread pool; onPostExecute then replaces the
	 * contents of songs.
	 */
	public void loadSongs() {
		new SongLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Songs are matched by id, so an edited copy replaces the stale entry; only the first match is
	 * updated, and nothing happens when the id is absent.
	 */
	public void replaceSong(Song song) {
		for (int i = 0; i < songs.size(); i++) {
			if (song.getId() == songs.get(i).getId()) {
				songs.set(i, song);
				adapter.notifyItemChanged(i);
				break;
			}
		}
	}
	/**
	 * List.remove(Object) removes the first element that Song.equals matches, and then the whole
	 * list is redrawn.
	 */
	public void removeSong(Song song) {
		songs.remove(song);
		adapter.notifyDataSetChanged();
	}
	/**
	 * When the playing song's id is found, the adapter is given its position and the method
	 * returns; only when the song is not in this list is the whole list redrawn. highlightPlaying
	 * runs the same search but does nothing when the song is absent.
	 */
	public void refreshPlaying() {
		for (int i = 0; i < songs.size(); i++) {
			if (songs.get(i).getId() == PlaybackState.currentSongId) {
				adapter.setPlayingPosition(i);
				return;
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void highlightPlaying() {
		for (int i = 0; i < songs.size(); i++) {
			if (songs.get(i).getId() == PlaybackState.currentSongId) {
				adapter.setPlayingPosition(i);
				break;
			}
		}
	}

	/**
	 * The sort keys are copied into the static Song fields just before Collections.sort, which
	 * orders the songs by Song's natural ordering in place.
	 */
	public void sortSongs() {
		SharedPreferences prefs = AppUtils.getPreferences(getActivity());
		Song.sortBy = prefs.getInt("pref_sort_by", 0);
		Song.sortOrder = prefs.getInt("pref_sort_order", 0);
		Collections.sort(songs);
		adapter.notifyDataSetChanged();
	}

	protected void initViews(View view) {
		emptyView = view.findViewById(R.id.text_no_item);
		songRecycler = view.findViewById(R.id.rv_list_songs);

		// The list starts empty here and is handed to the adapter; SongLoadTask fills it later.
		songs = new ArrayList<>();
		setLayoutManager(listMode);
		adapter = new SongAdapter(getActivity(), songs, new ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				playSongAt(position);
			}
		});
		adapter.setLayoutMode(listMode);

		// The tapped position is stored first, because the dialog's callbacks all read
		// songs.get(selectedIndex).
		adapter.setOnMenuClickListener(new SongAdapter.SongItemClickListener() {
			@Override
			public void onMenuClick(int position) {
				selectedIndex = position;
				ActionsDialog.newInstance(songs.get(position).getTitle(), false, SongListFragment.this).show(getActivity().getSupportFragmentManager(), null);
			}
		});

		songRecycler.setAdapter(adapter);

		loadingView = view.findViewById(R.id.loading_layout);

		// Loading starts only after the adapter and loadingView are assigned, since both callbacks
		// of SongLoadTask touch those views.
		loadSongs();
	}

	/**
	 * True gives a vertical list and false a two-column grid; setListMode then replaces the grid's
	 * span with columnCount.
	 */
	private void setLayoutManager(boolean list) {
		if (list) {
			layoutManager = new LinearLayoutManager(getActivity());
		} else {
			layoutManager = new GridLayoutManager(getActivity(), 2);
		}
		songRecycler.setLayoutManager(layoutManager);
	}

	/**
	 * The mode is saved first. A fresh adapter with the same tap and menu handlers is then
	 * attached over the same songs list, with the new layout mode set on it.
	 */
	public void setListMode(boolean mode) {
		preferences.edit().putBoolean("pref_is_grid", mode).apply();
		setLayoutManager(mode);
		if (layoutManager instanceof GridLayoutManager) {
			((GridLayoutManager) layoutManager).setSpanCount(columnCount);
		}
		adapter = new SongAdapter(getActivity(), songs, new ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				playSongAt(position);
			}
		});
		adapter.setOnMenuClickListener(new SongAdapter.SongItemClickListener() {
			@Override
			public void onMenuClick(int position) {
				selectedIndex = position;
				ActionsDialog.newInstance(songs.get(position).getTitle(), false, SongListFragment.this).show(getActivity().getSupportFragmentManager(), null);
			}
		});
		adapter.setLayoutMode(mode);
		songRecycler.setAdapter(adapter);
		// listMode is read back from the preference just written, so the field ends up equal to
		// mode.
		loadGridPref();
	}

	/**
	 * The song that is currently playing cannot be deleted, and a message says so; any other song
	 * needs confirmation before deleteFile runs.
	 */
	private void confirmDelete(final Song song) {
		if (PlaybackState.currentSongId == song.getId()) {
			ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
			return;
		}

		DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete),
				getString(R.string.msg_confirm_delete_song), new DialogHelper.ConfirmCallback() {
					@Override
					public void onConfirm() {
						deleteFile(song);
					}
				});
	}

	/**
	 * When the file is deleted, the song's MediaStore row, its first queue entry and its list
	 * entry are removed, and the player is refreshed. When the file is already missing, only the
	 * MediaStore row is removed and the failure message is shown. When delete returns false,
	 * nothing changes.
	 */
	private void deleteFile(Song song) {
		File file = new File(song.getPath());
		if (file.exists()) {
			if (file.delete()) {
				AppUtils.deleteFromMediaStore(getActivity(), song.getId());
				for (int i = 0; i < PlaybackState.queue.size(); i++) {
					if (song.getId() == PlaybackState.queue.get(i).getId()) {
						PlaybackState.removeFromQueue(i);
						break;
					}
				}
				((MainActivity) getActivity()).refreshPlayer();
				songs.remove(song);
				adapter.notifyDataSetChanged();
				ToastUtils.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
			}
		} else {
			AppUtils.deleteFromMediaStore(getActivity(), song.getId());
			ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
		}
	}

	private void renameFile(final Song song) {
		DialogHelper.showEditDialog(getActivity(), getString(R.string.rename), getString(R.string.msg_song_title_empty),
				new DialogHelper.InputCallback() {
					@Override
					public void onInput(String newName) {
						String songPath = song.getPath();
						// The extension and folder come from the last "." and the last "/" in the
						// old path; for example, "/music/a/song.mp3" renamed to "new" becomes
						// "/music/a/new.mp3".
						String ext = songPath.substring(songPath.lastIndexOf("."));
						String newPath = songPath.substring(0, songPath.lastIndexOf("/")) + "/" + newName + ext;
						if (new File(songPath).renameTo(new File(newPath))) {
							song.setTitle(newName);
							song.setPath(newPath);
							// The row redrawn is selectedIndex, which the menu click set to this
							// song's position.
							adapter.notifyItemChanged(selectedIndex);
							AppUtils.updateMediaStore(getActivity(), song);

							// The renamed object replaces the queued entry with the same id, so
							// the player gets the new title and path; the player is refreshed only
							// when the song is in the queue.
							for (int i = 0; i < PlaybackState.queue.size(); i++) {
								if (song.getId() == PlaybackState.queue.get(i).getId()) {
									PlaybackState.queue.set(i, song);
									((MainActivity) getActivity()).refreshPlayer();
									break;
								}
							}

							ToastUtils.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
						} else {
							ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
						}
					}
				});
	}

	/**
	 * Shuffle is turned on and saved, the whole list is loaded into the queue, and playOrder is
	 * cleared before the controller starts with this list's id; the player panel is then expanded.
	 */
	public void shuffleAll() {
		PlaybackState.shuffle = true;
		preferences.edit().putBoolean("pref_shuffle", true).apply();
		PlaybackState.queue.clear();
		PlaybackState.queue.addAll(songs);
		PlaybackState.playOrder.clear();
		PlaybackController.startPlayback(getActivity(), listId);
		((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
	}

	private void playSongAt(int index) {
		// Indexes outside the list are ignored.
		if (index >= songs.size() || index < 0) return;

		if (songs.get(index).getId() == PlaybackState.currentSongId) {
			// Tapping the current song only resumes it when paused
			if (!PlaybackState.paused) {
				return;
			}
			// When the paused song is resumed from a different list (type or id differ), the queue
			// is rebuilt from this list around that song. For example, a song paused while playing
			// all songs, then tapped in an album list, continues in the album's queue.
			if (PlaybackState.listType != sourceType || listId != PlaybackState.listId) {
				PlaybackState.queue.clear();
				PlaybackState.queue.addAll(songs);
                PlaybackState.listId = listId;
                PlaybackState.currentPosition = index;
				PlaybackState.currentSongId = songs.get(index).getId();
				PlaybackState.listType = sourceType;
				// resetPlayOrder rebuilds the play order, and the index being resumed is then
				// taken out of it.
				PlaybackState.playOrder.clear();
				PlaybackState.resetPlayOrder();
				PlaybackState.playOrder.remove(Integer.valueOf(index));
				((MainActivity) getActivity()).refreshPlayer();

				PlaybackState.listId = listId;
				PlaybackState.listType = sourceType;

				// The list id, position and type are saved to preferences together.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("song_list_id", PlaybackState.listId);
				editor.putInt("song_pos", PlaybackState.currentPosition);
				editor.putInt("song_type", PlaybackState.listType);
				editor.apply();
			}
			PlaybackController.play(getActivity());
		} else {
			// A different song goes through SongPrepareTask, which shows a progress dialog and
			// rebuilds the queue on the main thread.
			new SongPrepareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search:
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.content_layout, SearchFragment.newInstance())
						.addToBackStack(null).commit();
				break;
			case R.id.action_shuffle_all:
				shuffleAll();
				break;
			case R.id.menu_view_grid:
				setListMode(false);
				break;
			case R.id.menu_view_list:
				setListMode(true);
				break;
			case R.id.menu_sort_by_az:
				setSortOrder(0, 0);
				break;
			case R.id.menu_sort_by_za:
				setSortOrder(0, 1);
				break;
			case R.id.menu_sort_order_time_asc:
				setSortOrder(1, 0);
				break;
			case R.id.menu_sort_order_time_desc:
				setSortOrder(1, 1);
				break;
			case R.id.action_delete:
				// Clearing history is offered only when the stored history string is non-empty;
				// otherwise a message is shown.
				if (preferences.getString("pref_list_history", "").equals("")) {
					ToastUtils.show(getActivity(), R.string.msg_no_history, Toast.LENGTH_SHORT);
				} else {
					confirmClearHistory();
				}
				break;
			default:
				return false;
		}

		return true;
	}

	/**
	 * As the menu ids pair them, sortBy 0 goes with the A–Z and Z–A items and 1 with the time
	 * items, while sortOrder 0 and 1 pick the two directions.
	 */
	private void setSortOrder(int sortBy, int sortOrder) {
		preferences.edit().putInt("pref_sort_by", sortBy).apply();
		preferences.edit().putInt("pref_sort_order", sortOrder).apply();
		sortSongs();
	}

	private void confirmClearHistory() {
		DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete_history),
				getString(R.string.msg_confirm_delete_history), new DialogHelper.ConfirmCallback() {
					@Override
					public void onConfirm() {
						// After the history preference is emptied, the list is reloaded so that it
						// reflects the change.
						preferences.edit().putString("pref_list_history", "").apply();
						loadSongs();
						ToastUtils.show(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
					}
				});
	}

	@Override
	public void onPlayNext() {
		// The current song is refused. Any queue entries with the same id are removed first, so
		// the song ends up queued once, right after the current one.
		Song song = songs.get(selectedIndex);
		if (song.getId() == PlaybackState.currentSongId) {
			ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
			return;
		}
		for (int i = 0; i < PlaybackState.queue.size(); i++) {
			if (PlaybackState.queue.get(i).getId() == song.getId()) {

				// An earlier copy of the song sits before the current song, so removing it moves
				// the current song down one index. currentPosition and playOrder follow it.
				PlaybackState.removeFromQueue(i);
			}
		}
		// Example: with currentPosition 2 in a queue of 5, the song goes in at index 3, the
		// playOrder entries 3 and 4 become 4 and 5, and then 3 is put at the front.
		PlaybackState.queue.add(PlaybackState.currentPosition + 1, song);
		// Shift play order indices behind the inserted song
		for (int i = 0; i < PlaybackState.playOrder.size(); i++) {
			Integer item = PlaybackState.playOrder.get(i);
			if (item > PlaybackState.currentPosition) {
				PlaybackState.playOrder.set(i, item + 1);
			}
		}
		// The new index goes to the front of playOrder.
		PlaybackState.playOrder.add(0, PlaybackState.currentPosition + 1);
		((MainActivity) getActivity()).refreshPlayer();
		ToastUtils.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
	}

	@Override
	public void onAddToQueue() {
		// Unlike onPlayNext, a song that is already queued is refused rather than moved. Otherwise
		// it is appended and its index, queue.size() - 1, is added at the end of playOrder; with a
		// queue of 5, that index is 5.
		Song song = songs.get(selectedIndex);
		if (song.getId() == PlaybackState.currentSongId) {
			ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
			return;
		}
		for (int i = 0; i < PlaybackState.queue.size(); i++) {
			if (PlaybackState.queue.get(i).getId() == song.getId()) {
				ToastUtils.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
				return;
			}
		}
		PlaybackState.queue.add(song);
		PlaybackState.playOrder.add(PlaybackState.queue.size() - 1);
		((MainActivity) getActivity()).refreshPlayer();
		ToastUtils.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
	}

	@Override
	public void onAddToPlaylist() {
		// The picker receives the song's id and this fragment as its listener, so onPlaylistExists
		// or onCreatePlaylist is called back here.
		PlaylistPickerDialog.newInstance(songs.get(selectedIndex).getId(), this)
				.show(getActivity().getSupportFragmentManager(), null);
	}

	@Override
	public void onSetAsRingtone() {
		// On API 23 and later, changing the ringtone needs the write-settings grant. Without it
		// the user is sent to the system screen, and REQUEST_CODE_WRITE_SETTINGS brings them back to
		// onActivityResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
			builder.setTitle(R.string.title_need_permissions);
			builder.setMessage(R.string.msg_need_write_setting_permission);
			builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
							Uri.parse("package:" + getActivity().getPackageName()));
					startActivityForResult(intent, AppConstants.REQUEST_CODE_WRITE_SETTINGS);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
			return;
		}

		// With the grant, or below API 23, the ringtone is set directly from the selected song.
		AppUtils.setRingtone(getActivity(), songs.get(selectedIndex));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AppConstants.REQUEST_CODE_WRITE_SETTINGS) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.System.canWrite(getActivity())) {
					// The index is checked again, since songs can change while the settings screen
					// is open.
					if (selectedIndex < 0 || selectedIndex >= songs.size()) return;
					AppUtils.setRingtone(getActivity(), songs.get(selectedIndex));
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onShare() {
		AppUtils.shareFile(getActivity(), songs.get(selectedIndex).getPath());
	}

	@Override
	public void onShowDetails() {
		Song song = songs.get(selectedIndex);
		// The details show three lines: artist, album and file path.
		DialogHelper.showMessageDialog(getActivity(), song.getTitle(),
				String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()),
				null);
	}

	@Override
	public void onRename() {
		renameFile(songs.get(selectedIndex));
	}

	@Override
	public void onDelete() {
		confirmDelete(songs.get(selectedIndex));
	}

	@Override
	public void onCutRingtone() {
		// Playback is paused before the editor opens on this song's file; if the editor cannot be
		// started, the error is only logged.
		if (!PlaybackState.paused) {
			PlaybackController.pause(getActivity());
		}
		String path = songs.get(selectedIndex).getPath();
		try {
			Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
			intent.setAction(Intent.ACTION_EDIT);
			intent.putExtra("was_get_content_intent", false);
			intent.putExtra("file_name", path);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Ringdroid", "Couldn't start editor");
		}
	}

	@Override
	public void onPlaylistExists(final long playlistId, final String playlistName, final long songId) {
		DialogHelper.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
				getString(R.string.msg_overwrite), new DialogHelper.ConfirmCallback() {
					@Override
					public void onConfirm() {
						MediaQueries.deletePlaylist(getActivity(), playlistId);
						MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
					}
				});
	}

	@Override
	public void onCreatePlaylist(String playlistName, long songId) {
		MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
	}

	/**
	 * The loading view is shown and the list and empty views are hidden while the query runs;
	 * onPostExecute then shows the list or the empty view.
	 */
	private class SongLoadTask extends AsyncTask<Void, Void, List<Song>> {

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			songRecycler.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}

		@Override
		protected List<Song> doInBackground(Void... params) {
			// For example, LIST_TYPE_ARTIST with listId 7 queries "artist_id = 7", and any type
			// not listed loads all songs with a null selection.
			switch (listType) {
				case AppConstants.LIST_TYPE_ARTIST:
					sourceType = AppConstants.LIST_TYPE_ARTIST;
                    return MediaQueries.getSongsWhere(getActivity(), ARTIST_FILTER + listId);
				case AppConstants.LIST_TYPE_ALBUM:
					sourceType = AppConstants.LIST_TYPE_ALBUM;
                    return MediaQueries.getSongsWhere(getActivity(), ALBUM_FILTER + listId);
				case AppConstants.LIST_TYPE_HISTORY:
					sourceType = AppConstants.LIST_TYPE_HISTORY;
					return MediaQueries.getHistorySongs(getActivity());
				case AppConstants.LIST_TYPE_FAVORITES:
					sourceType = AppConstants.LIST_TYPE_FAVORITES;
					return MediaQueries.getFavoriteSongs(getActivity());
				case AppConstants.LIST_TYPE_PLAYLIST:
					sourceType = AppConstants.LIST_TYPE_PLAYLIST;
					return MediaQueries.getPlaylistSongs(getActivity(), listId);
				default:
					sourceType = AppConstants.LIST_TYPE_ALL;
					return MediaQueries.getSongsWhere(getActivity(), null);
			}
		}

		@Override
		protected void onPostExecute(List<Song> result) {
			loadingView.setVisibility(View.GONE);
			// The adapter holds this same list object, so the list is refilled in place instead of
			// being replaced. An empty or null result empties it and keeps the recycler hidden.
			songs.clear();
			if (result == null || result.isEmpty()) {
				adapter.notifyDataSetChanged();
				emptyView.setVisibility(View.VISIBLE);
				return;
			}
			songRecycler.setVisibility(View.VISIBLE);
			songs.addAll(result);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only the index is recorded in the background; all queue changes happen in onPostExecute,
	 * after the progress dialog closes.
	 */
	private class SongPrepareTask extends AsyncTask<Integer, Void, Void> {
		int songIndex = 0;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = LoadingDialogs.create(getActivity(), "Prepare song...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			songIndex = params[0];
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The shared queue is changed here, on the main thread, where the lists and the
			// player read it.
			PlaybackState.queue.clear();
			PlaybackState.queue.addAll(songs);
			PlaybackState.listId = listId;
			// New playback starts unpaused from songIndex, and the adapter highlights that row
			// before play is requested.
			PlaybackState.paused = false;
			PlaybackState.currentPosition = songIndex;
			PlaybackState.currentSongId = songs.get(songIndex).getId();
			PlaybackState.listType = sourceType;
			adapter.setPlayingPosition(songIndex);
			PlaybackController.play(getActivity());
		}
	}
}
