/*
 * Hosts the player screen: a navigation drawer, a content area that starts with the home fragment,
 * and a sliding-up panel holding the now-playing fragment. The activity binds to the playback
 * service between onStart and onStop and hands it to fragments. A static handler, reachable
 * without a reference to the activity, carries song changes, highlight refreshes and progress
 * ticks, which are routed to the player fragment and to whichever list fragment is showing.
 * Background colour or wallpaper and the shuffle and repeat modes are read from shared preferences
 * at creation. Back presses close the drawer, then collapse the panel, then pop the back stack,
 * and only then show the exit ad.
 */
package com.calvetix.musicplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bsoft.core.BackPressHandler;
import com.bsoft.core.CrsDialogFragment;
import com.bsoft.core.Dialogs;
import com.bsoft.core.ExitAd;
import com.bsoft.core.InterstitialAdLoader;
import com.bsoft.core.OnAdClosedListener;
import com.calvetix.musicplayer.data.AppConstants;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.DialogHelper;
import com.calvetix.musicplayer.data.PlaybackState;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.fragment.HomeFragment;
import com.calvetix.musicplayer.fragment.PlaySongFragment;
import com.calvetix.musicplayer.fragment.SettingsFragment;
import com.calvetix.musicplayer.fragment.SongListFragment;
import com.calvetix.musicplayer.service.PlaybackService;
import com.nu.musicfm.ofline.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

public class MainActivity
        extends AppCompatActivity
        implements View.OnClickListener {
    /**
     * Intent action asking for the player panel to open expanded at launch; SplashActivity
     * forwards it and setupSlidingPanel checks it.
     */
    public static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";
    /**
     * Set at the end of onCreate and cleared in onDestroy, so anyone posting to it must check for
     * null first; while set it holds only a weak reference to the activity.
     */
    public static MainHandler mainHandler;
    private DrawerLayout drawerLayout;
    private SharedPreferences preferences;
    private SlidingUpPanelLayout slidingPanel;
    private PlaySongFragment playerFragment;
    private ImageView appBackground, navBackground;
    /**
     * Null until onServiceConnected runs, so getPlaybackService returns null for a short time
     * after onStart.
     */
    private PlaybackService playbackService;
    /**
     * Exit ad shown on the last back press; its close callback finishes the activity.
     */
    private ExitAd adManager;
    /**
     * True from bindService in onStart until onStop unbinds, so the binding is released even when
     * the service has not connected yet or has disconnected.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            //Đã connect với service, ep sang dang chung va getService()
            PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
            // The cast requires the binder handed back by PlaybackService to be its
            // PlaybackBinder.
            playbackService = binder.getService();
        }

        // khi từ trạng thái binder mà disconnect
        @Override
        public void onServiceDisconnected (ComponentName name) {
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The translucent status bar flag needs API 19; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        CrsDialogFragment.init(this);

        // Quảng cáo native hiển thị khi thoát ứng dụng
        adManager = new ExitAd.Builder(this, getString(R.string.native_ad_id),
                new OnAdClosedListener() {
                    @Override
                    public void onAdClosed() {
                        // Dismissing the exit ad is what ends the activity after the final back
                        // press.
                        finish();
                    }
                }).a(false).build();
        // Preferences must be loaded before initViews, which reads the wallpaper, colour and
        // playback-mode keys from them.
        preferences = AppUtils.getPreferences(this);

        // Replacing rather than adding keeps a single content fragment, and it is not put on the
        // back stack, so the pop branch of onBackPressed never removes it; commitAllowingStateLoss
        // avoids an exception if state was already saved.
        showContentFragment();
        initViews();// khỏi tạo giao diện thành phần
        // Created last, so a message can only reach the activity once the player fragment and
        // views exist.
        mainHandler = new MainHandler(this);
    }

    /**
     * Message codes: 11 updates song info (obj may be a Song), 12 and 13 refresh highlighting, 14
     * carries the elapsed and total time as a long[] in obj. Any other code is ignored.
     */
    public static class MainHandler extends Handler {
        /**
         * Weak so that queued messages held by this static handler do not keep a destroyed
         * activity in memory.
         */
        WeakReference<MainActivity> activityRef;

        MainHandler (MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage (Message msg) {
            // get() returns null once the activity is collected; a message still queued then is
            // dropped.
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            // Codes 12 and 13 take the same path.
            switch (msg.what) {
                case 12:
                case 13: {
                    activity.refreshCurrentList();
                    break;
                }
                case 14: {
                    // The cast requires obj to be a long[]; it goes straight to the player
                    // fragment.
                    activity.updateProgress((long[]) msg.obj);
                    break;
                }
                case 11: {
                    activity.handleUpdate(msg);
                    break;
                }
            }
        }
    }

    public void refreshPlayer () {
        playerFragment.updateSongInfo();
    }

    /**
     * Refreshes the player's song info, then, only when the content area holds a SongListFragment
     * directly, removes the song when remove is true or replaces it in place otherwise. A list
     * nested inside another fragment is not touched here, unlike in handleUpdate.
     */
    public void updateContent (Song song, boolean remove) {
        playerFragment.updateSongInfo();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof SongListFragment) {
            if (remove) {
                ((SongListFragment) fragment).removeSong(song);
            } else {
                ((SongListFragment) fragment).replaceSong(song);
            }
        }
    }

    /**
     * Order matters: the shuffle and repeat flags are set before the player fragment is created in
     * setupSlidingPanel, and the sliding panel must be found before applyWallpaper paints its
     * background.
     */
    private void initViews () {
        appBackground =  findViewById(R.id.app_background);
        navBackground =  findViewById(R.id.nav_background);
        setupDrawer();
        loadPlaybackSettings();
        setupSlidingPanel();
        applyWallpaper();
    }

    /**
     * Xử lý về giao diện khi ứng dụng bắt đầu vào tùy từng trường hợp của Shared Setting
     */
    public void applyWallpaper () {
        // Two modes: with pref_use_wallpaper on, images are cleared and one solid colour is
        // painted on both backgrounds and the panel; otherwise the panel gets the default colour
        // and pref_wallpaper selects an image.
        if (preferences.getBoolean("pref_use_wallpaper", false)) {
            appBackground.setImageBitmap(null);
            navBackground.setImageBitmap(null);

            // Không có mã màu thì lấy màu theo vị trí trong danh sách màu
            String colorCode = preferences.getString("pref_color_code", "");
            // An empty code means no custom colour, so the stored position indexes listColors; for
            // example position 2 picks the third colour.
            if ("".equals(colorCode)) {
                int[] colors = getResources().getIntArray(R.array.listColors);
                int pos = preferences.getInt("pref_color_position", 0);
                appBackground.setBackgroundColor(colors[pos]);
                slidingPanel.setBackgroundColor(colors[pos]);
                navBackground.setBackgroundColor(colors[pos]);
            } else {
                // parseColor accepts forms such as "#RRGGBB"; a code it cannot parse throws
                // IllegalArgumentException.
                appBackground.setBackgroundColor(Color.parseColor(colorCode));
                slidingPanel.setBackgroundColor(Color.parseColor(colorCode));
                navBackground.setBackgroundColor(Color.parseColor(colorCode));
            }
            // In colour mode the player fragment gets null instead of a bitmap.
            if (playerFragment != null) playerFragment.updateBackground(null);

        } else {
            slidingPanel.setBackgroundResource(R.color.background_main);
            // Giá trị > 0 là id tài nguyên ảnh nền
            int wallpaperPos = preferences.getInt("pref_wallpaper", -1);
            // A positive value is used directly as a drawable resource id for decodeResource.
            if (wallpaperPos > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), wallpaperPos);
                appBackground.setImageBitmap(null);
                navBackground.setImageBitmap(null);
                appBackground.setImageBitmap(bitmap);
                navBackground.setImageBitmap(bitmap);

                // The one decoded bitmap is shared by both image views and the player fragment.
                if (playerFragment != null) playerFragment.updateBackground(bitmap);

            } else if (wallpaperPos == 0) {
                // Zero selects the bitmap from AppUtils.getWallpaperBitmap; when that returns null
                // nothing changes.
                Bitmap bitmap = AppUtils.getWallpaperBitmap(this);
                if (bitmap != null) {
                    appBackground.setImageBitmap(null);
                    navBackground.setImageBitmap(null);
                    appBackground.setImageBitmap(bitmap);
                    navBackground.setImageBitmap(bitmap);
                    if (playerFragment != null) playerFragment.updateBackground(bitmap);
                }
            }
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
        Intent intent = new Intent(this, PlaybackService.class);
        // The bind result is stored so onStop unbinds only a binding that was actually made.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Starting the service as well as binding it keeps it running after onStop unbinds.
        startService(intent);
    }

    @Override
    protected void onStop () {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    public PlaybackService getPlaybackService () {
        return playbackService;
    }

    /**
     * Load thông tin về chế độ phát (shuffle, repeat)
     */
    private void loadPlaybackSettings () {
        // These are static flags in PlaybackState shared with other code; they are set before the
        // player fragment exists.
        PlaybackState.shuffle = preferences.getBoolean("pref_shuffle", false);
        PlaybackState.repeatOne = preferences.getBoolean("pref_repeat_one", false);
        PlaybackState.repeatAll = preferences.getBoolean("pref_repeat_all", false);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Restarts progress updates only when a song is selected (id not -1), playing, and the
        // service reports ready; it posts to the service's static handler, so it does not depend
        // on the binding having connected.
        if (PlaybackState.currentSongId != -1 && PlaybackState.isPlaying && PlaybackService.isReady)
            PlaybackService.handler.sendEmptyMessage(AppConstants.MSG_START_PROGRESS);
    }

    private void setupDrawer () {
        drawerLayout =  findViewById(R.id.drawer_layout);

        // The overrides only forward to super; the toggle is registered as a drawer listener
        // below.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed (View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened (View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(toggle);

        // All six menu entries share onClick, which dispatches on the view id.
        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_more_app).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);
    }

    private void showContentFragment () {//- thay the FM Other bằng HomeFM
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, HomeFragment.newInstance()).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy () {
        // Cleared before super so that later senders see null instead of a handler for a dead
        // activity.
        mainHandler = null;
        super.onDestroy();
    }

    public void setDrawerLockMode (int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void openDrawer () {
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onBackPressed () {
        // Each back press does only the first step that applies: close the drawer, collapse an
        // expanded panel, pop a pushed fragment such as settings, else exit.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // When BackPressHandler.onBackPressed returns false the exit ad is shown, and its
            // close callback finishes the activity.
            if (!BackPressHandler.onBackPressed(this)) adManager.show();
        }
    }

    private void showExitDialog () {
        Dialogs.showExitDialog(getSupportFragmentManager(), new CrsDialogFragment.OnExitListener() {
            @Override
            public void onExit () {
                finish();
            }
        });
    }

    public void setPanelState (SlidingUpPanelLayout.PanelState panelState) {
        slidingPanel.setPanelState(panelState);
    }

    public void collapsePanel () {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private void setupSlidingPanel () {
        slidingPanel =  findViewById(R.id.sliding_layout);
        // The panel starts expanded only for ACTION_EXPANDED_PANEL and only when the queue has
        // songs and a current position is set; only in that case does the fragment get the flag
        // true.
        if (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            // check  và set trạng thái panel
            if (!PlaybackState.queue.isEmpty() && PlaybackState.currentPosition != -1) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                playerFragment = PlaySongFragment.newInstance(true);
            } else {
                playerFragment = PlaySongFragment.newInstance();
            }
        } else {
            playerFragment = PlaySongFragment.newInstance();
        }
        // Unlike the content fragment, this uses plain commit, which runs here from onCreate.
        getSupportFragmentManager().beginTransaction().replace(R.id.dragView, playerFragment).commit();

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide (View panel, float slideOffset) {
                // The slide offset is forwarded so the player fragment can follow the panel
                // between collapsed and expanded.
                playerFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged (View panel, SlidingUpPanelLayout.PanelState previousState,
                                      SlidingUpPanelLayout.PanelState newState) {
                // Khóa drawer khi panel đang mở rộng
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    // Locking the drawer closed while expanded stops a swipe from opening it over
                    // the player.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                // The new state is also forwarded to the player fragment.
                playerFragment.setPanelState(newState);
            }
        });
    }

    public int getAudioSessionId () {
        // Delegates to the bound service, so callers need the service to have connected first.
        return playbackService.getAudioSessionId();
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.nav_setting:
                // The interstitial is requested and the settings fragment is committed right
                // after, without waiting for the ad.
                InterstitialAdLoader.with(this)
                        .setAdUnitId(getResources().getString(R.string.full_ad_id))
                        .b(false)
                        .show();
                // Settings go on the back stack, so back pops them and returns to the previous
                // content.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, SettingsFragment.newInstance()).addToBackStack(null)
                        .commit();
                break;
            case R.id.nav_rate:// Rating
                AppUtils.rateApp(this, getPackageName());
                break;
            case R.id.nav_feedback://send to dev
                AppUtils.sendFeedback(this, getString(R.string.app_name), "feedback@mail.example");
                break;
            case R.id.nav_info:
                try {
                    // If the package lookup throws NameNotFoundException, the stack trace is
                    // printed and no dialog appears.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String message = getString(R.string.msg_about) + ": " + pInfo.versionName;
                    DialogHelper.showMessageDialog(this, getString(R.string.menu_about),
                            message, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_more_app:
                AppUtils.openMoreApps(this);
                break;
            case R.id.nav_our_apps:
                new CrsDialogFragment().show(getSupportFragmentManager(), "CrsDialogFragment");
                break;
        }
        // Every click closes the drawer, including ids not matched above.
        drawerLayout.closeDrawers();
    }

    private void updateProgress (long[] progress) {
        playerFragment.updateProgress(progress);
    }

    /**
     * Refreshes the player, then highlights the playing song either in the home fragment or in a
     * SongListFragment nested in the child layout_list_song slot of the current content fragment.
     */
    private void refreshCurrentList () {
        playerFragment.refreshPlayback();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);

        if (fragment != null) {
            if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).highlightPlaying();
            } else {
                fragment = fragment.getChildFragmentManager()
                        .findFragmentById(R.id.layout_list_song);
                if (fragment != null && fragment instanceof SongListFragment) {
                    ((SongListFragment) fragment).highlightPlaying();
                }
            }
        }
    }

    /**
     * With obj set, the home fragment updates that Song while a nested song list removes it; with
     * obj null both only refresh the playing state.
     */
    private void handleUpdate (Message message) {
        playerFragment.updateSongInfo();

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment != null) {
            if (fragment instanceof HomeFragment) {
                if (message.obj != null) {
                    ((HomeFragment) fragment).updateSong((Song) message.obj);
                } else {
                    ((HomeFragment) fragment).refreshPlaying();
                }

            } else {
                fragment = fragment.getChildFragmentManager()
                        .findFragmentById(R.id.layout_list_song);
                if (fragment != null && fragment instanceof SongListFragment) {
                    if (message.obj != null) {
                        ((SongListFragment) fragment).removeSong((Song) message.obj);
                    } else {
                        ((SongListFragment) fragment).refreshPlaying();
                    }
                }
            }
        }
    }
}
