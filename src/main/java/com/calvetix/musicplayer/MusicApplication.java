package com.calvetix.musicplayer;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Sets up the image loader that the player uses for album art, once, at start. */
public class MusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // ImageLoader is one instance for the whole process; it is set up here so it is ready
        // before any screen loads album art.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
