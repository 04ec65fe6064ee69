/*
 * onCreateView builds three choosers: a button that asks the system for an image, a row of
 * equal-width colour swatches created in code from R.array.listColors, and a two-column grid of
 * the bundled wallpapers. Each choice writes its keys to AppUtils.getPreferences and then calls
 * applyBackground, which asks MainActivity and the PlaySongFragment at R.id.dragView to redraw. A
 * picked photo is decoded and written as PNG to AppUtils.WALLPAPER_FILE in the app's files
 * directory. Only then is it recorded in the preferences, so a failed read leaves the previous
 * choice in place.
 */
package com.calvetix.musicplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.WallpaperAdapter;
import com.calvetix.musicplayer.data.AppUtils;
import com.calvetix.musicplayer.data.ToastUtils;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.nu.musicfm.ofline.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the background of the app and the player: one of the bundled wallpapers, a photo from
 * the gallery or a colour of listColors. The choice is saved in the preferences that
 * MainActivity.applyWallpaper and PlaySongFragment.applyWallpaper read, then applied at once.
 */
public class SettingsFragment extends Fragment {
    /**
     * Request code matched in onActivityResult to recognise the photo pick.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    /**
     * Drawable ids in grid order; a tapped grid position indexes this list, and the id itself is
     * what gets stored.
     */
    private static final List<Integer> WALLPAPERS = Arrays.asList(R.drawable.wallpaper_1,
            R.drawable.wallpaper_2, R.drawable.wallpaper_3, R.drawable.wallpaper_4);

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.findViewById(R.id.btn_pick_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_GET_CONTENT with an image MIME type lets any app that offers images
                // return a content Uri.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Started through the fragment, so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_PICK_PHOTO);
            }
        });

        LinearLayout colorRow = view.findViewById(R.id.ll_colors);
        int[] colors = getResources().getIntArray(R.array.listColors);
        for (int i = 0; i < colors.length; i++) {
            // Final copy of the loop index so each swatch's listener keeps its own colour
            // position.
            final int position = i;
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(colors[i]);
            // Zero width with weight 1 gives every swatch an equal share of the row; five colours
            // would each get a fifth, less the margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // These margins are raw pixels, not density-independent units.
            params.setMargins(2, 2, 2, 2);
            colorRow.addView(swatch, params);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A colour is stored as its index into listColors together with
                    // pref_use_wallpaper true, and pref_color_code is emptied.
                    AppUtils.getPreferences(getActivity()).edit()
                            .putBoolean("pref_use_wallpaper", true)
                            .putInt("pref_color_position", position)
                            .putString("pref_color_code", "")
                            .apply();
                    applyBackground();
                }
            });
        }

        RecyclerView wallpaperGrid = view.findViewById(R.id.rv_wallpapers);
        wallpaperGrid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        wallpaperGrid.setAdapter(new WallpaperAdapter(getActivity(), WALLPAPERS, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Stores the drawable id, not the position: position 2 saves
                // R.drawable.wallpaper_3.
                AppUtils.getPreferences(getActivity()).edit()
                        .putBoolean("pref_use_wallpaper", false)
                        .putInt("pref_wallpaper", WALLPAPERS.get(position))
                        .apply();
                applyBackground();
            }
        }));
        return view;
    }

    /** Saves the picked photo as the wallpaper file that AppUtils.getWallpaperBitmap reads. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns silently on another request code, a cancelled pick or a result without a Uri.
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) return;
        try {
            Bitmap bitmap = decodePhoto(data.getData());
            // BitmapFactory returns null for data it cannot decode; throwing here routes that case
            // to the same toast as a read failure.
            if (bitmap == null) throw new IOException("not an image");
            OutputStream out = new FileOutputStream(new File(getActivity().getFilesDir(), AppUtils.WALLPAPER_FILE));
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            ToastUtils.show(getActivity(), R.string.settings_photo_failed, Toast.LENGTH_SHORT);
            return;
        }
        // Reached only after the file was written; pref_wallpaper is set to 0, which is not one of
        // the WALLPAPERS ids.
        AppUtils.getPreferences(getActivity()).edit()
                .putBoolean("pref_use_wallpaper", false)
                .putInt("pref_wallpaper", 0)
                .apply();
        applyBackground();
    }

    private Bitmap decodePhoto(Uri uri) throws IOException {
        // An unreadable Uri throws an IOException here, which onActivityResult catches.
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return bitmap;
    }

    /** Shows the saved choice on the app's and the player's backgrounds. */
    private void applyBackground() {
        ((MainActivity) getActivity()).applyWallpaper();
        // The cast requires the fragment at R.id.dragView to be a PlaySongFragment.
        PlaySongFragment player = (PlaySongFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.dragView);
        player.applyWallpaper();
    }
}
